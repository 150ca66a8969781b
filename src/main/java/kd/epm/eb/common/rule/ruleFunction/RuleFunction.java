/*
 * A Serializable implementation of IRuleFunction that uses plain fields. Its parameter map starts
 * as an empty HashMap, so getValue works on a freshly created object. A value in that map may
 * itself be a RuleFunction, and RuleFunctionUtils.putInChildFun looks for exactly such values when
 * it collects nested functions.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 规则公式中的一个函数：以 functionKey 在公式中被引用，参数值中可以再含函数。
 */
public class RuleFunction implements IRuleFunction, Serializable {
    private static final long serialVersionUID = 1L;

    private String functionKey;
    private String functionName;
    private String functionShowStr;
    /**
     * An initial capacity of 16 matches HashMap's default. setAllVals can replace the map with
     * null, after which getValue throws, while putInChildFun simply returns.
     */
    private Map<String, Object> allVals = new HashMap<>(16);

    public String getFunctionKey() { return functionKey; }
    public void setFunctionKey(String functionKey) { this.functionKey = functionKey; }

    public String getFunctionName() { return functionName; }
    public void setFunctionName(String functionName) { this.functionName = functionName; }

    public String getFunctionShowStr() { return functionShowStr; }
    public void setFunctionShowStr(String functionShowStr) { this.functionShowStr = functionShowStr; }

    public Map<String, Object> getAllVals() { return allVals; }
    public void setAllVals(Map<String, Object> allVals) { this.allVals = allVals; }
}

/*
 * Implementations supply only the four getters, and the default getValue reads a single parameter
 * straight from getAllVals.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/**
 * 规则函数：函数名、在公式中的引用键、显示串和参数值（参数项 key → 值）。
 */
public interface IRuleFunction {

    String getFunctionName();

    String getFunctionKey();

    String getFunctionShowStr();

    Map<String, Object> getAllVals();

    /** 参数项的值 */
    default Object getValue(String key) {
        // This throws a NullPointerException if getAllVals returns null, and returns null for a
        // key that is absent.
        return getAllVals().get(key);
    }
}

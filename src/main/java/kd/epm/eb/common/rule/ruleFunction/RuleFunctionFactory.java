/*
 * Creates RuleFunction objects in one of two ways: empty apart from a name, or read from JSON
 * through one shared Jackson ObjectMapper.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/**
 * 规则函数的创建：按函数名新建，或从函数的 JSON 还原。
 */
public class RuleFunctionFactory {

    /**
     * Unknown JSON properties are ignored rather than causing a failure, so extra keys in stored
     * function JSON do not stop parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RuleFunctionFactory() {
    }

    /**
     * Returns a new object with only the name set. functionKey and functionShowStr stay null, and
     * the parameter map is empty.
     */
    public static RuleFunction getFunction(String functionName) {
        RuleFunction ruleFunction = new RuleFunction();
        ruleFunction.setFunctionName(functionName);
        return ruleFunction;
    }

    public static RuleFunction fromJsonString(String json) {
        try {
            return MAPPER.readValue(json, RuleFunction.class);
        } catch (Exception e) {
            // Any exception thrown while parsing is rethrown as a KDBizException that carries only
            // the message, not the original exception.
            throw new KDBizException(e.getMessage());
        }
    }
}

/*
 * Rewrites dimension and member numbers inside a rule function's value map, using the old-to-new
 * maps of an ErpRuleReplacePojo. Each value is handled by its shape. A bare dimension number is
 * swapped directly. A JSON string of a FormulaMemberPojo or of a nested RuleFunction is parsed,
 * changed and written back as JSON under the same key. The map is changed in place, and numbers
 * with no entry in the replace maps stay as they were.
 */
package kd.epm.eb.formplugin.rulemanage.helper;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.functionEdit.convert.IFunctionConvert;

/**
 * 按替换关系改写规则函数参数中引用的维度和成员编码。
 */
public class RuleFunctionReplaceHelper {

    private RuleFunctionReplaceHelper() {
    }

    public static boolean childIsFunBoolean(Map<String, Object> allValues) {
        // Only the exact String "true" counts; a Boolean.TRUE value stored under the key gives
        // false.
        return "true".equals(allValues.get("childIsFun"));
    }

    public static boolean childIsFun2Boolean(Map<String, Object> allValues) {
        return "true".equals(allValues.get("childIsFun2"));
    }

    public static void replaceDimensionlist(ErpRuleReplacePojo replacePojo, Map<String, Object> allValues) {
        Object dimNumber = allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String newDimNumber = replacePojo.getDimNumberMap().get(dimNumber);
        // Dimensions absent from the replace map keep their number.
        if (newDimNumber != null) {
            allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), newDimNumber);
        }
    }

    public static void replaceDimGroup(ErpRuleReplacePojo replacePojo, Map<String, Object> allValues) {
        replaceFormulaMemberPojo(replacePojo, allValues, FunctionItemEnum.DIMGROUP.getKey());
    }

    /**
     * 维度组合中各维度及其成员按替换关系改写。
     */
    public static void replaceFormulaMemberPojo(ErpRuleReplacePojo replacePojo, Map<String, Object> allValues, String key) {
        String json = (String) allValues.get(key);
        // A missing key leaves the map untouched.
        if (json == null) {
            return;
        }
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(json, FormulaMemberPojo.class);
        for (DimMemberPojo dimMember : formulaMemberPojo.getRefDimMembers()) {
            // The member map is looked up by the old dimension number, so members must be replaced
            // before the dimension is renamed below. For example, with Entity→Org and
            // Entity:{E01→E02}, Entity.E01 becomes Org.E02.
            Map<String, String> memberMap = replacePojo.getMemberNumberMap().get(dimMember.getDimNumber());
            if (memberMap != null && memberMap.containsKey(dimMember.getNumber())) {
                dimMember.setNumber(memberMap.get(dimMember.getNumber()));
            }
            String newDimNumber = replacePojo.getDimNumberMap().get(dimMember.getDimNumber());
            if (newDimNumber != null) {
                dimMember.setDimNumber(newDimNumber);
            }
        }
        allValues.put(key, JsonUtils.getJsonString(formulaMemberPojo));
    }

    /**
     * 嵌套函数由其转换类改写后写回。
     */
    public static void replaceFunction(ErpRuleReplacePojo replacePojo, Map<String, Object> allValues, String key) {
        String json = (String) allValues.get(key);
        if (json == null) {
            return;
        }
        RuleFunction childFun = RuleFunctionFactory.fromJsonString(json);
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(childFun.getFunctionName());
        try {
            // The converter class name is built from the function's short name. For example, short
            // name X loads XFunctionConvert from the convert package, and that class needs a
            // reachable no-argument constructor.
            IFunctionConvert convert = (IFunctionConvert) Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."
                    + functionEnum.getShortName() + "FunctionConvert").getDeclaredConstructor().newInstance();
            childFun.setAllVals(convert.getReplaceValMap(replacePojo, childFun.getAllVals()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        allValues.put(key, JsonUtils.getJsonString(childFun));
    }
}

/*
 * Reads a model's period variables from eb_periodvariable into a map of dimension number to
 * variable number to variable name. It also tells variable numbers apart by a "$" prefix followed
 * by at least one more character. getVarDimName uses such a map to show a variable's name in place
 * of a member's. getVarbaseforeb scans a template's quoted members and answers "1" at the first
 * variable it meets.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板可用的变量（期间变量 eb_periodvariable）
 */
public class TemplateVarCommonUtil {

    private TemplateVarCommonUtil() {
    }

    /**
     * 体系的变量：维度编码 → 变量编码 → 变量名称；type 为成员选择的变量参数（如 "isNeedVar"）
     */
    public static Map<String, Map<String, String>> getVarIDNumberMap(String type, Long modelId) {
        Map<String, Map<String, String>> vars = new HashMap<>(16);
        for (DynamicObject var : QueryServiceHelper.query("eb_periodvariable", "number,name,dimension.number",
                new QFilter("model", "=", modelId).toArray())) {
            // Rows are grouped per dimension; a variable number repeated within one dimension
            // keeps the name of the last row read.
            vars.computeIfAbsent(var.getString("dimension.number"), k -> new HashMap<>(8))
                    .put(var.getString("number"), var.getString("name"));
        }
        return vars;
    }

    /**
     * 编码是否为模板变量（同 TemplateVarUtil：以 $ 开头）
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        // For example "$Y" counts as a variable, while a lone "$" and null do not.
        return number != null && number.startsWith(TemplateVarUtil.VAR_PREFIX) && number.length() > TemplateVarUtil.VAR_PREFIX.length();
    }

    /**
     * 成员显示名：编码是该维度的变量时取变量名称，否则为成员名称
     */
    public static String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap) {
        Map<String, String> vars = varNumberNameMap == null ? null : varNumberNameMap.get(dimKey);
        // A null map, a dimension with no variables, or a number that is not one of them all fall
        // back to the given name.
        return vars != null && vars.containsKey(number) ? vars.get(number) : name;
    }

    /**
     * 模板是否引用变量：引用的成员（维度编码 → 成员编码）中有变量时为 "1"，否则为 "0"
     */
    public static String getVarbaseforeb(Map<String, Collection<String>> quoteMembers) {
        // An empty map gives "0"; the map itself must not be null.
        for (Map.Entry<String, Collection<String>> members : quoteMembers.entrySet()) {
            for (String number : members.getValue()) {
                if (checkIsVar(number, members.getKey())) {
                    return "1";
                }
            }
        }
        return "0";
    }
}

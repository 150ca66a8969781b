/*
 * Resolves prefixed variable members to real member numbers. Period variables for a model are read
 * into dimension → variable → one member number and resolved against that. Rule variables, whose
 * values are JSON lists of members, are read into dimension → "number!name" → an ordered member
 * set. Each resolver throws a business exception when it finds no value, so callers get a value or
 * an error, never null.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.List;
import java.util.Set;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表变量取值：变量（eb_periodvariable）在体系中按维度取其成员（value）
 */
public class ReportVarUtil {

    private ReportVarUtil() {
    }

    /**
     * 维度编码 → 变量编码 → 成员编码
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId, String varBase) {
        Map<String, Map<String, String>> values = new HashMap<>(8);
        // Only the model narrows the query. A later row with the same dimension and variable
        // number replaces the earlier value.
        for (DynamicObject row : QueryServiceHelper.query("eb_periodvariable", "number, value, dimension.number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            values.computeIfAbsent(row.getString("dimension.number"), k -> new HashMap<>(8))
                    .put(row.getString("number"), row.getString("value"));
        }
        return values;
    }

    /**
     * 变量成员（$变量编码）对应的成员编码；取不到时抛出业务异常
     */
    public static String getRealDimByVar(Long modelId, String varMemberNumber, String dimNumber, Map<String, Map<String, String>> varValues) {
        // Strips the prefix when present, so the prefixed and the bare code resolve alike: prefix
        // + V1 and V1 both look up V1.
        String var = varMemberNumber.startsWith(TemplateVarUtil.VAR_PREFIX) ? varMemberNumber.substring(TemplateVarUtil.VAR_PREFIX.length()) : varMemberNumber;
        // A null map, a missing dimension and a missing variable all end in the same exception.
        Map<String, String> dimValues = varValues == null ? null : varValues.get(dimNumber);
        String value = dimValues == null ? null : dimValues.get(var);
        if (value == null) {
            throw new KDBizException(ResManager.loadResFormat("变量“%1”没有取值。", "ReportVarUtil_001", "epm-eb-spread", var));
        }
        return value;
    }

    /**
     * 规则的变量取值（eb_rule_varible 分录）：维度编码 → 变量（"编码!名称"）→ 成员编码
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        Map<String, Map<String, Set<String>>> varValues = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_rule_varible", "entryentity.dimension.number, entryentity.variablenumber.number, entryentity.variablenumber.name, entryentity.variablejson",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String json = row.getString("entryentity.variablejson");
            // Rows with no JSON contribute nothing, so a variable with no values is absent rather
            // than mapped to an empty set.
            if (json == null || json.isEmpty()) {
                continue;
            }
            // The key joins number and name with "!", for example V1!Budget, which the resolver
            // later splits to match on the number.
            String varNumberName = row.getString("entryentity.variablenumber.number") + "!" + row.getString("entryentity.variablenumber.name");
            for (Object value : SerializationUtils.fromJsonString(json, List.class)) {
                // Each JSON element is read as a map and its number entry is added; a missing
                // number is stored as the text "null".
                putValue2MapByRule(varValues, row.getString("entryentity.dimension.number"), varNumberName, String.valueOf(((Map<?, ?>) value).get("number")));
            }
        }
        return varValues;
    }

    /**
     * 规则变量成员（$变量编码）对应的成员编码；没有取值时以 msg（%1$s 维度、%2$s 变量）抛出业务异常
     */
    public static Set<String> getRealDimByVar(Long modelId, String varMemberNumber, String dimNumber, Map<String, Map<String, Set<String>>> varValues, String msg) {
        String var = varMemberNumber.startsWith(TemplateVarUtil.VAR_PREFIX) ? varMemberNumber.substring(TemplateVarUtil.VAR_PREFIX.length()) : varMemberNumber;
        Map<String, Set<String>> dimValues = varValues == null ? null : varValues.get(dimNumber);
        if (dimValues != null) {
            for (Map.Entry<String, Set<String>> entry : dimValues.entrySet()) {
                // Matches the text before the first "!", so key V1!Budget matches variable V1.
                // Entries with an empty set are skipped, letting another entry with values match.
                if (entry.getKey().split("!")[0].equals(var) && !entry.getValue().isEmpty()) {
                    return entry.getValue();
                }
            }
        }
        // msg is a format string that receives the dimension first and the variable second, for
        // example "%1$s has no value for %2$s".
        throw new KDBizException(String.format(msg, dimNumber, var));
    }

    /**
     * 规则的变量取值：维度编码 → 变量（"编码!名称"）→ 成员编码，加入一个成员
     */
    public static void putValue2MapByRule(Map<String, Map<String, Set<String>>> varValues, String dimNumber, String varNumberName, String memberNumber) {
        // Creates the inner map and set on first use. The LinkedHashSet drops duplicate members
        // and keeps first-seen order.
        varValues.computeIfAbsent(dimNumber, k -> new HashMap<>(8)).computeIfAbsent(varNumberName, k -> new LinkedHashSet<>(8)).add(memberNumber);
    }
}

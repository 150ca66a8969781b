package kd.epm.eb.spread.utils.ReportVar;

import java.util.Set;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
        String var = varMemberNumber.startsWith(TemplateVarUtil.VAR_PREFIX) ? varMemberNumber.substring(TemplateVarUtil.VAR_PREFIX.length()) : varMemberNumber;
        Map<String, String> dimValues = varValues == null ? null : varValues.get(dimNumber);
        String value = dimValues == null ? null : dimValues.get(var);
        if (value == null) {
            throw new KDBizException(ResManager.loadResFormat("变量“%1”没有取值。", "ReportVarUtil_001", "epm-eb-spread", var));
        }
        return value;
    }

    /**
     * 规则的变量取值：维度编码 → 变量（"编码!名称"）→ 成员编码，加入一个成员
     */
    public static void putValue2MapByRule(Map<String, Map<String, Set<String>>> varValues, String dimNumber, String varNumberName, String memberNumber) {
        varValues.computeIfAbsent(dimNumber, k -> new HashMap<>(8)).computeIfAbsent(varNumberName, k -> new LinkedHashSet<>(8)).add(memberNumber);
    }
}

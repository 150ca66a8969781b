/*
 * Reads runtime settings and model data to answer common configuration questions. A per-model
 * setting falls back to the global setting, then to a coded default. The typed default decides how
 * the text value of a setting is parsed.
 */
package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 体系与表单字段的常用判断。
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 表单字段在元数据中的默认值。元数据的默认值由运行设置“实体.字段”给出（如 eb_global_param.algomaxpage），
     * 按给定默认值的类型转换；没有设置时取给定默认值。
     */
    @SuppressWarnings("unchecked")
    public static <T> T getMetaDataFieldDefaultValue(String entityNumber, String field, Supplier<T> defaultValue) {
        // The default is evaluated before the setting is read, because its runtime type selects
        // the conversion below.
        T def = defaultValue.get();
        String value = BgParamUtils.loadStringParam(entityNumber + "." + field);
        // A missing or blank setting gives the default, so an empty value never overrides it.
        if (value == null || value.trim().isEmpty()) {
            return def;
        }
        String text = value.trim();
        // Boolean.valueOf gives true only for "true", ignoring case; any other text gives false.
        // Integer and Long parsing throws NumberFormatException on text that is not a number.
        // Example: default 1 with setting " 3 " gives 3.
        if (def instanceof Boolean) {
            return (T) Boolean.valueOf(text);
        }
        if (def instanceof Integer) {
            return (T) Integer.valueOf(text);
        }
        if (def instanceof Long) {
            return (T) Long.valueOf(text);
        }
        // Defaults of any other type receive the trimmed text.
        return (T) text;
    }

    /** 多维计算是否以 orFilter 保存参与计算的成员关系（eb_global_param.olap_calc_orfilter），默认否 */
    public static boolean getOlapCalcOrFilter() {
        return getMetaDataFieldDefaultValue("eb_global_param", "olap_calc_orfilter", () -> Boolean.FALSE);
    }

    /** 预算管理（bgmd）体系：体系的 reporttype 为其序号。 */
    public static boolean isBgmdModel(Long modelId) {
        if (IDUtils.isEmptyLong(modelId)) {
            return false;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("id", "=", modelId).toArray());
        // reporttype is compared as text with the enum's index, so a model with a different or
        // missing report type is not BGMD.
        return model != null && ApplicationTypeEnum.BGMD.getIndex().equals(model.getString("reporttype"));
    }

    /** 体系下建有业务模型（全面预算）。 */
    public static boolean hasBusinessModel(Long modelId) {
        // A null or empty model id gives false without querying.
        return IDUtils.isNotEmptyLong(modelId)
                && QueryServiceHelper.exists("eb_businessmodel", new QFilter("model", "=", modelId).toArray());
    }

    /** 体系参数：运行设置“参数名.体系id”，没有时取“参数名”。 */
    private static String modelParam(String key, Long modelId) {
        // Example: key "eb.approveadjust" and model 100 first read "eb.approveadjust.100". If that
        // is blank, "eb.approveadjust" is read instead.
        String value = BgParamUtils.loadStringParam(key + "." + modelId);
        return value == null || value.trim().isEmpty() ? BgParamUtils.loadStringParam(key) : value;
    }

    private static boolean modelBooleanParam(String key, Long modelId, boolean defaultValue) {
        String value = modelParam(key, modelId);
        // Boolean.parseBoolean gives false for any text other than "true" ignoring case, so "yes"
        // or "1" turn a default-true flag off.
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** 报表导出时数值按显示格式导出。 */
    public static boolean exportFormatValue(Long modelId) {
        return modelBooleanParam("eb.exportformatvalue", modelId, false);
    }

    /** 报表页显示“重算”按钮。 */
    public static boolean btnReCalcVisible(Long modelId) {
        return modelBooleanParam("eb.btnrecalcvisible", modelId, true);
    }

    /** 审批中允许调整报表。 */
    public static boolean approveAdjust(Long modelId) {
        return modelBooleanParam("eb.approveadjust", modelId, false);
    }

    /** 工作台报表页的维度顺序（逗号分隔的维度编码），没有设置时为 null。 */
    public static String getWorkbenchDimSort(Long modelId) {
        return modelParam("eb.workbenchdimsort", modelId);
    }

    /** 数据追踪时预算期间前后查找的期数，由参数 eb_global_param.datatraceperiodnum 给出，默认 1。 */
    public static int getDataTracePeriodNum() {
        return getMetaDataFieldDefaultValue("eb_global_param", "datatraceperiodnum", () -> 1);
    }
}

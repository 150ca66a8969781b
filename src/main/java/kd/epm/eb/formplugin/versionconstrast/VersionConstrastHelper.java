/*
 * Supports the version contrast report. It picks which of the fixed report columns are shown,
 * lists the fields read for each detail row, and resolves dimension members through view groups.
 * It also turns stored cell text into numbers, dates and Excel-style number formats. Metric data
 * types and decimal places come from one query on the model's metric members. setMetricDataType
 * loads the decimal places once and keeps them in the decimalnums field, so one helper instance
 * serves one model, and getNumberFormat relies on setMetricDataType having run for the same data.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 版本差异报告：显示列、明细字段、度量类型与数值格式
 */
public class VersionConstrastHelper {

    /**
     * 差异报告的全部列，按显示顺序
     */
    private static final List<String> ALL_COLUMNS = Arrays.asList("member", "points", "curvalue", "curnote",
            "targetvalue", "targetnote", "diffvalue", "diffrate");

    /**
     * The page may narrow the columns with the custom parameter "showcolumns" (keys joined by
     * commas); unknown keys are dropped and the display order stays that of ALL_COLUMNS. The
     * returned list is a new one, callers change it.
     */
    public List<String> getShowColumns(AbstractFormPlugin formPlugin) {
        // The parameter may arrive as any object; its toString text is what gets split.
        Object param = formPlugin.getView().getFormShowParameter().getCustomParam("showcolumns");
        if (param == null || StringUtils.isEmpty(param.toString())) {
            return new ArrayList<>(ALL_COLUMNS);
        }
        // Keys are compared exactly as given, so a space after a comma stops a match.
        // "diffrate,member" gives [member, diffrate], and a value that names no known key gives an
        // empty list.
        List<String> chosen = Arrays.asList(param.toString().split(","));
        List<String> columns = new ArrayList<>(ALL_COLUMNS.size());
        for (String column : ALL_COLUMNS) {
            if (chosen.contains(column)) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Fills metric number → data type index and metric number → decimal places for the model.
     */
    public void queryDecimalnums(IModelCacheHelper cacheHelper, Map<String, String> metricDataTypes, Map<String, Integer> decimalnums) {
        // Only metrics of the cached model are read. A number seen twice keeps the last row's
        // values in both maps.
        QFilter filter = new QFilter("model", "=", cacheHelper.getModelobj().getId());
        for (DynamicObject metric : QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(),
                "number,datatype,decimalnum", filter.toArray())) {
            metricDataTypes.put(metric.getString("number"), metric.getString("datatype"));
            decimalnums.put(metric.getString("number"), metric.getInt("decimalnum"));
        }
    }

    /**
     * The detail fields: the contrast values, and one reference a dimension, named by the
     * dimension number in lower case.
     */
    public String getReportFields() {
        StringBuilder fields = new StringBuilder("id,verconstrast.id,verconstrast.report.id,dynamicrow,rowseq,colseq,points,"
                + "curvalue,curnote,targetvalue,targetnote,diffvalue,diffrate,metric.number");
        // Every system dimension except Version, DataType and Project adds a reference id field,
        // so the field list grows with the enum.
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            if (dim != SysDimensionEnum.Version && dim != SysDimensionEnum.DataType && dim != SysDimensionEnum.Project) {
                fields.append(',').append(dim.getNumber().toLowerCase()).append(".id");
            }
        }
        return fields.toString();
    }

    /**
     * The dataset's view groups, overridden by the views the template sets, and the given
     * organisation view for the entity dimension when there is one.
     */
    public Map<String, List<Long>> buildViewGroupViewsMap(ITemplateModel templateModel, Long datasetId, IModelCacheHelper cacheHelper, String orgViewId) {
        // The dataset's map is copied so that the puts below leave the cached map unchanged. The
        // lists held in the copy are still the cached ones, and they are not modified here.
        Map<String, List<Long>> views = new HashMap<>(cacheHelper.getViewGroupViewsByDataSet(datasetId));
        Map<String, Long> templateViews = templateModel.getDimensionView();
        if (templateViews != null) {
            for (Map.Entry<String, Long> entry : templateViews.entrySet()) {
                // A template view replaces the dataset's whole list with that single view. Entries
                // that IDUtils.isNotNull rejects keep the dataset's views.
                if (IDUtils.isNotNull(entry.getValue())) {
                    views.put(entry.getKey(), new ArrayList<>(Arrays.asList(entry.getValue())));
                }
            }
        }
        // Applied last, so the organisation view wins over a view the template sets for the same
        // dimension.
        if (StringUtils.isNotEmpty(orgViewId)) {
            views.put(SysDimensionEnum.Entity.getNumber(), new ArrayList<>(Arrays.asList(IDUtils.toLong(orgViewId))));
        }
        return views;
    }

    /**
     * Looks the member up in each view of its dimension in turn, then in the dimension itself.
     */
    public Member getMember(String dimNumber, Long memberId, Map<String, List<Long>> templateViewMap, IModelCacheHelper cacheHelper) {
        // A null map, or a dimension without views, goes straight to the dimension lookup.
        List<Long> viewIds = templateViewMap == null ? null : templateViewMap.get(dimNumber);
        if (viewIds != null) {
            for (Long viewId : viewIds) {
                Member member = cacheHelper.getMember(dimNumber, viewId, memberId);
                if (member != null) {
                    return member;
                }
            }
        }
        // Also reached when no view holds the member, so a member outside every view is still
        // found if the dimension has it. May return null.
        return cacheHelper.getMember(dimNumber, null, memberId);
    }

    /**
     * 度量精度，首次用到时按模型加载
     */
    private Map<String, Integer> decimalnums;

    /**
     * A metric unknown to the model keeps the currency type, so its values export as numbers.
     */
    public void setMetricDataType(IModelCacheHelper cacheHelper, Map<String, String> metricDataTypes, VersionConstrastData data) {
        MetricDataTypeEnum type = MetricDataTypeEnum.getByIndex(metricDataTypes.get(data.getMetricNumber()));
        if (type != null) {
            data.setMetricDataType(type);
        }
        // Loaded on the first call only and reused for every later data object. The data-type map
        // filled alongside it is discarded here.
        if (decimalnums == null) {
            decimalnums = new HashMap<>(16);
            queryDecimalnums(cacheHelper, new HashMap<>(16), decimalnums);
        }
        // With no entry, the data's decimal places stay as they were.
        Integer decimal = decimalnums.get(data.getMetricNumber());
        if (decimal != null) {
            data.setDecimalNum(decimal);
        }
    }

    /**
     * "#,##0" with the metric's decimal places; a rate shows as a percentage.
     */
    public String getNumberFormat(VersionConstrastData data, boolean isRate) {
        // Rates always get two decimal places, whatever the metric says. Example: decimalnum 2
        // gives "#,##0.00", and a rate column gives "0.00%". A RATE metric with decimalnum 1 in a
        // value column gives "#,##0.0%".
        StringBuilder format = new StringBuilder(isRate ? "0" : "#,##0");
        int decimals = isRate ? 2 : data.getDecimalNum();
        // Zero or negative decimal places give a format without a decimal point.
        if (decimals > 0) {
            format.append('.');
            for (int i = 0; i < decimals; i++) {
                format.append('0');
            }
        }
        return isRate || data.getMetricDataType() == MetricDataTypeEnum.RATE ? format + "%" : format.toString();
    }

    /**
     * An empty value gives null. A value written with "%" is turned into its fraction, so that
     * the percentage format shows it again.
     */
    public BigDecimal getNumberValue(VersionConstrastData data, String value, boolean isRate) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // Thousands separators are removed before parsing, so " 1,234.50 " becomes 1234.50.
        String text = value.trim().replace(",", "");
        if (text.endsWith("%")) {
            // Example: "12.5%" becomes 0.125. Text that is not a number, including a bare "%",
            // makes BigDecimal throw NumberFormatException, which is not caught here.
            return new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2);
        }
        return new BigDecimal(text);
    }

    /**
     * Dates are stored as "yyyy-MM-dd"; anything else gives null.
     */
    public Date getDateValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A new formatter is made for each call, as SimpleDateFormat keeps mutable state.
            // parse(String) stops at the end of the pattern, so text after a valid date is
            // ignored. The formatter is lenient by default, so out-of-range days or months roll
            // over rather than fail.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}

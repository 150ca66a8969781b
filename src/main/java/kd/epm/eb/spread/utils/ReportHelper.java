/*
 * Shared helpers for report pages. They read the dimension relations of the template whose id is
 * cached on the page under templateId. They style the unit, member-display and empty-row buttons,
 * give a data unit's name, and find which report process a sheet belongs to. All button styling
 * goes through markItem, which sets a colour and weight on the control's metadata.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表页面的公共取数：当前报表模板的维度成员关系
 */
public class ReportHelper {

    private ReportHelper() {
    }

    /**
     * 页面缓存 templateId 所指模板启用的维度关系（eb_templateentity.dimrelationinfo2）
     */
    public static List<Long> getDimRelation(IFormView view, Long reportProcessId) {
        // The template is found through the page cache entry templateId. An empty id, a missing
        // template, isrelation off or no dimrelationinfo2 collection each give an empty immutable
        // list.
        Long templateId = IDUtils.toLong(view.getPageCache().get("templateId"));
        DynamicObject template = IDUtils.isEmptyLong(templateId) ? null : BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        if (template == null || !template.getBoolean("isrelation") || template.getDynamicObjectCollection("dimrelationinfo2") == null) {
            return Collections.emptyList();
        }
        List<Long> relations = new ArrayList<>(4);
        for (DynamicObject row : template.getDynamicObjectCollection("dimrelationinfo2")) {
            // Each relation row holds the referenced relation's id in fbasedataid_id.
            relations.add(row.getLong("fbasedataid_id"));
        }
        return relations;
    }

    /**
     * 维度 → 与之有关系的维度；模板没有维度关系时为空
     */
    public static Map<String, Set<String>> getDimRelationMap(IFormView view, Long reportProcessId) {
        List<Long> relations = getDimRelation(view, reportProcessId);
        if (relations.isEmpty()) {
            // Returns a new mutable map rather than an immutable empty one, so callers may add to
            // it.
            return new java.util.HashMap<>(4);
        }
        Long templateId = IDUtils.toLong(view.getPageCache().get("templateId"));
        // The template is loaded again here to read its model and business model ids for the
        // relation lookup.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        return DimensionRelationUtils.getRelationMap(template.getLong("model"), template.getLong("bizmodel"), relations);
    }

    private static final String SELECTED_COLOR = "#0E5FD8";

    private static final String NORMAL_COLOR = "#212121";

    /**
     * 单位按钮组（按钮标识为 btnKey 加单位值）中当前单位的按钮显示为选中
     */
    public static void refreshBtnUnitStyle(int unit, IFormView view, String btnKey) {
        // Each UnitEnum button is selected when its unit equals the given one and plain otherwise.
        // Example: btnKey unit and unit 2 mark unit2 and reset every other unit button.
        for (UnitEnum value : UnitEnum.values()) {
            markItem(view, btnKey + value.getUnit(), value.getUnit() == unit);
        }
        // a report's data unit (DataUnitEnum) names its button by its own value
        markItem(view, btnKey + unit, true);
    }

    /**
     * 成员显示方式按钮组中当前方式的按钮显示为选中
     */
    public static void refreshBtnMemberShowStyle(MemberShowType showType, IFormView view, String btnKey) {
        for (MemberShowType value : MemberShowType.values()) {
            // Buttons are keyed by btnKey plus the display type's value. Exactly one matches when
            // showType is one of the listed types, and none matches when it is null.
            markItem(view, btnKey + value.getValue(), value == showType);
        }
    }

    /**
     * 显示空行时按钮显示为选中
     */
    public static void refreshBtnEmptyRowStyle(boolean showEmptyRow, IFormView view, String btnKey) {
        // A single toggle button whose style follows the flag directly.
        markItem(view, btnKey, showEmptyRow);
    }

    private static void markItem(IFormView view, String key, boolean selected) {
        Map<String, Object> style = new java.util.HashMap<>(2);
        style.put("fc", selected ? SELECTED_COLOR : NORMAL_COLOR);
        style.put("fw", selected ? "bold" : "normal");
        view.updateControlMetadata(key, style);
    }

    /** 数据单位的名称 */
    public static String getDataUnitName(int unit) {
        return kd.epm.eb.common.enums.DataUnitEnum.getEnumByIndex(unit).getName();
    }

    /**
     * 表格当前对应的报表流程：给定的流程有效时即为它，否则按模板、期间、版本、数据类型及表格中的组织查找；找不到时为 0
     */
    public static Long getVrRptProcessId(Long reportProcessId, kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager spreadManager,
                                         kd.epm.eb.spread.report.excel.entity.RptProcessQInfo processQInfo) {
        // A given id is kept only if that process still exists. A null, 0 or deleted id falls
        // through to the search.
        if (IDUtils.isNotEmptyLong(reportProcessId)
                && kd.bos.servicehelper.QueryServiceHelper.exists("eb_reportprocess", reportProcessId)) {
            return reportProcessId;
        }
        // Template, period, version and data type from processQInfo always take part in the
        // search.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("template", "=", processQInfo.getTemplateId())
                .and("period", "=", processQInfo.getPeriodId())
                .and("version", "=", processQInfo.getVersionId())
                .and("datatype", "=", processQInfo.getDataTypeId());
        // The entity comes from the sheet's page-view dimensions. Without a spread manager, or
        // without an Entity page dimension, the search does not filter by entity.
        kd.epm.eb.spread.template.dimension.PageViewDimMember entity = spreadManager == null ? null
                : spreadManager.getPageViewDims().get(kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber());
        if (entity != null) {
            filter.and("entity.number", "=", entity.getNumber());
        }
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_reportprocess", "id", filter.toArray());
        // No match gives 0 rather than null.
        return row == null ? 0L : row.getLong("id");
    }
}

/*
 * Collects what an export of the analysis needs (the query parameter, scheme dimensions, period
 * range and display options) and flattens it with toMapValues into a string-keyed map. Plain
 * values and ids go in as they are; collections and the scheme dimension are serialized to Base64
 * strings. The selection flags and rows are set after construction and only count if set before
 * toMapValues is called, because the map is built from the fields at that moment.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;

/**
 * 执行分析导出的参数，导出任务按 toMapValues 的键读取
 */
public class AnalyseExportParameter {

    private final AnalyseQueryParameter queryParameter;

    private final SchemeDimension schemeDimension;

    private final Map<String, Object> periodRange;

    private final MemberShowType memberShowType;

    private final UnitEnum unit;

    private final int metricScale;

    private final String schemeName;

    /**
     * Defaults to false, with selExportData an empty list until it is set.
     */
    private boolean selExport;

    /**
     * Starts empty rather than null so toMapValues can copy it when no rows were selected; setting
     * null makes the new ArrayList copy throw NullPointerException.
     */
    private List<Object[]> selExportData = new ArrayList<>(0);

    private boolean showTotal;

    public AnalyseExportParameter(AnalyseQueryParameter queryParameter, SchemeDimension schemeDimension, Map<String, Object> periodRange,
                                  MemberShowType memberShowType, UnitEnum unit, int metricScale, String schemeName) {
        this.queryParameter = queryParameter;
        this.schemeDimension = schemeDimension;
        this.periodRange = periodRange;
        this.memberShowType = memberShowType;
        this.unit = unit;
        this.metricScale = metricScale;
        this.schemeName = schemeName;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSelExport(boolean selExport) {
        this.selExport = selExport;
    }

    public void setSelExportData(List<Object[]> selExportData) {
        this.selExportData = selExportData;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    /**
     * The job parameters: plain values as they are, the structures serialized to Base64.
     */
    public Map<String, Object> toMapValues() {
        Map<String, Object> values = new HashMap<>(16);
        values.put("modelId", queryParameter.getModelId());
        values.put("datasetId", queryParameter.getDatasetId());
        values.put("schemeId", queryParameter.getSchemeId());
        values.put("appId", queryParameter.getAppId());
        values.put("formId", queryParameter.getFormId());
        // Each collection is copied into a HashMap or ArrayList before serializing, so the payload
        // is a standard serializable type whatever implementation the getter returns; a null
        // collection fails here with NullPointerException.
        values.put("queryParam", SerializationUtils.serializeToBase64(new HashMap<>(queryParameter.getQueryParam())));
        values.put("colKeys", SerializationUtils.serializeToBase64(new HashMap<>(queryParameter.getColKeys())));
        values.put("colKeyList", SerializationUtils.serializeToBase64(new ArrayList<>(queryParameter.getColKeyList())));
        values.put("rowDimKeys", SerializationUtils.serializeToBase64(new ArrayList<>(queryParameter.getRowDimKeys())));
        values.put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
        values.put("periodRange", SerializationUtils.serializeToBase64(new HashMap<>(periodRange)));
        // Enums are stored by their value, and a null enum stays null instead of failing.
        values.put("memberShowType", memberShowType == null ? null : memberShowType.getValue());
        values.put("unit", unit == null ? null : unit.getUnit());
        values.put("metricScale", metricScale);
        values.put("schemeName", schemeName);
        values.put("selExport", selExport);
        values.put("selExportData", SerializationUtils.serializeToBase64(new ArrayList<>(selExportData)));
        values.put("showTotal", showTotal);
        return values;
    }
}

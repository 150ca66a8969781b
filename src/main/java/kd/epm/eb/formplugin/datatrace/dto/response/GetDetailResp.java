/*
 * Serializable response bean for the getDetail command: an operation type and code, a list of tabs
 * to show, one list per detail tab, and a view map. The four list fields reports, sourceReports,
 * sourceDocs and dimensionCombo bear the same names as the codes in DetailTabEnum. Every field is
 * null until its setter runs, so a reader must not assume an empty list for an unset tab.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.shared.DimensionItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.ReportItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceReportItem;

/**
 * getDetail API Resp。
 */
public class GetDetailResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operationType;
    private String operationCode;
    /**
     * Typed as plain strings, not DetailTabEnum, so any text is accepted here; the enum's codes
     * are the strings that match the list fields below.
     */
    private List<String> visibleTabs;
    /**
     * Each list is stored by reference, not copied, so a caller that keeps and edits its list also
     * changes this response.
     */
    private List<ReportItem> reports;
    private List<SourceReportItem> sourceReports;
    private List<SourceDocItem> sourceDocs;
    private List<DimensionItem> dimensionCombo;
    /**
     * A string-to-string map stored by reference; null until set.
     */
    private Map<String, String> viewMap;

    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }

    public String getOperationCode() { return operationCode; }
    public void setOperationCode(String operationCode) { this.operationCode = operationCode; }

    public List<String> getVisibleTabs() { return visibleTabs; }
    public void setVisibleTabs(List<String> visibleTabs) { this.visibleTabs = visibleTabs; }

    public List<ReportItem> getReports() { return reports; }
    public void setReports(List<ReportItem> reports) { this.reports = reports; }

    public List<SourceReportItem> getSourceReports() { return sourceReports; }
    public void setSourceReports(List<SourceReportItem> sourceReports) { this.sourceReports = sourceReports; }

    public List<SourceDocItem> getSourceDocs() { return sourceDocs; }
    public void setSourceDocs(List<SourceDocItem> sourceDocs) { this.sourceDocs = sourceDocs; }

    public List<DimensionItem> getDimensionCombo() { return dimensionCombo; }
    public void setDimensionCombo(List<DimensionItem> dimensionCombo) { this.dimensionCombo = dimensionCombo; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}

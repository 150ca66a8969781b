/*
 * Carries the settings of one export run as a serializable bean: the model, the export log record,
 * the list of per-report data requests, and the limits and counters that the export code reads and
 * updates. Callers either use the no-argument constructor and setters, or the three-argument
 * constructor, which replaces the default list. The limits start at fixed defaults that setters
 * may change, and the two counters start at zero.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次导出任务：同一模型下的多个报表导出请求，对应一条导出记录
 */
public class ReportExportTaskRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long exportLogId;
    /**
     * Starts as an empty list with room for 16, so a bean built with the no-argument constructor
     * can be appended to at once. The getter returns this same list, not a copy.
     */
    private List<ReportExportDataRequest> exportDataRequests = new ArrayList<>(16);
    private boolean newBatchExport;
    private boolean continueExport;
    private Long sourceExportLogId;
    private String sourceFormId;
    /**
     * Default is 30 * 60 = 1800.
     */
    private int exportTimeout = 30 * 60;
    /**
     * Zero unless set; unlike exportTimeout it has no non-zero default.
     */
    private int masterExportTimeout;
    /**
     * The three limits default to 500000, 255 and 255, and keep those values until a setter
     * changes them.
     */
    private int maxExportSize = 500000;
    private int maxExportSheet = 255;
    private int maxExportEntity = 255;
    /**
     * Both counters start at 0 and change only through their setters.
     */
    private int totalOriginalCount;
    private int alreadyCompletedCount;

    public ReportExportTaskRequest() {
    }

    /**
     * Stores the given list itself, so later changes by the caller show in this request. Passing
     * null replaces the default empty list with null.
     */
    public ReportExportTaskRequest(Long modelId, Long exportLogId, List<ReportExportDataRequest> exportDataRequests) {
        this.modelId = modelId;
        this.exportLogId = exportLogId;
        this.exportDataRequests = exportDataRequests;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public void setExportLogId(Long exportLogId) {
        this.exportLogId = exportLogId;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {
        return exportDataRequests;
    }

    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }

    public boolean isNewBatchExport() {
        return newBatchExport;
    }

    public void setNewBatchExport(boolean newBatchExport) {
        this.newBatchExport = newBatchExport;
    }

    public boolean isContinueExport() {
        return continueExport;
    }

    public void setContinueExport(boolean continueExport) {
        this.continueExport = continueExport;
    }

    public Long getSourceExportLogId() {
        return sourceExportLogId;
    }

    public void setSourceExportLogId(Long sourceExportLogId) {
        this.sourceExportLogId = sourceExportLogId;
    }

    public String getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(String sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    public int getExportTimeout() {
        return exportTimeout;
    }

    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public int getMasterExportTimeout() {
        return masterExportTimeout;
    }

    public void setMasterExportTimeout(int masterExportTimeout) {
        this.masterExportTimeout = masterExportTimeout;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public int getMaxExportSheet() {
        return maxExportSheet;
    }

    public void setMaxExportSheet(int maxExportSheet) {
        this.maxExportSheet = maxExportSheet;
    }

    public int getMaxExportEntity() {
        return maxExportEntity;
    }

    public void setMaxExportEntity(int maxExportEntity) {
        this.maxExportEntity = maxExportEntity;
    }

    public int getTotalOriginalCount() {
        return totalOriginalCount;
    }

    public void setTotalOriginalCount(int totalOriginalCount) {
        this.totalOriginalCount = totalOriginalCount;
    }

    public int getAlreadyCompletedCount() {
        return alreadyCompletedCount;
    }

    public void setAlreadyCompletedCount(int alreadyCompletedCount) {
        this.alreadyCompletedCount = alreadyCompletedCount;
    }
}

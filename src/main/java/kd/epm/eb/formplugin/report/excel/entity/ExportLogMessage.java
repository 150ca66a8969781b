/*
 * Holds the values of one export record, set through setters. create then writes them as a single
 * eb_exportfilelist row in the queued state and returns the row's id.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/**
 * 一条导出记录（eb_exportfilelist）的内容，create 时以排队状态写入
 */
public class ExportLogMessage {

    /**
     * The constant's name() is what gets stored in the record's type field.
     */
    public enum ExportLogTypeEnum {
        report_export, template_export
    }

    private Long modelId;
    private String filename;
    private ExportLogTypeEnum exportLogTypeEnum;
    private Long queueId;
    private List<ReportExportDataRequest> exportDataRequests;
    private long timeout;
    /**
     * order stays 1 unless setOrder is called.
     */
    private Integer order = 1;

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setExportLogTypeEnum(ExportLogTypeEnum exportLogTypeEnum) {
        this.exportLogTypeEnum = exportLogTypeEnum;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * 新增排队中的导出记录，返回其 id
     */
    public Long create() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        Date now = new Date();
        log.set("model", modelId);
        log.set("filename", filename);
        // A null type is stored as null rather than as a constant name.
        log.set("type", exportLogTypeEnum == null ? null : exportLogTypeEnum.name());
        log.set("queueid", queueId);
        // The request list is kept as JSON text in the message field.
        log.set("message", SerializationUtils.toJsonString(exportDataRequests));
        log.set("timeout", timeout);
        log.set("order", order);
        log.set("status", ExportFileStatusEnum.QUEUE.getIndex());
        // A new record starts at progress "0%" with no downloads.
        log.set("progress", "0%");
        log.set("downloadcount", 0);
        // Creator is the current user, and createdate and modifydate share the same Date instance.
        log.set("creater", RequestContext.get().getCurrUserId());
        log.set("createdate", now);
        log.set("modifydate", now);
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The id is read from the object after save, so the caller receives the id of the saved
        // row.
        return log.getLong("id");
    }
}

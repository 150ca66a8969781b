/*
 * Serializable bean for one eb_reportprocessquote row. ReportProcessQuoteService fills it from the
 * reportprocess, processtype, sourceid, sourceid2, reportortask and assigntime columns. It
 * overrides neither equals nor hashCode, so the sets it is grouped into keep every row as a
 * separate element, even when two rows carry identical values.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.Date;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * 报表流程被引用的来源：流程类型（任务或报表方案）、来源 id（任务或方案）及分配时间
 */
public class ReportProcessQuote implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportProcessId;
    private ProcessTypeEnum processTypeEnum;
    /**
     * Second source id; ReportProcessQuoteService.getReportProcessTypeAndProcessId returns this
     * one, not sourceId, as the source of the newest quote.
     */
    private Long sourceId2;
    private Date assignTime;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public void setSourceId2(Long sourceId2) {
        this.sourceId2 = sourceId2;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    /** 引用来源：任务列表或报表方案 */
    private Long sourceId;
    /** 任务或报表方案分配 */
    private Long reportOrTaskIdLong;

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }
}

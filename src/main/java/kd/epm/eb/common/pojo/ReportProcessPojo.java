/*
 * Serializable record of one report process: its id, type, owner ids, status, template, member
 * map, entity view id, variable values and a list of MemberPojo. All accessors are one-line
 * getters and void setters that store references without copying. The member data appears twice,
 * as dimAndMemNumMap of number strings and as memberPojoList of MemberPojo objects, and nothing
 * here keeps the two consistent, so a caller that changes one must update the other.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 一个报表流程（报表编制记录）：id、编制方式（REPORT/TASK）、所属方案或任务、状态、模板，
 * 以及它的维度成员（维度编码 → 成员编码）与组织所在视图。
 */
public class ReportProcessPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportProcessIdLong;
    private String reportProcessTypeString;
    private Long reportOrTaskIdLong;
    private Long taskListIdLong;
    private Long taskOrAssignId;
    private String statusString;
    /**
     * Template reference shared as given; null until set.
     */
    private TemplatePojo templatePojo;
    private Map<String, String> dimAndMemNumMap;
    /**
     * Boxed Long id, null until set.
     */
    private Long entityView;
    /**
     * Two-level map: an outer string key leads to an inner string-to-string map, and both levels
     * are stored by reference.
     */
    private Map<String, Map<String, String>> varValueMap;

    public Long getReportProcessIdLong() { return reportProcessIdLong; }
    public void setReportProcessIdLong(Long reportProcessIdLong) { this.reportProcessIdLong = reportProcessIdLong; }

    public String getReportProcessTypeString() { return reportProcessTypeString; }
    public void setReportProcessTypeString(String reportProcessTypeString) { this.reportProcessTypeString = reportProcessTypeString; }

    public Long getReportOrTaskIdLong() { return reportOrTaskIdLong; }
    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) { this.reportOrTaskIdLong = reportOrTaskIdLong; }

    public Long getTaskListIdLong() { return taskListIdLong; }
    public void setTaskListIdLong(Long taskListIdLong) { this.taskListIdLong = taskListIdLong; }

    public Long getTaskOrAssignId() { return taskOrAssignId; }
    public void setTaskOrAssignId(Long taskOrAssignId) { this.taskOrAssignId = taskOrAssignId; }

    public String getStatusString() { return statusString; }
    public void setStatusString(String statusString) { this.statusString = statusString; }

    public TemplatePojo getTemplatePojo() { return templatePojo; }
    public void setTemplatePojo(TemplatePojo templatePojo) { this.templatePojo = templatePojo; }

    public Map<String, String> getDimAndMemNumMap() { return dimAndMemNumMap; }
    public void setDimAndMemNumMap(Map<String, String> dimAndMemNumMap) { this.dimAndMemNumMap = dimAndMemNumMap; }

    public Long getEntityView() { return entityView; }
    public void setEntityView(Long entityView) { this.entityView = entityView; }

    public Map<String, Map<String, String>> getVarValueMap() { return varValueMap; }
    public void setVarValueMap(Map<String, Map<String, String>> varValueMap) { this.varValueMap = varValueMap; }

    /** 报表流程的维度成员 */
    private List<MemberPojo> memberPojoList;

    /**
     * Returns the list reference itself, so adding to it changes this record.
     */
    public List<MemberPojo> getMemberPojoList() { return memberPojoList; }
    public void setMemberPojoList(List<MemberPojo> memberPojoList) { this.memberPojoList = memberPojoList; }
}

/*
 * Serializable context for a report or task: model, business model and report process ids, a type
 * string, a title, a flag, and the ids of task list, schema, budget period, version and data type.
 * Every accessor is a one-line getter or void setter, so nothing is chained and each value is
 * stored exactly as given. Nothing in this class checks that the filled ids match typeString; any
 * combination can be set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 报表或任务的上下文：体系、业务模型、报表流程、编制方式（REPORT/TASK，typeString）及其方案、期间、版本、数据类型。
 */
public class ReportOrTaskPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All ids here are boxed Long, so null means not set, and equality must use equals, because ==
     * on Long compares references outside the cached range of -128 to 127.
     */
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long reportProcessIdLong;
    /**
     * Plain string, not an enum, so any value is accepted; compare it with equals, not ==.
     */
    private String typeString;
    private String titleString;
    /**
     * Boxed Boolean that can be null; check it before unboxing.
     */
    private Boolean enableMatchReportBoolean;
    private Long taskListIdLong;
    private Long rptSchemaIdLong;
    private Long budgetPeriodIdLong;
    private Long versionIdLong;
    private Long dataTypeIdLong;

    public Long getModelIdLong() { return modelIdLong; }
    public void setModelIdLong(Long modelIdLong) { this.modelIdLong = modelIdLong; }

    public Long getBusinessModelIdLong() { return businessModelIdLong; }
    public void setBusinessModelIdLong(Long businessModelIdLong) { this.businessModelIdLong = businessModelIdLong; }

    public Long getReportProcessIdLong() { return reportProcessIdLong; }
    public void setReportProcessIdLong(Long reportProcessIdLong) { this.reportProcessIdLong = reportProcessIdLong; }

    public String getTypeString() { return typeString; }
    public void setTypeString(String typeString) { this.typeString = typeString; }

    public String getTitleString() { return titleString; }
    public void setTitleString(String titleString) { this.titleString = titleString; }

    public Boolean getEnableMatchReportBoolean() { return enableMatchReportBoolean; }
    public void setEnableMatchReportBoolean(Boolean enableMatchReportBoolean) { this.enableMatchReportBoolean = enableMatchReportBoolean; }

    public Long getTaskListIdLong() { return taskListIdLong; }
    public void setTaskListIdLong(Long taskListIdLong) { this.taskListIdLong = taskListIdLong; }

    public Long getRptSchemaIdLong() { return rptSchemaIdLong; }
    public void setRptSchemaIdLong(Long rptSchemaIdLong) { this.rptSchemaIdLong = rptSchemaIdLong; }

    public Long getBudgetPeriodIdLong() { return budgetPeriodIdLong; }
    public void setBudgetPeriodIdLong(Long budgetPeriodIdLong) { this.budgetPeriodIdLong = budgetPeriodIdLong; }

    public Long getVersionIdLong() { return versionIdLong; }
    public void setVersionIdLong(Long versionIdLong) { this.versionIdLong = versionIdLong; }

    public Long getDataTypeIdLong() { return dataTypeIdLong; }
    public void setDataTypeIdLong(Long dataTypeIdLong) { this.dataTypeIdLong = dataTypeIdLong; }
}

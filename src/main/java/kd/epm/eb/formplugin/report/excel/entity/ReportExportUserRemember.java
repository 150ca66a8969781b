/*
 * A serializable holder for a user's last choices in the report export dialog. Every setter
 * returns this so calls can be chained, and the three naming rules are kept as unparsed JSON
 * strings.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.io.Serializable;

import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 用户在报表导出界面上次的选择
 */
public class ReportExportUserRemember implements Serializable {
    /**
     * The fixed UID keeps previously serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * exportType stays null when the no-argument constructor is used.
     */
    private ReportExportTypeEnum exportType;
    private boolean divideCell;
    private boolean includePageDim;
    private String memberShowType;
    private String fileNamingRuleJson;
    private String excelNamingRuleJson;
    private String sheetNamingRuleJson;

    /**
     * All fields keep Java defaults here: the flags are false and the strings and exportType are
     * null.
     */
    public ReportExportUserRemember() {
    }

    public ReportExportUserRemember(ReportExportTypeEnum exportType) {
        this.exportType = exportType;
    }

    public ReportExportTypeEnum getExportType() {
        return exportType;
    }

    /**
     * Chained use: new ReportExportUserRemember(type).setDivideCell(true).setIncludePageDim(false)
     * returns the same instance.
     */
    public ReportExportUserRemember setExportType(ReportExportTypeEnum exportType) {
        this.exportType = exportType;
        return this;
    }

    public boolean isDivideCell() {
        return divideCell;
    }

    public ReportExportUserRemember setDivideCell(boolean divideCell) {
        this.divideCell = divideCell;
        return this;
    }

    public boolean isIncludePageDim() {
        return includePageDim;
    }

    public ReportExportUserRemember setIncludePageDim(boolean includePageDim) {
        this.includePageDim = includePageDim;
        return this;
    }

    public String getMemberShowType() {
        return memberShowType;
    }

    public ReportExportUserRemember setMemberShowType(String memberShowType) {
        this.memberShowType = memberShowType;
        return this;
    }

    public String getFileNamingRuleJson() {
        return fileNamingRuleJson;
    }

    public ReportExportUserRemember setFileNamingRuleJson(String fileNamingRuleJson) {
        this.fileNamingRuleJson = fileNamingRuleJson;
        return this;
    }

    public String getExcelNamingRuleJson() {
        return excelNamingRuleJson;
    }

    public ReportExportUserRemember setExcelNamingRuleJson(String excelNamingRuleJson) {
        this.excelNamingRuleJson = excelNamingRuleJson;
        return this;
    }

    public String getSheetNamingRuleJson() {
        return sheetNamingRuleJson;
    }

    public ReportExportUserRemember setSheetNamingRuleJson(String sheetNamingRuleJson) {
        this.sheetNamingRuleJson = sheetNamingRuleJson;
        return this;
    }
}

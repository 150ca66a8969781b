/*
 * Serializable carrier of every setting for exporting one report: model, process, dimension
 * members, file and sheet names, export type, organization range and display options. The full
 * constructor fills the identity, naming and type fields. Period, version, data type, unit,
 * timeout and the display flags are left to setters. It holds values and has no behaviour, so the
 * whole request can be passed between export steps.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 单张报表的导出请求：一个模板、一个组织，导出为一个 sheet
 */
public class ReportExportDataRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids are boxed Longs, so an unset id reads as null rather than zero.
     */
    private Long modelId;
    private Long userId;
    private String formId;
    private ProcessTypeEnum processType;
    private Long processId;
    private Long reportProcessId;
    private Long schemeId;
    private Long dataSetId;
    private Long templateId;
    private Long entityId;
    private Long entityViewId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * The data unit is a boxed Integer and stays null until set.
     */
    private Integer dataUnit;
    private String fileName;
    /**
     * The zip name has no constructor parameter, so only setZipName fills it.
     */
    private String zipName;
    private String sheetName;
    /**
     * The export type and the exportData flag are set separately, and nothing here keeps them
     * consistent.
     */
    private ReportExportTypeEnum exportTypeEnum;
    private boolean exportData;
    /**
     * These boxed flags start as FALSE rather than null. Their setters accept null, though, so
     * readers should still allow for it.
     */
    private Boolean includePageDim = Boolean.FALSE;
    private Boolean divideCell = Boolean.FALSE;
    /**
     * removeRange is primitive and defaults to false.
     */
    private boolean removeRange;
    /**
     * The default dimension members are stored by reference as given, so later changes by the
     * caller show through.
     */
    private Map<String, String> defaultDimMemberMap;
    private List<Map<String, List<MemberCondition>>> filterMemberList;
    /**
     * Held as a plain Object, so its real type is known only to the code that sets and reads it.
     */
    private Object sysCurVarMember;
    /**
     * The organization range and template id set have no constructor parameters, so they stay null
     * until their setters are called.
     */
    private RangeEnum exportByOrgRange;
    private Set<Long> exportByOrgTemplateIdSet;
    /**
     * The default is 30 * 60 = 1800, used unless setExportTimeout changes it.
     */
    private int exportTimeout = 30 * 60;
    /**
     * Empty-row and empty-column flags default to false.
     */
    private boolean showEmptyRow;
    private boolean showEmptyCol;
    /**
     * Flags choosing how member labels are shown, all false by default. Nothing here prevents
     * several from being true at once.
     */
    private boolean showDimName;
    private boolean showDimNumber;
    private boolean showDimNameNumber;
    private boolean showDimNumberName;
    private boolean showSimName;
    private boolean showDimNumberSimName;
    private boolean showDimSimNameNumber;
    private boolean showDimLongName;
    private boolean showDimLongNumber;
    private boolean showDimLongNameNumber;
    private boolean showDimLongNumberName;

    /**
     * Leaves every field at its default: null ids and maps, FALSE boxed flags, false primitives,
     * and a timeout of 1800.
     */
    public ReportExportDataRequest() {
    }

    /**
     * The parameter order differs from the field order. It starts with template, entity, entity
     * view, process and report process ids, and because several Long ids are adjacent, swapped
     * arguments compile. divideCell and includePageDim are taken as primitives and autoboxed, so a
     * request built here never holds null for them.
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId,
                                   ProcessTypeEnum processType, Long modelId, boolean divideCell, boolean includePageDim,
                                   Map<String, String> defaultDimMemberMap, String fileName, String sheetName,
                                   ReportExportTypeEnum exportTypeEnum, boolean exportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.exportData = exportData;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isExportData() {
        return exportData;
    }

    public void setExportData(boolean exportData) {
        this.exportData = exportData;
    }

    /**
     * Returns the boxed value. Unboxing it directly throws if a setter stored null.
     */
    public Boolean getIncludePageDim() {
        return includePageDim;
    }

    /**
     * Accepts null, which replaces the FALSE default.
     */
    public void setIncludePageDim(Boolean includePageDim) {
        this.includePageDim = includePageDim;
    }

    /**
     * Returns the boxed value. Unboxing it directly throws if a setter stored null.
     */
    public Boolean getDivideCell() {
        return divideCell;
    }

    public void setDivideCell(Boolean divideCell) {
        this.divideCell = divideCell;
    }

    public boolean isRemoveRange() {
        return removeRange;
    }

    public void setRemoveRange(boolean removeRange) {
        this.removeRange = removeRange;
    }

    /**
     * Returns the stored map itself, so changes made through it affect the request.
     */
    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    public void setDefaultDimMemberMap(Map<String, String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberList() {
        return filterMemberList;
    }

    /**
     * The filter list is stored as given. Each map in it is keyed by string and holds member
     * conditions.
     */
    public void setFilterMemberList(List<Map<String, List<MemberCondition>>> filterMemberList) {
        this.filterMemberList = filterMemberList;
    }

    public Object getSysCurVarMember() {
        return sysCurVarMember;
    }

    public void setSysCurVarMember(Object sysCurVarMember) {
        this.sysCurVarMember = sysCurVarMember;
    }

    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public void setExportByOrgRange(RangeEnum exportByOrgRange) {
        this.exportByOrgRange = exportByOrgRange;
    }

    /**
     * Returns the stored set itself, or null if it was never set.
     */
    public Set<Long> getExportByOrgTemplateIdSet() {
        return exportByOrgTemplateIdSet;
    }

    public void setExportByOrgTemplateIdSet(Set<Long> exportByOrgTemplateIdSet) {
        this.exportByOrgTemplateIdSet = exportByOrgTemplateIdSet;
    }

    /**
     * Returns 1800 unless it was changed.
     */
    public int getExportTimeout() {
        return exportTimeout;
    }

    /**
     * No range check is made, so zero or negative values are stored as given.
     */
    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return showEmptyCol;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        this.showEmptyCol = showEmptyCol;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    public boolean isShowDimNumber() {
        return showDimNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        this.showDimNumber = showDimNumber;
    }

    public boolean isShowDimNameNumber() {
        return showDimNameNumber;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        this.showDimNameNumber = showDimNameNumber;
    }

    public boolean isShowDimNumberName() {
        return showDimNumberName;
    }

    public void setShowDimNumberName(boolean showDimNumberName) {
        this.showDimNumberName = showDimNumberName;
    }

    public boolean isShowSimName() {
        return showSimName;
    }

    public void setShowSimName(boolean showSimName) {
        this.showSimName = showSimName;
    }

    public boolean isShowDimNumberSimName() {
        return showDimNumberSimName;
    }

    public void setShowDimNumberSimName(boolean showDimNumberSimName) {
        this.showDimNumberSimName = showDimNumberSimName;
    }

    public boolean isShowDimSimNameNumber() {
        return showDimSimNameNumber;
    }

    public void setShowDimSimNameNumber(boolean showDimSimNameNumber) {
        this.showDimSimNameNumber = showDimSimNameNumber;
    }

    public boolean isShowDimLongName() {
        return showDimLongName;
    }

    public void setShowDimLongName(boolean showDimLongName) {
        this.showDimLongName = showDimLongName;
    }

    public boolean isShowDimLongNumber() {
        return showDimLongNumber;
    }

    public void setShowDimLongNumber(boolean showDimLongNumber) {
        this.showDimLongNumber = showDimLongNumber;
    }

    public boolean isShowDimLongNameNumber() {
        return showDimLongNameNumber;
    }

    public void setShowDimLongNameNumber(boolean showDimLongNameNumber) {
        this.showDimLongNameNumber = showDimLongNameNumber;
    }

    public boolean isShowDimLongNumberName() {
        return showDimLongNumberName;
    }

    public void setShowDimLongNumberName(boolean showDimLongNumberName) {
        this.showDimLongNumberName = showDimLongNumberName;
    }
}

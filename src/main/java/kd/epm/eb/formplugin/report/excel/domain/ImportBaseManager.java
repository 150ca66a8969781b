/*
 * Holds the shared state of one import run: the limits on sheets per workbook and cells per sheet,
 * the model, scheme, entity, period and version context, the error collector, the import mode and
 * the progress counters. ImportExcelManager reads the two limits, adds each workbook's counted
 * sheets to totalSheetCount, and advances globalSheetIndex after each processed sheet. Because of
 * this, getImportProgress spans every workbook in the run. The model cache helper is looked up
 * lazily from modelId, so modelId must be set before the first getModelCacheHelper call unless a
 * helper is injected. Most members are plain accessors with no validation.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

/**
 * 1. 管理数据导入过程中的基础数据
 */
public class ImportBaseManager {

    /**
     * sheet 页最大数
     */
    private int maxSheetCount = 20;
    /**
     * 单个sheet最大单元格个数
     */
    private int maxCellCount = 500000;

    /**
     * Only stored here; this class never calls into the task.
     */
    private BgmReportImportDataTask bgmReportImportDataTask;
    /**
     * 导入错误管理
     */
    private ImportErrorManager importErrorManager = new ImportErrorManager();

    /**
     * ImportExcelManager compares this with IMPORT_SINGLE to decide whether the single-report
     * sheet checks apply; any other value, or null, skips them.
     */
    private ReportImportTypeEnum importTypeEnum;

    /**
     * 当前处理的工作簿索引
     */
    private int currentWorkBookIndex = 0;

    /**
     * Key for the lazy cache lookup in getModelCacheHelper; changing it after a helper is cached
     * does not replace that helper.
     */
    private Long modelId;

    private Long schemeId;

    private Long schemeAssignId;

    private Long schemeBizRange;

    private IModelCacheHelper modelCacheHelper;

    private Long currentEntityViewId;

    /**
     * 前端视图
     */
    private IFormView formView;

    private String currentTemplateNumber;

    /**
     * 数据单位（币种和单位）
     */
    private String currentDataUnit;

    private Long currentReportProcessId;

    private String processType;

    private Long taskProcessId;

    private Long currentEntityId;
    private Long currentPeriodId;
    private Long currentDataTypeId;
    private Long currentVersionId;

    /**
     * Boxed and starts at 0; nothing in this class updates it apart from the setter.
     */
    private Integer importFileCount = 0;

    /**
     * 待导入的sheet页总数
     */
    private int totalSheetCount = 0;
    /**
     * 全局sheet页索引，用于计算导入进度
     */
    private int globalSheetIndex = 0;

    /**
     * 数据导入类型 。默认 数值覆盖导入
     */
    private ImportDataTypeEnum importDataTypeEnum = ImportDataTypeEnum.value_cover_import;

    /**
     * 导入/预览来源
     */
    private String importSource;

    //系统变量成员
    private Map<String, List<MemberCondition>> sysCurVarMember;

    /**
     * Defaults to false; only the accessors below touch it.
     */
    private boolean batchExportFile = false;

    private Set<Long> entityTreeIds;

    /**
     * Applies only to workbooks without a valid index sheet; for those with one,
     * ImportExcelManager uses a fixed limit of 100 instead.
     */
    public int getMaxSheetCount() {
        return maxSheetCount;
    }

    public void setMaxSheetCount(int maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

    public int getMaxCellCount() {
        return maxCellCount;
    }

    /**
     * The value is read again before each sheet is parsed, so a change during a run affects only
     * the sheets that follow.
     */
    public void setMaxCellCount(int maxCellCount) {
        this.maxCellCount = maxCellCount;
    }

    public int getGlobalSheetIndex() {
        return globalSheetIndex;
    }

    /**
     * ImportExcelManager increments this once after each non-ignored sheet it hands off, across
     * all workbooks.
     */
    public void setGlobalSheetIndex(int globalSheetIndex) {
        this.globalSheetIndex = globalSheetIndex;
    }

    public int getTotalSheetCount() {
        return totalSheetCount;
    }

    /**
     * Each ImportExcelManager adds its counted sheets to this while it is being built. Nothing
     * here resets it, so a reused instance keeps counting on from the previous total.
     */
    public void setTotalSheetCount(int totalSheetCount) {
        this.totalSheetCount = totalSheetCount;
    }

    /**
     * 获取导入工作簿数量
     */
    public Integer getImportFileCount() {
        return importFileCount;
    }

    public void setImportFileCount(Integer importFileCount) {
        this.importFileCount = importFileCount;
    }

    public BgmReportImportDataTask getBgmReportImportDataTask() {
        return bgmReportImportDataTask;
    }

    public void setBgmReportImportDataTask(BgmReportImportDataTask bgmReportImportDataTask) {
        this.bgmReportImportDataTask = bgmReportImportDataTask;
    }

    public Long getSchemeBizRange() {
        return schemeBizRange;
    }

    public void setSchemeBizRange(Long schemeBizRange) {
        this.schemeBizRange = schemeBizRange;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getCurrentDataTypeId() {
        return currentDataTypeId;
    }

    public void setCurrentDataTypeId(Long currentDataTypeId) {
        this.currentDataTypeId = currentDataTypeId;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public Long getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(Long currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public void setImportTypeEnum(ReportImportTypeEnum importTypeEnum) {
        this.importTypeEnum = importTypeEnum;
    }

    public ImportErrorManager getImportErrorManager() {
        return importErrorManager;
    }

    /**
     * Replaces the shared collector; errors already recorded in the previous one are not carried
     * over.
     */
    public void setImportErrorManager(ImportErrorManager importErrorManager) {
        this.importErrorManager = importErrorManager;
    }

    public int getCurrentWorkBookIndex() {
        return currentWorkBookIndex;
    }

    /**
     * Used as the workbook key for sheet errors and for building the error workbook, so it must
     * name the current workbook before that workbook's execute runs.
     */
    public void setCurrentWorkBookIndex(int currentWorkBookIndex) {
        this.currentWorkBookIndex = currentWorkBookIndex;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Resolves the helper once and then reuses it for every later call.
        if (modelCacheHelper == null) {
            // Uses whatever modelId holds at the time of the first call.
            this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public String getCurrentTemplateNumber() {
        return currentTemplateNumber;
    }

    public void setCurrentTemplateNumber(String currentTemplateNumber) {
        this.currentTemplateNumber = currentTemplateNumber;
    }

    public String getCurrentDataUnit() {
        return currentDataUnit;
    }

    public void setCurrentDataUnit(String currentDataUnit) {
        this.currentDataUnit = currentDataUnit;
    }

    public Long getCurrentReportProcessId() {
        return currentReportProcessId;
    }

    public void setCurrentReportProcessId(Long currentReportProcessId) {
        this.currentReportProcessId = currentReportProcessId;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return importDataTypeEnum;
    }

    public void setImportDataTypeEnum(ImportDataTypeEnum importDataTypeEnum) {
        this.importDataTypeEnum = importDataTypeEnum;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public Map<String, List<MemberCondition>> getSysCurVarMember() {
        return sysCurVarMember;
    }

    public void setSysCurVarMember(Map<String, List<MemberCondition>> sysCurVarMember) {
        this.sysCurVarMember = sysCurVarMember;
    }

    public boolean isBatchExportFile() {
        return batchExportFile;
    }

    public void setBatchExportFile(boolean batchExportFile) {
        this.batchExportFile = batchExportFile;
    }

    public Set<Long> getEntityTreeIds() {
        return entityTreeIds;
    }

    public void setEntityTreeIds(Set<Long> entityTreeIds) {
        this.entityTreeIds = entityTreeIds;
    }

    /**
     * Progress as a truncated percentage that counts the sheet at globalSheetIndex as done. For
     * example, with 8 sheets in total and index 2 this gives 3 / 8 * 100 = 37.5, which becomes 37;
     * index 7 gives 100.
     */
    public int getImportProgress() {
        // The 1.0 factor forces double division. With totalSheetCount at 0 the result is positive
        // infinity, and the int cast turns it into Integer.MAX_VALUE.
        return (int) (1.0 * (globalSheetIndex + 1) / totalSheetCount * 100);
    }
}

/*
 * A serializable carrier for the settings of one batch report export. It holds model, period,
 * version, data type, entity view, workflow state, template ids and names, page-dimension members,
 * naming formats, layout options, selected entities, filter text, the user and an export log id.
 * Every accessor is a plain get or set with no validation. Setters keep the references they are
 * given, so collections passed in stay shared with the caller.
 */
package kd.epm.eb.formplugin.report.batchexport.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 批量报表导出请求
 */
public class ReportBatchExportRequest implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across compatible field
	 * changes. An incompatible change to the fields needs a new value.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * This is a boxed Long, as are the other id fields, so it stays null until set. Unboxing it
	 * unset throws NullPointerException.
	 */
	private Long modelId;
	/**
	 * 页面选择的期间
	 */
	private Long period;
	/**
	 * 版本
	 */
	private Long versionId;
	/**
	 * 数据类型
	 */
	private Long dataTypeId;
	/**
	 * 维度视角 - 组织维度视角id
	 */
	private Long entityViewId;
	/**
	 * 工作流状态，一个
	 */
	private ProcessTypeEnum processType;
	private Long taskProcessId;
	private Long schemeId;
	/**
	 * 文件名称格式化
	 */
	private Map<String, Object> fileNameFormat;
	/**
	 * 工作簿名称格式化
	 */
	private Map<String, Object> excelNameFormat;
	/**
	 * sheet页名称格式化
	 */
	private Map<String, Object> sheetNameFormat;
	/**
	 * 导出类型
	 */
	private ReportExportTypeEnum exportType;
	/**
	 * 内容拆分到单元格
	 */
	private boolean isDivideCell;
	/**
	 * 是否包含页面选择维度信息
	 */
	private boolean isIncludePageDim;
	/**
	 * 成员显示类型
	 */
	private MemberDisplayTypeEnum memberDisplayTypeEnum;
	/**
	 * 报表模板ID集合
	 */
	private List<Long> reportTemplateIds;
	
	/**
	 * This map and the number map below are keyed by template id. Nothing here checks that their
	 * keys match reportTemplateIds.
	 */
	private Map<Long, String> templateIdNameMap;
	private Map<Long, String> templateIdNumberMap;
	/**
	 * The nesting is a String key, then a Long key, then a set of String values. It is null until
	 * set.
	 */
	private Map<String, Map<Long, Set<String>>> pageDimMemberInfo;
	/**
	 * 选择的组织
	 */
	private Set<Long> selectedEntityIds;
	/**
	 * 表格单页最大数量：默认255
	 */
	private int maxExportSheetSize = 255;
	/**
	 * 选择的数据筛选信息
	 */
	private String filterInfo;
	
	/**
	 * Declared as Object, so it accepts any value. Java serialization of the request succeeds only
	 * if the runtime value is itself serializable.
	 */
	private Object sysCurVarMemberMap;
	
	/**
	 * 业务实体编码
	 */
	private String bizEntityNumber;
	
	/**
	 * 当前用户id
	 */
	private Long userId;
	
	/**
	 * 导出日志ID
	 */
    private Long exportLogId;

	/**
	 * Returns an empty string on every call; it reads no field.
	 */
	public String getFileName() {
		return "";
	}
	


	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Long getVersionId() {
		return versionId;
	}

	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}

	public Long getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(Long dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	public Long getEntityViewId() {
		return entityViewId;
	}

	public void setEntityViewId(Long entityViewId) {
		this.entityViewId = entityViewId;
	}

	/**
	 * Holds at most one workflow state, as a single enum value.
	 */
	public ProcessTypeEnum getProcessType() {
		return processType;
	}

	public void setProcessType(ProcessTypeEnum processType) {
		this.processType = processType;
	}

	public Long getTaskProcessId() {
		return taskProcessId;
	}

	public void setTaskProcessId(Long taskProcessId) {
		this.taskProcessId = taskProcessId;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Map<String, Object> getFileNameFormat() {
		return fileNameFormat;
	}

	public void setFileNameFormat(Map<String, Object> fileNameFormat) {
		this.fileNameFormat = fileNameFormat;
	}

	public Map<String, Object> getExcelNameFormat() {
		return excelNameFormat;
	}

	public void setExcelNameFormat(Map<String, Object> excelNameFormat) {
		this.excelNameFormat = excelNameFormat;
	}

	public Map<String, Object> getSheetNameFormat() {
		return sheetNameFormat;
	}

	public void setSheetNameFormat(Map<String, Object> sheetNameFormat) {
		this.sheetNameFormat = sheetNameFormat;
	}

	public ReportExportTypeEnum getExportType() {
		return exportType;
	}

	public void setExportType(ReportExportTypeEnum exportType) {
		this.exportType = exportType;
	}

	/**
	 * The JavaBeans naming for boolean getters makes the property name "divideCell". The same
	 * applies to includePageDim.
	 */
	public boolean isDivideCell() {
		return isDivideCell;
	}

	public void setDivideCell(boolean isDivideCell) {
		this.isDivideCell = isDivideCell;
	}

	public boolean isIncludePageDim() {
		return isIncludePageDim;
	}

	public void setIncludePageDim(boolean isIncludePageDim) {
		this.isIncludePageDim = isIncludePageDim;
	}

	public MemberDisplayTypeEnum getMemberDisplayTypeEnum() {
		return memberDisplayTypeEnum;
	}

	public void setMemberDisplayTypeEnum(MemberDisplayTypeEnum memberDisplayTypeEnum) {
		this.memberDisplayTypeEnum = memberDisplayTypeEnum;
	}

	/**
	 * The list keeps the caller's order and any duplicates.
	 */
	public List<Long> getReportTemplateIds() {
		return reportTemplateIds;
	}

	public void setReportTemplateIds(List<Long> reportTemplateIds) {
		this.reportTemplateIds = reportTemplateIds;
	}

	public Map<Long, String> getTemplateIdNameMap() {
		return templateIdNameMap;
	}

	public void setTemplateIdNameMap(Map<Long, String> templateIdNameMap) {
		this.templateIdNameMap = templateIdNameMap;
	}

	public Map<Long, String> getTemplateIdNumberMap() {
		return templateIdNumberMap;
	}

	public void setTemplateIdNumberMap(Map<Long, String> templateIdNumberMap) {
		this.templateIdNumberMap = templateIdNumberMap;
	}

	public Map<String, Map<Long, Set<String>>> getPageDimMemberInfo() {
		return pageDimMemberInfo;
	}

	public void setPageDimMemberInfo(Map<String, Map<Long, Set<String>>> pageDimMemberInfo) {
		this.pageDimMemberInfo = pageDimMemberInfo;
	}

	public Set<Long> getSelectedEntityIds() {
		return selectedEntityIds;
	}

	public void setSelectedEntityIds(Set<Long> selectedEntityIds) {
		this.selectedEntityIds = selectedEntityIds;
	}

	/**
	 * Returns 255 if the setter was never called.
	 */
	public int getMaxExportSheetSize() {
		return maxExportSheetSize;
	}

	/**
	 * Accepts any int, including zero or a negative number, without a check.
	 */
	public void setMaxExportSheetSize(int maxExportSheetSize) {
		this.maxExportSheetSize = maxExportSheetSize;
	}

	public String getFilterInfo() {
		return filterInfo;
	}

	public void setFilterInfo(String filterInfo) {
		this.filterInfo = filterInfo;
	}
	/**
	 * Returned as Object, so callers must cast to the type they stored.
	 */
	public Object getSysCurVarMemberMap() {
		return sysCurVarMemberMap;
	}

	public void setSysCurVarMemberMap(Object sysCurVarMemberMap) {
		this.sysCurVarMemberMap = sysCurVarMemberMap;
	}

	public String getBizEntityNumber() {
		return bizEntityNumber;
	}

	public void setBizEntityNumber(String bizEntityNumber) {
		this.bizEntityNumber = bizEntityNumber;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Null unless set; a null id means no export log is linked.
	 */
	public Long getExportLogId() {
		return exportLogId;
	}

	public void setExportLogId(Long exportLogId) {
		this.exportLogId = exportLogId;
	}
}

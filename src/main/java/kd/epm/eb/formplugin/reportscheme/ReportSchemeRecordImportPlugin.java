/*
 * Imports spreadsheet rows that assign report templates to organizations within one report scheme,
 * and also builds the blank import template with a drop-down for the organization range column.
 * importFileData checks the title row and preloads lookup data: template numbers, existing
 * assignment keys and readable entity ids. parseAndValidateRows then validates each row, splits
 * rows into new records, updates and duplicates, and saves the removed-organization updates. New
 * records then pass a total-count limit and are numbered and saved in one transaction, and
 * handleImportResult reports the outcome to the parent view. The fields errorRecords and
 * hasUpdated are reset at the start of each parse and are read later by flushErrors and
 * handleImportResult, so parsing must run before either of them.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeExportHelper;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 编制方案分配记录导入插件
 */
public class ReportSchemeRecordImportPlugin extends BgApplyBillImportBasePlugin {

	private static final Log log = LogFactory.getLog(ReportSchemeRecordImportPlugin.class);

	/** 模板路径 */
	private static final String TEMPLATE_PATH = "rptscheme/rptSchemeRecordImport.xlsx";

	/** Excel 行索引常量（0-based） */
	private static final int TITLE_ROW_INDEX = 2;
	/**
	 * Data rows start at 0-based index 3, the fourth sheet row, directly under the title row at
	 * index 2; addOrgRangeDropDown hard-codes the same start row 3, so changing this constant also
	 * means changing that range.
	 */
	private static final int DATA_START_ROW_INDEX = 3;

	/**
	 * Column indexes 0 to 6 are shared by checkTitleRow, validateAndBuildRecord and the copy loop
	 * in flushErrors; the name columns 1, 3 and 6 are only checked in the title row and are never
	 * read from data rows.
	 */
	private static final int COL_TEMPLATE_NUMBER = 0;
	private static final int COL_TEMPLATE_NAME = 1;
	private static final int COL_ORG_NUMBER = 2;
	private static final int COL_ORG_NAME = 3;
	private static final int COL_ORG_RANGE = 4;
	private static final int COL_DELETE_ORG_NUMBER = 5;
	private static final int COL_DELETE_ORG_NAME = 6;

	/** 参数名常量 */
	private static final String PARAM_ORGVIEW = "orgViewId";
	/**
	 * Custom parameter keys read from the form show parameter in importFileData; the model id is
	 * read separately by getModelId.
	 */
	private static final String PARAM_SCHEME_ID = "schemeId";
	private static final String PARAM_BIZ_MODEL_ID = "bizModelId";

	/** 错误记录（内部类） */
	private List<ErrorRecord> errorRecords;
	/**
	 * Set to true once at least one existing record has passed the instance-status check and been
	 * handed to updateDeleteEntities; handleImportResult counts that as a success even when no new
	 * records were saved.
	 */
	private boolean hasUpdated;

	/** 下载模板 */
	@Override
	protected void downLoadTemplate() {
		// The template is read as a classpath resource; a null stream means the resource is
		// absent, and the user only gets a tip.
		InputStream inputStream = null;
		XSSFWorkbook workbook = null;
		try {
			inputStream = getClass().getClassLoader().getResourceAsStream(TEMPLATE_PATH);
			if (inputStream == null) {
				getView().showTipNotification(ResManager.loadKDString("获取模板信息失败，请联系管理员。",
						"ReportSchemeRecordImportPlugin_0", "epm-eb-formplugin",
						new Object[0]));
				return;
			}
			workbook = new XSSFWorkbook(inputStream);
			ReportSchemeExportHelper.supportMultiLangForRecordTitle(workbook, false);
			// The drop-down is added to the first sheet after the title handling, so the
			// downloaded file already restricts the range column.
			addOrgRangeDropDown(workbook);
			String fileName = ResManager.loadKDString("编制方案分配记录导入模板",
					"ReportSchemeRecordImportPlugin_1", "epm-eb-formplugin",
					new Object[0]);
			ReportSchemeExportHelper.triggerDownload(getView(), workbook, fileName, getModelId());
		} catch (Exception e) {
			log.error("downLoadTemplate error", e);
			getView().showTipNotification(ResManager.loadKDString("模板下载失败，请联系管理员。",
					"ReportSchemeRecordImportPlugin_2", "epm-eb-formplugin",
					new Object[0]));
		} finally {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
					log.error("close workbook error", e);
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					log.error("close inputStream error", e);
				}
			}
		}
	}

	/** 导入文件 */
	@Override
	protected void importFileData(InputStream inputStream) {
		// A null workbook ends the import here without any further view calls in this method.
		XSSFWorkbook workbook = getWorkBook(inputStream);
		if (workbook == null) {
			return;
		}
		// The finally block closes the workbook on every path, including the KDBizException thrown
		// for a missing sheet or a mismatched title row.
		try {
			XSSFSheet sheet = workbook.getSheetAt(0);
			if (sheet == null) {
				throw new KDBizException(ResManager.loadKDString("未获取到导入文件。",
						"BgApplyBillImportBasePlugin_10",
						"epm-eb-formplugin", new Object[0]));
			}
			// checkTitleRow either returns true or throws KDBizException, so a file with the wrong
			// layout leaves through the exception.
			if (!checkTitleRow(sheet)) {
				return;
			}

			// 获取公共参数
			Long modelId = getModelId();
			// IDUtils converts the custom parameters to Long; orgViewId, schemeId and bizModeId
			// scope every later lookup.
			Long orgViewId = IDUtils.toLong(
					getView().getFormShowParameter().getCustomParam(PARAM_ORGVIEW));
			Long schemeId = IDUtils.toLong(
					getView().getFormShowParameter().getCustomParam(PARAM_SCHEME_ID));
			Long bizModeId = IDUtils.toLong(
					getView().getFormShowParameter().getCustomParam(PARAM_BIZ_MODEL_ID));

			// 获取预加载数据
			Map<String, Long> templateMap = getTemplateMapByNumber(modelId, bizModeId);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Map<String, Long> existingKeyMap = queryExistingRecordKeys(schemeId);
			// Ids of entity members the user may read; validateOrg and parseDeleteOrgNumbers apply
			// this filter only when the set is non-null.
			Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(
					SysDimensionEnum.Entity.getNumber(), modelId, bizModeId, orgViewId, true);

			// Only new records come back; updates to existing records have already been saved
			// inside this call, before the count limit below is checked.
			List<TebTemplateAssignOrg> validRecords = parseAndValidateRows(sheet, templateMap,
					modelCacheHelper, orgViewId, schemeId, existingKeyMap, permIds);

			if (CollectionUtils.isNotEmpty(validRecords)) {
				// The limit counts only new records. When it is exceeded, every new record is
				// dropped, but updates already saved and row errors are still reported.
				if (!checkRecordCountLimit(validRecords, schemeId)) {
					// New records are rejected, but saved updates and collected row errors are
					// still reported.
					handleImportResult(Collections.emptyList());
					return;
				}
				// Sequence numbers and the save share one transaction, so a failed save also
				// discards the numbering.
				assignSeqAndSave(validRecords, schemeId);
			}

			// validRecords may be empty here, for example when every row failed or only updates
			// happened; handleImportResult then decides from the errors and hasUpdated.
			handleImportResult(validRecords);
		} finally {
			try {
				workbook.close();
			} catch (IOException e) {
				log.error("close workbook error", e);
			}
		}
	}

	/**
	 * 解析并校验所有数据行
	 */
	private List<TebTemplateAssignOrg> parseAndValidateRows(XSSFSheet sheet,
										 Map<String, Long> templateMap, IModelCacheHelper modelCacheHelper,
										 Long orgViewId, Long schemeId, Map<String, Long> existingKeyMap,
										 Set<Long> permIds) {
		// 初始化错误记录集合和更新标志
		errorRecords = new ArrayList<>(16);
		// Both fields are reset per import, so errors or update flags from an earlier import on
		// the same plugin instance do not leak into this one.
		hasUpdated = false;

		// These three lists are parallel: index i holds the same row's record, source row and key.
		// Phase two and checkReportInstanceStatus rely on this to map a record back to its
		// spreadsheet row.
		List<TebTemplateAssignOrg> candidateRecords = new ArrayList<>(16);
		List<XSSFRow> candidateRows = new ArrayList<>(16);
		List<String> candidateKeys = new ArrayList<>(16);

		// 第一阶段：逐行校验数据合法性，收集候选记录
		int lastRowNum = sheet.getLastRowNum();
		// getLastRowNum is inclusive, so the loop runs through the last physical row; blank rows
		// are skipped without any error.
		for (int i = DATA_START_ROW_INDEX; i <= lastRowNum; i++) {
			XSSFRow row = sheet.getRow(i);
			if (isRowEmpty(row)) {
				continue;
			}
			// A null result means the row failed validation and its single error message is
			// already in errorRecords.
			TebTemplateAssignOrg record = validateAndBuildRecord(row, templateMap,
					modelCacheHelper, orgViewId, schemeId, permIds);
			if (record == null) {
				continue;
			}
			// The key joins template id, organization id and range value, for example template
			// 101, org 5 and range "10" give "101_5_10"; the same format is used for database
			// rows.
			String uniqueKey = buildUniqueKey(record.getTemplateId(), record.getOrgId(), record.getOrgRange());
			candidateRecords.add(record);
			candidateRows.add(row);
			candidateKeys.add(uniqueKey);
		}

		// 第二阶段：分类为新增/更新/重复，分别处理
		List<TebTemplateAssignOrg> validRecords = new ArrayList<>(candidateRecords.size());
		List<TebTemplateAssignOrg> updateRecords = new ArrayList<>(16);
		Set<String> batchKeys = new HashSet<>(16);
		String duplicateMsg = ResManager.loadKDString("重复的模板、组织与组织范围组合。",
				"ReportSchemeRecordImportPlugin_8", "epm-eb-formplugin",
				new Object[0]);

		// Each candidate falls into one case. If its key exists in the database and it has removed
		// organizations, it becomes an update. If its key exists but it has no removals, it is a
		// duplicate. If its key appeared earlier in the file, it is a duplicate. Otherwise it is
		// new. Example: rows A and B share a key not in the database, so A is new and B is
		// reported as a duplicate.
		for (int i = 0; i < candidateRecords.size(); i++) {
			String uniqueKey = candidateKeys.get(i);
			TebTemplateAssignOrg record = candidateRecords.get(i);

			if (existingKeyMap.containsKey(uniqueKey)) {
				// 数据库中已存在该记录 → 更新移除组织
				if (CollectionUtils.isNotEmpty(record.getDeleteEntity())) {
					// The database id is copied onto the record so updateDeleteEntities can load
					// and change that stored row.
					record.setId(existingKeyMap.get(uniqueKey));
					updateRecords.add(record);
				} else {
					// 既不是新增也没有移除组织，无需改动，算重复记录
					errorRecords.add(new ErrorRecord(candidateRows.get(i), duplicateMsg));
				}
			} else if (batchKeys.contains(uniqueKey)) {
				// 本批次中已出现过该组合 → 新文件内部重复
				errorRecords.add(new ErrorRecord(candidateRows.get(i), duplicateMsg));
			} else {
				batchKeys.add(uniqueKey);
				validRecords.add(record);
			}
		}

		// 第三阶段：处理更新记录（校验填报实例状态后更新）
		if (CollectionUtils.isNotEmpty(updateRecords)) {
			// Removed organizations whose report instances block removal are filtered out, and
			// rows that lose any of them get an error.
			List<TebTemplateAssignOrg> checkedUpdateRecords = checkReportInstanceStatus(
					updateRecords, schemeId, orgViewId, candidateRows, candidateKeys, existingKeyMap);
			if (CollectionUtils.isNotEmpty(checkedUpdateRecords)) {
				// These saves are not inside the transaction opened by assignSeqAndSave, and they
				// happen before the count limit check, so they stay even if new records are
				// rejected.
				updateDeleteEntities(checkedUpdateRecords);
				hasUpdated = true;
			}
		}

		// Errors are written once, after all three phases, so rows rejected during the
		// instance-status check are also included.
		if (CollectionUtils.isNotEmpty(errorRecords)) {
			flushErrors(sheet);
		}
		return validRecords;
	}

	/** 将校验过程中的错误记录写入errBook */
	private void flushErrors(XSSFSheet sheet) {
		// Writing starts after the error sheet's last row, so rows already on that sheet are kept.
		XSSFSheet errSheet = getErrBookSheet(sheet);
		CellStyle errCellStyle = getCellStyle();
		int currentRow = errSheet.getLastRowNum() + 1;
		for (ErrorRecord err : errorRecords) {
			XSSFRow srcRow = err.getRow();
			// Each error row holds the message in column 0 and a 1-based row label in column 1,
			// followed by the source cells shifted two columns right. Example: source row index 5
			// is labelled as row 6, and its cell 0 lands in column 2.
			int rowNum = srcRow.getRowNum() + 1;
			String rowStr = ResManager.loadResFormat("第%1行", "BgApplyBillDataImportPlugin_27",
					"epm-eb-formplugin", new Object[]{rowNum});
			XSSFRow errRow = errSheet.createRow(currentRow);
			XSSFCell cell = errRow.createCell(0, CellType.STRING);
			cell.setCellStyle(errCellStyle);
			cell.setCellValue(err.getMessage());
			cell = errRow.createCell(1, CellType.STRING);
			cell.setCellValue(rowStr);
			// getLastCellNum is one past the last cell index, so the loop copies every column up
			// to the row's last used cell.
			short lastCellNum = srcRow.getLastCellNum();
			for (short i = 0; i < lastCellNum; i++) {
				XSSFCell srcCell = srcRow.getCell(i);
				XSSFCell errCell = errRow.createCell((i + 2), CellType.STRING);
				errCell.setCellValue(getCellValue(srcCell, i));
			}
			currentRow++;
		}
	}

	/** 校验单行数据，通过返回分配记录实体 */
	private TebTemplateAssignOrg validateAndBuildRecord(XSSFRow row,
										 Map<String, Long> templateMap, IModelCacheHelper modelCacheHelper,
										 Long orgViewId, Long schemeId, Set<Long> permIds) {
		// Each value is trimmed, and a missing cell reads as an empty string, so blank and absent
		// cells are treated the same way.
		String templateNumber = getCellValueTrimmed(row, COL_TEMPLATE_NUMBER);
		String orgNumber = getCellValueTrimmed(row, COL_ORG_NUMBER);
		String orgRangeStr = getCellValueTrimmed(row, COL_ORG_RANGE);
		String deleteOrgNumber = getCellValueTrimmed(row, COL_DELETE_ORG_NUMBER);

		// 校验模板编码
		Long templateId = validateTemplate(row, templateNumber, templateMap);
		if (templateId == null) {
			return null;
		}

		// 校验组织
		Member orgMember = validateOrg(row, orgNumber, modelCacheHelper, orgViewId, permIds);
		if (orgMember == null) {
			return null;
		}

		// 解析移除组织
		List<Long> deleteEntityIds = null;
		// A blank removal cell leaves deleteEntityIds null. A cell holding only commas gives an
		// empty list, which the later checks and buildAssignRecord treat like no removal.
		if (StringUtils.isNotEmpty(deleteOrgNumber)) {
			deleteEntityIds = parseDeleteOrgNumbers(modelCacheHelper, orgViewId, deleteOrgNumber, row, permIds);
			if (deleteEntityIds == null) {
				return null;
			}
		}

		// 解析组织范围
		String orgRangeValue = resolveOrgRange(row, orgRangeStr);
		if (orgRangeValue == null) {
			return null;
		}

		// 组织范围为 VALUE_10 且移除组织包含该组织自身 → 无需导入
		if (String.valueOf(RangeEnum.VALUE_10.getValue()).equals(orgRangeValue)
				&& deleteEntityIds != null && deleteEntityIds.contains(orgMember.getId())) {
			errorRecords.add(new ErrorRecord(row,
					String.format(ResManager.loadKDString("该组织成员无需导入：%s",
							"ReportSchemeRecordImportPlugin_23", "epm-eb-formplugin",
							new Object[0]), orgNumber)));
			return null;
		}

		// 移除组织必须在组织范围内
		if (deleteEntityIds != null && !deleteEntityIds.isEmpty()) {
			// orgRangeValue comes from String.valueOf of an enum value in resolveOrgRange, so it
			// parses back to that value here.
			int rangeInt = Integer.parseInt(orgRangeValue);
			// The cache returns the members covered by this range starting from the assigned
			// organization. Every removed id must be among them; an empty or null result makes any
			// removal fail.
			List<Member> rangeMembers = modelCacheHelper.getMember(
					SysDimensionEnum.Entity.getNumber(), orgViewId, orgMember.getId(), rangeInt);
			Set<Long> rangeMemberIds = new HashSet<>(16);
			if (CollectionUtils.isNotEmpty(rangeMembers)) {
				for (Member m : rangeMembers) {
					rangeMemberIds.add(m.getId());
				}
			}
			for (Long deleteId : deleteEntityIds) {
				if (!rangeMemberIds.contains(deleteId)) {
					errorRecords.add(new ErrorRecord(row, ResManager.loadKDString("移除组织不在分配的组织范围内。",
							"ReportSchemeRecordImportPlugin_24", "epm-eb-formplugin",
							new Object[0])));
					return null;
				}
			}
		}

		return buildAssignRecord(templateId, orgMember, orgRangeValue, schemeId, deleteEntityIds);
	}

	/** 校验模板编码 */
	private Long validateTemplate(XSSFRow row, String templateNumber,
								 Map<String, Long> templateMap) {
		// The lookup is an exact HashMap match on the trimmed cell text, so letter case and inner
		// spaces must match the stored template number.
		if (StringUtils.isEmpty(templateNumber)) {
			errorRecords.add(new ErrorRecord(row, ResManager.loadKDString("模板编码不允许为空。",
					"ReportSchemeRecordImportPlugin_3", "epm-eb-formplugin",
					new Object[0])));
			return null;
		}
		Long templateId = templateMap.get(templateNumber);
		if (templateId == null) {
			errorRecords.add(new ErrorRecord(row,
					String.format(ResManager.loadKDString("模板编码不存在：%s",
							"ReportSchemeRecordImportPlugin_4", "epm-eb-formplugin",
							new Object[0]), templateNumber)));
			return null;
		}
		return templateId;
	}

	/** 校验组织 */
	private Member validateOrg(XSSFRow row, String orgNumber,
							  IModelCacheHelper modelCacheHelper, Long orgViewId, Set<Long> permIds) {
		// The order is blank check, existence in the view, then read permission; the permission
		// check is skipped when permIds is null.
		if (StringUtils.isEmpty(orgNumber)) {
			errorRecords.add(new ErrorRecord(row, ResManager.loadKDString("组织编码不允许为空。",
					"ReportSchemeRecordImportPlugin_5", "epm-eb-formplugin",
					new Object[0])));
			return null;
		}
		Member orgMember = getOrgMember(modelCacheHelper, orgViewId, orgNumber);
		if (orgMember == null) {
			errorRecords.add(new ErrorRecord(row,
					String.format(ResManager.loadKDString("组织编码在当前视图下不存在：%s",
							"ReportSchemeRecordImportPlugin_6", "epm-eb-formplugin",
							new Object[0]), orgNumber)));
			return null;
		}
		if (permIds != null && !permIds.contains(orgMember.getId())) {
			errorRecords.add(new ErrorRecord(row,
					String.format(ResManager.loadKDString("没有该组织成员的读取权限：%s",
							"ReportSchemeRecordImportPlugin_21", "epm-eb-formplugin",
							new Object[0]), orgNumber)));
			return null;
		}
		return orgMember;
	}

	/** 解析组织范围，返回枚举值（String），失败返回 null */
	private String resolveOrgRange(XSSFRow row, String orgRangeStr) {
		// An empty range cell defaults to VALUE_10. A non-empty name that getRangeByName does not
		// resolve is an error and returns null.
		if (StringUtils.isEmpty(orgRangeStr)) {
			return String.valueOf(RangeEnum.VALUE_10.getValue());
		}
		RangeEnum rangeEnum = RangeEnum.getRangeByName(orgRangeStr);
		if (rangeEnum == null) {
			errorRecords.add(new ErrorRecord(row,
					String.format(ResManager.loadKDString("组织范围名称无效：%s",
							"ReportSchemeRecordImportPlugin_7", "epm-eb-formplugin",
							new Object[0]), orgRangeStr)));
			return null;
		}
		return String.valueOf(rangeEnum.getValue());
	}

	/** 构建分配记录实体 */
	private TebTemplateAssignOrg buildAssignRecord(Long templateId, Member orgMember,
										String orgRangeValue, Long schemeId, List<Long> deleteEntityIds) {
		// The template type is fixed to "0", and allocator and time come from the current user and
		// clock. The sequence number is left for assignSeqAndSave.
		TebTemplateAssignOrg record = new TebTemplateAssignOrg();
		record.setTemplateId(templateId);
		record.setTemplateType("0");
		record.setOrgId(orgMember.getId());
		record.setOrgRange(orgRangeValue);
		record.setSchemeId(schemeId);
		record.setAllocatorId(UserUtils.getUserId());
		record.setAllocateTime(TimeServiceHelper.now());
		// An empty removal list is not stored, so later isNotEmpty checks on getDeleteEntity see
		// no removals.
		if (CollectionUtils.isNotEmpty(deleteEntityIds)) {
			record.setDeleteEntity(deleteEntityIds);
		}
		return record;
	}

	/** 检查总记录数是否超过限制 */
	private boolean checkRecordCountLimit(List<TebTemplateAssignOrg> validRecords, Long schemeId) {
		// Example: with a maximum of 1000 and 990 stored records, 11 new rows give 1001 and are
		// rejected, while 10 give exactly 1000 and pass.
		Integer maxRecordCount = ReportSchemeService.getInstance().getMaxRecordCount();
		int existingCount = queryExistingRecordCount(schemeId);
		if (existingCount + validRecords.size() > maxRecordCount) {
			getView().showErrorNotification(ResManager.loadKDString("操作后分配记录将超过最大限制，请减少导入数据后重试。",
					"ReportSchemeRecordImportPlugin_9", "epm-eb-formplugin",
					new Object[0]));
			return false;
		}
		return true;
	}

	/** 分配最大序号并保存 */
	private void assignSeqAndSave(List<TebTemplateAssignOrg> validRecords, Long schemeId) {
		// TX.required joins or opens a transaction. Any exception marks it for rollback and is
		// rethrown, so the caller sees the failure.
		try (TXHandle h = TX.required()) {
			try {
				// Numbering continues from the scheme's current maximum and is consecutive in file
				// order. Example: a maximum of 7 and three records give 8, 9 and 10; with no
				// stored records, numbering starts at 1.
				int seq = queryMaxSeq(schemeId) + 1;
				for (TebTemplateAssignOrg record : validRecords) {
					record.setSeq(seq);
					seq++;
				}
				saveRecords(validRecords, schemeId);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
	}

	/** 处理导入结果：下载错误文件、返回父页面、关闭当前页面 */
	private void handleImportResult(List<TebTemplateAssignOrg> validRecords) {
		// hasError depends on errorBook holding at least one sheet. Success means new records were
		// saved or an update was applied.
		boolean hasError = errorBook != null && errorBook.getNumberOfSheets() > 0;
		boolean hasSuccess = CollectionUtils.isNotEmpty(validRecords) || hasUpdated;

		if (hasError) {
			String errFileName = ResManager.loadKDString("编制方案分配记录导入-错误详情",
					"ReportSchemeRecordImportPlugin_10", "epm-eb-formplugin",
					new Object[0]);
			// Passing true also shows the import-failed tip after the error file has been sent.
			downLoadFailFile(errFileName, true);
		}

		// The parent receives "partial", "success" or "fail", and the view then closes. With
		// neither errors nor changes, the view stays open and nothing is returned.
		if (hasSuccess && hasError) {
			// 部分成功：返回父页面后关闭
			getView().returnDataToParent("partial");
			getView().close();
		} else if (hasSuccess) {
			// 全部成功：返回父页面后关闭
			getView().returnDataToParent("success");
			getView().close();
		} else if (hasError) {
			// 全部失败：返回父页面后关闭
			getView().returnDataToParent("fail");
			getView().close();
		}
		// 全部为空：不做处理
	}

	/** 校验标题行 */
	private boolean checkTitleRow(XSSFSheet sheet) {
		// The header is the row at index 2; a missing row and any mismatching cell both throw the
		// same format error.
		XSSFRow titleRow = sheet.getRow(TITLE_ROW_INDEX);
		if (titleRow == null) {
			throw new KDBizException(ResManager.loadKDString("与导入模板格式不匹配。",
					"ReportSchemeRecordImportPlugin_11",
					"epm-eb-formplugin", new Object[0]));
		}
		// Each expected header is a localized string, and those marked with an asterisk are the
		// required columns. The || chain stops at the first mismatching column.
		boolean mismatch = checkCellValue(titleRow, COL_TEMPLATE_NUMBER,
				ResManager.loadKDString("*模板编码", "ReportSchemeRecordImportPlugin_13", "epm-eb-formplugin", new Object[0]))
				|| checkCellValue(titleRow, COL_TEMPLATE_NAME,
						ResManager.loadKDString("模板名称", "ReportSchemeRecordImportPlugin_14", "epm-eb-formplugin", new Object[0]))
				|| checkCellValue(titleRow, COL_ORG_NUMBER,
						ResManager.loadKDString("*组织编码", "ReportSchemeRecordImportPlugin_15", "epm-eb-formplugin", new Object[0]))
				|| checkCellValue(titleRow, COL_ORG_NAME,
						ResManager.loadKDString("组织名称", "ReportSchemeRecordImportPlugin_16", "epm-eb-formplugin", new Object[0]))
				|| checkCellValue(titleRow, COL_ORG_RANGE,
						ResManager.loadKDString("组织范围", "ReportSchemeRecordImportPlugin_17", "epm-eb-formplugin", new Object[0]))
				|| checkCellValue(titleRow, COL_DELETE_ORG_NUMBER,
						ResManager.loadKDString("移除组织编码", "ReportSchemeRecordImportPlugin_18", "epm-eb-formplugin", new Object[0]))
				|| checkCellValue(titleRow, COL_DELETE_ORG_NAME,
						ResManager.loadKDString("移除组织名称", "ReportSchemeRecordImportPlugin_19", "epm-eb-formplugin", new Object[0]));
		if (mismatch) {
			throw new KDBizException(ResManager.loadKDString("与导入模板格式不匹配。",
					"ReportSchemeRecordImportPlugin_11",
					"epm-eb-formplugin", new Object[0]));
		}
		return true;
	}

	/** 校验单个单元格值是否与预期不匹配 */
	private boolean checkCellValue(XSSFRow row, int cellIndex, String checkMessage) {
		// This returns true on a mismatch. Both the raw and the trimmed cell text are compared, so
		// a header with surrounding spaces still matches.
		XSSFCell cell = row.getCell(cellIndex);
		String cellValue = getCellValue(cell, cellIndex);
		return !checkMessage.equals(cellValue) && !checkMessage.equals(cellValue.trim());
	}

	/** 获取单元格值，trim 后返回，null 返回空字符串 */
	private String getCellValueTrimmed(XSSFRow row, int colIndex) {
		// A null cell or a null value both become an empty string, so callers never need a null
		// check.
		XSSFCell cell = row.getCell(colIndex);
		if (cell == null) {
			return "";
		}
		String value = getCellValue(cell, colIndex);
		return value != null ? value.trim() : "";
	}

	// ============================ 数据查询方法 ============================

	/** 根据业务模型ID获取模板编码→模板ID映射 */
	private Map<String, Long> getTemplateMapByNumber(Long modelId, Long bizModeId) {
		// Templates are limited to the current model and the datasets of the business model. With
		// no dataset, the map stays empty and every row fails with an unknown template. If two
		// templates share a number, the later one read wins.
		Map<String, Long> map = new HashMap<>(16);
		List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModeId);
		if (CollectionUtils.isEmpty(datasetIds)) {
			return map;
		}
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("dataset", "in", datasetIds);
		DynamicObjectCollection rptTemplates = QueryServiceHelper.query("eb_templateentity",
				"id,number", qf.toArray());
		if (rptTemplates != null) {
			for (DynamicObject obj : rptTemplates) {
				map.put(obj.getString("number"), obj.getLong("id"));
			}
		}
		return map;
	}

	/** 根据组织编码获取组织成员（捕获异常返回null） */
	private Member getOrgMember(IModelCacheHelper modelCacheHelper, Long orgViewId, String orgNumber) {
		// Any exception from the cache lookup is logged and treated as not found, so the caller
		// reports an unknown code instead of aborting the import.
		try {
			return modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgNumber);
		} catch (Exception e) {
			log.error("getOrgMember error, orgNumber: {}", orgNumber, e);
			return null;
		}
	}

	/** 解析移除组织编码字符串（逗号分隔），返回组织ID列表；单个校验不通过时追加错误记录并返回null */
	private List<Long> parseDeleteOrgNumbers(IModelCacheHelper modelCacheHelper,
			Long orgViewId, String deleteOrgNumber, XSSFRow row, Set<Long> permIds) {
		// Codes are split on commas, trimmed and skipped when blank; for example "A01, A02,,A03"
		// gives three lookups. The first unknown or unreadable code fails the whole row, and
		// repeated codes give repeated ids.
		List<Long> deleteEntityIds = new ArrayList<>(4);
		String[] numbers = deleteOrgNumber.split(",");
		for (String number : numbers) {
			String trimmed = number.trim();
			if (StringUtils.isEmpty(trimmed)) {
				continue;
			}
			Member member = getOrgMember(modelCacheHelper, orgViewId, trimmed);
			if (member == null) {
				errorRecords.add(new ErrorRecord(row,
						String.format(ResManager.loadKDString("移除组织编码在当前视图下不存在：%s",
								"ReportSchemeRecordImportPlugin_12", "epm-eb-formplugin",
								new Object[0]), trimmed)));
				return null;
			}
			if (permIds != null && !permIds.contains(member.getId())) {
				errorRecords.add(new ErrorRecord(row,
						String.format(ResManager.loadKDString("没有该移除组织成员的读取权限：%s",
								"ReportSchemeRecordImportPlugin_22", "epm-eb-formplugin",
								new Object[0]), trimmed)));
				return null;
			}
			deleteEntityIds.add(member.getId());
		}
		return deleteEntityIds;
	}

	/** 查询数据库中该方案下已存在的分配记录键 */
	private Map<String, Long> queryExistingRecordKeys(Long schemeId) {
		// Keys use buildUniqueKey with the stored range string, so a database row and a file row
		// compare equal only when both range strings are identical. If two stored rows share a
		// key, the last one read keeps its id.
		Map<String, Long> keyMap = new HashMap<>(16);
		QFilter qf = new QFilter("scheme", "=", schemeId);
		DynamicObjectCollection records = QueryServiceHelper.query("eb_templateorg",
				"id,template,org,orgrange", qf.toArray());
		if (records != null) {
			for (DynamicObject record : records) {
				Long templateId = record.getLong("template");
				Long orgId = record.getLong("org");
				String orgRange = record.getString("orgrange");
				keyMap.put(buildUniqueKey(templateId, orgId, orgRange), record.getLong("id"));
			}
		}
		return keyMap;
	}

	/** 构建唯一键 */
	private String buildUniqueKey(Long templateId, Long orgId, String orgRange) {
		// String concatenation turns a null part into the text "null", so the key is always a
		// non-null string.
		return templateId + "_" + orgId + "_" + orgRange;
	}

	/** 查询已有记录数 */
	private int queryExistingRecordCount(Long schemeId) {
		// count(id) returns a single aggregate row; an empty result is treated as zero.
		QFilter qf = new QFilter("scheme", "=", schemeId);
		DynamicObjectCollection records = QueryServiceHelper.query("eb_templateorg",
				"count(id) as cnt", qf.toArray());
		if (CollectionUtils.isNotEmpty(records)) {
			return ((DynamicObject) records.get(0)).getInt("cnt");
		}
		return 0;
	}

	/**
	 * The query sorts by recordseq descending and keeps one row, which gives the current maximum,
	 * or 0 when the scheme has no records.
	 */
	private int queryMaxSeq(Long schemeId) {
		QFilter qf = new QFilter("scheme", "=", schemeId);
		DynamicObjectCollection records = QueryServiceHelper.query("eb_templateorg",
				"recordseq", qf.toArray(), "recordseq desc", 1);
		if (CollectionUtils.isNotEmpty(records)) {
			return ((DynamicObject) records.get(0)).getInt("recordseq");
		}
		return 0;
	}

	/** 保存新增的分配记录 */
	private void saveRecords(List<TebTemplateAssignOrg> records, Long schemeId) {
		// Each record becomes a new eb_templateorg object, and all of them are saved in one call.
		List<DynamicObject> dynamicObjects = new ArrayList<>(records.size());
		for (TebTemplateAssignOrg record : records) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_templateorg");
			obj.set("template", record.getTemplateId());
			obj.set("templatetype", record.getTemplateType());
			obj.set("org", record.getOrgId());
			obj.set("allocater", record.getAllocatorId());
			obj.set("allocatetime", record.getAllocateTime());
			obj.set("orgrange", record.getOrgRange());
			obj.set("scheme", schemeId);
			obj.set("recordseq", record.getSeq());
			if (CollectionUtils.isNotEmpty(record.getDeleteEntity())) {
				// Removal entries are built in a collection typed and owned like the object's own
				// deleteentity collection, then added to it.
				DynamicObjectType deleteEntityType = obj.getDynamicObjectCollection("deleteentity").getDynamicObjectType();
				DynamicObjectCollection deleteEntityColl = new DynamicObjectCollection(deleteEntityType, obj);
				for (Long entityId : record.getDeleteEntity()) {
					DynamicObject entityObj = deleteEntityColl.addNew();
					entityObj.set("entity", entityId);
				}
				obj.getDynamicObjectCollection("deleteentity").addAll(deleteEntityColl);
			}
			dynamicObjects.add(obj);
		}
		SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
	}

	/** 更新已有分配记录的移除组织（去重追加，不删除已有的） */
	private void updateDeleteEntities(List<TebTemplateAssignOrg> updateRecords) {
		// 批量加载需要更新的记录
		List<Long> recordIds = new ArrayList<>(updateRecords.size());
		// All target records are loaded in one query by id, together with their existing removal
		// entries.
		for (TebTemplateAssignOrg record : updateRecords) {
			recordIds.add(record.getId());
		}
		DynamicObject[] existingObjs = BusinessDataServiceHelper.load("eb_templateorg",
				"id,deleteentity,deleteentity.entity",
				new QFilter("id", "in", recordIds).toArray());
		// A null load result means no update is saved at all.
		if (existingObjs == null) {
			return;
		}

		// 构建 id → 实体 的映射
		Map<Long, DynamicObject> existingMap = new HashMap<>(existingObjs.length);
		for (DynamicObject obj : existingObjs) {
			existingMap.put(obj.getLong("id"), obj);
		}

		List<DynamicObject> toSave = new ArrayList<>(updateRecords.size());
		for (TebTemplateAssignOrg record : updateRecords) {
			DynamicObject obj = existingMap.get(record.getId());
			if (obj == null) {
				continue;
			}
			// Existing entries are never removed; only ids not already present are appended.
			// Example: stored {3, 4} and imported {4, 5} adds only 5, and an import adding nothing
			// leaves the record unsaved.
			DynamicObjectCollection deleteEntityColl = obj.getDynamicObjectCollection("deleteentity");
			Set<Long> existingEntityIds = new HashSet<>(16);
			for (DynamicObject entityObj : deleteEntityColl) {
				existingEntityIds.add(entityObj.getLong("entity.id"));
			}
			boolean changed = false;
			for (Long entityId : record.getDeleteEntity()) {
				if (!existingEntityIds.contains(entityId)) {
					DynamicObject newEntity = deleteEntityColl.addNew();
					newEntity.set("entity", entityId);
					changed = true;
				}
			}
			if (changed) {
				toSave.add(obj);
			}
		}
		if (CollectionUtils.isNotEmpty(toSave)) {
			SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 校验填报实例状态：更新记录中的移除组织若已有填报实例且已提交/审核，则不允许移除。
	 * 受影响的记录加入errorRecords，并从更新列表中移除。
	 */
	private List<TebTemplateAssignOrg> checkReportInstanceStatus(List<TebTemplateAssignOrg> updateRecords,
			Long schemeId, Long orgViewId, List<XSSFRow> candidateRows, List<String> candidateKeys,
			Map<String, Long> existingKeyMap) {
		// 查询scheme下所有分配记录的PDV组合（用于实例校验）
		DynamicObjectCollection assignRecords = ReportSchemeAssignService.getInstance()
				.queryRecordByScheme(Collections.singletonList(schemeId));
		// Without assignment records under the scheme, there are no year, data type and version
		// combinations to check, so all updates pass unchanged.
		if (CollectionUtils.isEmpty(assignRecords)) {
			return updateRecords;
		}
		// Duplicate year, data type and version combinations are collapsed through the string key.
		// For example, ids (1, 2, 3) seen twice give one triple.
		Set<String> pdvKeySet = new HashSet<>(assignRecords.size());
		List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(assignRecords.size());
		for (DynamicObject record : assignRecords) {
			Long year = record.getLong("year");
			Long datatype = record.getLong("datatype");
			Long version = record.getLong("version");
			String pdvKey = year + "_" + datatype + "_" + version;
			if (pdvKeySet.add(pdvKey)) {
				pdvTripleList.add(MutableTriple.of(year, datatype, version));
			}
		}

		// 构建需要校验的TemplateEntityDto列表（模板+移除组织，组织范围为 VALUE_10）
		List<TemplateEntityDto> needCheckDtos = new ArrayList<>(16);
		// One check item is built per removed organization of each update record, always with
		// range VALUE_10, whatever range the record itself has.
		for (TebTemplateAssignOrg updateRecord : updateRecords) {
			for (Long deleteEntityId : updateRecord.getDeleteEntity()) {
				TemplateEntityDto dto = new TemplateEntityDto(
						updateRecord.getTemplateId(), deleteEntityId, RangeEnum.VALUE_10.getValue());
				needCheckDtos.add(dto);
			}
		}
		if (CollectionUtils.isEmpty(needCheckDtos)) {
			return updateRecords;
		}

		Long modelId = getModelId();
		ReportProcessAggService aggService = ReportProcessAggService.getInstance();
		List<BaseRptProcessRequest> requests = aggService.createDeleteRptProcessRequestV2(
				orgViewId, modelId, pdvTripleList, needCheckDtos);
		// The returned set holds the template and organization pairs whose removal is refused; an
		// empty result lets every update through.
		Set<TemplateEntityDto> failedDtos = aggService.checkRequestHasApproveBill(requests, modelId, false);

		if (CollectionUtils.isEmpty(failedDtos)) {
			return updateRecords;
		}

		// 提取校验失败的模板+移除组织组合
		Map<Long, Set<Long>> failedTemplateEntityMap = new HashMap<>(16);
		// Failures are grouped by template id only, so a refused organization under a template
		// also affects any other update record of that template that removes it.
		for (TemplateEntityDto failedDto : failedDtos) {
			Set<Long> entityIds = failedTemplateEntityMap.computeIfAbsent(
					failedDto.getTemplateId(), k -> new HashSet<>(16));
			entityIds.add(failedDto.getEntityId());
		}

		// 从更新记录中移除校验失败的部分，剩余部分保留进行后续更新
		List<TebTemplateAssignOrg> checkedRecords = new ArrayList<>(updateRecords.size());
		String failMsg = ResManager.loadKDString("移除组织对应的报表实例已提交或已审核，无法移除。",
				"ReportSchemeRecordImportPlugin_25", "epm-eb-formplugin",
				new Object[0]);
		// Unaffected records are kept whole. Affected records lose their refused ids and get one
		// error on their row, and they stay only if some ids remain. Example: removals {7, 8} with
		// 8 refused give an error, and the record is updated with {7}.
		for (TebTemplateAssignOrg updateRecord : updateRecords) {
			Set<Long> failedEntityIds = failedTemplateEntityMap.get(updateRecord.getTemplateId());
			if (failedEntityIds == null) {
				// 没有校验失败的移除组织，保留整条记录
				checkedRecords.add(updateRecord);
				continue;
			}
			// 过滤掉校验失败的移除组织，保留剩余的
			List<Long> validDeleteEntities = new ArrayList<>(updateRecord.getDeleteEntity().size());
			boolean hasFailed = false;
			for (Long entityId : updateRecord.getDeleteEntity()) {
				if (failedEntityIds.contains(entityId)) {
					hasFailed = true;
				} else {
					validDeleteEntities.add(entityId);
				}
			}
			// 有校验失败的，记录错误
			if (hasFailed) {
				String uniqueKey = buildUniqueKey(updateRecord.getTemplateId(), updateRecord.getOrgId(), updateRecord.getOrgRange());
				// The error is attached to the first candidate row with the same key, using the
				// parallel lists built in parseAndValidateRows.
				for (int i = 0; i < candidateKeys.size(); i++) {
					if (uniqueKey.equals(candidateKeys.get(i)) && existingKeyMap.containsKey(uniqueKey)) {
						errorRecords.add(new ErrorRecord(candidateRows.get(i), failMsg));
						break;
					}
				}
			}
			// 有剩余有效的移除组织，保留该记录进行更新
			if (CollectionUtils.isNotEmpty(validDeleteEntities)) {
				updateRecord.setDeleteEntity(validDeleteEntities);
				checkedRecords.add(updateRecord);
			}
		}
		return checkedRecords;
	}

	/** 下载错误文件 */
	@Override
	protected void downLoadFailFile(String fileName, Boolean showErr) {
		// If sending the file fails, the method returns early, so the import-failed tip is not
		// shown in that case.
		try {
			ReportSchemeExportHelper.triggerDownload(getView(), errorBook, fileName, getModelId());
		} catch (Exception e) {
			log.error("downLoadFailFile error", e);
			getView().showTipNotification(ResManager.loadKDString("错误文件下载失败，请联系管理员。",
					"ReportSchemeRecordImportPlugin_20", "epm-eb-formplugin",
					new Object[0]));
			return;
		}
		if (showErr) {
			getView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误日志。",
					"BgApplyBillImportBasePlugin_2", "epm-eb-formplugin",
					new Object[0]));
		}
	}

	/** ---------------------------------- 下拉验证方法 ---------------------------------- */
	private void addOrgRangeDropDown(XSSFWorkbook workbook) {
		// 获取组织范围名称（60、70不可选）
		String[] rangeNames = Arrays.stream(RangeEnum.values()).filter(
				e -> e != RangeEnum.VALUE_60 && e != RangeEnum.VALUE_70).map(RangeEnum::getName).toArray(String[]::new);
		// 创建下拉列表
		XSSFSheet sheet = workbook.getSheetAt(0);
		// The range names exclude VALUE_60 and VALUE_70 and become an explicit list constraint on
		// the first sheet.
		DataValidationHelper helper = new XSSFDataValidationHelper(sheet);
		DataValidationConstraint dvConstraint = helper.createExplicitListConstraint(rangeNames);
		// 指定下拉框生效的单元格（从第4行(数据开始)到第101行、第5列(组织范围列)）
		CellRangeAddressList addressList = new CellRangeAddressList(3, 100, 4, 4);
		// 创建数据验证对象
		DataValidation validation = helper.createValidation(dvConstraint, addressList);
		validation.setSuppressDropDownArrow(true);
		// The list covers 0-based rows 3 to 100 in column 4, which are sheet rows 4 to 101 of the
		// range column. Rows past that have no drop-down but are still parsed on import. The error
		// box makes Excel reject typed values outside the list.
		validation.setShowErrorBox(true);
		sheet.addValidationData(validation);
	}

	@Override
	public Long getModelId() {
		// The model id comes from the "modelId" custom parameter; the import, the instance-status
		// check and both downloads use it.
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
	}

	// ---------------------------------- 内部类 ----------------------------------

	/** 导入错误记录（私有内部类） */
	private static class ErrorRecord {
		/**
		 * The source row itself is kept so flushErrors can copy its cells and derive its 1-based
		 * row number.
		 */
		private final XSSFRow row;
		private final String message;

		ErrorRecord(XSSFRow row, String message) {
			this.row = row;
			this.message = message;
		}

		public XSSFRow getRow() {
			return row;
		}

		public String getMessage() {
			return message;
		}
	}
}

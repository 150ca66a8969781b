/*
 * Exports the report-scheme allocation records selected in a list to an Excel file built from a
 * classpath template, then sends the file to the client as a download. exportSchemeRecord reads
 * the selected primary keys and queries the matching eb_templateorg rows. It then fetches the
 * removed organization ids for each record and resolves them to number and name through the model
 * cache. generateAndDownload fills the sheet and triggers the download, after which an operation
 * log is written. supportMultiLangForRecordTitle localizes the header and also serves an import
 * variant when isExport is false. The class holds no mutable state, only constants and a logger.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.io.InputStream;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportSchemeExportHelper {

	private static final Log log = LogFactory.getLog(ReportSchemeExportHelper.class);
	/**
	 * Loaded through the class loader. The template's first sheet keeps header rows 0 to 2,
	 * because data rows are written from index 3.
	 */
	private static final String TEMPLATE_PATH = "rptscheme/rptSchemeRecordExport.xlsx";
	/**
	 * Produces 24-hour timestamps with seconds, in year-month-day order.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	// 工具类，禁止实例化
	private ReportSchemeExportHelper() {
	}

	/**
	 * 导出编制方案分配记录
	 *
	 * @param view       当前页面
	 * @param billList   记录列表
	 * @param modelId    模型ID
	 * @param orgViewId  组织视图ID
	 * @param appId      应用ID（用于日志）
	 */
	public static void exportSchemeRecord(IFormView view, BillList billList, Long modelId, Long orgViewId, String appId) {
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// An empty selection shows a tip and returns before any query, file or operation log.
		if (selectedRows.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("请选择要导出的记录行。", "ReportSchemeEditPlugin_export_0", "epm-eb-formplugin"));
			return;
		}
		// The selected rows' primary keys are used directly as eb_templateorg ids.
		List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
		DynamicObjectCollection records = querySelectedRecords(pkIds);
		// A null or empty query result also stops before any file is generated.
		if (records == null || records.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("未查询到分配记录数据。", "ReportSchemeEditPlugin_export_1", "epm-eb-formplugin"));
            return;
		}
		// Record ids are taken from the query result rather than the selection, so only ids that
		// still exist drive the removed-organization lookup.
		List<Object> recordIdList = records.stream()
                .<Object>map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        Map<Long, Set<Long>> deleteEntityMap = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);
        // Resolves every removed organization id once, across all records, into a number and name
        // pair.
        Map<Long, String[]> deleteOrgInfoMap = queryDeleteOrgInfo(deleteEntityMap, modelId, orgViewId);
        boolean isNewEB = NewEbAppUtil.isNewEbModel(modelId);
        generateAndDownload(view, records, deleteEntityMap, deleteOrgInfoMap, modelId);
        String entityNumber = isNewEB ? "eb_ebrptschemelist_nbg" : "eb_rptschemelist";
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导出分配记录", "ReportSchemeEditPlugin_export_3", "epm-eb-formplugin");
        MultiLangEnumBridge opMsg = new MultiLangEnumBridge("导出成功。", "ReportSchemeEditPlugin_export_4", "epm-eb-formplugin");
        // This is reached only if generateAndDownload returns normally; any exception there
        // propagates and no log is written.
        OperationLogUtil.log(appId, entityNumber, null, "export", opName, opMsg, null);
    }

	private static DynamicObjectCollection querySelectedRecords(List<Object> pkIds) {
		// The selected fields are exactly the ones fillRecordRow reads, including id for the
		// removed-organization lookup.
		QFilter filter = new QFilter("id", "in", pkIds);
		return QueryServiceHelper.query("eb_templateorg",
				"id,scheme.id,template.number,template.name,org.number,org.name,orgrange,allocatetime",
				filter.toArray());
	}

	private static Map<Long, String[]> queryDeleteOrgInfo(Map<Long, Set<Long>> deleteEntityMap, Long modelId, Long orgViewId) {
		// An empty map is returned instead of null, so the lookups in buildDeleteOrgText simply
		// return null.
		Map<Long, String[]> orgInfoMap = new HashMap<>(16);
		if (MapUtils.isEmpty(deleteEntityMap)) {
			return orgInfoMap;
		}
		// The union removes duplicates when several records share a removed organization, so each
		// id is looked up once.
		Set<Long> allOrgIds = new HashSet<>(16);
		for (Set<Long> orgIds : deleteEntityMap.values()) {
			if (CollectionUtils.isNotEmpty(orgIds)) {
				allOrgIds.addAll(orgIds);
			}
		}
		if (allOrgIds.isEmpty()) {
			return orgInfoMap;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		for (Long orgId : allOrgIds) {
			// The member is looked up in the Entity dimension under the given organization view.
			// Ids with no member there are left out, and buildDeleteOrgText then skips them.
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
			if (member != null) {
				orgInfoMap.put(orgId, new String[]{member.getNumber(), member.getName()});
			}
		}
		return orgInfoMap;
	}

	private static void generateAndDownload(IFormView view, DynamicObjectCollection records,
											Map<Long, Set<Long>> deleteEntityMap, Map<Long, String[]> deleteOrgInfoMap, Long modelId) {
		InputStream inputStream = null;
		XSSFWorkbook workbook = null;
		try {
			// 获取Excel模板
			inputStream = ReportSchemeExportHelper.class.getClassLoader().getResourceAsStream(TEMPLATE_PATH);
			if (inputStream == null) {
				throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。", "ReportSchemeEditPlugin_export_17", "epm-eb-formplugin"));
			}
			workbook = new XSSFWorkbook(inputStream);
			// Headers are rewritten before the data is written. Passing true adds the allocation
			// time header in column 7.
			supportMultiLangForRecordTitle(workbook, true);
			XSSFSheet sheet = workbook.getSheetAt(0);
			// 构建导出数据
			CellStyle textCellStyle = POIUtils.get().getTextCellStyle(workbook);
			buildExportData(sheet, textCellStyle, records, deleteEntityMap, deleteOrgInfoMap);
			// 设置组织范围列下拉框
			setOrgRangeDropDown(workbook);
			// 生成文件并下载
			String fileName = ResManager.loadKDString("编制方案分配记录导出数据", "ReportSchemeEditPlugin_export_2", "epm-eb-formplugin");
			triggerDownload(view, workbook, fileName, modelId);
		} catch (Exception ex) {
			if (ex instanceof KDBizException) {
				throw (KDBizException) ex;
			}
			log.error("exportSchemeRecord error", ex);
			throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员。", "ReportSchemeEditPlugin_export_5", "epm-eb-formplugin"));
		} finally {
			// Close failures are only logged, so they never hide the exception that left the try
			// block.
			closeStream(inputStream);
			if (workbook != null) {
				try {
					workbook.close();
				} catch (Exception e) {
					log.error("close workbook error", e);
				}
			}
		}
	}

	private static void setOrgRangeDropDown(XSSFWorkbook workbook) {
        List<String> rangeNames = new ArrayList<>(16);
        for (RangeEnum range : RangeEnum.values()) {
            // Every range value except VALUE_60 and VALUE_70 becomes a drop-down option.
            if (range != RangeEnum.VALUE_60 && range != RangeEnum.VALUE_70) {
                rangeNames.add(range.getName());
            }
        }
        // The options use the same getName text that getOrgRangeName writes into column 4, so
        // exported values match an option.
        ApproveTypeUtils.getInstance().addDropDown(workbook, rangeNames.toArray(new String[0]), 3, 1000, 4, 4);
	}
	/**
	 * 触发客户端下载文件
	 *
	 * @param view 当前页面
	 * @param workbook 工作簿
	 * @param fileName 文件名
	 * @param modelId 模型ID
	 * @throws Exception 异常
	 */
	public static void triggerDownload(IFormView view, XSSFWorkbook workbook, String fileName, Long modelId) throws Exception {
		String url = ImportAndExportUtil.writeFile(workbook, fileName);
		// When writeFile returns an empty url, no temp-file check is registered and no download
		// action is sent, with no message to the user.
		if (StringUtils.isNotEmpty(url)) {
			boolean isNewEB = NewEbAppUtil.isNewEbModel(modelId);
			String entityNumber = isNewEB ? "eb_ebrptschemelist_nbg" : "eb_rptschemelist";
			// The temp file is registered under the entity number and app number chosen by the
			// model type, the same choice exportSchemeRecord uses for its log entity.
			ImportAndExportUtil.addTempFileCheck(url, entityNumber, isNewEB ? ApplicationTypeEnum.EB.getAppnum() : ApplicationTypeEnum.BGMD.getAppnum(), 10000);
			((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", url);
		}
	}

	/**
	 * 支持导入导出模板的多语言
	 *
	 * @param workbook 工作簿
	 * @param isExport true导出模板 false导入模板
	 */
	public static void supportMultiLangForRecordTitle(XSSFWorkbook workbook, boolean isExport) {
		// Sheet 0 is renamed and the header cells in rows 0 to 2 are overwritten with localized
		// text, replacing whatever the template held there.
		workbook.setSheetName(0, ResManager.loadKDString("编制方案分配记录", "ReportSchemeEditPlugin_export_6", "epm-eb-formplugin"));
		XSSFSheet sheet = workbook.getSheetAt(0);
		String templateTitle = isExport
				? ResManager.loadKDString("编制方案分配记录导出模板", "ReportSchemeEditPlugin_export_7", "epm-eb-formplugin")
				: ResManager.loadKDString("编制方案分配记录导入模板", "ReportSchemeEditPlugin_export_21", "epm-eb-formplugin");
		ExcelHelper.setCellValue(sheet, null, 0, 0, templateTitle);
		ExcelHelper.setCellValue(sheet, null, 1, 0, ResManager.loadKDString("红色*必填", "ReportSchemeEditPlugin_export_8", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 0, ResManager.loadKDString("*模板编码", "ReportSchemeEditPlugin_export_9", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 1, ResManager.loadKDString("模板名称", "ReportSchemeEditPlugin_export_10", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 2, ResManager.loadKDString("*组织编码", "ReportSchemeEditPlugin_export_11", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 3, ResManager.loadKDString("组织名称", "ReportSchemeEditPlugin_export_12", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 4, ResManager.loadKDString("组织范围", "ReportSchemeEditPlugin_export_13", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 5, ResManager.loadKDString("移除组织编码", "ReportSchemeEditPlugin_export_14", "epm-eb-formplugin"));
		ExcelHelper.setCellValue(sheet, null, 2, 6, ResManager.loadKDString("移除组织名称", "ReportSchemeEditPlugin_export_15", "epm-eb-formplugin"));
		// The import variant leaves column 7 as the template has it.
		if (isExport) {
			ExcelHelper.setCellValue(sheet, null, 2, 7, ResManager.loadKDString("分配时间", "ReportSchemeEditPlugin_export_16", "epm-eb-formplugin"));
		}
	}

	// 构建导出数据：填充每一行
	private static void buildExportData(XSSFSheet sheet, CellStyle textCellStyle,
										DynamicObjectCollection records, Map<Long, Set<Long>> deleteEntityMap,
										Map<Long, String[]> deleteOrgInfoMap) {
		// The index starts at 2 and is incremented before each write, so the first record lands on
		// row 3 and the nth on row n+2.
		int rowIndex = 2; // 前三行为表头，数据从索引3开始写
		for (DynamicObject record : records) {
			rowIndex++;
			fillRecordRow(sheet, textCellStyle, record, rowIndex, deleteEntityMap, deleteOrgInfoMap);
		}
	}

	// 填充单行记录：模板编码、模板名称、组织编码、组织名称、组织范围、移除组织信息、分配时间
	private static void fillRecordRow(XSSFSheet sheet, CellStyle textCellStyle,
									  DynamicObject record, int rowIndex,
									  Map<Long, Set<Long>> deleteEntityMap,
									  Map<Long, String[]> deleteOrgInfoMap) {
		String templateNumber = record.getString("template.number");
		String templateName = record.getString("template.name");
		String orgNumber = record.getString("org.number");
		String orgName = record.getString("org.name");
		int orgRangeVal = record.getInt("orgrange");
		String orgRangeName = getOrgRangeName(orgRangeVal);
		Date allocateTime = record.getDate("allocatetime");
		// 构建移除组织信息（拼接编码和名称）
		Long recordId = record.getLong("id");
		// Always returns a two-element array of numbers and names, which may be empty strings.
		String[] deleteOrgInfo = buildDeleteOrgText(recordId, deleteEntityMap, deleteOrgInfoMap);
		// 填充列
		ExcelHelper.setCellValue(sheet, null, rowIndex, 0, templateNumber);
		ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 1, templateName);
		ExcelHelper.setCellValue(sheet, null, rowIndex, 2, orgNumber);
		ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 3, orgName);
		ExcelHelper.setCellValue(sheet, null, rowIndex, 4, orgRangeName);
		ExcelHelper.setCellValue(sheet, null, rowIndex, 5, deleteOrgInfo[0]);
		ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 6, deleteOrgInfo[1]);
		// A null allocation time is written as an empty string, not left as a missing cell.
		ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 7, allocateTime != null
				? DATE_TIME_FORMATTER.format(allocateTime.toInstant().atZone(ZoneId.systemDefault()))
				: "");
	}

	// 根据组织范围数值获取对应的名称（兼容异常值）
	private static String getOrgRangeName(int orgRangeVal) {
		try {
			// Any exception during the lookup or getName, for example an unmapped value, falls
			// back to the raw number, so 99 is written as "99".
			return RangeEnum.getRangeByVal(orgRangeVal).getName();
		} catch (Exception e) {
			// 转换失败时直接使用原值
			return String.valueOf(orgRangeVal);
		}
	}

	// 构建移除组织的编码和名称拼接字符串（多个用逗号分隔）
	private static String[] buildDeleteOrgText(Long recordId, Map<Long, Set<Long>> deleteEntityMap, Map<Long, String[]> deleteOrgInfoMap) {
		// A record with no removed organizations gets an empty set, and both output strings stay
		// empty.
		Set<Long> deleteOrgIds = deleteEntityMap.getOrDefault(recordId, Collections.emptySet());
		StringBuilder deleteOrgNumbers = new StringBuilder();
		StringBuilder deleteOrgNames = new StringBuilder();
		for (Long orgId : deleteOrgIds) {
			String[] orgInfo = deleteOrgInfoMap.get(orgId);
			// Ids without resolved info are skipped. A comma is added only between resolved
			// entries, so numbers and names stay aligned by position: two resolved ids {A01, Org
			// A} and {B02, Org B} give "A01,B02" and "Org A,Org B", in the set's iteration order.
			if (orgInfo != null) {
				if (deleteOrgNumbers.length() > 0) {
					deleteOrgNumbers.append(",");
					deleteOrgNames.append(",");
				}
				deleteOrgNumbers.append(orgInfo[0]);
				deleteOrgNames.append(orgInfo[1]);
			}
		}
		return new String[]{deleteOrgNumbers.toString(), deleteOrgNames.toString()};
	}

	private static void closeStream(InputStream inputStream) {
		// A null stream is ignored; close errors are logged, not thrown.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				log.error("close inputStream error", e);
			}
		}
	}
}

/*
 * Exports the stored version-contrast results of one or more report processes into a single
 * streamed Excel workbook, one sheet per report, and sends it to the client as a download. export
 * splits the report ids into batches. innerExport runs bulk queries for each batch and passes the
 * maps it builds to innerOneExport and innerOneExportExcel for each report. The workbook travels
 * through these calls as an Object: it is created lazily on the first report that has contrast
 * data, then reused for every later sheet. Cell styles, the show-column list and the metric-type
 * map are cached on the helper instance, so one instance serves one workbook. Reports without
 * contrast data are collected into an error list that is shown to the user after all batches
 * finish.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.awt.Point;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 报表列表-版本差异报表信息导出工具
 * 
 */
public class VersionConstrastExportHelper implements VersionConstrastConstants{
	/**
	 * Used for the per-report failures that innerExport swallows so that one bad report does not
	 * stop the remaining sheets.
	 */
	private static final Log log=LogFactory.getLog(VersionConstrastExportHelper.class);
	/**
	 * 导出分段大小
	 */
	private int batchSize = 100;
	
	/**
	 * 缓存大小
	 */
	private static final int SXSSF_WINDOW_SIZE = 500;
	/**
	 * 导出EXCEL
	 */
	public static final String EXCEL="0";
	/**
	 * 导出Word 
	 */
	public static final String WORD="1";
	/**
	 * 导出PDF 
	 */
	public static final String PDF="2";
	/**
	 * 导出类型，目前只有Excel
	 */
	private String exportType=null;
	/**
	 * 是否批量
	 */
	private boolean isBatch=false;
	
	/**
	 * 是否显示GPT结论
	 */
	private boolean isShowGpt=false;

	/**
	 * Passed to buildViewGroupViewsMap when template views are built, so member names can be
	 * resolved under that view.
	 */
	private String orgViewId = null;
	
	/**
	 *@param exportType  导出类型
	 *@param isBatch     是否批量，true 批量，false 单条导出
	 *@param isShowGpt   是否显示GPT结论
	 *@param orgViewId     多视图id
	 */
	public VersionConstrastExportHelper(@NotNull String exportType, boolean isBatch, boolean isShowGpt, Object orgViewId) {
		super();
		this.exportType = exportType;
		this.isBatch = isBatch;
		this.isShowGpt = isShowGpt;
		// Stored as a string because StringUtils.isEmpty checks and later lookups use the text
		// form.
		this.orgViewId = StringUtils.toNoEmptyString(orgViewId);
		
	}

	
	/**
	 * 获取显示列
	 * 
	 * @param formPlugin
	 * @return
	 */
	private List<String> showColumns=null;
	/**
	 * Loaded once per helper instance and then returned unchanged, so every sheet of an export
	 * uses the same column list object.
	 */
	private List<String> getShowColumns(AbstractFormPlugin formPlugin) {
		if(showColumns==null) {
			showColumns= new VersionConstrastHelper().getShowColumns(formPlugin);
		}
		return showColumns;
	}
	
	/**
	 * 指标-指标类型
	 */
	Map<String, String> metricDataTypes=null;
	/**
	 * 获取指标-指标类型信息
	 * 
	 * @param cacheHelper
	 * @return
	 */
	public Map<String, String> getMetricDataTypes(IModelCacheHelper cacheHelper) {
		// Filled only on the first call by queryDecimalnums and returned as is afterwards; the
		// decimal-place map that the query also fills is thrown away here.
		if(metricDataTypes==null) {
			Map<String, Integer> decimalnums = new HashMap<>(10);
			metricDataTypes = new HashMap<>(10);
			new VersionConstrastHelper().queryDecimalnums(cacheHelper,metricDataTypes, decimalnums);
		}
		return metricDataTypes;
	}
	
	
	
	/**
	 * 导出差异报告
	 * 
	 * @param formPlugin
	 * @param reportId
	 * @return
	 */
	public String export(AbstractFormPlugin formPlugin,Long reportId) {
		// A null id yields no export and no message, unlike the list overload, which can still
		// report missing data.
		if(IDUtils.isNull(reportId)) {
			return null;
		}
		List<Long> reportIds=new ArrayList<>(1);
		reportIds.add(reportId);
		return export(formPlugin,reportIds);
	}
	/**
	 * 导出差异报告
	 * 
	 * @param formPlugin
	 * @param reportIds
	 * @return
	 */
	public String export(AbstractFormPlugin formPlugin,List<Long> reportIds) {
		// The export type is checked here because innerOneExport switches on it, and only EXCEL
		// produces output.
		if (formPlugin==null || reportIds == null || reportIds.isEmpty() || StringUtils.isEmpty(exportType)) {
			return null;
		}

		// runIds is reused for each batch, so it is cleared rather than reallocated. For example,
		// 250 ids with batchSize 100 give batches of 100, 100 and 50, popped from the front in the
		// caller's order.
		List<Long> runIds=new ArrayList<>();
		LinkedList<Long> allReportIds=new LinkedList<>(reportIds);
		String filename=ResManager.loadKDString("版本差异报告导出", "VersionConstrastExportHelper_0", "epm-eb-formplugin");
		Object exportObj=null;
		List<String> errorDetail=new ArrayList<>(16);
		while(!allReportIds.isEmpty()) {
			runIds.clear();
			while(!allReportIds.isEmpty() && runIds.size()<this.batchSize) {
				runIds.add(allReportIds.pop());
			}
			//执行导出
			exportObj=innerExport(formPlugin, exportObj,runIds,errorDetail);
		}
		
		// errorDetail holds one numbered line per report that has no contrast main row or no
		// detail rows, and they are shown together in one dialog after all batches.
		if(errorDetail!=null && !errorDetail.isEmpty()) {
			String messgae=ResManager.loadResFormat("%1张报表没有版本差异报告，无法导出。", "VersionConstrastExportHelper_7", "epm-eb-formplugin", errorDetail.size());
			CommonServiceHelper.showErrorInfoFormWithTitle(formPlugin.getView(),
					errorDetail, filename, messgae, true, false);
		}
		// exportObj stays null if no report produced a sheet. In that case nothing is written or
		// downloaded, though the error dialog above may still show.
		if(exportObj!=null && EXCEL.equals(exportType)) {
			SXSSFWorkbook sxssfWorkBook=(SXSSFWorkbook)exportObj;
			
			// In single export the file takes the name of its only sheet. Batch exports keep the
			// generic localized title. At least one sheet exists whenever exportObj is non-null,
			// because the workbook is created just before its first sheet.
			if(!isBatch && sxssfWorkBook.getXSSFWorkbook().getSheetAt(0)!=null) {
				filename=sxssfWorkBook.getXSSFWorkbook().getSheetAt(0).getSheetName();
			}
			
			String url = null;
			try {
				// If writing fails, the exception is logged and handled by the service helper, and
				// url stays null, which skips the download step below.
				url = ImportAndExportUtil.writeFile(sxssfWorkBook, filename);

			} catch (IOException ex) {
				log.error("writeFile", ex);
				CommonServiceHelper.dealExceptionNoShowForm(formPlugin.getView(), "writeFile", ex);
			} finally {
				try {
					// dispose removes the temporary files that SXSSF spills rows into. It runs
					// whether or not the write succeeded, and any error from it is ignored.
					sxssfWorkBook.dispose();
				} catch (Exception e) {
				}
			}
			if (kd.bos.util.StringUtils.isNotEmpty(url)) {
				String bizAppNumber=ApplicationTypeEnum.BGM.getAppnum();
				if(formPlugin instanceof EBPermission) {
					bizAppNumber=((EBPermission)formPlugin).getBizAppId();
				}
				// When the export runs from the contrast list form opened inside another view, the
				// temp file is registered under the parent's entity instead.
				String entityId=formPlugin.getView().getEntityId();
				if("bgm_versionconstrast_list".equals(entityId) && formPlugin.getView().getParentView()!=null) {
					entityId=formPlugin.getView().getParentView().getEntityId();
				}
				ImportAndExportUtil.addTempFileCheck(url, entityId, bizAppNumber, 10000);
				//下载
				 ((IClientViewProxy)formPlugin.getView().getService(IClientViewProxy.class)).addAction("download", url);
			}
			// The operation log is written only for plugins built on the project's own base class.
			// It is written even when the file write failed.
			if(formPlugin instanceof kd.epm.eb.formplugin.AbstractFormPlugin) {
			    ((kd.epm.eb.formplugin.AbstractFormPlugin)formPlugin).writeLog("export",new MultiLangEnumBridge("导出成功", "DimMemberMappingListPlugin_35", "epm-eb-formplugin"), null);
			}
		}

		// The file is delivered through the client download action, so the return value is always
		// null.
		return null;
	}
	
	/**
	 * Runs one batch with a fixed sequence of queries: report processes, contrast main rows,
	 * ordered detail rows, user-defined dimension members and template views. Everything is keyed
	 * by id, so each report's sheet is built from in-memory maps without further queries per
	 * report.
	 */
	private Object innerExport(@NotNull IFormPlugin formPlugin, Object exportObj,@NotNull List<Long> runIds,@NotNull List<String>errorDetail) {
		if(runIds.isEmpty()) {
			return exportObj;
		}
		QFilter filter=new QFilter("id", "in", runIds);
		DynamicObjectCollection dobjs = QueryServiceHelper.query("eb_reportprocess",
				"id,template.number,template.id,template.name,entity.number,entity.name,template.dataset.id,model.id",
				filter.toArray());

		//报表信息map
		if(dobjs==null||dobjs.isEmpty()) {
			// When none of the ids match a report process, nothing in this batch can be exported
			// and the workbook is returned unchanged.
			return exportObj;
		}
		Map<Long, DynamicObject> reportMap=new HashMap<>(runIds.size());
		for (DynamicObject obj : dobjs) {
			reportMap.put(obj.getLong("id"), obj);
		}
		
		//主表信息map 				
		filter=new QFilter("report.id", "in", runIds);
		// Keyed by report id. If several contrast rows point at the same report, the last one
		// returned wins.
		dobjs=QueryServiceHelper.query("bgm_versioncontrast", "id,report.id,unit,curversion.name,curdatatype.name,targetversion.name,targetdatatype.name,gptresult,sorttype",filter.toArray());
		Map<Long, DynamicObject> vcmainMap=new HashMap<>(runIds.size());
		if(dobjs!=null) {
			for (DynamicObject obj : dobjs) {
				vcmainMap.put(obj.getLong("report.id"), obj);
			}
		}
				
		//明细信息map 				
		filter=new QFilter("verconstrast.report.id", "in", runIds);			
		String fields = new VersionConstrastHelper().getReportFields();
		// The sort order dynamicrow, verconstrast.id, rowseq becomes the default row order on the
		// sheet. innerOneExportExcel re-sorts only when sorttype is "1".
		dobjs=QueryServiceHelper.query("bgm_versioncontrastreport", fields, filter.toArray(),"dynamicrow,verconstrast.id,rowseq");
		Map<Long,List<DynamicObject>> vcreprtMap=new HashMap<>(runIds.size());
		if(dobjs!=null) {
			for (DynamicObject obj : dobjs) {
				vcreprtMap.computeIfAbsent(obj.getLong("verconstrast.report.id"), f->new ArrayList<>(16)).add(obj);
			}
		}
		
		//自定义维度
		Map<Long,Map<Long,Long>>vcuserdefinedMap=new HashMap<>(16);
		// Maps each detail row id to a map from dimension id to member id. The same filter on
		// verconstrast.report.id is reused, so it covers the same detail rows as the query above.
		dobjs=QueryServiceHelper.query("bgm_versioncontrastreport", 
				"id,userdefined.fbasedata_id,userdefined.fbasedataid,userdefined.fbasedataid.dimension.id", filter.toArray());
		if(dobjs!=null) {
			for (DynamicObject obj : dobjs) {
				vcuserdefinedMap.computeIfAbsent(obj.getLong("id"), f->new HashMap<>(10))
					.put(obj.getLong("userdefined.fbasedataid.dimension.id"), obj.getLong("userdefined.fbasedataid"));
			}
		}
		//模板视图
		dobjs=null;
		Map<Long,Map<String, List<Long>>> templateViews=new HashMap<>(16);
		Set<Long> templateIds=new HashSet<>(10);
		for(DynamicObject report:reportMap.values()) {
			templateIds.add(report.getLong("template.id"));
		}
		if(!templateIds.isEmpty()) {
			filter=new QFilter("id", "in", templateIds);
			// Templates are queried once per distinct template id, even if several reports in the
			// batch share a template.
			dobjs=QueryServiceHelper.query("eb_templateentity","id,data,dataset.id,model.id",filter.toArray());
			if(dobjs!=null) {
				for(DynamicObject template:dobjs) {
					String data=template.getString("data");
					IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(Long.valueOf(template.getLong("model.id")));
					// Templates with empty data get no entry in templateViews, and the later
					// lookup for them yields null.
					if(!StringUtils.isEmpty(data)) {
						ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
						templateViews.put(template.getLong("id"), 
								new VersionConstrastHelper().buildViewGroupViewsMap(templateModel,template.getLong("dataset.id"),cachehelper,this.orgViewId));
					}
				}
			}			
		}
		//工作簿名称
		Set<String> sheetNames=new HashSet<>();
		
		//一张一张导出
		for(Long reportId:runIds) {
			try {
				// Any Throwable from one report is logged with its id and swallowed, and exportObj
				// keeps the value returned by the last successful call.
				exportObj=innerOneExport(formPlugin,exportObj,reportId,reportMap,vcmainMap,vcreprtMap,vcuserdefinedMap,errorDetail,sheetNames,templateViews);
			}catch(Throwable ex) {								
				log.error("innerOneExport-error:"+reportId,ex);
			}
		}
		
		return exportObj;
	}
	
	private Object innerOneExport(@NotNull IFormPlugin formPlugin, Object exportObj
			,Long reportId
			,@NotNull Map<Long, DynamicObject> reportMap
			,@NotNull Map<Long, DynamicObject> vcmainMap
			,@NotNull Map<Long,List<DynamicObject>> vcreprtMap
			,@NotNull Map<Long,Map<Long,Long>>vcuserdefinedMap
			,@NotNull List<String>errorDetail
			,@NotNull Set<String> sheetNames,Map<Long,Map<String, List<Long>>> templateViews) {
		//报表信息
		DynamicObject report=reportMap.get(reportId);
		// A requested id with no matching report process is skipped silently, without adding an
		// entry to errorDetail.
		if(report==null) {
			log.info("innerOneExport-report-null:"+reportId);
			return exportObj;
		}

		List<DynamicObject> vcreports=vcreprtMap.get(reportId);
		DynamicObject vcmain=vcmainMap.get(reportId);
		if(vcmain==null || vcreports==null ||vcreports.isEmpty()) {
			// The entry number is errorDetail.size()+1, so the numbers continue from 1 across all
			// batches of one export.
			errorDetail.add(ResManager.loadResFormat("%1、%2（%3）的%4（%5）报表", "VersionConstrastExportHelper_8", "epm-eb-formplugin",
					errorDetail.size()+1,
					report.getString("entity.name"),
					report.getString("entity.number"),
					report.getString("template.name"),
					report.getString("template.number")));
			return exportObj;
		}
		
		switch(exportType) {
		case EXCEL:
			// Only EXCEL has a branch; the other type constants fall through and leave exportObj
			// unchanged.
			return innerOneExportExcel(formPlugin,exportObj,report,vcmain,vcreports,vcuserdefinedMap,sheetNames,templateViews);		
		}
		return exportObj;
	}
	private XSSFCellStyle textStyle=null;
	/**
	 * Bordered, left-aligned style with the "@" text format. The first workbook passed in creates
	 * it, and it is reused for every later cell.
	 */
	private XSSFCellStyle getTextStyle(@NotNull XSSFWorkbook workBook) {
		if(textStyle==null) {
			textStyle=workBook.createCellStyle();
			
			textStyle.setAlignment(HorizontalAlignment.LEFT);
			textStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			setBorder(textStyle);
			textStyle.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat("@"));
		}
		return textStyle;
	}
	private XSSFCellStyle headerStyle=null;
	private XSSFCellStyle getHeaderStyle(@NotNull XSSFWorkbook workBook) {
		if(headerStyle==null) {
			headerStyle = workBook.createCellStyle();
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			// The hex colour is passed without its leading '#', so "#F2F2F2" becomes "F2F2F2".
			XSSFColor color = workBook.getCreationHelper().createExtendedColor();
			color.setARGBHex("#F2F2F2".substring(1));
			headerStyle.setFillForegroundColor(color);
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat("@"));
			setBorder(headerStyle);
		}
		return headerStyle;
	}
	private XSSFCellStyle dateStyle=null;
	private XSSFCellStyle getDateStyle(@NotNull XSSFWorkbook workBook) {
		if(dateStyle==null) {
			dateStyle = workBook.createCellStyle();
			dateStyle.setAlignment(HorizontalAlignment.LEFT);
			dateStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			setBorder(dateStyle);
			dateStyle.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat("yyyy-MM-dd"));
		}
		return dateStyle;
	}
	private XSSFCellStyle floatRowStyle=null;
	private XSSFCellStyle getFloatRowStyle(@NotNull XSSFWorkbook workBook) {
		if(floatRowStyle==null) {
			// A copy of the text style that differs only in centred alignment, so changing it does
			// not affect ordinary text cells.
			floatRowStyle=getTextStyle(workBook).copy();
			
			floatRowStyle.setAlignment(HorizontalAlignment.CENTER);
		}
		return floatRowStyle;
	}
	private Map<String, XSSFCellStyle> numberStyles=new HashMap<>(16);
	
	/**
	 * Styles are cached by format string, so each distinct number format creates one style. If
	 * format is empty, the default "#,##0.00" is used and logged.
	 */
	private XSSFCellStyle getNumberStyles(@NotNull XSSFWorkbook workBook,String format) {
		if(StringUtils.isEmpty(format)) {
			log.info("getNumberStyles-format-null");
			format="#,##0.00";
		}
		XSSFCellStyle style=numberStyles.get(format);
		if(style==null) {
			style = workBook.createCellStyle();
			style.setAlignment(HorizontalAlignment.RIGHT);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			setBorder(style);
			style.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat(format));
			numberStyles.put(format, style);
		}
		return style;
	}
	
	
	private void setBorder(@NotNull XSSFCellStyle style) {
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
	}
	private Object innerOneExportExcel(@NotNull IFormPlugin formPlugin, Object exportObj
			,@NotNull DynamicObject report
			,@NotNull DynamicObject vcmain
			,@NotNull List<DynamicObject>vcreports
			,@NotNull Map<Long,Map<Long,Long>>vcuserdefinedMap
			,@NotNull Set<String> sheetNames,Map<Long,Map<String, List<Long>>> templateViews) {
		// The first report that reaches this point creates the workbook. It keeps
		// SXSSF_WINDOW_SIZE rows in memory and writes older rows to compressed temporary files.
		SXSSFWorkbook sxssfWorkBook=(SXSSFWorkbook)exportObj;
		if(sxssfWorkBook==null) {
			sxssfWorkBook= new SXSSFWorkbook(SXSSF_WINDOW_SIZE);
			sxssfWorkBook.setCompressTempFiles(true);
			exportObj=sxssfWorkBook;
		}
		XSSFWorkbook workBook=sxssfWorkBook.getXSSFWorkbook();
		XSSFCellStyle style=getTextStyle(workBook);
		XSSFCellStyle headerStyle=getHeaderStyle(workBook);
		XSSFCellStyle dateStyle=getDateStyle(workBook);
		XSSFCellStyle floatStyle=getFloatRowStyle(workBook);
		
		String baseSheetName = ResManager.loadResFormat("%1-%2-版本差异报告", "VersionConstrastExportHelper_2", "epm-eb-formplugin",report.getString("template.name"),report.getString("entity.name"));
		//字符串过滤
		baseSheetName = FileUtil.filterSpecialCharacter(baseSheetName,"-");
		// Excel sheet names are limited to 31 characters, so the name is cut after special
		// characters are replaced with "-".
		baseSheetName = baseSheetName.substring(0, Math.min(baseSheetName.length(), 31));
		String sheetName=baseSheetName;
		int index=1;		
		//重名时追加序号
		while(sheetNames.contains(sheetName)) {
			String sheetidx=" ("+index+")";
			// For a duplicate, the suffix " (n)" is appended and the base is cut so the total
			// stays at 30 characters. For example, n=1 gives a suffix of length 4 and a base of at
			// most 26 characters. The index keeps growing until a name not yet in sheetNames is
			// found.
			sheetName=baseSheetName.substring(0, Math.min(baseSheetName.length(), 30-sheetidx.length()))+sheetidx;
			index++;
		}
		SXSSFSheet sheet = sxssfWorkBook.createSheet(sheetName);
		// sheetNames is created once per batch in innerExport, so names are checked against the
		// sheets of the current batch.
		sheetNames.add(sheetName);

		//维度，进行必要过滤
		Long datasetId=report.getLong("template.dataset.id");
		IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(Long.valueOf(report.getLong("model.id")));
		List<Dimension> dimensions = cachehelper.getDimensionList(datasetId);
		// The Version and DataType dimensions are removed from a copy, so the list held by the
		// model cache is left untouched.
		dimensions=new ArrayList<>(dimensions);
		for(Iterator<Dimension> it=dimensions.iterator();it.hasNext();) {
			Dimension d=it.next();
			if(SysDimensionEnum.Version.getNumber().equals(d.getNumber()) 
				|| SysDimensionEnum.DataType.getNumber().equals(d.getNumber())) {
				it.remove();
			}
		}
		//显示列
		List<String> showColumns = getShowColumns((AbstractFormPlugin)formPlugin);
		//数据起始行
		int dimsize=dimensions.size();
		// Sheet layout: an optional GPT row, a unit row, three header rows and then data. Without
		// a GPT result the unit is at row 1, headers at rows 2 to 4 and data from row 5. With one,
		// everything moves down by one row and the GPT text fills merged row 0.
		int startRowIndex=2;
		int unitRow=1;
		if(isShowGpt && StringUtils.isNotEmpty(vcmain.getString("gptresult"))) {
			startRowIndex=3;
			unitRow=2;
			//第一行，gpt分析结论		
			SXSSFRow gptrow=sheet.createRow(0);		
			for(int c=0;c<=dimsize+showColumns.size()-2;c++) {
				gptrow.createCell(c);					
			}
		    gptrow.getCell(0).setCellValue(VersionConstractGptHelper.convertToText(vcmain.getString("gptresult")));	
		    sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, dimsize+showColumns.size()-2));
		}
		//单位行
		DataUnitEnum unit=DataUnitEnum.YUAN;
		if(StringUtils.isNotEmpty(vcmain.getString("unit"))) {
			// The unit is stored as a numeric index string. Text that is not a number throws here,
			// and innerExport logs and skips that report.
			unit=DataUnitEnum.getEnumByIndex(Integer.parseInt(vcmain.getString("unit")));
		}
		// The default yuan unit is shown as "--" instead of its name.
		sheet.createRow(unitRow).createCell(0).setCellValue(ResManager.loadResFormat("单位：%1", "VersionConstrastExportHelper_3", "epm-eb-formplugin",DataUnitEnum.YUAN==unit?"--":unit.getName()));	
	
			
		//表头
		showColumns.remove("member");
		SXSSFRow head1 = sheet.createRow(startRowIndex); 
		SXSSFRow head2 = sheet.createRow(startRowIndex+1); 
		SXSSFRow head3 = sheet.createRow(startRowIndex+2);
		// Every header cell is created and styled before merging, so merged regions show borders
		// and fill across all of their cells.
		for(int r=startRowIndex;r<=startRowIndex+2;r++) {
			for(int c=0;c<=dimsize+showColumns.size()-1;c++) {
				sheet.getRow(r).createCell(c).setCellStyle(headerStyle);					
			}
		}
		// The top-left block spans the first two header rows over all dimension columns. The
		// dimension names go in the third header row below it.
		sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex+1, 0, dimensions.size()-1));
		int index0=showColumns.indexOf("points");
		if(index0>=0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex+2, dimensions.size()+index0, dimensions.size()+index0));
		}
		
		int index1=showColumns.indexOf("curvalue");
		int index2=showColumns.indexOf("curnote");

		// The value and note columns of the current version share one version title in header row
		// 1 and one data-type title in header row 2. Both rows are merged only when both columns
		// are shown.
		if(index1>=0 && index2>=0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex, dimensions.size()+index1, dimensions.size()+index2));				
		}
		if(index1>=0 && index2>=0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex+1, startRowIndex+1, dimensions.size()+index1, dimensions.size()+index2));				
		}
		
		index1=showColumns.indexOf("targetvalue");
		index2=showColumns.indexOf("targetnote");

		if(index1>=0 && index2>=0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex, dimensions.size()+index1, dimensions.size()+index2));				
		}
		if(index1>=0 && index2>=0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex+1, startRowIndex+1, dimensions.size()+index1, dimensions.size()+index2));				
		}
		
		index1=showColumns.indexOf("diffvalue");
		if(index1>0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex+2, dimensions.size()+index1, dimensions.size()+index1));														
		}
		index1=showColumns.indexOf("diffrate");
		if(index1>0) {
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex+2, dimensions.size()+index1, dimensions.size()+index1));														
		}
		
		// After merging, text is written only to the top-left cell of each merged range, which is
		// the cell Excel displays.
		head1.getCell(0).setCellValue(ResManager.loadKDString("维度组合信息", "VersionConstrastExportHelper_4", "epm-eb-formplugin"));				

		for (int c=0;c<showColumns.size();c++) {
			String column=showColumns.get(c);
			if("points".equalsIgnoreCase(column)) {
				head1.getCell(dimsize+c).setCellValue(ResManager.loadKDString("报表位置", "VersionConstrastPlugin_14", "epm-eb-formplugin")); 
				continue;
			}
			// Both columns of a pair get the same row-1 and row-2 text. Only header row 3
			// separates value from note.
			if("curvalue".equals(column) || "curnote".equals(column)){
				head1.getCell(dimsize+c).setCellValue(ResManager.loadResFormat("当前：%1", "VersionConstrastExportHelper_5", "epm-eb-formplugin",vcmain.getString("curversion.name")));
				head2.getCell(dimsize+c).setCellValue(vcmain.getString("curdatatype.name"));		
				if("curvalue".equals(column)) {
					head3.getCell(dimsize+c).setCellValue(ResManager.loadKDString("值", "VersionConstrastPlugin_5", "epm-eb-formplugin")); 						
				}else {
					head3.getCell(dimsize+c).setCellValue(ResManager.loadKDString("批注", "VersionConstrastPlugin_6", "epm-eb-formplugin")); 
				}						
			}else if("targetvalue".equals(column) || "targetnote".equals(column)){
				head1.getCell(dimsize+c).setCellValue(vcmain.getString("targetversion.name"));
				head2.getCell(dimsize+c).setCellValue(vcmain.getString("targetdatatype.name"));
				if("targetvalue".equals(column)) {
					head3.getCell(dimsize+c).setCellValue(ResManager.loadKDString("值", "VersionConstrastPlugin_5", "epm-eb-formplugin")); 						
				}else {
					head3.getCell(dimsize+c).setCellValue(ResManager.loadKDString("批注", "VersionConstrastPlugin_6", "epm-eb-formplugin")); 
				}				
			}else if("diffvalue".equals(column)){
				head1.getCell(dimsize+c).setCellValue(ResManager.loadKDString("差异", "VersionConstrastPlugin_7", "epm-eb-formplugin")); 
			}else if("diffrate".equals(column)){
				head1.getCell(dimsize+c).setCellValue(ResManager.loadKDString("差异率", "VersionConstrastPlugin_8", "epm-eb-formplugin")); 
			}
		}			
		
		//维度表头
		for(int d=0;d<dimensions.size();d++) {
			head3.getCell(d).setCellValue(dimensions.get(d).getName());	
		}
		
		VersionConstrastHelper helper=new VersionConstrastHelper();
		VersionConstrastData data=new VersionConstrastData();
		Map<String, List<Long>> templateViewMap = templateViews.get(report.getLong("template.id"));
		
		//差异明细
		if(vcreports!=null && "1".equals(vcmain.getString("sorttype"))) {
			vcreports.sort((DynamicObject f1,DynamicObject f2)->{
				if(f1.getBoolean("dynamicrow")) {
					return f2.getBoolean("dynamicrow")?0:-1;
				}else if(f2.getBoolean("dynamicrow")){
					return 1;
				}else {
					return Integer.compare(f1.getInt("colseq"), f2.getInt("colseq"));
				}
			});
		}
		int rowindex=startRowIndex+3;
		for(DynamicObject vcreport:vcreports) {
			SXSSFRow row = sheet.createRow(rowindex++); 
			
			//是否差异后的浮动行
			if(vcreport.getBoolean("dynamicrow")) {
				//输出"差异的浮动行"
				for(int d=0;d<=dimsize+showColumns.size()-1;d++) {
					row.createCell(d).setCellStyle(floatStyle);	
				}
				row.getCell(0).setCellValue(ResManager.loadKDString("差异的浮动行", "VersionConstrastHelper_3", "epm-eb-formplugin"));			
				
				String tips=ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin",
						vcmain.getString("targetversion.name")
						,vcmain.getString("targetdatatype.name")
						,vcmain.getString("curversion.name")
						,vcmain.getString("curdatatype.name")
						,vcreport.getString("diffvalue"));
				row.getCell(dimsize).setCellValue(tips);		
				// Two merged regions split the row into a label spanning the dimension columns and
				// the message spanning all show columns.
				sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, dimensions.size()-1));
				sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), dimensions.size(), dimensions.size()+showColumns.size()-1));
			}else {
				//输出维度组合信息
				for(int d=0;d<dimsize;d++) {						
					Dimension dim=dimensions.get(d);
					row.createCell(d).setCellStyle(style);				
					Long memberid =null;
					
					// User-defined dimensions take their member from the map built in innerExport,
					// keyed by dimension id. Other dimensions read the field named after the
					// dimension number in lower case, with ".id" appended.
					Map<Long, Long> userdefineds=vcuserdefinedMap.get(vcreport.getLong("id"));
					if(BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
						//自定义
						memberid = userdefineds==null?null:userdefineds.get(dim.getId());
					}else {
						memberid = vcreport.getLong(dim.getNumber().toLowerCase()+".id");
					}
					if(IDUtils.isNotNull(memberid)) {
						// Members are resolved through the template's view map when one exists,
						// and cells whose member is not found stay empty.
						Member m=helper.getMember(dim.getNumber(), memberid,templateViewMap, cachehelper);
						if(m!=null) {
							row.getCell(d).setCellValue(m.getName());
						}
					}
				}
				//输出各个列
				data.build(vcreport);				
				helper.setMetricDataType(cachehelper,getMetricDataTypes(cachehelper),data);
				
				boolean isNumber = MetricDataTypeEnum.isNumber(data.getMetricDataType().getIndex());
				boolean isDate = MetricDataTypeEnum.isDate(data.getMetricDataType().getIndex());
				for(int c=0;c<showColumns.size();c++) {
					String column=showColumns.get(c);
					// Each show-column key, lower-cased, is also the name of the field read from
					// the detail row.
					String value = vcreport.getString(showColumns.get(c).toLowerCase());
					
					if("targetnote".equalsIgnoreCase(column) || "curnote".equalsIgnoreCase(column)) {
						//批注
						row.createCell(dimsize+c).setCellValue(checkExcelLength(value));
						row.getCell(dimsize+c).setCellStyle(style);
					}else if("points".equalsIgnoreCase(column)){
						//坐标

						SXSSFCell cell = row.createCell(dimsize + c);
						row.getCell(dimsize+c).setCellStyle(style);
						if(StringUtils.isNotEmpty(value)) {
							// The points field holds a JSON array of x/y pairs. Each pair becomes
							// a cell reference through ExcelUtils.xy2Pos, and the references are
							// joined with commas. A pair that xy2Pos rejects is logged and left
							// out, and the cell stays empty if none remain.
							List<Point> points = JSONObject.parseArray(value, Point.class);
							List<String> pointStr = new ArrayList<>(16);
							try {
								if(CollectionUtils.isNotEmpty(points)) {
									for(Point point : points) {
										try {
											pointStr.add(ExcelUtils.xy2Pos(point.x, point.y));
										} catch (IllegalArgumentException e) {
											log.error("reslove point error");
										}
									}
								}
							} catch (Exception e) {
								log.error("parseArray point error :", report.getLong("id"));
							}
							if(CollectionUtils.isNotEmpty(pointStr)) {
								cell.setCellValue(checkExcelLength(String.join(",", pointStr)));
							}				
						}					
						
					}else if(isNumber){
						//是否比率
						boolean isRate="diffrate".equalsIgnoreCase(column);
							//数字
						row.createCell(dimsize+c).setCellStyle(getNumberStyles(workBook, helper.getNumberFormat(data,isRate)));						
						try {							
							BigDecimal v=helper.getNumberValue(data,value,isRate);
							if(v!=null) {								
								row.getCell(dimsize+c).setCellValue(v.doubleValue());
							}
						}catch(Throwable ex) {
							log.error(ex);
							row.getCell(dimsize+c).setCellValue(value);
						}
						
					}else if(isDate){
						//日期
						row.createCell(dimsize+c).setCellValue(("diffvalue".equals(column) || "diffrate".equals(column))?null: helper.getDateValue(value));
						row.getCell(dimsize+c).setCellStyle(dateStyle);
					}else {
						//文本
						row.createCell(dimsize+c).setCellValue(("diffvalue".equals(column) || "diffrate".equals(column))?null: checkExcelLength(value));
						row.getCell(dimsize+c).setCellStyle(style);
					}
				}
				
			}			
		}

		return sxssfWorkBook;
	}
	/**
	 * Excel cells hold at most 32,767 characters, so longer text is cut to its first 32,700
	 * characters. For example, a 40,000-character note keeps 32,700 characters. null is returned
	 * unchanged.
	 */
	private String checkExcelLength(String string) {
		if(string!=null && string.length()>=32700) {
			return string.substring(0,32700);
		}
		return string;
	}
	
	/**
	 * 批量导出，列表toolbar 触发
	 * 
	 * @param listPlugin
	 * @param dataModel
	 */
	public void exportBatch(AbstractFormPlugin listPlugin, IDataModel dataModel) {
		List<Long> reportIds = new ArrayList<>();
		if(listPlugin instanceof ReportPreparationListPlugin) {
			//报表列表-报表准备情况
			EntryGrid control = (EntryGrid)listPlugin.getView().getControl("billlist_entity");	
			int[] selectRows = control.getSelectRows();
			if(selectRows!=null && selectRows.length>0) {
				for(int selectRow:selectRows) {
					DynamicObject entryRowEntity = dataModel.getEntryRowEntity("billlist_entity", selectRow);
					long reportProcessId = entryRowEntity.getLong("process.id");
					if(IDUtils.isEmptyLong(reportProcessId)) {
						log.info("reportid-is-null");
						continue;
					}
					reportIds.add(reportProcessId);
				}
			}
		}else if(listPlugin instanceof ReportQueryListPagePlugin) {
			//报表问卷查询
			ReportList reportList = (ReportList)listPlugin.getView().getControl("reportlistap");
			int[] selectedRows = reportList.getEntryState().getSelectedRows();
			if(selectedRows!=null && selectedRows.length>0) {
				for(int rowIndex : selectedRows) {
	                DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
	                if(rowData==null) {
	                	log.error("rowdata-is-null");
	                	continue;
	                }
	                
	                Long repid = rowData.getLong("repid");
	                if(IDUtils.isNotNull(repid)) {
	                	reportIds.add(repid);
	                }else {
	                	log.info("reportid-is-null");
	                }
				}
			}
		}else if(listPlugin instanceof BgTaskExecutePlugin) {

			EntryGrid entryGrid = (EntryGrid)listPlugin.getView().getControl("entryentity");
			int[] rows = entryGrid.getSelectRows();
			if(rows!=null && rows.length>0) {
				for(int rowIndex :rows) {
					DynamicObject entryRowEntity = dataModel.getEntryRowEntity("entryentity", rowIndex);
					if(entryRowEntity==null) {
	                	log.error("rowdata-is-null");
	                	continue;
	                }
					Long repid = entryRowEntity.getLong("reportprocess.id");
					if(IDUtils.isNotNull(repid)) {
						reportIds.add(repid);
					}else {
						log.info("reportid-is-null");
					}
				}
			}
		}else if(listPlugin instanceof ApproveBillEditPlugin){
			ApproveBillEditPlugin editPlugin=(ApproveBillEditPlugin) listPlugin;
			IFormView tplReportView = editPlugin.getTplReportView();
			if(tplReportView!=null) {
				String formId = tplReportView.getEntityId();
				String entityKey;
				String reportField;
				// The approval bill embeds one of two report lists, and the form id of the
				// embedded view decides which entry and id field to read.
				if("bgm_rptpreparation".equals(formId)) {
					entityKey = "billlist_entity";
					reportField="process.id";
				}else {
					entityKey ="entryentity";
					reportField="reportprocess.id";
				}	
				EntryGrid control = (EntryGrid)tplReportView.getControl(entityKey);	
				int[] selectRows = control.getSelectRows();
				if(selectRows!=null && selectRows.length>0) {
					for(int rowIndex:selectRows) {
						DynamicObject entryRowEntity = tplReportView.getModel().getEntryRowEntity(entityKey, rowIndex);
						Long reportId=entryRowEntity.getLong(reportField);
						if(IDUtils.isNotNull(reportId)) {
							reportIds.add(reportId);
						}else {
							log.info("reportid-is-null");
						}
					}
				}
			}
		}
		
		if(reportIds.isEmpty()) {
			listPlugin.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的行。", "VersionConstrastExportHelper_6", "epm-eb-formplugin"));
			return ;
		}
		   
		export(listPlugin,reportIds);	
	}
	/**
	 * 是否导出页面
	 * 
	 * @param view
	 * @return
	 */
	public static boolean isExport(IFormView view) {
		// The export flag counts as set whenever the custom parameter exists, whatever its value.
		// A null view or show parameter returns false.
		if(view!=null && view.getFormShowParameter()!=null) {
		
			return view.getFormShowParameter().getCustomParam("exportflag")!=null;
		}
		return false;
	}
}

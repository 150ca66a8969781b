package kd.epm.eb.formplugin.report.excel.command;

import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.batchexport.helper.ReportBatchExportHelper;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description:excel导出
 */
public class POIExportCommand extends AbstractTask implements BgTaskExecuteConstant {

	private static final Log log = LogFactory.getLog(POIExportCommand.class);
	/** 视图对象 */
	private IFormView formView;
	/** 页面缓存 */
	private IPageCache pageCache;
	//进度条得到的文件ID
	public static final String EXPORTFILE_ID = "exportfileid";

	/**
	 * Fraction of the whole progress bar that one organization takes in by-organization export;
	 * exportByOrg sets it to one over the organization count and getRatio multiplies each
	 * organization's own fraction by it. It stays 1 on the other paths, where getRatio does not
	 * read it.
	 */
	private double ratio = 1;

	/**
	 * Trace id handed in through setReqTraceId; the shown code only writes it to the doExecute log
	 * line next to the current request's trace id.
	 */
	private String reqTraceId = "";

	/**
	 * Localized organization label put in front of the organization part of the description
	 * recorded for reports skipped in doExportRequest for exceeding the cell limit; getTemplateTip
	 * below supplies the matching template label.
	 */
	private static String getOrgTip(){
		return  new MultiLangEnumBridge("组织：", "ControlRuleGroupAddPlugin_7", "epm-eb-formplugin").loadKDString();
	}

	private static String getTemplateTip(){
		return  new MultiLangEnumBridge("模板：", "AdjustBillStateEnum_7", "epm-eb-common").loadKDString();
	}

	/**
	 * Builds a detached bgm_exportbyorg form view that serves as the job's context: report plugins
	 * receive it through setView, status updates read the export file id from its page cache, and
	 * download actions are queued on its IClientViewProxy. A failure in the reflective loadData
	 * call is logged and rethrown as KDBizException carrying only the original message.
	 */
	public final IFormView initFormView(){

		String formId = "bgm_exportbyorg";
		// A fresh random page id per command gives each export its own page cache, so the context
		// keys written per report (current_org, current_rpt and the like) cannot mix with another
		// job's.
		String pageId = UUID.randomUUID() + "";//pageId随机生成
		FormShowParameter params = new FormShowParameter();
		params.setPageId(pageId);
		params.setAppId("bgm");
		params.setFormId(formId);
		// The expiry passed is one hour (1000*60*60 ms) before the current time.
		params.setCacheExpireTime(System.currentTimeMillis() - 1000*60*60);
		FormConfig cfg = new FormConfig();
		cfg.setEntityTypeId(formId);
		params.setFormConfig(cfg);

		IFormView fv = new FormView();
		// The cache is keyed by the same page id as the view; the constructor reads it back with
		// getPageCache and stores the export log id in it.
		fv.addService(IPageCache.class, new PageCache(pageId));
		fv.initialize(params);
		final IFormController srv = (IFormController) fv.getService(IFormController.class);

		try {
			// loadData is invoked by name through MethodUtils; any failure, including a missing
			// method, lands in the catch below.
			MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
		}catch (Exception e){
			log.error("POIExportCommand:MethodUtils.invokeMethod error:");
			log.error(e);
			throw new KDBizException(e.getMessage());
		}

		return fv;
	}


	/**
	 * Does nothing when the request is null or holds no data requests, leaving
	 * reportExportTaskRequest null so execute and afterExecute return at once. Otherwise the view
	 * is built first, because the page cache taken from it must exist before the export log id is
	 * stored under EXPORTFILE_ID; getExportfileId reads that key whenever status or progress is
	 * written. The four limits from the request replace the field defaults declared below.
	 */
	public POIExportCommand(ReportExportTaskRequest reportExportTaskRequest1){
		if(reportExportTaskRequest1==null){
			return ;
		}
		if(CollectionUtils.isEmpty(reportExportTaskRequest1.getExportDataRequests())){
			return ;
		}
		IFormView view = this.initFormView();
		this.formView = view;
		this.pageCache = view.getPageCache();
		this.reportExportTaskRequest = reportExportTaskRequest1;
		this.maxExportSize = reportExportTaskRequest1.getMaxExportSize();
		this.exportTimeout = reportExportTaskRequest1.getExportTimeout();
		this.maxExportSheet = reportExportTaskRequest1.getMaxExportSheet();
		this.maxExportEntity = reportExportTaskRequest1.getMaxExportEntity();
		this.pageCache.put(EXPORTFILE_ID, reportExportTaskRequest1.getExportLogId()+"");
	}

	/**
	 * Leaves view, page cache and request null; a caller using this form must supply the view and
	 * page cache through the setters before calling methods that touch them, and execute returns
	 * immediately because no request is set.
	 */
	public POIExportCommand(){
	}

	/**
	 * Job being exported. Its data-request list is replaced while running, once per organization
	 * in by-organization export and by the remaining requests after a timeout, so later reads of
	 * its first request see the current list.
	 */
	private ReportExportTaskRequest reportExportTaskRequest = null;

	/**
	 * Per template id, the float-area rows found by buildFloatAreaRow; filled only when
	 * doExportRequest runs for the RPA caller, and created on first access by getFloatRowRangeMap.
	 */
	private Map<Long, Map<Integer, Pair<String,String>>> floatRowRangeMap;
	/**
	 * Per template id, the examine remarks read from the report plugin; like floatRowRangeMap it
	 * is filled only for the RPA caller and created lazily by its getter.
	 */
	private Map<Long, Map<String, List<DBFModel>>> examineRemarkMap;

	/**
	 * Rows with id, name and number of the templates chosen for by-organization export, loaded by
	 * getExportTemplateList. Its key set becomes the template filter for every organization, its
	 * names become sheet names, and its name and number label templates whose dimension members
	 * could not be resolved.
	 */
	private final Map<Long, DynamicObject> templateInfoMap = new HashMap<>(16);

	/**
	 * 超时时间(缺省30min)
	 */
	public int exportTimeout = 30 * 60;

	/**
	 * 最大导出报表个数(缺省255)
	 */
	private int maxExportSheet = 255;

	/**
	 * 最大导出组织个数(缺省255)
	 */
	private int maxExportEntity = 255;

	/**
	 * 单张报表导出最大的单元格数(缺省500000)
	 */
	private int maxExportSize = 500000;

	/**
	 * Chooses the SXSSF row window used when base workbooks are created in writeToWorkbookV2: 100
	 * rows kept in memory when true, 100000 when false; the flag is also passed on to every
	 * mergeWorkBook call. setNeedFlush changes it.
	 */
	private boolean needFlush = true;

	/**
	 * Descriptions of reports skipped for exceeding maxExportSize, built from the template and
	 * organization labels; the linked set keeps first-seen order and drops repeats, and
	 * getErrorMsg turns it into one message.
	 */
	private final Set<String> moreThanMaxExportSizeTemplateInfos = new LinkedHashSet<>(16);

	/**
	 * Groups by-organization failures by exception message: each key maps to the "name【number】"
	 * labels of the templates that failed with it. exportByOrg replaces it with an empty map
	 * before its loop, and getErrorMsg prints one label:message entry per label.
	 */
	private Map<String, Set<String>> errorInfoMap = new LinkedHashMap<>(16);


	/**
	 * Entry point for a job built with the request constructor. Steps run in order: register the
	 * timeout, check for cancellation, mark the log EXPORT_ING, zero its queue order and reorder
	 * the queue, run doExecute, then check cancellation again. A cancel ends the log as
	 * EXPORT_CANCEL_END and a timeout as EXPORT_TIMEOUT with a message saying the exported part
	 * can be downloaded and the rest continued; any other exception propagates to the caller.
	 */
	public final void execute() {

		log.info("export start:traceId:"+ RequestContext.get().getTraceId());

		if(reportExportTaskRequest==null){
			return ;
		}
		String errorMessage = "";

		// Log id as a string, the key under which ExportExceptionHelper tracks this job's timeout.
		String exportFileId = reportExportTaskRequest.getExportLogId() + "";
		try {
			log.info("--export setTimeout");
			ExportExceptionHelper.getInstance().setTimeout(exportFileId, this.exportTimeout);
			log.info("--export judgeExportCancel");
			// Checking before the status change lets a job cancelled while queued end as cancelled
			// without first being shown as exporting.
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
			log.info("--export updateExportFileStatus");
			updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_ING.getIndex());
			log.info("--export updateExportLogOrder");
			//更新export_log的num为0
			ExportLogService.getInstance().updateExportLogOrder(reportExportTaskRequest.getExportLogId(),0);

			log.info("--export updateExportLogOrderInQueue");
			ExportLogService.getInstance().updateExportLogOrderInQueue();

			log.info("--export doExecute");
			this.doExecute();

			log.info("--export doExecute end");

			// A cancel that arrives during the upload still ends the job as cancelled, replacing
			// the end status downloadWorkBook may already have written.
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
		} catch (KDEpmExportCancelException exportCancelException) {
			log.info("--export exportCancelException");
			log.error(exportCancelException);
			//更新自定义日志表状态为取消结束
			ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex(),null);
			return;
		} catch (KDEpmExportTimeoutException timeoutException){
			log.info("--export timeoutException");
			log.error(timeoutException);
			errorMessage = ResManager.loadKDString("导出超时，未能全部导出，可下载已导出部分，也可继续导出剩余部分。",
					"ExportLogService_003", "epm-eb-formplugin");
			ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex(),errorMessage);
			return;
		}finally {
			// Runs after the catch blocks' returns too, so error summaries and cache cleanup
			// happen on cancel and timeout as well as on success or an unhandled exception.
			this.afterExecute();
		}
	}

	/**
	 * Throws when a fixed template in the set has no eb_exportinfo row. Dynamic templates
	 * (templatetype 1) are removed from the caller's set first. With no rows at all a generic
	 * message is thrown; otherwise the missing template numbers are named when there are 1 to 10
	 * of them, and the generic message is used above 10. Example: three fixed templates with two
	 * rows found give counts 2 and 3, the unmatched id is collected, and its single number is
	 * named in the error. A null or empty set returns at once.
	 */
	public void checkExportTemplateIsPreview(Set<Long> templateIdSet) {
		if(CollectionUtils.isEmpty(templateIdSet)){
			return ;
		}
		//排除动态模板，不做预览检查
		QFilter qFilter1 = new QFilter("id", "in", templateIdSet);
		qFilter1.and("templatetype","=","1");
		DynamicObjectCollection dynamicTemplateQuery = QueryServiceHelper.query("eb_templateentity", "id", qFilter1.toArray());
		Set<Long> dynamicTemplateIds = new HashSet<>(16);
		for (DynamicObject dynamicObject : dynamicTemplateQuery) {
			dynamicTemplateIds.add(dynamicObject.getLong("id"));
		}

		// Removing the dynamic ids here also shrinks the set the caller passed in.
		templateIdSet.removeIf(dynamicTemplateIds::contains);
		if(CollectionUtils.isNotEmpty(templateIdSet)){
			QFilter qFilter = new QFilter("template", "in", templateIdSet);
			Map<Object, DynamicObject> hasPreViewTemplateInfoMap = BusinessDataServiceHelper.loadFromCache("eb_exportinfo", "template", qFilter.toArray());
			if (hasPreViewTemplateInfoMap.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。", "POIFixReportProcess_03", "epm-eb-formplugin"));
			}
			Map<Long, DynamicObject> hasPreViewTemplateMap = new HashMap<>(16);
			Set<Long> hasNotPreViewTemplateIds = new HashSet<>(16);
			// Only the row count and id count are compared: when they match, every template is
			// taken as having its row, the missing-id set stays empty, the number query below
			// returns nothing and no error is thrown.
			if (hasPreViewTemplateInfoMap.size() != templateIdSet.size()) {
				for (Map.Entry<Object, DynamicObject> entry : hasPreViewTemplateInfoMap.entrySet()) {
					DynamicObject value = entry.getValue();
					hasPreViewTemplateMap.put(value.getLong("template.id"), value);
				}
				for (Long templateId : templateIdSet) {
					DynamicObject dynamicObject = hasPreViewTemplateMap.get(templateId);
					if (dynamicObject == null) {
						hasNotPreViewTemplateIds.add(templateId);
					}
				}
			}
			Set<String> hasNotPreViewTemplateNumbers = new HashSet<>(16);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{new QFilter("id", "in", hasNotPreViewTemplateIds)});
			for (DynamicObject dynamicObject : query) {
				hasNotPreViewTemplateNumbers.add(dynamicObject.getString("number"));
			}
			log.info("exportCommand:hasNotPreViewTemplateNumbers"+ SerializationUtils.toJsonString(hasNotPreViewTemplateNumbers));
			// Between 1 and 10 missing numbers are joined with ";" into the message; an empty set
			// passes both checks.
			if (hasNotPreViewTemplateNumbers.size() <= 10 && hasNotPreViewTemplateNumbers.size() > 0) {
				throw new KDBizException(ResManager.loadResFormat("请前往预算体系-预算模板列表，对模板“%1”进行预览、发布或模板升级后再导出。", "POIFixReportProcess_02", "epm-eb-formplugin",
						String.join(";", hasNotPreViewTemplateNumbers)));
			}
			if (hasNotPreViewTemplateNumbers.size() > 10) {
				throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。", "POIFixReportProcess_03", "epm-eb-formplugin"));
			}
		}
	}

	/**
	 * Reads through formView's page cache rather than the pageCache field; after the request
	 * constructor both are the same cache, which holds the export log id under EXPORTFILE_ID.
	 */
	private String getExportfileId(){
		return this.formView.getPageCache().get(EXPORTFILE_ID);
	}

	/**
	 * Makes sheet names fit the 31-character Excel limit and, unless this is a new batch export,
	 * unique by appending the running index. Blank names are skipped: not renamed, template not
	 * collected, index not advanced. Example: "Sales", "Sales" become "Sales" and "Sales1"; a
	 * duplicate 35-character name at index 12 becomes its first 29 characters plus "12", still 31
	 * characters. Returns the template ids of the named requests and rewrites each request's sheet
	 * name in place.
	 */
	public Set<Long> checkSheetName(ReportExportTaskRequest taskRequest) {
		List<String> sheetNames = new ArrayList<>(16);
		int index = 0;
		Set<Long> templateIdSet = new HashSet<>(16);
		for (ReportExportDataRequest exportDataRequest : taskRequest.getExportDataRequests()) {
			//简单校验一下sheetName
			String sheetName = exportDataRequest.getSheetName();
			String newSheetName;
			if(StringUtils.isBlank(sheetName)){
				continue;
			}
			if (sheetNames.contains(sheetName) && !taskRequest.isNewBatchExport()) {
				// The prefix length is 31 minus the digit count of the index, so the suffixed name
				// stays within 31 characters.
				newSheetName = sheetName.length() > 31 - (index + "").length() ?
						sheetName.substring(0, 31 - (index + "").length()) + index :
						sheetName + index;
			} else {
				if(sheetName.length()>31){
					newSheetName = sheetName.substring(0, 31);
				}else{
					newSheetName = exportDataRequest.getSheetName();
				}
			}
			// Catches names that collide only after truncation, e.g. two 40-character names
			// sharing their first 31 characters; the second gets a one-character-shorter prefix
			// plus the index.
			if (sheetNames.contains(newSheetName) && !taskRequest.isNewBatchExport()) {
				newSheetName = newSheetName.length() > 31 - (index + "").length() ?
						newSheetName.substring(0, 31 - (index + "").length()) + index :
						newSheetName + index;
			}
			exportDataRequest.setSheetName(newSheetName);
			sheetNames.add(newSheetName);
			templateIdSet.add(exportDataRequest.getTemplateId());
			index++;
		}
		return templateIdSet;
	}


	/**
	 * Writes the current request's organization, template, process type and process ids into the
	 * shared page cache. Each request overwrites the previous values, so the uploads that later
	 * read current_rpt_type see the last processed report's process type.
	 */
	private void cacheContextParam(ReportExportDataRequest request) {
		this.pageCache.put("current_org", request.getEntityId() + "");
		this.pageCache.put("current_rpt", request.getTemplateId() + "");
		this.pageCache.put("current_rpt_type", request.getProcessType().getNumber());
		this.pageCache.put("current_processid", request.getReportProcessId() +"");
		this.pageCache.put("current_report_id", request.getProcessId() +"");
	}

	/**
	 * Builds the report plugin for one request and runs it to fill the spread container. It throws
	 * when the organization is not in the request's entity view, picks POIFixReportProcess when
	 * the template type equals the EBFIX number and POIDynamicReportProcess otherwise, then sets
	 * ids, template, default page-dimension members, current organization and filters. Filters are
	 * set before afterCreateNewData(null) is called and hidden only after it returns.
	 * isRefreshData false is how doExportRequest builds its second, data-free plugin.
	 */
	private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel,
												  IModelCacheHelper modelCacheHelper, POISpreadContainer spreadContainer,
												  boolean isRefreshData) {
		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
					request.getEntityViewId(),   //从orgView换成entityView
					request.getEntityId());
		if(null==orgMember){
			throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。",
					"","epm-eb-formplugin",
					request.getEntityViewId(),
					request.getEntityId()));
		}

		boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
		// Only this step checks for a null container; the later steps use the plugin's container
		// without a check.
		if (spreadContainer != null) {
			spreadContainer.setCurrentSheet(request.getSheetName());
		}
		AbstractReportPlugin abstractReportPlugin;

		Long exportLogId = reportExportTaskRequest.getExportLogId();
		if (isFixReport) {
			abstractReportPlugin = new POIFixReportProcess(exportLogId, spreadContainer, isRefreshData,request,this.maxExportSize);
		} else {
			abstractReportPlugin = new POIDynamicReportProcess(exportLogId, spreadContainer, request.getSheetName(), isRefreshData,this.maxExportSize);
		}
		abstractReportPlugin.setView(this.formView);
		abstractReportPlugin.initialize();
		abstractReportPlugin.setProcessId(request.getProcessId());
		abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
		abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
		abstractReportPlugin.setTemplateModel(templateModel);

		//按默认维度成员设置模板的页面维
		templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(),templateModel,
				modelCacheHelper);
		Map<String, Long> dimensionView = templateModel.getDimensionView();
		// The template's dimension view map is changed in place so the Entity dimension resolves
		// in the request's entity view when the default member ids are computed.
		dimensionView.put(SysDimensionEnum.Entity.getNumber(),request.getEntityViewId());
		abstractReportPlugin.setDefaultDimMember(
				ReportExportHelper.getInstance().getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(),
						modelCacheHelper,dimensionView));

		abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
		abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
		abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");

		((POISpreadContainer)abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
		// Both entries sit in the page cache shared by the whole job and are overwritten for each
		// report before afterCreateNewData runs.
		this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));

		this.getPageCache().put("CURRENT_PERIOD", request.getPeriodId() + "");

		//过滤维度信息
		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())) {
			if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
				abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
			} else {
				//默认过滤
				Map<String,List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(null, modelCacheHelper, orgMember.getNumber(),templateModel, this.getPageCache(),request.getProcessId(),request.getEntityViewId());
				if (MapUtils.isNotEmpty(filterMember)) {
					List<Map<String,List<MemberCondition>>> list=new ArrayList<>(16);
					list.add(filterMember);
					abstractReportPlugin.setFilterMemberMap(list);
					// Writing the default filter back into the request lets handleFilterHidden
					// below and the isIncludeFilter test in doExportRequest see it, and a second
					// plugin built for the same request then takes the explicit-list branch
					// instead of recomputing the default.
					request.setFilterMemberList(list);
				}
			}
		}
		// Unlike the filter check, the system current-variable members are set for data and
		// template export regardless of isExportData.
		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE) {
			//系统当前变量成员
			abstractReportPlugin.setSysCurVarMemberMap(request.getSysCurVarMember());
		}
		//处理缓存、上下文
		abstractReportPlugin.afterCreateNewData(null);


		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())) {
			//处理筛选模式的隐藏
			abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
		}

		return abstractReportPlugin;
	}


	/**
	 * Cached once per command: the first non-empty model id creates it, and later calls return the
	 * same helper whatever model id they pass.
	 */
	private IModelCacheHelper modelCacheHelper = null;
	/**
	 * Period, data type and version ids shared by all requests of the job; writeToWorkbookV2 fills
	 * them from the first report process it finds and writes them into every request.
	 */
	private Long periodId = 0L;
	private Long dataTypeId = 0L;
	private Long versionId = 0L;
	/**
	 * An empty model id returns whatever helper is cached, which is null if none was created yet.
	 */
	private IModelCacheHelper getModelCacheHelper(Long modelId){
		if(IDUtils.isEmptyLong(modelId)){
			//模型为空时沿用已缓存的helper
			return this.modelCacheHelper;
		}
		if (this.modelCacheHelper == null){
			this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		return this.modelCacheHelper;
	}

	/**
	 * Dispatches on the export type of the first data request, which stands for the whole task.
	 * By-organization export goes to exportByOrg; every other type fixes sheet names, checks
	 * templates were previewed, builds the workbooks and uploads them. An empty result removes the
	 * job from the model's job cache and throws the no-report message. One workbook outside new
	 * batch export is uploaded as a single file; otherwise a zip is uploaded, named zipName for
	 * new batch export and fileName otherwise.
	 */
	public void doExecute() {
		log.info("exportCommand:traceId:"+ RequestContext.get().getTraceId()+" reqTraceId:"+reqTraceId);

		if(this.reportExportTaskRequest==null || CollectionUtils.isEmpty(this.reportExportTaskRequest.getExportDataRequests())){
			if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
		}
		ReportExportDataRequest request = this.reportExportTaskRequest.getExportDataRequests().get(0);
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();

		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
			//按组织导出
			this.exportByOrg(request, this.reportExportTaskRequest);
		} else {
			//按组、人、流程导出等
			//先检查导出模板范围
			Set<Long> templateIdSet = this.checkSheetName(this.reportExportTaskRequest);
			this.checkExportTemplateIsPreview(templateIdSet);
			String fileName = request.getFileName();
			// A blank zip name falls back to the file name.
			String zipName = StringUtils.isNotBlank(request.getZipName()) ? request.getZipName() : fileName;
			boolean isNewBatchExport = this.reportExportTaskRequest.isNewBatchExport();
			Map<String, Workbook> workbookList = writeToWorkbookV1(POIExportCallerEnum.REPORT);
			if (workbookList == null || workbookList.isEmpty()) {
				//没有可导出的工作簿时抛导出异常
				if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
					ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
				}
				throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
			}
			//重置一下超时时间，因为上面生成workBook可能会用时较久
			ExportExceptionHelper.getInstance().setTimeout(String.valueOf(this.reportExportTaskRequest.getExportLogId()), 1800);
			//清除线程中断标志，后面还要继续导出
			Thread.interrupted();
			//多个workbook，进行压缩下载
			if (workbookList.size() == 1 && !isNewBatchExport) {
				//如果只有一个工作簿并且不是新导出
				this.downloadWorkBook(workbookList.values().iterator().next(), fileName);
			} else {
				this.zipDownloadWorkBook(workbookList, isNewBatchExport ? zipName : fileName);
			}
			workbookList.clear();
			ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
		}
	}

	/**
	 * Turns one organization into data requests, one per report process of that organization, so
	 * the general workbook code can export it as one task. Report processes are fetched for the
	 * scheme, period, data type, version, organization and template set, then sorted for export. A
	 * template whose dimension members cannot be resolved is recorded in errorInfoMap and skipped.
	 * When any request is built, the task's list is replaced by them and the sheet-name and
	 * preview checks run on this organization alone; an empty list is returned as is.
	 */
	private List<ReportExportDataRequest> initReportExportDataRequestByOrg(Member exportOrg, ReportExportDataRequest request, ReportExportTaskRequest taskRequest, Map<String, Long> defaultDimensionNumberIdMap, Set<Long> exportByOrgTemplateIdSet) {
		//按组织导出，要把组织下的报表抽象成关联一个组织的 ReportExportDataRequest 这样一个组织生成一个工作簿，方便与上一个保持方法尽量复用
		Long modelId = request.getModelId();
		Long entityViewId = request.getEntityViewId();
		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		List<ReportProcess> currentEntityAllReportProcess = reportPreparationListHelper.getCurrentEntityAllReportProcess(
				modelId, request.getPeriodId(), request.getDataTypeId(), request.getVersionId(), this.getModelCacheHelper(modelId), entityViewId
				, request.getSchemeId(), exportOrg.getId(), exportByOrgTemplateIdSet);
		if (CollectionUtils.isEmpty(currentEntityAllReportProcess)) {
			//防止空
			return Collections.emptyList();
		}
		//排序
		ReportSchemeTemplateSortService.getInstance().sortTemplateForExport(currentEntityAllReportProcess, exportByOrgTemplateIdSet, request.getReportProcessId());
		List<ReportExportDataRequest> orgExportRequests = new ArrayList<>(16);
		//生成每一个ReportProcess对应的导出请求并进行校验
		Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);//用于加速处理
		for (ReportProcess entityAllReportProcess : currentEntityAllReportProcess) {
			// Checked per report process, so a cancel stops the organization before its remaining
			// dimension lookups.
			ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
			Long templateId = entityAllReportProcess.getTemplateId();
			Map<String, String> dimMemberNumberMap;
			try {
				//获取报表的维度成员编码
				dimMemberNumberMap = ReportExportHelper.getInstance().getDimMemberNumberMap(this.formView, allPageDimMemberMap, defaultDimensionNumberIdMap, modelId, request.getPeriodId(), request.getProcessType(), request.getReportProcessId(), entityAllReportProcess.getId(), templateId, exportOrg.getId(), exportOrg.getNumber(), entityViewId,null);
			} catch (KDBizException e) {
				log.error(e);
				DynamicObject dynamicObject = templateInfoMap.get(templateId);
				if (dynamicObject != null) {
					String number = dynamicObject.getString("number");
					String name = dynamicObject.getString("name");
					// Templates that fail with the same message share one key, so the summary
					// lists them together.
					Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
					strings.add(name + "【" + number + "】");
				} else {
					log.error("dynamicObject is null.templateId=" + templateId);
				}
				continue;
			}

			ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest();
			reportExportDataRequest.setModelId(modelId);
			reportExportDataRequest.setProcessType(request.getProcessType());
			//具体报表的业务流程id
			reportExportDataRequest.setProcessId(entityAllReportProcess.getId());
			reportExportDataRequest.setReportProcessId(request.getReportProcessId());
			reportExportDataRequest.setDefaultDimMemberMap(dimMemberNumberMap);
			reportExportDataRequest.setExportTypeEnum(request.getExportTypeEnum());
			reportExportDataRequest.setExportData(request.isExportData());
			reportExportDataRequest.setEntityViewId(request.getEntityViewId());
			//当前组织
			reportExportDataRequest.setEntityId(exportOrg.getId());
			reportExportDataRequest.setTemplateId(templateId);
			// Without a loaded template row the sheet is named by the template id as text, e.g.
			// "1234".
			reportExportDataRequest.setSheetName(templateInfoMap.get(templateId) == null ? "" + templateId : templateInfoMap.get(templateId).getString("name"));
			orgExportRequests.add(reportExportDataRequest);
		}
		if (orgExportRequests.isEmpty()) {
			return orgExportRequests;
		}
		//本质上“单个组织”导出的请求，所以校验和限制也一样
		taskRequest.getExportDataRequests().clear();
		taskRequest.getExportDataRequests().addAll(orgExportRequests);
		Set<Long> templateIdSet = this.checkSheetName(taskRequest);
		this.checkExportTemplateIsPreview(templateIdSet);
		return orgExportRequests;
	}

	/**
	 * Exports each organization in the chosen range into its own files and uploads them together
	 * as one zip named after the request file name. The template list fills templateInfoMap first,
	 * because its key set filters the report processes of every organization and its names become
	 * sheet names. A cancel stops the loop but still zips the organizations already done; a
	 * timeout propagates to execute. If no organization produced a file, the job cache entry is
	 * removed and the no-report message is thrown.
	 */
	private void exportByOrg(ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
		if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
			//非按组织导出直接返回
			return;
		}
		// Step1: 获取导出组织范围和模板
		List<Member> exportEntityList = this.getExportEntityList(request, taskRequest);
		this.getExportTemplateList(request, taskRequest);
		Set<Long> exportByOrgTemplateIdSet = this.templateInfoMap.keySet();
		//存放默认维度信息
		Map<String,Long> defaultDimensionNumberIdMap = new HashMap<>(16);
		defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(),request.getDataTypeId());
		defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(),request.getVersionId());
		defaultDimensionNumberIdMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),request.getPeriodId());

		// Example: 4 organizations give a ratio of 0.25, so each fills a quarter of the progress
		// bar. With no organizations the loop never runs and the empty-url branch below throws.
		this.ratio = 1.0D / exportEntityList.size();
		List<String> fileUrls = new ArrayList<>(exportEntityList.size());
		//按组织循环进行导出
		try {
			this.errorInfoMap = new LinkedHashMap<>(16);
			for (Member member : exportEntityList) {
				//组成ReportExportDataRequest
				List<String> urlList = this.doOrgExport(member, request, taskRequest, exportByOrgTemplateIdSet, defaultDimensionNumberIdMap,true);
				if (CollectionUtils.isEmpty(urlList)) {
					continue;
				}
				fileUrls.addAll(urlList);
				//更新旧的值
				this.preExportProgress = this.currentExportProgress;
				this.currentExportProgress = 0.0D;
				// A zero sleep lets other threads run between organizations; an interrupt caught
				// here is ignored.
				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
		}catch (KDEpmExportCancelException exportCancelException){
			log.error(exportCancelException);
		}catch (KDEpmExportTimeoutException timeoutException){
			throw timeoutException;
		}

		// 清除线程中断标志，再上传文件和更新导出日志状态
		Thread.interrupted();

		//以压缩包的形式下载导出文件
		if (CollectionUtils.isNotEmpty(fileUrls)) {
			// The zip upload writes the final status itself and only logs failures, unlike the
			// single-workbook upload which rethrows.
			downloadWorkBook(fileUrls, request.getFileName());
			ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
		} else {
			//所有组织都没有可导出的报表时才报空
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
		}
	}


	/**
	 * Exports one organization: checks for cancellation, builds its requests, writes them into
	 * workbooks and uploads each workbook as a temporary file named after the organization's
	 * number and name joined by "_". Returns the non-blank urls, or an empty list when the
	 * organization has no reports or no workbook was produced. needProgress is passed on to
	 * writeToWorkbookV2.
	 */
	public List<String> doOrgExport(Member exportOrg, ReportExportDataRequest request, ReportExportTaskRequest taskRequest, Set<Long> exportByOrgTemplateIdSet, Map<String, Long> defaultDimensionNumberIdMap,boolean needProgress) {
		ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
		//生成初始化的默认业务流程
		List<ReportExportDataRequest> orgExportRequests = this.initReportExportDataRequestByOrg(exportOrg, request, taskRequest, defaultDimensionNumberIdMap, exportByOrgTemplateIdSet);
		if (CollectionUtils.isEmpty(orgExportRequests)) {
			return Collections.emptyList();
		}
		//写入workBook
		taskRequest.getExportDataRequests().clear();
		//重新装配
		taskRequest.getExportDataRequests().addAll(orgExportRequests);
		final Stopwatch stopwatch = Stopwatch.createStarted();
		//保存到cache
		Map<String, Workbook> workBooks = this.writeToWorkbookV2(taskRequest, POIExportCallerEnum.REPORT,needProgress);
		log.info("---exportByOrg export entity:{} workbooks size:{} cost:{}s",exportOrg.getNumber(),workBooks==null?0:workBooks.size(),stopwatch.elapsed(TimeUnit.SECONDS));
		if (workBooks == null || workBooks.isEmpty()) {
			return Collections.emptyList();
		}
		stopwatch.reset();
		List<String> fileUrls = new ArrayList<>(workBooks.size());
		for (Workbook workBook : workBooks.values()) {
			// uploadTempFileCache closes each workbook, so the map's workbooks cannot be reused
			// after this loop.
			String url = this.uploadTempFileCache(workBook, exportOrg.getNumber() + "_" + exportOrg.getName());
			if(StringUtils.isNotBlank(url)){
				fileUrls.add(url);
			}
		}
		log.info("---exportByOrg uploadTempFileCache entity:{} cost:{}s",exportOrg.getNumber(),stopwatch.elapsed(TimeUnit.SECONDS));
		return fileUrls;
	}

	/**
	 * Requires at least one template id in the request; otherwise the job is removed from the
	 * model's job cache and the no-report message is thrown. Loaded rows are added to
	 * templateInfoMap, which is not cleared first, and that same map is returned; ids with no
	 * template row are simply absent from it.
	 */
	public Map<Long, DynamicObject> getExportTemplateList(ReportExportDataRequest request,
														  ReportExportTaskRequest taskRequest) {
		Set<Long> exportByOrgTemplateIdSet = request.getExportByOrgTemplateIdSet();
		if (CollectionUtils.isEmpty(exportByOrgTemplateIdSet)) {
			//按组织导出要有指定的模板
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
		}
		//templateInfoMap 在其他地方也会用到
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name, number",
				new QFilter[]{new QFilter("id", "in", exportByOrgTemplateIdSet)});
		for (DynamicObject dynamicObject : query) {
			this.templateInfoMap.put(dynamicObject.getLong("id"), dynamicObject);
		}
		return this.templateInfoMap;
	}

	/**
	 * Resolves the selected organization, expands it by the index of the chosen RangeEnum and
	 * keeps only members present in the entity tree of the scheme and data set, in range order. A
	 * missing organization, an empty range or an empty tree throws; more organizations than
	 * maxExportEntity throws with the limit in the message. Example: 300 in range with 256 of them
	 * in the tree and the default limit of 255 gives the error.
	 */
	public List<Member> getExportEntityList(ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {
		Long modelId = request.getModelId();
		Long entityViewId = request.getEntityViewId();
		Long entityId = request.getEntityId();
		RangeEnum exportByOrgRange = request.getExportByOrgRange();
		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		// 选中的导出组织节点
		Member exportOrg = this.getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
		if (exportOrg == null) {
			throw new KDBizException(ResManager.loadKDString("导出的组织不存在。", "POIExportCommand_004", "epm-eb-formplugin"));
		}
		log.info("exportByOrg entity:{} range:{}-{}",exportOrg.getNumber(),exportByOrgRange.getNumber(),exportByOrgRange.getIndex());

		//按导出范围取出所有对应组织
		List<Member> exportOrgRange = this.getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, exportOrg.getNumber(), exportByOrgRange.getIndex());
		if (CollectionUtils.isEmpty(exportOrgRange)) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
		}
		Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, request.getSchemeId(), request.getDataSetId(), entityViewId);
		if (CollectionUtils.isEmpty(entityTreeIdSet)) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
		}
		List<Member> exportEntityList = exportOrgRange.stream().filter(t -> entityTreeIdSet.contains(t.getId())).collect(Collectors.toList());
		int totalEntitySize = exportEntityList.size();
		if (totalEntitySize > this.maxExportEntity) {
			throw new KDBizException(ResManager.loadResFormat("导出数量超过了最大数量%1限制，请减少导出组织数。",
					"POIExportCommand_010",
					"epm-eb-formplugin",
					this.maxExportEntity));
		}
		return exportEntityList;
	}

	/**
	 * Exports the stored task with progress reporting on.
	 */
	public Map<String, Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {
		return writeToWorkbookV2(reportExportTaskRequest,caller,true);
	}

	/**
	 * Renders every data request of the task and merges the results into SXSSF workbooks. Outside
	 * new batch export all reports go into one base workbook, stored under the first request's
	 * file name; in new batch export each distinct request file name gets its own workbook and its
	 * own other-sheet workbook. A timeout in a batch or continue export keeps the built workbooks
	 * and records the remaining requests for a later continue; elsewhere it is rethrown. A cancel
	 * returns what was built so far. The map keeps insertion order, so files follow request order.
	 */
	public Map<String, Workbook> writeToWorkbookV2(ReportExportTaskRequest taskRequest, POIExportCallerEnum caller,boolean needProgress) {
		LinkedHashMap<String, Workbook> workbookList = new LinkedHashMap<>(16);
		if (taskRequest == null || CollectionUtils.isEmpty(taskRequest.getExportDataRequests())) {
			return Collections.emptyMap();
		}
		SpreadUtils.SetLicenseKey(true);
		ReportExportDataRequest reportExportDataRequest = taskRequest.getExportDataRequests().get(0);
		Long modelId = reportExportDataRequest.getModelId();
		String fileName = reportExportDataRequest.getFileName();
		ReportExportTypeEnum exportTypeEnum = reportExportDataRequest.getExportTypeEnum();
		log.info("exportCommand:modelId:"+modelId);

		ExportTemplateHelper exportTemplateHelper = null;
		//按sheet记录列数，合并工作簿时使用
		Map<String,AtomicInteger> sheetColCountMap = new HashMap<>(128);
		//新版批量导出按文件记录其他sheet页（数据源）
		Map<String, Workbook> otherSheetWorkBooks = new HashMap<>(16);

		int requestIndex = 0;
		Workbook baseWorkBook = null;
		String workbookType = "";
		// The limit is on the number of requests and is checked before any work: with the default
		// 255, a 256-request task throws at once.
		int totalSize = taskRequest.getExportDataRequests().size();
		if (totalSize > this.maxExportSheet) {
			throw new KDBizException(ResManager.loadResFormat("导出数量超过了最大数量%1限制，请减少导出报表数。",
					"POIExportCommand_009",
					"epm-eb-formplugin",
					this.maxExportSheet));
		}
		try {
			for (ReportExportDataRequest request : taskRequest.getExportDataRequests()) {
				try {
					requestIndex++;

					//期间、数据类型、版本为空时从业务流程中读取
					if(IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) | IDUtils.isEmptyLong(versionId)){
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "period, datatype, version", new QFilter[]{new QFilter("id", "=", request.getProcessId())});
						if(dynamicObject!=null){
							periodId = dynamicObject.getLong("period");
							dataTypeId = dynamicObject.getLong("datatype");
							versionId = dynamicObject.getLong("version");
						}

					}
					request.setPeriodId(periodId);
					request.setDataTypeId(dataTypeId);
					request.setVersionId(versionId);
					ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());


					// Each request gets a new container; the ExportTemplateHelper created for the
					// first request is reused and only pointed at the new container.
					POISpreadContainer spreadContainer = new POISpreadContainer(taskRequest.getExportLogId(), fileName, false);
					//工作簿容器初始化
					if (exportTemplateHelper == null) {
						exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
					} else {
						exportTemplateHelper.setPoiSpreadContainer(spreadContainer);
					}
					// Task sequence is the 1-based index of the request in the task.
					exportTemplateHelper.setTaskSeq(requestIndex);
					// New batch export keeps one other-sheet workbook per output file; it is
					// handed to the helper before the request and stored back after it.
					if (taskRequest.isNewBatchExport()) {
						exportTemplateHelper.setOtherSheetWorkBook(otherSheetWorkBooks.get(request.getFileName()));
					}

					DoExportRequestReturn requestReturn = this.doExportRequest(request, taskRequest, getModelCacheHelper(modelId), exportTemplateHelper, spreadContainer, caller);
					if (taskRequest.isNewBatchExport() && exportTemplateHelper.getOtherSheetWorkBook() != null) {
						otherSheetWorkBooks.put(request.getFileName(), exportTemplateHelper.getOtherSheetWorkBook());
					}

					// A null result means the report exceeded the cell limit or produced no
					// workbook or sheet; the index has already advanced, so the next progress
					// value includes it, but successCounter does not count it.
					if(requestReturn == null){
						continue;
					}
					//获取sheet的workbook
					Workbook workbook = requestReturn.getWorkbook();
					workbookType = requestReturn.getRequestType();
					int totalCellSize = requestReturn.getTotalCellSize();

					boolean needMerge = true;
					if(taskRequest.isNewBatchExport() ){
						baseWorkBook = workbookList.get(request.getFileName());
					}
					// Example: with two requests, a first report of 50000 cells has its own
					// workbook wrapped and is not merged, and the second is merged into it; a
					// first report of 200000 cells gets an empty streaming workbook and is merged
					// like the rest. A single-request task wraps its workbook whatever its size.
					// Outside new batch export the base workbook is chosen once, by the first
					// non-null result.
					if(baseWorkBook == null){
						if(totalCellSize>100000 && totalSize!=1){
							// The two flags after the row window are compressTmpFiles and
							// useSharedStringsTable, both true.
							baseWorkBook = new SXSSFWorkbook(null, needFlush ? 100 : 100000, true, true);
						}else{
							baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, needFlush ? 100 : 100000, true, true);
							needMerge = false;
						}
					}
					if (taskRequest.isNewBatchExport() && !workbookList.containsKey(request.getFileName())) {
						//workbook放到map里
						workbookList.put(request.getFileName(), baseWorkBook);
					}

					// Offsets passed to mergeWorkBook: 2 rows when includePageDim wrote its two
					// header rows (data export with page dimensions, or by-organization export),
					// and for template export the helper's row offset with one column.
					if (needMerge) {
						int colOffset = 0;
						int rowOffset = 0;
						//处理维度信息
						if ((ReportExportTypeEnum.EXPORT_DATA == request.getExportTypeEnum() && request.getIncludePageDim())
								|| ReportExportTypeEnum.EXPORT_BY_ORG == request.getExportTypeEnum()) {
							rowOffset = 2;
						} else if (ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
							//导出模板时计算行列偏移
							ITemplateModel templateModel = ExportHelper.buildTemplateModel(request.getTemplateId(), this.getPageCache(), request.getEntityViewId(), true);
							rowOffset = exportTemplateHelper.getTemplateRowOffset(templateModel);
							colOffset = 1;
						}
						POISheetMergeHelper.mergeWorkBook(needFlush, baseWorkBook, workbook, workbookType, taskRequest.getExportLogId(), colOffset, rowOffset, sheetColCountMap);

					}

					// successCounter counts only reports merged with progress on; afterExecute
					// takes zero as the sign that nothing was exported.
					if (needProgress) {
						successCounter.incrementAndGet();
						this.updateExportFileProgress(this.getExportfileId(), this.getRatio(requestIndex, totalSize));
					}
					// Dropping both references lets the per-report workbook be collected once
					// merged; a wrapped workbook stays reachable through the base workbook.
					spreadContainer.setWorkbook(null);
					requestReturn.setWorkbook(null);
				} catch (KDBizException timeoutException) {
					if (!isTimeoutException(timeoutException)) {
						throw timeoutException;
					}
					log.info("---export writeToWorkbookV2 timeoutException, isNewBatchExport={}, continueExport={}",
							taskRequest.isNewBatchExport(), taskRequest.isContinueExport());
					log.error(timeoutException);
					if (!taskRequest.isNewBatchExport() && !taskRequest.isContinueExport()) {
						throw timeoutException;
					}
					//记录剩余未导出的请求，供继续导出
					List<ReportExportDataRequest> remainingRequests = new ArrayList<>(taskRequest.getExportDataRequests()
							.subList(requestIndex - 1, taskRequest.getExportDataRequests().size()));
					taskRequest.setExportDataRequests(remainingRequests);
					log.info("---export writeToWorkbookV2 remainingRequests size={}", remainingRequests.size());
					timeoutOccurred = true;
					// The original total is recorded only on the first timeout, so a continued run
					// still reports against the first task size.
					if (taskRequest.getTotalOriginalCount() == 0) {
						taskRequest.setTotalOriginalCount(totalSize);
					}
					taskRequest.setAlreadyCompletedCount(taskRequest.getAlreadyCompletedCount() + requestIndex - 1);
					String currentExportFileId = this.getExportfileId();
					ExportLogService.getInstance().updateExportTimeoutStatus(currentExportFileId, null, taskRequest);
					// Leaving the loop keeps the workbooks built so far; the finally block still
					// merges and registers them.
					break;
				}

				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			// Continue-export parameters are cleared only when every request finished without a
			// timeout.
			if(!timeoutOccurred) {
				clearContinueExportParamsOnSuccess();
			}
			return workbookList;
		} catch (KDEpmExportCancelException exportCancelException) {
			log.info("---export writeToWorkbookV1 exportCancelException");
			log.error(exportCancelException);
			return workbookList;
		} finally {
			//多张报表导出模板时合并其他sheet页
			if (totalSize > 1 && ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum) {
				if (taskRequest.isNewBatchExport()) {
					for (Map.Entry<String, Workbook> otherSheetWorkBook : otherSheetWorkBooks.entrySet()) {
						POISheetMergeHelper.mergeWorkBook(needFlush, workbookList.get(otherSheetWorkBook.getKey()), otherSheetWorkBook.getValue(), workbookType, null, 0, 0, sheetColCountMap);
					}
				} else {
					POISheetMergeHelper.mergeWorkBook(needFlush, baseWorkBook, exportTemplateHelper.getOtherSheetWorkBook(), workbookType, null, 0, 0, sheetColCountMap);
				}
			}

			//兼容旧版本的单个工作簿的也填写其名称
			if (!taskRequest.isNewBatchExport() && baseWorkBook != null) {
				workbookList.put(fileName, baseWorkBook);
			}
		}
	}


	/**
	 * Result of rendering one report: the report workbook to merge, the helper's other-sheet
	 * workbook, the type string passed to mergeWorkBook ("dynamic" or "fix"), and the total cell
	 * count that decides in writeToWorkbookV2 whether the report's own workbook is wrapped or
	 * merged into a fresh one.
	 */
	public static class DoExportRequestReturn{
		private Workbook workbook;
		private Workbook otherWorkbook;
		private String requestType;
		private int totalCellSize;

		public DoExportRequestReturn() {
		}

		public Workbook getWorkbook() {
			return workbook;
		}

		public void setWorkbook(Workbook workbook) {
			this.workbook = workbook;
		}

		public Workbook getOtherWorkbook() {
			return otherWorkbook;
		}

		public void setOtherWorkbook(Workbook otherWorkbook) {
			this.otherWorkbook = otherWorkbook;
		}

		public String getRequestType() {
			return requestType;
		}

		public void setRequestType(String requestType) {
			this.requestType = requestType;
		}

		public int getTotalCellSize() {
			return totalCellSize;
		}

		public void setTotalCellSize(int totalCellSize) {
			this.totalCellSize = totalCellSize;
		}
	}

	/**
	 * Renders one report into its own workbook and prepares it for merging. Data and
	 * by-organization exports refresh data; template export does so only when isExportData is set.
	 * Over-size reports are recorded and give null, as does a plugin that produced no workbook or
	 * sheet. Data exports then adjust empty rows and columns, member display, merged cells and
	 * page-dimension rows; template exports hand the sheet to ExportTemplateHelper. Finally the
	 * first sheet is renamed and unprotected, and the plugin's spread data is cleared while its
	 * cells are counted.
	 */
	public DoExportRequestReturn doExportRequest(ReportExportDataRequest request,
												ReportExportTaskRequest taskRequest,
												 IModelCacheHelper modelCacheHelper,
												 ExportTemplateHelper exportTemplateHelper,
												 POISpreadContainer spreadContainer,
												 POIExportCallerEnum caller) {
		log.info("---begin export doExportRequest");
		DoExportRequestReturn result = new DoExportRequestReturn();

		AbstractReportPlugin abstractReportPlugin;
		//生成单独的没有刷新数据的报表，用判断标记
		IEbSpreadManager noRefreshDataSpreadManager = null;
		//缓存上下文参数
		this.cacheContextParam(request);
		long modelId = request.getModelId();
		ITemplateModel templateModel = ExportHelper.buildTemplateModel(request.getTemplateId(), this.getPageCache(), request.getEntityViewId(), true);

		templateModel.setModelId(modelId);
		//获取导出工作簿,过程中可能有转换为多个sheet
		ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
		// A data unit on the request overrides the template's own.
		if (request.getDataUnit() != null) {
			templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
		}
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
		// 使用报表模板导出无需再继续获取数据
		boolean isRefreshData;
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
			isRefreshData = true;
		} else {
			isRefreshData = request.isExportData();
		}
		// Fresh maps give each report empty enum and style lookups on the container.
		spreadContainer.setTemplateType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
		spreadContainer.setHasRebuild(false);
		spreadContainer.setNewCellStyleMap(new HashMap<>(16));
		spreadContainer.setEnumRowMap(new HashMap<>(16));
		spreadContainer.setEnumColMap(new HashMap<>(16));
		spreadContainer.setEnumF7RowMap(new HashMap<>(16));
		spreadContainer.setEnumF7ColMap(new HashMap<>(16));
		spreadContainer.setCurrentCellEnumItems(new ArrayList<>(16));

		try {
			log.info("export initReportPlugin begin.");
			// The move count is removed before the plugin runs, so the value read after it cannot
			// be left over from an earlier report.
			this.getPageCache().remove("TEMPLATE_MOVE_ROW_COUNT");
			abstractReportPlugin = this.initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, isRefreshData);
		} catch (KDEpmExportMaxException e) {
			// 超过最大导出量的报表记录下来后跳过
			log.error(e);
			log.error("report {} more than max export size.",request.getReportProcessId());
			// The organization part is added only when the member is found; getErrorMsg later
			// lists the description together with the cell limit.
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
			String reportInfo = getTemplateTip() + templateModel.getTemplateBaseInfo().getNumber() + " " + templateModel.getTemplateBaseInfo().getName();
			if (member != null) {
				reportInfo += "，" + getOrgTip() + member.getNumber() + " " + member.getName() + " ";
			}
			this.moreThanMaxExportSizeTemplateInfos.add(reportInfo);
			return null;
		}

		Workbook workbook = spreadContainer.getWorkbook();
		if (workbook == null || spreadContainer.getSheet() == null) {
			return null;
		}

		// The sheet is found by the request's sheet name before sheet 0 is renamed below.
		Sheet sheet = workbook.getSheet(request.getSheetName());
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
			if (abstractReportPlugin instanceof POIDynamicReportProcess) {
				//仅使用动态模板
				setIsShowEmptyRowAndCol(abstractReportPlugin, spreadContainer, request);
			}
			//处理维度信息的填充
			setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
			Boolean includePageDim = request.getIncludePageDim();
			Boolean divideCell = request.getDivideCell();
			// The Boolean flags are unboxed here and in the page-dimension test, so the request
			// must carry values for both.
			if (divideCell) {
				divideCell(workbook, request.getSheetName(), request.isRemoveRange());
			}
			// By-organization export gets page-dimension rows regardless of the flag, matching the
			// 2-row offset used when merging.
			if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
				includePageDim(workbook, request.getSheetName(), templateModel, templateModel.getPagemembentry(), request.getEntityViewId(), modelCacheHelper, abstractReportPlugin, exportTemplateHelper);
			}

		} else {
			// Template export counts as filtered when two or more filter maps exist, or a single
			// map has more than one key including templateFilter. Example: [{templateFilter,
			// Account}] is filtered; [{templateFilter}] is not.
			boolean isIncludeFilter=false;
			if(CollectionUtils.isNotEmpty(request.getFilterMemberList())){
				List<Map<String, List<MemberCondition>>> filterMemberList = request.getFilterMemberList();
				if (filterMemberList.size() >= 2) {
					isIncludeFilter=true;
				}else if(filterMemberList.size()==1){
					Map<String, List<MemberCondition>> stringListMap = filterMemberList.get(0);
					if (stringListMap.size()>1 && stringListMap.containsKey("templateFilter")) {
						isIncludeFilter=true;
					}
				}
			}

			String moveCountStr = this.getPageCache().get("TEMPLATE_MOVE_ROW_COUNT");
			// A blank value means no rows moved.
			int rowMoveCount = StringUtils.isBlank(moveCountStr) ? 0 : Integer.parseInt(moveCountStr);

			AbstractReportPlugin noRefreshDataAbstractReportPlugin = null;
			// With data, a second plugin builds the same template without data on its own
			// container, giving ExportTemplateHelper an unrefreshed layout beside the filled one.
			// Each manager is shifted exactly once: the filled one here and the layout one below;
			// without data both names refer to one manager, shifted once below.
			if (request.isExportData()) {
				//生成单独的没有刷新数据的报表
				noRefreshDataAbstractReportPlugin = this.initReportPlugin(request, templateModel, modelCacheHelper, new POISpreadContainer(), false);
				//设置维度名称和编码信息
				if (abstractReportPlugin instanceof POIDynamicReportProcess && isIncludeFilter) {
					setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
				}
				noRefreshDataSpreadManager = noRefreshDataAbstractReportPlugin.getSpreadManager();
				this.resetManagerAreaRange(abstractReportPlugin.getSpreadManager(), rowMoveCount);
			} else {
				noRefreshDataSpreadManager = abstractReportPlugin.getSpreadManager();
			}

			//按错行数同步noRefreshDataSpreadManager的区域范围
			this.resetManagerAreaRange(noRefreshDataSpreadManager, rowMoveCount);

			// With a single report, the report's own workbook doubles as the other-sheet workbook,
			// so no extra workbook is created.
			if (taskRequest.getExportDataRequests().size() == 1) {
				//只有一个sheet就不用新生成一个sheet页了
				exportTemplateHelper.setOtherSheetWorkBook(workbook);
			}
			exportTemplateHelper.handleExportTemplateWorkbook(sheet, templateModel, noRefreshDataSpreadManager, abstractReportPlugin, noRefreshDataAbstractReportPlugin, modelCacheHelper, request, rowMoveCount, isIncludeFilter);
		}
		// Only RPA exports collect float rows and examine remarks per template id, which callers
		// read through getFloatRowRangeMap and getExamineRemarkMap.
		if (caller == POIExportCallerEnum.RPA) {
			this.buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
			Map<String,List<DBFModel>> remarkMap = ExportHelper.getExamineRemark(abstractReportPlugin);
			if (MapUtils.isNotEmpty(remarkMap)) {
				this.getExamineRemarkMap().put(request.getTemplateId(), remarkMap);
			}
		}

		// Value formatting is switched on per model and skipped for template export.
		if(CommonUtils.exportFormatValue(modelId) && exportTypeEnum!=ReportExportTypeEnum.EXPORT_TEMPLATE){
			//按格式化后的值导出数值
			formatCellValue(sheet);
		}
		//设置sheet名称
		workbook.setSheetName(0, request.getSheetName());
		Sheet sheetAt = workbook.getSheetAt(0);
		// protectSheet(null) removes the sheet's protection in POI.
		if (sheetAt.getProtect()) {
			sheetAt.protectSheet(null);
		}
		result.setWorkbook(workbook);
		result.setOtherWorkbook(exportTemplateHelper.getOtherSheetWorkBook());
		int totalCellSize = 0;
		log.info("---begin export doExportRequest gc");
		// The cell count sums real rows times real columns over every sheet of the book before the
		// tables are cleared. Example: sheets of 1000×50 and 200×10 give 52000, under the 100000
		// threshold used in writeToWorkbookV2.
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			//动态报表
			String workbookType = "dynamic";
			// The plugin is detached from its workbook and container, and its data tables are
			// cleared, so only the returned workbook keeps the rendered sheet.
			POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
			//将workBook、spreadcontainer置为null，便于gc
			poiDynamicReportProcess.setWorkbook(null);
			((POISpreadContainer) poiDynamicReportProcess.getspreadContainer()).setWorkbook(null);
			poiDynamicReportProcess.setSpreadContainer(null);
			//清理流程数据，pojo对象
			IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
			IEBook ebook = spreadManager.getEbook();
			Iterator<ISheet> iterator = ebook.iterator();
			while(iterator.hasNext()){
				ISheet next = iterator.next();
				totalCellSize += next.getRealMaxRows() * next.getRealMaxCols();
				next.getTable().clear();
			}
			if(noRefreshDataSpreadManager!=null) {
				IEBook ebook1 = noRefreshDataSpreadManager.getEbook();
				Iterator<ISheet> iterator1 = ebook1.iterator();
				while(iterator1.hasNext()){
					ISheet next = iterator1.next();
					next.getTable().clear();
				}
			}
			result.setRequestType(workbookType);
			result.setTotalCellSize(totalCellSize);
			return result;
		}else{
			//固定报表
			String workbookType = "fix";
			// Any plugin that is not dynamic is cast to the fixed type; its cells are counted from
			// the data sheet of each area, which is then cleared the same way.
			POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
			//将workBook、spreadcontainer置为null，便于gc
			poiFixReportProcess.setWorkbook(null);
			((POISpreadContainer) poiFixReportProcess.getspreadContainer()).setWorkbook(null);
			poiFixReportProcess.setSpreadContainer(null);
			//清理聚合数据 fix的情况
			FixSpreadManager fixSpreadManager = (FixSpreadManager) abstractReportPlugin.getSpreadManager();
			for(MultiAreaManager multiAreaManager:fixSpreadManager.getMultiAreaManager()){
				ISheet dataSheet = multiAreaManager.getData().getDataSheet();
				totalCellSize += dataSheet.getRealMaxRows() * dataSheet.getRealMaxCols();
				dataSheet.getTable().clear();
				dataSheet.clear();
			}
			if(noRefreshDataSpreadManager!=null){
				FixSpreadManager fixSpreadManager1 = (FixSpreadManager) noRefreshDataSpreadManager;
				for(MultiAreaManager multiAreaManager:fixSpreadManager1.getMultiAreaManager()){
					multiAreaManager.getData().getDataSheet().getTable().clear();
					multiAreaManager.getData().getDataSheet().clear();
				}
			}
			result.setRequestType(workbookType);
			result.setTotalCellSize(totalCellSize);
			return result;
		}
	}


	/**
	 * 错行需求，同步区域位置
	 * @param spreadManager  区域信息
	 * @param rowMoveCount   移动的行数
	 */
	private void resetManagerAreaRange(IEbSpreadManager spreadManager,int rowMoveCount) {
		// Shifts each area's rows up by rowMoveCount and its columns left by one, changing the
		// ranges in place, so a manager must not pass through twice. Example: rows 5–20 and
		// columns 2–8 with a move of 2 become rows 3–18 and columns 1–7. A manager without areas
		// is left as is.
		if (spreadManager.getMultiAreaManager() != null) {
			spreadManager.getMultiAreaManager().forEach(multiAreaManager -> {
				RangeModel areaRange = multiAreaManager.getAreaRange();
				areaRange.setY_start(areaRange.getY_start() - rowMoveCount);
				areaRange.setY_end(areaRange.getY_end() - rowMoveCount);
				//列区间左移一列
				areaRange.setX_start(areaRange.getX_start()-1);
				areaRange.setX_end(areaRange.getX_end()-1);
			});
		}
	}

	/**
	 * 格式化导出值，导出数值
	 * @param sheet
	 */
	private void formatCellValue(Sheet sheet) {
		// Replaces fractional numeric cells by the number their display format shows; whole
		// numbers and non-numeric cells stay as they are. Example: 12.3456 with format 0.00 shows
		// "12.35" and becomes 12.35; 0.1234 with format 0.00% shows "12.34%", parses to 12.34 and
		// is divided by 100 to 0.1234. Text that cannot be parsed is written into the cell as a
		// string instead.
		DataFormatter dataFormatter = new DataFormatter();


		for (Row r : sheet) {
			for (Cell c : r) {
				CellType cellType = c.getCellType();
				if (cellType == CellType.NUMERIC) {
					double cellValue = c.getNumericCellValue();
					if ((cellValue % 1) != 0) {
						CellStyle cellStyle = c.getCellStyle();
						if (cellStyle != null) {
							String formattedValue = dataFormatter.formatRawCellContents(cellValue, cellStyle.getDataFormat(), cellStyle.getDataFormatString());
							try {
								double v = parseNumericString(formattedValue);
								if(formattedValue.contains("%")){
									//百分号的数字要除以100
									v = v / 100;
								}
								c.setCellValue(v);
							} catch (Exception e) {
								//如果有异常就写入格式化后的文本
								log.error(e.getMessage(), e);
								c.setCellValue(formattedValue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将类似科目这种数值文本处理为数值
	 * @param str
	 * @return
	 */
	private double parseNumericString(String str) {
		//  %,$，€，£，°,m   这几个符号直接去掉，如果有其他的特殊符号再格式化新增
		String cleanedValue = str.replaceAll("[%,$€£°m]", "");
		// Example: "1,234.5m" becomes "1234.5" and parses to 1234.5; any other leftover character
		// makes parseDouble throw, which formatCellValue handles by writing the text.
		return Double.parseDouble(cleanedValue);
	}

	/**
	 * A helper without a container is enough here; a second RPA report of the same template
	 * replaces the earlier entry.
	 */
	private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
		ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
		Map<Integer, Pair<String,String>> floatAreaRow = exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
		this.getFloatRowRangeMap().put(templateId, floatAreaRow);
	}

	/**
	 * Sets how dimension members appear in the row and column headers. For dynamic reports not
	 * started from bgm_reportexport whose template is V2 and has both row and column style
	 * settings, those settings decide and the method returns; any error there is logged and falls
	 * through. Otherwise the first true request flag wins in this order: number, name and number,
	 * name, simple name, simple name and number, long number, long name, long name and number,
	 * number and name, number and simple name, long number and name. With no flag set nothing is
	 * built.
	 */
	private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		boolean showDimName = request.isShowDimName();
		boolean showDimNumber = request.isShowDimNumber();
		boolean showDimNameNumber = request.isShowDimNameNumber();
		boolean showDimSimNameNumber = request.isShowDimSimNameNumber();
		boolean showDimLongNumber = request.isShowDimLongNumber();
		boolean showDimLongName = request.isShowDimLongName();
		boolean showDimLongNameNumber = request.isShowDimLongNameNumber();
		boolean showSimName = request.isShowSimName();
		boolean showDimNumberName = request.isShowDimNumberName();
		boolean showDimNumberSimName = request.isShowDimNumberSimName();
		boolean showDimLongNumberName = request.isShowDimLongNumberName();
		// The container's workbook is handed to the plugin before any header is built.
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			((POIDynamicReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
		} else {
			((POIFixReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
		}

		String sourceFormId = reportExportTaskRequest!=null ? reportExportTaskRequest.getSourceFormId() : null;

		if ((abstractReportPlugin instanceof POIDynamicReportProcess)
				&& !"bgm_reportexport".equals(sourceFormId)//来自bgm_reportexport的导出不走模板样式
		) {
			//处理动态报表按维度视图设置的样式显示
			ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
			String tempversionString = templateModel.getTemplateBaseInfo().getTempversionString();
			if (EbTemplateVersionEnum.V2.name().equals(tempversionString)) {
				try {
					//如果是v2模板，但没有样式映射信息，则走老的默认值逻辑
					TemplateStylePojo templateStylePojo = TemplateProcessHelper.getTemplateStylePojo(
							this.getPageCache(),
							templateModel.getTemplateBaseInfo().getId(),
							templateModel.getModelId());
					if (templateStylePojo != null
							&& templateStylePojo.getRowPojo() != null
							&& templateStylePojo.getColumnPojo() != null) {
						MemberDisplayTypeEnum rowEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(
								ObjUtils.getInteger(templateStylePojo.getRowPojo().getShowNameString()));
						MemberDisplayTypeEnum colEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(
								ObjUtils.getInteger(templateStylePojo.getColumnPojo().getShowNameString()));
						abstractReportPlugin.buildSpreadRowColDimension(
								rowEnum,
								colEnum,
								null);
						return;//若能正常设置，直接返回。
					}
				} catch (Exception e) {
					log.error("setShowDimNameAndNumberInfo getTemplateStylePojo error", e);
					//直接往下走，以默认值的形式进行维度
				}
			}
		}

		//维度展示方式是默认(旧模板)或在处理上一步的v2模板异常，则走默认显示区域的编码/名称方式
		if (showDimNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
		} else if (showDimNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
		} else if (showDimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
		} else if (showSimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
		} else if (showDimSimNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
		} else if (showDimLongNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
		} else if (showDimLongName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
		} else if (showDimLongNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
		} else if (showDimNumberName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex(), null);
		} else if (showDimNumberSimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex(), null);
		} else if (showDimLongNumberName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex(), null);
		}
	}

	/**
	 * Dynamic reports only; the plugin receives the container's workbook and then hides or shows
	 * empty rows and columns according to the request flags.
	 */
	private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
			poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
			poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
			poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());
		}
	}

	/**
	 * Copies the top-left value of each merged region into every existing cell of that region,
	 * then, when removeRange is set, removes all merged regions, including those skipped for a
	 * blank value. Example: A1:C2 merged with "Total" gives "Total" in each of its six cells that
	 * exist. Missing rows or cells are skipped, not created.
	 */
	private void divideCell(Workbook workbook, String sheetName, boolean removeRange) {
		Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
		//记录全部合并区域的下标，用于统一删除
		Set<Integer> removeIndex = new HashSet<>(16);
		for (int i = 0; i < mergedRegions.size(); i++) {
			removeIndex.add(i);
		}

		for (CellRangeAddress mergedRegion : mergedRegions) {
			int firstRow = mergedRegion.getFirstRow();
			int lastRow = mergedRegion.getLastRow();
			int firstColumn = mergedRegion.getFirstColumn();
			int lastColumn = mergedRegion.getLastColumn();
			Row row = sheetAt.getRow(firstRow);
			if (row == null) {
				continue;
			}
			Cell cell = row.getCell(firstColumn);
			if (cell == null) {
				continue;
			}
			//获取cell值如果值为空的话不进行赋值
			Object cellValue = POIHelper.getCellValue(cell);
			if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
				continue;
			}
			for (int i = firstRow; i <= lastRow; i++) {
				for (int j = firstColumn; j <= lastColumn; j++) {
					Row row1 = sheetAt.getRow(i);
					if (row1 == null) {
						continue;
					}
					Cell cell1 = row1.getCell(j);
					if (cell1 != null) {
						POIHelper.setCellValue((XSSFSheet) sheetAt, i, j, cellValue);
					}
				}
			}
		}
		if (removeRange) {
			sheetAt.removeMergedRegions(removeIndex);
		}
	}

	/**
	 * Writes page dimensions into the first two rows: row 0 holds the dimension names, row 1 the
	 * member names, one column per page dimension, left aligned and 300 twips (15 points) high.
	 * Dynamic reports are first moved down two rows to make room; fixed reports are written into
	 * their rows 0 and 1, created if absent. Only the first member of each page dimension is
	 * shown, looked up in the template's view for that dimension, except Entity, which uses the
	 * root entity view. Unknown dimensions or members give empty cells.
	 */
	private void includePageDim(Workbook workbook, String sheetName, ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry, long rootEntityViewId, IModelCacheHelper modelCacheHelper, AbstractReportPlugin abstractReportPlugin, ExportTemplateHelper exportTemplateHelper) {
		//在表头写入页面维的维度名称和成员名称
		Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
		Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			int lastRowNum = sheet.getLastRowNum();
			//全部下移两行
			exportTemplateHelper.moveDownRow(sheet, 0, lastRowNum, 2);
		}
		Row dimRow = sheet.getRow(0);
		if (dimRow == null) {
			dimRow = sheet.createRow(0);
		}
		Row memberRow = sheet.getRow(1);
		if (memberRow == null) {
			memberRow = sheet.createRow(1);
		}
		dimRow.setHeight((short) 300);
		memberRow.setHeight((short) 300);
		for (int i = 0; i < pagemembentry.size(); i++) {
			IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
			IDimension dimension = pageDimensionEntry.getDimension();
			List<IDimensionMember> members = pageDimensionEntry.getMembers();
			IDimensionMember dimensionMember = members.get(0);
			Cell cell = dimRow.createCell(i);
			Dimension dimension1 = modelCacheHelper.getDimension(dimension.getNumber());
			cell.setCellValue(dimension1 == null ? "" : dimension1.getName());
			cell.setCellStyle(cellStyle);
			Cell memberCell = memberRow.createCell(i);
			memberCell.setCellStyle(cellStyle);
			Member member = modelCacheHelper.getMember(dimension.getNumber(), dimemsionViews.get(dimension.getNumber()), dimensionMember.getNumber());
			if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
				member = modelCacheHelper.getMember(dimension.getNumber(), Long.valueOf(rootEntityViewId), dimensionMember.getNumber());
			}
			memberCell.setCellValue(member == null ? "" : member.getName());
		}
	}


	/**
	 * Writes one workbook as a temporary file kept 12 hours (43200 seconds), queues a download
	 * action on the view and marks the log EXPORT_END. Failures mark EXPORT_FAIL and are rethrown
	 * as KDException. After a timeout neither status is written, so the timeout status stays. The
	 * workbook is closed in every case, and disposed first when it is a streaming one.
	 */
	public void downloadWorkBook(Workbook workbook, String fileName) {
		if (workbook == null) {
			return;
		}
		try {
			/* 导出创建的workbook文件保留 12小时 */
			String url = ImportAndExportUtil.writeFile(workbook, fileName, 12 * 60 * 60);
			// current_rpt_type was written by cacheContextParam for the last processed report;
			// when present, the file is registered for checking against eb_executetask for TASK
			// processes and bgm_rptpreparation otherwise.
			String processType = this.formView.getPageCache().get("current_rpt_type");
			if (StringUtils.isNotEmpty(processType)) {
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),12 * 60 * 60);
			}
			IClientViewProxy service = this.formView.getService(IClientViewProxy.class);
			service.addAction("download", url);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
			} else {
				log.info("--export skip EXPORT_END due to timeout, exportFileId={}", exportFileId);
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			} else {
				log.info("--export skip EXPORT_FAIL due to timeout, exportFileId={}", exportFileId);
			}
			throw new KDException(ex.getMessage());
		} finally {
			try {
				if (workbook instanceof SXSSFWorkbook) {
					SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
					this.deleteSXSSTempFile(sxssfWorkbook);
				}
				workbook.close();
			} catch (IOException ex) {
				log.error(ex);
			}
		}
	}

	/**
	 * Compresses the uploaded organization files into fileName.zip kept 12 hours and offers it for
	 * download. Unlike the single-workbook upload, a failure only sets EXPORT_FAIL, unless timed
	 * out, and is not rethrown, so exportByOrg goes on to its cancel check.
	 */
	private void downloadWorkBook(List<String> fileUrls, String fileName) {
		try {
			final Stopwatch stopwatch = Stopwatch.createStarted();
			/* 导出创建的压缩文件保留 12小时 */
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(fileName + ".zip",
					fileUrls.toArray(new String[0]), 12 * 60 * 60);
			log.info("---downloadWorkBook getTempFileCache compress cost:{}s url:{}",stopwatch.elapsed(TimeUnit.SECONDS),url);
			String processType = this.getPageCache().get("current_rpt_type");
			if (StringUtils.isNotEmpty(processType)) {
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),10000);
			}
			IClientViewProxy service = this.formView.getService(IClientViewProxy.class);
			service.addAction("download", url);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
			} else {
				log.info("--export skip EXPORT_END due to timeout, exportFileId={}", exportFileId);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			} else {
				log.info("--export skip EXPORT_FAIL due to timeout, exportFileId={}", exportFileId);
			}
		}
	}

	/**
	 * 上传workBook的临时文件
	 *
	 * @param workbook
	 * @param fileName
	 * @return
	 */
	public String uploadTempFileCache(Workbook workbook, String fileName) {
		// Writes the workbook as a temporary file named fileName, kept 12 hours, and returns its
		// url. The workbook is closed on success and failure alike; a failure also marks
		// EXPORT_FAIL unless the job timed out and is rethrown as KDException, which ends the
		// by-organization loop.
		try {
			/* 导出创建的workbook文件保留 12小时 */
			return ImportAndExportUtil.writeFile(workbook, fileName, 12 * 60 * 60);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			} else {
				log.info("--export skip EXPORT_FAIL due to timeout, exportFileId={}", exportFileId);
			}
			throw new KDException(ex.getMessage());
		} finally {
			try {
				if (workbook instanceof SXSSFWorkbook) {
					SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
					this.deleteSXSSTempFile(sxssfWorkbook);
				}
				workbook.close();
			} catch (IOException ex) {
				log.error(ex);
			}
		}
	}

	/**
	 * dispose removes the temporary files SXSSF writes its flushed rows to.
	 */
	private void deleteSXSSTempFile(SXSSFWorkbook workbook) {
		workbook.dispose();
	}

	/**
	 * Writes a status without a message.
	 */
	private void updateExportFileStatus(String exportFileId, String url, String status) {
		ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, status, null);
	}

	private void updateExportFileProgress(String exportFileId, String progress) {
		ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
	}

	/**
	 * Progress bases for by-organization export: pre is the share finished by earlier
	 * organizations, current the latest value getRatio computed.
	 */
	private double preExportProgress = 0D;
	private double currentExportProgress = 0D;

	/**
	 * Returns done/total as a whole percentage rounded by DecimalFormat. Example: 3 of 8 reports
	 * gives 37.5, shown as "38%". For by-organization export the fraction is scaled by ratio and
	 * added to the earlier organizations' share: with 4 organizations, report 1 of 2 of the second
	 * gives 0.5×0.25+0.25 = 0.375, also "38%". A zero total gives "0%", and "100%" is reported as
	 * "99%", leaving completion to the final status.
	 */
	public String getRatio(Integer number1, Integer number2) {
		DecimalFormat df = new DecimalFormat("0");
		//默认百分之0;
		String result = "0%";
		if (number2 != 0) {
			//按组织导出
			if (this.reportExportTaskRequest.getExportDataRequests().get(0).getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG) {
				//初始百分比 + 后一个比例
				double percentProgress = (float) ((double) number1 / number2) * ratio + this.preExportProgress;
				this.currentExportProgress = percentProgress;
				result = df.format(percentProgress * 100D) + "%";
			} else {
				result = df.format((float) ((double) number1 / number2) * 100F) + "%";
			}
		}
		//到100%时仍显示99%
		if ("100%".equals(result)) {
			result = "99%";
		}
		return result;
	}

	public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
		ImportAndExportUtil.zipWorkBook(zipOutputStream, workbook, excelFileName);
	}

	/**
	 * Packs workbooks into one zip in memory and uploads it as fileName.zip for 12 hours. For new
	 * batch or continue export, each workbook first gets an index sheet built from the requests
	 * with its file name; a failure there is logged and the workbook is zipped without it. New
	 * batch export with several workbooks zips them all; otherwise only the first entry is zipped.
	 * After a timeout the url is stored with the timeout record so the finished part stays
	 * downloadable.
	 */
	private void zipDownloadWorkBook(Map<String, Workbook> workbooks, String fileName) {
		if (workbooks == null || workbooks.isEmpty()) {
			return;
		}
		//用于判断多个工作簿，生成压缩包，以工作簿名称命名excel文件
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		//创建压缩流
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
		try {
			boolean isNewBatchExport = this.reportExportTaskRequest.isNewBatchExport();
			boolean isContinueExport = this.reportExportTaskRequest.isContinueExport();

			if (isNewBatchExport || isContinueExport) {
				List<ReportExportDataRequest> allRequests = this.reportExportTaskRequest.getExportDataRequests();
				Long modelId = this.reportExportTaskRequest.getModelId();
				IModelCacheHelper modelCacheHelper = modelId != null
						? ModelCacheContext.getOrCreate(modelId) : null;
				for (Map.Entry<String, Workbook> entry : workbooks.entrySet()) {
					String wbFileName = entry.getKey();
					Workbook workbook = entry.getValue();
					List<ReportExportDataRequest> wbRequests = allRequests.stream()
							.filter(r -> wbFileName.equals(r.getFileName()))
							.collect(Collectors.toList());
					if (modelCacheHelper != null) {
						try {
							ReportBatchExportHelper.getInstance().addIndexSheet(
									workbook, wbRequests, modelCacheHelper);
						} catch (Exception e) {
							log.warn("zipDownloadWorkBook: addIndexSheet failed for file={}, skip",
									wbFileName, e);
						}
					}
				}
			}

			if (isNewBatchExport && workbooks.size() != 1) {
				for (Map.Entry<String, Workbook> workbook : workbooks.entrySet()) {
					this.zipWorkBook(zipOutputStream, workbook.getValue(), workbook.getKey());
				}
			} else {
				//只压缩第一个工作簿
				String excelName = workbooks.keySet().iterator().next();
				this.zipWorkBook(zipOutputStream, workbooks.values().iterator().next(), excelName);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new KDBizException("system is error, please call manager." + e.getMessage());
		} finally {

			//关闭流
			try {
				// Closing the zip stream writes its remaining data into the byte buffer; closing a
				// ByteArrayOutputStream has no effect, so its bytes are still readable below.
				outStream.close();
				zipOutputStream.close();
			} catch (IOException e) {
				log.error("epm-eb:exportdata");
				log.error(e);

			}
		}
		// The upload runs after the streams are closed; a failure here only sets EXPORT_FAIL,
		// unless timed out, and is logged without being rethrown.
		try {
			//将压缩包字节上传为临时文件
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			/* 导出创建的workbook文件保留 12小时 */
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream,  12 * 60 * 60);
			String processType = this.getPageCache().get("current_rpt_type");
			if (StringUtils.isNotEmpty(processType)) {
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),  10000);
			}
			IClientViewProxy service = this.formView.getService(IClientViewProxy.class);
			service.addAction("download", url);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
			} else {
				log.info("--export skip EXPORT_END due to timeout, exportFileId={}", exportFileId);
				ExportLogService.getInstance().updateExportTimeoutUrl(exportFileId, url);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String exportFileId = this.getExportfileId();
			if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(Long.valueOf(exportFileId))) {
				updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			} else {
				log.info("--export skip EXPORT_FAIL due to timeout, exportFileId={}", exportFileId);
			}
		}
	}


	/**
	 * Turns collected errors into the final status: EXPORT_FAIL when no report was merged,
	 * PART_END when some were, with the messages joined by ";". When there are errors this
	 * replaces an EXPORT_END written by the upload. Example: 5 reports with one over the cell
	 * limit give a success count of 4 and PART_END. The job's cancel entry and job cache entry are
	 * then removed.
	 */
	protected void afterExecute() {
		if(this.reportExportTaskRequest==null){
			return ;
		}
		List<String> errorMessageList = this.getErrorMsg();
		if (CollectionUtils.isNotEmpty(errorMessageList)) {
			ExportFileStatusEnum status;
			if (this.successCounter.get()==0) {
				//一个也没导出，整体失败
				status = ExportFileStatusEnum.EXPORT_FAIL;
			} else {
				//导出一部分，记为部分结束
				status = ExportFileStatusEnum.PART_END;
			}
			ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "", null, status.getIndex(),
					String.join(";", errorMessageList));
		}
		ExportExceptionHelper.getInstance().removeCancelExportLogIdCache(this.reportExportTaskRequest.getExportLogId());
		if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
		}
	}

	/**
	 * Builds at most two messages: one listing all over-size reports with the cell limit, and one
	 * joining the label:message entries of resolution failures with a full-width semicolon.
	 */
	public List<String> getErrorMsg(){
		List<String> errorMessageList = new ArrayList<>(16);
		String errorMessage = "";
		if (CollectionUtils.isNotEmpty(this.moreThanMaxExportSizeTemplateInfos)) {
			errorMessage = ResManager.loadResFormat("报表：%1超过单个报表导出的最大单元格限制%2，不允许导出。", "POIExportCommand_005",
					"epm-eb-formplugin", String.join(";", this.moreThanMaxExportSizeTemplateInfos),this.maxExportSize);
			errorMessageList.add(errorMessage);
		}

		if (this.errorInfoMap != null && this.errorInfoMap.size() > 0) {
			List<String> errorInfos = new ArrayList<>(16);
			for (Map.Entry<String, Set<String>> entry : this.errorInfoMap.entrySet()) {
				String key = entry.getKey();
				Set<String> value = entry.getValue();
				for (String s : value) {
					errorInfos.add(ResManager.loadResFormat("%1:%2", "", "epm-eb-formplugin", s, key));
				}
			}
			errorMessage = String.join("；", errorInfos);
			errorMessageList.add(errorMessage);
		}
		return errorMessageList;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	/**
	 * Needs a request set by the constructor; it replaces that request's list.
	 */
	public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
		this.reportExportTaskRequest.setExportDataRequests(exportDataRequests);
	}

    /**
     * Created on first call, so callers get a map even when no RPA report ran.
     */
    public Map<Long, Map<Integer, Pair<String, String>>> getFloatRowRangeMap() {
		if (this.floatRowRangeMap == null) {
			this.floatRowRangeMap = new HashMap<>(16);
		}
        return this.floatRowRangeMap;
    }

	public Map<Long, Map<String, List<DBFModel>>> getExamineRemarkMap() {
		if (this.examineRemarkMap == null) {
			this.examineRemarkMap = new HashMap<>(16);
		}
		return this.examineRemarkMap;
	}
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

	}

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	/**
	 * Takes effect only for base workbooks created after it is set.
	 */
	public void setNeedFlush(boolean needFlush) {
		this.needFlush = needFlush;
	}

	public void setReqTraceId(String reqTraceId) {
		this.reqTraceId = reqTraceId;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getMoreThanMaxExportSizeTemplateInfos() {
		return moreThanMaxExportSizeTemplateInfos;
	}

	// 标记是否因超时中断，超时后不再覆盖导出状态
	private volatile boolean timeoutOccurred = false;

	/**
	 * Shared count of merged reports, read by afterExecute to tell total failure from partial
	 * success.
	 */
	private final AtomicInteger successCounter = new AtomicInteger(0);

	/**
	 * True when the exception is a KDEpmExportTimeoutException itself or has one anywhere in its
	 * cause chain, so wrapped timeouts from deeper calls are still treated as timeouts.
	 */
	private boolean isTimeoutException(KDBizException e){
		if (((Object) e) instanceof KDEpmExportTimeoutException) {
			return true;
		}
		Throwable cause = e.getCause();
		while (cause != null) {
			if (cause instanceof KDEpmExportTimeoutException) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	/**
	 * 清理续传残留参数：
	 * 1. 完整导出成功后，清空本次exportLogId的续传参数
	 * 2. 若本次是从旧任务续传来的（sourceExportLogId非空），清掉旧任务的续传参数
	 */
	private void clearContinueExportParamsOnSuccess() {
		// The current log's parameters are cleared only when neither the flag nor
		// ExportExceptionHelper reports a timeout; the source log's parameters are cleared
		// whenever its id is positive, regardless of that check.
		if (reportExportTaskRequest == null) {
			return;
		}

		if (!timeoutOccurred && !ExportExceptionHelper.getInstance().isTimeout(reportExportTaskRequest.getExportLogId())) {
			ExportLogService.getInstance().clearContinueExportParams(String.valueOf(reportExportTaskRequest.getExportLogId()));
			log.info("clearContinueExportParamsOnSuccess: clear current exportLogId={}", reportExportTaskRequest.getExportLogId());
		}

		Long sourceExportLogId = reportExportTaskRequest.getSourceExportLogId();
		if (sourceExportLogId != null && sourceExportLogId > 0) {
			ExportLogService.getInstance().clearContinueExportParams(String.valueOf(sourceExportLogId));
			log.info("clearContinueExportParamsOnSuccess: sourceExportLogId={}", sourceExportLogId);
		}
	}
	/**
	 * Live map; exportByOrg replaces the instance, so a reference taken before that keeps the old
	 * map.
	 */
	public Map<String, Set<String>> getErrorInfoMap(){
		return this.errorInfoMap;
	}

}

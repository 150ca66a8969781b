/*
 * Drives a modal form for batch-exporting budget report templates. On creation it reads the model,
 * period, version, data type, process info and selected templates from the form's custom
 * parameters, fills one entry row per template and one per page dimension and view, and restores
 * the export options and naming rules the user last saved. The user edits page-dimension members
 * through an F7 picker, edits the zip, Excel and sheet naming rules in a rule form, and then
 * exports either directly or through a preview form. Both export paths run as async form actions
 * and can then poll the export-file record until it reaches a final status. The page cache is the
 * shared state between these steps. It holds the three naming-rule maps under their label keys,
 * the page-dimension member numbers under "initialMemberInfo", the preview request list, and the
 * export log id and timeout.
 */
package kd.epm.eb.formplugin.report.batchexport;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.report.excel.exception.KDEpmExportFileNameTooLongException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.controlprocess.replace.SimpleObject;
import kd.epm.eb.formplugin.report.batchexport.asyntask.ReportExportTemplateParsePageDimTask;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimAvailableMemberInfo;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimMemberInfo;
import kd.epm.eb.formplugin.report.batchexport.entity.ReportBatchExportRequest;
import kd.epm.eb.formplugin.report.batchexport.helper.ReportBatchExportHelper;
import kd.epm.eb.formplugin.report.batchexport.service.ReportBatchExportService;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.formplugin.report.excel.controller.ReportBatchExportUserRememberController;
import kd.epm.eb.formplugin.report.excel.entity.ReportExportUserRemember;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表批量导出-插件
 */
@SuppressWarnings({"unchecked", "rawtypes", "unchecked"})
public class BgmReportBatchExportPlugin extends AbstractFormPlugin implements RowClickEventListener,
        IEntryDataOperator, IViewPluginAsyncTask {
    // Action ids passed to showAsyncForm. The framework hands them back to asyncTask, so each
    // value must match a case in that switch.
    private static final String ASYNC_EXPORT_REPORT_DATA = "ASYNC_EXPORT_REPORT_DATA";
    private static final String ASYNC_EXPORT_PREVIEW = "ASYNC_EXPORT_PREVIEW";
    private static final String ASYNC_POLL_EXPORT_STATUS = "ASYNC_POLL_EXPORT_STATUS";
    private static final String ASYNC_EXPORT_FROM_PREVIEW = "ASYNC_EXPORT_FROM_PREVIEW";
    // Page-cache key for the request list built by the preview step. taskAsyncExportFromPreview
    // reads it back, so the export after preview does not rebuild requests from the form.
    private static final String CACHE_PREVIEW_EXPORT_DATA_LIST = "PREVIEW_EXPORT_DATA_LIST";
    // The timeout and export log id are cached so that the ASYNC_POLL_EXPORT_STATUS action can
    // resume polling with the same values.
    private static final String CACHE_EXPORT_TIMEOUT = "BATCH_EXPORT_TIMEOUT";
    private static final String CACHE_EXPORT_LOG_ID = "BATCH_EXPORT_LOG_ID";
    // Milliseconds slept before each read of the export-file record in taskAsyncPollExportStatus.
    private static final int POLL_INTERVAL_MS = 3000;
    // PAGEDIMMEMBER holds comma-joined member names for display. PAGEDIMMEMBERNUMBER holds the
    // matching comma-joined numbers, which validation and request building read.
    public static final String PAGEDIMMEMBER = "pagedimmember";
    public static final String PAGEDIMMEMBERNUMBER = "pagedimmembernumber";
    // Shared controller that reads the member display type remembered for the "bgm_reportexport"
    // key.
    private static final ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();
    // One row per selected template, holding templateid, templatenumber and templatename.
    private static final String REPORTPROCESS_ENTITY = "reportprocess_entity";
    // One row per page dimension and view pair, holding pagedimension, dimview and the two member
    // fields.
    private static final String PAGEDIM_ENTITY = "pagedim_entity";
    private static final Log logger = LogFactory.getLog(BgmReportBatchExportPlugin.class);
    public static final String PAGEDIMENSION = "pagedimension";
    public static final String DIMVIEW = "dimview";
    // Logger used for errors inside the export tasks. The plain logger above is used by the
    // polling loop.
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);
    // Filled lazily by getExportHelper on first call.
    private ReportExportHelper exportHelper = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        // The combo items are built first because initPageData can then overwrite membershowtype
        // with the value kept in the remembered export options.
        setMemberShowTypeComboItems();
        initPageData();
        setVisible();
    }

    private void setVisible() {
        // The isexportdata field is always hidden on this form.
        getView().setVisible(false, "isexportdata");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 设置显示方式下拉项
     */
    private void setMemberShowTypeComboItems() {
        // Builds the display-type list from seven base types. Four long name and number types are
        // added only when the model has long name or number display parameters.
        ComboEdit memberShowType = (ComboEdit) getControl("membershowtype");
        List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(getModelId());
        List<MemberDisplayTypeEnum> memberDisplayTypeEnumList = new ArrayList<>(11);

        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NAME);
        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.SIMPLENAME);
        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NUMBER);
        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NAMEANDNUMBER);
        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NUMBERANDNAME);
        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.SIMNAMENUMBER);
        memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.NUMBERSIMNAME);

        if (CollectionUtils.isNotEmpty(longNameNumDisplayParams)) {
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNUMBER);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNAME);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNAMENUMBER);
            memberDisplayTypeEnumList.add(MemberDisplayTypeEnum.LONGNUMBERNAME);
        }

        List<ComboItem> comboItems = new ArrayList<>(memberDisplayTypeEnumList.size());
        for(MemberDisplayTypeEnum memberDisplayTypeEnum : memberDisplayTypeEnumList){
            // Each item's value is the enum index as a string. buildReportBatchExportRequest turns
            // it back into the enum with Integer.parseInt and getMemberDisplayTypeByIndex.
            ComboItem comboItem = new ComboItem(new LocaleString(memberDisplayTypeEnum.getDisplayName().loadKDString()), memberDisplayTypeEnum.getIndex() + "");
            comboItems.add(comboItem);
        }

        memberShowType.setComboItems(comboItems);

        //读取用户上次选择
        UserRememberEntity memberShowTypeValue = userRememberController.getMemberShowType("bgm_reportexport");
        // A remembered non-empty value wins. Otherwise the first item, NAME, is set by parsing its
        // index back to an int.
        if(memberShowTypeValue != null && StringUtils.isNotEmpty(memberShowTypeValue.getValue())) {
            getModel().setValue("membershowtype", memberShowTypeValue.getValue());
        } else {
            //默认成员显示方式：名称
            getModel().setValue("membershowtype", Integer.parseInt(comboItems.get(0).getValue()));
        }

        getView().updateView("membershowtype");
    }

    private void setOptionVisibleByExportType() {
        ReportExportTypeEnum exportType = ReportExportTypeEnum.getByValue((String) getModel().getValue("exporttype"));
        // The cell-split, include-page-dim and display-type options show only for EXPORT_DATA.
        // When hidden, their current values are still read into the export request.
        getView().setVisible(exportType == ReportExportTypeEnum.EXPORT_DATA, "isdividecell", "isincludepagedim", "membershowtype");

        //刷新视图
        getView().updateView("isdividecell");
        getView().updateView("isincludepagedim");
        getView().updateView("membershowtype");
    }

    private void initPageData() {
        // Order matters: initOptionInfo caches the naming formats that later reads need, and
        // parseReportTemplateData then fills both entries.
        initPageBaseInfo();
        initOptionInfo();
        parseReportTemplateData();
    }

    private void initPageBaseInfo() {
        // Copies the context ids from the custom parameters into header fields. The later getters
        // read the custom parameters again rather than these fields.
        getModel().setValue("model", getCustomFormParam("model"));
        getModel().setValue("datatype", getCustomFormParam("dataType"));
        getModel().setValue("version", getCustomFormParam("version"));
        getModel().setValue("period", getCustomFormParam("period"));
    }

    /**
     * 初始化选项信息
     **/
    private void initOptionInfo() {
        //获取缓存配置信息
        ReportExportUserRemember reportExportUserRemember = ReportBatchExportUserRememberController.getInstance().getReportExportUserRemember();
        // With nothing remembered, cell splitting and page-dim inclusion default to true. A
        // missing export type falls back to template-plus-data.
        if (reportExportUserRemember == null) {
            reportExportUserRemember = new ReportExportUserRemember();
            reportExportUserRemember.setDivideCell(true);
            reportExportUserRemember.setIncludePageDim(true);
        }
        if (reportExportUserRemember.getExportType() == null) {
            reportExportUserRemember.setExportType(ReportExportTypeEnum.EXPORT_TEMPLATE_DATA);
        }

        Map<String, Object> defaultFileNameFormatInfo = getDefaultFileNameFormatInfo();
        // Each of the three naming rules is handled the same way. An empty remembered string is
        // replaced by the serialized default, while a stored string is deserialized and used in
        // place of the default map.
        if (StringUtils.isEmpty(reportExportUserRemember.getFileNamingRuleJson())) {
            reportExportUserRemember.setFileNamingRuleJson(SerializationUtils.serializeToBase64(defaultFileNameFormatInfo));
        } else {
            defaultFileNameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(reportExportUserRemember.getFileNamingRuleJson());
        }
        Map<String, Object> defaultExcelNameFormatInfo = getDefaultExcelNameFormatInfo();
        if (StringUtils.isEmpty(reportExportUserRemember.getExcelNamingRuleJson())) {
            reportExportUserRemember.setExcelNamingRuleJson(SerializationUtils.serializeToBase64(defaultExcelNameFormatInfo));
        } else {
            defaultExcelNameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(reportExportUserRemember.getExcelNamingRuleJson());
        }

        Map<String, Object> defaultSheetNameDefaultInfo = getDefaultSheetNameDefaultInfo();
        if (StringUtils.isEmpty(reportExportUserRemember.getSheetNamingRuleJson())) {
            reportExportUserRemember.setSheetNamingRuleJson(SerializationUtils.serializeToBase64(defaultSheetNameDefaultInfo));
        } else {
            defaultSheetNameDefaultInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(reportExportUserRemember.getSheetNamingRuleJson());
        }

        /* 设置名称输入框 */
        ((Label) getControl("filename")).setText(getNameFormatShowString(defaultFileNameFormatInfo));
        ((Label) getControl("excelname")).setText(getNameFormatShowString(defaultExcelNameFormatInfo));
        ((Label) getControl("sheetname")).setText(getNameFormatShowString(defaultSheetNameDefaultInfo));

        //设置选项元素值
        getModel().setValue("exporttype", reportExportUserRemember.getExportType().getValue());
        // These model writes happen after the combo items exist. A remembered membershowtype here
        // overrides the value set by setMemberShowTypeComboItems.
        getModel().setValue("isdividecell", reportExportUserRemember.isDivideCell());
        getModel().setValue("isincludepagedim", reportExportUserRemember.isIncludePageDim());
        if(StringUtils.isNotEmpty(reportExportUserRemember.getMemberShowType())) {
            getModel().setValue("membershowtype", reportExportUserRemember.getMemberShowType());
        }

        setOptionVisibleByExportType();

        // Must run before any export or rule-form open, because getFileNameFormat throws
        // KDBizException when a key is absent from the page cache.
        cacheFileNameFormat("filename", defaultFileNameFormatInfo);
        cacheFileNameFormat("excelname", defaultExcelNameFormatInfo);
        cacheFileNameFormat("sheetname", defaultSheetNameDefaultInfo);
    }

    private void parseReportTemplateData() {
        String selectTemplateIdsStr = (String) getCustomFormParam("selectTemplateIds");
        // The ids come in as a base64-serialized set. A missing parameter gives an empty set, so
        // the entry is cleared and the page-dim lookup gets no templates.
        Set<Long> selectTemplateIds = StringUtils.isEmpty(selectTemplateIdsStr) ? Collections.emptySet() :
                (Set<Long>) SerializationUtils.deSerializeFromBase64(selectTemplateIdsStr);
        loadReportTemplateData(getTemplateList(selectTemplateIds));

        // Page dimensions for up to 50 templates are resolved in this request. For 51 or more, a
        // background job does the work, and its result comes back through the
        // "parseReportTemplateData" close callback. For example, 50 templates are resolved inline
        // and 51 go to the job.
        if (selectTemplateIds.size() <= 50) {
            PageDimMemberInfo<String> pageDimInitialMembers = getTemplatePageDimInitialMembers(selectTemplateIds);//传入所有的报表id
            dealInitialMemberInfo(pageDimInitialMembers);
            loadReportPageDimData(pageDimInitialMembers);
        } else {
            asyncParseReportTemplateData(selectTemplateIds);
        }
    }

    private PageDimMemberInfo<String> getTemplatePageDimInitialMembers(Collection<Long> templateIds) {
        Long modelId = (Long) getCustomFormParam("model");
        Long periodId = (Long) getCustomFormParam("period");
        Long dataTypeId = (Long) getCustomFormParam("dataType");
        Long versionId = (Long) getCustomFormParam("version");
        Long entityViewId = (Long) getCustomFormParam("orgViewId");
        Pair<ProcessTypeEnum, Long> processInfo = getProcessInfo();
        String pageMemberStr = (String) getCustomFormParam("pageMembers");
        // The pageMembers parameter is optional. When it is absent, null is passed on to the
        // helper.
        Map<String, String> pageMembers = StringUtils.isEmpty(pageMemberStr) ? null :
                (Map<String, String>) SerializationUtils.deSerializeFromBase64(pageMemberStr);
        // Used at creation, after templates are added and after templates are removed. Each time
        // it reruns the helper for the given template ids only.
        return ReportBatchExportHelper.getInstance().getTemplatePageDimInitialMembers(modelId, entityViewId,
                periodId, versionId, dataTypeId, processInfo, templateIds, null, pageMembers);
    }

    private void asyncParseReportTemplateData(Set<Long> templateIds) {
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job cannot be stopped or sent to the background, so the user waits on the progress
        // form. Every context value is passed as a custom parameter because the task runs outside
        // this form.
        realTimeJobBuilder.setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("解析导出模板数据", "BgmReportBatchExportPlugin_ParseTemplate", "epm-eb-formplugin"))
                .setTaskClassName(ReportExportTemplateParsePageDimTask.class.getName())
                .addCustomParams("modelId", getModelId())
                .addCustomParams("entityViewId", getEntityViewId())
                .addCustomParams("periodId", getPeriodId())
                .addCustomParams("dataTypeId", getDataTypeId())
                .addCustomParams("versionId", getVersionId())
                .addCustomParams("processInfo", SerializationUtils.serializeToBase64(getProcessInfo()))
                .addCustomParams("selectTemplateIds", SerializationUtils.serializeToBase64(templateIds))
                .showForm(getView(), new CloseCallBack(this, "parseReportTemplateData"));
    }

    private void loadReportData(Map<String, Object> reportData) {
        // Gets the map unwrapped from the job's TaskInfo. Null means the job returned no data, and
        // the page-dim entry is left as it was.
        if (reportData == null) {
            return;
        }

        // The job returns the member info gzip-compressed and base64-encoded under
        // "pageDimInitialMembers".
        PageDimMemberInfo<String> initialMemberInfo = (PageDimMemberInfo<String>) NewGzipUtils.unCompressFormBase64((String) reportData.get("pageDimInitialMembers"));
        if (initialMemberInfo == null) {
            log.info("initialMemberInfo is null.");
            return;
        }
        dealInitialMemberInfo(initialMemberInfo);
        loadReportPageDimData(initialMemberInfo);
    }

    private void dealInitialMemberInfo(PageDimMemberInfo<String> initialMemberInfo) {
        // The selectEntityIds parameter is optional. Without it, the member info from the
        // templates is used unchanged.
        Set<Long> selectEntityIds = (Set<Long>) SerializationUtils.deSerializeFromBase64((String) getFormCustomParam("selectEntityIds"));
        if (selectEntityIds == null || selectEntityIds.isEmpty()) {
            return;
        }

        Long entityViewId = getEntityViewId();
        // Adds the Entity dimension under the current org view and sets its members to the numbers
        // of the chosen organizations. afterRemoveReportTemplate keeps this row even when no
        // template lists it.
        initialMemberInfo.appendDimViewKey(SysDimensionEnum.Entity.getNumber(), entityViewId);
        List<Member> members = getIModelCacheHelper().getMembers(SysDimensionEnum.Entity.getNumber(), entityViewId, new ArrayList<>(selectEntityIds));
        Set<String> memNumSet = members.stream().map(Member::getNumber).collect(Collectors.toSet());
        initialMemberInfo.appendMember(SysDimensionEnum.Entity.getNumber(), entityViewId, memNumSet);
    }

    private Map<String, Object> getTaskParseReportData(Object returnData) {
        // The async form returns a map whose "taskinfo" value is a TaskInfo JSON string, and that
        // task's data is itself a JSON map. Any other shape, or blank data, yields null.
        if (returnData instanceof Map) {
            if (((Map) returnData).containsKey("taskinfo")) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString((String) ((Map) returnData).get("taskinfo"), TaskInfo.class);
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfo.getData())) {
                    return SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                }
            }
        }

        return null;
    }

    private void loadReportTemplateData(List<SimpleObject> templateInfoList) {
        // reloadEntryData replaces the entry with one row per template. The callback receives each
        // row together with its index into templateInfoList.
        this.reloadEntryData(REPORTPROCESS_ENTITY, templateInfoList.size(), operator -> {
            DynamicObject rowObjet = ((ForObject) operator).getForRowObjet();
            SimpleObject template = templateInfoList.get(((ForObject) operator).getForIndex());
            fillReportTemplateEntryData(rowObjet, template);
        });
    }

    private static void fillReportTemplateEntryData(DynamicObject rowObjet, SimpleObject template) {
        rowObjet.set("templateid", template.getId());
        rowObjet.set("templatenumber", template.getNumber());
        rowObjet.set("templatename", template.getName());
    }

    private void cacheReportPageDimData(PageDimMemberInfo<String> initialMemberInfo) {
        // This cached object, not the text fields, is what the F7 picker uses as its preselection.
        // It is also the object that append, remove and member edits change.
        putBase64CacheByBigObject("initialMemberInfo", initialMemberInfo);
    }

    private PageDimMemberInfo<String> getReportPageDimData() {
        PageDimMemberInfo<String> initialMemberInfo = (PageDimMemberInfo<String>) getBase64CacheByBigObject("initialMemberInfo");
        // An empty instance is returned instead of null, so callers can add keys to it and cache
        // it again.
        if (initialMemberInfo == null) {
            return new PageDimMemberInfo<>();
        }
        return initialMemberInfo;
    }

    private void loadReportPageDimData(PageDimMemberInfo<String> pageDimMemberInfo) {
        // The entry is cleared before the null check. Null or empty info therefore leaves no
        // page-dim rows, and the cache is left unchanged.
        this.getModel().deleteEntryData(PAGEDIM_ENTITY);
        if (pageDimMemberInfo == null || pageDimMemberInfo.getDimViewKeyPairList().isEmpty()) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // All rows are created in one batch and filled between beginInit and endInit, and the view
        // is refreshed once after the loop.
        getModel().beginInit();
        getModel().batchCreateNewEntryRow(PAGEDIM_ENTITY, pageDimMemberInfo.getDimViewKeyPairList().size());
        int i = 0;
        for (Pair<String, Long> pair : pageDimMemberInfo.getDimViewKeyPairList()) {
            String dimNumber = pair.getLeft();
            Long viewId = pair.getRight();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            Set<String> initialMembers = pageDimMemberInfo.getMembers(dimNumber, viewId);
            // Member numbers from the info are turned into cached Member objects so that both
            // names and numbers can be written to the row.
            List<Member> members = modelCacheHelper.getMembers(dimNumber, viewId, initialMembers);
            getModel().setValue(PAGEDIMENSION, dimension.getId(), i);
            setSelectMembers(members, i);
            getModel().setValue(DIMVIEW, viewId, i);
            // DataType and Version rows are made read-only, so their members stay as the templates
            // set them.
            getView().setEnable(isPageDimMemberEnable(dimNumber), i, PAGEDIMMEMBER, PAGEDIMMEMBERNUMBER);
            i++;
        }
        getModel().endInit();
        getView().updateView(PAGEDIM_ENTITY);
        // The cache is written last, so it always matches the rows just built.
        cacheReportPageDimData(pageDimMemberInfo);
    }

    private void setSelectMembers(List<Member> members, int row) {
        // For example, members named Alpha and Beta with numbers A01 and B02 give "Alpha,Beta" and
        // "A01,B02". Null or an empty list clears both fields.
        if (members != null && !members.isEmpty()) {
            getModel().setValue(PAGEDIMMEMBER, members.stream().map(Member::getName).collect(Collectors.joining(",")), row);
            getModel().setValue(PAGEDIMMEMBERNUMBER, members.stream().map(Member::getNumber).collect(Collectors.joining(",")), row);
        } else {
            getModel().setValue(PAGEDIMMEMBER, "", row);
            getModel().setValue(PAGEDIMMEMBERNUMBER, "", row);
        }
    }

    // Merges new dimension and view keys into the cached info. putIfAbsent keeps members the user
    // already chose for keys that exist, and then the entry and cache are rebuilt from the merged
    // info.
    private void appendReportPageDimData(PageDimMemberInfo<String> pageDimMemberInfo) {
        PageDimMemberInfo<String> reportPageDimData = getReportPageDimData();
        Set<String> dimViewKeys = pageDimMemberInfo.getDimViewKeys();
        for (String dimViewKey : dimViewKeys) {
            reportPageDimData.getDimViewKeys().add(dimViewKey);
            reportPageDimData.getMembers().putIfAbsent(dimViewKey, pageDimMemberInfo.getMembers().get(dimViewKey));
        }
        loadReportPageDimData(reportPageDimData);
    }

    /**
     * 获取默认sheetName名称格式
     **/
    private static Map<String, Object> getDefaultSheetNameDefaultInfo() {
        // All three default rule maps share this shape: selectedFiled is a list of FiledMember,
        // joiner is a JoinerTypeEnum index, and fixvalue is text. getNameFormatShowString and the
        // rule form both read that shape.
        Map<String, Object> sheetNameFormatInfo = new HashMap<>(4);
        String entityName = ResManager.loadKDString("组织名称", "BgmReportExportDataPlugin_5", "epm-eb-formplugin");
        String reportName = ResManager.loadKDString("报表名称", "BgmReportExportDataPlugin_4", "epm-eb-formplugin");
        // The sheet default combines report name and organization name in that order, joined by
        // the underline joiner.
        List<BgmReportExportFileRulePlugin.FiledMember> filedMembers = new ArrayList<>(10);
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("report.name", reportName, true));
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("entity.name", entityName, true));
        sheetNameFormatInfo.put("selectedFiled", filedMembers);
        sheetNameFormatInfo.put("joiner", JoinerTypeEnum.UNDER_LINE.getIndex()); // 默认下划线
        sheetNameFormatInfo.put("fixvalue", "");
        return sheetNameFormatInfo;
    }

    /**
     * 获取默认excel名称格式
     **/
    private static Map<String, Object> getDefaultExcelNameFormatInfo() {
        Map<String, Object> excelNameFormatInfo = new HashMap<>(4);
        // The Excel default uses only the organization name, so one Excel file is named per
        // organization value.
        List<BgmReportExportFileRulePlugin.FiledMember> excelFiledMembers = new ArrayList<>(10);
        String entityName = ResManager.loadKDString("组织名称", "BgmReportExportDataPlugin_5", "epm-eb-formplugin");
        excelFiledMembers.add(new BgmReportExportFileRulePlugin.FiledMember("entity.name", entityName, true));
        excelNameFormatInfo.put("selectedFiled", excelFiledMembers);
        excelNameFormatInfo.put("joiner", JoinerTypeEnum.UNDER_LINE.getIndex());
        excelNameFormatInfo.put("fixvalue", "");
        return excelNameFormatInfo;
    }

    /**
     * 获取默认文件名称格式
     **/
    private static Map<String, Object> getDefaultFileNameFormatInfo() {
        Map<String, Object> fileNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiledMembers = new ArrayList<>(10);
        // The zip default has a single fixvalue field and no joiner. Its label therefore shows
        // only the localized fixed text stored under "fixvalue".
        fileFiledMembers.add(new BgmReportExportFileRulePlugin.FiledMember("fixvalue",
                ResManager.loadKDString("固定值", "BgmReportExportDataPlugin_2", "epm-eb-formplugin"), true));
        fileNameFormatInfo.put("selectedFiled", fileFiledMembers);
        fileNameFormatInfo.put("joiner", JoinerTypeEnum.NO.getIndex());
        fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin"));
        return fileNameFormatInfo;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The page-dim member field and the three naming labels respond to clicks. The click
        // handler tells them apart by control key.
        addClickListeners(PAGEDIMMEMBER, "filename", "excelname", "sheetname");

        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.addRowClickListener(this);

        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both export buttons pass through beforeExportCheck. Setting cancel to true stops
        // itemClick from running for that click.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (kd.bos.dataentity.utils.StringUtils.equals("btn_export", itemKey) || kd.bos.dataentity.utils.StringUtils.equals("btn_exportpreview", itemKey)) {
            evt.setCancel(beforeExportCheck());
        }
    }

    // Returns true to cancel. That happens when no template row exists, when the page-dim entry is
    // empty, or when any page-dim row has an empty member-number field.
    private boolean beforeExportCheck() {
        DynamicObjectCollection reportProcessEntity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        if (reportProcessEntity == null || reportProcessEntity.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先添加至少一张报表。", "BgmReportBatchExportPlugin_NoReport", "epm-eb-formplugin"));
            return true;
        }
        DynamicObjectCollection pageDimMembers = getModel().getEntryEntity(PAGEDIM_ENTITY);
        // An empty page-dim entry counts as incomplete, the same as a row with no member numbers.
        boolean isEmpty = pageDimMembers == null || pageDimMembers.isEmpty();
        if (!isEmpty) {
            for (DynamicObject pageDimMember : pageDimMembers) {
                if (StringUtils.isEmpty(pageDimMember.getString(PAGEDIMMEMBERNUMBER))) {
                    isEmpty = true;
                    break;
                }
            }
        }
        if (isEmpty) {
            getView().showTipNotification(ResManager.loadKDString("请完整填写页面维信息。", "BgmReportExportDataPlugin_6", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        if (kd.bos.dataentity.utils.StringUtils.equals("btn_export", clickKey)) {
            // The chosen options are saved before each export or preview starts. That save reads
            // the cached naming formats and throws if any is missing.
            handleUserRemember();
            exportReportData(false);
        } else if ("btn_download".equals(clickKey)) {
            openDownloadPage();
        } else if ("btn_add".equals(clickKey)) {
            openAddReportTemplatePage();
        } else if ("btn_exportpreview".equals(clickKey)) {
            handleUserRemember();
            openExportPreviewPage(false);
        }
    }

    private void openExportPreviewPage(boolean isAfterConfirm) {
        // Collected into a set, so duplicate template rows count once.
        Set<Long> templateIds = getModel().getEntryEntity(REPORTPROCESS_ENTITY).stream()
                .map(e -> e.getLong("templateid"))
                .collect(Collectors.toSet());
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }

        // Fewer than 10 distinct templates are parsed in this request. With 10 or more, the work
        // runs through the ASYNC_EXPORT_PREVIEW action, with isAfterConfirm passed as a string
        // that asyncTask converts back.
        if (templateIds.size() < 10) {
            taskAsyncExportPreviewPage(isAfterConfirm);
        } else {
            Map<String, String> custmoParamMap = new HashMap<>(1);
            custmoParamMap.put("isAfterConfirm", String.valueOf(isAfterConfirm));
            showAsyncForm(this, ASYNC_EXPORT_PREVIEW,
                    ResManager.loadKDString("正在解析报表数据，请勿关闭页面。", "BgmReportBatchExportPlugin_AsyncPreview", "epm-eb-formplugin"),
                    custmoParamMap);
        }
    }

    private void openAddReportTemplatePage() {
        // The picker offers only templates from the allOptionalTemplateIds parameter that are not
        // already in the entry. Its close callback returns a list of ids.
        Set<Long> allOptionalTemplateIds = getAllOptionalTemplateIds();
        Set<Long> templateIds = getModel().getEntryEntity(REPORTPROCESS_ENTITY).stream()
                .map(e -> e.getLong("templateid"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(templateIds)) {
            allOptionalTemplateIds.removeAll(templateIds);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_addexporttemplate");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addReportTemplate"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("templateIds", SerializationUtils.serializeToBase64(allOptionalTemplateIds));
        getView().showForm(formShowParameter);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        // Only deletions in the template entry trigger a page-dim recount. Deleting a page-dim row
        // does nothing here.
        if (REPORTPROCESS_ENTITY.equals(name)) {
            afterRemoveReportTemplate();
        }
    }

    private void afterRemoveReportTemplate() {
        Set<Long> templateIds = getModel().getEntryEntity(REPORTPROCESS_ENTITY).stream()
                .map(e -> e.getLong("templateid"))
                .collect(Collectors.toSet());
        // The page dimensions of the remaining templates are recomputed in this request, whatever
        // the template count.
        PageDimMemberInfo<String> pageDimInitialMembers = getTemplatePageDimInitialMembers(templateIds);
        Long currentEntityViewId = getEntityViewId();
        List<Integer> needRemovePageDimRows = new ArrayList<>();
        Set<String> removedDimViewKeys = new HashSet<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            String pageDim = dynamicObject.getString("pagedimension.number");
            Long viewId = dynamicObject.getLong(DIMVIEW + ".id");
            if (!pageDimInitialMembers.existDimViewKey(pageDim, viewId)) {
                // The Entity row on the current org view is always kept, because
                // dealInitialMemberInfo may add it from the chosen organizations rather than from
                // any template.
                if (SysDimensionEnum.Entity.getNumber().equals(pageDim) && Objects.equals(currentEntityViewId, viewId)) {
                    continue;
                }
                // seq is 1-based, so the row with seq 3 is deleted as index 2.
                needRemovePageDimRows.add(dynamicObject.getInt("seq") - 1);
                removedDimViewKeys.add(PageDimMemberInfo.getDimViewKey(pageDim, viewId));
            }
        }
        if (CollectionUtils.isNotEmpty(needRemovePageDimRows)) {
            getModel().deleteEntryRows(PAGEDIM_ENTITY, needRemovePageDimRows.stream().mapToInt(Integer::valueOf).toArray());
        }
        // The cached info loses the same keys. Without this, a later append would bring back the
        // old members through putIfAbsent.
        if (CollectionUtils.isNotEmpty(removedDimViewKeys)) {
            PageDimMemberInfo<String> cacheData = getReportPageDimData();
            for (String dimViewKey : removedDimViewKeys) {
                cacheData.getDimViewKeys().remove(dimViewKey);
                cacheData.getMembers().remove(dimViewKey);
            }
            cacheReportPageDimData(cacheData);
        }
    }

    private void openDownloadPage() {
        final Long modelId = getModelId();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        // 设置界面为模态
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        //设置弹窗大小
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);

        showParameter.setMultiSelect(true);
        // 设置可返回
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);

        // The user restriction is applied twice: as a custom parameter for the list form and as
        // QFilters on model and creator.
        showParameter.setCustomParam("model", modelId);
        //只展示本人导出记录
        showParameter.setCustomParam("creater", getUserId());

        //设置过滤条件
        List<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", modelId));
        filters.add(new QFilter("creater", "=", getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);
        getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opKey = ((Control) evt.getSource()).getKey();
        // Clicking the member field opens the picker for the focused page-dim row. Clicking a
        // naming label opens the rule form for that label.
        if (PAGEDIMMEMBER.equals(opKey)) {
            openPageDimMemberSelectF7();
        } else if ("filename".equals(opKey) || "excelname".equals(opKey) || "sheetname".equals(opKey)) {
            openFileNameRulePage(opKey);
        }
    }

    private void openPageDimMemberSelectF7() {
        EntryGrid entryGrid = (EntryGrid) getControl(PAGEDIM_ENTITY);
        // Without a focused row, getEntryRowEntity gives null and no picker opens.
        DynamicObject rowEntity = getModel().getEntryRowEntity(PAGEDIM_ENTITY, entryGrid.getEntryState().getFocusRow());
        if (rowEntity == null) {
            return;
        }

        Long modelId = getModelId();
        Long bizRangeId = getBizRangeId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        String dimNumber = rowEntity.getString("pagedimension.number");
        Long viewId = rowEntity.getLong(DIMVIEW + ".id");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        // 设置适用数据集ID
        Set<Long> templateIds = getModel().getEntryEntity(REPORTPROCESS_ENTITY).stream()
                .map(row -> row.getLong("templateid"))
                .collect(Collectors.toSet());
        // The picker is limited to the datasets that the listed templates use, found through the
        // dataset.id of each template record.
        if (templateIds != null && !templateIds.isEmpty()) {
            Set<Long> dataSetIds = new HashSet<>(12);
            final QFilter filter = new QFilter("id", "in", templateIds);
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryDataSetId", "eb_templateentity", "dataset.id", filter.toArray(), null)) {
                while (ds != null && ds.hasNext()) {
                    dataSetIds.add(ds.next().getLong("dataset.id"));
                }
            }
            f7Param.setDatasetIds(new ArrayList<>(dataSetIds));
        }
        f7Param.setBusModelId(bizRangeId);
        f7Param.setViewId(viewId);
        // Only members that some listed template, or the optional organization list for Entity,
        // allows can be picked.
        f7Param.addCustomFilter(new QFilter("number", "in",
                getPageDimAvailableMembers(dimNumber, viewId).stream().map(Member::getNumber).collect(Collectors.toSet())));

        // 设置选中记录
        List<Member> members = modelCacheHelper.getMembers(dimNumber, viewId, getReportPageDimData().getMembers(dimNumber, viewId));
        f7Param.setSelectIds(members.stream().map(Member::getId).collect(Collectors.toSet()));
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, PAGEDIM_ENTITY));
    }

    private Set<Member> getPageDimAvailableMembers(String dimNum, Long viewId) {
        Long modelId = getModelId();
        Pair<ProcessTypeEnum, Long> processInfo = getProcessInfo();
        Set<Long> templateIds = getModel().getEntryEntity(REPORTPROCESS_ENTITY).stream()
                .map(e -> e.getLong("templateid"))
                .collect(Collectors.toSet());
        Set<Member> members = new HashSet<>();
        // Entity members come only from the allOptionalEntityIds parameter. Other dimensions take
        // the union of what each template allows, with one helper call per template and null
        // results skipped.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
            Set<Long> allOptionalEntityIds = getAllOptionalEntityIds();
            members.addAll(getIModelCacheHelper().getMembers(dimNum, viewId, new ArrayList<>(allOptionalEntityIds)));
        } else {
            for (Long templateId : templateIds) {
                PageDimAvailableMemberInfo<Member> pageDimAvailableMemberInfo = ReportBatchExportHelper
                        .getInstance().getPageDimAvailableMembers(modelId, viewId, processInfo, templateId);
                Set<Member> availableMembers = pageDimAvailableMemberInfo.getAvailableMembers(dimNum, viewId);
                if (availableMembers != null) {
                    members.addAll(availableMembers);
                }
            }
        }
        return members;
    }

    private void openFileNameRulePage(String closedCallBackId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        // The caption depends on which label was clicked. Any key other than filename or excelname
        // is treated as the sheet rule.
        if ("filename".equals(closedCallBackId)) {
            formShowParameter.setCaption(ResManager.loadKDString("导出zip文件名命名规则", "BgmReportBatchExportPlugin_filename", "epm-eb-formplugin"));
        } else if ("excelname".equals(closedCallBackId)) {
            formShowParameter.setCaption(ResManager.loadKDString("导出excel文件命名规则", "BgmReportBatchExportPlugin_excelname", "epm-eb-formplugin"));
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("导出sheet页命名规则", "BgmReportBatchExportPlugin_sheetname", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the label key, so closedCallBack sends the result to
        // dealNameClosedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closedCallBackId));
        // 设置用户传参
        formShowParameter.setCustomParam("source", closedCallBackId);
        // The current rule is split into selectedFiledStr, joiner and fixvalue for the rule form.
        // getFileNameFormat throws if the key was never cached.
        Map<String, Object> fileNameFormat = getFileNameFormat(closedCallBackId);
        formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(fileNameFormat.get("selectedFiled")));
        formShowParameter.setCustomParam("joiner", fileNameFormat.get("joiner"));
        formShowParameter.setCustomParam("fixvalue", fileNameFormat.get("fixvalue"));
        formShowParameter.setCustomParam("model", getModelId());
        //页面自定义维信息
        formShowParameter.setCustomParam("customDimList", SerializationUtils.serializeToBase64(getPageCustomDimList()));
        getView().showForm(formShowParameter);
    }

    private List<String> getPageCustomDimList() {
        // A LinkedHashSet keeps entry order and lists a dimension once even when it appears under
        // several views.
        Set<String> dimSet = new LinkedHashSet<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        for (DynamicObject object : entryEntity) {
            String dimNum = object.getString("pagedimension.number");
            if (!cacheHelper.getDimension(dimNum).isPreset()) {
                dimSet.add(dimNum);
            }
        }
        return new ArrayList<>(dimSet);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeRelationCache();
    }

    private void removeRelationCache() {
    }

    private void removeRelationCache(int row) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        evt.getRow();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Null return data means the child form was closed without a result, so it is ignored. The
        // default async close callback is the exception and is handled even without data.
        if (returnData == null && !"DEFAULT_ASYNC_CLOSE_CALLBACK".equals(actionId)) {
            return;
        }

        switch (actionId) {
            case "filename":
            case "excelname":
            case "sheetname":
                // The three naming labels share one handler, which finds the label from
                // "namesource" in the returned map.
                dealNameClosedCallBack(returnData);
                break;
            case PAGEDIM_ENTITY:
                dealPageDimCloseCallBack(returnData);
                break;
            case "parseReportTemplateData":
                loadReportData(getTaskParseReportData(returnData));
                break;
            case "addReportTemplate":
                addReportTemplate(returnData);
                break;
            case "exportPreview":
                // Closing the preview form starts the export of the request list it was built
                // from, with no return data checked beyond the null test above.
                exportFromPreview();
                break;
            case "DEFAULT_ASYNC_CLOSE_CALLBACK":
                handleAsyncExportCallBack(returnData);
                break;
            case "exportCloseCallBack":
                break;
            default:
                break;
        }
    }

    private void handleAsyncExportCallBack(Object returnData) {
        // The naming formats are read before ViewPluginTaskHelper.callBack and written back
        // afterwards. Later exports call getFileNameFormat, which throws when these keys are
        // missing.
        String fileNameCache = getPageCache().get("filename");
        String excelNameCache = getPageCache().get("excelname");
        String sheetNameCache = getPageCache().get("sheetname");

        ViewPluginTaskHelper.callBack(returnData, getView());
        //回调后将命名格式重新放入pagecache中
        if (fileNameCache != null) {
            getPageCache().put("filename", fileNameCache);
        }
        if (excelNameCache != null) {
            getPageCache().put("excelname", excelNameCache);
        }
        if (sheetNameCache != null) {
            getPageCache().put("sheetname", sheetNameCache);
        }
    }

    @Override
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        // isAfterConfirm travels as the string from custmoParamMap. A missing map or key means
        // false.
        boolean isAfterConfirm = false;
        if (paramMap != null && paramMap.get("isAfterConfirm") != null) {
            isAfterConfirm = Convert.toBool(paramMap.get("isAfterConfirm"));
        }
        switch (actionIdString) {
            case ASYNC_EXPORT_REPORT_DATA:
                taskAsyncExportReportData(isAfterConfirm);
                break;
            case ASYNC_EXPORT_PREVIEW:
                taskAsyncExportPreviewPage(isAfterConfirm);
                break;
            case ASYNC_EXPORT_FROM_PREVIEW:
                taskAsyncExportFromPreview();
                break;
            case ASYNC_POLL_EXPORT_STATUS:
                String pollExportLogId = getPageCache().get(CACHE_EXPORT_LOG_ID);
                String pollTimeoutStr = getPageCache().get(CACHE_EXPORT_TIMEOUT);
                // Resumes polling with the cached log id. The timeout defaults to 900 seconds when
                // none was cached.
                int pollTimeout = kd.bos.dataentity.utils.StringUtils.isNotBlank(pollTimeoutStr) ? Integer.parseInt(pollTimeoutStr) : 900;
                taskAsyncPollExportStatus(pollExportLogId, pollTimeout);
                break;
            default:
                break;
        }
    }

    // Builds requests and then chooses one outcome. Validation errors before confirmation either
    // stop the export, when no request is valid, or ask to continue. No requests shows a tip.
    // Otherwise a first run asks to confirm the sheet count, and a confirmed run exports. For
    // example, 3 valid requests with 1 error ask to continue, and Yes reruns with isAfterConfirm
    // true, which skips both prompts.
    private void taskAsyncExportReportData(boolean isAfterConfirm) {
        try {
            ReportBatchExportRequest request = buildReportBatchExportRequest();
            // The left side is one request per sheet. The right side maps a key to its error
            // messages.
            Pair<List<ReportExportDataRequest>, Map<String, Set<String>>> result =
                    ReportBatchExportService.getInstance().createReportExportDataRequestList(request);
            List<ReportExportDataRequest> reportExportDataRequestList = result.getLeft();
            Map<String, Set<String>> errorInfoMap = result.getRight();
            boolean hasError = errorInfoMap != null && errorInfoMap.size() > 0;
            boolean hasRequests = reportExportDataRequestList != null && !reportExportDataRequestList.isEmpty();
            if (hasError && !isAfterConfirm) {
                List<String> errorInfos = new ArrayList<>(16);
                for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()) {
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    for (String s : value) {
                        // Each message is formatted as message:key through the "%1:%2" pattern,
                        // one line per message.
                        errorInfos.add(ResManager.loadResFormat("%1:%2", "BgmReportExportDataPlugin_13", "epm-eb-formplugin", s, key));
                    }
                }
                if (!hasRequests) {
                    String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，无法导出。",
                            "BgmReportBatchExportPlugin_ExportFailed", "epm-eb-formplugin");
                    getView().showMessage(errorTitle, String.join("\n", errorInfos), MessageTypes.Default);
                    return;
                }
                String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，请确认是否继续导出？",
                        "BgmReportExportDataPlugin_12", "epm-eb-formplugin");
                getView().showConfirm(errorTitle, String.join("\n", errorInfos), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener("exportDataConfirm"));
                return;
            }
            if (!hasRequests) {
                getView().showTipNotification(ResManager.loadKDString("没有可导出的数据。", "BgmReportBatchExportPlugin_NoData", "epm-eb-formplugin"));
                return;
            }
            if (!isAfterConfirm) {
                int sheetCount = reportExportDataRequestList.size();
                String confirmMsg = ResManager.loadResFormat("本次导出包含sheet页总共%1个，请确认是否继续导出？",
                        "BgmReportBatchExportPlugin_ExportSheetCount", "epm-eb-formplugin", String.valueOf(sheetCount));
                getView().showConfirm(confirmMsg, "",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exportDataConfirm"));
                return;
            }
            // Returns a tips map with "success", "failed" and, when a log record exists,
            // "exportLogId". The exportfileid page-cache value is passed through.
            CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
            String exportFileId = getPageCache().get("exportfileid");
            Map<String, String> returnTipsMap = ReportBatchExportHelper.getInstance().exportReportDataWithErrorHandling(reportExportDataRequestList, getView(),
                    closeCallBack, exportFileId);
            //打印弹窗信息
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(success)) {
                    boolean enablePoll = BgParamUtils.loadBooleanParam(
                            "EXPORT_STATUS_POLL_ENABLED", true);
                    String exportLogId = returnTipsMap.get("exportLogId");
                    // Polling starts only when the EXPORT_STATUS_POLL_ENABLED parameter is on,
                    // which is the default, and the log id converts to a non-null id. Otherwise
                    // the success text is shown at once.
                    if (enablePoll && IDUtils.isNotNull(IDUtils.toLong(exportLogId))) {
                        int exportTimeout = getExportTimeoutSeconds(reportExportDataRequestList);
                        // Cached before polling starts so that the ASYNC_POLL_EXPORT_STATUS action
                        // can reuse the same values.
                        getPageCache().put(CACHE_EXPORT_TIMEOUT, String.valueOf(exportTimeout));
                        getPageCache().put(CACHE_EXPORT_LOG_ID, exportLogId);
                        taskAsyncPollExportStatus(exportLogId, exportTimeout);
                    } else {
                        getView().showSuccessNotification(success);
                    }
                } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(failed)) {
                    getView().showTipNotification(failed);
                }
            }
        } catch (KDEpmExportFileNameTooLongException e) {
            getView().showTipNotification(e.getMessage());
        } catch (Exception exception) {
            log.error(exception);
            log.error(this.getClass().getName());
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            } else {
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        }
    }

    private int getExportTimeoutSeconds(List<ReportExportDataRequest> requestList) {
        Object exportTimoutObj = null;
        // The page field is read only if the model has an exporttimout property. Its value is
        // parsed as an int.
        if (this.getModel().getProperty("exporttimout") != null) {
            exportTimoutObj = this.getModel().getValue("exporttimout");
        }
        if (exportTimoutObj != null) {
            return Integer.parseInt(exportTimoutObj.toString());
        }
        // Falls back to the timeout of the first request, and to 1800 seconds when there are no
        // requests.
        if (requestList != null && !requestList.isEmpty()) {
            return requestList.get(0).getExportTimeout();
        }
        return 1800;
    }

    // Blocks the calling task thread, sleeping 3000 ms before each read of the eb_exportfilelist
    // record, until a final status appears or twice the timeout has passed. A missing record and
    // unknown statuses keep the loop going.
    private void taskAsyncPollExportStatus(String exportLogId, int exportTimeout) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(exportLogId)) {
            getView().showTipNotification(ResManager.loadKDString(
                    "导出任务已提交，请在下载列表中查看进度。",
                    "BgmReportBatchExportPlugin_PollNoId", "epm-eb-formplugin"));
            return;
        }
        // The value is widened to long before multiplying. For example, 900 seconds gives
        // 1,800,000 ms, which is about 600 reads at 3 seconds each.
        long maxPollTimeMs = (long) exportTimeout * 2 * 1000;
        long startTime = System.currentTimeMillis();
        boolean done = false;
        try {
            while (!done) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= maxPollTimeMs) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "导出任务处理时间较长，请在下载列表中查看导出进度，完成后可直接下载。",
                            "BgmReportBatchExportPlugin_PollTimeout", "epm-eb-formplugin"));
                    done = true;
                    return;
                }
                Thread.sleep(POLL_INTERVAL_MS);
                DynamicObject exportFile = BusinessDataServiceHelper.loadSingle(exportLogId,
                        "eb_exportfilelist");
                if (exportFile == null) {
                    continue;
                }
                String status = exportFile.getString("status");
                // For EXPORT_END and PART_END, a non-blank url is sent to the browser as a
                // download action. The record's downloadcount is then increased by one and saved.
                if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
                    String url = exportFile.getString("url");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(url)) {
                        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
                        int downloadCount = exportFile.getInt("downloadcount") + 1;
                        exportFile.set("downloadcount", downloadCount);
                        SaveServiceHelper.update(exportFile);
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("导出成功，文件已下载。", "BgmReportBatchExportPlugin_PollSuccess", "epm-eb-formplugin"));
                    done = true;
                } else if (ExportFileStatusEnum.PART_END.getIndex().equals(status)) {
                    String url = exportFile.getString("url");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(url)) {
                        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
                        int downloadCount = exportFile.getInt("downloadcount") + 1;
                        exportFile.set("downloadcount", downloadCount);
                        SaveServiceHelper.update(exportFile);
                    }
                    getView().showTipNotification(ResManager.loadKDString(
                            "导出部分完成，部分报表未能成功导出，已下载的内容可在下载列表中查看详情。",
                            "BgmReportBatchExportPlugin_PollPartEnd", "epm-eb-formplugin"));
                    done = true;
                } else if (ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(status)) {
                    String url = exportFile.getString("url");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(url)) {
                        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
                        int downloadCount = exportFile.getInt("downloadcount") + 1;
                        exportFile.set("downloadcount", downloadCount);
                        SaveServiceHelper.update(exportFile);
                        getView().showTipNotification(ResManager.loadKDString(
                                "导出超时，已导出的部分文件已下载。未完成的报表可在下载列表中查看，支持续导。",
                                "BgmReportBatchExportPlugin_PollExportTimeout", "epm-eb-formplugin"),
                                100000);
                    } else {
                        getView().showTipNotification(ResManager.loadKDString(
                                "导出任务处理时间较长，请在下载列表中查看导出进度，完成后可直接下载。",
                                "BgmReportBatchExportPlugin_PollTimeout", "epm-eb-formplugin"));
                    }
                    done = true;
                } else if (ExportFileStatusEnum.EXPORT_FAIL.getIndex().equals(status)) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "导出失败，请在下载列表中查看详情。",
                            "BgmReportBatchExportPlugin_PollFailed", "epm-eb-formplugin"));
                    done = true;
                } else if (ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex().equals(status)) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "导出已取消。",
                            "BgmReportBatchExportPlugin_PollCancelled", "epm-eb-formplugin"));
                    done = true;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can see it. No notification is
            // shown in this case.
            Thread.currentThread().interrupt();
            logger.warn("BgmReportBatchExportPlugin poll export status interrupted.");
        } catch (Exception e) {
            // Any other error while polling is logged, and the user is told to follow progress in
            // the download list.
            logger.error("BgmReportBatchExportPlugin poll export status error.", e);
            getView().showTipNotification(ResManager.loadKDString(
                    "导出任务已提交，请在下载列表中查看进度。",
                    "BgmReportBatchExportPlugin_PollError", "epm-eb-formplugin"));
        }
    }

    // Builds the same requests as the direct export. Validation errors before confirmation ask to
    // continue through "exportPreviewConfirm" when some requests are valid, or stop with a message
    // when none are. There is no sheet-count prompt on this path.
    private void taskAsyncExportPreviewPage(boolean isAfterConfirm) {
        try {
            ReportBatchExportRequest request = buildReportBatchExportRequest();
            Pair<List<ReportExportDataRequest>, Map<String, Set<String>>> result =
                    ReportBatchExportService.getInstance().createReportExportDataRequestList(request);
            List<ReportExportDataRequest> reportExportDataRequestList = result.getLeft();
            Map<String, Set<String>> errorInfoMap = result.getRight();
            if (errorInfoMap != null && errorInfoMap.size() > 0) {
                if (!isAfterConfirm) {
                    List<String> errorInfos = new ArrayList<>(16);
                    for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()) {
                        String key = entry.getKey();
                        Set<String> value = entry.getValue();
                        for (String s : value) {
                            errorInfos.add(ResManager.loadResFormat("%1:%2", "BgmReportExportDataPlugin_13", "epm-eb-formplugin", s, key));
                        }
                    }
                    if (reportExportDataRequestList != null && !reportExportDataRequestList.isEmpty()) {
                        String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，请确认是否继续导出？",
                                "BgmReportExportDataPlugin_12", "epm-eb-formplugin");
                        getView().showConfirm(errorTitle, String.join("\n", errorInfos), MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, new ConfirmCallBackListener("exportPreviewConfirm"));
                        return;
                    }
                    String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，无法导出。",
                            "BgmReportBatchExportPlugin_ExportFailed", "epm-eb-formplugin");
                    getView().showMessage(errorTitle, String.join("\n", errorInfos), MessageTypes.Default);
                    return;
                }
            } else if (reportExportDataRequestList == null || reportExportDataRequestList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有可导出的数据。", "BgmReportBatchExportPlugin_NoData", "epm-eb-formplugin"));
                return;
            }
            // The list is cached for taskAsyncExportFromPreview and is also passed, serialized, to
            // the preview form for display.
            putBase64CacheByBigObject(CACHE_PREVIEW_EXPORT_DATA_LIST, reportExportDataRequestList);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_reportexportpreview");
            // Closing the preview with a result leads to exportFromPreview through the
            // "exportPreview" case.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportPreview"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("exportDataList", SerializationUtils.serializeToBase64(reportExportDataRequestList));
            getView().showForm(formShowParameter);
        } catch (KDEpmExportFileNameTooLongException e) {
            getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            log.error(e);
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            } else {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    private void addReportTemplate(Object returnData) {
        // The add-template picker returns a list of ids. Any other type leaves the form unchanged.
        if (returnData instanceof List) {
            List<Long> addTemplateIds = (List<Long>) returnData;
            List<SimpleObject> templateList = getTemplateList(addTemplateIds);
            this.batchCreateEntryData(REPORTPROCESS_ENTITY, templateList.size(), operator -> {
                SimpleObject template = templateList.get(((ForObject) operator).getForIndex());
                DynamicObject rowObjet = ((ForObject) operator).getForRowObjet();
                fillReportTemplateEntryData(rowObjet, template);
            });
            // Page dimensions are parsed for the added templates only, then merged with the cached
            // info.
            appendReportPageDimData(getTemplatePageDimInitialMembers(addTemplateIds));
        }
    }

    private List<SimpleObject> getTemplateList(Collection<Long> templateIds) {
        Pair<ProcessTypeEnum, Long> processInfo = getProcessInfo();
        // Templates are looked up with the process relation id, or 0 when no process info was
        // passed.
        Long relationId = processInfo != null ? processInfo.getRight() : Long.valueOf(0L);
        return ReportBatchExportHelper.getInstance().getTemplateList(templateIds, relationId);
    }

    private void handleExportCloseCallBack(Map<String, Object> returnData) {
    }

    private void cachePageDimMemberMapAfterF7(List<Member> selectmembers) {
        EntryGrid entryGrid = (EntryGrid) getControl(PAGEDIM_ENTITY);
        // Uses the first selected grid row. No selection means nothing is cached.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        cachePageDimMemberMapAfterF7(selectmembers, selectRows[0]);
    }

    private void cachePageDimMemberMapAfterF7(List<Member> selectmembers, int rowindex) {
        DynamicObject row = getModel().getEntryRowEntity(PAGEDIM_ENTITY, rowindex);
        if (row == null) {
            return;
        }

        String dimNumber = row.getString("pagedimension.number");
        Long viewId = row.getLong(DIMVIEW + ".id");
        PageDimMemberInfo<String> pageDimMemberInfo = getReportPageDimData();
        // Replaces the member numbers for the row's dimension and view. Null members store an
        // empty set.
        pageDimMemberInfo.setMember(dimNumber, viewId,
                (selectmembers == null ? Sets.newHashSet() :
                        selectmembers.stream().map(Member::getNumber).collect(Collectors.toSet())));
        cacheReportPageDimData(pageDimMemberInfo);
    }

    public ReportExportHelper getExportHelper() {
        if (exportHelper == null) {
            exportHelper = ReportExportHelper.getInstance();
        }
        return exportHelper;
    }

    private void dealPageDimCloseCallBack(Object returnData) {
        // Each picked row becomes a Member with only its id, number and name. An empty or null
        // result clears the row.
        List<Member> selectmembers = new ArrayList<>(16);
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                Member member = new Member();
                member.setId(IDUtils.toLong(listSelectedRow.getPrimaryKeyValue()));
                member.setNumber(listSelectedRow.getNumber());
                member.setName(listSelectedRow.getName());
                selectmembers.add(member);
            }
        }

        // 赋值页面已选维度成员
        EntryGrid entryGrid = (EntryGrid) getControl(PAGEDIM_ENTITY);
        // The focused row is the one the picker was opened from in openPageDimMemberSelectF7.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        setSelectMembers(selectmembers, focusRow);
        cachePageDimMemberMapAfterF7(selectmembers, focusRow);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("exporttype".equals(name)) {
            setOptionVisibleByExportType();
        } else if (PAGEDIMMEMBER.equals(name)) {
            // Only a cleared names field matters here: the numbers field and the cached set for
            // the focused row are emptied to match.
            if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
                return;
            }
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || kd.bos.dataentity.utils.StringUtils.isEmpty(newValue.toString())) {
                EntryGrid entryGrid = (EntryGrid) getControl(PAGEDIM_ENTITY);
                int row = entryGrid.getEntryState().getFocusRow();
                if (row >= 0) {
                    setSelectMembers(null, row);
                    cachePageDimMemberMapAfterF7(null, row);
                }
            }
        }
    }

    private void dealNameClosedCallBack(Object returnData) {
        // The rule form returns a base64 map that carries its source label key under "namesource",
        // along with the rule fields.
        Map<String, Object> nameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) returnData);
        String nameSource = (String) nameFormatInfo.get("namesource");
        Label nameLabel = (Label) getControl(nameSource);
        nameLabel.setText(getNameFormatShowString(nameFormatInfo));
        // Caching after building the label text stores any field numbers that
        // getNameFormatShowString rewrote.
        cacheFileNameFormat(nameSource, nameFormatInfo);
    }

    // Each selected field contributes the fixed text for "fixvalue", or the field's name
    // otherwise, and the parts are joined with the sign that JoinerTypeEnum.getSignByIndex gives
    // for the joiner.
    private String getNameFormatShowString(Map<String, Object> nameFormatInfo) {
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormatInfo.get("selectedFiled");
        String joiner = (String) nameFormatInfo.get("joiner");
        String fixValue = (String) nameFormatInfo.get("fixvalue");
        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            if ("fixvalue".equals(filedMember.getFiledNumber())) {
                selectedFiledNames.add(fixValue);
            } else {
                if (filedMember.getFiledNumber() != null) {
                    // Rewrites the stored field number in place, so "org.name" becomes
                    // "entity.name" in the map the caller then caches.
                    String replace = filedMember.getFiledNumber().replace("org", "entity");
                    filedMember.setFiledNumber(replace);
                }
                selectedFiledNames.add(filedMember.getFiledName());
            }
        }
        return kd.bos.dataentity.utils.StringUtils.join(selectedFiledNames.toArray(), JoinerTypeEnum.getSignByIndex(joiner));
    }

    private void cacheFileNameFormat(String nameSource, Map<String, Object> nameFormatInfo) {
        getView().getPageCache().put(nameSource, SerializationUtils.serializeToBase64(nameFormatInfo));
    }

    private Map<String, Object> getFileNameFormat(String nameSource) {
        // Keys are the label control keys. A missing entry is an error rather than a default, so
        // every caller depends on initOptionInfo having run.
        String nameFormatInfo = getView().getPageCache().get(nameSource);
        if (nameFormatInfo == null) {
            throw new KDBizException(ResManager.loadKDString("名称格式信息获取失败。", "BgmReportExportDataPlugin_9", "epm-eb-formplugin"));
        }

        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
    }

    @Override
    public Long getModelId() {
        // The model id comes from the custom parameter, not the header field.
        return IDUtils.toLong(this.getCustomFormParam("model"));
    }

    /**
     * 记住导出字段选择
     */
    private void handleUserRemember() {
        // Stores the current export type, the three rule maps, the flags and the display type, so
        // the next open of this form restores them in initOptionInfo.
        ReportExportUserRemember remember = new ReportExportUserRemember()
                .setExportType(ReportExportTypeEnum.getByValue((String) getModel().getValue("exporttype")))
                .setFileNamingRuleJson(SerializationUtils.serializeToBase64(getFileNameFormat("filename")))
                .setExcelNamingRuleJson(SerializationUtils.serializeToBase64(getFileNameFormat("excelname")))
                .setSheetNamingRuleJson(SerializationUtils.serializeToBase64(getFileNameFormat("sheetname")))
                .setIncludePageDim(isIncludePageDim())
                .setMemberShowType(StringUtils.toNoEmptyString(getModel().getValue("membershowtype")))
                .setDivideCell(isDivideCell());
        ReportBatchExportUserRememberController.getInstance().saveReportExportUserRemember(remember);
    }

    /**
     * 构建统一导出请求对象
     *
     * @return 统一导出请求
     */
    private ReportBatchExportRequest buildReportBatchExportRequest() {
        ReportBatchExportRequest request = new ReportBatchExportRequest();

        // 基本信息
        request.setModelId(getModelId());
        request.setPeriod(getPeriodId());
        request.setVersionId(getVersionId());
        request.setDataTypeId(getDataTypeId());
        request.setEntityViewId(getEntityViewId());

        // 流程信息
        Pair<ProcessTypeEnum, Long> processInfo = getProcessInfo();
        if (processInfo != null) {
            request.setProcessType(processInfo.getLeft());
            request.setTaskProcessId(processInfo.getRight());
        }
        // 业务信息
        request.setSchemeId(getSchemeId());

        // 命名格式
        request.setFileNameFormat(getFileNameFormat("filename"));
        request.setExcelNameFormat(getFileNameFormat("excelname"));
        request.setSheetNameFormat(getFileNameFormat("sheetname"));

        // 导出选项
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        // An exportType custom parameter, when present, overrides the page's export-type field.
        if(exportTypeEnum == null){
            exportTypeEnum = ReportExportTypeEnum.getByValue((String) getModel().getValue("exporttype"));
        }
        request.setExportType(exportTypeEnum);

        request.setDivideCell(isDivideCell());
        request.setIncludePageDim(isIncludePageDim());
        // 从页面获取成员展示方式
        Object membershowtype = getModel().getValue("membershowtype");
        if (membershowtype != null) {
            MemberDisplayTypeEnum displayTypeEnum = MemberDisplayTypeEnum
                    .getMemberDisplayTypeByIndex(Integer.parseInt(membershowtype.toString()));
            request.setMemberDisplayTypeEnum(displayTypeEnum);
        }

        // 报表模板分录
        DynamicObjectCollection templateEntity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);

        List<Long> templateIds = new ArrayList<>();
        Map<Long, String> templateIdNameMap = new HashMap<>();
        Map<Long, String> templateIdNumberMap = new HashMap<>();

        // If the same template id appears twice, the list keeps both entries while the maps keep
        // the last name and number.
        for (DynamicObject templateRow : templateEntity) {
            Long templateId = templateRow.getLong("templateid");
            templateIds.add(templateId);
            templateIdNameMap.put(templateId, templateRow.getString("templatename"));
            templateIdNumberMap.put(templateId, templateRow.getString("templatenumber"));
        }

        request.setReportTemplateIds(templateIds);
        request.setTemplateIdNameMap(templateIdNameMap);
        request.setTemplateIdNumberMap(templateIdNumberMap);

        // 页面维成员信息（从页面维分录获取用户选择）
        request.setPageDimMemberInfo(getUserSelectedPageDimMembers());
        // 指定组织筛选：从页面维的组织维成员中解析选中的成员ID
        request.setSelectedEntityIds(getSelectedEntityIdsFromPageDim());

        // 导出控制
        Object maxExportSheetSizeObj = getModel().getValue("maxexportsheet");
        // maxexportsheet is optional. Without a value, the request's own default stays.
        if (maxExportSheetSizeObj != null) {
            request.setMaxExportSheetSize(Integer.parseInt(maxExportSheetSizeObj.toString()));
        }

        // 过滤条件
        request.setFilterInfo(getFilterInfo());

        // 系统当前变量成员映射
        request.setSysCurVarMemberMap(getSysCurVarMemberMapObj());
        //业务实体编码
        request.setBizEntityNumber(getBizEntityNumberForExport());
        //导出人
        request.setUserId(getUserId());

        return request;
    }

    /**
     * 获取过滤条件信息
     *
     * @return 过滤条件信息
     */
    private String getFilterInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("filterInfo");
    }

    /**
     * 获取系统当前变量成员映射
     *
     * @return 系统当前变量成员映射对象
     */
    private Object getSysCurVarMemberMapObj() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        return formShowParameter.getCustomParam("sysCurVarMemberMap");
    }

    /**
     * 获取导出场景下的业务实体编码
     *
     * @return 业务实体编码
     */
    private String getBizEntityNumberForExport() {
        return getBizEntityNumber();
    }

    private boolean isIncludePageDim() {
        Object checkbox_includepagedim = getModel().getValue("isincludepagedim");
        // Booleans are parsed from the value's text, so anything other than "true", ignoring case,
        // counts as false, and so does null.
        if (checkbox_includepagedim != null) {
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }

    private boolean isDivideCell() {
        Object isDivideCell = getModel().getValue("isdividecell");
        if (isDivideCell != null) {
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }

    private boolean isPageDimMemberEnable(String dimNumber) {
        // Returns false for DataType and Version, which makes their page-dim rows read-only.
        return !(dimNumber.equals(SysDimensionEnum.DataType.getNumber()) || dimNumber.equals(SysDimensionEnum.Version.getNumber()));
    }

    private void exportReportData(boolean isAfterConfirm) {
        Map<String, String> custmoParamMap = new HashMap<>(1);
        custmoParamMap.put("isAfterConfirm", String.valueOf(isAfterConfirm));
        boolean enablePoll = BgParamUtils.loadBooleanParam(
                "EXPORT_STATUS_POLL_ENABLED", true);
        boolean canBackground = enablePoll;
        // Background running is allowed only when polling is enabled and the run is already
        // confirmed. The first, unconfirmed run only builds requests and prompts.
        showAsyncForm(this, ASYNC_EXPORT_REPORT_DATA,
                ResManager.loadKDString("正在导出报表数据，请勿关闭页面。", "BgmReportBatchExportPlugin_AsyncExport", "epm-eb-formplugin"), custmoParamMap, canBackground && isAfterConfirm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer continues. Export reruns as confirmed, and preview reopens as
        // confirmed, which skips the error prompt.
        if ("exportDataConfirm".equals(callBackId)) {
            if (result == MessageBoxResult.Yes) {
                exportReportData(true);
            }
        } else if ("exportPreviewConfirm".equals(callBackId)) {
            if (result == MessageBoxResult.Yes) {
                openExportPreviewPage(true);
            }
        }
    }

    private void exportFromPreview() {
        boolean enablePoll = BgParamUtils.loadBooleanParam(
                "EXPORT_STATUS_POLL_ENABLED", true);
        boolean canBackground = enablePoll;
        // Background is allowed whenever polling is enabled, since the preview step already
        // confirmed. No parameters are passed, and this action does not use isAfterConfirm.
        showAsyncForm(this, ASYNC_EXPORT_FROM_PREVIEW,
                ResManager.loadKDString("正在导出报表数据，请勿关闭页面。", "BgmReportBatchExportPlugin_AsyncExport", "epm-eb-formplugin"), null, canBackground);
    }

    private void taskAsyncExportFromPreview() {
        try {
            // Reads the list cached by taskAsyncExportPreviewPage. Nothing cached shows the
            // no-data tip.
            List<ReportExportDataRequest> reportExportDataRequestList = (List<ReportExportDataRequest>) getBase64CacheByBigObject(CACHE_PREVIEW_EXPORT_DATA_LIST);
            if (reportExportDataRequestList == null || reportExportDataRequestList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有可导出的数据。", "BgmReportBatchExportPlugin_NoData", "epm-eb-formplugin"));
                return;
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
            String exportFileId = getPageCache().get("exportfileid");
            Map<String, String> returnTipsMap = ReportBatchExportHelper.getInstance()
                    .exportReportDataWithErrorHandling(reportExportDataRequestList, getView(), closeCallBack, exportFileId);
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(success)) {
                    boolean enablePoll = BgParamUtils.loadBooleanParam(
                            "EXPORT_STATUS_POLL_ENABLED", true);
                    String exportLogId = returnTipsMap.get("exportLogId");
                    // Polling and error handling follow the direct export path.
                    if (enablePoll && IDUtils.isNotNull(IDUtils.toLong(exportLogId))) {
                        int exportTimeout = getExportTimeoutSeconds(reportExportDataRequestList);
                        getPageCache().put(CACHE_EXPORT_TIMEOUT, String.valueOf(exportTimeout));
                        getPageCache().put(CACHE_EXPORT_LOG_ID, exportLogId);
                        taskAsyncPollExportStatus(exportLogId, exportTimeout);
                    } else {
                        getView().showSuccessNotification(success);
                    }
                } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(failed)) {
                    getView().showTipNotification(failed);
                }
            }
        } catch (KDEpmExportFileNameTooLongException e) {
            getView().showTipNotification(e.getMessage());
        } catch (Exception exception) {
            log.error(exception);
            log.error(this.getClass().getName());
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            } else {
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        }
    }

    private boolean isExportData() {
        return (Boolean) getModel().getValue("isexportdata");
    }

    private Long getSchemeId() {
        // Only a Long parameter is accepted. Any other type, or a missing value, gives null.
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeId");
        if (schemeId instanceof Long) {
            return Long.valueOf(schemeId.toString());
        }
        return null;
    }

    private Long getBizRangeId() {
        // Same rule as getSchemeId: only a Long parameter is returned.
        Object bizRangeId = getView().getFormShowParameter().getCustomParam("bizRangeId");
        if (bizRangeId instanceof Long) {
            return Long.valueOf(bizRangeId.toString());
        }
        return null;
    }

    /**
     * 获取用户选择的页面维成员信息
     *
     * @return Map<维度Number, Map<ViewId, Set < 成员编码>>>
     */
    private Map<String, Map<Long, Set<String>>> getUserSelectedPageDimMembers() {
        Map<String, Map<Long, Set<String>>> result = new HashMap<>(16);

        // 从页面维分录获取数据
        DynamicObjectCollection pageDimEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        if (pageDimEntity == null || pageDimEntity.isEmpty()) {
            return result;
        }

        for (DynamicObject pageDimRow : pageDimEntity) {
            String dimNumber = pageDimRow.getString("pagedimension.number");
            // Rows with the same dimension and view merge into one set.
            Long viewId = IDUtils.toLong(pageDimRow.getLong(DIMVIEW + ".id"));

            // 获取成员信息
            String memberNumbers = pageDimRow.getString(PAGEDIMMEMBERNUMBER);

            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memberNumbers)) {
                // 初始化结构
                Set<String> members = result
                        .computeIfAbsent(dimNumber, k -> new HashMap<>(16))
                        .computeIfAbsent(viewId, k -> new HashSet<>());

                // 逗号分隔的成员编码
                for (String memberNumber : memberNumbers.split(",")) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memberNumber)) {
                        members.add(memberNumber.trim());
                    }
                }
            }
        }

        return result;
    }

    /**
     * 从页面维的组织维中解析选中的成员ID，用于指定组织导出的筛选
     *
     * @return 选中的组织成员ID集合
     */
    private Set<Long> getSelectedEntityIdsFromPageDim() {
        Set<Long> entityIds = new HashSet<>();

        DynamicObjectCollection pageDimEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        if (pageDimEntity == null || pageDimEntity.isEmpty()) {
            return entityIds;
        }

        Long entityViewId = getEntityViewId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        for (DynamicObject pageDimRow : pageDimEntity) {
            String dimNumber = pageDimRow.getString("pagedimension.number");
            if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                continue;
            }

            String memberNumbers = pageDimRow.getString(PAGEDIMMEMBERNUMBER);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memberNumbers)) {
                for (String memberNumber : memberNumbers.split(",")) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memberNumber)) {
                        // For example, "E01,E02" where only E01 exists in the view gives one id.
                        Member member = modelCacheHelper.getMember(dimNumber, entityViewId, memberNumber.trim());
                        if (member != null) {
                            entityIds.add(member.getId());
                        }
                    }
                }
            }
            break;
        }

        return entityIds;
    }

    /**
     * 从自定义参数获取导出类型
     *
     * @return 导出类型枚举，如果未传递则返回null
     */
    private ReportExportTypeEnum getExportTypeEnum() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }
        // Any value other than EXPORT_DATA's string maps to EXPORT_TEMPLATE. A missing parameter
        // gives null, which lets the page field decide.
        return kd.bos.dataentity.utils.StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString())
                ? ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    private Set<Long> getAllOptionalTemplateIds() {
        // The parameter is a base64-serialized set. A missing value gives an immutable empty set.
        String allOptionalTemplateIds = (String) getFormCustomParam("allOptionalTemplateIds");
        return StringUtils.isEmpty(allOptionalTemplateIds) ? Collections.emptySet() :
                (Set<Long>) SerializationUtils.deSerializeFromBase64(allOptionalTemplateIds);
    }

    private Set<Long> getAllOptionalEntityIds() {
        String allOptionalEntityIds = (String) getFormCustomParam("allOptionalEntityIds");
        // These organizations are the only Entity members offered in the page-dim picker.
        return StringUtils.isEmpty(allOptionalEntityIds) ? Collections.emptySet() :
                (Set<Long>) SerializationUtils.deSerializeFromBase64(allOptionalEntityIds);
    }

    private Pair<ProcessTypeEnum, Long> getProcessInfo() {
        String processInfo = (String) getCustomFormParam("processInfo");
        // A missing parameter gives null. getTemplateList and buildReportBatchExportRequest check
        // for null before using it.
        return StringUtils.isEmpty(processInfo) ? null :
                (Pair<ProcessTypeEnum, Long>) SerializationUtils.deSerializeFromBase64(processInfo);
    }

    private Long getEntityViewId() {
        // These getters cast custom parameters directly and return null when a parameter is
        // absent.
        return (Long) getCustomFormParam("orgViewId");
    }

    private Long getVersionId() {
        return (Long) getCustomFormParam("version");
    }

    private Long getDataTypeId() {
        return (Long) getCustomFormParam("dataType");
    }

    private Long getPeriodId() {
        return (Long) getCustomFormParam("period");
    }
}

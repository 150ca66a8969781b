/*
 * Supports the report-mode workbench view. It fills the dimension header labels, moves between
 * report-group and template-category tabs by raising a synthetic afterDoOperation on the calling
 * plugin, and opens or closes the floating page-dimension form. It also rebuilds the spreadsheet
 * context menu from the current report's process status, warns before work continues over unsaved
 * changes, remembers the selected cell, and orders template categories by hierarchy. Nearly all
 * shared state lives in the form's page cache. Many keys there, such as the need-lock set, the
 * detail-visibility flag and the hyperlink marker, are scoped by appending the id cached under
 * "current_report_id".
 */
package kd.epm.eb.formplugin.workbench.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.erp.datarelquery.ErpRelQueryReportHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.workbench.WorkbenchConstant;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 新工作台(报表模式)--视图操作
 */
public class WorkbenchReportViewHelper {

    /**
     * Prefixes for the header label controls; a running index is appended, so the first shown
     * dimension uses controls dimtitle1 and dimname1.
     */
    private final static String TITLE_PREFIX = "dimtitle";
    private final static String NAME_PREFIX = "dimname";
    /**
     * Used only by isModified, which logs a business exception before treating the report as
     * unmodified.
     */
    private final static Log log = LogFactory.getLog(WorkbenchReportViewHelper.class);

    /**
     * 互斥锁定时需要锁定的按钮
     */
    public static String[] getLockedByMutexItemKeys() {
        // A new array is built on each call, so a caller can change the returned keys without
        // affecting later callers.
        return new String[]{
                "btn_save",
                "btn_commit",
                "btn_cancelcommit",
                "btn_approve",
                "examine_remark",
                "btn_currency_convert",
                "btn_import_data",
                "btn_attachement",
                "btn_delattachement"
        };
    }

    /**
     * 初始化报表视图
     *
     * @param formView 视图
     */
    public static void initReportView(Long modelId, IFormView formView) {
        // Without a model id the header labels are left untouched.
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // The model's workbench sort setting is a JSON object whose keys are dimension numbers;
        // only the key order is used, and the built-in default list applies when the setting is
        // empty.
        String workbenchDimSort = CommonUtils.getWorkbenchDimSort(modelId);
        List<String> dimSortInfo = WorkbenchConstant.defaultDim;
        if (StringUtils.isNotEmpty(workbenchDimSort)) {
            // Parsing into a LinkedHashMap keeps the keys in the order they appear in the JSON,
            // which becomes the label order.
            LinkedHashMap<String, String> dimInfo = JSONObject.parseObject(workbenchDimSort, LinkedHashMap.class);
            dimSortInfo = new ArrayList<>(dimInfo.keySet());
        }
        // Keys the model has no dimension for are skipped and do not use up a label slot.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        int index = 0;
        IDataModel model = formView.getModel();
        for (String dimKey : dimSortInfo) {
            Dimension dimension = orCreate.getDimension(dimKey);
            if (dimension != null) {
                // Only the data type, version and budget period dimensions are tied to a model
                // field; every other dimension gets a title but keeps whatever name label it had.
                String modelKey = "";
                if (dimension.getNumber().equals(SysDimensionEnum.DataType.getNumber())) {
                    modelKey = "rangedatatype";
                } else if (dimension.getNumber().equals(SysDimensionEnum.Version.getNumber())) {
                    modelKey = "rangeversion";
                } else if (dimension.getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    modelKey = "rangeperiod";
                }
                // The index only grows for dimensions that exist, so labels fill without gaps: if
                // the second sort key is unknown, the third key's dimension goes to dimtitle2.
                index++;
                ((Label) formView.getControl(TITLE_PREFIX + index)).setText(dimension.getName());
                // The title is set before this check, so a dimension with no model field, or a
                // view without a model, still shows its title.
                if (StringUtils.isEmpty(modelKey) || model == null) {
                    continue;
                }
                Object value = model.getValue(modelKey);
                if (value == null) {
                    continue;
                }

                ((Label) formView.getControl(NAME_PREFIX + index)).setText(((DynamicObject) value).getString("name"));
            }
        }
    }

    /***
     * 选中页签
     * @param operation
     * @param formView
     * @param formPlugin
     * @return
     */
    public static TabInfo selectTab(String operation, IFormView formView, IFormPlugin formPlugin) {
        // An operation key not listed below leaves this null, so no event is fired and null is
        // returned.
        TabInfo tabInfo = null;
        switch (operation) {
            case "tabicon_firstreport":
                // 报表分组页签，第一个
                tabInfo = TabManagerHelper.selectFirstReportTab(formView);
                break;
            case "tabicon_frontreport":
                // 报表分组页签，上一个
                tabInfo = TabManagerHelper.selectPreviousReportTab(formView);
                break;
            case "tabicon_nextreport":
                // 报表分组页签，下一个
                tabInfo = TabManagerHelper.selectNextReportTab(formView);
                break;
            case "tabicon_lastreport":
                // 报表分组页签，最后一个
                tabInfo = TabManagerHelper.selectLastReportTab(formView);
                break;
            case "tabicon_firstemplate":
                // 模板分类页签，第一个
                tabInfo = TabManagerHelper.selectFirstTemplateCateTab(formView);
                break;
            case "tabicon_fronttemplate":
                // 模板分类页签，上一个
                tabInfo = TabManagerHelper.selectPreviousTemplateCateTab(formView);
                break;
            case "tabicon_nexttemplate":
                // 模板分类页签，下一个
                tabInfo = TabManagerHelper.selectNextTemplateCateTab(formView);
                break;
            case "tabicon_lasttemplate":
                // 模板分类页签，最后一个
                tabInfo = TabManagerHelper.selectLastTemplateCateTab(formView);
                break;
            default:
                break;
        }
        if (tabInfo != null) {
            String operationKey;
            // 报表分组页签选择
            if (operation.endsWith("report")) {
                operationKey = "reportTabSelect";
            } else {
                // 模板分类页签选择
                operationKey = "templateCateTabSelect";
            }
            // A hand-built result carries the chosen tab key in the interaction context's custom
            // show parameters, so the plugin's afterDoOperation handler can read which tab was
            // selected.
            OperationResult operationResult = new OperationResult();
            InteractionContext interactionContext = new InteractionContext();
            interactionContext.getCustShowParameter().put("tabKey", tabInfo.getTabKey());
            operationResult.setInteractionContext(interactionContext);
            // 触发选择事件
            formPlugin.afterDoOperation(new AfterDoOperationEventArgs(operation, operationKey, operationResult));
        }
        // Returns the tab that was selected, or null when the key was unknown or no tab could be
        // chosen.
        return tabInfo;
    }

    /**
     * 打开浮动参数表单
     *
     * @param formView              视图
     * @param pageId                浮动参数页面ID
     * @param abstractReportPlugin  报表处理插件
     * @param formPlugin            浮动参数回调插件
     * @param modelId               体系ID
     */
    public static void openFloatPageDimForm(IFormView formView, String pageId, AbstractReportPlugin abstractReportPlugin, IFormPlugin formPlugin, Long modelId) {
        // The inline page-dimension panel is hidden while the floating form is open;
        // handleFloatDimView shows it again.
        formView.setVisible(false, "pagedimspanel");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rptpagedim_float");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);

        IPageCache pageCache = formView.getPageCache();
        // Default members are cached per process id as serialized bytes; when nothing is cached,
        // an empty map is passed to the floating form.
        String defaultMemberStr = pageCache.get("defaultMember" + abstractReportPlugin.getProcessId());
        Map<String, Long> defaultMember = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(defaultMemberStr)) {
            defaultMember = (Map)ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
        }
        showParameter.setCustomParam("model",modelId);
        showParameter.setCustomParam("templateModel", SerializationUtils.serializeToBase64(abstractReportPlugin.getTemplateModel()));
        showParameter.setCustomParam("currentEntityNumber", abstractReportPlugin.getCurrentEntityNumber());
        showParameter.setCustomParam("dimF7KeyMapping", SerializationUtils.serializeToBase64(abstractReportPlugin.getDimMapping()));
        // Sends the members currently picked in the page-dimension F7 fields, keyed by dimension
        // number.
        showParameter.setCustomParam("pageDimValues", SerializationUtils.serializeToBase64(getPageDimValues(formView, abstractReportPlugin.getDimMapping())));
        showParameter.setCustomParam("needLockDimF7Keys", SerializationUtils.serializeToBase64(getNeedLockDimF7Keys(pageCache)));
        showParameter.setCustomParam("processId" ,abstractReportPlugin.getProcessId());
        showParameter.setCustomParam("processType" ,abstractReportPlugin.getProcessType());
        showParameter.setCustomParam("taskId" ,abstractReportPlugin.getTaskProcessId());
        showParameter.setCustomParam("defaultDimMember",defaultMember);
        showParameter.setCustomParam("cellMemberInfo",abstractReportPlugin.getCellMember());
        showParameter.setCustomParam("currentEntityViewId", abstractReportPlugin.getCurrentEntityViewId());
        // Both filter caches are passed on as raw cached strings, and the second one is read under
        // a key prefixed with the process id.
        showParameter.setCustomParam("filterToDimCache", abstractReportPlugin.getPageCache().get("filterToDimCache"));
        showParameter.setCustomParam("filterMemberCache", abstractReportPlugin.getPageCache().get(abstractReportPlugin.getProcessId()+"filterMemberCache") );

        // Template type 1 uses the general spread-manager serializer; any other type uses the
        // fixed-template serializer, which also needs the template id.
        if (1 == abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getTemplatetype()) {
            showParameter.setCustomParam("spreadManager", EbSpreadManagerSerializerUtil.toJson(abstractReportPlugin.getSpreadManager()));
        } else {
            showParameter.setCustomParam("spreadManager", FixSpreadManagerSerializerUtil.toJson(abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getId(),abstractReportPlugin.getSpreadManager()));
        }
        // The page id is cached so handleFloatDimView can later find this floating form and close
        // it.
        pageCache.put("floatPageDimPageId", pageId);
        showParameter.setPageId(pageId);
        // When the floating form closes, formPlugin receives the callback
        // "callback_float_pagedim".
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "callback_float_pagedim"));
        formView.showForm(showParameter);
    }

    /**
     * Turns the F7-key-to-dimension mapping into dimension number to selected member id; for a
     * mapping {"f7_entity": "Entity"} with member 100 picked, it yields {"Entity": 100}. Empty F7
     * fields are left out, and missing input gives an empty map.
     */
    private static Map<String, Long> getPageDimValues(IFormView formView, Map<String, String> dimMapping) {
        if (formView == null || dimMapping == null || dimMapping.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Long> pageDimValues = new HashMap<>(dimMapping.size());
        for (Map.Entry<String, String> entry : dimMapping.entrySet()) {
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            DynamicObject value = (DynamicObject) formView.getModel().getValue(f7key);
            if (value != null) {
                pageDimValues.put(dimNumber, value.getLong("id"));
            }
        }
        return pageDimValues;
    }

    /**
     * 显示、隐藏详情标签的执行逻辑
     *
     * @param formView 视图对象
     */
    public static void showOrHideDetailLabelClick(IFormView formView) {
        // Toggles the visibility of the locked page-dimension controls for the current report and
        // updates the toggle control to match.
        if (formView == null) {
            return;
        }
        // When the current report has no locked dimension fields there is nothing to toggle, so
        // the label and buttons are not touched either.
        Set<String> needLockDims = getNeedLockDimF7Keys(formView.getPageCache());
        if (CollectionUtils.isEmpty(needLockDims)) {
            return;
        }
        IPageCache pageCache = formView.getPageCache();
        String reportProcessId = pageCache.get("current_report_id");
        // The flag is cached per report; a missing value counts as hidden, so the first click
        // shows the details: null becomes "true", and "true" becomes "false".
        String lastVisible = pageCache.get("cache_lock_dim_visible" + reportProcessId);
        boolean newVisible = !"true".equals(lastVisible);
        pageCache.put("cache_lock_dim_visible" + reportProcessId, newVisible ? "true" : "false");
        // Views that have the "showhidedetail" label swap its caption; other views swap the up and
        // down buttons instead, so exactly one of the pair is visible.
        Label label = formView.getControl("showhidedetail");
        if (label != null) {
            label.setText(newVisible
                    ? ResManager.loadKDString("隐藏详情", "BgTaskExecutePlugin_95", "epm-eb-formplugin")
                    : ResManager.loadKDString("显示详情", "BgTaskExecutePlugin_94", "epm-eb-formplugin"));
        } else {
            formView.setVisible(newVisible, "btn_pagedim_up");
            formView.setVisible(!newVisible, "btn_pagedim_down");
        }
        // The locked F7 controls take the new state as well.
        formView.setVisible(newVisible, needLockDims.toArray(new String[0]));
    }

    /**
     * Reads the locked F7 keys cached in Base64 for the current report id; with no page cache or
     * no entry it returns an empty set, so callers never get null.
     */
    private static Set<String> getNeedLockDimF7Keys(IPageCache pageCache) {
        if (pageCache == null) {
            return Collections.emptySet();
        }
        String reportProcessId = pageCache.get("current_report_id");
        String cacheNeedLockPageDimStr = pageCache.get("cache_need_lock_dimF7Keys" + reportProcessId);
        if (cacheNeedLockPageDimStr != null) {
            return SerializationUtils.deSerializeFromBase64(cacheNeedLockPageDimStr);
        }
        return new HashSet<>(0);
    }

    /**
     * 添加工作区右键菜单
     *
     * @param formView             视图对象
     * @param spreadKey            excel组件Key
     * @param modelId              预算体系ID
     * @param abstractReportPlugin 报表处理插件
     */
    public static void addContextMenuItems(IFormView formView, String spreadKey, Long modelId, AbstractReportPlugin abstractReportPlugin) {
        if (formView == null) {
            return;
        }
        // All menu changes below go to the spreadsheet control named by spreadKey on this view.
        SpreadContainer spreadContainer = new SpreadContainer(formView, spreadKey);

        // 删除已有的右键菜单
        spreadContainer.deleteContextMenuItems("drillthrough", "viewComputeProcess", "dataTrace", "periodDistribution", "viewAttchement","showAttchement","modifyNote",
                "dataDetailsItem", "clearSelectArea","reportHyperLink", "relQueryExecuteRecord", "erpDataRelQuery","olapDataLog");

        // 查询分析
        spreadContainer.addContextMenuItems(
                "drillthrough",
                ResManager.loadKDString("查询分析", "BgTaskExecutePlugin_59", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );
        // 计算过程
        spreadContainer.addContextMenuItems(
                "viewComputeProcess",
                ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );
        // 数据追溯
        spreadContainer.addContextMenuItems(
                "dataTrace",
                ResManager.loadKDString("数据追溯", "BgTaskExecutePlugin_117", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );
        // 维度数据详情
        spreadContainer.addContextMenuItems(
                "dimensionDataDetail",
                ResManager.loadKDString("维度数据详情", "BgTaskExecutePlugin_93", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );
        // 期间分布
        int reportProcessStatus = getReportProcessStatus(formView, modelId, abstractReportPlugin);
        String reportProcessId = formView.getPageCache().get("current_report_id");

        boolean fromHyperLink = isFromHyperLink(IDUtils.toLong(reportProcessId), formView.getPageCache());
        boolean isLockReport = formView.getPageCache().get("lockReportCache") != null;
        // Period distribution is offered only when the report's status is not underway, completed
        // or read-only, it was not opened by hyperlink, and no lock-report entry is cached. For
        // example, status -1 with neither flag set still gets the item.
        Set<Integer> statusIntegerSet = Sets.newHashSet(BgTaskStateEnum.UNDERWAY,BgTaskStateEnum.COMPLETED,BgTaskStateEnum.READONLY).stream().map(
                item->Integer.parseInt(item.getNumber())).collect(Collectors.toSet());
        if (!statusIntegerSet.contains(reportProcessStatus) && !fromHyperLink && !isLockReport) {
            spreadContainer.addContextMenuItems(
                    "periodDistribution",
                    ResManager.loadKDString("期间分布", "BgTaskExecutePlugin_80", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true)
            );
        }

        // 备注
        spreadContainer.addContextMenuItems(
                "viewAttchement",
                ResManager.loadKDString("查看备注", "BgTaskExecutePlugin_64", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );
        spreadContainer.addContextMenuItems(
                "showAttchement",
                ResManager.loadKDString("插入/查看备注", "BgTaskExecutePlugin_65", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );
        spreadContainer.addContextMenuItems(
                "deleteAttchement",
                ResManager.loadKDString("删除备注", "BgTaskExecutePlugin_66", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );

        // 清空选择数据区域
        if (!ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC_HIDE_002)) {
            spreadContainer.addContextMenuItems(
                    "clearSelectArea",
                    ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true)
            );
        }

        // 联查执行跟踪
        spreadContainer.addContextMenuItems(
                "relQueryExecuteRecord",
                ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin"),
                ExecuteAnalyseUtil.getSubMenus(),
                new ContextMenuWorkArea().setViewport(true)
        );

        // ERP数据联查
        if (ErpRelQueryReportHelper.existErpDataReceiveScheme(modelId)) {
            spreadContainer.addContextMenuItems(
                    "erpDataRelQuery",
                    ResManager.loadKDString("ERP数据联查", "BgTaskExecutePlugin_116", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true)
            );
        }
        
        // 多维数据操作记录
        spreadContainer.addContextMenuItems(
                "olapDataLog",
                ResManager.loadKDString("多维数据操作记录", "BgTaskExecutePlugin_115", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true)
        );

        // 设置备注菜单
        setAttchementMenuItems(spreadContainer, formView.getPageCache(), abstractReportPlugin);
        // 预测菜单
        if (PredictParamService.getInstance().isShow(modelId)){
            // Chooses predict menu type 1 when the cached "predictShow" flag reads as true,
            // otherwise 0; a missing flag parses as false.
            int typeIndex = Boolean.parseBoolean(formView.getPageCache().get("predictShow"))?1:0;

            abstractReportPlugin.adddPredictMenu(typeIndex);
        }
    }

    /**
     * 设置备注右键菜单类型
     *
     * @param spreadContainer        excel组件对象
     * @param pageCache              视图缓存对象
     * @param abstractReportPlugin   报表处理对象
     */
    private static void setAttchementMenuItems(final SpreadContainer spreadContainer, IPageCache pageCache, AbstractReportPlugin abstractReportPlugin) {
        // With no current report or no report plugin, all three note items stay as they were
        // added.
        String reportProcessId = pageCache.get("current_report_id");
        if (kd.bos.util.StringUtils.isEmpty(reportProcessId) || abstractReportPlugin == null) {
            return;
        }
        // 如果是从跳出打开的话，都直接显示为查看备注
        if (isFromHyperLink(IDUtils.toLong(reportProcessId), pageCache)) {
            spreadContainer.hideContextMenuItemsByKey(
                    Lists.newArrayList("showAttchement", "deleteAttchement"),
                    Lists.newArrayList("viewAttchement")
            );
            return;
        }
        // Edit status 1 or -3 keeps insert/view and delete and hides plain view; any other value
        // keeps view only.
        int canStatus = abstractReportPlugin.canEditAttachement(IDUtils.toLong(reportProcessId));
        if (canStatus == 1)
        {
            spreadContainer.hideContextMenuItemsByKey(
                    Lists.newArrayList("viewAttchement"),
                    Lists.newArrayList("showAttchement", "deleteAttchement")
            );
        } else if (canStatus == -3)
        {
            spreadContainer.hideContextMenuItemsByKey(
                    Lists.newArrayList("viewAttchement"),
                    Lists.newArrayList("showAttchement", "deleteAttchement")
            );
        } else
        {
            spreadContainer.hideContextMenuItemsByKey(
                    Lists.newArrayList("showAttchement", "deleteAttchement"),
                    Lists.newArrayList("viewAttchement")
            );
        }
    }

    /**
     * 判断是否通过超链接打开
     * <p>
     * 是通过超链接打开，则是跳出功能打开的
     *
     * @param reportProcessId 报表实例ID
     * @param pageCache       视图缓存对象
     * @return 是否通过超链接打开
     */
    public static boolean isFromHyperLink(Long reportProcessId, IPageCache pageCache) {
        // Any non-empty value cached under the hyperlink key for this report id counts as opened
        // by hyperlink.
        String s = pageCache.get("openByHyperLink_" + reportProcessId);
        return StringUtils.isNotEmpty(s);
    }

    /**
     * Works out the status code of the report shown, checking in this order: hyperlink query form,
     * the approval-bill shortcut, the last selected entity, then the process id resolved from the
     * spreadsheet.
     */
    private static int getReportProcessStatus(IFormView formView, Long modelId, AbstractReportPlugin abstractReportPlugin) {
        if (formView == null || IDUtils.isNull(modelId)) {
            return -1;
        }
        IPageCache pageCache = formView.getPageCache();

        Long reportProcessId = IDUtils.toLong(pageCache.get("current_report_id"));
        // The last entity picked for this report is cached under the process id, "lastselect_" and
        // the entity dimension number.
        Long reportLastSelectEntity = IDUtils.toLong(pageCache.get(reportProcessId + "lastselect_" + SysDimensionEnum.Entity.getNumber()));
        // 要是从跳转进来的话
        if (isFromHyperLink(IDUtils.toLong(pageCache.get("current_report_id")), pageCache) && "eb_reportquery_new".equals(formView.getEntityId())) {
            // Fixed code for a report opened by hyperlink in the report query form; it is not in
            // addContextMenuItems' status set, so only the hyperlink check keeps period
            // distribution away.
            return 9;
        }

        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(formView);
        // When no entity was picked and checkReportProcessStatus fails, the status comes straight
        // from the approval-bill query for this process.
        if (IDUtils.isNull(reportLastSelectEntity) && !ReportProcessUtil.checkReportProcessStatus(reportProcessId, approveBillId)) {
            return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        }

        Long templateId = IDUtils.toLong(pageCache.get("current_rpt"));
        Long viewId = IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW"));
        Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(pageCache.get("CURRENT_VERSION"));
        Long dataTypeId = IDUtils.toLong(pageCache.get("CURRENT_DATATYPE"));

        // If any of period, version or data type is missing from the cache, all three are reloaded
        // from the stored report process and replace the cached values; if no record is found they
        // stay as they were.
        if (IDUtils.isNull(periodId) || IDUtils.isNull(versionId) || IDUtils.isNull(dataTypeId)) {
            QFBuilder builder = new QFBuilder();
            builder.add("id", "=", reportProcessId);
            DynamicObject reportProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                    "version.id,datatype.id,period.id", builder.toArrays());
            if (reportProcess != null) {
                periodId = reportProcess.getLong("period.id");
                versionId = reportProcess.getLong("version.id");
                dataTypeId = reportProcess.getLong("datatype.id");
            }
        }

        // When an entity was picked, the status of that entity's report process wins; the parsed
        // status string is used first, then a status looked up through the process id from
        // checkVimReportProcessStatus, and otherwise -1.
        if (IDUtils.isNotNull(reportLastSelectEntity)) {
            // 如果有最近选择的组织，那么就获取最近选择组织的状态
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId,
                    reportLastSelectEntity, periodId, dataTypeId, versionId);
            if (reportProcess != null && kd.bos.util.StringUtils.isNotEmpty(reportProcess.getStatus())) {
                return Integer.parseInt(reportProcess.getStatus());
            }
            // 检查组织的报表流程状态
            reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(modelId, templateId, reportLastSelectEntity,
                    null, periodId, versionId, dataTypeId, viewId);
            if (IDUtils.isNotNull(reportProcessId)) {
                return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId);
            }
            return -1;
        }

        // The report plugin may map the cached process id to a different one through its spread
        // manager and the current template, period, version, data type and view.
        if (abstractReportPlugin != null) {
            IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(templateId, periodId, versionId, dataTypeId, viewId);
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, spreadManager, processQInfo);
        }

        // A zero id means no process was found and gives -1.
        if (reportProcessId != 0) {
            return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        }
        return -1;
    }

    /**
     * 检查是否有未保存的数据
     *
     * @param formView       视图对象
     * @param reportPlugin   报表处理插件对象
     * @return 没有需要处理的未保存数据时返回true
     */
    public static boolean checkModifyNoConfirm(IFormView formView, WorkbenchReportPlugin reportPlugin) {
        // Never opens a dialog: if there are unsaved changes it only shows a tip and returns
        // false.
        return showConfirm(formView, reportPlugin, "", false, false);
    }

    /**
     * 检查是否有未保存的数据，如果存在展示确认弹窗
     *
     * @param formView       视图对象
     * @param reportPlugin   报表处理插件对象
     * @param callBackId
     * @return 没有需要处理的未保存数据时返回true
     */
    public static boolean checkModifyShowConfirm(IFormView formView, WorkbenchReportPlugin reportPlugin, String callBackId) {
        return showConfirm(formView, reportPlugin, callBackId, false, true);
    }

    /**
     * 检查是否有未保存的数据，如果存在展示确认弹窗，可进行取消操作
     *
     * @param formView
     * @param reportPlugin
     * @param callBackId
     * @return 没有需要处理的未保存数据时返回true
     */
    public static boolean checkModifyShowConfirmWithCancel(IFormView formView, WorkbenchReportPlugin reportPlugin, String callBackId) {
        return showConfirm(formView, reportPlugin, callBackId, true, true);
    }


    /**
     * 显示确认弹窗
     *
     * @param formView       视图对象
     * @param reportPlugin   报表处理插件对象
     * @param callBackId     回调标识
     * @param canCancel      是否可以取消
     * @param hasConfirm     是否需要进行确认操作
     * @return 没有需要处理的未保存数据时返回true
     */
    private static boolean showConfirm(IFormView formView, WorkbenchReportPlugin reportPlugin, String callBackId, boolean canCancel, boolean hasConfirm) {
        // Returns true, letting the caller go on, when nothing is modified, saving is blocked by a
        // mutex lock or relation-graph mode, or the one-time skip marker is present. Because the
        // checks short-circuit, that marker is only used up when the report is modified and could
        // be saved.
        if (!isModified(formView, reportPlugin) || !canSaveReport(formView) || !hasNeverChecked(formView)) {
            return true;
        }
        if (hasConfirm) {
            String msg = ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin");
            // The user's answer reaches reportPlugin's confirm callback under callBackId; the
            // cancel variant adds a third button.
            if (canCancel) {
                formView.showConfirm(
                        msg,
                        MessageBoxOptions.YesNoCancel,
                        new ConfirmCallBackListener(callBackId, reportPlugin)
                );
            } else {
                formView.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, reportPlugin)
                );
            }
        } else {
            formView.showTipNotification(ResManager.loadKDString("数据已更新，请先保存当前报表。", "ReportBySchemePlugin_2", "epm-eb-formplugin"));
        }
        // False tells the caller to stop and wait for the dialog answer or for the user to save.
        return false;
    }

    /**
     * Despite its name, this returns true when no "hasNeverChecked" entry is cached. A cached
     * entry is removed and false is returned, so the next check skips the unsaved-data prompt
     * exactly once.
     */
    private static Boolean hasNeverChecked(IFormView view) {
        if (view.getPageCache().get("hasNeverChecked") == null) {
            return true;
        }
        view.getPageCache().remove("hasNeverChecked");
        return false;
    }

    /**
     * 判断是否被修改
     *
     * @param formView       视图对象
     * @param reportPlugin   报表处理插件对象
     *
     * @return 是否被修改
     */
    private static boolean isModified(IFormView formView, WorkbenchReportPlugin reportPlugin) {
        // Counts as modified when the process plugin reports changes or when adjustment records
        // are cached under the page id, "#" and the report process id. A KDBizException is logged
        // and shown, and the report is then treated as unmodified.
        try {
            WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper(reportPlugin);
            List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(formView.getPageId() + "#" + reportProcessHelper.getReportProcessId());
            AbstractReportPlugin reportProcessPlugin = reportPlugin.getReportProcessPlugin();
            return (reportProcessPlugin != null && reportProcessPlugin.isModified()) || (adjustRecordCache != null && !adjustRecordCache.isEmpty());
        } catch (KDBizException e) {
            log.error(e);
            formView.showErrorNotification(e.getMessage());
        }
        return false;
    }

    /**
     * 是否可以保存报表
     *
     * @param formView       视图对象
     *
     * @return 是否可以保存报表
     */
    private static boolean canSaveReport(IFormView formView) {
        // Saving is blocked while the cached "lockedbymutex" flag is exactly "true" or while the
        // view is a relation graph.
        return !"true".equals(formView.getPageCache().get("lockedbymutex")) && !isRelationGraph(formView);
    }


    /**
     * 是否以关系视图方式打开
     *
     * @param formView       视图对象
     *
     * @return 是否以关系视图方式打开
     */
    public static boolean isRelationGraph(IFormView formView) {
        // Any non-null "relationGraph" custom parameter counts, whatever its value.
        Object relationGraph = formView.getFormShowParameter().getCustomParam("relationGraph");
        return relationGraph != null;
    }

    /**
     * 处理浮动的参数表单页
     *
     * @param formView          视图对象
     */
    public static void handleFloatDimView(IFormView formView) {
        // Closes the floating form opened by openFloatPageDimForm, if it is still there, and sends
        // that close to the client; the inline panel is shown again in every case.
        String cachePageDimPageId = formView.getPageCache().get("floatPageDimPageId");
        if (cachePageDimPageId != null) {
            IFormView pageDimFormView = formView.getView(cachePageDimPageId);
            if (pageDimFormView != null) {
                pageDimFormView.close();
                formView.sendFormAction(pageDimFormView);
            }
        }
        formView.setVisible(Boolean.TRUE, "pagedimspanel");
    }

    /**
     * 缓存选中的单元格
     * @param workbenchReportPlugin
     * @param processId
     */
    public static void cacheLastSelectCell(WorkbenchReportPlugin workbenchReportPlugin, String processId) {
        // Caches the start of the current selection per process id; "A1" is not stored, so an
        // earlier cached position is not overwritten by it.
        AbstractReportPlugin processPlugin = workbenchReportPlugin.getReportProcessPlugin();
        IPageCache pageCache = workbenchReportPlugin.getPageCache();
        SpreadSelector selector = null;
        String startPos = null;
        if (processPlugin != null && kd.bos.util.StringUtils.isNotEmpty(processId)) {
            if ((selector = processPlugin.getSpreadSelector()) != null) {
                if (!"A1".equals(startPos = selector.getStartPosition())) {
                    pageCache.put("LAST_SELECT_CELL" + processId, startPos);
                }
            }
        }
    }

    /**
     * 根据处理ID，从缓存中获取最后一次选中的单元格
     * @param workbenchReportPlugin
     * @param processId
     */
    public static void restoreCellSelect(WorkbenchReportPlugin workbenchReportPlugin, Long processId) {
        AbstractReportPlugin processPlugin = workbenchReportPlugin.getReportProcessPlugin();
        IPageCache pageCache = workbenchReportPlugin.getPageCache();
        String posStr = null;
        if (processPlugin != null && processPlugin.getSpreadContainer() != null && IDUtils.isNotNull(processId)) {
            if ((posStr = pageCache.get("LAST_SELECT_CELL" + processId)) != null) {
                // Selects a single cell at the cached position; when nothing was cached, for
                // example because the last selection was A1, the selection is left unchanged.
                Point point = ExcelUtils.pos2Point(posStr);
                processPlugin.getSpreadContainer().setSelections(new CellArea(point.y, point.x, 1, 1), true);
            }
        }
    }

    /**
     * 报表分组模式中，模板分类按层级顺序升序
     * @param modelId
     * @param templateCateSet
     * @return
     */
    public static List<DynamicObject> queryTemplateCataBySort(Long modelId, Set<Long> templateCateSet) {
        // Loads every template category of the model, ordered by longnumber, with the parent,
        // sequence and number needed to build sort paths.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObject[] templateCateDyns = BusinessDataServiceHelper.load("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber,level",
                new QFilter[] {modelFilter},
                "longnumber");
        // Without a category numbered "root", all loaded categories are returned in longnumber
        // order and templateCateSet is not applied.
        if (Arrays.stream(templateCateDyns).noneMatch(k -> "root".equals(k.getString("number")))) {
            // 没有根分类，返回原顺序
            return Arrays.stream(templateCateDyns).collect(Collectors.toList());
        }
        DynamicObject rootTemplateCate = Arrays.stream(templateCateDyns).filter(k -> "root".equals(k.getString("number"))).findFirst().get();
        if (rootTemplateCate == null) {
            // 没有根分类，返回原顺序
            return Arrays.stream(templateCateDyns).collect(Collectors.toList());
        }
        // Builds a sort path for each category, starting from "root": a child with sequence 3 gets
        // "root.0003", and its child with sequence 12 gets "root.0003.0012". A category gets a
        // path only if its parent already has one when the longnumber-ordered loop reaches it.
        Map<Long, String> seqMap = new HashMap<>(templateCateDyns.length);
        // 构建模板分类层级顺序
        seqMap.put(rootTemplateCate.getLong("id"), "root");
        for (DynamicObject templateCateDyn : templateCateDyns) {
            Long parentId = templateCateDyn.getLong("parent.id");
            if (seqMap.get(parentId) != null) {
                seqMap.put(templateCateDyn.getLong("id"),
                        seqMap.get(parentId) + "." + getSeqStr(templateCateDyn.getInt("sequence")));
            }
        }
        // Keeps only the categories whose id is in templateCateSet and orders them by the path
        // strings built above; categories without a path come last.
        List<DynamicObject> sortTemplateCateDyns = Arrays.stream(templateCateDyns).filter(k -> templateCateSet.contains(k.getLong("id")))
                .sorted(Comparator.comparing((DynamicObject k) -> seqMap.get(k.getLong("id")), Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        return sortTemplateCateDyns;
    }

    /**
     * 模板分类顺序，用于排序
     * @param seq
     * @return
     */
    private static String getSeqStr(int seq) {
        // Pads the sequence to four digits so that paths compare as strings in numeric order: 7
        // becomes "0007" and 42 becomes "0042". Values from 10000 up keep their full length, so
        // "10000" sorts before "9999".
        if (seq < 10) {
            return "000" + seq;
        } else if (seq < 100) {
            return "00" + seq;
        } else if (seq < 1000) {
            return "0" + seq;
        } else {
            return String.valueOf(seq);
        }
    }
}

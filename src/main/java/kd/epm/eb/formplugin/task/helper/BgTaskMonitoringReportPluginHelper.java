/*
 * Drives the budget task monitoring report form: it handles model and scheme selection, builds
 * default query parameters from the user's saved choices, and fills two tree entries, one per tab,
 * with task counts per status. All state lives outside this class, in the plugin's model fields
 * and page cache. The selected schemes are kept as a Base64 list of maps in the scheme store
 * field, and flags such as model, initF7, rangeonly, refreshtime, ASYNC and the per-entry "_load"
 * markers are kept as page-cache strings. A query passes verifyQuery, then afterQuery or
 * tabSelected decides between a direct load and an async form; asyncTask handles the same action
 * ids and ends in initEntryData, openTaskDetail or exportData. Clicking a count cell opens a
 * task-process dialog filtered by status, scheme and organization.
 */
package kd.epm.eb.formplugin.task.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.preprogress.BgTaskMonitoringReportHelper;
import kd.epm.eb.business.preprogress.BgTaskSchemeHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.task.BgTaskMonitoringReportPlugin;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members, so every method reads and writes its state through the plugin
 * instance passed in, never through fields of its own.
 */
public class BgTaskMonitoringReportPluginHelper {
    
    /**
     * Form id of the scheme picker dialog that showTaskSchemeF7 opens as a modal.
     */
    public static final String TASKSCHEME_F7_METADATA = "eb_taskscheme_f7";

    /**
     * Key of the model basedata field; beforeF7Select and propertyChanged react only to this key.
     */
    private static final String MODEL_F7 = "filterf7_model";
    /**
     * Key of the scheme display field; it shows the joined task names and is also the click key
     * and the close-callback action id of the picker.
     */
    private static final String TASKSCHEME_F7 = "filterf7_taskscheme";
    /**
     * Key of the field that holds the selected schemes as a Base64-serialized List<Map>; every
     * reader of the selection deserializes this value.
     */
    public static final String TASKSCHEME_F7_STORE = "filterf7_taskschemestore";
    /**
     * This field and the next three hold the org view, data type, version and budget period taken
     * from the first selected scheme.
     */
    private static final String TASKSCHEME_ORGVIEW = "filterf7_orgview";
    private static final String TASKSCHEME_DATATYPE = "filterf7_datatype";
    private static final String TASKSCHEME_VERSION = "filterf7_version";
    private static final String TASKSCHEME_BUDGETPERIOD = "filterf7_budgetperiod";
    /**
     * Entry key of the organization tab tree; with the "_load" suffix it is also the page-cache
     * key of that tab's loaded flag.
     */
    private static final String ORGTREENTRYENTITY = "orgtreeentryentity";
    /**
     * Entry key of the task tab tree; its rows use the same columns with a "1" suffix.
     */
    private static final String TASKTREENTRYENTITY = "tasktreeentryentity";

    /**
     * Toolbar item keys that itemClick dispatches on.
     */
    private static final String btn_expandall = "expandall";
    private static final String btn_expanddirectsub = "expanddirectsub";
    private static final String btn_shrink = "shrink";
    private static final String btn_child = "child";
    private static final String btn_only = "only";
    private static final String btn_exportexcel = "exportexcel";

    /**
     * Page-cache key under which initEntryData stores the Base64-serialized task tree root.
     */
    private static final String CACHE_TASK_NODE = "cacheTaskNode";
    /**
     * Page-cache key under which initEntityTree stores the gzipped JSON of the organization tree.
     */
    private static final String CACHE_ENTITY_MEMBER_NODE = "cacheEntityMemberNode";

    /**
     * Page-cache key of the async decision; a blank value means the decision has not been made
     * yet, and both afterQuery and tabSelected then take the async path.
     */
    public static final String ASYNC = "ASYNC";
    public static final String NEED_ASYNC = "NEED_ASYNC";
    public static final String NOT_NEED_ASYNC = "NOT_NEED_ASYNC";
    
    
    /**
     * Action ids handed to showAsyncForm and matched again in asyncTask.
     */
    public final static String OPEN_TASK_DETAIL = "OPEN_TASK_DETAIL";
    public final static String TAB_SELECTED = "TAB_SELECTED";
    public final static String EXPORT = "EXPORT";

    public final static String AFTER_QUERY = "AFTER_QUERY";

    // 点击超链，连接跳转参数
    public final static String ROW_INDEX = "ROW_INDEX";
    /**
     * Custom-param key paired with ROW_INDEX so the async OPEN_TASK_DETAIL branch can rebuild the
     * clicked cell.
     */
    public final static String FIELD_NAME = "FIELD_NAME";

    /**
     * Only the model F7 is filtered here; any other F7 opens with its default filters.
     */
    public static void beforeF7Select(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, BeforeF7SelectEvent beforeF7SelectEvent) {

        if (bgTaskMonitoringReportPlugin == null || beforeF7SelectEvent == null) {
            return;
        }

        // 1、选择体系
        if (MODEL_F7.equals(beforeF7SelectEvent.getProperty().getName())) {
            showModelF7(bgTaskMonitoringReportPlugin, beforeF7SelectEvent);
        }
    }



    /**
     * 打开方案选择界面
     * 
     * @param bgTaskMonitoringReportPlugin
     */
    public static void showTaskSchemeF7(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {

        // Runs before the dialog opens; when no model is set, the lines below also return early
        // without opening anything.
        checkModel(bgTaskMonitoringReportPlugin);

        Long modelId = bgTaskMonitoringReportPlugin.getModelId();
        if (IDUtils.isNull(modelId)) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskMonitoringReportHelper_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(TASKSCHEME_F7_METADATA);
        formShowParameter.setCustomParam("model", modelId);
        // With a stored selection, the dialog receives its ids joined by commas (ids 11 and 12
        // become "11,12") so it can preselect them; with none, no selectIds param is set.
        if (StringUtils.isNotEmpty((String) bgTaskMonitoringReportPlugin.getModel().getValue(TASKSCHEME_F7_STORE))) {
            // 传入当前已选中的方案
            List<Map<String, Object>> selectedScheme = (List<Map<String, Object>>) SerializationUtils
                .deSerializeFromBase64((String) bgTaskMonitoringReportPlugin.getModel().getValue(TASKSCHEME_F7_STORE));
            String selectIds = selectedScheme.stream().map(k -> String.valueOf(k.get("id"))).collect(Collectors.joining(","));
            formShowParameter.setCustomParam("selectIds", selectIds);
        }
        // Combines the current page id, a literal 0 and a generated id so that each opening of the
        // picker gets its own page id.
        String pageId = bgTaskMonitoringReportPlugin.getView().getPageId() + "_" + 0L + "_" + DBServiceHelper.genStringId();
        formShowParameter.setPageId(pageId);
        // The action id set here is what closedCallBack compares against to apply the returned
        // selection.
        formShowParameter.setCloseCallBack(new CloseCallBack(bgTaskMonitoringReportPlugin, TASKSCHEME_F7));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        bgTaskMonitoringReportPlugin.getView().showForm(formShowParameter);
    }

    /**
     * 检查模型
     * 
     * @param bgTaskMonitoringReportPlugin
     * @return
     */
    public static boolean checkModel(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {

        // Returns false and shows a tip when the plugin reports no model id; callers stop on
        // false.
        Long modelId = bgTaskMonitoringReportPlugin.getModelId();
        if (IDUtils.isNull(modelId)) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskMonitoringReportHelper_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 检查方案
     * @param bgTaskMonitoringReportPlugin
     * @return
     */
    public static boolean checkTaskScheme(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin){
        
        // Checks the Base64 store field rather than the display field, so the test depends on the
        // stored selection only.
        String taskscheme = (String) bgTaskMonitoringReportPlugin.getModel().getValue(TASKSCHEME_F7_STORE);
        if (StringUtils.isEmpty(taskscheme)) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择任务或方案。", "BgTaskMonitoringReportHelper_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        
        return true;
    }

    /**
     * 体系基础资料过滤
     * 
     * @param bgTaskMonitoringReportPlugin
     * @param beforeF7SelectEvent
     */
    public static void showModelF7(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only list-style show parameters can take a ListFilterParameter; any other kind is left
        // untouched.
        if (!(beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        
        // Starts from the filters already configured on the model control, or from a new list when
        // it has none.
        List<QFilter> qFilterList = ((BasedataEdit) bgTaskMonitoringReportPlugin.getControl(MODEL_F7)).getQFilters();

        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }

        // 过滤体系
        qFilterList.addAll(ModelUtil.getModelFilter(bgTaskMonitoringReportPlugin.getView()));

        QFilter filter = new QFilter("reporttype", "=", "7");

        qFilterList.add(filter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }


    /**
     * 注册监听事件
     * 
     * @param bgTaskMonitoringReportPlugin
     */
    public static void registerListener(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, EventObject e) {

        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }
        
        // 注册基础资料F7监听
        bgTaskMonitoringReportPlugin.addF7SelectListener(bgTaskMonitoringReportPlugin, new String[] {MODEL_F7});

        // 方案选择监听
        bgTaskMonitoringReportPlugin.addClickListeners(new String[] {TASKSCHEME_F7});

        bgTaskMonitoringReportPlugin.addItemClickListeners(new String[] {"toolbarap"});

        // The organization grid gets both a cell-click and a hyperlink listener; the task grid
        // below gets only the hyperlink listener.
        TreeEntryGrid orgEntryGrid = getOrgEntryGrid(bgTaskMonitoringReportPlugin);
        orgEntryGrid.addCellClickListener(bgTaskMonitoringReportPlugin);

        TreeEntryGrid treeEntryGrid = bgTaskMonitoringReportPlugin.getControl(ORGTREENTRYENTITY);
        treeEntryGrid.addHyperClickListener(bgTaskMonitoringReportPlugin);

        treeEntryGrid = bgTaskMonitoringReportPlugin.getControl(TASKTREENTRYENTITY);
        treeEntryGrid.addHyperClickListener(bgTaskMonitoringReportPlugin);

        // Switching tabs reaches tabSelected, which loads the newly shown tree.
        Tab tab = (Tab) bgTaskMonitoringReportPlugin.getControl("tabap");
        tab.addTabSelectListener(bgTaskMonitoringReportPlugin);
    }

    public static TreeEntryGrid getOrgEntryGrid(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        return bgTaskMonitoringReportPlugin.getControl(ORGTREENTRYENTITY);
    }

    /**
     * Runs the model check, then the scheme check, and saves the user's selection only when both
     * pass, so a blocked query never overwrites the remembered choice.
     */
    public static boolean verifyQuery(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, ReportQueryParam queryParam) {

        // 1、检查体系
        boolean check = checkModel(bgTaskMonitoringReportPlugin);
        if (!check) {
            return false;
        }

        // 2、检查方案
        boolean checkTaskScheme = checkTaskScheme(bgTaskMonitoringReportPlugin);
        if (!checkTaskScheme) {
            return false;
        }

        // 3、记住用户
        setUserSelect(bgTaskMonitoringReportPlugin);

        return true;
    }


    /**
     * Saves the model id and the whole Base64 scheme string, which initDefaultQueryParam reads
     * back on the next open.
     */
    public static void setUserSelect(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {

        Long modelId = bgTaskMonitoringReportPlugin.getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }

        // 记住用户系统级参数
        UserSelectUtils.saveUserSelectModelId(bgTaskMonitoringReportPlugin.getView(), modelId);
        UserSelectUtils.saveWholeUserSelect(bgTaskMonitoringReportPlugin.getView(), bgTaskMonitoringReportPlugin.getModelId(), bgTaskMonitoringReportPlugin.getModel().getValue(TASKSCHEME_F7_STORE));
    }

    /**
     * 方案选择回调
     *
     * @param bgTaskMonitoringReportPlugin
     * @param closedCallBackEvent
     */
    public static void closedCallBack(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, ClosedCallBackEvent closedCallBackEvent) {

        if (bgTaskMonitoringReportPlugin == null || closedCallBackEvent == null) {
            return;
        }

        // A cancelled picker returns null data and leaves the current selection unchanged; any
        // other action id goes to the shared async close handler.
        if (TASKSCHEME_F7.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            List<Map<String, Object>> selectedData = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
            // isRefresh is false, so no search is started from this callback.
            setTaskSchemeValue(bgTaskMonitoringReportPlugin, selectedData, false);
        } else if (ViewPluginTaskHelper.defaultAsyncCallBack(closedCallBackEvent, bgTaskMonitoringReportPlugin.getView())) {
            return;
        }
    }


    /**
     * 方案设置
     * @param bgTaskMonitoringReportPlugin
     * @param selectedData
     * @param isRefresh
     */
    public static void setTaskSchemeValue(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, List<Map<String, Object>> selectedData, boolean isRefresh) {
        
        if (selectedData == null) {
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_F7, "");
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_F7_STORE, "");
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_ORGVIEW, "");
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_DATATYPE, "");
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_VERSION, "");
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_BUDGETPERIOD, "");
        } else {

            // 方案名称
            StringBuilder show = getShowName(selectedData);
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_F7, show.toString());

            // 方案存储，用于后续查询
            String newValue = SerializationUtils.serializeToBase64(selectedData);
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_F7_STORE, newValue);

            // 默认选第一个方案获取相关数据维度用于过滤查询
            String orgView = "";
            String datatype = "";
            String budgetperiod = "";
            String version = "";
            if (!selectedData.isEmpty()) {
                Map<String, Object> map = selectedData.get(0);
                orgView = String.valueOf(map.get("orgview"));
                datatype = String.valueOf(map.get("datatype"));
                budgetperiod = String.valueOf(map.get("budgetperiod"));
                version = String.valueOf(map.get("version"));
            }
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_ORGVIEW, orgView);
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_DATATYPE, datatype);
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_VERSION, version);
            bgTaskMonitoringReportPlugin.getModel().setValue(TASKSCHEME_BUDGETPERIOD, budgetperiod);

            // 触发propertyChanged
            ChangeData changeData = new ChangeData(0, bgTaskMonitoringReportPlugin.getModel().getDataEntity(), null, newValue);
            PropertyChangedArgs e = new PropertyChangedArgs(bgTaskMonitoringReportPlugin.getModel().getProperty(TASKSCHEME_F7_STORE), new ChangeData[] {changeData});
            if (isRefresh) {
                // 重新选方案 刷新方案下方的树
                propertyChanged(bgTaskMonitoringReportPlugin, e);
            }
        }
        
    }

    @NotNull
    private static StringBuilder getShowName(List<Map<String, Object>> selectedData) {
        StringBuilder show = new StringBuilder();
        for (Map<String, Object> map : selectedData) {
            show.append(map.get("task_name")).append(";");
        }
        return show;
    }

    /**
     * Ignores calls without a property or with an empty change set, because the branches below
     * read getChangeSet()[0].
     */
    public static void propertyChanged(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, PropertyChangedArgs e) {
        if (bgTaskMonitoringReportPlugin == null || e == null || e.getProperty() == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        // While initDefaultQueryParam holds initF7 at "true", every change is ignored, so the
        // values it sets do not go through the model-switch branch below.
        if (isInitf7(bgTaskMonitoringReportPlugin)) {
            return;
        } else if (MODEL_F7.equals(e.getProperty().getName())) {
            // The new value can arrive either as a basedata object or as a bare id, so both forms
            // are reduced to a Long.
            Object id = e.getChangeSet()[0].getNewValue();
            if (id instanceof DynamicObject) {
                id = ((DynamicObject) id).get("id");
            }
            Long modelId = IDUtils.toLong(id);
            Long oldModelId = bgTaskMonitoringReportPlugin.getModelId();
            // Selecting the same model again does nothing; a different model replaces the cached
            // id, resets the scheme fields and empties both trees.
            if (!IDUtils.equals(modelId, oldModelId)) {
                setModelId(bgTaskMonitoringReportPlugin, modelId);

                // 切换体系后清空已选方案及树数据，用户需要重新选择
                setTaskSchemeValue(bgTaskMonitoringReportPlugin, new ArrayList<>(1), false);
                bgTaskMonitoringReportPlugin.getModel().deleteEntryData(ORGTREENTRYENTITY);
                bgTaskMonitoringReportPlugin.getModel().deleteEntryData(TASKTREENTRYENTITY);
            }

        } else if (TASKSCHEME_F7_STORE.equals(e.getProperty().getName())) {
            // 方案发生变化点查询按钮才生效，先自动查询一次
            ReportFilter reportFilterAp = (ReportFilter) bgTaskMonitoringReportPlugin.getView().getControl("reportfilterap");
            reportFilterAp.search();
            reportFilterAp.setCollapse(false);
        }
    }


    /**
     * Stores the id as text under the page-cache key "model"; a null id is stored as "null".
     */
    public static void setModelId(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, Long modelId) {
        bgTaskMonitoringReportPlugin.getPageCache().put("model", String.valueOf(modelId));
    }


    /**
     * 点击事件
     * 
     * @param bgTaskMonitoringReportPlugin
     * @param evt
     */
    public static void click(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, EventObject evt) {
        
        if (bgTaskMonitoringReportPlugin == null || evt == null) {
            return;
        }

        // The event source is cast to Control to read its key; only the scheme display field opens
        // a dialog.
        String clickKey = ((Control) evt.getSource()).getKey();
        
        // 选择方案
        if (TASKSCHEME_F7.equals(clickKey)) {
            showTaskSchemeF7(bgTaskMonitoringReportPlugin);
        }
        
    }


    /**
     * 设置不允许删除F7选择值
     *
     * @param bgTaskMonitoringReportPlugin
     * @param controlKey
     */
    public static void setCanntRemove(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String controlKey) {

        if (bgTaskMonitoringReportPlugin == null || StringUtils.isEmpty(controlKey)) {
            return;
        }

        // Sends the metadata patch {"item":{"showClearButton":false}}, which hides the clear
        // button of the given control.
        Map<String, Object> prop = new HashMap<>(16);
        Map<String, Object> item = new HashMap<>(16);
        item.put("showClearButton", false);
        prop.put("item", item);
        bgTaskMonitoringReportPlugin.getView().updateControlMetadata(controlKey, prop);
    }

    /**
     * 新建界面初始化值
     * 
     * @param bgTaskMonitoringReportPlugin
     */
    public static void afterCreateNewData(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }

        // 1、树设置成不可编辑
        bgTaskMonitoringReportPlugin.getView().setEnable(false, new String[]{ORGTREENTRYENTITY});
        bgTaskMonitoringReportPlugin.getView().setEnable(false, new String[]{TASKTREENTRYENTITY});
        
        // 2、方案不能删除
        setCanntRemove(bgTaskMonitoringReportPlugin, TASKSCHEME_F7);
    }


    /**
     * 默认查询参数设置
     * 
     * @param bgTaskMonitoringReportPlugin
     * @param queryParam
     */
    public static void initDefaultQueryParam(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, ReportQueryParam queryParam) {
        if (bgTaskMonitoringReportPlugin == null || queryParam == null) {
            return;
        }

        // initF7 stays "true" until the end of this method, so propertyChanged ignores the
        // setValue calls made here.
        setInitf7(bgTaskMonitoringReportPlugin, "true");

        // 默认选择体系记住用户上次选择
        long modelId = UserSelectUtils.getUserSelectModelId(bgTaskMonitoringReportPlugin.getView());

        if (IDUtils.isNotNull(modelId)) {
            queryParam.getFilter().addFilterItem(MODEL_F7, modelId);
            bgTaskMonitoringReportPlugin.getModel().setValue(MODEL_F7, modelId);
            setModelId(bgTaskMonitoringReportPlugin, modelId);

            // 默认选择方案
            String taskScheme = (String) UserSelectUtils.getWholeUserSelect(bgTaskMonitoringReportPlugin.getView(), String.class);

            // A remembered scheme string is deserialized; a blank one gives null and falls through
            // to the first scheme of the model.
            List<Map<String, Object>> selectedData = StringUtils.isNotEmpty(taskScheme) ? (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(taskScheme) : null;

            // 记忆的方案不存在时取第一个
            if (selectedData != null && !selectedData.isEmpty()) {
                setTaskSchemeValue(bgTaskMonitoringReportPlugin, selectedData, false);
            } else {
                // 取当前体系下的第一个方案
                List<Map<String, Object>> taskschemelist = BgTaskSchemeHelper.getTaskSchemeList(modelId, null);
                if (taskschemelist != null && !taskschemelist.isEmpty()) {
                    selectedData = new ArrayList<>(1);
                    selectedData.add(taskschemelist.get(0));
                    setTaskSchemeValue(bgTaskMonitoringReportPlugin, selectedData, false);
                }
            }
            
            // Puts the same scheme values into the query filter that setTaskSchemeValue put into
            // the model, so the first query runs with them.
            if (selectedData != null && !selectedData.isEmpty()) {
                
                // 方案 
                queryParam.getFilter().addFilterItem(TASKSCHEME_F7_STORE, SerializationUtils.serializeToBase64(selectedData));
                queryParam.getFilter().addFilterItem(TASKSCHEME_F7, getShowName(selectedData));
                
                // 查询方案对应的组织视图、预算期间、数据类型、版本
                Map map = selectedData.get(0);
                String orgView = String.valueOf(map.get("orgview"));
                String datatype = String.valueOf(map.get("datatype"));
                String budgetperiod = String.valueOf(map.get("budgetperiod"));
                String version = String.valueOf(map.get("version"));

                queryParam.getFilter().addFilterItem(TASKSCHEME_ORGVIEW, orgView);
                queryParam.getFilter().addFilterItem(TASKSCHEME_DATATYPE, datatype);
                queryParam.getFilter().addFilterItem(TASKSCHEME_BUDGETPERIOD, budgetperiod);
                queryParam.getFilter().addFilterItem(TASKSCHEME_VERSION, version);

            }
        } else {
            // 无记忆的体系时取默认体系
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(bgTaskMonitoringReportPlugin.getView(), MODEL_F7, false);
            if (IDUtils.isNotNull(modelId)) {

                bgTaskMonitoringReportPlugin.getModel().setValue(MODEL_F7, modelId);
                setModelId(bgTaskMonitoringReportPlugin, modelId);
                queryParam.getFilter().addFilterItem(MODEL_F7, modelId);

            }
        }

        // Resets the flag so later user changes reach propertyChanged normally.
        setInitf7(bgTaskMonitoringReportPlugin, "false");

    }


    public static void setInitf7(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String isInit) {
        bgTaskMonitoringReportPlugin.getPageCache().put("initF7", isInit);
    }

    /**
     * Only the exact text "true" counts; a missing key or a null plugin gives false.
     */
    public static boolean isInitf7(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        if (bgTaskMonitoringReportPlugin == null) {
            return false;
        }
        return "true".equals(bgTaskMonitoringReportPlugin.getPageCache().get("initF7"));
    }


    /**
     * 操作
     * @param bgTaskMonitoringReportPlugin
     * @param e
     */
    public static void afterDoOperation(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, AfterDoOperationEventArgs e) {

        if (bgTaskMonitoringReportPlugin == null || e == null) {
            return;
        }
        String opkey = e.getOperateKey();
        // The reset operation clears the six scheme fields to "" and leaves the model field as it
        // is.
        if ("reset".equals(opkey)) {
            List<String> list = Arrays.asList(TASKSCHEME_F7, TASKSCHEME_F7_STORE, TASKSCHEME_ORGVIEW,
                TASKSCHEME_VERSION, TASKSCHEME_DATATYPE, TASKSCHEME_BUDGETPERIOD);
            list.forEach(controlKey -> bgTaskMonitoringReportPlugin.getModel().setValue(controlKey, ""));
        }
    }


    /**
     * 查询后逻辑
     * @param bgTaskMonitoringReportPlugin
     */
    public static void afterQuery(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        
        // Nothing is loaded without a model.
        if (bgTaskMonitoringReportPlugin == null || IDUtils.isNull(bgTaskMonitoringReportPlugin.getModelId())) {
            return;
        }

        // Refreshes the ASYNC decision from the shared count cache before it is read below.
        setAsyncSignByCache(bgTaskMonitoringReportPlugin);

        // A blank or NEED_ASYNC decision sends the load through the async form with AFTER_QUERY;
        // only NOT_NEED_ASYNC loads the trees directly.
        if (org.apache.commons.lang3.StringUtils.isBlank(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC)) || NEED_ASYNC.equals(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC))) {
            bgTaskMonitoringReportPlugin.showAsyncForm(bgTaskMonitoringReportPlugin, AFTER_QUERY);
            return;
        }
        initEntryData(bgTaskMonitoringReportPlugin);
    }

    /**
     * 初始化数据
     *
     * @param bgTaskMonitoringReportPlugin
     */
    public static void initEntryData(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        // 清理entry数据
        cleanAllEntry(bgTaskMonitoringReportPlugin);

        // 加载对应签页的数据
        boolean isTaskShow = isTaskTab(bgTaskMonitoringReportPlugin);
        // The current tab decides which single tree is built in this call.
        String entryKey = isTaskShow ? TASKTREENTRYENTITY : ORGTREENTRYENTITY;
        if (entryLoaded(bgTaskMonitoringReportPlugin, entryKey)) {
            return;
        }

        Long modelId = bgTaskMonitoringReportPlugin.getModelId();
        Long bizModelId = getBizModelId(bgTaskMonitoringReportPlugin);
        // The business model comes from the first scheme's unique_key; without it, or without a
        // model, both trees stay empty and no loaded flag is set.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId)) {
            return;
        }

        // 根据刷新时间进行强制更新
        boolean isRefresh = false;
        // A refresh operation within the last 20000 ms forces a reload. For example, refresh at
        // time t and a load at t+5000 gives 5000 < 20000 and isRefresh is true, while a load at
        // t+25000 gives false. The value is written only by beforeDoOperation as a millisecond
        // count.
        String refTime = bgTaskMonitoringReportPlugin.getPageCache().get("refreshtime");
        if (refTime != null) {
            Long timestamp = Long.parseLong(refTime);
            if (System.currentTimeMillis() - timestamp < 20000) {
                isRefresh = true;
            }
        }

        // 检查方案
        Map<Long, TaskPackage> taskPackageMap = checkAndLoadSelTaskListInfo(bgTaskMonitoringReportPlugin);

        // 缓存选择的方案Id
        getOrCacheSelTaskPackageIds(bgTaskMonitoringReportPlugin, taskPackageMap.keySet());

        List<TaskProcess> taskProcessMap = TaskProcessUtil
            .getRefTaskProcessInfoByPackage(taskPackageMap, modelId, bizModelId, null,
                false, false, true, isRefresh);
        // 根据任务包和维度（组织维）进行结点创建
        if (isTaskShow) {
            // 组装数据成树结构
            TreeNodeObj rootNode = TaskProcessUtil
                    .buildTaskTree(taskProcessMap, modelId, bizModelId, getOrgViewId(bgTaskMonitoringReportPlugin),
                            isOnly(bgTaskMonitoringReportPlugin));
            cacheTaskNodeInfo(bgTaskMonitoringReportPlugin, rootNode);
            insertDataToEntry(bgTaskMonitoringReportPlugin, rootNode, isTaskShow);
            bgTaskMonitoringReportPlugin.getPageCache().put(CACHE_TASK_NODE, SerializationUtils.serializeToBase64(rootNode));
        } else {
            // 维度树初始化逻辑
            Map<Long, TreeNodeObj> entityNodeMap = TaskProcessUtil.getEntityNodeMap(taskProcessMap, modelId, getOrgViewId(bgTaskMonitoringReportPlugin), isOnly(bgTaskMonitoringReportPlugin));
            initEntityTree(bgTaskMonitoringReportPlugin, entityNodeMap);
        }

        // 设置已经加载的标识
        markEntryLoaded(bgTaskMonitoringReportPlugin, entryKey, true);
    }


    /**
     * 将查询到的数据放到单据体中
     *
     * @param bgTaskMonitoringReportPlugin
     * @param rootNode
     * @param isTaskShow true-任务签页、false-维度签页
     */

    public static void insertDataToEntry(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, TreeNodeObj rootNode, boolean isTaskShow) {
        // Appends rows to the existing entry, so callers clear it first, as initEntryData does
        // through cleanAllEntry.
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }
        String entityKey = isTaskShow ? TASKTREENTRYENTITY : ORGTREENTRYENTITY;
        List<String> baseKeys = isTaskShow ? BgTaskMonitoringReportHelper.task_propertyList : BgTaskMonitoringReportHelper.org_propertyList;

        DynamicObjectCollection entryRows = bgTaskMonitoringReportPlugin.getModel().getEntryEntity(entityKey);
        // 需要展开的行信息
        List<Integer> expandRows = new LinkedList<>();
        // 第一层行信息， 用以折叠
        List<Integer> firstLevelRows = new LinkedList<>();
        // 需要标红的空值单元格信息
        Map<String, List<Integer>> emptyCellInfo = new HashMap<>(16);
        // The root node itself gets no row; its children form the top level.
        insertDataToEntry(bgTaskMonitoringReportPlugin, rootNode, entryRows, baseKeys, isTaskShow, 0, expandRows, firstLevelRows, emptyCellInfo);

        TreeEntryGrid entryGrid = bgTaskMonitoringReportPlugin.getControl(entityKey);
        // All top-level rows are collapsed first and then only the listed rows are opened one
        // level, which happens only on the organization tab.
        if (firstLevelRows.size() > 0) {
            entryGrid.collapse(CommonServiceHelper.changeIntArrays(firstLevelRows));
        }

        if (expandRows.size() > 0) {
            entryGrid.expandOne(CommonServiceHelper.changeIntArrays(expandRows));
        }
        // The entry cache is updated before the view refresh so that the view shows the newly
        // added rows.
        bgTaskMonitoringReportPlugin.getModel().updateEntryCache(entryRows);
        setStateColor(bgTaskMonitoringReportPlugin, entityKey);
        bgTaskMonitoringReportPlugin.getView().updateView(entityKey);
    }

    /**
     * Depth-first and in pre-order: each node's row is added before the rows of its descendants,
     * so every subtree occupies a contiguous block of rows, which selChildRow relies on. For
     * example, root→A→A1 plus root→B gives rows 0 A, 1 A1, 2 B, and firstLevelRows holds [0, 2].
     */
    public static void insertDataToEntry(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, TreeNodeObj parentNode, DynamicObjectCollection entryRows, List<String> baseKeys, boolean isTaskShow, int level, List<Integer> expandRows, List<Integer> firstLevelRows, Map<String, List<Integer>> emptyCell) {

        if (parentNode.getChildNodes() != null) {
            for (TreeNodeObj childNode : parentNode.getChildNodes()) {
                DynamicObject newRow = entryRows.addNew();
                // The index of the row just added, used to record top-level and zero-count
                // positions.
                int rowIndex = entryRows.size() - 1;
                if (level == 0) {
                    firstLevelRows.add(rowIndex);
                    // 组织签页树自动展开一层
                    if (!isTaskShow) {
                        expandRows.add(rowIndex);
                    }
                }
                // 给新行增加数据
                fillEntryRowInfo(newRow, parentNode.getFid(), childNode, baseKeys, isTaskShow, rowIndex, emptyCell);
                insertDataToEntry(bgTaskMonitoringReportPlugin, childNode, entryRows, baseKeys, isTaskShow, level + 1, expandRows, firstLevelRows, emptyCell);
            }
        }
    }


    /**
     * baseKeys gives the column order: 0 is the name, 1 the total, 2 to 8 the status counts and 9
     * the completion percentage.
     */
    public static void fillEntryRowInfo(DynamicObject newRow, Long parentId, TreeNodeObj node, List<String> baseKeys, boolean isTaskShow, int rowIndex, Map<String, List<Integer>> emptyCell) {

        int allCount = node.getAllCount();
        newRow.set(baseKeys.get(0), node.getFname());
        newRow.set(baseKeys.get(1), allCount);
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(2), rowIndex, allCount);
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(2), rowIndex, node.getNotStart());
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(3), rowIndex, node.getStarting());
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(4), rowIndex, node.getSubmitted());
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(5), rowIndex, node.getInComplete());
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(6), rowIndex, node.getAudited());
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(7), rowIndex, node.getOverdue());
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(8), rowIndex, node.getReadOnly());

        // Percentage = (readOnly + audited) × 100 / all, rounded up to two decimals. For example,
        // audited 1, readOnly 0 and all 3 give 100/3 = 33.333…, shown as "33.34%"; a total of 0
        // gives "0.00%" and avoids division by zero.
        BigDecimal cate = allCount == 0 ? new BigDecimal("0.00")
                : new BigDecimal((node.getReadOnly() + node.getAudited()) * 100).divide(new BigDecimal(allCount), 2, RoundingMode.UP);
        newRow.set(baseKeys.get(9), cate + "%");
        // 不可见
        newRow.set("id", node.getFid());
        newRow.set("pid", parentId);
        // The date and status columns exist only on the task tab and are written only when the
        // node has a value.
        if (isTaskShow) {
            // 任务起止日期及状态
            if (node.getBeginDate() != null) {
                newRow.set("taskbegindate", node.getBeginDate());
            }
            if (node.getEndDate() != null) {
                newRow.set("taskenddate",node.getEndDate());
            }
            if (node.getSubTaskStatus() != null) {
                newRow.set("subtaskstatus", node.getSubTaskStatus().getValue());
            }
        }
    }

    /**
     * Writes the count and records the row under the column key when the count is 0. For example,
     * a zero in row 4 adds 4 to that column's list.
     */
    public static void setAndSelCellInfo(Map<String, List<Integer>> emptyCell, DynamicObject rowObj, String colKey, int rowIndex, int val) {
        rowObj.set(colKey, val);
        if (val == 0) {
            emptyCell.computeIfAbsent(colKey, key -> new LinkedList<>()).add(rowIndex);
        }
    }

    /**
     * @param bgTaskMonitoringReportPlugin
     * @param entityNodeMap
     */
    private static void initEntityTree(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, Map<Long, TreeNodeObj> entityNodeMap) {
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }

        // The cached tree is removed first, so every early return below leaves no tree from an
        // earlier load.
        bgTaskMonitoringReportPlugin.getView().getPageCache().remove(CACHE_ENTITY_MEMBER_NODE);
        bgTaskMonitoringReportPlugin.getModel().getDataEntity(true);
        // Every return after beginInit calls endInit first; keep that pairing when adding new
        // exits.
        bgTaskMonitoringReportPlugin.getModel().beginInit();
        bgTaskMonitoringReportPlugin.getModel().deleteEntryData(ORGTREENTRYENTITY);
        if (entityNodeMap == null || entityNodeMap.isEmpty()) {
            bgTaskMonitoringReportPlugin.getModel().endInit();
            return;
        }
        Long modelId = bgTaskMonitoringReportPlugin.getModelId();
        Long orgViewId = getOrgViewId(bgTaskMonitoringReportPlugin);
        // Each array holds one org member of the model and view, with the member id at index 1.
        List<Object[]> orgObjectArrayList = TaskProcessUtil.queryOrgMemberList(modelId, orgViewId);

        if (orgObjectArrayList.size() == 0) {
            bgTaskMonitoringReportPlugin.getModel().endInit();
            return;
        }
        // Members the user cannot read are dropped; a null permission set leaves every member in
        // place.
        Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, getBizModelId(bgTaskMonitoringReportPlugin), orgViewId, true);

        // A LinkedHashMap keeps the query order of the members, keyed by member id as text.
        Map<String, TreeNode> orgTreeNodeMap = new LinkedHashMap<>(orgObjectArrayList.size());
        for (Object[] orgObjectArray : orgObjectArrayList) {

            Long memberId = ObjUtils.getLong(orgObjectArray[1]);
            if (readPermMembIds != null && !readPermMembIds.contains(memberId)) {
                continue;
            }

            orgTreeNodeMap.put(String.valueOf(memberId), TaskProcessUtil.createOrgTreeNode(orgObjectArray, modelId, orgViewId, false));
        }

        if (orgTreeNodeMap.isEmpty()) {
            bgTaskMonitoringReportPlugin.getModel().endInit();
            return;
        }
        // The number of permitted members, passed on as the row count for insertNode2Entry.
        int rows = orgTreeNodeMap.size();
        // A synthetic root with id "0" and an empty parent id; buildOrgTreeNode hangs the members
        // under it.
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("0");
        root.setText("root");

        TreeNode orgTreeNode = TaskProcessUtil.buildOrgTreeNode(orgTreeNodeMap, root, modelId, orgViewId);

        // Each member row takes its counts from entityNodeMap, which is keyed by org member id.
        TaskProcessUtil.insertNode2Entry(bgTaskMonitoringReportPlugin.getModel(), orgTreeNode, rows, entityNodeMap);
        TreeEntryGrid treeEntry = bgTaskMonitoringReportPlugin.getControl(ORGTREENTRYENTITY);
        // After the tree is collapsed, only the first row is expanded one level and then selected.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);
        setStateColor(bgTaskMonitoringReportPlugin, ORGTREENTRYENTITY);
        bgTaskMonitoringReportPlugin.getModel().endInit();
        bgTaskMonitoringReportPlugin.getModel().updateCache();
        bgTaskMonitoringReportPlugin.getView().updateView(ORGTREENTRYENTITY);
        treeEntry.selectRows(0);
        // 缓存用于跳转
        String cacheTreeNode = SerializationUtils.toJsonString(root);
        bgTaskMonitoringReportPlugin.getView().getPageCache().put(CACHE_ENTITY_MEMBER_NODE, NewGzipUtils.compress(cacheTreeNode));
    }

    public static void setStateColor(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String currentEntryKey) {
    }

    public static List<CellStyle> getCellStyleList(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String currentEntryKey) {
        // One style per closed task row plus one per count column per row, which makes eight per
        // row.
        int allCount = bgTaskMonitoringReportPlugin.getModel().getEntryRowCount(currentEntryKey);

        List<CellStyle> styleList = new ArrayList<>(allCount);
        if (TASKTREENTRYENTITY.equals(currentEntryKey)) {
            for (int i = 0; i < allCount; i++) {
                // Only closed subtasks are greyed, and only in their name1 cell.
                if (SubTaskStatusEnum.CLOSE.getValue().equals(bgTaskMonitoringReportPlugin.getModel().getValue("subtaskstatus", i))) {
                    CellStyle style = new CellStyle();
                    style.setFieldKey("name1");
                    style.setRow(i);
                    style.setForeColor("#999999");
                    styleList.add(style);
                }
            }
        }
        List<String> stateList;
        String forceColor;
        if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
            // The organization entry uses plain column keys and the task entry uses the same keys
            // with a "1" suffix, which getTaskStatusByColKey strips.
            stateList = Lists.newArrayList("all", "nostart", "startting", "commited", "incomplete", "audited", "overdue", "readonly");
        } else {
            stateList = Lists.newArrayList("all1", "nostart1", "startting1", "commited1", "incomplete1", "audited1", "overdue1", "readonly1");
        }
        for (String state : stateList) {
            for (int i = 0; i < allCount; i++) {
                Integer counts = (Integer) bgTaskMonitoringReportPlugin.getModel().getValue(state, i);
                if (counts == 0) {
                    forceColor = "black";
                } else if (state.startsWith("nostart") || state.startsWith("startting") || state.startsWith("overdue")) {
                    forceColor = "#fb2323";
                } else {
                    forceColor = "#16b0f1";
                }

                // 统一使用红色
                forceColor = "#ff0000";
                CellStyle style = new CellStyle();
                style.setFieldKey(state);
                style.setRow(i);
                style.setForeColor(forceColor);
                styleList.add(style);
            }

        }

        return styleList;
    }


    /**
     * For each node, records the extraIds of the node and its ancestors, nearest first, stopping
     * before the root with fid 0. openTaskDetail reads the last element as the scheme id and index
     * 0 or 1 as the org or task. For example, a node three levels below the root gets [own,
     * parent, top-level] extraIds.
     */
    public static void cacheTaskNodeInfo(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin,
                                          TreeNodeObj rootNode) {
        Map<Long, List<Long>> parentInfo = new HashMap<>(16);
        rootNode.iterate(node -> {
            // 点击那一行的层级关系
            List<Long> parentIds = new LinkedList<>();
            TreeNodeObj parentNode = node.getParentNode();
            parentIds.add(node.getExtraId());
            while (parentNode != null && parentNode.getFid() != 0) {
                parentIds.add(parentNode.getExtraId());
                parentNode = parentNode.getParentNode();
            }
            parentInfo.put(node.getFid(), parentIds);
        });
        // Stored under "TaskNodeParentInfo", the key getTaskNodeParentInfo reads.
        bgTaskMonitoringReportPlugin.getOrCacheObj(parentInfo, null, "TaskNodeParentInfo", false, HashMap.class, true);
    }

    /**
     * Taken from the first selected scheme's unique_key; returns 0L when nothing is selected.
     */
    private static Long getOrgViewId(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        List<Map<String, Object>> taskScheme = getSelectTaskScheme(bgTaskMonitoringReportPlugin);
        if (taskScheme != null && !taskScheme.isEmpty()) {
            return BgTaskSchemeHelper.getOrgView(taskScheme.get(0).get("unique_key"));
        }
        return 0L;
    }

    /**
     * Returns an empty list when the plugin is null or the store field is blank; otherwise returns
     * the deserialized list.
     */
    public static List<Map<String, Object>> getSelectTaskScheme(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        if (bgTaskMonitoringReportPlugin == null) {
            return Collections.emptyList();
        }

        String taskScheme = (String) bgTaskMonitoringReportPlugin.getModel().getValue(TASKSCHEME_F7_STORE);

        if (StringUtils.isEmpty(taskScheme)) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> selectTaskScheme = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(taskScheme);

        return selectTaskScheme;
    }

    /**
     * Like getOrgViewId, only the first selected scheme decides the business model.
     */
    public static Long getBizModelId(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        List<Map<String, Object>> taskScheme = getSelectTaskScheme(bgTaskMonitoringReportPlugin);
        if (taskScheme != null && !taskScheme.isEmpty()) {
            return BgTaskSchemeHelper.getBizModel(taskScheme.get(0).get("unique_key"));
        }
        return 0L;
    }


    /**
     * The returned map is the one built by getSelTaskScheme.
     */
    public static Map<Long, TaskPackage> checkAndLoadSelTaskListInfo(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        Long bizModelId = getBizModelId(bgTaskMonitoringReportPlugin);
        Long orgviewId = getOrgViewId(bgTaskMonitoringReportPlugin);
        Map<Long, TaskPackage> taskPackageMap = getSelTaskScheme(bgTaskMonitoringReportPlugin);
        return taskPackageMap;
    }

    // 获取选择的方案信息
    public static Map<Long, TaskPackage> getSelTaskScheme(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        Map<Long, TaskPackage> result = new HashMap<>(16);
        List<Map<String, Object>> selTaskLists = getSelectTaskScheme(bgTaskMonitoringReportPlugin);
        if (CollectionUtils.isNotEmpty(selTaskLists)) {
            for (Map<String, Object> taskscheme : selTaskLists) {
                TaskPackage taskPackage = new TaskPackage();
                taskPackage.setName((String) taskscheme.get("task_name"));
                taskPackage.setVersionId(BgTaskSchemeHelper.getVersion(taskscheme.get("unique_key")));
                taskPackage.setId(IDUtils.toLong(taskscheme.get("id")));
                taskPackage.setDataTypeId(BgTaskSchemeHelper.getDataType(taskscheme.get("unique_key")));
                taskPackage.setYearId(BgTaskSchemeHelper.getBudgetPeriod(taskscheme.get("unique_key")));
                taskPackage.setOrgViewId(BgTaskSchemeHelper.getOrgView(taskscheme.get("unique_key")));
                taskPackage.setBizModelId(BgTaskSchemeHelper.getBizModel(taskscheme.get("unique_key")));
                taskPackage.setTpSeq(Convert.toInt(taskscheme.get("tpseq"), 0));
                taskPackage.setFormId((String) taskscheme.get("tasktype"));
                // 组织视图为空时取默认视图
                if (ObjUtils.nullOrZero(taskPackage.getOrgViewId())) {
                    Long defaultViewIdLong = BgTaskDeployListService.getInstance().getDefaultViewId(bgTaskMonitoringReportPlugin.getModelId(), taskPackage.getBizModelId(), taskPackage.getId());
                    taskPackage.setOrgViewId(defaultViewIdLong);
                }
                result.put(taskPackage.getId(), taskPackage);
            }
        }

        return result;
    }

    /**
     * 判断对应页签下的记录是否已经加载过
     *
     * @param bgTaskMonitoringReportPlugin
     * @param entryKey
     */
    public static boolean entryLoaded(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String entryKey) {
        return bgTaskMonitoringReportPlugin.notEmpty(bgTaskMonitoringReportPlugin.getPageCache().get(entryKey + "_load"));
    }

    /**
     * 标记对应页签的加载状态
     *
     * @param bgTaskMonitoringReportPlugin
     * @param entryKey
     * @param loaded
     */
    public static void markEntryLoaded(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String entryKey, boolean loaded) {
        if (loaded) {
            bgTaskMonitoringReportPlugin.getPageCache().put(entryKey + "_load", "1");
        } else {
            bgTaskMonitoringReportPlugin.getPageCache().remove(entryKey + "_load");
        }
    }

    /**
     * 清理两个签页的数据
     *
     * @param bgTaskMonitoringReportPlugin
     */
    public static void cleanAllEntry(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        bgTaskMonitoringReportPlugin.getModel().deleteEntryData(ORGTREENTRYENTITY);
        bgTaskMonitoringReportPlugin.getModel().deleteEntryData(TASKTREENTRYENTITY);
        markEntryLoaded(bgTaskMonitoringReportPlugin, ORGTREENTRYENTITY, false);
        markEntryLoaded(bgTaskMonitoringReportPlugin, TASKTREENTRYENTITY, false);
    }

    /**
     * 判断是否是任务签页
     *
     * @param bgTaskMonitoringReportPlugin
     */
    public static boolean isTaskTab(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        if (bgTaskMonitoringReportPlugin == null) {
            return false;
        }
        Tab tab = bgTaskMonitoringReportPlugin.getControl("tabap");
        return "tasktabpage".equals(tab.getCurrentTab());
    }

    /**
     * 获取当前页签的key
     *
     * @param bgTaskMonitoringReportPlugin
     */
    public static String getCurrentEntryKey(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        return isTaskTab(bgTaskMonitoringReportPlugin) ? TASKTREENTRYENTITY : ORGTREENTRYENTITY;
    }

    public static void queryTreeNodeChildren(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, TreeNodeEvent evt) {
    }

    public static void itemClick(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, ItemClickEvent evt) {
        if (bgTaskMonitoringReportPlugin == null || evt == null) {
            return;
        }
        // btn_child switches to "include subordinates" and btn_only to "self only"; both go
        // through changeRange.
        if (btn_shrink.equals(evt.getItemKey())) {
            shrink(bgTaskMonitoringReportPlugin);
        } else if (btn_expandall.equals(evt.getItemKey())) {
            expandAll(bgTaskMonitoringReportPlugin);
        } else if (btn_expanddirectsub.equals(evt.getItemKey())) {
            expandDirectsub(bgTaskMonitoringReportPlugin);
        } else if (btn_child.equals(evt.getItemKey())) {
            changeRange(bgTaskMonitoringReportPlugin, false);
        } else if (btn_only.equals(evt.getItemKey())) {
            changeRange(bgTaskMonitoringReportPlugin, true);
        } else if (btn_exportexcel.equals(evt.getItemKey())) {
            exportExcel(bgTaskMonitoringReportPlugin);
        }
    }

    /**
     * Checks the selection before starting the async form, so no export job starts without rows;
     * exportData does the actual work.
     */
    public static void exportExcel(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) bgTaskMonitoringReportPlugin.getControl(getCurrentEntryKey(bgTaskMonitoringReportPlugin));
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 异步导出
        bgTaskMonitoringReportPlugin.showAsyncForm(bgTaskMonitoringReportPlugin, EXPORT);

    }

    public static void expandDirectsub(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        colOrExpandTree(bgTaskMonitoringReportPlugin, true, false);
    }

    public static void expandAll(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        colOrExpandTree(bgTaskMonitoringReportPlugin, true, true);
    }

    /**
     * With expand and isAll the selected rows open at every level, with expand alone they open one
     * level, and without expand they collapse; nothing selected only shows a tip.
     */
    public static void colOrExpandTree(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, boolean expand, boolean isAll) {
        String currentEntryKey = getCurrentEntryKey(bgTaskMonitoringReportPlugin);
        TreeEntryGrid entryGrid = bgTaskMonitoringReportPlugin.getControl(currentEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (expand) {
            if (isAll) {
                entryGrid.expand(selectRows);
            } else {
                entryGrid.expandOne(selectRows);
            }
        } else {
            entryGrid.collapse(selectRows);
        }

    }

    /**
     * A click that keeps the current range does nothing; otherwise the flag is stored, the button
     * text is changed and the current tab is reloaded.
     */
    public static void changeRange(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, boolean isOnly) {
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }

        boolean oldIsOnly = isOnly(bgTaskMonitoringReportPlugin);
        if (oldIsOnly == isOnly) {
            return;
        }

        bgTaskMonitoringReportPlugin.getPageCache().put("rangeonly", String.valueOf(isOnly));
        Map<String, Object> names = null;
        if (isOnly) {
            // The localized text map is copied into a new HashMap and sent as the button's text
            // metadata.
            names = new HashMap<>(ResManager.getLocaleString("仅自己", "BgTaskMonitoringReportHelper_4", "epm-eb-formplugin"));
        } else {
            names = new HashMap<>(ResManager.getLocaleString("包含下级", "BgTaskMonitoringReportHelper_3", "epm-eb-formplugin"));
        }
        Map<String, Object> control = new HashMap<>(1);
        control.put("text", names);
        bgTaskMonitoringReportPlugin.getView().updateControlMetadata("btnrange", control);

        initEntryData(bgTaskMonitoringReportPlugin);
    }

    /**
     * With no stored value the result is false, so "include subordinates" is the starting mode.
     */
    public static boolean isOnly (BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {

        if (bgTaskMonitoringReportPlugin == null) {
            return false;
        }
        return String.valueOf(true).equals(bgTaskMonitoringReportPlugin.getPageCache().get("rangeonly"));
    }

    public static void shrink(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        colOrExpandTree(bgTaskMonitoringReportPlugin, false, true);
    }


    /**
     * Follows the same sync or async choice as afterQuery, with TAB_SELECTED as the action id, but
     * without afterQuery's model check.
     */
    public static void tabSelected(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, TabSelectEvent tabSelectEvent) {

        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }
        setAsyncSignByCache(bgTaskMonitoringReportPlugin);

        if (org.apache.commons.lang3.StringUtils.isBlank(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC)) || NEED_ASYNC.equals(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC))) {
            bgTaskMonitoringReportPlugin.showAsyncForm(bgTaskMonitoringReportPlugin, TAB_SELECTED);
            return;
        }
        initEntryData(bgTaskMonitoringReportPlugin);
    }


    public static void hyperLinkClick(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, HyperLinkClickEvent e) {

        // 如果是后台管理员模式，直接返回
        if (AdminModelUtil.checkAdminModeNeedResult(bgTaskMonitoringReportPlugin.getModelId(), bgTaskMonitoringReportPlugin.getView())) {
            return;
        }

        int rowIndex = e.getRowIndex();
        String fieldName = e.getFieldName();
        // Only an explicit NEED_ASYNC goes async here; a blank decision opens the detail directly,
        // unlike afterQuery.
        if (NEED_ASYNC.equals(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC))) {
            Map<String, String> customParamMap = new HashMap<>(16);
            customParamMap.put(ROW_INDEX, ObjUtils.getString(rowIndex));
            customParamMap.put(FIELD_NAME, fieldName);
            // 不用缓存，直接塞进去
            Map<Long, TaskPackage> taskPackageMap = getSelTaskScheme(bgTaskMonitoringReportPlugin);
            customParamMap.put("taskPackageMap", SerializationUtils.serializeToBase64(taskPackageMap));

            bgTaskMonitoringReportPlugin.showAsyncForm(bgTaskMonitoringReportPlugin, OPEN_TASK_DETAIL, null, customParamMap);
        } else {
            openTaskDetail(bgTaskMonitoringReportPlugin, fieldName, rowIndex);
        }


    }

    /**
     * Without a cached count for the model the ASYNC value is left unchanged. With one, the count
     * is compared against the loaded EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT parameter
     * (500000, 10000, 100000000 passed to loadIntParam). For example, 600000 against 500000 sets
     * NEED_ASYNC; 400000 sets NOT_NEED_ASYNC.
     */
    public static void setAsyncSignByCache(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        // 根据计数设置
        Long modelIdLong = bgTaskMonitoringReportPlugin.getModelId();
        if (ObjUtils.nullOrZero(modelIdLong)) {
            return;
        }

        String countString = Cache.get().get("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT" + modelIdLong);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(countString)) {
            Integer countInteger = Convert.toInt(countString);
            Boolean needAsyncBooleanByCache = countInteger != null && countInteger > BgParamUtils.loadIntParam("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT", 500000, 10000, 100000000);
            if(Boolean.TRUE.equals(needAsyncBooleanByCache)) {
                // Writes only when the stored value differs, so repeated calls leave the cache as
                // it is.
                if (!NEED_ASYNC.equals(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC))) {
                    CacheUtils.put(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC, NEED_ASYNC);
                }
            } else {
                if (!NOT_NEED_ASYNC.equals(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC))) {
                    CacheUtils.put(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC, NOT_NEED_ASYNC);
                }
            }
        }
    }


    /**
     * 异步处理
     * @param bgTaskMonitoringReportPlugin
     * @param actionIdString
     * @param paramMap
     */
    public static void asyncTask(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String actionIdString, Map<String, Object> paramMap) {

        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }

        // Dispatches on the action id given to showAsyncForm.
        switch (actionIdString) {
            case TAB_SELECTED:
            case AFTER_QUERY:
                // The first async load decides ASYNC once through needAsyncBoolean; after that, a
                // NOT_NEED_ASYNC result lets later queries and tab switches load directly.
                if (org.apache.commons.lang3.StringUtils.isBlank(CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC))) {
                    if (BgTaskMonitoringReportHelper.needAsyncBoolean(bgTaskMonitoringReportPlugin.getModelId())) {
                        CacheUtils.put(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC, NEED_ASYNC);
                    } else {
                        CacheUtils.put(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC, NOT_NEED_ASYNC);
                    }
                }
                initEntryData(bgTaskMonitoringReportPlugin);
                break;

            case OPEN_TASK_DETAIL:
                // Row index and column key come back as the strings put in by hyperLinkClick.
                Integer rowIndexInteger = Convert.toInt(paramMap.get(ROW_INDEX));
                String fieldNameString = ObjUtils.getString(paramMap.get(FIELD_NAME));
                openTaskDetail(bgTaskMonitoringReportPlugin, fieldNameString, rowIndexInteger);
                break;

            case EXPORT:
                callExportData(bgTaskMonitoringReportPlugin);
                break;
            default:
                break;
        }
    }

    public static void callExportData(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        exportData(bgTaskMonitoringReportPlugin);
    }

    /**
     * Exports each selected row together with all its descendant rows from the current tab and
     * logs the exported names.
     */
    public static void exportData(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }
        String currentEntryKey = getCurrentEntryKey(bgTaskMonitoringReportPlugin);
        EntryGrid entryGrid = (EntryGrid) bgTaskMonitoringReportPlugin.getControl(currentEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = bgTaskMonitoringReportPlugin.getModel();
        List<DynamicObject> refRows = new LinkedList<>();
        Set<Long> parentIds = new HashSet<>(16);

        int allCount = dataModel.getEntryRowCount(currentEntryKey);
        // Index up to which rows are already covered by an earlier selection's subtree. For
        // example, with rows 0 A(id 1), 1 A1(pid 1), 2 B and rows 0 and 1 selected, row 0 collects
        // A and A1 and returns 2, so row 1 is skipped and A1 is not added twice.
        int nextIndex = -1;

        // 记录日志
        List<String> name = new ArrayList<>(selectRows.length);

        // With indices in ascending order, a selected row inside an earlier selection's subtree is
        // skipped.
        for (int index : selectRows) {
            if (index >= nextIndex) {

                DynamicObject row = dataModel.getEntryRowEntity(currentEntryKey, index);
                if (row == null) {
                    continue;
                }
                refRows.add(row);
                parentIds.add(row.getLong("id"));
                nextIndex = selChildRow(parentIds, currentEntryKey, refRows, index + 1, allCount, dataModel);

                // The name column is "name" on the organization tab and "name1" on the task tab.
                name.add(row.getString(currentEntryKey.equals(ORGTREENTRYENTITY) ? "name" : "name1"));
            }
        }

        // 日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("预算编制进度导出", "BgTaskMonitoringReportPluginHelper_1", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导出数据：%1$s", "BgTaskMonitoringReportPluginHelper_2", "epm-eb-formplugin");
        // The operation log is written before the export and lists the selected names joined by
        // commas.
        bgTaskMonitoringReportPlugin.writeLog(null, "export", opName, opDesc, new String[]{String.join(",", name)});

        // The subtaskstatus column is passed in the excluded-field set.
        ImportAndExportUtil.exportEntryData(bgTaskMonitoringReportPlugin.getView().getFormShowParameter().getFormName(), currentEntryKey, refRows, bgTaskMonitoringReportPlugin.getView(), Sets.newHashSet("subtaskstatus"), null);
    }

    /**
     * 收集选中行的连续下级行
     * @param parentIds
     * @param entryEntityKey
     * @param refRows
     * @param beginIndex
     * @param maxIndex
     * @param dataModel
     * @return
     */
    public static int selChildRow(Set<Long> parentIds, String entryEntityKey
            , List<DynamicObject> refRows, int beginIndex, int maxIndex, IDataModel dataModel) {
        while (beginIndex < maxIndex) {
            DynamicObject row = dataModel.getEntryRowEntity(entryEntityKey, beginIndex);

            if (row == null) {
                beginIndex++;
                continue;
            }

            if (!parentIds.contains(row.getLong("pid"))) {
                break;
            }
            parentIds.add(row.getLong("id"));
            refRows.add(row);
            beginIndex++;
        }

        return beginIndex;
    }

    public static void beforeDoOperation(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, BeforeDoOperationEventArgs args) {
        if (bgTaskMonitoringReportPlugin == null || args == null) {
            return;
        }

        // 按钮点击时记录刷新的时间
        if (args.getSource() instanceof AbstractOperate && "refresh".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            bgTaskMonitoringReportPlugin.getPageCache().put("refreshtime", String.valueOf(System.currentTimeMillis()));
        }
    }

    public static void afterSetModelValue(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, DynamicObject scheme) {
        if (bgTaskMonitoringReportPlugin == null) {
            return;
        }

        // The model value may be a Long or a basedata object; any other type leaves 0, and a null
        // scheme leaves the cache untouched.
        Long modelId = 0L;
        if (scheme != null) {
            Object obj = scheme.get(MODEL_F7);
            if (obj instanceof Long) {
                modelId = (Long) obj;
            }
            if (obj instanceof DynamicObject) {
                modelId = ((DynamicObject) obj).getLong("id");
            }

            setModelId(bgTaskMonitoringReportPlugin, modelId);
        }
    }


    /**
     * 打开任务详情
     * @param bgTaskMonitoringReportPlugin
     * @param colKey
     * @param rowIndex
     */
    public static void openTaskDetail(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, String colKey, int rowIndex) {

        String entryKey = getCurrentEntryKey(bgTaskMonitoringReportPlugin);
        DynamicObject row = bgTaskMonitoringReportPlugin.getModel().getEntryRowEntity(entryKey, rowIndex);
        if (row == null) {
            return;
        }
        // 校验size
        int countVal = row.getInt(colKey);
        if (countVal <= 0) {
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("暂无任务详情。", "BgTaskMonitoringNewPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (countVal >= 200000){
            bgTaskMonitoringReportPlugin.getView().showTipNotification(ResManager.loadKDString("关联任务实例数量大于200000，不可查看任务详情。", "BgTaskMonitoringNewPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Long id = row.getLong("id");

        boolean isTaskShow = isTaskTab(bgTaskMonitoringReportPlugin);
        TaskProcessFilterInfo filterInfo = new TaskProcessFilterInfo();
        // 任务状态
        filterInfo.setTargetStatus(getTaskStatusByColKey(colKey));
        // 任务方案 取父层级任务方案 方便取出所属的对应的任务方案
        Map<Long, TaskPackage> taskPackageMap = checkAndLoadSelTaskListInfo(bgTaskMonitoringReportPlugin);
        Long rowOrgId = 0L;
        if (isTaskShow) {
            Map<Long, List<Long>> taskNodeParentInfo = getTaskNodeParentInfo(bgTaskMonitoringReportPlugin);
            List<Long> parentIds = taskNodeParentInfo.get(id);

            // 如果不属于当前方案中的任务视为异常 忽略
            if (parentIds == null || parentIds.isEmpty()) {
                return;
            }

            // The last ancestor id is the top-level node, read as the scheme package id.
            Long taskPackageId = parentIds.get(parentIds.size() - 1);
            // 指定方案
            filterInfo.setTaskPackageIds(Sets.newHashSet(taskPackageId));

            if (taskPackageMap.containsKey(taskPackageId)) {

                // For "eb_tasklist" packages the chain length picks the filter: 2 means index 0 is
                // an org; 3 means index 1 is the org and index 0 a task; any other length collects
                // every readable org of the package's task processes.
                if ("eb_tasklist".equals(taskPackageMap.get(taskPackageId).getFormId())) {
                    if (parentIds.size() == 2) {
                        filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(0)));
                    } else if (parentIds.size() ==3) {
                        filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(1)));
                        // 指定任务
                        filterInfo.setTaskIds(Sets.newHashSet(parentIds.get(0)));
                    } else {
                        // (只勾选任务包情况，根据任务包获取对应的实体下所有任务实例)
                        List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap,
                            bgTaskMonitoringReportPlugin.getModelId(), getBizModelId(bgTaskMonitoringReportPlugin), null, false, false);
                        Set<Long> orgIds = taskProcessList.stream().map(TaskProcess::getOrgId).collect(Collectors.toSet());

                        Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(),
                            bgTaskMonitoringReportPlugin.getModelId(), getBizModelId(bgTaskMonitoringReportPlugin), getOrgViewId(bgTaskMonitoringReportPlugin), true);
                        if (readPermMembIds != null) {
                            orgIds.removeIf(orgId -> !readPermMembIds.contains(orgId));
                        }
                        filterInfo.setOrgIds(orgIds);
                    }
                }  else {
                    // Other package types use index 0 as the org when the chain is longer than 1;
                    // the package row itself falls back to the top "Entity" member of the org
                    // view.
                    if (parentIds.size() > 1) {
                        // 指定组织
                        filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(0)));
                        rowOrgId = parentIds.get(0);
                    } else {
                        // 取最上层结果组织
                        Long modelId = bgTaskMonitoringReportPlugin.getModelId();
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(bgTaskMonitoringReportPlugin), "Entity");

                        filterInfo.setOrgIds(Sets.newHashSet(entity.getId()));
                        rowOrgId = entity.getId();
                    }
                }

            }
        } else {
            // 获取选择的方案
            Set<Long> selTaskPackageIds = getOrCacheSelTaskPackageIds(bgTaskMonitoringReportPlugin, null);
            filterInfo.setTaskPackageIds(selTaskPackageIds);
            filterInfo.setOrgIds(Sets.newHashSet(id));

            // 维度结果记录
            rowOrgId = id;
        }

        // 包含下级时需取下级组织对应的任务
        if (!isOnly(bgTaskMonitoringReportPlugin) && !filterInfo.getOrgIds().isEmpty()) {
            List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap,
                bgTaskMonitoringReportPlugin.getModelId(), getBizModelId(bgTaskMonitoringReportPlugin), null, false, false);
            Map<Long, TreeNodeObj> entityNodeMap = TaskProcessUtil.getEntityNodeMap(taskProcessList,
                bgTaskMonitoringReportPlugin.getModelId(), getOrgViewId(bgTaskMonitoringReportPlugin));
            Set<Long> childOrgIds = new HashSet<>(16);
            TaskProcessUtil.setOrgChildIds(rowOrgId, childOrgIds, entityNodeMap);
            for (Long childId : childOrgIds) {
                filterInfo.getOrgIds().add(childId);
            }
        }

        // 过滤权限内
        if (filterInfo.getOrgIds() != null && !filterInfo.getOrgIds().isEmpty()) {
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), bgTaskMonitoringReportPlugin.getModelId(), getBizModelId(bgTaskMonitoringReportPlugin), getOrgViewId(bgTaskMonitoringReportPlugin), true);
            if (readPermMembIds != null) {
                filterInfo.getOrgIds().removeIf(orgId -> !readPermMembIds.contains(orgId));
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_monitortaskprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCustomParam("taskProcessFilter", SerializationUtils.toJsonString(filterInfo));
        showParameter.setCustomParam("modelId", bgTaskMonitoringReportPlugin.getModelId().toString());
        showParameter.setCustomParam("bizModelId", getBizModelId(bgTaskMonitoringReportPlugin).toString());
        // Only the organization tab passes the package map to the dialog.
        if (!isTaskShow) {
            showParameter.setCustomParam("taskPackageMap", SerializationUtils.serializeToBase64(taskPackageMap));
        }
        // 传递同步异步标识到弹窗
        String asyncString = CacheUtils.get(bgTaskMonitoringReportPlugin.getPageCache(), ASYNC);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(asyncString)) {
            showParameter.setCustomParam(ASYNC, asyncString);
        }
        bgTaskMonitoringReportPlugin.getView().showForm(showParameter);
    }

    /**
     * 通过点击的列值来判单状态
     * @param colKey
     * @return
     */
    private static TaskStatus getTaskStatusByColKey (String colKey) {
        colKey = colKey.replace("1", "");
        return TaskStatus.valueOf(colKey.toUpperCase());
    }

    // ids为空时从缓存读取选择的方案Id，否则写入缓存
    private static Set<Long> getOrCacheSelTaskPackageIds(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin, Set<Long> ids) {
        if (ids == null) {
            String cacheStr = bgTaskMonitoringReportPlugin.getPageCache().get("SelTaskPackageIds");
            if (bgTaskMonitoringReportPlugin.notEmpty(cacheStr)) {
                ids = SerializationUtils.fromJsonString(cacheStr, Set.class);
            } else {
                ids = new HashSet<>(16);
            }
        } else {
            bgTaskMonitoringReportPlugin.getPageCache().put("SelTaskPackageIds", SerializationUtils.toJsonString(ids));
        }
        return ids;
    }

    /**
     * Reads the ancestor chains that cacheTaskNodeInfo stored under "TaskNodeParentInfo".
     */
    protected static Map<Long, List<Long>> getTaskNodeParentInfo(BgTaskMonitoringReportPlugin bgTaskMonitoringReportPlugin) {
        return (Map) bgTaskMonitoringReportPlugin.getOrCacheObjWithDef(null,
                null, "TaskNodeParentInfo"
                , false, HashMap.class, true);
    }

}

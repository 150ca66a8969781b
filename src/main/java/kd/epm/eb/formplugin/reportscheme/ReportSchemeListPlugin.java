/*
 * Runs a budget report-scheme list page with two grids: the left grid lists schemes of the chosen
 * model and group, and the right grid lists the assign records of the schemes selected on the
 * left. Toolbar actions such as add, assign, enable, disable, close, copy, delete, refresh and
 * move work on the left selection. The re-assign and cancel buttons work on the right selection
 * and run background jobs whose close callbacks refresh the grids. Filter state lives in the page
 * cache under "qFilters" and "fastFilters", and the clicked group node lives under
 * CURRENT_NODE_ID. Because refreshRightEntry reads the left selection, each full refresh rebuilds
 * the left grid before the right one.
 */
package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.permission.EpmPermissionHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.reportscheme.ext.SchemeGroupExtUtils;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeEditHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeGroupViewHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 报表方案
 */
public class ReportSchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, FilterContainerInitListener, RowClickEventListener {
    private static final String TOOLBAR = "toolbar";
    private static final String ADD = "btn_add";
    private static final String ASSIGN = "btn_assign";
    // 启用 停用 关闭
    private static final String ENABLE = "btn_enable";
    /**
     * UNABLE and CLOSE share one handler with ENABLE; enableAndUnable compares the key against
     * them to choose the status written.
     */
    private static final String UNABLE = "btn_unable";
    private static final String CLOSE = "btn_close";
    // 复制
    private static final String COPY = "btn_copy";
    private static final String DELETE = "btn_delete";
    private static final String REFRESH = "btn_refresh";

    /**
     * ENTRYENTITY_LEFT holds one row per scheme and ENTRYENTITY_RIGHT one row per assign record;
     * each action reads the selected rows of one of these two grids.
     */
    private static final String ENTRYENTITY_LEFT = "entryentity";
    private static final String ENTRYENTITY_RIGHT = "entryentity1";

    // 方案实体
    private static final String RPT_SCHEME_LEFT = "rptscheme1";  // 方案实体
    /**
     * The right grid stores its scheme reference in RPT_SCHEME_RIGHT; reAssign and
     * createDeleteRptProcessRequest read its id and orgview from there.
     */
    private static final String RPT_SCHEME_RIGHT = "rptscheme2";
    private static final String SCHEME_ASSIGN_VARIABLE = "variable";

    // 过滤实体
    private static final String BIZRANGE_LEFT = "bizrange1";
    private static final String ORGVIEW_LEFT = "orgview";
    // 记录实体
    private static final String BIZRANGE_RIGHT = "bizrange2";
    /**
     * RECORD_RIGHT holds the assign record id of a right-grid row; cancel, re-assign, the variable
     * hyperlink and the default-assign update all take the record id from it.
     */
    private static final String RECORD_RIGHT = "assignrecord";
    private static final String STATUS = "status"; // 状态
    private static final String DATATYPE = "datatype"; // 数据类型
    private static final String YEAE = "year"; // 年
    private static final String VERSION = "version"; // 版本
    private static final String ASSIGN_TIME = "assigntime"; // 下达时间
    private static final String MODEL = "model"; // 体系
    // 取消下达 重新下达
    private static final String CANCEL_ASSIGN = "btn_cancel";
    private static final String BTN_REASSIGN="btn_reassign";

    /**
     * These action ids are matched in closedCallBack; the edit page closes with ADD_CLOSECALLBACK
     * for both new and existing schemes, while the assign form and the variable view close with
     * ASSIGN_CLOSECALLBACK.
     */
    private static final String ADD_CLOSECALLBACK = "addcloseback";
    private static final String ASSIGN_CLOSECALLBACK = "assigncloseback";
    /**
     * 维度映射关系按钮
     */
    public static final String BTN_MULTIDIMRELATION = "btn_multidimrelation";
    /**
     * 适用范围
     */
    private static final String APPLYSCOPE_LEFT = "applyscope1";
    private static final String APPLYSCOPE_RIGHT = "applyscope2";

    /**
     * 审批方案类型维护 字段
     */
    public static final String BTN_APPROVE_TYPE = "btn_approvetype";

    private static final String BTN_MOVE = "btn_move";
    private static final String MOVE_CLOSECALLBACK = "movecloseback";

    /**
     * Page-cache key for the serialized list of model combo items that the filter container shows
     * and that model-name lookups check permission against.
     */
    public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";
    public static final String MODEL_NAME = "model.name";
    public static final String MODEL_ID = "model.id";
    public static final String BUSMODEL_NAME = "bizrange.name";
    public static final String BUSMODEL_ID = "bizrange.id";
    public static final String ASSIGNTIME = "assigntime";
    public static final String SCHEME_STATUS = "scheme.status";

    /**
     * Field names whose custom filter entries are removed from the search values when a search
     * carries a model.id common filter.
     */
    private static final List<String> modelFilterList = Collections.singletonList(BUSMODEL_ID);
    /**
     * Page-cache key for the id of the group tree node last clicked; refreshLeftEntry reads it to
     * choose groups and the edit page receives it as groupId.
     */
    private static final String CURRENT_NODE_ID = "currentNodeId";

    private static final int MAX_NUMBER_COUNT = 50;

    /**
     * Shared aggregate service that checkRptProcess asks whether a cancel request has an approval
     * bill.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    private static final Log log = LogFactory.getLog(ReportSchemeListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // The filter container is bound to the "eb_schemeassign" form id, so its filter columns
        // describe assign records; scheme-level conditions are later derived from them by
        // getCurrentQFiltersLeftEntry.
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_schemeassign");
            fc.addFilterContainerInitListener(this);
            // 条件查询
            fc.addSearchClickListener(this::filterContainerSearchClick);
            // 过滤F7过滤列表
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // ---------- 校验体系 start----------
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        // The model comes from the user's earlier choice; when one is found it is set, the group
        // tree is built for it and modelChanged refreshes both grids, otherwise only a tip is
        // shown and the grids stay empty.
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue(MODEL, modelId);
            ReportSchemeGroupViewHelper.initTreeView(getView(), modelId);
            modelChanged(modelId);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ReportSchemeListPlugin_0", "epm-eb-formplugin"));
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // 数据绑定完成后默认选中第一行方案
        super.afterBindData(e);
        // Row 0 is asked for by default; defaultSelectSchemeRow drops it when the grid has no
        // rows.
        defaultSelectSchemeRow(Sets.newHashSet(0));
    }

    private void defaultSelectSchemeRow(Set<Integer> selectRows) {
        // Selects the given row indexes of the left grid, focusing the first one in the set's
        // iteration order, and falls back to row 0 when none of them is valid.
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY_LEFT);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        if (CollectionUtils.isNotEmpty(selectRows)) {
            // Removes entries from the caller's set in place; with 3 rows, {1, 5} becomes {1}, so
            // only row 1 is selected.
            selectRows.removeIf(e -> e == null || e < 0 || e >= rowCount);
            if (!selectRows.isEmpty()) {
                int[] rows = ArrayUtils.toPrimitive(selectRows.toArray(new Integer[0]));
                entryGrid.selectRows(rows, rows[0]);
                return;
            }
        }
        // Reached when the set was empty or every index was out of range; a grid with no rows gets
        // no selection.
        if (rowCount > 0) {
            entryGrid.selectRows(0);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model field gets this plugin as F7 listener so beforeF7Select can add the model
        // permission filter.
        BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        // 注册头部按钮
        addItemClickListeners(TOOLBAR);

        // These two buttons are separate controls rather than toolbar items, so they arrive in
        // click, not itemClick.
        addClickListeners(CANCEL_ASSIGN,BTN_REASSIGN);
        // 注册列表事件,实现超链接
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY_LEFT);
        entryGrid.addHyperClickListener(this);
        // Only the left grid gets a row-click listener, so clicking a scheme reloads the right
        // grid while clicking an assign record does nothing extra.
        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = (EntryGrid) this.getControl(ENTRYENTITY_RIGHT);
        entryGrid1.addHyperClickListener(this);

    }

    /**
     * 头部按钮点击事件
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // 新增
            case ADD:
                // A null id makes openSchemeEditPage open the form in add mode.
                openSchemeEditPage(null);
                break;
            // 批量下达
            case ASSIGN:
                assign();
                break;
            // 启用 停用 关闭
            case ENABLE:
            // Enable, disable and close fall through to one handler that picks the status from the
            // key.
            case UNABLE:
            case CLOSE:
                enableAndUnable(key);
                break;
            case COPY:
                copyScheme();
                break;
            // 删除
            case DELETE:
                List<Long> list = getSelectScheme();
                // getSelectScheme has already shown a tip when it returns null, so the case just
                // ends.
                if (list == null) return;

                // Only schemes with no assign record may be deleted; the deletion itself runs
                // later in confirmCallBack under the "confirmDel" id once the user answers Yes.
                Boolean flag = beforeDelteScheme(list);
                if (flag) {
                    this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据?", "ReportSchemeListPlugin_1", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("confirmDel", this));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("所选方案存在已经下达的方案。", "ReportSchemeListPlugin_2", "epm-eb-formplugin"));
                }
                break;
            // 刷新
            case REFRESH:
                // Refresh needs a model; it rebuilds the group tree, then the left grid, then the
                // right grid, which reads the left selection.
                if (IDUtils.isNull(getModelId())) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ReportSchemeListPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                ReportSchemeGroupViewHelper.initTreeView(getView(), getModelId());
                refreshLeftEntry();
                refreshRightEntry();
                break;
            case BTN_MULTIDIMRELATION:
                openDimensionRelPage();
                break;
            case BTN_APPROVE_TYPE:
                openApproveTypeListPage();
                break;
            case BTN_MOVE:
                List<Long> moveIds = getSelectScheme();
                if (moveIds == null)
                    return;
                // The move page closes with MOVE_CLOSECALLBACK, which refreshes both grids when it
                // returns data.
                ReportSchemeGroupViewHelper.openSchemeMovePage(this, getView(), getModelId(), moveIds);
                break;
            default:
                break;
        }
    }

    /**
     * 复制方案
     */
    private void copyScheme() {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        //获取到所有方案
        DynamicObject[] objects = ReportSchemeService.getInstance().loadSchemes(ids.toArray(new Long[ids.size()]));
        boolean hasFail = false;
        for (DynamicObject object : objects) {
            boolean success = copy(object);
            if (!success) hasFail = true;
        }
        // 刷新方案列表
        refreshLeftEntry();
        // 提示复制成功
        if (hasFail) {
            getView().showTipNotification(ResManager.loadKDString("已跳过名称达到最大长度的方案。", "ReportSchemeListPlugin_13", "epm-eb-formplugin"));
        } else {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("方案复制", "ReportSchemeAssignPlugin_32", "epm-eb-formplugin");
            MultiLangEnumBridge opMsg = new MultiLangEnumBridge("复制成功。", "ReportSchemeListPlugin_12", "epm-eb-formplugin");
            getView().showSuccessNotification(opMsg.loadKDString());
            writeLog(null, "copy", opName, opMsg, null);
        }
    }

    private boolean copy(DynamicObject obj) {
        ILocaleString scheme_name = obj.getLocaleString("name");
        ILocaleString nameCopy = scheme_name;
        // Each locale value gets a "copy" suffix; values longer than 46 characters are cut to 46
        // first, so a 48-character name becomes 46 + 4 = 50 characters, while a 10-character name
        // grows to 14.
        for (Map.Entry<String, String> entry : nameCopy.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > 46) {
                nameCopy.setItem(entry.getKey(), entry.getValue().substring(0, 46) + "copy");
            } else nameCopy.setItem(entry.getKey(), entry.getValue() + "copy");
        }
        // The new scheme must be saved with its new id before the template sort is copied from the
        // old id to that new id.
        TebScheme scheme = createScheme(obj, nameCopy);
        ReportSchemeService.getInstance().saveScheme(scheme, true);
        ReportSchemeTemplateSortService.getInstance().copyTemplateSort(obj.getLong("id"), scheme.getId());
        return true;
    }

    /**
     * 生成tebscheme对象
     *
     * @param obj  被新增的对象
     * @param name 方案名称
     */
    private TebScheme createScheme(DynamicObject obj, ILocaleString name) {
        // Builds an unsaved scheme that shares the source's business model, org view, status,
        // apply scope, description and group but gets a new global id, a new number, the current
        // user as creator and modifier, and the current page model rather than the source's model.
        long oldId = obj.getLong("id");
        RequestContext context = RequestContext.get();
        Long modelId = getModelId();
        Date now = TimeServiceHelper.now();

        TebScheme scheme = new TebScheme();
        long id = GlobalIdUtil.genGlobalLongId();
        scheme.setId(id);
        // The number is "RptScheme-" followed by the current epoch milliseconds.
        scheme.setNumber("RptScheme-" + System.currentTimeMillis());
        scheme.setName(name);
        // 分录中取值
        scheme.setBizRangeId(obj.getLong("bizrange.id"));
        scheme.setOrgViewId(obj.getLong(ORGVIEW_LEFT + ".id"));
        scheme.setStatus(obj.getString(STATUS));
        scheme.setApplyscope(obj.getString("applyscope"));

        scheme.setDescription(obj.getString("description"));
        // The request context returns the user id as a string, so it is parsed to a long for both
        // creator and modifier.
        scheme.setCreatorId(Long.parseLong(context.getUserId()));
        scheme.setCreateTime(now);
        scheme.setModifierId(Long.parseLong(context.getUserId()));
        scheme.setModifyTime(now);

        // Places the copy after every existing scheme of the model: a current maximum seq of 7
        // gives the copy seq 8.
        int seq = getMaxSeq(modelId) + 1;
        scheme.setSeq(seq);
        scheme.setModelId(modelId);
        // 需要根据旧id获取分录的数据
        DynamicObjectCollection oldRecords = getRecord(oldId);
        scheme.setAllocateRecords(getTempAssignOrgRecord(oldRecords, id));
        scheme.setGroupId(obj.getLong("group.id"));
        return scheme;
    }

    /**
     * 获取方案的分配记录
     */
    private DynamicObjectCollection getRecord(Long oldId) {
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryRecordBySchemeId2(oldId);
        return dynamicObjects;
    }

    /**
     * 获取方案记录的数据
     *
     * @param entryData 方案记录对象bos
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(DynamicObjectCollection entryData, Long schemeId) {
        // Turns each source record into a new TebTemplateAssignOrg with a fresh global id, the
        // current user and time, and seq numbered 1, 2, 3 in source order.
        List<TebTemplateAssignOrg> list = new ArrayList<>(entryData.size());
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date time = TimeServiceHelper.now();
        int seq = 1;
        // Records whose orgrange equals RangeEnum.ONLY's index string are left out of the
        // delete-entity lookup, so their copies get no delete-entity list.
        List<Object> recordIdList = entryData.stream()
                .filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                .map(x -> x.getLong("id"))
                .collect(Collectors.toList());
        // map<记录分录在0合并的ID,需要删除的单据Id>
        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);
        for (DynamicObject dynamicObject : entryData) {
            Long id = GlobalIdUtil.genGlobalLongId();
            Long orgId = dynamicObject.getLong("org");  // 组织
            String orgRange = dynamicObject.getString("orgrange"); // 合并条件
            String templatetype = dynamicObject.getString("templatetype"); // 模板类型
            Long templateId = 0L;
            // An empty template type is treated as "0", the ordinary template type.
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            TebTemplateAssignOrg templateAssignOrg = null;
            Set<Long> set = recordDeleteEntity.get(dynamicObject.getLong("id"));
            // Type "0" takes its template id from "template", type "1" takes it from
            // "applytemplate"; the two constructors receive the template id at different argument
            // positions.
            if ("0".equals(templatetype)) {
                //普通模板
                templateId = dynamicObject.getLong("template");  // 模板
                templateAssignOrg = new TebTemplateAssignOrg(id, templateId, orgId, orgRange, userId, time, schemeId, seq, templatetype);
                // The delete-entity ids found for the source record id are copied into a new list
                // on the copy; records without a match keep none.
                if (CollectionUtils.isNotEmpty(set)) {
                    templateAssignOrg.setDeleteEntity(new ArrayList<>(set));
                }
            } else if ("1".equals(templatetype)) {
                //调整申请表模板
                templateId = dynamicObject.getLong("applytemplate"); // 申请模板
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time, schemeId, seq, templateId
                        , templatetype);
                if (CollectionUtils.isNotEmpty(set)) {
                    templateAssignOrg.setDeleteEntity(new ArrayList<>(set));
                }
            }
            list.add(templateAssignOrg);
            seq++;
        }
        return list;
    }

    /**
     * 获取最大排序值
     *
     * @param modelId 模型id
     * @return int
     */
    private int getMaxSeq(Long modelId) {
        int maxSeq = ReportSchemeService.getInstance().getMaxSeq(modelId);
        return maxSeq;
    }

    /**
     * 批量启用 对方案进行批量的启用 禁用
     */
    private void enableAndUnable(String key) {

        List<Long> ids = getSelectScheme();
        if (ids == null) return;

        // The enable values are the defaults; disable and close replace status, name and message
        // together so they stay matched.
        String status = RptSchemeStatusEnum.ENABLE.getNumber();
        String opName = RptSchemeStatusEnum.ENABLE.getName();
        MultiLangEnumBridge msg = new MultiLangEnumBridge("启用成功。", "ReportSchemeListPlugin_3", "epm-eb-formplugin");

        if (UNABLE.equals(key)) {
            status = RptSchemeStatusEnum.DISABLE.getNumber();
            opName = RptSchemeStatusEnum.DISABLE.getName();
            msg = new MultiLangEnumBridge("禁用成功。", "ReportSchemeListPlugin_4", "epm-eb-formplugin");
        } else if (CLOSE.equals(key)) {
            status = RptSchemeStatusEnum.CLOSE.getNumber();
            opName = RptSchemeStatusEnum.CLOSE.getName();
            msg = new MultiLangEnumBridge("关闭成功。", "ReportSchemeListPlugin_24", "epm-eb-formplugin");

        }
        // 更新方案状态
        ReportSchemeService.getInstance().updateStatus(status, ids);
        // 刷新
        this.refreshLeftEntry();
        // 给出成功提示
        writeLog(null, null, msg, null, null);
        getView().showSuccessNotification(msg.loadKDString());
    }

    /**
     * 删除方案确认窗口回调
     *
     * @param evt 消息
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Besides scheme deletion, this also answers the group-deletion confirm raised from the
        // group tree.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key)) {
            //点击是
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // The selection is read again at confirmation time, and each selected scheme
                // passes through ReportSchemeEditHelper.checkIsLock before deleteScheme runs.
                List<Long> ids = getSelectScheme();
                if (ids == null) return;
                for (Long id : ids) {
                    ReportSchemeEditHelper.checkIsLock(id, getModelId());
                }
                // 删除选中方案
                this.deleteScheme();
                // 刷新方案列表
                this.refreshLeftEntry();
            }
        } else if ("confirmDelGroup".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // The group id was put in the page cache under "delGroupId" before the confirm was
                // shown; it is removed only after the group and its children are deleted and the
                // tree is rebuilt.
                String delGroupIdStr = getPageCache().get("delGroupId");
                if (StringUtils.isNotEmpty(delGroupIdStr)) {
                    ReportSchemeGroupService.deleteGroupWithChildren(Long.parseLong(delGroupIdStr));
                    ReportSchemeGroupViewHelper.initTreeView(getView(), getModelId());
                    getPageCache().remove("delGroupId");
                }
            }
        }
    }

    /**
     * 获取当前选中的方案
     */
    private List<Long> getSelectScheme() {
        // Returns the scheme ids of the selected left rows, skipping rows whose scheme is empty,
        // so the list may be shorter than the selection or even empty.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length != 0) {
            List<Long> ids = new ArrayList<>(rows.length);
            DynamicObject scheme;
            for (int row : rows) {
                scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
                if (scheme != null) {
                    ids.add(scheme.getLong("id"));
                }
            }
            return ids;
        }
        // Returns null only when nothing is selected, after showing the tip, so callers just check
        // for null and stop.
        this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个方案。", "ReportSchemeListPlugin_5", "epm-eb-formplugin"));
        return null;
    }

    /**
     * 校验所选方案是否已下达记录 已下达存在记录 return false
     */
    private boolean beforeDelteScheme(List<Long> ids) {
        // True only when the record query returns null or an empty collection; one assign record
        // for any selected scheme blocks the whole delete.
        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(ids);

        // 存在记录
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * 删除方案
     */
    private void deleteScheme() {
        // The selection is read once more; schemes are deleted first, then their member quotes and
        // template sort rows are removed for the same id set.
        List<Long> ids = getSelectScheme();
        if (ids == null) return;
        // 删除方案
        ReportSchemeService.getInstance().deleteSchemes(ids);
        // 删除维度引用
        deleteDimQuote(new HashSet<>(ids));
        //删除模板排序
        ReportSchemeTemplateSortService.getInstance().deleteTemplateSortByRelation(new HashSet<>(ids));

        MultiLangEnumBridge opName = new MultiLangEnumBridge("方案删除", "ReportSchemeAssignPlugin_33", "epm-eb-formplugin");
        MultiLangEnumBridge opMsg = new MultiLangEnumBridge("删除成功。", "ReportSchemeListPlugin_6", "epm-eb-formplugin");
        getView().showSuccessNotification(opMsg.loadKDString());
        // 给出成功提示
        writeLog(null, "delete", opName, opMsg, null);
    }

    /**
     * 删除维度引用
     *
     * @param billIds billId
     */
    public void deleteDimQuote(Set<Long> billIds) {
        // Does nothing for a null or empty set; otherwise calls the remote MemberQuoteService
        // "delete" with the scheme resource type and the ids.
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.Scheme.getType(), billIds});
    }

    /**
     * 下达左侧选中的方案
     */
    private void assign() {
        // Toolbar and operation entry point; no assign record id is passed, so the assign form is
        // not tied to an existing record.
        assign(null);
    }

    /**
     * Checks every selected scheme before opening the assign form: a disabled or closed scheme, or
     * a scheme with no template-org row, stops the whole batch with a tip, and all schemes must
     * share one business model.
     */
    private void assign(Long assignRecordId) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个方案。", "ReportSchemeListPlugin_5", "epm-eb-formplugin"));
            return;
        }
        // 声明存储方案id bos 业务模型bos 组织模型 记录范围
        List<String> ids = new ArrayList<>(rows.length);
        List<String> bizRangeIds = new ArrayList<>(rows.length);
        List<String> applyScopes = new ArrayList<>(rows.length);
        StringBuilder sb = new StringBuilder();
        for (int row : rows) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
            DynamicObject bizRange = (DynamicObject) this.getModel().getValue(BIZRANGE_LEFT, row);
            String applyScope = (String) this.getModel().getValue(APPLYSCOPE_LEFT, row);
            //需要判断方案的状态
            String status = (String) this.getModel().getValue(STATUS, row);
            if (RptSchemeStatusEnum.DISABLE.getNumber().equals(status) || RptSchemeStatusEnum.CLOSE.getNumber().equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选方案包含有已禁用或关闭的方案，请重新选择。", "ReportSchemeListPlugin_7", "epm-eb-formplugin"));
                return;
            }
            // isEmptyScheme is true when at least one eb_templateorg row references the scheme, so
            // a false value ends the batch.
            boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});
            if (!isEmptyScheme) {
                this.getView().showTipNotification(ResManager.loadKDString("所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。", "ReportSchemeListPlugin_21", "epm-eb-formplugin"));
                return;
            }

            // Rows missing a scheme, business model or apply scope are passed over rather than
            // rejected.
            if (scheme != null && bizRange != null && applyScope != null) {
                ids.add(scheme.getString("id"));
                applyScopes.add(applyScope);
                String bizRangeId = bizRange.getString("id");
                sb.append(scheme.getString("name")).append(",");
                // 校验为相同的业务模型
                if (bizRangeIds.size() > 0 && !bizRangeIds.contains(bizRangeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("一个业务模型下的多个方案才能同时批量下达。", "ReportSchemeListPlugin_19", "epm-eb-formplugin"));
                    return;
                } else {
                    bizRangeIds.add(bizRangeId);
                }
            }
        }
        // Drops the trailing comma from the name list, so "A,B," is shown as "A,B".
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        // 校验是否存在相同模板
        if (!isExistSameTemplate(IDUtils.toLongs(ids))) {
            openAssignPage(ids, bizRangeIds, applyScopes, sb.toString(), assignRecordId);
        }
    }

    /**
     * 打开方案下达弹窗
     */
    private void openAssignPage(List<String> schemeIds, List<String> bizRangeIds, List<String> applyScopes,
                                String showText, Long assignRecordId) {
        // Opens the assign form as a modal; every list is passed as JSON, and bizModelId is the
        // first business model, which assign has already made equal for all schemes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_assignscheme_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(bizRangeIds));
        showParameter.setCustomParam("bizModelId", bizRangeIds.get(0));
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(schemeIds));
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("showText", showText);
        showParameter.setCustomParam("applyScopes", SerializationUtils.toJsonString(applyScopes));
        // The record id is sent only on the re-assign path, where handleReAssign found changed
        // variables.
        if (IDUtils.isNotNull(assignRecordId)) {
            showParameter.setCustomParam("assignRecordId", String.valueOf(assignRecordId));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // 获取field名称
        String key = hyperLinkClickEvent.getFieldName();
        // 表头超链接事件
        if (RPT_SCHEME_LEFT.equals(key)) {
            // 方案名称点击，编辑方案
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // A scheme-name link opens the edit page for that scheme id; an empty cell opens
            // nothing.
            DynamicObject value = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, rowIndex);
            if (value != null) {
                openSchemeEditPage(value.getString("id"));
            }
        } else if (SCHEME_ASSIGN_VARIABLE.equals(key)) {
            // 变量点击，查看方案多维度明细
            FormShowParameter showParameter = new FormShowParameter();
            // The variable link opens the same assign form in view mode for the clicked record,
            // and closing it takes the ASSIGN_CLOSECALLBACK branch, which refreshes the right
            // grid.
            showParameter.setFormId("eb_assignscheme_new");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject object = this.getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, rowIndex);
            if (object == null) return;
            // The record id comes from the row's assignrecord reference; this line expects that
            // reference to be set.
            long id = object.getDynamicObject(RECORD_RIGHT).getLong("id");
            showParameter.setCustomParam("model", getModelId() + "");
            showParameter.setCustomParam("id", id);
            showParameter.setStatus(OperationStatus.VIEW);
            CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 打开方案编辑页面
     *
     * @param id 方案id
     */
    private void openSchemeEditPage(String id) {
        // 获取体系id
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ReportSchemeListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id joins this page id and the scheme id, so the same scheme maps to the same
        // page id; for a new scheme the null id gives a page id ending in "_null".
        showParameter.setPageId("eb_rptscheme_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_rptscheme");
        showParameter.setCustomParam("model", modelId + "");
        // The group of the last clicked tree node is handed to the edit page; it is null when no
        // node has been clicked on this page.
        showParameter.setCustomParam("groupId", getPageCache().get(CURRENT_NODE_ID));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        XKMerge.setMainNewTabPage(this.getView(), showParameter, getBizAppId());
        showParameter.setShowTitle(true);
        // A non-empty id opens the saved scheme in edit mode with its primary key; otherwise the
        // form opens in add mode.
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("方案修改", "ReportSchemeListPlugin_9", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 子页面关闭后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Rebuilds the left grid whether the edit page was saved or just closed, and logs the
        // close as an add.
        if (ADD_CLOSECALLBACK.equals(key)) {
            // 刷新左侧方案分录
            this.refreshLeftEntry();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin");
            writeLog(null, "addnew", opName, null, null);

        } else if (ASSIGN_CLOSECALLBACK.equals(key)) {
            // Return data from the assign form is taken as the success text; the log lists the
            // names of the schemes selected on the left at callback time, and the right grid is
            // refreshed even when nothing was returned.
            if (closedCallBackEvent.getReturnData() != null) {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
                int[] rows = entryGrid.getSelectRows();
                // 声明存储方案数组
                List<String> schemeName = new ArrayList<>(rows.length);
                for (int row : rows) {
                    DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
                    schemeName.add(scheme.getString("name"));
                }
                this.getView().showSuccessNotification((String) closedCallBackEvent.getReturnData());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("方案下达", "ReportSchemeListPlugin_22", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("方案名称：%1$s。", "ReportSchemeListPlugin_23", "epm-eb-formplugin");
                writeLog(null, "assign", opName, opDesc, new String[]{String.join(",", schemeName)});
            }
            // 刷新方案记录分录
            this.refreshRightEntry();
        } else if ("reAssign".equals(key)) {
            // The job result is read through ViewPluginTaskHelper; only a "reAssignResult" equal
            // to "success" leads to the message, the log and a refresh.
            Map<String, Object> resultMap = ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
            Object reAssignResult = resultMap.get("reAssignResult");
            if (reAssignResult == null || !"success".equals(reAssignResult)) {
                return;
            }
            MultiLangEnumBridge opName = new MultiLangEnumBridge("重新下达", "ReportSchemeAssignPlugin_31", "epm-eb-formplugin");
            MultiLangEnumBridge opMsg = new MultiLangEnumBridge("重新下达成功。", "ReportSchemeListPlugin_16", "epm-eb-formplugin");
            getView().showSuccessNotification(opMsg.loadKDString());
            writeLog(null, "assign", opName, opMsg, null);
            this.refreshRightEntry();
        } else if ("cancelAssign".equals(key)) {
            //获取是否执行取消下达操作
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // These counts and the flag are written by cancelAssgin before the job is dispatched,
            // which this branch depends on; each non-zero count shows its tip, and success is
            // reported only when no row was blocked.
            int i = Integer.parseInt(getPageCache().get("iCounts"));
            int j = Integer.parseInt(getPageCache().get("jCounts"));
            boolean isExist = Boolean.parseBoolean(getPageCache().get("isExist"));
            if (j > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("报表模板已提交，方案下达记录将无法取消下达。", "ReportSchemeAssignPlugin_17", "epm-eb-formplugin"));
            }
            if (i > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("模板已生成单据，方案下达记录将无法取消下达。", "ReportSchemeAssignPlugin_18", "epm-eb-formplugin"));
            }
            if (!isExist) {
                MultiLangEnumBridge opName = new MultiLangEnumBridge("取消下达", "ReportSchemeAssignPlugin_30", "epm-eb-formplugin");
                MultiLangEnumBridge opMsg = new MultiLangEnumBridge("下达已取消。", "ReportSchemeAssignPlugin_19", "epm-eb-formplugin");
                this.getView().showSuccessNotification(opMsg.loadKDString());
                writeLog(null, "assign", opName, opMsg, null);
            }
            // 刷新方案记录分录
            this.refreshRightEntry();
        } else if ("addGroupCallback".equals(key)) {
            // Return data marks a saved group, which rebuilds only the tree; an edited group also
            // rebuilds both grids since scheme grouping may have changed.
            if (closedCallBackEvent.getReturnData() != null) {
                // 刷新左侧方案分组
                ReportSchemeGroupViewHelper.initTreeView(getView(), getModelId());
            }
        } else if ("editGroupCallback".equals(key)) {
            if (closedCallBackEvent.getReturnData() != null) {
                // 刷新左侧方案分组、方案列表、下达记录
                ReportSchemeGroupViewHelper.initTreeView(getView(), getModelId());
                refreshLeftEntry();
                refreshRightEntry();
            }
        } else if (MOVE_CLOSECALLBACK.equals(key)) {
            if (closedCallBackEvent.getReturnData() != null) {
                // 刷新方案列表、下达记录
                refreshLeftEntry();
                refreshRightEntry();
            }
        }
    }


    /**
     * 按钮的监听事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CANCEL_ASSIGN.equals(key)) {
            // refreshRightEntry runs right after the job is dispatched and again in the
            // "cancelAssign" callback once the job closes.
            cancelAssgin();
            this.refreshRightEntry();
        }
        if (BTN_REASSIGN.equals(key)) {
            handleReAssign();
        }
    }

    private void handleReAssign() {
        // Records whose variables changed go through the full assign flow with the first selected
        // record's id; others are re-assigned as they are by a background job.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin"));
            return;
        }
        // assign reads the selection of the left scheme grid, so the left selection decides which
        // schemes reach the assign form.
        if (ReportSchemeEditHelper.isVariableChanged(getModel(), rows, getModelId())) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, rows[0]);
            Long assignRecordId = entryRowEntity.getLong("assignrecord.id");
            assign(assignRecordId);
        } else {
            reAssign();
            this.refreshRightEntry();
        }
    }

    /**
     * Groups the selected assign records by scheme and passes them, serialized as Base64, to a
     * real-time ReportSchemeReAssignTask whose close callback is "reAssign".
     */
    private void reAssign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin"));
            return;
        }
        Set<Long> schemeAssignIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> schemeAssignMap = new HashMap<>(16);
        Long modelId = getModelId();
        Map<Long, DynamicObject> schemeAssignObjMap = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, row);
            long schemeAssignId = entryRowEntity.getLong("assignrecord.id");
            long schemeId = entryRowEntity.getLong(RPT_SCHEME_RIGHT + ".id");
            schemeAssignObjMap.put(schemeAssignId, entryRowEntity);
            schemeAssignIdSet.add(schemeAssignId);
            // Records 101 and 102 of scheme 1 and record 201 of scheme 2 give {1: {101, 102}, 2:
            // {201}}.
            Set<Long> longs = schemeAssignMap.computeIfAbsent(schemeId, t -> new HashSet<>(16));
            longs.add(schemeAssignId);
        }
        // A true result means stop; a tip has been shown when a scheme was found invalid.
        if (checkSchemeIsValid(schemeAssignMap)) return;
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(getView().getPageId(), getPluginName(), true);
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
                .setJobTitle(ResManager.loadKDString("重新下达", "ReportSchemeAssignPlugin_31", "epm-eb-formplugin"))
                .setTaskClassName("kd.epm.eb.formplugin.reportscheme.task.ReportSchemeReAssignTask")
                .addCustomParams("viewPluginTaskParam", (SerializationUtils.serializeToBase64(taskParam)))
                .addCustomParams("modelId", modelId)
                .addCustomParams("schemeAssignIdSet", SerializationUtils.serializeToBase64(schemeAssignIdSet))
                .addCustomParams("schemeAssignMap", SerializationUtils.serializeToBase64(schemeAssignMap))
                .addCustomParams("schemeAssignObjMap", SerializationUtils.serializeToBase64(schemeAssignObjMap))
                .showForm(getView(), new CloseCallBack(getPluginName(), "reAssign"));
    }

    /**
     * 重新下达：重新下达时需校验方案是否已被禁用或关闭，若是则提示报错
     */
    private boolean checkSchemeIsValid(Map<Long, Set<Long>> schemeAssignMap) {
        // Returns true to block re-assign; an empty map blocks it without a message.
        if (schemeAssignMap.isEmpty()) {
            return true;
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("id", "in", schemeAssignMap.keySet());
        // Status "1" is the value the status filter pairs with ENABLE, so any selected scheme of
        // this model with another status blocks the request.
        qFilter.and("status", "!=", "1");
        boolean exists = QueryServiceHelper.exists("eb_rptscheme", qFilter.toArray());
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("所选下达记录包含已禁用或关闭的方案，请重新选择。", "ReportSchemeListPlugin_25", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Looks up the view id of the Entity dimension for a business model within the current model.
     */
    private Long getOrgViewId(Long bizRangeId) {
        return BusinessModelServiceHelper.getInstance().getViewId(bizRangeId, SysDimensionEnum.Entity.getNumber(), getModelId());
    }

    /**
     * 取消下达：判定条件，同时满足以下2个条件，则可以取消下达
     * 1.启用副参校验：启用了副参校验，提交预算审批后，无法取消
     * 2.模板已打开：方案下达的组织在报表模板单据中存在，则无法取消下达
     */
    private void cancelAssgin() {
        // Sorts each selected record into one of three outcomes: blocked because a report exists
        // (counted in i), queued for cancel when no approval bill exists, or blocked by an
        // approval bill (counted in j).
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin"));
            return;
        }
        List<Long> records = new ArrayList<>(rows.length);
        boolean isExist = false;
        int i = 0;
        int j = 0;
        List<Integer> toDeleteRows = new ArrayList<>(16);
        for (int row : rows) {
            DynamicObject record = (DynamicObject) this.getModel().getValue(RECORD_RIGHT, row);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_RIGHT, row);
            DynamicObject bizRange = (DynamicObject) this.getModel().getValue(BIZRANGE_RIGHT, row);
            // Year, version and data type must be set on each counted row, since their ids are
            // read without a null check.
            DynamicObject year = (DynamicObject) this.getModel().getValue(YEAE, row);
            DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION, row);
            DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE, row);
            if (record != null && bizRange != null && scheme != null) {
                List<Triple<Long, String, String>> list = new ArrayList<>();
                createTripleList(scheme.getLong("id"), list);
                // 2.模板已打开：方案下达的组织在报表模板单据中存在，则无法取消下达
                if (ReportSchemeService.getInstance().isExistApReport(getModelId(), scheme.getLong("id"),
                        year.getLong("id"), version.getLong("id"), datatype.getLong("id"))) {
                    i++;
                    isExist = true;
                } else if (!checkRptProcess(row)) {
                    //1.启用副参校验：启用了副参校验，提交预算审批后，无法取消
                    toDeleteRows.add(row);
                    records.add(record.getLong("id"));
                } else {
                    j++;
                    isExist = true;
                }
            }
        }
        // The counts and the flag go to the page cache because the "cancelAssign" callback needs
        // them after the job closes; with three rows where one has a report, one is free and one
        // has a bill, i and j are 1, isExist is true and no success message appears.
        getPageCache().put("iCounts", String.valueOf(i));
        getPageCache().put("jCounts", String.valueOf(j));
        getPageCache().put("isExist", String.valueOf(isExist));
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        paramMap.put("records", SerializationUtils.serializeToBase64(records));
        paramMap.put("toDeleteRows", SerializationUtils.serializeToBase64(toDeleteRows));
        // The whole right grid is sent along with the row indexes to delete, so the task can match
        // toDeleteRows against it.
        DynamicObjectCollection assignRecordList = this.getModel().getEntryEntity(ENTRYENTITY_RIGHT);
        paramMap.put("assignRecordList", SerializationUtils.serializeToBase64(assignRecordList));

        String taskClassName = "kd.epm.eb.formplugin.reportscheme.task.ReportSchemeCancelAssignTask";
        String caption = ResManager.loadKDString("取消下达", "ReportSchemeAssignPlugin_30", "epm-eb-formplugin");
        // The job is dispatched even when every row was blocked; records is then empty.
        JobFormInfo jobFormInfo = getJobFormInfo(paramMap, taskClassName, caption, "cancelAssign");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    private boolean checkRptProcess(int row) {
        // Builds the request for a single row and returns whether the aggregate service finds an
        // approval bill for it.
        Integer[] rows = {row};
        List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(rows);
        return reportProcessAggService.checkRequestHasApproveBill(deleteRptProcessRequest, getModelId());
    }

    /**
     * Builds one cancel request per selected row whose scheme has template-org rows, each carrying
     * the row's year, version and data type, the scheme's org view and every template and org pair
     * of that scheme.
     */
    private List<BaseRptProcessRequest> createDeleteRptProcessRequest(Integer[] rows) {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        Long modelID = getModelId();
        DynamicObjectCollection assignRecordList = this.getModel().getEntryEntity(ENTRYENTITY_RIGHT);
        Set<Long> schemeIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, Long>>> schemeAssignMap = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = (DynamicObject) assignRecordList.get(row);
            DynamicObject scheme = dynamicObject.getDynamicObject(RPT_SCHEME_RIGHT);
            DynamicObject orgViewObj = scheme.getDynamicObject(ORGVIEW_LEFT);
            long orgViewId = orgViewObj.getLong("id");
            long yearId = dynamicObject.getLong(YEAE + ".id");
            long versionId = dynamicObject.getLong(VERSION + ".id");
            long dataTypeId = dynamicObject.getLong(DATATYPE + ".id");
            long schemeId = scheme.getLong("id");
            schemeIdSet.add(schemeId);
            // Two selected rows of scheme 5 with different years give two entries under key 5 and
            // later two requests that share scheme 5's template list.
            List<Map<String, Long>> pvdIdMapList = schemeAssignMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Map<String, Long> pvdIdMap = new HashMap<>(16);
            pvdIdMap.put("year", yearId);
            pvdIdMap.put("version", versionId);
            pvdIdMap.put("datatype", dataTypeId);
            pvdIdMap.put("orgviewid", orgViewId);
            pvdIdMapList.add(pvdIdMap);
        }
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter.toArray());
        Map<Long, List<TemplateEntityDto>> templateEntityDtoMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject scheme = value.getDynamicObject("scheme");
            long schemeId = scheme.getLong("id");
            DynamicObject template = value.getDynamicObject("template");
            DynamicObject org = value.getDynamicObject("org");
            // Template-org rows without a template or an org are skipped, so schemes with only
            // such rows produce no request.
            if (template != null && org != null) {
                int orgrange = value.getInt("orgrange");
                long templateId = template.getLong("id");
                long orgId = org.getLong("id");
                List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
                // Each entry keeps the entity ids of its "deleteentity" rows as a set.
                templateEntityDto.setDeleteEntity(value.getDynamicObjectCollection("deleteentity").stream().map(x -> x.getLong("entity.id")).collect(Collectors.toSet()));
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        for (Map.Entry<Long, List<Map<String, Long>>> entry : schemeAssignMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<Map<String, Long>> pvdIdMapList = entry.getValue();
            if (CollectionUtils.isEmpty(pvdIdMapList))
                continue;
            for (Map<String, Long> pvdIdMap : pvdIdMapList) {
                Long year = pvdIdMap.get("year");
                Long version = pvdIdMap.get("version");
                Long datatype = pvdIdMap.get("datatype");
                Long orgviewid = pvdIdMap.get("orgviewid");
                List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.get(schemeId);
                if (CollectionUtils.isEmpty(templateEntityDtoList))
                    continue;
                BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelID, orgviewid, year, datatype, version, templateEntityDtoList);
                baseRptProcessRequest.setSchemeId(schemeId);
                result.add(baseRptProcessRequest);
            }
        }
        return result;
    }

    /**
     * Appends one (template id, org number, orgrange) triple per assign-org record of the scheme;
     * a null record set leaves the list as it was.
     */
    private void createTripleList(Long schemeId, List<Triple<Long, String, String>> list) {
        DynamicObjectCollection records = ReportSchemeService.getInstance().queryRecordBySchemeId2(schemeId);
        if (records == null) {
            return;
        }
        for (DynamicObject record : records) {
            String templatetype = record.getString("templatetype");
            Long templateId = 0L;
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            // The template id is read from "template" for type "0" and from "applytemplate" for
            // type "1"; other types keep 0.
            if ("0".equals(templatetype)) {
                //普通模板
                templateId = record.getLong("template");  // 模板
            } else if ("1".equals(templatetype)) {
                //调整申请表模板
                templateId = record.getLong("applytemplate"); // 申请模板
            }
            String orgnumber = record.getString("org.number");
            String range = record.getString("orgrange");
            list.add(MutableTriple.of(templateId, orgnumber, range));
        }
    }

    /**
     * 默认下达 单选是
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Handles the default-assign checkbox of the right grid, which needs exactly one selected
        // row with a scheme group; otherwise the change is not saved.
        String name = e.getProperty().getName();
        if (StringUtils.equals("defaultassign", name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                return;
            }
            DynamicObject curSchemeGroup = (DynamicObject) this.getModel().getValue("schemegroup", selectRows[0]);
            if (curSchemeGroup == null) {
                return;
            }
            // Turning the flag on clears it on every other row of the same scheme group, so at
            // most one row per group is checked in the grid; turning it off leaves other rows
            // alone.
            if ((Boolean) newValue) {
                // 只能单选是。 将其他行的该字段置为否
                DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity(ENTRYENTITY_RIGHT);
                for (int i = 0; i < entryentity1.size(); i++) {
                    if (i != selectRows[0]) {
                        DynamicObject rowSchemeGroup = (DynamicObject) this.getModel().getValue("schemegroup", i);
                        if (Objects.equals(curSchemeGroup, rowSchemeGroup)) {
                            this.getModel().setValue("defaultassign", 0, i);
                        }
                    }
                }
            }
            // Writes the change to the database after the grid has been adjusted.
            updateDefaultAssign((Boolean) newValue, curSchemeGroup.getLong("id"));
        }
    }

    /**
     * 默认下达取值
     */
    private void updateDefaultAssign(Boolean isOpen, Long groupId) {
        // Without a record reference nothing is written.
        DynamicObject assignRecord = (DynamicObject) this.getModel().getValue(RECORD_RIGHT);
        if (assignRecord == null) {
            return;
        }
        long assignRecordId = assignRecord.getLong("id");
        // The group-wide reset to "0" must run before this record is set to "1", or the reset
        // would clear this record too.
        if (isOpen) {
            DB.execute(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fdefaultassign = ? and fschemeid in (select fid from t_eb_rptscheme where fgroupid = ? and fmodelid = ?)", new Object[]{"0", "1", groupId, getModelId()});
            DB.execute(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fid = ? ", new Object[]{"1", assignRecordId});
        } else {
            DB.execute(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fid = ? ", new Object[]{"0", assignRecordId});
        }
    }

    /**
     * 体系改变后 更新两个分录
     */
    public void modelChanged(Long modelId) {
        // 保存当前用户的选择
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        // The left grid is rebuilt first because the right grid queries records for the schemes
        // selected on the left.
        this.refreshLeftEntry();
        this.refreshRightEntry();
    }

    /**
     * 刷新左侧方案列表页面
     */
    private void refreshLeftEntry() {
        // Captures the selected scheme ids before the rows are cleared so the same schemes can be
        // selected again afterwards.
        Set<Long> curSelectSchemeIds = getCurSelectSchemeIds();
        Set<Integer> selectSchemeRows = new HashSet<>(16);

        List<QFilter> currentQFiltersLeftEntry = getCurrentQFiltersLeftEntry();
        IDataModel dataModel = this.getModel();
        dataModel.getDataEntity(true);
        dataModel.beginInit();
        dataModel.deleteEntryData(ENTRYENTITY_LEFT);
        String selects = "id,number,bizrange,status,applyscope,orgview,group";
        DynamicObjectCollection dynamicObjects = null;
        // Groups come from the clicked tree node and are narrowed to the permitted groups; an
        // empty permission set means no narrowing.
        Set<Long> groupIds = ReportSchemeGroupViewHelper.getSelectedGroupIds(getView(), getPageCache().get(CURRENT_NODE_ID), getModelId());
        Set<Long> permGroupIds = SchemeGroupExtUtils.getPermGroupIds(getModelId());
        if (CollectionUtils.isNotEmpty(permGroupIds)) {
            groupIds.retainAll(permGroupIds);
        }
        // Without cached filters only the model and the groups limit the query; otherwise the
        // scheme conditions derived from the search are used and the group limit is added.
        if (currentQFiltersLeftEntry == null || currentQFiltersLeftEntry.size() <= 0) {
            log.info("refreshLeftEntry ==> modelId=" + getModelId());
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("model", "=", getModelId()));
            filters.add(new QFilter("group", "in", groupIds));
            dynamicObjects = ReportSchemeService.getInstance().querySchemeByQFilters(selects, filters);
        } else {
            currentQFiltersLeftEntry.add(new QFilter("group", "in", groupIds));
            log.info("refreshLeftEntry ==> currentQFiltersLeftEntry=" + currentQFiltersLeftEntry);
            dynamicObjects = ReportSchemeService.getInstance().querySchemeByQFilters(selects, currentQFiltersLeftEntry);
        }
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            // Rows are created in one batch, then filled by index in query order between beginInit
            // and endInit.
            dataModel.batchCreateNewEntryRow(ENTRYENTITY_LEFT, dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                Long schemeId = dynamicObjects.get(i).getLong("id");
                dataModel.setValue(RPT_SCHEME_LEFT, schemeId, i);
                dataModel.setValue("group", dynamicObjects.get(i).getLong("group"), i);
                // 业务模型
                dataModel.setValue(BIZRANGE_LEFT, dynamicObjects.get(i).getLong("bizrange"), i);
                dataModel.setValue(ORGVIEW_LEFT, dynamicObjects.get(i).getLong("orgview"), i);
                // applyscope
                dataModel.setValue(APPLYSCOPE_LEFT, dynamicObjects.get(i).getString("applyscope"), i);
                // status
                String status = dynamicObjects.get(i).getString("status");
                dataModel.setValue(STATUS, status, i);
                // If scheme 42 was selected at row 3 before and now sits at row 1, row 1 is
                // selected; if it is gone, row 0 is selected when rows exist.
                if (curSelectSchemeIds.contains(schemeId)) {
                    selectSchemeRows.add(i);
                }
            }
        }
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY_LEFT);
        defaultSelectSchemeRow(selectSchemeRows);
    }

    /**
     * 刷新右侧方案下达情况列表
     */
    private void refreshRightEntry() {
        List<QFilter> currentQFiltersRightEntry = getCurrentQFiltersRightEntry();
        IDataModel dataModel = this.getModel();
        Long modelId = getModelId();
        // Without a model the grid is left untouched.
        if (modelId == null || modelId == 0L) {
            return;
        }
        dataModel.getDataEntity(true);
        dataModel.beginInit();
        dataModel.deleteEntryData(ENTRYENTITY_RIGHT);
        // With no left selection the id set is empty, so the query is asked for records of no
        // scheme.
        Set<Long> schemeIds = getCurSelectSchemeIds();
        // Maps each scheme id to its group from the rows of the left grid, so the group column can
        // be filled for each record.
        Map<Long, Long> schemeGroupMap = ReportSchemeGroupViewHelper.getSchemeGroupMap(this.getModel(), (EntryGrid) this.getControl(ENTRYENTITY_LEFT));
        DynamicObject[] dynamicObjects = null;
        if (currentQFiltersRightEntry == null || currentQFiltersRightEntry.size() <= 0) {
            log.info("refreshRightEntry ==> modelId=" + getModelId());
            dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByModel(modelId, schemeIds);
        } else {
            currentQFiltersRightEntry.add(new QFilter("scheme.id", "in", schemeIds));
            log.info("refreshRightEntry ==> currentQFiltersRightEntry=" + currentQFiltersRightEntry);
            dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByQFilters(currentQFiltersRightEntry);
        }
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // 按照下达时间从大到小排列
            List<DynamicObject> collect = Arrays.stream(dynamicObjects)
                    .sorted((x, y) ->
                            y.getDate(ASSIGNTIME).compareTo(x.getDate(ASSIGNTIME)))
                    .collect(Collectors.toList());
            dataModel.batchCreateNewEntryRow(ENTRYENTITY_RIGHT, collect.size());
            for (int i = 0; i < collect.size(); i++) {
                // 报表方案
                dataModel.setValue(RPT_SCHEME_RIGHT, collect.get(i).get("scheme"), i);
                dataModel.setValue("name", collect.get(i).getString("name"), i);
                dataModel.setValue("schemegroup", schemeGroupMap.get(collect.get(i).getLong("scheme.id")), i);
                dataModel.setValue("description", collect.get(i).get("description"), i);
                // 业务模型、适用范围
                dataModel.setValue(BIZRANGE_RIGHT, collect.get(i).getLong("bizrange.id"), i);
                dataModel.setValue(APPLYSCOPE_RIGHT, collect.get(i).get("applyscope"), i);
                // 年份
                dataModel.setValue(YEAE, collect.get(i).getLong("year.id"), i);
                dataModel.setValue(DATATYPE, collect.get(i).getLong("datatype.id"), i);
                dataModel.setValue(VERSION, collect.get(i).getLong("version.id"), i);
                dataModel.setValue(ASSIGNTIME, collect.get(i).get("assigntime"), i);
                dataModel.setValue(RECORD_RIGHT, collect.get(i).get("id"), i);
                dataModel.setValue("defaultassign", collect.get(i).get("defaultassign"), i); //默认下达字段取值
                // Variables are joined as "name:value;" and the last semicolon is cut, so two
                // variables give "A:1;B:2"; rows without variables keep the cell empty.
                DynamicObjectCollection dynamicObjectCollection = collect.get(i).getDynamicObjectCollection("entryentity3");
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        sb.append(dynamicObject.getString("variablenumber.name")).append(":")
                                .append(dynamicObject.getString("variable")).append(";");
                    }
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                        dataModel.setValue(SCHEME_ASSIGN_VARIABLE, sb.toString(), i);
                    }
                }
            }
        }
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY_RIGHT);
    }

    /**
     * F7选择列表过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The model picker keeps the control's own filters and adds the model permission filter.
        if (MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 获取体系id
     *
     * @return Long
     */
    @Override
    public Long getModelId() {
        // Returns null when no model is chosen, which most callers check with IDUtils.isNull.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return null;
    }

    /**
     * 判断方案是否包含相同模板，相同模板不能同时下达
     */
    private Boolean isExistSameTemplate(List<Long> schemeIds) {
        // Only application-template rows take part; each template id collects the names of schemes
        // using it, and the first template seen under two scheme names stops the batch with a tip
        // and returns true.
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryTemplateBySchemeIds(schemeIds);
        Map<Long, Set<String>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Set<String> set = null;
            String templateType = dynamicObject.getString("templatetype");
            if (StringUtils.isEmpty(templateType)) {
                templateType = "0";
            }

            String templateName = null;
            Long templateId = 0L;
            if ("0".equals(templateType)) {
                //普通模板  不校验同时下达
                continue;
            } else if ("1".equals(templateType)) {
                //调整申请表模板
                templateId = dynamicObject.getLong("applytemplate"); // 申请模板
                templateName = dynamicObject.getString("applytemplate.name");
            }
            if (map.get(templateId) == null)
                set = new HashSet<>(16);
            else set = map.get(templateId);
            set.add(dynamicObject.getString("scheme.name"));
            map.put(templateId, set);
            // Template 7 in schemes "S1" and "S2" gives a set of size 2, so assign stops and names
            // both schemes in the tip.
            if (set.size() > 1) {
                getView().showTipNotification(ResManager.loadResFormat("模板%1在方案%2中同时存在，不能同时下达。", "ReportSchemeListPlugin_14", "epm-eb-formplugin", new Object[]{templateName, set.toString()}));
                return true;
            }

        }
        return false;
    }

    // 相关维度控件点击事件
    private void openDimensionRelPage() {
        // 构建参数对象
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_multidimrelationlist");
        // The page id is the form id plus "_" plus this page id, so a second click finds the open
        // child view and activates it instead of opening another.
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{formShowParameter.getFormId(), "_", this.getView().getPageId()}));
        formShowParameter.setCustomParam("modelId", getModelId());
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, getBizAppId());
        // 设置关闭事件
        formShowParameter.setCloseCallBack(new CloseCallBack());
        formShowParameter.setCaption(ResManager.loadKDString("维度映射关系列表", "ReportSchemeListPlugin_15", "epm-eb-formplugin"));
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            // 显示已打开隐藏页面
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            //打开
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // These columns are hidden once defaults are set.
        this.getView().setVisible(false, BIZRANGE_LEFT, ORGVIEW_LEFT, BIZRANGE_RIGHT, APPLYSCOPE_LEFT, APPLYSCOPE_RIGHT);
    }

    private void openApproveTypeListPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvaltypelist_new");
        // Uses the same page-id scheme as openDimensionRelPage so a repeated click activates the
        // existing tab.
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{formShowParameter.getFormId(), "_", this.getView().getPageId()}));
        Long modelId = getModelId();
        formShowParameter.setCustomParam("model", modelId);
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, getBizAppId());
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }

        // Marks the list as new EB when either this form or the chosen model is new EB.
        if (NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        //查看填报审批流程
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            // 显示已打开隐藏页面
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            //打开
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * 过滤条件初始化事件
     *
     * @param event
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // Syncs the filter container with the page model and fills the combo lists for model,
        // business model and status; each of these three common filter columns must be present,
        // since the first match is taken without a check.
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        List<FilterColumn> modelfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(MODEL_NAME)).collect(Collectors.toList());
        List<FilterColumn> busfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(BUSMODEL_NAME)).collect(Collectors.toList());
        List<FilterColumn> statusfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(SCHEME_STATUS)).collect(Collectors.toList());
        CommonFilterColumn modelcfc = (CommonFilterColumn) modelfilterCol.get(0);
        CommonFilterColumn buscfc = (CommonFilterColumn) busfilterCol.get(0);
        CommonFilterColumn statuscfc = (CommonFilterColumn) statusfilterCol.get(0);
        ControlFilters filters = modelcfc.getContext().getControlFilters();
        boolean modelChanged = false;
        // An id filter that differs from the current model replaces it and marks modelChanged; a
        // name filter is resolved by getModelIdFromName; without filters the model from the last
        // valid search is used.
        if (filters != null) {
            if (filters.getFilter(MODEL_ID) != null && filters.getFilter(MODEL_ID).size() > 0) {
                String selectModelFilterId = filters.getFilter(MODEL_ID).get(0).toString();
                if (StringUtils.isNotEmpty(selectModelFilterId) && IDUtils.equals(getModelId(), selectModelFilterId) == false) {
                    getModel().setValue(MODEL, IDUtils.toLong(selectModelFilterId));
                    modelChanged = true;
                }
            } else if (filters.getFilter(MODEL_NAME) != null && filters.getFilter(MODEL_NAME).size() > 0) {
                String selectModelFilterName = filters.getFilter(MODEL_NAME).get(0).toString();
                if (StringUtils.isNotEmpty(selectModelFilterName)) {
                    getModel().setValue(MODEL, getModelIdFromName(selectModelFilterName, getModel_comboItems()));
                }
            }
        } else if (IDUtils.isNotNull(modelIdFromQFilters)) {
            getModel().setValue(MODEL, modelIdFromQFilters);
        }

        List<ComboItem> model_comboItems = null;
        // Model combo items come from the page cache when present; otherwise they are queried
        // under the permission filter and cached.
        if (getPageCache().get(MODEL_COMBOITEMS) != null) {
            model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MODEL_COMBOITEMS));
        } else {
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
            model_comboItems = comboItems;
            getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
        }

        if (model_comboItems != null && !model_comboItems.isEmpty()) {
            modelcfc.setComboItems(model_comboItems);
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(MODEL);
            // With a model chosen it becomes the model column's default; without one the first
            // combo item is chosen and written to the model field.
            if (dynamicObject != null) {
                for (FilterColumn commonFilterColumn : commonFilterColumns) {
                    String fieldName = commonFilterColumn.getFieldName();
                    if (MODEL_NAME.equals(fieldName)) {
                        commonFilterColumn.setDefaultValue(dynamicObject.getString("id"));
                    }
                }
            } else {
                Object defaultModelId = model_comboItems.get(0).getValue();
                modelcfc.setDefaultValue(model_comboItems.get(0).getValue());
                this.getModel().setValue(MODEL, IDUtils.toLong(defaultModelId));
            }

            Long modelId = getModelId();
            // Business-model items are rebuilt for the current model, and the default is cleared
            // when the model changed so an item of the old model does not stay selected.
            buscfc.getComboItems().clear();
            if (IDUtils.isNotNull(modelId)) {
                DynamicObjectCollection busmodels = QueryServiceHelper.query("eb_businessmodel", "id, name, number", new QFilter[]{new QFilter("model.id", "=", modelId)});
                List<ComboItem> busmodel_comboItems = new ArrayList<>(16);
                busmodels.forEach(dynamicObject1 -> busmodel_comboItems.add(new ComboItem(new LocaleString(dynamicObject1.getString("name")), dynamicObject1.getString("id"))));
                buscfc.setComboItems(busmodel_comboItems);
                if (modelChanged) buscfc.setDefValue(null);
            }

            // Status values are fixed here and reused for any saved-scheme status column so both
            // offer the same choices.
            List<ComboItem> status_comboItems = new ArrayList<>(16);
            status_comboItems.add(new ComboItem(new LocaleString(RptSchemeStatusEnum.ENABLE.getName()), "1"));//启用
            status_comboItems.add(new ComboItem(new LocaleString(RptSchemeStatusEnum.DISABLE.getName()), "2"));//禁用
            status_comboItems.add(new ComboItem(new LocaleString(RptSchemeStatusEnum.CLOSE.getName()), "0"));//关闭
            statuscfc.setComboItems(status_comboItems);

            List<FilterColumn> schemeFilterColumns = event.getSchemeFilterColumns();
            if (schemeFilterColumns != null) {
                for (FilterColumn filterColumn : schemeFilterColumns) {
                    if (SCHEME_STATUS.equals(filterColumn.getFieldName())) {
                        ((SchemeBaseDataFilterColumn) filterColumn).setComboItems(status_comboItems);
                    }
                }
            }
            // New EB forms and BG models hide the business-model filter column.
            if (isNewEbForm() || ModelUtil.isBGModel(getModelId())) {
                //是否执行引用方案(新EB应用)是新EB 隐藏“选择业务模型”过滤条件
                event.getCommonFilterColumns().removeAll(busfilterCol);
            }
            return;
        }
        // Reached only when the permitted model list is empty.
        throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "OffsetPaperPlugin_12", "epm-eb-formplugin"));
    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        Map<String, List<Object>> currentCommonFilter = searchClickEvent.getCurrentCommonFilter();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        // Fast filters are rewritten into "like" groups and cached; an empty result or no fast
        // filters clears the cache entry.
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", (SerializationUtils.serializeToBase64(qFilterList)));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }

        // A model.id common filter becomes the page model and the user's saved choice;
        // business-model custom filters are then dropped from the search values.
        if (currentCommonFilter != null && MODEL_ID.equals(currentCommonFilter.get("FieldName").get(0))) {
            Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
            getModel().setValue(MODEL, modelId);
            if (IDUtils.isNotEmptyLong(modelId)) {
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            }

            for (String field : modelFilterList) {
                Object busModelValue = searchClickEvent.getFilterValue(field);
                if (busModelValue != null) {
                    ((List<Map<String, Object>>) (List) searchClickEvent.getFilterValues().get("customfilter"))
                            .removeIf(t -> ((List<String>) t.get("FieldName")).get(0) != null && field.equals(((List<String>) t.get("FieldName")).get(0)));
                }
            }
        }

        List<QFilter> qFilters = filterParameter.getQFilters();
        // Only a search that yields a model updates the cached advanced filters and rebuilds tree
        // and grids; a failed check leaves them as they were, though the fast filters above are
        // already stored.
        if (validateQFilters(qFilters)) {
            if (CollectionUtils.isNotEmpty(qFilters)) {
                getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
            } else {
                getPageCache().put("qFilters", "");
            }
            ReportSchemeGroupViewHelper.initTreeView(getView(), getModelId());
            refreshLeftEntry();
            refreshRightEntry();
        }
    }

    /**
     * Filled on first use per plugin instance, from the page cache or from a permission-filtered
     * query that is then cached.
     */
    private List<ComboItem> model_comboItems = null;

    public List<ComboItem> getModel_comboItems() {
        if (model_comboItems == null) {
            String str = getPageCache().get(MODEL_COMBOITEMS);
            if (StringUtils.isNotEmpty(str)) {
                model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(str);
            } else {
                List<QFilter> modelQFilters = new ArrayList<>(16);
                modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
                DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
                List<ComboItem> comboItems = new ArrayList<>(16);
                col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
                model_comboItems = comboItems;
                getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
            }
        }
        return model_comboItems;
    }

    /**
     * Written by validateQFilters and read by filterContainerInit when the container has no
     * control filters.
     */
    private Long modelIdFromQFilters = null;

    /**
     * 校验提交的过滤条件
     * <p>
     * 第一步：
     * 1、校验过滤条件中是否包含体系过滤器，如果包含，则必须是唯一的体系
     * 2、体系过滤器:model.name 必须带有=或者in，且只能有一个值
     * model.id 必须带有=或者in，且只能有一个值
     * bizrange.id 必须在选中的一个合法体系下，否则过滤掉这个过滤条件
     * 第二步：
     * 1、校验第一步处理后的过滤条件中，体系过滤器modelId是否有值，如果没有值，则提示没有体系，请确认过滤条件中是否有体系过滤器
     *
     * @param qFilters 过滤条件集合
     */
    private boolean validateQFilters(List<QFilter> qFilters) {
        // Takes the model from a model.id or model.name filter using "=" with a String or Long
        // value, or "in" with exactly one value; an "in" with two values sets nothing.
        if (qFilters != null) {
            for (Iterator<QFilter> it = qFilters.iterator(); it.hasNext(); ) {
                QFilter qFilter = it.next();
                if (qFilter == null) {
                    continue;
                }
                if ("model.name".equals(qFilter.getProperty()) || "model.id".equals(qFilter.getProperty())) {
                    //model.name 必须带有=或者in，且只能有一个值
                    //model.id 必须带有=或者in，且只能有一个值
                    if ("=".equalsIgnoreCase(qFilter.getCP()) && (qFilter.getValue() instanceof String || qFilter.getValue() instanceof Long)) {
                        if ("model.id".equals(qFilter.getProperty())) {
                            modelIdFromQFilters = IDUtils.toLong(qFilter.getValue());
                        } else if ("model.name".equals(qFilter.getProperty())) {
                            modelIdFromQFilters = getModelIdFromName((String) qFilter.getValue(), getModel_comboItems());
                        }
                    } else if ("in".equalsIgnoreCase(qFilter.getCP()) && qFilter.getValue() instanceof List) {
                        List<Object> idCollection = (List<Object>) qFilter.getValue();
                        if (idCollection.size() == 1) {
                            if ("model.id".equals(qFilter.getProperty())) {
                                modelIdFromQFilters = IDUtils.toLong(idCollection.get(0));
                            } else if ("model.name".equals(qFilter.getProperty())) {
                                modelIdFromQFilters = getModelIdFromName((String) idCollection.get(0), getModel_comboItems());
                            }
                        }
                    }
                } else if ("bizrange.id".equals(qFilter.getProperty())) {
                    if (qFilter.getValue() instanceof Long && IDUtils.isNotNull(modelIdFromQFilters)) {
                        Long busModelId = IDUtils.toLong(qFilter.getValue());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel", "model.id");
                        if (dynamicObject == null || IDUtils.equals(modelIdFromQFilters, dynamicObject.getLong("model.id")) == false) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // No model found means an error notification and a false result, so the caller refreshes
        // nothing.
        if (IDUtils.isNull(modelIdFromQFilters)) {
            log.info("validateQFilters ==> qFilters=" + qFilters);
            this.getView().showErrorNotification(ResManager.loadKDString("过滤条件中无有权体系或包含多个有权体系，请检查或修改条件后重新查询。", "ReportSchemeAssignPlugin_26", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Looks up models by name with "like"; exactly one match must be among the permitted combo
     * ids, while no match, several matches or an unpermitted match each raise KDBizException, and
     * an empty name or null list gives null.
     */
    private Long getModelIdFromName(String modelName, List<ComboItem> model_comboItems) {
        if (StringUtils.isNotEmpty(modelName) && model_comboItems != null) {
            Set<Long> hasPermModelIds = model_comboItems.stream().map(e -> IDUtils.toLong(e.getValue())).collect(Collectors.toSet());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("epm_model", "id,number,name", new QFilter[]{new QFilter("name", "like", modelName)});
            if (map != null && map.size() == 1) {
                Long modelId = map.entrySet().iterator().next().getValue().getLong("id");
                if (hasPermModelIds.contains(modelId)) {
                    return modelId;
                } else {
                    throw new KDBizException(ResManager.loadResFormat("无体系权限：%1", "ReportSchemeAssignPlugin_27", "epm-eb-formplugin", new Object[]{modelName}));
                }
            } else if (map != null && map.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("过滤条件中匹配到多个体系：%1。", "ReportSchemeAssignPlugin_28", "epm-eb-formplugin", new Object[]{modelName}));
            } else {
                throw new KDBizException(ResManager.loadResFormat("体系不存在：%1", "ReportSchemeAssignPlugin_29", "epm-eb-formplugin", new Object[]{modelName}));
            }
        }
        return null;
    }

    /**
     * 将快速过滤条件转换为模糊匹配的过滤器
     *
     * @param fastQFilters
     * @return
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Turns each fast filter of the form "properties#text" into "like %text%" filters:
        // "number,name#ab" gives number like %ab% and name like %ab%, and text holding "\b" gives
        // one filter per piece for each property.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            //组装过滤器
            List<QFilter> filters = new ArrayList<>(10);
            Object fastFilterVal = fastQFilter.getValue();
            if (fastFilterVal instanceof String) {
                String valueStr = (String) fastQFilter.getValue();
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)) {
                    String[] split = valueStr.split("#");
                    if (split.length == 2) {
                        String property = split[0];
                        String value = split[1];
                        if (property.contains(",")) {
                            String[] propertySplit = property.split(",");
                            for (String s : propertySplit) {
                                if (value.contains("\b")) {
                                    String[] strings = value.split("\b");
                                    for (String string : strings) {
                                        QFilter qFilter = new QFilter(s, "like", "%" + string + "%");
                                        filters.add(qFilter);
                                    }
                                } else {
                                    QFilter qFilter = new QFilter(s, "like", "%" + value + "%");
                                    filters.add(qFilter);
                                }
                            }
                        } else {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(property, "like", "%" + string + "%");
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(property, "like", "%" + value + "%");
                                filters.add(qFilter);
                            }
                        }
                    }
                }
            } else if (fastFilterVal instanceof Collection) {
                // Collection values keep their original filter; values of any other form add an
                // empty group.
                filters.add(fastQFilter);
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    private List<List<QFilter>> getFastFilters() {
        // Returns null when nothing is cached, which getCurrentQFiltersRightEntry treats as no
        // fast filter.
        String fastFiltersStr = getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFiltersStr)) {
            return (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFiltersStr);
        }
        return null;
    }

    /**
     * 筛选左侧分录集合
     */
    private List<QFilter> getCurrentQFiltersLeftEntry() {
        // Derives scheme-grid conditions from the search filters: "scheme." conditions lose the
        // prefix, including in nested filters, so "scheme.status" becomes "status"; model and
        // business-model conditions stay; others such as "year.id" are dropped.
        List<QFilter> qFiltersLeftEntry = null;
        List<QFilter> currentQFiltersRightEntry = getCurrentQFiltersRightEntry();
        if (currentQFiltersRightEntry != null) {
            qFiltersLeftEntry = new LinkedList<QFilter>();
            QFilter qFilter;
            String filterProperty;
            List<QFilter.QFilterNest> nests = null;
            QFilter nestQfilter;
            for (Iterator<QFilter> it = currentQFiltersRightEntry.iterator(); it.hasNext(); ) {
                qFilter = it.next();
                filterProperty = qFilter == null ? null : qFilter.getProperty();
                // Null conditions and conditions without a property are skipped.
                if (filterProperty == null) {
                    continue;
                }
                if (qFilter != null && filterProperty.startsWith("scheme.")) {
                    // Changing the property in place is contained because
                    // getCurrentQFiltersRightEntry builds new objects from the page cache on each
                    // call.
                    qFilter.__setProperty(qFilter.getProperty().replaceAll("scheme.", ""));
                    nests = qFilter.getNests(false);
                    if (nests != null && nests.size() > 0) {
                        for (QFilter.QFilterNest nest : nests) {
                            nestQfilter = nest.getFilter();
                            if (nestQfilter != null && nestQfilter.getProperty() != null && nestQfilter.getProperty().startsWith("scheme.")) {
                                nestQfilter.__setProperty(nestQfilter.getProperty().replaceAll("scheme.", ""));
                            }
                        }
                    }
                    qFiltersLeftEntry.add(qFilter);
                } else if (filterProperty.startsWith("model.") || filterProperty.startsWith("bizrange.")) {
                    qFiltersLeftEntry.add(qFilter);
                }
            }
        }
        return qFiltersLeftEntry;
    }

    /**
     * 获取当前系统内的过滤条件集合
     *
     * @return List<QFilter>
     */
    private List<QFilter> getCurrentQFiltersRightEntry() {
        // Combines the cached advanced filters with one filter per fast-filter group; null is
        // returned when neither is cached, which makes the refresh methods use their default
        // query.
        List<QFilter> qFiltersRightEntry = null;
        String qFilterStr = this.getPageCache().get("qFilters");// 高级查询的条件集合
        if (StringUtils.isNotEmpty(qFilterStr)) {
            qFiltersRightEntry = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
        }
        List<List<QFilter>> fastFilters = getFastFilters();
        if (fastFilters != null) {
            if (qFiltersRightEntry == null) {
                qFiltersRightEntry = new LinkedList<>();
            }
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter valueQF = null;
                // The filters of a group are ORed onto the first one, so [number like %ab%, name
                // like %ab%] becomes one filter matching either field.
                for (QFilter qFilter : fastFilter) {
                    if (valueQF == null) {
                        valueQF = qFilter;
                    } else {
                        valueQF.or(qFilter);
                    }
                }
                qFiltersRightEntry.add(valueQF);
            }
        }
        return qFiltersRightEntry;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);

        // Model pickers in the filter container get the permission filter; every other picker is
        // limited to the current model.
        if (MODEL_ID.equals(fieldName) || MODEL_NAME.equals(fieldName)) {
            filters.addAll(ModelUtil.getModelFilter(this.getView()));
        } else {
            filters.add(new QFilter("model", "=", getModelId()));
        }
        args.setQfilters(filters);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        // Row clicks on the right grid are ignored here.
        if (ENTRYENTITY_LEFT.equals(entryKey)) {
            refreshRightEntry();
        }
    }

    /**
     * Returns an empty set when nothing is selected, and skips selected rows that have no scheme.
     */
    private Set<Long> getCurSelectSchemeIds() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            Set<Long> schemeIds = new HashSet<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, selectRow);
                if (scheme != null) {
                    schemeIds.add(IDUtils.toLong(scheme.getLong("id")));
                }
            }
            return schemeIds;
        }
        return new HashSet<>(0);
    }

    private JobFormInfo getJobFormInfo(Map<String, Object> paramMap, String taskClassName, String caption, String callBackId) {
        // Sets up a real-time job with a random id, run as the current user in the current
        // language with success and failure notices, and a job timeout of 10 * 60 * 1000 = 600000
        // milliseconds.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        jobInfo.setTimeout(10 * 60 * 1000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(paramMap);
        // 设定进展条窗口
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setTimeout(10000);
        jobFormInfo.setCaption(caption);
        // The callback id sends the closed progress window to the matching branch of
        // closedCallBack.
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, callBackId));
        return jobFormInfo;
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        // New EB forms check add and edit permission against their own list entity; delete and
        // move checks use "eb_rptschemelist" in both cases.
        String entityNumber = isNewEbForm() ? "eb_ebrptschemelist_nbg" : "eb_rptschemelist";
        switch (eventName) {
            case "addGroup":
                //检查权限
                EpmPermissionHelper.checkPerm(getBizAppId(), getModelId(), entityNumber, ADD);
                ReportSchemeGroupViewHelper.openGroupPage(this, getView(), getModelId(), e.getEventArgs(), false);
                break;
            case "editGroup":
                EpmPermissionHelper.checkPerm(getBizAppId(), getModelId(), entityNumber, BTN_MOVE);
                ReportSchemeGroupViewHelper.openGroupPage(this, getView(), getModelId(), e.getEventArgs(), true);
                break;
            case "delGroup":
                EpmPermissionHelper.checkPerm(getBizAppId(), getModelId(), "eb_rptschemelist", DELETE);
                ReportSchemeGroupViewHelper.deleteGroup(this, getView(), e.getEventArgs());
                break;
            case "moveUp":
                EpmPermissionHelper.checkPerm(getBizAppId(), getModelId(), "eb_rptschemelist", BTN_MOVE);
                ReportSchemeGroupViewHelper.moveGroup(getView(), getModelId(), e.getEventArgs(), true);
                break;
            case "moveDown":
                EpmPermissionHelper.checkPerm(getBizAppId(), getModelId(), "eb_rptschemelist", BTN_MOVE);
                ReportSchemeGroupViewHelper.moveGroup(getView(), getModelId(), e.getEventArgs(), false);
                break;
            case "nodeClick":
                // Stores the clicked node id in the page cache and rebuilds both grids for that
                // node's groups.
                Node node = JSON.parseObject(e.getEventArgs()).getObject("data", Node.class);
                getPageCache().put(CURRENT_NODE_ID, node.getId());
                refreshLeftEntry();
                refreshRightEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // The "assign" operation runs the same checks and form as the toolbar's batch assign.
        if ("assign".equals(operateKey)) {
            assign();
        }
    }

}

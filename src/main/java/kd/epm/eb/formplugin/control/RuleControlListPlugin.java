/*
 * Backs the control-rule list page: it scopes the bill list to the selected model and, for BGMD
 * models, the business model, fills display-only columns on each fetched page, and turns toolbar
 * actions into child forms, deletes, exports and org allotment. Changing the model field saves the
 * choice, resets the business model and reapplies the list filter. The page cache carries state
 * between events: processGetData stores row positions and org names that Search and the arrow
 * buttons read, and showOrgAllotForm stores the selected ids and current orgs that doOrgAllotForm
 * and getCheckedOrg read. Export and allotment run as real-time jobs.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.ControlRuleAllotOrgPojo;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.action.asynctask.RuleControlExportTask;
import kd.epm.eb.formplugin.control.action.asynctask.RuleControlOrgAllotTask;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description: 控制方式设置，控制方式列表页
 */
public class RuleControlListPlugin extends AbstractFormPlugin implements ListRowClickListener,
        CreateListColumnsListener, CreateListDataProviderListener, SetFilterListener, BasedataFuzzySearchListener,
        BeforeF7SelectListener, AllotOrg, AfterF7SelectListener {
    /**
     * Plain framework logger, used for the closed-callback trace and for the timing of the
     * dimension query in processGetData; error paths use the watch logger declared below.
     */
    private static Log log1 = LogFactory.getLog(RuleControlListPlugin.class);
    /**
     * Page-cache key under which the selected model id is kept as a string; afterCreateNewData and
     * propertyChanged write it, and showAddGroupRuleForm also passes it as a custom parameter to
     * the group form.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String MODEL_KEY = "model";
    private static final String BILLLISTKEY = "billlistap";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BUSSMODEL = "bussmodelf7";//业务模型
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";

    // 存储单据列表中自定义维度标识与维度的ID的关系
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";

    // 缓存单据列表行键值与行索引的关系
    private static final String CACHE_BILL_LIST_AP_ROW = "billListApRowMap";

    //控制方式分组维度
    private static final String GROUP_DIMS = "groupdims";
    /**
     * Entry collection on a rule whose rows pair an obodim dimension with an obomember and a
     * memrange value; export, showDimsForm and processGetData all group these rows by dimension
     * id.
     */
    private static final String OBO_MEMRANGES = "obomemranges";

    // 缓存业务模型F7是否发生改变
    private static final String CACHE_ISF7_BUSSMODEL_CHANGE = "isF7BussModelChange";
    /**
     * Marker value that beforeF7Select stores under the business-model change key; propertyChanged
     * refreshes the list on a business-model change only while this exact string is present.
     */
    private static final String STR_TRUE = "true";

    /**
     * Control keys that initialize registers as single-member F7 custom controls, each mapped to
     * SingleF7TypeEnum.COMMON; only the account key is listed.
     */
    private static final List<String> dimKeys = Lists.newArrayList("account");
    /**
     * Watch logger used on the error paths of bardelete, doOrgAllotForm and dateOverlap; being
     * static, it is shared by every instance of this plugin.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleControlListPlugin.class);
    /**
     * Wires the bill list events this plugin depends on: hyperlink clicks open the detail forms,
     * column creation renames and removes user-defined columns, the data provider lets
     * processGetData fill computed columns, the filter hook rewrites conditions on those columns,
     * and row clicks cache the key that hyperLinkClick later reads. It also registers the
     * single-member F7 controls, the arrow images and the search box, and adds the model field as
     * a custom control so onGetControl can replace its editor.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this);
        // 添加行点击事件，获取单据中的行信息
        billList.addListRowClickListener(this);
        // Key-to-type map for the single-member F7 controls; it is filled from dimKeys, then both
        // registered and serialized into the page cache by initSingleMemberF7.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.COMMON,map);

        initSingleMemberF7(map);
        addClickListeners("imageup", "imagedown");
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // A null or empty text shows a prompt instead of searching; otherwise the trimmed
                // text goes to Search, so surrounding spaces never take part in the match.
                if (event.getText() != null && !"".equals(event.getText())) {
                    Search(event.getText().trim());
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("请输入编码或名称，按回车键。", "RuleControlListPlugin_34", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
        this.getView().addCustomControls("model");
    }

    /**
     * Registers every key of the map as a custom control and stores the whole map,
     * byte-serialized, under dimKeyMap2Type so later requests on this page can read which F7 type
     * each key uses.
     */
    private void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {

        this.getView().addCustomControls(map.keySet().toArray(new String[0]));
        this.getPageCache().put("dimKeyMap2Type", ObjectSerialUtil.toByteSerialized(map));
    }

    /**
     * Maps each key to the same type; a key already present in the map is overwritten, so the last
     * call for a key wins.
     */
    private void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type,Map<String, SingleF7TypeEnum> map) {
        dimKeys.forEach(k-> map.put(k,type));
    }


    /**
     * Toolbar items are routed to beforeItemClick and itemClick; the business-model F7 gets both
     * select listeners because beforeF7Select sets the change flag that propertyChanged checks and
     * afterF7Select clears it.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = this.getControl(BUSSMODEL);
        model.addBeforeF7SelectListener(this);
        model.addAfterF7SelectListener(this);

    }

    /**
     * @description: 单据行单击事件，缓存当前点击行的主键
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {

        // The hyperlink event only reports the field name, so the clicked row's primary key is
        // cached here as a string for hyperLinkClick; when the event carries no row the entry is
        // set to null.
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String value = null == currentClickRow ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        this.getPageCache().put("currentClickRowEntryKey", value);

    }

    /**
     * Appends the model filter from getQfilter, then rewrites conditions on showaccount and
     * showorgrange, which are columns filled in processGetData rather than stored fields. Account
     * conditions are pointed at the account name path of the accounts entry; org conditions are
     * resolved by querying allotted-org rows into a set of rule ids and replacing the condition
     * with an id test. Nested conditions of each filter get the same treatment in the inner loop.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getCustomQFilters().add(getQfilter());
        if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
            for (QFilter qFilter : e.getQFilters()) {
                // showaccount is a computed text column, so its condition is moved to
                // accounts.account.name and then matches on any account of the rule.
                if ("showaccount".equals(qFilter.getProperty()))
                    qFilter.__setProperty("accounts.account.name");
                else if ("showorgrange".equals(qFilter.getProperty())) {
                    // A not like on the org column is evaluated in reverse: rules having any
                    // allotted org or property whose name is like the value are found first, then
                    // excluded with not in. For a rule allotted to orgs A and B, filtering not
                    // like A removes the rule, whereas testing each org row alone would have kept
                    // it through B. clearNests drops nested conditions from the rewritten filter.
                    if (qFilter.getValue() != null && "not like".equals(qFilter.getCP())) {
                        QFilter modelQflter = new QFilter("controlrulemainid.model.id", "=", getModelId());
                        QFilter copyfilter = new QFilter(qFilter.getProperty(), "like", qFilter.getValue());
                        copyfilter.__setProperty("allotedorg.name");
                        copyfilter.or("property.name", "like", copyfilter.getValue());
                        modelQflter.and(copyfilter);
                        List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{modelQflter});
                        Set<Long> controlrulemainid = records
                                .stream().map(k -> IDUtils.toLong(k.get("controlrulemainid"))).collect(Collectors.toSet());
                        qFilter.__setProperty("id");
                        qFilter.__setCP("not in");
                        qFilter.__setValue(controlrulemainid.toArray());
                        qFilter.clearNests();
                    } else if (qFilter.getValue() != null && !qFilter.getValue().toString().contains("EMPTY")) {
                        QFilter modelQflter = new QFilter("controlrulemainid.model.id", "=", getModelId());
                        QFilter copyfilter = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                        copyfilter.__setProperty("allotedorg.name");
                        // For positive operators a match on either the org name or the property
                        // name is enough; for != the condition is joined with and, so both names
                        // must satisfy it.
                        if (!"!=".equals(copyfilter.getCP()) && !"not like".equals(copyfilter.getCP()))
                            copyfilter.or("property.name", copyfilter.getCP(), copyfilter.getValue());
                        else
                            copyfilter.and("property.name", copyfilter.getCP(), copyfilter.getValue());
                        modelQflter.and(copyfilter);
                        List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{modelQflter});
                        Set<Long> controlrulemainid = records
                                .stream().map(k -> IDUtils.toLong(k.get("controlrulemainid"))).collect(Collectors.toSet());
                        qFilter.__setProperty("id");
                        qFilter.__setCP("in");
                        qFilter.__setValue(controlrulemainid.toArray());

                    }
                }
                // Nested conditions are rewritten the same way, except that an org condition here
                // always becomes an in test with the property name joined by or, whatever its
                // operator.
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter filter = nest.getFilter();
                    if ("showaccount".equals(filter.getProperty()))
                        filter.__setProperty("accounts.account.name");
                    else if ("showorgrange".equals(filter.getProperty())) {
                        QFilter modelQflter = new QFilter("controlrulemainid.model.id", "=", getModelId());
                        QFilter copyfilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
                        copyfilter.__setProperty("allotedorg.name");
                        copyfilter.or("property.name", copyfilter.getCP(), copyfilter.getValue());
                        modelQflter.and(copyfilter);
                        List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{modelQflter});
                        Set<Long> controlrulemainid = records
                                .stream().map(k -> IDUtils.toLong(k.get("controlrulemainid"))).collect(Collectors.toSet());
                        filter.__setProperty("id");
                        filter.__setCP("in");
                        filter.__setValue(controlrulemainid.toArray());
                    }
                }
            }
        }

    }

    /**
     * Restores the last model this user worked with. When one exists it fills the model field,
     * caches its id, sets the business model to what getBussModelId derives, shows or hides the
     * business-model F7 by model type and hides the business-model list column; without one the
     * user is only prompted to pick a model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认体系显示上次使用体系
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL_KEY, modelId);
            this.getPageCache().put(modelCacheKey, modelId.toString());
            this.getModel().setValue(BUSSMODEL, getBussModelId());
            setDTAndATVisible();
            ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系", "RuleControlListPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reacts to the two header fields. A model change records the user's choice, caches the id,
     * discards the cached distribution map, re-derives the business model, runs
     * dealModelChanged4Bg and refreshes the list with the new filter. A business-model change
     * refreshes only when it came through the F7, as signalled by the page-cache flag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (MODEL_KEY.equals(name)) {
            DynamicObject model = getSelModel();
            if (model != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), model.getLong("id"));
                this.getPageCache().put(modelCacheKey, model.getString("id"));

            }
            // 删除分配组织的缓存
            this.getPageCache().remove("distributemap");
            // Clearing the field first makes getBussModelId fall back to the default lookup for
            // the new model; without it the call on the next line would return the id still held
            // from the previous model.
            this.getModel().setValue(BUSSMODEL, null);
            this.getModel().setValue(BUSSMODEL, getBussModelId());
            dealModelChanged4Bg(e);
            reflushBillList();//体系改变,刷新单据列表数据
        } else if (BUSSMODEL.equals(name)) {
            // The flag is set only when the business-model F7 opens, so a value set in code, such
            // as the reset in the model branch above, refreshes nothing here unless the flag is
            // still present; the flag is removed once used.
            if (STR_TRUE.equals(this.getPageCache().get(CACHE_ISF7_BUSSMODEL_CHANGE))) {
                reflushBillList();//业务模型改变,刷新单据列表数据
                this.getPageCache().remove(CACHE_ISF7_BUSSMODEL_CHANGE);
            }
        }
    }

    /**
     * Returns null when the field is empty or holds anything other than a data object; getModelId
     * turns that null into 0.
     */
    public DynamicObject getSelModel() {
        Object obj = this.getModel().getValue(MODEL_KEY);
        if (obj instanceof DynamicObject)
            return (DynamicObject) obj;
        return null;
    }

    /**
     * Runs the inherited permission check for the clicked control's key before any click handling;
     * the arrow images pass through here as well.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * Only the two arrow images are handled; both go to getUpOrDown, which treats the first key of
     * the array as up.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String[] btn = new String[]{"imageup", "imagedown"};
            BillList billList = this.getControl(BILLLISTKEY);
            getUpOrDown(btn, key, billList);
        }
    }

    /**
     * Checks the current user's permission for the toolbar item key before itemClick dispatches
     * it.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * Dispatches toolbar items. Delete only asks for confirmation; the rows are removed later in
     * confirmCallBack. Save and show-all fall into the default branch and do nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case "baradd":
                showRuleAddForm();
                break;
            case "add_group":
                showAddGroupRuleForm();
                break;
            case "bardelete":
                showDeleteConfim();
                break;
            case "bardefault":
                bardefault();
                break;
            case "barallot":
                showOrgAllotForm();
                break;
            case "baredit":
                showRuleEditForm();
                break;

            case "barexit":
                getView().close();
                break;
            case "setwhite":
                openpage();
                break;
            case "btn_refresh":
                reFreshBillList();
                break;
            case IMPORT:
                openImportPage();
                break;
            case EXPORT:
                export();
                break;
            case "upgradeshowcolums":
                // Runs the helper's rule-number upgrade for the id from getModelId, which is 0
                // when no model is selected.
                ControlRuleHelper.ruleNumberUpgrade(getModelId());
                break;
            case "barsave":
            case "barshowall":
            default:
                break;
        }

    }

    /**
     * Opens the import dialog modally with the model and business-model ids as strings and the
     * model's reportType; the importPage callback refreshes and logs only when the dialog returns
     * success. The loaded model is dereferenced directly, so a model must be selected.
     */
    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulecontrolimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("bussmodel", String.valueOf(getBussModelId()));
        DynamicObject model = ModelUtils.getModel(getModelId());
        String reportType = model.getString("reportType");
        showParameter.setCustomParam("reportType", reportType);
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    // 是否有有权限的体系
    public boolean isLimit(Long id) {
        // Decides whether the user may operate on a model by joining three id sets: models limited
        // for the user, models with effective function permission on this page's entity, and
        // models reached through the user's roles for this entity. The id only needs to appear in
        // one of them. All three lookups use ApplicationTypeEnum.EB, because the value read on the
        // first line is replaced straight away.
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        application = ApplicationTypeEnum.EB;
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application,
                getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        if (permIdSet.contains(id)) {
            return true;
        }
        return false;
    }

    /**
     * 描述: 以后台任务方式导出控制方式
     */
    private void export() {
        // Starts the export as a real-time job that cannot be stopped, closed or sent to the
        // background. The job receives the page id and this class name in a serialized
        // ViewPluginTaskParam, and its close is handled under ruleControlExport in closedCallBack.
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder
                .setCanStop(false)
                .setShowClose(false)
                .setCanBackground(false)
                //标题
                .setJobTitle(ResManager.loadKDString("控制方式导出", "RuleControlListPlugin_89", "epm-eb-formplugin", new Object[0]))
                //业务需要实现
                .setTaskClassName(RuleControlExportTask.class.getName())
                .addCustomParams("viewPluginTaskParam",
                        SerializationUtils
                                .serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                .showForm(this.getView(), new CloseCallBack(this, "ruleControlExport"));
    }

    /**
     * Performs the export itself. Selected rows are exported by id; with nothing selected every
     * rule of the current model and business model is loaded. The file is written by
     * handleExportData and downloaded when a path comes back. The operation log is written after
     * the download step even when nothing was exported; only the permission check and the
     * single-rule check return before it.
     */
    public void doExport() {

        Long modelId = getModelId();
        Long bussModelId = getBussModelId();
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        // The permission check runs only for models that are neither BGMD nor BG; for those
        // isLimit must find the id in one of its sets.
        if (!bgmdModelFlag && !ModelUtil.isBGModel(modelId) && !isLimit(modelId)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("您没有操作体系的功能权限。", "RuleControlListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BillList billlist = this.getControl(BILLLISTKEY);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        Map<Object, DynamicObject> ruleObjectMap = new HashMap<>(16);
        if (selectedRows.size() > 0) {
            List<Object> pkIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                pkIds.add(primaryKeyValue);
            }
            QFilter qFilter = new QFilter("id", "in", pkIds);
            // 获取选中的控制方式明细
            ruleObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{qFilter});
        } else {//表示全部导出
            QFilter qFilter = new QFilter("bussmodel", "=", bussModelId);
            QFilter qFilter1 = new QFilter("model", "=", modelId);
            ruleObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{qFilter, qFilter1});
        }
        // An empty map only shows a tip and execution continues: handleExportData returns null for
        // it, so no file is downloaded, and the log entry below is still written.
        if (ruleObjectMap.isEmpty()) {
            getView()
                    .showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "RuleControlListPlugin_43", "epm-eb-formplugin", new Object[0]));
        }

        // 只有一条时，若科目都为空则视为无可导出的数据
        else if (ruleObjectMap.size() == 1) {
            // With exactly one rule, its non-null account references are collected; if none remain
            // the user is told there is nothing to export and the method returns without logging.
            // With two or more rules no such check runs here, and rules with empty account entries
            // are skipped inside handleExportData.
            Set<Object> accountSet = new HashSet<>(16);
            for (Map.Entry<Object, DynamicObject> entry : ruleObjectMap.entrySet()) {
                // The loop body runs once because the map has a single entry.
                accountSet = entry.getValue().getDynamicObjectCollection("accounts").stream().map(e -> e.getDynamicObject("account")).collect(Collectors.toSet());
            }
            accountSet.removeIf(Objects::isNull);
            if (CollectionUtils.isEmpty(accountSet)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "RuleControlListPlugin_43", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // A null or empty path means no workbook was produced, so nothing is downloaded.
        String url = handleExportData(ruleObjectMap, bgmdModelFlag);
        if (StringUtils.isNotEmpty(url)) {
            POIUtils.downloadFile(this.getView(), url);
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                "导出", "RuleControlListPlugin_88", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "导出成功", "RuleControlListPlugin_42", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                EXPORT, EXPORT, opNameBridge, opDescBridge, null);
    }

    /**
     * Fills the first sheet of a workbook prepared by BgControlRuleUtils.createWorkBook, one row
     * per rule, every cell as text. Column order: number, group name, group dimensions, obo
     * dimensions, account names, account numbers, a name and a number cell per user-defined
     * dimension, period class, control type, coefficient, beyond flag, org numbers and names,
     * property numbers and names, cross-group names and numbers, note, and the two dates. Returns
     * the written file's path, or null for null or empty input.
     */
    private String handleExportData(Map<Object, DynamicObject> ruleObjectMap, boolean bgmdModelFlag) {
        if (ruleObjectMap == null || ruleObjectMap.isEmpty()) {
            return null;
        }
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bussModelId = getBussModelId();
        XSSFWorkbook workBook = BgControlRuleUtils.createWorkBook(modelId, bussModelId);
        CellStyle textCellStyle = POIUtils.get().getTextCellStyle(workBook);
        XSSFSheet xssfSheet = workBook.getSheetAt(0);// 获取指定索引下的工作表
        // Counts rows actually written, so rules skipped for having no accounts leave no gap in
        // the sheet.
        int i = 0;
        try {
            for (Map.Entry<Object, DynamicObject> entry : ruleObjectMap.entrySet()) {
                List<Object> row = new ArrayList<>(16);
                DynamicObject ruleControl = entry.getValue();
                // 编码
                row.add(ruleControl.getString("number"));

                /*
                 * 分组名称
                 */
                boolean isGroup = false;
                // For grouped rules this becomes the product of the account count and the member
                // count of every non-obo user-defined dimension. With two accounts and three
                // members in one dimension it is 6; if the rule holds exactly six dimension rows
                // the cross-group cells are left blank, otherwise each row is written out.
                int descartes = 1;
                if (ruleControl.getDynamicObject("group") != null) {
                    row.add(ruleControl.getDynamicObject("group").getString("groupname"));
                    isGroup = true;
                } else {
                    row.add("");
                }

                // 当控制方式科目为空时，可能是无用数据，无需导出
                DynamicObjectCollection accounts = ruleControl.getDynamicObjectCollection("accounts");
                // Skipping here drops the partly built row, since row is rebuilt for each rule,
                // and does not advance the sheet row counter.
                if (accounts.isEmpty()) continue;
                // Grouped rules export two cells from this collection: non-obo group dimensions
                // and obo dimensions, each as name#number pairs joined by commas in hash-set
                // order. Ungrouped rules write two blanks so the later columns stay aligned.
                DynamicObjectCollection groupDims = ruleControl.getDynamicObjectCollection(GROUP_DIMS);
                /*
                 * 分组维度
                 */
                if (isGroup) {
                    // 获取所有分组维度成员
                    Set<String> groupDimSet = groupDims.stream()
                            .filter(e -> !e.getBoolean("isobodim") && e.getDynamicObject("groupdim") != null)
                            .map(e -> e.getDynamicObject("groupdim").getString("name") + "#" + e.getDynamicObject("groupdim").getString("number"))
                            .collect(Collectors.toSet());

                    if (CollectionUtils.isNotEmpty(groupDimSet)) {
                        String groupDimStr = String.join(",", groupDimSet);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(groupDimStr)) {
                            row.add(groupDimStr);
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                    // 获取所有逐一成员维度
                    Set<String> oboDimSet = groupDims.stream()
                            .filter(e -> e.getBoolean("isobodim") && e.getDynamicObject("groupdim") != null)
                            .map(e -> e.getDynamicObject("groupdim").getString("name") + "#" + e.getDynamicObject("groupdim").getString("number"))
                            .collect(Collectors.toSet());

                    if (CollectionUtils.isNotEmpty(oboDimSet)) {
                        String oboDimStr = String.join(",", oboDimSet);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(oboDimStr)) {
                            row.add(oboDimStr);
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                    row.add("");
                }

                /*
                 * 控制科目名称+科目编码
                 */
                // 获取所有科目编码
                Set<String> accountNumberSet = accounts.stream()
                        .filter(k -> k.get("account") != null)
                        .map(e -> e.getDynamicObject("account").getString("number"))
                        .collect(Collectors.toSet());
                // Account names are looked up in the model cache by number in the account
                // dimension, with no view; an empty number set writes a blank name cell.
                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    // 查成员名称
                    List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Account.getNumber(), null, accountNumberSet);
                    List<String> memberNames = members.stream().map(Member::getName).collect(Collectors.toList());
                    String accountNameStr = String.join(",", memberNames);
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(accountNameStr)) {
                        row.add(accountNameStr);
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }
                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    // Only grouped rules feed the account count into the combination product.
                    if (isGroup) descartes = descartes * accountNumberSet.size();
                    String accountNumberStr = String.join(",", accountNumberSet);
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(accountNumberStr)) {
                        row.add(accountNumberStr);
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }

                /*
                 * 自定义维度数据，列名称、编码
                 */
                Map<Integer, Long> userDefinedDimIdIndexMap = new HashMap<>(16);
                int userDefinedDimNum;
                // Builds the column-index to dimension-id map that decides how many user-defined
                // cell pairs each row gets. BGMD and BG models take the control dimensions of the
                // business model; other models take the model's user-defined dimension list. Index
                // 0 corresponds to field userdefined1 on the dimension rows.
                if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
                    List<Dimension> businessModelList = BgControlRuleUtils.getBusinessModelList(modelId, bussModelId);
                    userDefinedDimNum = businessModelList.size();
                    for (int i1 = 0; i1 < businessModelList.size(); i1++) {
                        userDefinedDimIdIndexMap.put(i1, businessModelList.get(i1).getId());
                    }
                } else {
                    List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
                    userDefinedDimNum = userDefineDimensionList.size();
                    for (int i1 = 0; i1 < userDefineDimensionList.size(); i1++) {
                        userDefinedDimIdIndexMap.put(i1, userDefineDimensionList.get(i1).getLong("id"));
                    }
                }

                // Ids of the dimensions flagged as obo among the rule's group dimensions, and the
                // obo range rows grouped by dimension id; the per-dimension loop below uses both.
                List<Long> oboDims =
                        groupDims.stream()
                                .filter(e -> e.getBoolean("isobodim") && e.getDynamicObject("groupdim") != null)
                                .map(e -> e.getDynamicObject("groupdim").getLong("id"))
                                .collect(Collectors.toList());
                DynamicObjectCollection oboMemRanges = ruleControl.getDynamicObjectCollection(OBO_MEMRANGES);
                Map<Long, List<DynamicObject>> grpOboMemberRangeMap =
                        oboMemRanges.stream()
                                .filter(e -> e.getDynamicObject("obodim") != null)
                                .collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));
                DynamicObjectCollection dimentions = ruleControl.getDynamicObjectCollection("dimentions");
                for (int j = 0; j < userDefinedDimNum; j++) {
                    Long dimId = userDefinedDimIdIndexMap.get(j);
                    // For a grouped rule whose dimension at this column is an obo dimension with
                    // range rows, the cells hold member name#range name and member number#range
                    // value. Otherwise they list the distinct members stored in field
                    // userdefined(j+1) of the dimension rows, so column 0 reads userdefined1.
                    if (isGroup
                            && IDUtils.isNotEmptyLong(dimId)
                            && oboDims.contains(dimId)
                            && CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(dimId))) {
                        List<DynamicObject> oboMembers = grpOboMemberRangeMap.get(dimId);

                        // 获取逐一成员维度的名称#范围
                        Set<String> oboMemberNameSet =
                                oboMembers.stream()
                                        .filter(e -> e.getDynamicObject("obomember") != null)
                                        .map(e -> e.getDynamicObject("obomember").getString("name") + "#" + RangeEnum.getRangeByVal(Integer.parseInt(e.getString("memrange"))).getName())
                                        .collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(oboMemberNameSet)) {
                            String oboDimNameStr = String.join(",", oboMemberNameSet);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(oboDimNameStr)) {
                                row.add(oboDimNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        // 获取逐一成员维度的编码#范围
                        Set<String> oboMemberNumberSet =
                                oboMembers.stream()
                                        .filter(e -> e.getDynamicObject("obomember") != null)
                                        .map(e -> e.getDynamicObject("obomember").getString("number") + "#" + RangeEnum.getRangeByVal(Integer.parseInt(e.getString("memrange"))).getValue())
                                        .collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(oboMemberNumberSet)) {
                            String oboDimNumberStr = String.join(",", oboMemberNumberSet);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(oboDimNumberStr)) {
                                row.add(oboDimNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    } else {
                        int num = j + 1;
                        Set<DynamicObject> userDefinedNumberSet = dimentions.stream()
                                .filter(e -> e.getDynamicObject("userdefined" + num) != null)
                                .map(e -> e.getDynamicObject("userdefined" + num))
                                .collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                            List<String> memberNames = userDefinedNumberSet.stream().map(k -> k.getString("name")).collect(Collectors.toList());
                            String userDefinedNameStr = String.join(",", memberNames);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNameStr)) {
                                row.add(userDefinedNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                            // Only non-obo dimensions of grouped rules enter the combination
                            // product.
                            if (isGroup) descartes = descartes * userDefinedNumberSet.size();
                            String userDefinedNumberStr = userDefinedNumberSet.stream().map(k -> k.getString("number")).collect(Collectors.joining(","));
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNumberStr)) {
                                row.add(userDefinedNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    }
                }

                /*
                 * 期间分类+控制规则+控制系数
                 */
                // 导出枚举名称
                String periodclassifyIndex = ruleControl.getString("periodclassify");
                // Period class and control type are stored as index strings and exported as their
                // enum names; an index with no matching enum gives a blank cell.
                RulePeriodClassifyEnum rulePeriodClassifyEnum = RulePeriodClassifyEnum.valueOfIndex(periodclassifyIndex);
                if (rulePeriodClassifyEnum != null) {
                    row.add(rulePeriodClassifyEnum.getName());
                } else {
                    row.add("");
                }
                // 控制规则
                String controltypeIndex = ruleControl.getString("controltype");
                RuleControlTypeEnum ruleControlTypeEnum = RuleControlTypeEnum.valueOfIndex(controltypeIndex);
                if (ruleControlTypeEnum != null) {
                    row.add(ruleControlTypeEnum.getName());
                } else {
                    row.add("");
                }

                // 控制系数
                BigDecimal coefficient = ruleControl.getBigDecimal("coefficient");
                // 保留两位小数
                coefficient = coefficient.setScale(2, RoundingMode.HALF_UP);
                // The coefficient was rounded half-up to two decimals above, so 0.8 exports as
                // 0.80 and 1.005 as 1.01.
                row.add(coefficient.toString());

                // The beyond flag is exported as a localized yes or no.
                if (ruleControl.getBoolean("isbeyond")) {
                    row.add(ResManager.loadKDString("是", "RuleControlListPlugin_60", "epm-eb-formplugin", new Object[0]));
                } else {
                    row.add(ResManager.loadKDString("否", "RuleControlListPlugin_59", "epm-eb-formplugin", new Object[0]));
                }

                /*
                 * 控制组织的编码、名称，属性的编码、名称
                 */
                long mainid = ruleControl.getLong("id");
                // Orgs allotted to this rule fill four cells: numbers and names of entries whose
                // type is not property, then numbers and names of property entries, each joined by
                // commas.
                List<OrgMemberDto> orgMembers = ControlRuleHelper.getOrgList(new QFilter[]{new QFilter("controlrulemainid", "=", mainid)});
                row.add(orgMembers.stream().filter(k -> !"property".equals(k.getType()))
                        .map(OrgMemberDto::getNumber)
                        .collect(Collectors.joining(",")));
                row.add(orgMembers.stream().filter(k -> !"property".equals(k.getType()))
                        .map(OrgMemberDto::getName)
                        .collect(Collectors.joining(",")));
                row.add(orgMembers.stream().filter(k -> "property".equals(k.getType()))
                        .map(OrgMemberDto::getNumber)
                        .collect(Collectors.joining(",")));
                row.add(orgMembers.stream().filter(k -> "property".equals(k.getType()))
                        .map(OrgMemberDto::getName)
                        .collect(Collectors.joining(",")));

                /*
                 * 交叉分组名称+交叉分组编码
                 */
                if (isGroup) {
                    // Cross-group cells are written only when the rule has dimension rows and
                    // their count differs from the combination product. Each row becomes
                    // account#member#member in dimension order, so account A with members X and Y
                    // gives A#X#Y, and rows are joined by commas.
                    if (dimentions.size() > 0 && dimentions.size() != descartes) {
                        // 获取交叉规则名称和编码，每行用“,”隔开
                        List<String> groupByGroupNameList = new ArrayList<>(16);
                        List<String> groupByGroupNumberList = new ArrayList<>(16);
                        for (DynamicObject dimention : dimentions) {
                            List<String> groupDimNameList = new ArrayList<>(16);
                            List<String> groupDimNumberList = new ArrayList<>(16);
                            // 判空，用判断是否有数据
                            if (dimention.getDynamicObject("groupaccount") == null) {
                                // The first row without a group account stops the loop; rows
                                // collected before it are still exported.
                                break;
                            }
                            groupDimNameList.add(dimention.getDynamicObject("groupaccount").getString("name"));
                            groupDimNumberList.add(dimention.getDynamicObject("groupaccount").getString("number"));
                            for (int i1 = 0; i1 < userDefinedDimNum; i1++) {
                                // userdefined 从 1 开始
                                int j1 = i1 + 1;
                                if (dimention.getDynamicObject("userdefined" + j1) != null) {
                                    groupDimNameList.add(dimention.getDynamicObject("userdefined" + j1).getString("name"));
                                    groupDimNumberList.add(dimention.getDynamicObject("userdefined" + j1).getString("number"));
                                }
                            }
                            groupByGroupNameList.add(String.join("#", groupDimNameList));
                            groupByGroupNumberList.add(String.join("#", groupDimNumberList));
                        }

                        if (CollectionUtils.isNotEmpty(groupByGroupNameList)) {
                            String groupByGroupNameStr = String.join(",", groupByGroupNameList);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(groupByGroupNameStr)) {
                                row.add(groupByGroupNameStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                        if (CollectionUtils.isNotEmpty(groupByGroupNumberList)) {
                            String groupByGroupNumberStr = String.join(",", groupByGroupNumberList);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(groupByGroupNumberStr)) {
                                row.add(groupByGroupNumberStr);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                        row.add("");
                    }
                } else {
                    row.add("");
                    row.add("");
                }

                // 控制说明
                if (org.apache.commons.lang.StringUtils.isNotEmpty(ruleControl.getString("illustrate"))) {
                    row.add(ruleControl.getString("illustrate"));
                } else {
                    row.add("");
                }
                // 控制说明所在excel列坐标，在后面需要判断列，所以记录下位置
                int illustrateColumn = row.size() - 1;

                // 生效日期
                Date effectiveDate = ruleControl.getDate("effectivedate");
                // Effective and invalid dates are written as year/month/day text; a missing date
                // gives a blank cell.
                if (effectiveDate != null) {
                    String effectiveDateStr = DateTimeUtils.format(effectiveDate, "yyyy/MM/dd");
                    row.add(effectiveDateStr);
                } else {
                    row.add("");
                }
                // 失效日期
                Date invalidDate = ruleControl.getDate("invaliddate");
                if (invalidDate != null) {
                    String invalidDateStr = DateTimeUtils.format(invalidDate, "yyyy/MM/dd");
                    row.add(invalidDateStr);
                } else {
                    row.add("");
                }
                // 开始创建行，数据从第5行开始
                XSSFRow xssfRow = xssfSheet.createRow(4 + i);

                // Every value added to row is a String, so the cast when setting the cell holds;
                // the coefficient and dates are written as text too.
                for (int j = 0; j < row.size(); j++) {
                    // 创建单元格
                    XSSFCell cell = xssfRow.createCell(j);
                    // 编码和说明单元格设为文本格式，避免出现科学计数
                    if (j == 0 || j == illustrateColumn) {
                        // illustrateColumn was taken right after the note cell was added, so its
                        // position moves with the number of user-defined columns of the model.
                        cell.setCellStyle(textCellStyle);
                    }
                    // 设置数据
                    cell.setCellValue((String) row.get(j));
                }
                i++;
            }
        } catch (IllegalArgumentException e) {
            // Errors such as POI rejecting cell text longer than the format allows arrive as
            // IllegalArgumentException and are reported as data too long to export.
            throw new KDBizException(ResManager.loadKDString("导出的数据字符长度过长", "RuleControlListPlugin_61", "epm-eb-formplugin", new Object[0]));
        }
        try {
            // Writes the workbook under a localized file name and returns its download path; IO
            // failures become a system error, and the workbook is closed after writing with close
            // errors ignored.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("控制方式设置-导出数据", "RuleControlListPlugin_44", "epm-eb-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        } finally {
            try {
                workBook.close();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * @description: 打开科目白名单设置列表
     */
    private void openpage() {
        // Opens the whitelist list as a main tab page. If a child view is found under the
        // parameter's page id it is activated and its actions are sent; otherwise the list opens
        // with page id formId_pageId of this view. The operation log is written either way.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_whitelist");
        formShowParameter.setCaption(ResManager.loadKDString("科目白名单设置列表", "RuleControlListPlugin_36", "epm-eb-formplugin", new Object[0]));

        // 集成环境需要设置为主窗口tab页
        XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());

        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        formShowParameter.setPageId(formShowParameter.getFormId() + "_" + this.getView().getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                "白名单设置", "RuleControlListPlugin_76", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "白名单设置成功。", "RuleControlListPlugin_77", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                "setwhite", "setwhite", opNameBridge, opDescBridge, null);
    }

    /**
     * @description: 刷新列表，取消之前选择的行
     */
    private void reFreshBillList() {
        // Clears the selection and reloads the list with its current filter; unlike
        // reflushBillList it neither rebuilds the filter nor changes the business-model F7's
        // visibility.
        BillList billList = this.getControl(BILLLISTKEY);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 获取当前选择模型id
     *
     * @return 当前选择模型id
     */
    public Long getModelId() {

        // 0 stands for no model; bardefault, showRuleAddForm and showAddGroupRuleForm test for it
        // before opening forms.
        DynamicObject model = getSelModel();
        if (model != null)
            return model.getLong("id");
        return 0L;
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    /**
     * 该方法在基础资料F7打开之前触发，开发者可以对F7控件进行过滤、赋值、阻断操作。
     *
     * @param e
     * @description: 体系及业务模型F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // For the model field the shared model filter is applied. For the business-model field the
        // change flag is set and the picker is limited to business models of the current model,
        // appended to whatever filters the control already carries.
        String key = e.getProperty().getName();
        if (MODEL_KEY.equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if (BUSSMODEL.equals(key)) {
            this.getPageCache().put(CACHE_ISF7_BUSSMODEL_CHANGE, STR_TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSSMODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Only asks for confirmation; the callback id deleterow brings the answer to confirmCallBack,
     * which runs bardelete.
     */
    private void showDeleteConfim() {
        BillList billList = this.getControl(BILLLISTKEY);
        ListSelectedRowCollection selectedRow = billList.getSelectedRows();
        if (selectedRow == null || selectedRow.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 增加弹出确认删除的框,防止误删除
        String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "RuleControlListPlugin_1", "epm-eb-formplugin",
                new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleterow", this));

    }

    /**
     * Editing needs exactly one selected row, otherwise a business exception is raised. Grouped
     * rules open the group edit form as a main tab with the addGroupRule callback; ungrouped rules
     * open the single edit dialog modally with addrule. Both receive the dimension-id map that
     * createListColumns cached under USER_DEFINED_DIM_IDS.
     */
    private void showRuleEditForm() {
        BillList bill = this.getControl(BILLLISTKEY);
        ListSelectedRowCollection rows = bill.getSelectedRows();
        if (rows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一行记录进行修改。", "RuleControlListPlugin_37", "epm-eb-formplugin",
                    new Object[0]));
        }
        // 查询要修改的信息
        if (rows != null && !rows.isEmpty()) {
            // 获取主表id
            QFilter mainid = new QFilter("id", "=", IDUtils.toLong(rows.get(0).getPrimaryKeyValue()));
            // Only id and group id are read; a group id above 0 marks a grouped rule.
            DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id,group.id",
                    new QFilter[]{mainid});
            // 如果群组id不为0
            if (obj.getLong("group.id") > 0) {
                // 非0则用新增群组页面
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_controlrulegroupaddnew");
                Map<String, Object> params = new HashMap<>(16);
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                String modelCode = model.getString("showNumber");
                params.put("model", String.valueOf(getModelId()));
                params.put("bussmodel", String.valueOf(getBussModelId()));
                params.put("KEY_MODEL_ID", String.valueOf(getModelId()));
                params.put("modelCode", modelCode);
                params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
                params.put("pageState", "editGroup");
                params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
                formShowParameter.setCustomParams(params);
                formShowParameter.setCaption(ResManager.loadKDString("控制方式分组修改", "RuleControlListPlugin_4", "epm-eb-formplugin", new Object[0]));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
                XKMerge.setMainNewTabPage(getView(), formShowParameter, this.getBizAppId());
                this.getView().showForm(formShowParameter);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_addbgcontrolrule");
                Map<String, Object> params = new HashMap<>(16);
                long modelId = getModelId();
                params.put("model", String.valueOf(modelId));
                params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
                params.put("pageState", "edit");
                params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
                formShowParameter.setCustomParams(params);
                formShowParameter.setCaption(ResManager.loadKDString("控制方式修改", "RuleControlListPlugin_5", "epm-eb-formplugin", new Object[0]));
                CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
                formShowParameter.setCloseCallBack(closeCallBack);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                    "修改", "RuleControlListPlugin_86", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                    "修改成功", "RuleControlListPlugin_16", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    "baredit", "baredit", opNameBridge, opDescBridge, null);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Prepares org allotment for the selected rules. For a single rule its current orgs are cached
     * as checkedOrgs and their ids as oldAllotedOrgIds; otherwise oldAllotedOrgIds is set to null.
     * The selected rules are then checked against each other, and any account they share with the
     * same member combination blocks the allotment with a tip naming those accounts. Only when
     * none is found are the selected ids cached for doOrgAllotForm and the AllotOrg form opened
     * with this plugin.
     */
    private void showOrgAllotForm() {
        BillList billList = this.getControl(BILLLISTKEY);
        List<String> allotedOrgIds = new ArrayList<>(16);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedIds = new ArrayList<>(16);
        for (ListSelectedRow row : selectedRows) {
            // Primary keys are cast to Long, so the selection must hold long ids.
            selectedIds.add((Long) row.getPrimaryKeyValue());
        }
        this.getPageCache().put("oldAllotedOrgIds", null);
        if (selectedRows.size() == 1) {
            Long mainid = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // 只选一行时缓存已分配的组织
            QFilter qEntryId = new QFilter("controlrulemainid", "=", mainid);
            List<OrgMemberDto> orgRange = ControlRuleHelper.getOrgList(new QFilter[]{qEntryId});
            this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(orgRange));
            allotedOrgIds = orgRange.stream().map(allotOrg -> String.valueOf(allotOrg.getId())).collect(Collectors.toList());
            this.getPageCache().put("oldAllotedOrgIds", ObjectSerialUtil.toByteSerialized(allotedOrgIds));
        }
        // Control dimensions by position for the current model and business model, used to build
        // the comparison objects below.
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(this.getModelId(), this.getBussModelId());
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        DynamicObject[] mainObjs = BusinessDataServiceHelper.load(selectedIds.toArray(), dy.getDataEntityType());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        // 校验所选控制方式之间是否存在相同科目和自定义维度的成员组合
        Dimension account = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        Long accountId = account.getId();
        List<ControlRuleAllotOrgPojo> rules = ControlRuleHelper.getControlRuleAllotOrgPojos(mainObjs, controlDimMap, accountId, modelCache, this.getBussModelId());

        Set<Long> repeats = checkSameMemberCompose(rules, accountId);
        if (!repeats.isEmpty()) {
            // Account ids the model cache cannot resolve are left out of the message; the rest are
            // shown by name, joined by commas.
            String tip = repeats.stream()
                    .filter(k -> modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, k) != null)
                    .map(k -> modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, k).getName())
                    .collect(Collectors.joining(","));

            this.getView()
                    .showTipNotification(
                            ResManager.loadResFormat(
                                    "分配组织的控制方式中包含相同科目和自定义维度的成员组合，不允许分配相同组织。科目：%1", "", "", tip)
                    );
            return;
        }
        // Stored as strings; doOrgAllotForm reads this entry back after the picker returns.
        this.getPageCache().put("selectedEntryRowIds", ObjectSerialUtil.toByteSerialized(IDUtils.toStrings(selectedIds)));
        showOrgAllotForm(this);
    }
    /**
     * Compares every pair of rules once, so three rules give pairs 0-1, 0-2 and 1-2, and returns
     * the accounts on which some pair overlaps. An account counts when both rules contain it,
     * their user-defined dimension compositions are equal, and checkControlRuleSameMembers, given
     * the dimension with the most non-obo members, returns true. Account ids come from a rule's
     * obo index when it has one for the account dimension, else from its non-obo members.
     */
    private Set<Long> checkSameMemberCompose(List<ControlRuleAllotOrgPojo> rules, Long accountId) {
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(this.getModelId(), this.getBussModelId());
        int length = rules.size();
        Set<Long> repeatAccounts = new HashSet<>();
        for (int i = 0; i < length; i++) {
            ControlRuleAllotOrgPojo rule1 = rules.get(i);

            for (int j = i + 1; j < length; j++) {
                ControlRuleAllotOrgPojo rule2 = rules.get(j);

                Map<Long, Map<Long, Set<Integer>>> ruleDimMembersIndexMap = rule1.getOblIndex();
                Map<Long, Map<Long, Set<Integer>>> oldRuleDimMembersIndexMap = rule2.getOblIndex();
                Map<Long, Set<Integer>> accountMembersIndexMap = ruleDimMembersIndexMap.get(accountId);
                Map<Long, Set<Integer>> oldAccountMembersIndexMap = oldRuleDimMembersIndexMap.get(accountId);

                // 非逐一成员数量最多的控制维度
                Long maxCountControlDimId = rule1.getMaxCountNoOblDimId();
                // rule2's dimension is used only when its non-obo count is strictly larger; ties
                // keep rule1's.
                if (rule2.getMaxNoOblDimCount().compareTo(rule1.getMaxNoOblDimCount()) > 0) {
                    maxCountControlDimId = rule2.getMaxCountNoOblDimId();
                }
                // 该维度涉及到的成员
                Map<Long, Set<Integer>> maxUserDefineMembersIndexMap = ruleDimMembersIndexMap.get(maxCountControlDimId);
                Map<Long, Set<Integer>> oldMaxUserDefineMembersIndexMap = oldRuleDimMembersIndexMap.get(maxCountControlDimId);

                // These lists and index sets are created once per pair and shared by all account
                // checks of that pair rather than reset per account.
                List<Long[]> retainRuleMembers = new ArrayList<>(16);
                List<Long[]> oldRetainRuleMembers = new ArrayList<>(16);

                Set<Integer> accountIndexSet = new HashSet<>(16);
                Set<Integer> oldAccountIndexSet = new HashSet<>(16);

                // 科目没有逐一成员配置时，取非逐一成员中的科目
                Set<Long> accountIds = accountMembersIndexMap == null ? rule1.getNoOblMembers().get(accountId) : accountMembersIndexMap.keySet();
                Set<Long> oldAccountIds = oldAccountMembersIndexMap == null ? rule2.getNoOblMembers().get(accountId) : oldAccountMembersIndexMap.keySet();
                boolean hasOver = false;
                // Walks the smaller account set and tests membership in the other, which yields
                // the shared accounts with fewer iterations; equal sizes take the second branch.
                // Both branches run the same check with the roles of the sets swapped.
                if (accountIds.size() < oldAccountIds.size()) {
                    for (Long accountMemberId : accountIds) {
                        hasOver = false;
                        Set<Integer> accountMemberIndexSet = getMemberIndexSet(accountMembersIndexMap, accountMemberId);
                        Set<Integer> oldAccountMemberIndexSet = getMemberIndexSet(oldAccountMembersIndexMap, accountMemberId);
                        if (oldAccountIds.contains(accountMemberId)
                                && rule1.getUserDefineDimCompose().equals(rule2.getUserDefineDimCompose())) {
                            hasOver = checkControlRuleSameMembers(controlDimMap, maxCountControlDimId, maxUserDefineMembersIndexMap, oldMaxUserDefineMembersIndexMap, rule1, rule2, retainRuleMembers, oldRetainRuleMembers, accountIndexSet, oldAccountIndexSet, accountMemberIndexSet, oldAccountMemberIndexSet);
                        }
                        if (hasOver) {
                            repeatAccounts.add(accountMemberId);
                        }
                    }
                } else {
                    for (Long accountMemberId : oldAccountIds) {
                        hasOver = false;
                        Set<Integer> accountMemberIndexSet = getMemberIndexSet(accountMembersIndexMap, accountMemberId);
                        Set<Integer> oldAccountMemberIndexSet = getMemberIndexSet(oldAccountMembersIndexMap, accountMemberId);
                        if (accountIds.contains(accountMemberId)
                                && rule1.getUserDefineDimCompose().equals(rule2.getUserDefineDimCompose())) {
                            hasOver = checkControlRuleSameMembers(controlDimMap, maxCountControlDimId, maxUserDefineMembersIndexMap, oldMaxUserDefineMembersIndexMap, rule1, rule2, retainRuleMembers, oldRetainRuleMembers, accountIndexSet, oldAccountIndexSet, accountMemberIndexSet, oldAccountMemberIndexSet);
                        }
                        if (hasOver) {
                            repeatAccounts.add(accountMemberId);
                        }
                    }
                }
            }
        }
        return repeatAccounts;
    }
    /**
     * Opens the default-rule dialog for the current model. An existing default rule is opened for
     * editing by its id. A default row whose id reads 0 is deleted first and a new rule started,
     * but if the delete does not remove exactly one row an error is shown and no dialog opens.
     * Without a default rule the dialog starts new.
     */
    private void bardefault() {
        Long modelId = getModelId();
        if (modelId == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择体系", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        QFilter qModel = new QFilter("model", "=", modelId);
        // Default rules carry isdefault '1'; the list filter in getQfilter shows only '0' rows, so
        // default rules never appear as list rows and are handled here.
        QFilter qDefault = new QFilter("isdefault", "=", '1');
        // 判断是不是有了默认值，如果有了默认值，不需要新增，且带入当前的自定义的id
        DynamicObject dy = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id",
                new QFilter[]{qModel, qDefault});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_adddefaultrule");
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", String.valueOf(modelId));
        formShowParameter.setCaption(ResManager.loadKDString("缺省控制方式", "RuleControlListPlugin_8", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setDefault");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (dy != null) {
            String pkid = dy.getString("id");
            if (pkid.equals("0")) {
                // The delete count is logged before it is checked.
                int num = DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter[]{qModel, qDefault});
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                        "删除", "RuleControlListPlugin_9", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                        "删除%1$s张单据成功。", "RuleControlListPlugin_10", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        "bardefault", "bardefault", opNameBridge, opDescBridge, new String[]{String.valueOf(num)});
                if (num != 1) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("旧缺省设置数据读取出错。", "RuleControlListPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                params.put("pageState", "new");
            } else {
                params.put("pkid", pkid);
                params.put("pageState", "edit");
            }
        } else {
            params.put("pageState", "new");
        }
        formShowParameter.setCustomParams(params);
        getView().showForm(formShowParameter);
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                "缺省设置", "RuleControlListPlugin_78", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "缺省设置成功", "RuleControlListPlugin_79", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                "bardefault", "bardefault", opNameBridge, opDescBridge, null);
    }

    /**
     * @description: 删除选中的控制方式及其分组、分配组织
     */
    private void bardelete() {
        // Deletes the selected rules with their groups and allotted-org rows inside one
        // transaction. Any failure marks rollback, logs the message and rethrows it as a business
        // exception, so the list refresh at the end runs only after a successful delete.
        try (TXHandle th = TX.required()) {
            try {
                BillList billList = this.getControl(BILLLISTKEY);
                ListSelectedRowCollection selectedRow = billList.getSelectedRows();
                // 去重容器
                Set<Object> mainIds = new HashSet<>(16);

                // Duplicate keys collapse in the set before the queries run.
                for (ListSelectedRow row : selectedRow) {
                    mainIds.add(row.getPrimaryKeyValue());
                }
                List<Long> groupIds = new ArrayList<>(16);
                List<String> delList = new ArrayList<>(mainIds.size());
                // 查询出交叉分组组别ID, 以及码值
                DynamicObjectCollection entityInGroup = QueryServiceHelper.query("eb_bgcontrolrulemain",
                        "id,group.id,group.groupname,group.groupseq", new QFilter[]{new QFilter("id", "in", mainIds)});
                StringBuilder stringBuilder = new StringBuilder();
                for (DynamicObject doc : entityInGroup) {
                    // 组别ID
                    if (!groupIds.contains(doc.get("group.id")) && doc.getInt("group.id") != 0) {
                        // The first rule met from each group adds the group id and a log entry of
                        // group name and sequence, so group G with sequence 2 gives G(2); later
                        // rules of the same group and ungrouped rules add their own id instead.
                        groupIds.add(doc.getLong("group.id"));
                        stringBuilder.setLength(0);
                        delList.add(stringBuilder.append(doc.getString("group.groupname"))
                                                 .append("(")
                                                 .append(doc.getInt("group.groupseq"))
                                                 .append(")")
                                                 .toString());
                    } else {
                        delList.add(String.valueOf(doc.getLong("id")));
                    }
                }
                // 删除分组规则
                if (!groupIds.isEmpty()) {
                    // Group rows are deleted by the collected group ids, then the rules and their
                    // allotted orgs by the selected ids.
                    DeleteServiceHelper.delete("eb_bgcontrolrulegroup",
                            new QFilter[]{new QFilter("id", "in", groupIds.toArray())});
                }
                // 删除控制方式
                DeleteServiceHelper.delete("eb_bgcontrolrulemain",
                        new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(mainIds.toArray()))});
                DeleteServiceHelper.delete("eb_ocntrolrule_allotorg",
                        new QFilter[]{new QFilter("controlrulemainid", "in", IDUtils.toLongs(mainIds.toArray()))});

                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功", "RuleControlListPlugin_12", "epm-eb-formplugin", new Object[0]));
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                        "删除", "RuleControlListPlugin_9", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                        "编号：“%1$s”，删除成功。", "RuleControlListPlugin_87", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        "deleterow", "deleterow", opNameBridge, opDescBridge,
                        new String[]{org.apache.commons.lang.StringUtils.join(delList, ",")});
            } catch (Exception e) {
                th.markRollback();
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        reflushBillList();
    }

    /**
     * @description: 单据中上下箭头的点击事件, 定位到搜索结果的上一条或者下一条
     */
    private void getUpOrDown(String[] btn, String key, BillList billList) {
        // Moves a cursor through the row positions found by Search and selects the row at the new
        // position. With matches at rows 2, 5 and 9 and the cursor at 1, down moves to 2 and
        // selects row 9; a second down shows the last-item tip, as up at position 0 shows the
        // first-item tip.
        String indexListStr = this.getPageCache().get("indexList");
        if (org.apache.commons.lang.StringUtils.isEmpty(indexListStr)) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Integer> indexList = (List<Integer>) SerializationUtils.deSerializeFromBase64(indexListStr);
        if (null == indexList || indexList.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Search writes rowCount as 0 whenever it stores a non-empty list, so the entry is present
        // by the time this line runs.
        int rowCount = Integer.parseInt(this.getPageCache().get("rowCount"));
        if (btn[0].equals(key)) {
            if (0 == rowCount) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前是第一条数据。", "RuleControlListPlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
            rowCount--;
        } else {
            if (indexList.size() - 1 == rowCount) {
                getView().showTipNotification(ResManager.loadKDString("当前是最后一条数据。", "RuleControlListPlugin_15",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            rowCount++;
        }
        this.getPageCache().put("rowCount", String.valueOf(rowCount));
        Integer integer = indexList.get(rowCount);
        billList.selectRows(integer);
    }

    /**
     * Routes child-form results by action id: the add and edit dialogs refresh the list and can
     * reopen themselves on newAgain, the org picker starts the allotment job, a successful import
     * refreshes and logs, and both job callbacks go to ViewPluginTaskHelper. The default-rule
     * dialog needs nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("addGroupRule".equals(actionId)) {
            reflushBillList();
            Object backData = evt.getReturnData();
            if (backData != null && backData.equals("newAgain")) {
                showAddGroupRuleForm();
            }
        } else if ("addrule".equals(actionId)) {
            reflushBillList();
            Object backData = evt.getReturnData();
            log1.info("closedCallBack-newAgain=" + backData);
            if ("newAgain".equals(backData)) {
                showRuleAddForm();
            }
            // editSuccess and addSuccess only choose the message; the list was already refreshed
            // above.
            if ("editSuccess".equals(backData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("修改成功", "RuleControlListPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
            if ("addSuccess".equals(backData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("新增成功", "RuleControlListPlugin_17", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("orgSelect".equals(actionId)) {
            orgAllotTask(evt);
        } else if ("setDefault".equals(actionId)) {
            // 缺省设置关闭后无需处理
        } else if ("importPage".equals(actionId)) {
            if (evt.getReturnData() != null && evt.getReturnData().equals("success")) {
                reflushBillList();
                this
                        .getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("导入成功", "RuleControlListPlugin_40", "epm-eb-formplugin",
                                        new Object[0]));
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                        "导入", "RuleControlListPlugin_80", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                        "导入成功", "RuleControlListPlugin_81", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        "importPage", "importPage", opNameBridge, opDescBridge, null);
            }
        } else if ("ruleControlExport".equals(actionId) || "ruleControlOrgAllot".equals(actionId)) {
            ViewPluginTaskHelper.callBack(evt.getReturnData(), this.getView());
        }

    }

    /**
     * Starts org allotment as a real-time job; nothing happens when the picker returned no data.
     * The returned collection and the page parameter are serialized into the job's custom
     * parameters, and the job's close comes back as ruleControlOrgAllot.
     */
    private void orgAllotTask(ClosedCallBackEvent evt) {
        if (evt == null || evt.getReturnData() == null) {
            return;
        }
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();

        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder
                .setCanStop(false)
                .setShowClose(false)
                .setCanBackground(false)
                //标题
                .setJobTitle(ResManager.loadKDString("控制方式分配组织", "RuleControlListPlugin_91", "epm-eb-formplugin", new Object[0]))
                //业务需要实现
                .setTaskClassName(RuleControlOrgAllotTask.class.getName())
                .addCustomParams("viewPluginTaskParam",
                        SerializationUtils
                                .serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                .addCustomParams("returnData", SerializationUtils.serializeToBase64(returnData))
                .showForm(this.getView(), new CloseCallBack(this, "ruleControlOrgAllot"));


    }

    /**
     * Applies the picked orgs to the rules cached by showOrgAllotForm. The picks are cached as
     * checkedOrgs, the selected rules are loaded and checked by valideBeforeSave, and an exception
     * or any returned message stops the allotment with a failure log. Otherwise the rules are
     * reloaded, passed to setOrg and saved in one transaction; a save failure rolls back and shows
     * the trace id, and success is notified, logged and followed by a list refresh.
     */
    public void doOrgAllotForm(DynamicObjectCollection returnData) {

        if (returnData == null) {
            return;
        }
        List<OrgMemberDto> chooseOrg =
                returnData.stream().map(k -> new OrgMemberDto(k)).collect(Collectors.toList());
        // 缓存所选组织
        this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(chooseOrg));
        // Ids cached as strings by showOrgAllotForm are read back as longs, so that method must
        // have run on this page first.
        List<Long> selectedRowIds = IDUtils.$toLongs(ObjectSerialUtil.deSerializedBytes(
                this.getPageCache().get("selectedEntryRowIds")));
        List<String> errorInfo = new ArrayList<>(16);
        List<String> selRows = IDUtils.toStrings(selectedRowIds);
        // 保存前校验
        try {
            // 获取主表实体数据
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
            DynamicObject[] choosedObjs =
                    BusinessDataServiceHelper.load(selectedRowIds.toArray(), dy.getDataEntityType());
            // The validation copy is loaded separately from the copy saved below, so the saved
            // objects are read fresh inside the transaction.
            errorInfo = valideBeforeSave(choosedObjs);
        } catch (Exception e) {
            log.error("rulecontrollist_orgselect_error:", e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                    "分配组织", "RuleControlListPlugin_83", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                    "编号：“%1$s”，分配组织失败。", "RuleControlListPlugin_85", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    "orgSelect", "orgSelect", opNameBridge, opDescBridge,
                    selRows.toArray(new String[0]));
            this.getView().showErrorNotification(e.toString());
            return;
        }

        if (!errorInfo.isEmpty()) {// 如果有错误信息
            CommonServiceHelper.showErrorInfoForm(this.getView(), new ArrayList<>(errorInfo),
                    ResManager.loadKDString("控制方式分配组织失败。", "RuleControlListPlugin_65", "epm-eb-formplugin", new Object[0]));
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                    "分配组织", "RuleControlListPlugin_83", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                    "编号：“%1$s”，分配组织失败。", "RuleControlListPlugin_85", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    "orgSelect", "orgSelect", opNameBridge, opDescBridge,
                    selRows.toArray(new String[0]));
            return;
        }

        // 开启事务
        try (TXHandle tx = TX.required()) {
            try {
                // 获取选中行实体
                DynamicObject[] mainDynamics = BusinessDataServiceHelper.load(selectedRowIds.toArray(new Long[0]),
                        EntityMetadataCache.getDataEntityType("eb_bgcontrolrulemain"));
                for (DynamicObject mainDynamic : mainDynamics) {
                    setOrg(mainDynamic);
                }
                // All rules are saved in one call inside the transaction, so a failure on any of
                // them rolls back the whole allotment.
                SaveServiceHelper.save(mainDynamics);
            } catch (Exception e) {
                tx.markRollback();
                this.getView().showErrorNotification(
                        ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
                                RequestContext.get().getTraceId()));

                return;
            }
        }
        this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("分配成功", "RuleControlListPlugin_19", "epm-eb-formplugin", new Object[0]));
        // 日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                "分配组织", "RuleControlListPlugin_83", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "编号：“%1$s”，分配组织成功。", "RuleControlListPlugin_84", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                "orgSelect", "orgSelect", opNameBridge, opDescBridge,
                selRows.toArray(new String[0]));
        // 刷新界面
        reflushBillList();
    }

    /**
     * @description: 判断两段生效期间是否重叠，日期为空时取默认的起止日期
     */
    private boolean dateOverlap(String repeatStrDim, SimpleDateFormat sdf, Date newEffectiveDate, Date newInvalidDate,
                                Date oldEffectiveDate, Date oldInvalidDate) {
        // Decides whether two validity periods overlap. Each date is formatted and parsed back
        // with the given format to drop anything finer than it, and missing start or end dates are
        // replaced by fixed early and late bounds, so an open period reaches everything in that
        // direction. Bounds are inclusive: a period ending on the day another starts counts as
        // overlapping. A parse failure shows the error and returns false.
        try {
            newEffectiveDate = newEffectiveDate == null ? sdf.parse("1970-01-01")
                    : sdf.parse(sdf.format(newEffectiveDate));
            newInvalidDate = newInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(newInvalidDate));
            oldEffectiveDate = oldEffectiveDate == null ? sdf.parse("1970-01-01")
                    : sdf.parse(sdf.format(oldEffectiveDate));
            oldInvalidDate = oldInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(oldInvalidDate));
            return newEffectiveDate.compareTo(oldInvalidDate) <= 0
                    && oldEffectiveDate.compareTo(newInvalidDate) <= 0;
        } catch (ParseException e) {
            log.error(e.toString());
            this.getView().showErrorNotification(e.toString());
            return false;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        String column = event.getFieldName();
        String rowId = this.getPageCache().get("currentClickRowEntryKey");
        // Routes by the clicked column and the row key cached on row click. Besides showaccount
        // and showorgrange, a five-character name containing show, such as show3, opens that
        // dimension's detail with its fifth character, here 3, as the index.
        if ("showaccount".equals(column)) {// 点击科目字段
            showAccountsForm(rowId);
        } else if (column.length() == 5 && column.contains("show")) {// 点击自定义维度字段
            // 取列名第5位作为自定义维度位次
            showDimsForm(rowId, column.substring(4, 5));
        } else if ("showorgrange".equals(column)) {// 点击控制方式设置列表的控制部门列，弹出控制部门信息页面
            showOrgRangeInfoForm(rowId);
        }

    }

    /**
     * Collects the member ids behind one user-defined column of a rule and opens them in a modal
     * detail form. The column digit selects the dimension id through the same key map the list
     * uses. Members come from the rule's obo ranges when it has any for that dimension, expanded
     * and de-duplicated; otherwise from the members stored on its dimension rows.
     */
    private void showDimsForm(String rowId, String columnIndex) {
        List<String> memberIds = new ArrayList<>(16);
        Map<String, Long> needDefineDimAndId = Maps.newLinkedHashMap();
        Long modelId = getModelId();
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }

        DynamicObject controlRule = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(rowId), "eb_bgcontrolrulemain");
        DynamicObjectCollection oboMemRanges = controlRule.getDynamicObjectCollection(OBO_MEMRANGES);

        // 某一个点位的维度
        Long userDefinedDimId = needDefineDimAndId.get("userdefined" + columnIndex);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (oboMemRanges == null || oboMemRanges.isEmpty()) {
            // 没有设置逐一成员的情况
            DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
            // Each dimension row has seven slots; the slot whose stored dimension id matches the
            // column's dimension gives one member id, and the scan of that row stops there.
            for (int i = 0; i < dims.size(); i++) {
                for (int j = 1; j <= 7; j++) {
                    Long userDefinedDimIdByData = dims.get(i).getLong("userdefineddimid" + j);
                    if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0 && userDefinedDimIdByData.equals(userDefinedDimId)) {
                        String id = dims.get(i).getDynamicObject("userdefined" + j).getString("id");
                        memberIds.add(id);
                        break;
                    }
                }
            }
        } else {
            // 存在逐一成员范围维度的情况

            // 存在范围维度且范围维度中有userDefinedDimId这个维度
            Map<Long, List<DynamicObject>> grpOboMemberRangeMap =
                    oboMemRanges.stream()
                            .filter(e -> e.getDynamicObject("obodim") != null)
                            .collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));
            // Obo ranges for this dimension take precedence over the stored members.
            if (CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(userDefinedDimId))) {
                Dimension dimension = modelCache.getDimension(userDefinedDimId);
                Long defaultView = modelCache.getViewByBusModelAndDimNumber(this.getBussModelId(), dimension.getNumber());
                List<Member> oboMembers = new ArrayList<>(16);
                List<DynamicObject> oboMemberDyns = grpOboMemberRangeMap.get(userDefinedDimId);
                for (DynamicObject controlRuleOboMember : oboMemberDyns) {
                    DynamicObject oboMember = controlRuleOboMember.getDynamicObject("obomember");
                    String number = oboMember.getString("number");
                    String scope = controlRuleOboMember.getString("memrange");
                    RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                    // Each obo member is expanded to the members its range covers, in the view the
                    // business model uses for this dimension.
                    List<Member> members = modelCache.getMember(dimension.getNumber(), defaultView, number, range.getValue());
                    oboMembers.addAll(members);
                }
                List<Long> oboMemberIds =
                        oboMembers.stream().distinct().map(Member::getId).collect(Collectors.toList());
                memberIds.addAll(IDUtils.toStrings(oboMemberIds));
            } else {
                // 维度中设置的值
                DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
                for (int i = 0; i < dims.size(); i++) {
                    for (int j = 1; j <= 7; j++) {
                        Long userDefinedDimIdByData = dims.get(i).getLong("userdefineddimid" + j);
                        if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0 && userDefinedDimIdByData.equals(userDefinedDimId)) {
                            String id = dims.get(i).getDynamicObject("userdefined" + j).getString("id");
                            memberIds.add(id);
                            break;
                        }
                    }
                }
            }
        }

        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("dimIds", memberIds);
        // For BGMD and BG models the caption names the dimension, found by number in the
        // definedNumbers list that getBusinessModel cached; column 2 reads the second entry. Other
        // models pass the column index instead.
        if (checkBgmdModel(this.getModelId()) || ModelUtil.isBGModel(this.getModelId())) {
            String definedNumbers = this.getPageCache().get("definedNumbers");
            List<String> objects = SerializationUtils.fromJsonString(definedNumbers, List.class);
            String s = objects.get(Integer.parseInt(columnIndex) - 1);
            Dimension dimension = modelCache.getDimension(s);
            formShow.setCaption(ResManager.loadResFormat("控制方式设置_%1详情", "RuleControlListPlugin_39", "epm-eb-formplugin", dimension.getName()));
            formShow.setCustomParam("dimNumber", s);
        } else {
            formShow.setCustomParam("columnIndex", columnIndex);
        }
        formShow.setCustomParam("bussModelId", getBussModelId());
        formShow.setCustomParam("modelId", getModelId());
        formShow.setFormId("eb_controlruledims");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    /**
     * Loads the account references of the clicked rule and opens them, as string ids, in a modal
     * form together with the model id.
     */
    private void showAccountsForm(String rowId) {
        QFilter qfRowId = new QFilter("id", "=", IDUtils.toLong(rowId));
        DynamicObjectCollection accounts =
                QueryServiceHelper.query("eb_bgcontrolruleaccount",
                        "id,account.id,account.number,account.name",
                        new QFilter[]{qfRowId});
        List<String> accountIds = new ArrayList<>(16);
        // 获取科目数据,传输到前端,并展示保存
        accounts.forEach(account -> {
            String id = account.getString("account.id");
            accountIds.add(id);
        });
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("accountIds", accountIds);
        formShow.setCustomParam("modelId", getModelId());
        formShow.setFormId("eb_controlruleaccounts");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    /**
     * @description: 打开控制方式已分配组织信息页面
     */
    private void showOrgRangeInfoForm(String entryId) {
        // Opens the allotted orgs of the clicked rule in a modal form, passing the org records,
        // their ids, the model and the business model. The view id is taken from the first record
        // only and is omitted when there are none.
        QFilter qEntryId = new QFilter("controlrulemainid", "=", IDUtils.toLong(entryId));
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qEntryId});
        List<String> orgIds = docs.stream().map(item -> item.get("orgId")).collect(Collectors.toList());
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("checkedOrg", docs);
        formShow.setCustomParam("orgIds", orgIds);
        formShow.setCustomParam("modelId", getModelId());
        formShow.setCustomParam("businessModel", getBussModelId());
        if (!docs.isEmpty()) {
            formShow.setCustomParam("viewId", docs.get(0).get("view"));
        }
        formShow.setFormId("eb_ruleallotorginfo");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    /**
     * Only a Yes result on the deleterow confirmation deletes; other ids and answers are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deleterow": {
                if (MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
                    bardelete();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * @description: 新增规则弹窗
     */
    private void showRuleAddForm() {
        // Opens the single-rule add dialog for the current model and business model; with no model
        // it stops at a prompt. The add operation is logged as soon as the dialog opens, and the
        // addrule callback later refreshes the list.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_addbgcontrolrule");
        Map<String, Object> params = new HashMap<>(16);
        long modelId = getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        params.put("model", String.valueOf(modelId));
        params.put("pageState", "add");
        Long bussModelId = getBussModelId();
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);
        formShowParameter.setCaption(ResManager.loadKDString("控制方式新增", "RuleControlListPlugin_26", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                "新增", "RuleControlListPlugin_73", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "新增成功", "RuleControlListPlugin_17", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                "baradd", "baradd", opNameBridge, opDescBridge, null);
    }

    /**
     * Same flow for grouped rules: the group form opens as a main tab and reports back under
     * addGroupRule, which can reopen it on newAgain.
     */
    private void showAddGroupRuleForm() {
        if (getModelId() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系", "RuleControlListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_controlrulegroupaddnew");
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", String.valueOf(this.getModelId()));
        params.put(modelCacheKey, String.valueOf(this.getModelId()));
        params.put("pageState", "addGroup");
        Long bussModelId = getBussModelId();
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);
        formShowParameter.setCaption(ResManager.loadKDString("控制方式分组新增", "RuleControlListPlugin_27", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
        XKMerge.setMainNewTabPage(getView(), formShowParameter, this.getBizAppId());
        this.getView().showForm(formShowParameter);
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                "新增分组控制", "RuleControlListPlugin_74", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "新增分组控制成功。", "RuleControlListPlugin_75", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                "add_group", "add_group", opNameBridge, opDescBridge, null);
    }

    /**
     * The full refresh used after model changes, deletes and child-form returns: it updates the
     * business-model F7's visibility, reapplies the filter from getQfilter so a new model or
     * business model takes effect, drops the selection and reloads.
     */
    private void reflushBillList() {
        if (getSelModel() != null) {
            setDTAndATVisible();// 根据是否是预算管理模型来判断是否显示业务模型
        }
        BillList list = this.getControl(BILLLISTKEY);
        list.setFilter(getQfilter());
        list.getSelectedRows().clear();
        list.clearSelection();
        list.refresh();
    }

    /**
     * @description: 获取刷新列表的数据过滤
     * @return: QFilter
     */
    private QFilter getQfilter() {
        // Shared list filter: rules of the current model with isdefault '0'. For BGMD models with
        // a business model set, the business model is added; other model types are not narrowed by
        // business model. setFilter, reflushBillList and Search all use it.
        Long modelId = getModelId();
        QFilter qModel = new QFilter("model", "=", modelId);
        qModel.and(new QFilter("isdefault", "=", '0'));// 只显示非默认的方式，默认的看不到
        Long bussModelId = getBussModelId();
        if (checkBgmdModel(modelId) && IDUtils.isNotEmptyLong(bussModelId)) {
            qModel.and(new QFilter("bussmodel", "=", bussModelId));
        }
        return qModel;
    }

    /**
     * @description: 返回业务模型id
     * @return: Long
     */
    @Override
    public Long getBussModelId() {
        // An empty field falls back to the business model found by a fixed number under the
        // current model; a data object gives its id; anything else gives 0.
        Object obj = this.getModel().getValue(BUSSMODEL);
        if (null == obj) {
            return getBussModelIdByNumber("AunnalBudget");
        } else if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * 根据编码返回业务模型id
     *
     * @param number
     */
    private Long getBussModelIdByNumber(String number) {
        // 业务模型id
        Long busModelId = 0L;
        // Loads business models of the current model with the given number, ordered by creation
        // date descending, and returns the id of the first entry the map yields; 0 when none is
        // found.
        QFilter qf1 = new QFilter("model", "=", getModelId());
        qf1.and(new QFilter("number", "=", number));
        Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "id",
                new QFilter[]{qf1}, "createdate desc");
        if (busModels == null || busModels.size() == 0) {
            return busModelId;
        }
        DynamicObject busmodel = busModels.values().toArray(new DynamicObject[0])[0];
        if (busmodel != null) {
            busModelId = busmodel.getLong("id");
        }
        return busModelId;
    }

    /**
     * Wraps the default list provider: before each page is fetched, fields whose names contain
     * group.groupseq are sorted ascending and those containing createdate descending, and the
     * fetched page is then passed to processGetData to fill the computed columns.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                List<ListField> listFields = super.getListFields();
                for(ListField field : listFields) {
                    if (field.getFieldName().contains("group.groupseq")) {
                        field.setSortType(SortType.ASC);
                    }
                    if(field.getFieldName().contains("createdate")) {
                        field.setSortType(SortType.DESC);
                    }
                }
                DynamicObjectCollection allRows = super.getData(start, limit);
                return RuleControlListPlugin.this.processGetData(listFields, allRows);
            }
        });
    }

    /**
     * 记录单据列表中所有记录主表Id与行索引的对应关系，并填充组织、分组、科目、自定义维度等显示列
     */
    protected DynamicObjectCollection processGetData(List<ListField> listFields, DynamicObjectCollection allRows) {
        // Fills the computed columns of one fetched page and records page state. Without a model
        // the rows come back untouched. Otherwise it caches rule id to row position and rule id to
        // org names, then fills showorgrange, showgroup, showaccount, showgroupdim and show1 to
        // show7 from separate queries keyed by rule id. Positions are within the fetched page, so
        // Search and the arrows see only rows of the page last loaded.
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return allRows;
        }
        List<Long> mainIds = allRows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());

        // Position within this page in fetch order, so the third row maps to 2; the map is
        // rewritten on every fetch.
        Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(mainIds.size());
        for (int i = 0; i < mainIds.size(); i++) {
            billListApRowMap.put(mainIds.get(i), i);
        }

        this.getPageCache().put(CACHE_BILL_LIST_AP_ROW, SerializationUtils.serializeToBase64(billListApRowMap));

        QFilter qfOrg = new QFilter("controlrulemainid", "in", mainIds.toArray());
        List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{qfOrg});
        // Org names per rule joined by commas, so orgs A and B give A,B; rules with no allotted
        // org are absent and their showorgrange is set to null.
        Map<Long, String> orgRanges = records.stream().collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("controlrulemainid"))
                , Collectors.mapping(item -> item.get("orgName"), Collectors.joining(","))));

        // The org-name map that Search reads is cached only when this page has allotted orgs.
        if (records.size() > 0 && orgRanges.size() > 0) {
            this.getPageCache().put("orgNameMap", SerializationUtils.serializeToBase64(orgRanges));
        }

        for (DynamicObject row : allRows) {
            // 显示控制部门字段
            if (!row.getDataEntityType().getProperties().containsKey("showorgrange")) {
                // A text property is added to the row's entity type when missing so the computed
                // column can be set on the row; the check keeps it from being added twice.
                TextProp showorgrange = new TextProp();
                showorgrange.setName("showorgrange");
                row.getDataEntityType().getProperties().add(showorgrange);
            }
            Long entryentityId = row.getLong("id");
            String orgRange = orgRanges.get(entryentityId);
            row.set("showorgrange", orgRange);
        }
        // 获取自定义维度标识与维度ID的对应关系
        Map<String, Long> needDefineDimAndId;
        if (checkBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
            needDefineDimAndId = getUserDefinedDimAndId(getModelId());
        } else {
            needDefineDimAndId = getEbUserDefinedDimAndId(getModelId());
        }

        // Ids of the dimensions that have list columns; group and obo dimensions outside this list
        // are not shown.
        List<Long> controlDims = needDefineDimAndId.values().stream().collect(Collectors.toList());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFilter qfMainIds = new QFilter("id", "in", mainIds.toArray());
        // 存在多个分组维度的情况，需要拼接在一起
        Map<String, List<String>> groupDimMap = new HashMap<>(16);
        // One row per group-dimension entry; names are collected per rule in query order, and
        // dimensions flagged as obo get a localized marker. The data set is closed in finally.
        DataSet groupDimRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_bgcontrolrulemain", "id,groupdims.groupdim.id,groupdims.groupdim.name,groupdims.groupdim.number,groupdims.isobodim,groupdims.ismemberrange", new QFilter[]{qfMainIds}, "");
        try {
            while (groupDimRows.hasNext()) {
                Row row = groupDimRows.next();
                String mainId = row.getString("id");
                Long groupDimId = row.getLong("groupdims.groupdim.id");
                // Entries without a dimension, or with one the model cache does not know, are
                // skipped.
                if (IDUtils.isEmptyLong(groupDimId) || modelCacheHelper.getDimension(groupDimId) == null) {
                    continue;
                }
                // 如果Id在控制维度中的话再进行缓存
                if (!controlDims.contains(groupDimId)) {
                    continue;
                }
                String groupDimName = row.getString("groupdims.groupdim.name");
                // 逐一成员分组的维度需要标记
                if (row.getBoolean("groupdims.isobodim")) {
                    groupDimName = ResManager.loadResFormat("%1（逐一成员分组）", "ControlRuleGroupAddPlugin_30", "epm-eb-formplugin", groupDimName);
                }
                List<String> groupDimNameList = groupDimMap.computeIfAbsent(mainId, k -> new ArrayList<>(16));
                groupDimNameList.add(groupDimName);
            }
        } finally {
            if (groupDimRows != null) {
                groupDimRows.close();
            }
        }

        // Builds, per rule and per obo dimension, the names of all members covered by that
        // dimension's ranges, de-duplicated and joined by commas, keyed by the list column of that
        // dimension.
        DynamicObjectCollection oboMemberRanges = QueryServiceHelper.query(this.getClass().getName(), "eb_bgcontrolrulemain", "id,obomemranges.obomember.id,obomemranges.obomember.name,obomemranges.obomember.number,obomemranges.obodim.id,obomemranges.obodim.name,obomemranges.obodim.number,obomemranges.memrange", new QFilter[]{qfMainIds}, "");
        Map<Long, Map<String, String>> oboMemberMap = new HashMap<>(allRows.size());
        if (oboMemberRanges != null && !oboMemberRanges.isEmpty()) {
            Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemberRanges.stream().collect(Collectors.groupingBy(k -> k.getLong("id")));
            for (Map.Entry<Long, List<DynamicObject>> entry : grpOboMemberRangeMap.entrySet()) {
                Long mainId = entry.getKey();
                Map<Long, List<DynamicObject>> collect = entry.getValue().stream().collect(Collectors.groupingBy(k -> k.getLong("obomemranges.obodim.id")));
                for (Map.Entry<Long, List<DynamicObject>> entryByOboDim : collect.entrySet()) {
                    // mainId与维度Id能够唯一确定一个
                    Long oboDimId = entryByOboDim.getKey();
                    Dimension dimension = modelCacheHelper.getDimension(oboDimId);
                    if (dimension == null) {
                        continue;
                    }
                    // 如果Id在控制维度中的话再进行缓存
                    if (!controlDims.contains(oboDimId)) {
                        continue;
                    }
                    // Members are expanded in the view the business model uses for this dimension.
                    Long defaultView = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBussModelId(), dimension.getNumber());
                    List<DynamicObject> value = entryByOboDim.getValue();
                    List<Member> oboMembers = new ArrayList<>(oboMemberRanges.size());
                    for (DynamicObject controlRuleOboMember : value) {
                        Long oboMemberId = controlRuleOboMember.getLong("obomemranges.obomember.id");
                        if (IDUtils.isEmptyLong(oboMemberId)) {
                            continue;
                        }
                        String number = controlRuleOboMember.getString("obomemranges.obomember.number");
                        String scope = controlRuleOboMember.getString("obomemranges.memrange");
                        RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                        List<Member> members = modelCacheHelper.getMember(dimension.getNumber(), defaultView, number, range.getValue());
                        oboMembers.addAll(members);
                    }

                    List<String> oboMemberNames = oboMembers.stream().distinct().map(Member::getName).collect(Collectors.toList());
                    String join = String.join(",", oboMemberNames);
                    String oboMemberKey = "";
                    // Finds the user-defined key whose dimension id matches and turns it into the
                    // column name, so userdefined3 becomes show3; if none matches the key stays
                    // empty.
                    for (Map.Entry<String, Long> keyAndIdEntry : needDefineDimAndId.entrySet()) {
                        String key = keyAndIdEntry.getKey();
                        Long dimId = keyAndIdEntry.getValue();
                        if (dimId > 0 && dimId.equals(oboDimId)) {
                            oboMemberKey = key.replace("userdefined", "show");
                            break;
                        }
                    }
                    Map<String, String> oboMemberMessageMap = oboMemberMap.computeIfAbsent(mainId, k -> new HashMap<>(16));
                    oboMemberMessageMap.put(oboMemberKey, join);
                }
            }
        }

        Map<String, Object> groupMap = new HashMap<>(16);
        Map<String, String> accountMap = new HashMap<>(16);
        Map<String, Set<String>> accountNumberSetMap = new HashMap<>(16);
        // One row per account entry of each rule. The group name is kept per rule, with a blank
        // name stored as null, and account names are appended in query order, skipping numbers
        // already seen: entries with numbers x, y, x give nameX,nameY.
        DataSet accountRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_bgcontrolrulemain", "id,bussmodel,model,group,group.groupname,group.groupseq,controltype,periodclassify," + "coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate," + "accounts.account.id,accounts.account.name,accounts.account.number", new QFilter[]{qfMainIds}, "");
        try {
            while (accountRows.hasNext()) {
                Row row = accountRows.next();
                String mainid = row.getString("id");
                String name = row.getString("group.groupname");
                row.getString("group.groupseq");
                // isNotBlank keeps whitespace-only group names out of the showgroup column.
                if (org.apache.commons.lang.StringUtils.isNotBlank(name)) {
                    groupMap.put(mainid, name);
                } else {
                    groupMap.put(mainid, null);
                }

                String accountName = row.getString("accounts.account.name");
                String accountNumber = row.getString("accounts.account.number");
                String oldAccounts = accountMap.get(mainid);
                Set<String> accountNumberExistSet = accountNumberSetMap.computeIfAbsent(mainid, k -> new HashSet<>(16));
                if (org.apache.commons.lang.StringUtils.isNotBlank(accountNumber)) {
                    if (org.apache.commons.lang.StringUtils.isNotBlank(oldAccounts)) {
                        if (!accountNumberExistSet.contains(accountNumber)) {
                            accountMap.put(mainid, oldAccounts + "," + accountName);
                        }
                    } else {
                        accountMap.put(mainid, accountName);
                    }
                    accountNumberExistSet.add(accountNumber);
                }
            }
        } finally {
            if (accountRows != null) {
                accountRows.close();
            }
        }

        Map<String, String> dimMap = new HashMap<>(16);

        // Times the dimension query and its processing; the elapsed milliseconds are logged under
        // ctrl-getData-6.
        long begin = System.currentTimeMillis();
        // One row per dimension entry, with a member and its dimension id in each of the seven
        // slots.
        DataSet dimRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_bgcontrolrulemain", "id,"
                + "dimentions.userdefined1.id,dimentions.userdefined1.name,dimentions.userdefined1.number,"
                + "dimentions.userdefined2.id,dimentions.userdefined2.name,dimentions.userdefined2.number,"
                + "dimentions.userdefined3.id,dimentions.userdefined3.name,dimentions.userdefined3.number,"
                + "dimentions.userdefined4.id,dimentions.userdefined4.name,dimentions.userdefined4.number,"
                + "dimentions.userdefined5.id,dimentions.userdefined5.name,dimentions.userdefined5.number,"
                + "dimentions.userdefined6.id,dimentions.userdefined6.name,dimentions.userdefined6.number,"
                + "dimentions.userdefined7.id,dimentions.userdefined7.name,dimentions.userdefined7.number,"
                + "dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,"
                + "dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,"
                + "dimentions.userdefineddimid7", new QFilter[]{qfMainIds}, "");
        try {
            Map<String, Set<String>> dimNumberSetMap = new HashMap<>(16);
            int userDefinedDimIdByData_index = 0;
            int userDefinedId_index = 1;
            int dimName_index = 2;
            int dimNumber_index = 3;
            Map<Long, Object[]> userMembers = new HashMap<>(10);
            Object[] member = null;
            while (dimRows.hasNext()) {
                Row row = dimRows.next();
                String mainid = row.getString("id");
                userMembers.clear();
                for (int j = 1; j <= 7; j++) {
                    Long userDefinedDimIdByData = row.getLong("dimentions.userdefineddimid" + j);
                    Long userDefinedId = row.getLong("dimentions.userdefined" + j + ".id");
                    // A slot that holds a member but no dimension id stops the whole page with a
                    // message that the rule's user-defined data has not been upgraded.
                    boolean userDefinedFlag = IDUtils.isNull(userDefinedDimIdByData);
                    if (IDUtils.isNotNull(userDefinedId) && userDefinedFlag) {
                        throw new KDBizException(
                                ResManager.loadKDString("控制方式中自定义维度的历史数据未升级。", "RuleControlListPlugin_62", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!IDUtils.isNull(userDefinedDimIdByData)) {
                        String dimName = row.getString("dimentions.userdefined" + j + ".name");
                        String dimNumber = row.getString("dimentions.userdefined" + j + ".number");
                        // 顺序为：维度id、成员id、成员名称、成员编码
                        member = new Object[4];
                        // Each member is kept as dimension id, member id, name and number, at the
                        // four index constants above.
                        member[userDefinedDimIdByData_index] = userDefinedDimIdByData;
                        member[userDefinedId_index] = userDefinedId;
                        member[dimName_index] = dimName;
                        member[dimNumber_index] = dimNumber;
                        // Keyed by dimension id and rebuilt for each entry row, so a row may store
                        // a dimension in any slot: if a row keeps dimension D in slot 5 while the
                        // list's userdefined2 is D, the member lands in show2.
                        userMembers.put(userDefinedDimIdByData, member);
                    }
                }
                if (!userMembers.isEmpty()) {
                    for (int i = 1; i <= 7; i++) {
                        Long userDefinedDimId = needDefineDimAndId.get("userdefined" + i);
                        String dimName = "";
                        String dimNumber = "";

                        member = userMembers.get(userDefinedDimId);
                        if (member != null) {
                            dimName = (String) member[dimName_index];
                            dimNumber = (String) member[dimNumber_index];
                        }
                        // Names are collected per rule and column key, skipping member numbers
                        // already seen, the same way as accounts.
                        String mapKey = mainid + "-userdefined" + i;
                        String oldValue = dimMap.get(mapKey);
                        Set<String> dimNumberExistSet = dimNumberSetMap.computeIfAbsent(mapKey, k -> new HashSet<>(16));
                        if (org.apache.commons.lang.StringUtils.isNotBlank(dimNumber)) {
                            if (org.apache.commons.lang.StringUtils.isNotBlank(oldValue)) {
                                if (!dimNumberExistSet.contains(dimNumber)) {
                                    dimMap.put(mapKey, oldValue + "," + dimName);
                                }
                            } else {
                                dimMap.put(mapKey, dimName);
                            }
                            dimNumberExistSet.add(dimNumber);
                        }
                    }
                }
            }
        } finally {
            if (dimRows != null) {
                dimRows.close();
            }
        }
        begin = System.currentTimeMillis() - begin;
        log1.info("ctrl-getData-6:" + begin);
        // Writes the computed values into each row. show1 to show7 properties are added on every
        // row regardless of how many columns the list keeps, and per column a non-blank obo
        // summary replaces the plain member names.
        for (DynamicObject row : allRows) {
            // 设置组别字段
            if (!row.getDataEntityType().getProperties().containsKey("showgroup")) {
                TextProp showgroup = new TextProp();
                showgroup.setName("showgroup");
                row.getDataEntityType().getProperties().add(showgroup);
            }
            row.set("showgroup", groupMap.get(row.getString("id")));
            // 设置科目字段
            if (!row.getDataEntityType().getProperties().containsKey("showaccount")) {
                TextProp showaccount = new TextProp();
                showaccount.setName("showaccount");
                row.getDataEntityType().getProperties().add(showaccount);
            }
            row.set("showaccount", accountMap.get(row.getString("id")));
            // 设置分组维度字段
            if (!row.getDataEntityType().getProperties().containsKey("showgroupdim")) {
                TextProp showGroupDim = new TextProp();
                showGroupDim.setName("showgroupdim");
                row.getDataEntityType().getProperties().add(showGroupDim);
            }
            List<String> groupDimNames = groupDimMap.get(row.getString("id"));
            if (CollectionUtils.isNotEmpty(groupDimNames)) {
                row.set("showgroupdim", String.join(",", groupDimNames));
            }
            // 设置自定义维度字段
            for (int i = 1; i <= 7; i++) {
                if (!row.getDataEntityType().getProperties().containsKey("show" + i)) {
                    TextProp showdim = new TextProp();
                    showdim.setName("show" + i);
                    row.getDataEntityType().getProperties().add(showdim);
                }
            }
            Map<String, String> oboMemberRangeMessageMap = oboMemberMap.get(row.getLong("id"));
            if (oboMemberRangeMessageMap == null || oboMemberRangeMessageMap.size() <= 0) {
                for (int i = 1; i <= 7; i++) {
                    row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                }
            } else {
                for (int i = 1; i <= 7; i++) {
                    String oboMemberMessage = oboMemberRangeMessageMap.get("show" + i);

                    if (org.apache.commons.lang.StringUtils.isNotBlank(oboMemberMessage)) {
                        row.set("show" + i, oboMemberMessage);
                    } else {
                        row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                    }
                }
            }
        }
        return allRows;
    }

    /**
     * Memo of key-to-dimension-id maps per model id for the non-BG branch, held for the life of
     * this plugin object.
     */
    private Map<Long, Map<String, Long>> ebUserDefinedDimAndIdMap = new HashMap<>(1);

    /**
     * @description: 非预算管理模型时，获取单据列表中的自定义维度Id
     * @return: Map<String, Long>
     */
    private Map<String, Long> getEbUserDefinedDimAndId(Long modelId) {
        // Numbers the model's user-defined dimensions in list order: the first becomes
        // userdefined1, the second userdefined2, and so on; the result is memoized per model.
        if (ebUserDefinedDimAndIdMap.containsKey(modelId)) {
            return ebUserDefinedDimAndIdMap.get(modelId);
        }
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
        int seq = 1;
        for (DynamicObject dynamicObject : userDefineDimensionList) {
            needDefineDimAndId.put("userdefined" + seq, dynamicObject.getLong("id"));
            seq++;
        }
        ebUserDefinedDimAndIdMap.put(modelId, needDefineDimAndId);
        return needDefineDimAndId;
    }

    /**
     * Shapes the list columns for the current model and caches what other handlers need. Dimension
     * names and ids per userdefinedN key come from the business model for BGMD and BG models, or
     * from the model's user-defined dimensions otherwise. The business-model column and every show
     * column without a dimension are removed, and the remaining show columns take their
     * dimension's name as caption. The id map cached under USER_DEFINED_DIM_IDS is what the edit
     * forms receive.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Long modelId = getModelId();
        if (0L == modelId) {
            return;
        }
        Map<String, String> defineDim = new HashMap<>(16);
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            needDefineDimAndName = getUserDefinedDimAndName(modelId);
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            defineDim = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, true);
            for (String dimName : defineDim.values()) {
                // Values have the form name.seq and are split at the last dot, so Project.2 gives
                // userdefined2 = Project; names containing dots keep everything before the last
                // one.
                String seq = dimName.substring(dimName.lastIndexOf('.') + 1);
                String name = dimName.substring(0, dimName.lastIndexOf("."));
                needDefineDimAndName.put("userdefined" + seq, name);
            }
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }
        // defineDimAmount counts the entries of defineDim, which is filled only in the non-BG
        // branch and stays 0 otherwise.
        this.getPageCache().put("defineDimAmount", String.valueOf(defineDim.size()));
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(needDefineDimAndName));
        this.getPageCache().put(USER_DEFINED_DIM_IDS, SerializationUtils.serializeToBase64(needDefineDimAndId));
        // 没有对应自定义维度的列需要移除
        List<IListColumn> listColumns = args.getListColumns();
        List<IListColumn> removeListColumns = new ArrayList<>(listColumns.size());
        for (IListColumn column : listColumns) {
            String fieldKey = column.getListFieldKey();
            // 移除业务模型列
            if ("bussmodel.name".equals(fieldKey)) {
                removeListColumns.add(column);
            }
            // A five-character key containing show, such as show4, maps to userdefined4; the
            // column is dropped when that key has no dimension name.
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) == null)
                    removeListColumns.add(column);
            }
        }
        listColumns.removeAll(removeListColumns);
        for (IListColumn column : args.getListColumns()) {
            String fieldKey = column.getListFieldKey();
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) != null)
                    column.setCaption(new LocaleString(needDefineDimAndName.get(key)));
            }
        }

    }

    /**
     * Names of the business model's user-defined dimensions keyed userdefined1, userdefined2 and
     * so on in the order getBusinessModel returns them; an empty map when no model is given.
     */
    private Map<String, String> getUserDefinedDimAndName(Long modelId) {
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        if (null == modelId || 0 == modelId) {
            return needDefineDimAndName;
        }
        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);
        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            String dimName = entry.getValue().getName();
            needDefineDimAndName.put("userdefined" + seq, dimName);
            seq++;
        }
        return needDefineDimAndName;
    }

    /**
     * Memo of key-to-dimension-id maps per model id for BGMD and BG models, keyed by model only.
     */
    private Map<Long, Map<String, Long>> userDefinedDimAndIdMap = new HashMap<>(16);

    /**
     * 获取自定义维度id
     *
     * @param modelId
     * @return
     */
    private Map<String, Long> getUserDefinedDimAndId(Long modelId) {
        // Ids of the business model's user-defined dimensions keyed like the names above; memoized
        // per model, while a null or 0 model returns a fresh empty map that is not stored.
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        if (null == modelId || 0 == modelId) {
            return needDefineDimAndId;
        }
        // 判断缓存中有没有，有就不用每次都去查维度了
        if (userDefinedDimAndIdMap.containsKey(modelId)) {
            return userDefinedDimAndIdMap.get(modelId);
        }
        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);
        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            Long dimId = entry.getValue().getId();
            needDefineDimAndId.put("userdefined" + seq, dimId);
            seq++;
        }
        userDefinedDimAndIdMap.put(modelId, needDefineDimAndId);
        return needDefineDimAndId;
    }

    /**
     * 获取业务模型的自定义维度
     *
     * @param modelid
     * @return
     */
    private Map<String, Dimension> getBusinessModel(Long modelid) {
        // For BGMD and BG models, returns the business model's control dimensions whose member
        // model is epm_userdefinedmembertree, sorted by seq and keyed by number in that order; the
        // control dimensions are filtered by the current business model when one is set. For any
        // non-zero model id the ordered numbers are cached as JSON under definedNumbers, an empty
        // list for other model types, which showDimsForm reads to caption its dialog.
        Map<String, Dimension> dimensionMap = new LinkedHashMap<>(16);
        List<String> lists = new ArrayList<>();
        if (null == modelid || 0 == modelid) {
            return dimensionMap;
        }
        // 预算管理模型或BG模型才获取业务模型的控制维度
        if (checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
            List<Dimension> dimensions = new ArrayList<>(10);
            DynamicObject model = ModelUtils.getModel(modelid);
            QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
            Long bussmodelid = getBussModelId();
            if (IDUtils.isNotEmptyLong(bussmodelid)) {
                qFilter.and(new QFilter("businessmodel", "=", bussmodelid));
            }
            DynamicObjectCollection query =
                    QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                            new QFilter[]{qFilter});

            //按顺序获取模型下自定义维度
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
            for (DynamicObject dynamicObject : query) {
                long dimId = dynamicObject.getLong("entryentity.dimensionid");
                Dimension dimension = modelCache.getDimension(Long.valueOf(dimId));
                if (dimension != null && ("epm_userdefinedmembertree").equals(dimension.getMemberModel())) {
                    dimensions.add(dimension);
                }
            }
            // Sorting by seq fixes which dimension becomes userdefined1, so the list columns and
            // the detail dialog use the same positions.
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
            for (Dimension dimension : dimensions) {
                lists.add(dimension.getNumber());
                dimensionMap.put(dimension.getNumber(), dimension);
            }
        }
        getPageCache().put("definedNumbers", SerializationUtils.toJsonString(lists));
        return dimensionMap;
    }

    /**
     * 判断当前模型是否是预算管理模型
     *
     * @param modelid
     * @return
     */
    private boolean checkBgmdModel(Long modelid) {
        // True only when the model's reporttype equals the BGMD application index; a 0 id returns
        // false without loading the model.
        if (modelid != 0) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 搜索方法，按科目名称或组织名称匹配当前列表中的单据，记录匹配行并选中第一条
     *
     * @param text 关键字
     */
    protected void Search(String text) {
        // Finds list rows whose account names or allotted org names contain the text. Account
        // names are queried for all rules under the list filter and joined per rule without a
        // separator; org names and row positions come from the page cache written by
        // processGetData, so only rows of the last loaded page can match. The first match is
        // selected and the cursor reset for the arrow buttons; the match list is stored even when
        // empty.
        List<Integer> indexList = new ArrayList<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(this.getClass().getName(), "eb_bgcontrolrulemain",
                "id,accounts.account.name", new QFilter[]{getQfilter()}, "group.groupseq, createdate desc");
        Map<Long, String> orgNameMap = new HashMap<>(16);
        if (this.getPageCache().get("orgNameMap") != null) {
            orgNameMap.putAll((Map<Long, String>) SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get("orgNameMap")));
        }

        Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(16);
        if (this.getPageCache().get(CACHE_BILL_LIST_AP_ROW) != null) {
            billListApRowMap.putAll((Map<Long, Integer>) SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get(CACHE_BILL_LIST_AP_ROW)));
        }
        Map<Long, String> accountNameMap = rows.stream().collect(Collectors.groupingBy(k -> k.getLong("id"),
                LinkedHashMap::new, Collectors.mapping(dynam -> dynam.getString("accounts.account.name"), Collectors.joining())));
        // With no rules at all, the empty list is stored and a business exception carries the
        // no-data message.
        if (rows == null || rows.size() == 0) {
            this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
            throw new KDBizException(ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin",
                    new Object[0]));
        }
        for (Map.Entry<Long, Integer> rowEntry : billListApRowMap.entrySet()) {
            Long mainId = rowEntry.getKey();
            Integer row = rowEntry.getValue();
            if ((accountNameMap.containsKey(mainId) && accountNameMap.get(mainId).contains(text))
                    || (orgNameMap.containsKey(mainId) && orgNameMap.get(mainId).contains(text))) {
                indexList.add(row);
            }
        }
        if (indexList.size() != 0) {
            BillList billList = this.getControl(BILLLISTKEY);
            billList.selectRows(indexList.get(0));
            this.getPageCache().put("rowCount", "0");
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有相关数据。", "RuleControlListPlugin_28", "epm-eb-formplugin", new Object[0]));
        }
        this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
    }

    private List<String> getMainIds(DynamicObjectCollection allRows) {
        List<String> mainIds = new ArrayList<>(16);
        for (DynamicObject row : allRows) {
            mainIds.add(row.getString("id"));
        }
        return mainIds;
    }

    /**
     * Replaces the model field's editor with the one rebuilt by ControlModelFuzzySearchCommon,
     * attaching this view and model plus the F7 and fuzzy-search listeners so the model filter and
     * handleData still apply.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (MODEL_KEY.equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    /**
     * Fuzzy-search results are rewritten by ControlModelFuzzySearchCommon.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    /**
     * The business-model F7 is visible only for BGMD models.
     */
    private void setDTAndATVisible() {
        if (checkBgmdModel(getModelId())) {
            this.getView().setVisible(Boolean.TRUE, "bussmodelf7");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bussmodelf7");
        }
    }

    public String getModelFieldKey() {
        return MODEL_KEY;
    }

    /**
     * Returns the orgs cached as checkedOrgs, or an empty list when nothing was cached.
     */
    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        String orgIdsStr = this.getPageCache().get("checkedOrgs");
        // 已选中的组织
        List<OrgMemberDto> orgRangeIds = orgIdsStr == null ? new ArrayList<>(16)
                : (List<OrgMemberDto>) ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

    /**
     * 检查分配组织的时候 选择的多条规则之间是否有冲突
     *
     * @param rules
     * @param modelCache
     * @param accountId
     * @return
     */
    @Override
    public List<String> checkSelf(List<ControlRuleAllotOrgPojo> rules, IModelCacheHelper modelCache, Long accountId) {
        // Checks the rules picked for one allotment against each other. Only pairs whose validity
        // periods overlap, compared with a year-month-day format, are passed to
        // checkControlRuleAllotOrg, which adds messages to the returned list; four rules give six
        // pairs. The property-id set, org-property map and old-record list are shared by all
        // pairs.
        List<String> errorList = Lists.newArrayList();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(this.getModelId(), this.getBussModelId());
        // 缓存排除重复
        Set<Long> propertyIds = new HashSet<>(16);
        Map<Long, HashSet<Long>> orgPropretyIdMap = new HashMap<>(16);
        List<Map<String, String>> oldDocs = new ArrayList<>(16);
        int length = rules.size();
        for (int i = 0; i < length; i++) {
            ControlRuleAllotOrgPojo rule1 = rules.get(i);
            for (int j = i + 1; j < length; j++) {
                ControlRuleAllotOrgPojo rule2 = rules.get(j);
                if (ControlRuleHelper.dateOverlap(sdf, rule1.getEffectiveDate(), rule1.getInvalidDate(), rule2.getEffectiveDate(), rule2.getInvalidDate())) {
                    checkControlRuleAllotOrg(errorList, modelCache, accountId, controlDimMap, propertyIds, orgPropretyIdMap, rule1, rule2, oldDocs);
                }
            }
        }
        return errorList;
    }

    /**
     * Clears the business-model change flag once the F7 selection is done.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        if (BUSSMODEL.equals(name)) {
            this.getPageCache().remove(CACHE_ISF7_BUSSMODEL_CHANGE);
        }
    }

}

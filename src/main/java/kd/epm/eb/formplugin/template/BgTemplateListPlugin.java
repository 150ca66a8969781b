/*
 * Shows the budget templates of one model in a bill list beside a catalog tree. The model id sits
 * in the page cache under KEY_MODEL_ID. refrushTree rebuilds the tree, renumbers sibling sequences
 * and caches the TreeModel that later handlers read back. Every list refresh passes through
 * setFilter, which tidies the status filter and appends the model and focused-catalog filter.
 * Buttons and toolbar items dispatch to catalog and template actions; deletions finish in
 * confirmCallBack, and child forms answer through closedCallBack by action id. afterCreateNewData
 * must cache the model and build the tree before any of these run.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.quote.ErpDisSchemeQuote;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.constants.TransImportStatusEnum;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.template.TemplateExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.ebBusiness.template.multilang.service.TemplateFormulaSettingBusinessService;
import kd.epm.eb.ebBusiness.template.multilang.service.TemplateTitleBusinessService;
import kd.epm.eb.formplugin.batchmodify.BatchModifyUtils;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.list.IRefreshList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 模板管理
 */
public class BgTemplateListPlugin extends MainSubAbstractListPlugin implements IRefreshList , EBPermission, BeforeF7SelectListener, CreateListDataProviderListener {
    /**
     * Logger written to only when the template delete transaction in confirmCallBack catches an
     * exception.
     */
    private static final Log log = LogFactory.getLog(BgTemplateListPlugin.class);
    /**
     * Key of the catalog tree control. The same key is passed to TreeSearchUtil, so search hits
     * and the search arrows work on this tree.
     */
    private static final String TEMPLATECATALOG_TREE = "templatecatalogtree";
    //保存体系id
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Close callback id of the catalog add/edit form. closedCallBack expects a list of catalog ids
     * back and focuses the first one after rebuilding the tree.
     */
    private static final String TEMPLATE_CATALOG_CLOSECALLBACK = "template_catalog_closecallback";
    /**
     * Confirm callback id for catalog deletion; the delete itself only happens in confirmCallBack
     * after a Yes result.
     */
    private static final String DELETE_CATALOG_COMFIRM = "delete_catalog_comfirm";
    /**
     * Close callback id of the template creation wizard. Its return data is a serialized
     * BgTemplate string, which closedCallBack completes and then opens in an editor tab.
     */
    private static final String TEMPLATEADDCLOSECALLBACK_EB = "templateaddclosecallback_eb";
    /**
     * Close callback id set on every editor tab opened by openDynamicTemplateProcessPage; closing
     * the editor refreshes the list.
     */
    public static final String TEMPLATEPROCESSCLOSECALLBACK = "templateprocessclosecallback";
    /**
     * Confirm callback id for template deletion, raised by deleteTemplate only after the ERP and
     * reference checks pass.
     */
    private static final String DELETE_TEMPLATE_COMFIRM = "delete_template_comfirm";
    public static final String BILLLIST_TEMPLATETYPE = "templatetype";
    //交换数据bgtemplatedto key
    public static final String BGTEMPLATE_INFO = "bgtemplate_info";
    public static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
    public static final String SPREADSERIAL = "spreadserial";
    private static final String KEY_SUB_MAIN_TAB = "_submaintab_";

    /**
     * 移动模板回调标识
     */
    private static final String  TEMPLATEMOVECLOSEKEY = "templatemoveclosekey";

    /**
     * Length limit for copied names and numbers; longer values are cut before the copy suffix. In
     * copyTemplate a 50-character number keeps its first 45 characters plus "copy", giving 49. In
     * getCopyName a clashing value over the limit keeps 39 characters plus "copy" and the counter.
     */
    private static final int MAX_NUMBER_COUNT = 46 ;

    @Override
    public void initialize() {
        // Wiring the bill list here makes createListDataProvider and beforeCreateListColumns run
        // whenever the list builds its data provider and columns.
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The exact class test skips toolbar registration for any subclass of FormView, so
        // itemClick is wired here only for a plain form view.
        if(this.getView().getClass().equals(FormView.class)){
            addItemClickListeners(new String[]{"toolbarap"});
        }
        //注册单据头 菜单事件
        this.addClickListeners(new String[]{"btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down","baritemup","baritemdown",
                "searchbefore", "searchnext"});
        // Guarded because the model field may be missing from the layout; without this listener
        // beforeF7Select never adds the model filter.
        BasedataEdit basedataEdit = this.getControl(getModelSign());
        if(basedataEdit!=null){
            basedataEdit.addBeforeF7SelectListener(this);
        }
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Empty text only shows a tip. Otherwise the text is lowercased and trimmed before
                // TreeSearchUtil searches the tree, so "  Sales " and "sales" find the same nodes.
                if(event.getText()==null||"".equals(event.getText())){
                    BgTemplateListPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u540d\u79f0\uff0c\u6309\u56de\u8f66\u952e\u786e\u8ba4\u3002",
                            "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
                }else{
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), BgTemplateListPlugin.this.getView(),
                            BgTemplateListPlugin.this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE));
                }
            }
        });
        //刷新模板列表
        TreeView tview = this.getControl(TEMPLATECATALOG_TREE);
        // A new focus changes what getBillListQfilter returns, so the refresh re-runs setFilter
        // for the clicked catalog.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                refrushBillList();
            }
        });
    }
    /**
     * Field key of the model basedata. registerListener, beforeF7Select and
     * fillDynamicTemplateFromReturnData read it through this method, while afterCreateNewData and
     * propertyChanged use the literal key.
     */
    public String getModelSign() {
        return "modelbd";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A templatestatus condition with two values matches every template, so it is dropped. A
        // list holding only the PUBLISH value gets an empty string appended, so templates whose
        // stored status is empty are listed with the published ones.
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(qFilters)) {
            // Top-level and nested removals are collected first and removed after the loops,
            // because removing inside a for-each over the same list would break the iteration.
            List<QFilter> needRemove = new ArrayList<>(16);
            List<QFilter.QFilterNest> needRemveChild = new ArrayList<>(16);
            for(QFilter qFilter : qFilters){
                // 状态选择全部（两个值）时去掉该过滤，仅选已发布时同时匹配空状态
                if(qFilter.getProperty().equals("templatestatus")){
                    Object value = qFilter.getValue();
                    // Only ArrayList values are adjusted; a status condition with any other value
                    // type passes through unchanged.
                    if(value instanceof ArrayList){
                        List<String> values = (ArrayList<String>) value;
                        if(values.size() == 2){
                            needRemove.add(qFilter);
                        } else if(values.size() == 1 && values.contains(TemplateStatus.PUBLISH.getValue())){
                            values.add("");
                        }
                    }

                } else {
                    //  这里给重新检查一下  排除之后filter组还在的情况下  组下单个filter被排除 的情况.
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    if(CollectionUtils.isNotEmpty(nests)){
                        for (QFilter.QFilterNest nest: nests){
                            if(nest.getFilter().getProperty().equals("templatestatus")
                                    && nest.getFilter().getValue() instanceof ArrayList){
                                List<String> values = (ArrayList<String>) nest.getFilter().getValue();
                                if(values.size() == 2){
                                    needRemveChild.add(nest);
                                }else if(values.size() == 1 && values.contains(TemplateStatus.PUBLISH.getValue())){
                                    values.add("");
                                }
                            }
                        }
                        if (CollectionUtils.isNotEmpty(needRemveChild)){
                            nests.removeAll(needRemveChild);
                        }
                    }
                }
            }
            e.getQFilters().removeAll(needRemove);
        }
        // Added even when no filters came in, so the list never shows templates of another model,
        // or outside the focused catalog.
        e.getQFilters().add(this.getBillListQfilter());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The isrelation field stays visible only when the page runs under the BGMD application.
        String appnumber = this.getView().getFormShowParameter().getFormConfig().getAppId();
        if(!ApplicationTypeEnum.BGMD.getAppnum().equals(appnumber)){
            this.getView().setVisible(false,"isrelation");
        }
        // A model id passed by the opener wins and is saved as the user's latest choice. Without
        // one, UserSelectUtil resolves an id from the view and the model field.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        //在后续处理体系是否为空
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "modelbd", false);
        }else {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
        //没有体系时列表不显示数据并提示
        if(IDUtils.isNull(modelId)){
            BillList billList = this.getView().getControl("billlistap");
            //查询到的数据无效
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002",
                    "BgTemplateListPlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //保存体系并刷新
        modelId = getModelIdAfterCreateNewData(modelId);
        this.getModel().setValue("modelbd", modelId);
        cacheModelId(modelId);
        refrushTree(null);
        TemplateService.getInstance().insertDefaultTemplateStylePojo(getModelId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            // Permission is checked before the model and focus checks, and every key, including
            // the search arrows, needs a focused catalog node before it is dispatched.
            this.checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
        Control c = (Control)evt.getSource();
        if (!validator()) {
            return;
        }
        //是否选择了树结点
        String nodeId = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId() ;
        if(StringUtils.isEmpty(nodeId)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u6761\u6a21\u677f\u5206\u7c7b\u3002",
                    "BgTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Keys are lowercased, so control keys that differ only in case map to the same action.
        switch (c.getKey().toLowerCase()) {
            case "btn_addnew":
                this.newTemplateCatalog(nodeId,true);
                break;
            case "btn_delete":
                this.deleteTemplateCatalog(nodeId);
                break;
            case "btn_modify":
                this.newTemplateCatalog(nodeId,false);
                break;
            case "btn_up":
            case "btn_down":
                this.downAndUpMember(c.getKey().toLowerCase());
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE,TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Permission comes first, then a cached model is required. Only the actions that need a
        // catalog test the tree focus themselves.
        this.checkPermission(this.getView(), evt.getItemKey());
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();

        switch (key) {
            case "btn_addebtemplate":
                this.openDynamicTemplatePage(false);
                break;
            case "btn_addfixtemplate":
                this.openDynamicTemplatePage(true);
                break;
            case "btn_deltemplate":
                // The selected templates go through TemplateMutexServiceHelper.checkIsLock before
                // deleteTemplate runs. The same check precedes movetemplate.
                checkTemplateIsOpen();

                this.deleteTemplate();
                break;
            case "btn_refrush":
                this.refreshTreeAndKeepSelect();
                break;
            case "btn_movetemplate":
                this.checkTemplateIsOpen();

                this.movetemplate();
                break;
            case "btn_copytemplate":
                this.copyTemplate();
                break;
            case "btn_batch_edit":
                this.batchEditTemplate();
                break;
            case "btn_addtemplate":
                this.openDynamicTemplatePage(false, EbTemplateVersionEnum.V2.name());
                break;
            case "btn_export":
                // 导出模板
                this.exportTemplate();
                break;
            case "btn_import":
                // 导入模板
                this.importTemplate();
                break;
            case "btn_exportall":
                // 导出全部模板
                this.exportAllTemplates();
                break;
            case "btn_importreport":
                // 导入报告
                this.importReport();
                break;
            default:
                break;
        }
    }

    private void batchEditTemplate() {
        // No selection raises KDBizException, and ERP-controlled rows stop with a tip. The primary
        // keys become a Long set in BatchModifyPojo, and closedCallBack refreshes the list only
        // when the dialog returns "btnok".
        BillList billList = getControl("billlistap");
        Object[] templateIdLongObjectArray = billList.getSelectedRows().getPrimaryKeyValues();
        if(ArrayUtils.isEmpty(templateIdLongObjectArray)){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002",
                    "BatchModifyPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        if(ErpMappingRelationService.getInstance().checkBatchErpControl(billList)){
            getView().showTipNotification(FormPluginTipUtils.erpControlTemplateEdit());
            return;
        }
        BatchModifyPojo batchModifyPojo = new BatchModifyPojo();
        batchModifyPojo.setIdLongSet(Arrays.stream(templateIdLongObjectArray).map(ObjUtils::getLong).collect(Collectors.toSet()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "BATCH_MODIFY_CLOSE_CALL_BACK_KEY");
        BatchModifyUtils.openDynamicEntryEntity(getView(),batchModifyPojo,closeCallBack);
    }


    @Override
    public boolean isCheckModel() {
        return true;
    }

    /***
     * 获取体系
     */
    @Override
    public Long getModelId() {
        // Reads the cached id, and a missing entry yields 0 rather than null. Entries are written
        // by cacheModelId as Long.toString, so Long.parseLong reads them back.
        long modelId=0;
        String model = this.getPageCache().get(KEY_MODEL_ID);
        if (model != null) {
            modelId=Long.parseLong(model);
        }
        return modelId;
    }
    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    private void checkTemplateIsOpen() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        Object[] templateids = billList.getSelectedRows().getPrimaryKeyValues();
        checkTemplateIsOpenByTemplateIds(templateids);
    }

    private void checkTemplateIsOpenByTemplateIds(Object[] templateids) {
        Long modelid = this.getModelId();
        // Null keys are skipped. Each id goes through its string form into a Long and is checked
        // against the cached model.
        for(Object templateId : templateids){
            if(templateId != null){
                TemplateMutexServiceHelper.checkIsLock(Long.valueOf(templateId + ""),modelid);
            }
        }
    }

    private static String getMODEL_NOTEXISTS() {
        // Uses the same resource key BgTemplateListPlugin_35 as the tip in afterCreateNewData, so
        // both places show the same text.
        return ResManager.loadKDString("\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002",
                "BgTemplateListPlugin_35", "epm-eb-formplugin", new Object[0]);
    }

    //复制模板
    private void copyTemplate() {
        // Copies the selected templates. Every name and number already used in the model is
        // gathered first so getCopyName can avoid them. The selected rows are then loaded as full
        // objects and copied, and a log entry and a success tip follow before the list refreshes.
        BillList list = (BillList) this.getControl("billlistap");
        if (list.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u3002",
                    "BgTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<String> numberset = new HashSet<>(16);
        Set<String> nameset = new HashSet<>(16);
        QFilter modelqfilter = new QFilter("model","=",this.getModelIdFromCache());
        DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "name, number",
                new QFilter[]{modelqfilter} ,null);
        // The DataSet is closed in finally, so the cursor is released even when reading a row
        // throws.
        try{
            while (alldata.hasNext()) {
                Row row = alldata.next();
                numberset.add(row.getString("number"));
                nameset.add(row.getString("name"));
            }
        }finally {
            if (alldata != null) {
                alldata.close();
            }
        }
        // Keyed by primary key. The values move into a HashSet, so the copy order does not follow
        // the list order.
        Map<Object, DynamicObject>dynas=list.getModel().loadReferenceDataBatch(list.getEntityType(), list.getSelectedRows().getPrimaryKeyValues());
        Set<DynamicObject>dynamicObjects=new HashSet<>(dynas.values());
        if(dynas !=null){
            this.copyTemplate(dynamicObjects,nameset,numberset);
        }
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u590d\u5236", "BgTemplateListPlugin_5", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u590d\u5236\u6a21\u677f\u201c%1$s\u201d\u6210\u529f\u3002", "BgTemplateListPlugin_6", "epm-eb-formplugin");
        writeLog(null,"copy",opName,opDesc,
                new String[]{String.join(",", dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet()))});
        this.getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002",
                "BgTemplateListPlugin_7", "epm-eb-formplugin", new Object[0]));
        refrushBillList();
    }

    private void queryTemplateNumberRepeat(String[] numbers) {
        // Runs before any save and fails the whole copy: any generated number already present in
        // the current model makes it throw KDBizException listing those numbers.
        QFilter qmodel = new QFilter("model","=",getModelId());
        QFilter qfnumber = new QFilter("number","in",numbers);
        DynamicObjectCollection numberCol = QueryServiceHelper.query("eb_templateentity", "number",
                new QFilter[]{qmodel, qfnumber});
        if(numberCol != null && numberCol.size() > 0){
            List<String> tip = new ArrayList<>(16);
            for(DynamicObject num : numberCol){
                tip.add(num.getString("number"));
            }
            throw new KDBizException(
                    ResManager.loadResFormat("\u6240\u9009\u6570\u636e\u590d\u5236\u65f6\u4f1a\u4ea7\u751f\u91cd\u590d\u7684\u7f16\u7801\uff1a\u201c%1\u201d\u3002",
                            "BgTemplateListPlugin_8", "epm-eb-formplugin", new Object[]{String.join(",",tip)})
            );
        }
    }
    /**
     * Returns the first variant that is not in nameset, recursing with a growing counter. If
     * "Plancopy" is taken, its last char is not a digit, so "Plancopy1" is tried; if that is taken
     * too, i is 2 and the trailing digit is replaced, giving "Plancopy2". Only the final character
     * is replaced, so "Plancopy9" with i 10 becomes "Plancopy10".
     */
    private String getCopyName(String name,Set<String> nameset, int i) {
        if (nameset.contains(name)){
            if(name.length() > MAX_NUMBER_COUNT ){
                name = name.substring(0, 39);
                name = name + "copy" + i;
            } else {
                char ss = name.charAt(name.length()-1);
                try {
                    Integer.parseInt(String.valueOf(ss));
                    name = name.substring(0, name.length()-1) + i;
                } catch (NumberFormatException e) {
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i + 1);
        }else {
            return name;
        }
    }

    /**
     * Builds and saves the copies and their related data. Saved copies get new ids, so the new
     * number is the join key back to each source. After the main save, dimension property sets and
     * read-only settings are saved against the new ids. sourceToTargetId then drives the helpers
     * that copy member quotes, parts, export info, formula settings, titles, multi-language data
     * and float info, and mobile report configs are copied last.
     */
    private void copyTemplate(Set<DynamicObject> dynamictemplate, Set<String> nameset, Set<String> numberset) {
        if (dynamictemplate == null || dynamictemplate.size() <= 0) {
            return;
        }
        List<String> numberlist = new ArrayList<>(dynamictemplate.size());
        List<DynamicObject> tosaveebobjs = new ArrayList<>(dynamictemplate.size());
        Map<String,String> mobconfigMap = new HashMap<>(8);
        String mobconfigStr ="";
        Map<String, List<DynamicObject>> toSaveRelatedObjMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> toSaveReadOnlyObjMap = new HashMap<>(16);
        Map<String, Long> copyNumberToSourceId = new HashMap<>(16);
        Map<Long, Long> sourceToTargetId = new HashMap<>(16);
        Map<Long, DynamicObject> sourceToTargetDyna = new HashMap<>(16);
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();

        // Maps source id to copied name; mobile configs are later matched to their copies through
        // this name.
        Map<Long,String> sourceTemplateIdAndNameMap = new HashMap<>(dynamictemplate.size());
        for (DynamicObject sourceTemplate : dynamictemplate) {
            DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(sourceTemplate,true,true);
            String temp_name = cloneobj.getString("name");
            // The suffix is added before getCopyName runs. The final name is put into nameset, so
            // two sources in one batch cannot receive the same name; numbers are handled the same
            // way with numberset.
            String name = temp_name.length() > MAX_NUMBER_COUNT ?(temp_name.substring(0,45) + "copy"):(temp_name + "copy");
            cloneobj.set("name", this.getCopyName(name,nameset, 1));
            nameset.add(cloneobj.getString("name"));
            String temp_number = cloneobj.getString("number");
            String number = temp_number.length() > MAX_NUMBER_COUNT ?(temp_number.substring(0,45) + "copy"):(temp_number + "copy");
            cloneobj.set("number", this.getCopyName(number,numberset,1));
            numberset.add(cloneobj.getString("number"));
            numberlist.add(cloneobj.getString("number"));
            // EBFIX copies are set back to INTERIM status; every other type keeps the source
            // status.
            String templateType = cloneobj.getString("templatetype");
            //复制的固定模板设置为编辑中
            if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
                cloneobj.set("templatestatus", TemplateStatus.INTERIM.getValue());
            }
            // Audit fields are reset, so each copy belongs to the current user and the whole batch
            // shares one timestamp.
            cloneobj.set("creator_id", userId);
            cloneobj.set("modifier_id", userId);
            cloneobj.set("modifyTime", time);
            cloneobj.set("createTime", time);
            BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(cloneobj);
            sourceTemplateIdAndNameMap.put(sourceTemplate.getLong("id"),cloneobj.getString("name"));
            //需要复制的模板数据
            tosaveebobjs.add(cloneobj);
            // 复制多维属性设置 start
            List<Long> propertyDyIds = TemplateHelper.isExistsPropertySetDy(sourceTemplate.getLong("id"));
            if (propertyDyIds != null && propertyDyIds.size() > 0) {
                   List<DynamicObject> toSaveRelatedObjs = toSaveRelatedObjMap.get(cloneobj.getString("number"));
                   if(toSaveRelatedObjs == null){
                       toSaveRelatedObjs = new ArrayList<>(16);
                       toSaveRelatedObjMap.put(cloneobj.getString("number"), toSaveRelatedObjs);
                   }
                   DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
                   Object[] pks = propertyDyIds.toArray(new Object[propertyDyIds.size()]);
                   DynamicObject[]  dimPropertySetDys = BusinessDataServiceHelper.load(pks, dimPropertySetType);
                   if(dimPropertySetDys != null){
                       for (DynamicObject dynamicObject : dimPropertySetDys){
                           if(dynamicObject != null){
                               toSaveRelatedObjs.add((DynamicObject) OrmUtils.clone(dynamicObject,true, true));
                           }
                       }
                   }
            }

            // Read-only row/column settings are gathered per copy and later passed to
            // saveRelatedReadOnlyConfig together with the saved templates.
            TemplateRowColReadOnlyHelper.addRelatedDynReadOnlySet(toSaveReadOnlyObjMap, sourceTemplate, cloneobj);

            // Numbers are unique within the batch because numberset grows with each copy, so this
            // map never overwrites a source.
            copyNumberToSourceId.put(cloneobj.getString("number"), sourceTemplate.getLong("id"));
        }
        // 复制多维属性设置 end
        this.queryTemplateNumberRepeat(numberlist.toArray(new String[]{}));
        // save returns the stored objects carrying their generated ids, and every later step reads
        // ids from this array.
        Object[] savedTemplates = SaveServiceHelper.save(tosaveebobjs.toArray(new DynamicObject[]{}));
        if(savedTemplates != null && toSaveRelatedObjMap != null && toSaveRelatedObjMap.size()> 0){
            for(Object template : savedTemplates){
                if(template instanceof DynamicObject){
                    List<DynamicObject> toSaveRelatedObjs = toSaveRelatedObjMap.get(((DynamicObject) template).getString("number"));
                    if(toSaveRelatedObjs != null){
                        for(DynamicObject relatedObj : toSaveRelatedObjs){
                            // Each cloned property row is pointed at its new template before it is
                            // saved.
                            relatedObj.set("template_id", ((DynamicObject) template).getLong("id"));
                        }
                        SaveServiceHelper.save(toSaveRelatedObjs.toArray(new DynamicObject[]{}));
                    }
                }
            }
        }
        TemplateRowColReadOnlyHelper.saveRelatedReadOnlyConfig(savedTemplates, toSaveReadOnlyObjMap);

        // 复制模板相关
        if(savedTemplates != null && savedTemplates.length > 0){
            // Only saved copies whose number maps back to a source are paired. The helpers below
            // receive either the source-to-target id pairs or the saved objects themselves.
            for(Object template : savedTemplates){
                if(template instanceof DynamicObject){
                    Long sourceId = copyNumberToSourceId.get(((DynamicObject) template).getString("number"));
                    Long targetId = ((DynamicObject) template).getLong("id");
                    if(sourceId != null && targetId != null){
                        sourceToTargetId.put(sourceId, targetId);
                        sourceToTargetDyna.put(sourceId, (DynamicObject) template);
                    }
                }
            }
            // 复制成员引用
            TemplateHelper.copyMemberQuote(sourceToTargetId);
            // 复制模板部件
            TemplateHelper.copyTemplatePart(this.getModelId(), sourceToTargetDyna);
            // 复制导出相关
            TemplateHelper.copyExportInfo(sourceToTargetId);
            // 复制公式设置
            TemplateFormulaSettingHelper.copyTemplate(this.getModelId(), sourceToTargetId);
            // 复制标题
            TemplateTitleHelper.copyTemplate(this.getModelId(), sourceToTargetId);
            // 复制模板多语
            TemplateMultiLangService.getInstance().copyMultiLang(this.getModelId(),sourceToTargetId);
            TemplateHelper.copyFloatMuliInfo(getModelId(), sourceToTargetDyna);
            TemplateHelper.copyFloatMuliSeqInfo(getModelId(), sourceToTargetDyna);

            //复制 手机配置
            Set<Long> sourceTemplateIdSet = sourceTemplateIdAndNameMap.keySet();
            // Loads the mobile report configs of the sources and keys their content by copied
            // name. For example, source 7 copied as "Plancopy" gives the entry "Plancopy" with the
            // config of 7.
            DynamicObject[] templates = BusinessDataServiceHelper.load("eb_mobreportconfig",
                    "template,mobconfig",
                    new QFilter[]{new QFilter("template", "in", sourceTemplateIdSet)});
            for (DynamicObject template : templates) {
                String  mobconfig = template.getString("mobconfig");
                if(StringUtils.isNotEmpty(mobconfig)){
                    mobconfigMap.put(sourceTemplateIdAndNameMap.get(template.getDynamicObject("template").getLong("id")),mobconfig);
                }
            }
            List<DynamicObject> save = new ArrayList<>(savedTemplates.length);
            for (Object savedTemplate : savedTemplates) {
                //按复制后的模板名称匹配手机配置
                String name = ((DynamicObject)savedTemplate).getLocaleString("name").getLocaleValue();
                String mobConfig = mobconfigMap.get(name);
                if(!StringUtils.isEmpty(mobConfig)){
                    DynamicObject  dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_mobreportconfig");
                    dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
                    dynamicObject.set("template", ((DynamicObject)savedTemplate).get("id"));
                    dynamicObject.set("number", ((DynamicObject)savedTemplate).get("number"));
                    dynamicObject.set("mobconfig", mobConfig);
                    save.add(dynamicObject);
                }
            }
            if(save.size() > 0){
                SaveServiceHelper.save(save.toArray(new DynamicObject[]{}));
            }
        }
    }

    private void showRuleForm(Long tempid, Long dataSetId,String entity, Long modelId,String caption) {
        // Opens the rule group list as a new main tab. It passes the model, dataset and template
        // ids, plus the isFromTemp flag.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("MODELID", modelId);
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        formShowParameter.setCustomParam("tempId", tempid);
        formShowParameter.setCustomParam("isFromTemp", true);
        formShowParameter.setFormId(entity);
        formShowParameter.setCaption(caption);
        // 显示为标签
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // treecheckbox decides whether child catalogs are included; the refresh re-runs
            // setFilter, which reads it.
            case "treecheckbox":
                refrushBillList();
                break;
            case "modelbd":

                // A cleared F7 is set back to the cached model id. Choosing the cached model again
                // returns early, skipping both the rebuild and the style insert. A new model is
                // saved as the user's choice and cached before the tree and list rebuild, because
                // both read the id from the page cache.
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "modelbd");
                if (IDUtils.isNull(modelId)) {
                    this.getModel().setValue("modelbd", this.getPageCache().get(KEY_MODEL_ID));
                } else {
                    if(modelId.equals(IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID)))){
                        return;
                    }
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.cacheModelId(modelId);
                    refreshTreeAndBillListData(modelId);
                }
                TemplateService.getInstance().insertDefaultTemplateStylePojo(getModelId());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field's F7 is filtered. The control's own filters plus ModelUtil's model
        // filter become the list filter of the selection form.
        if (getModelSign().equals(key) && this.getControl(getModelSign()) != null) {
            ListShowParameter showParameter =
                    (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(getModelSign())).getQFilters();
            if(qFilterList == null){
                qFilterList = new ArrayList<>();
            }
            //体系默认过滤条件
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case TEMPLATEADDCLOSECALLBACK_EB:
                Object returndata = closedCallBackEvent.getReturnData();
                // The returned string is deserialized into a BgTemplate, completed with the
                // focused catalog, model and business model, then opened. The log wording for type
                // 4 matches the type that openDynamicTemplateProcessPage opens with isFix set.
                if (returndata != null) {
                    BgTemplate bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) returndata);
                    this.fillDynamicTemplateFromReturnData(bgTemplate);
                    this.openDynamicTemplateProcessPage(bgTemplate);
                    if(bgTemplate.getTemplatetype() == 4){
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u65b0\u589e\u56fa\u5b9a\u6a21\u677f", "BgTemplateListPlugin_52", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u65b0\u589e\u56fa\u5b9a\u6a21\u677f\uff0c\u7f16\u7801\u4e3a\uff1a%1$s\u3002", "BgTemplateListPlugin_43", "epm-eb-formplugin");
                        writeLog(null,"add",opName,opDesc,new String[]{bgTemplate.getNumber()});
                    }else{
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u65b0\u589e\u52a8\u6001\u6a21\u677f", "BgTemplateListPlugin_51", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u65b0\u589e\u52a8\u6001\u6a21\u677f\uff0c\u7f16\u7801\u4e3a\uff1a%1$s\u3002", "BgTemplateListPlugin_44", "epm-eb-formplugin");
                        writeLog(null,"add",opName,opDesc,new String[]{bgTemplate.getNumber()});
                    }
                }
                break;
            case TEMPLATEPROCESSCLOSECALLBACK:
                refrushBillList();
                break;
            case TEMPLATE_CATALOG_CLOSECALLBACK:
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                // Only a non-empty id list triggers a rebuild. The first id is focused together
                // with its parent id, with null for a root node, and the list then shows that
                // catalog.
                if (ids != null && ids.size() > 0) {
                    TreeModel treeModel = refrushTree(null);
                    if(treeModel != null){
                        Long nodeid = ids.get(0);
                        ITreeNode currentnode = treeModel.searchByNodeId(nodeid);
                        String parentid = currentnode.getParent() == null ? null : currentnode.getParent().getId().toString();
                        TreeView treeview = this.getControl(TEMPLATECATALOG_TREE);
                        treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
                        this.refrushBillList();
                    }
                }
                break;
            case TEMPLATEMOVECLOSEKEY:
                if (closedCallBackEvent.getReturnData() != null) {
                    // The cached tree is reused because moving templates changes no catalog. A
                    // root target is focused with parent id 0, and the target name becomes the
                    // destination in the move log.
                    Long focustemplatecatalogid = Long.parseLong((String) closedCallBackEvent.getReturnData());
                    TreeModel treeModel = TreeModel.toTreeModel(getPageCache());
                    ITreeNode templatecatalog_treenode = treeModel.searchByNodeId(focustemplatecatalogid);
                    Long parentid = templatecatalog_treenode.getParent() == null ? Long.valueOf(0) : templatecatalog_treenode.getParent().getId();
                    TreeNode treenode = new TreeNode(String.valueOf(parentid), String.valueOf(templatecatalog_treenode.getId()), null);
                    TreeView treeview = this.getControl(TEMPLATECATALOG_TREE);
                    treeview.focusNode(treenode);
                    this.refrushBillList();
                    String toPath = templatecatalog_treenode.getName();
                    writeCopyLog(toPath);
                }
                break;
            case "BATCH_MODIFY_CLOSE_CALL_BACK_KEY" :
                Object returnDataObject = closedCallBackEvent.getReturnData();
                // The batch dialog returns JSON, and only the "btnok" key string refreshes the
                // list, so other closes leave it as is.
                if (returnDataObject instanceof String){
                    String returnDataObjectString = (String) returnDataObject;
                    BatchModifyPojo batchModifyPojo = JsonUtils.readValue(returnDataObjectString, BatchModifyPojo.class);
                    if("btnok".equals(batchModifyPojo.getKeyString())){
                        this.refrushBillList();
                    }
                }
                break;
            default:
        }
    }

    /**
     * 记录移动日志
     * @param toPath 去往的目标分类节点路径
     */
    private void writeCopyLog(String toPath) {

        // Reads the map that movetemplate cached before opening the move form. The moved template
        // names are joined with one separator, and the source path is the text of the first tree
        // node selected at that time. Nothing is logged when the cache entry is missing.
        String logDataFormCopy = this.getView().getPageCache().get("logDataFormCopy");
        if (logDataFormCopy != null){
            Map<String,Object> map = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(logDataFormCopy);
            Object[] focustemplateids = (Object[])map.get("focustemplateids");
            QFilter qFilter = new QFilter("id", "in", focustemplateids);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id,number,name", qFilter.toArray());
            StringJoiner joiner = new StringJoiner("\u3001");
            if(!query.isEmpty()) query.forEach(dy -> {
                String name = dy.getString("name");
                joiner.add(name);
            });
            ArrayList<HashMap<String, Object>> selectTreeNode = (ArrayList<HashMap<String, Object>>) map.get("selectTreeNode");
            String formPath = (String) selectTreeNode.get(0).get("text");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u79fb\u52a8", "BgTemplateListPlugin_45", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%1$s\u6a21\u677f\u4ece%2$s\u79fb\u52a8\u81f3%3$s\uff0c\u64cd\u4f5c\u6210\u529f\u3002", "BgTemplateListPlugin_46", "epm-eb-formplugin");
            this.writeLog(null,"move",opName,opDesc,new String[]{joiner.toString(),formPath,toPath});
        }


    }

    private void cacheModelId(Long modelId) {
        // modelId must not be null, so callers test IDUtils.isNull before caching.
        this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
    }

    private Long getModelIdFromCache() {
        // Reads the same cache entry as getModelId but converts through Convert.toLong rather than
        // Long.parseLong.
        return Convert.toLong(this.getPageCache().get(KEY_MODEL_ID));
    }

    private void refreshTreeAndBillListData(Long modelId) {
        // The modelId argument is not read; both refreshes take the model from the page cache, so
        // propertyChanged caches it first.
        refrushTree(null);
        this.refrushBillList();
    }

    protected void refreshTreeAndKeepSelect() {
        // The focus id is taken before refrushTree, because the rebuild focuses the root. If the
        // node still exists, its parent is looked up and focus is restored; otherwise the root
        // stays focused.
        String focusNodeId = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        TreeNode selectNode=null;
        TreeModel treeModel = refrushTree(null);
        if(treeModel!=null){
            if(StringUtils.isNotEmpty(focusNodeId)){
                ITreeNode currentNode = treeModel.searchByNodeId(Long.parseLong(focusNodeId));
                if(currentNode!=null){
                    String parentId = currentNode.getParent() == null ? null : currentNode.getParent().getId().toString();
                    selectNode = new TreeNode(parentId, focusNodeId, null);
                    ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).focusNode(selectNode);
                }
            }
        }
        refrushBillList();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
        // A missing row returns without cancelling, so the default link handling proceeds. On the
        // other two paths the default open is cancelled.
        if(dyna == null){
            return;
        }
        // The rulegroup column opens the rule list. Any other link first checks whether another
        // user holds the template lock, then opens the editor through the template helper.
        if("rulegroup".equalsIgnoreCase(args.getFieldName())){
            this.showRuleForm(dyna.getLong("id"),dyna.getLong("dataset.id"),"eb_bizrulegrouplist2",getModelIdFromCache(), ResManager.loadKDString("\u89c4\u5219\u5217\u8868",
                    "BgTemplateListPlugin_39", "epm-eb-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        TemplateMutexServiceHelper.checkOtherIsLock(dyna.getLong("id"),dyna.getLong("model.id"));
        kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dyna, this.getView(), this);
        args.setCancel(true);
    }

    private void openDynamicTemplatePage(boolean isFixTemplate) {
        // Opens the wizard without a version; btn_addtemplate uses the two-argument form with V2.
        this.openDynamicTemplatePage(isFixTemplate, null);
    }

    private void openDynamicTemplatePage(boolean isFixTemplate, String versionString) {
        // Needs a cached model and a focused catalog. The pojo carries EBFIX or DYNAMIC as the
        // type name, a version only when one is given, and the model and catalog ids as custom
        // params. The wizard's close is handled under TEMPLATEADDCLOSECALLBACK_EB.
        if (!this.validator()) {
            return;
        }
        Long modelid = this.getModelIdFromCache();
        TreeView treeView = this.getControl(TEMPLATECATALOG_TREE);
        String catelogId = treeView.getTreeState().getFocusNodeId();
        if(StringUtils.isEmpty(catelogId)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6a21\u677f\u5206\u7c7b\u3002",
                    "BgTemplateListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }
        OpenTemplatePojo openTemplatePojo = new OpenTemplatePojo();
        if (isFixTemplate) {
            openTemplatePojo.setBgTemplateTypeEnumNameString(BgTemplateTypeEnum.EBFIX.name());
        }else {
            openTemplatePojo.setBgTemplateTypeEnumNameString(BgTemplateTypeEnum.DYNAMIC.name());
        }
        if(StringUtils.isNotEmpty(versionString)){
            openTemplatePojo.setVersionString(versionString);
        }
        Map<String,String> customParamMap = Maps.newHashMapWithExpectedSize(2);
        customParamMap.put(KEY_MODEL_ID, Convert.toStr(modelid));
        customParamMap.put("KEY_TEMPLATE_CATALOG_ID", catelogId);
        openTemplatePojo.setCustomParamMap(customParamMap);
        TemplateProcessHelper.open(this.getView(), openTemplatePojo, new CloseCallBack(this, TEMPLATEADDCLOSECALLBACK_EB));
    }

    private void deleteTemplate() {
        // Checks run in order: a selection, then no ERP-controlled row, then no references. Only
        // then is confirmation requested, and the delete itself happens in confirmCallBack.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectids == null || selectids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u6a21\u677f\u8bb0\u5f55\u3002",
                    "BgTemplateListPlugin_15", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if(ErpMappingRelationService.getInstance().checkBatchErpControl(billList)){
            getView().showTipNotification(FormPluginTipUtils.erpControlTemplateDelete());
            return;
        }
        if(checkIsReferenced(selectids)){
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u5220\u9664\uff1f",
                "BgTemplateListPlugin_17", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_TEMPLATE_COMFIRM, this));
    }

    /**
     * 所选模板被任务、滚动预算、编制方案、模板权限、分配方案或其它模板引用时，不允许删除
     * @param pks 模板id列表
     * @return true：已被引用
     */
    private boolean checkIsReferenced(Object[] pks) {
        // Stops at the first kind of reference found and shows a matching tip. Tasks are queried
        // by name so the tip can list them, while roll configs, template orgs and template user
        // rows only need to exist. Last come the ErpDisSchemeQuote lookup and the check for other
        // templates quoting these ones.
        if (pks == null || pks.length == 0) {
            return false;
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name",
                new QFilter[]{new QFilter("entryentity.templateid", "in", pks)});
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6a21\u677f\u5df2\u88ab\u4efb\u52a1\u201c%s\u201d\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                    "BgTemplateListPlugin_16", "epm-eb-formplugin",
                    new Object[]{dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet())}));
            return true;
        }
        if(QueryServiceHelper.exists("eb_rollconfig",
                new QFilter[]{new QFilter("rolltemplate.fbasedataid", "in", pks)})){
            this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6a21\u677f\u5df2\u88ab\u6eda\u52a8\u9884\u7b97\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                    "BgTemplateListPlugin_40", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        if(QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("template", "in", pks)})
                ||QueryServiceHelper.exists("eb_templateuser_entity",new QFilter[]{new QFilter("templateid", "in", pks)})){
            this.getView().showTipNotification(ResManager.loadKDString("\u6a21\u677f\u5df2\u88ab\u7f16\u5236\u65b9\u6848\u6216\u9884\u7b97\u6a21\u677f\u6743\u9650\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                    "BgTemplateListPlugin_42", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        // 是否有被分配的方案
        {
            // Primary keys arrive as Objects and are turned into Longs for the two quote services.
            Set<Long> templateIds = new HashSet<>(16);
            for (Object pk : pks) {
                templateIds.add(ConvertUtils.toLong(pk));
            }

            Map<Long, Set<Long>> quoteMap = ErpDisSchemeQuote.queryQuote(this.getModelId(), EbStrategyEnum.TEMPLATE.getNumber(), 0L, templateIds);
            if (quoteMap != null && !quoteMap.isEmpty()) {
                this.getView().showTipNotification(FormPluginTipUtils.deleteTemplateRefDisScheme());
                return true;
            }
            // 是否有被其它模板引用
            CheckQuote checkQuote = new CheckQuote(this.getModelId(), 0L, templateIds, MemberTypeEnum.TEMPLATE);
            QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
            if (quoteCheckResult.isHasQuote()) {
                this.getView().showTipNotification(ResManager.loadResFormat("%1\u4e0d\u53ef\u5220\u9664", "AnalyReportVariableListPlugin_10", "epm-eb-formplugin", new Object[]{quoteCheckResult.getMsg()}));
                return true;
            }
        }
        return false;
    }

    private void downAndUpMember(String key) {
        // Moves the focused catalog one place among its siblings, using the cached tree. With
        // siblings A, B, C, pressing up on B swaps it with A. Up on A, down on C, or a parent with
        // a single child only shows a tip. After a swap the tree is rebuilt with the moved node
        // kept in focus.
        TreeView treeView = (TreeView) this.getView().getControl(TEMPLATECATALOG_TREE);
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        // 选中的结点为空
        if (StringUtils.isEmpty(selectNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u4e2a\u6a21\u677f\u5206\u7c7b\u3002",
                    "BgTemplateListPlugin_19", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long currentnodeid = Long.parseLong(selectNodeId);
        TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
        TemplateCataLogTree current_templateCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
        TemplateCataLogTree parent = (TemplateCataLogTree) current_templateCataLogTree.getParent();
        boolean issuccess = false;
        //判断当前节点是否是树的顶层
        if (parent == null || parent.getChildren().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u5206\u7c7b\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u9876\u5c42\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002",
                    "BgTemplateListPlugin_20", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (parent.getChildren().size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u5206\u7c7b\u7684\u7236\u8282\u70b9\u53ea\u6709\u4e00\u4e2a\u4e0b\u7ea7\u8282\u70b9\uff0c\u4e0d\u80fd\u4e0a\u4e0b\u79fb\u52a8\u3002",
                    "BgTemplateListPlugin_21", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            List<TemplateCataLogTree> brothers = new ArrayList<>(parent.getChildren());
            int index = brothers.indexOf(current_templateCataLogTree);
            if ("btn_up".equals(key) && index == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u5206\u7c7b\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u9876\u5c42\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002",
                        "BgTemplateListPlugin_20", "epm-eb-formplugin", new Object[0]));
                return;
            } else if ("btn_down".equals(key) && index == brothers.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u5206\u7c7b\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u4e0b\u5c42\uff0c\u4e0d\u80fd\u4e0b\u79fb\u3002",
                        "BgTemplateListPlugin_22", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                TemplateCataLogTree toswap = null;
                if ("btn_up".equals(key)) {
                    toswap = brothers.get(index - 1);
                } else {
                    toswap = brothers.get(index + 1);
                }
                this.swapTemplateCatalog(current_templateCataLogTree, toswap);
                issuccess = true;
            }
        }
        if (issuccess) {
            TreeNode selecttreeNode = new TreeNode(String.valueOf(current_templateCataLogTree.getParent().getId()), selectNodeId, null);
            this.refrushTree(selecttreeNode);
        }
    }

    private void swapTemplateCatalog(TemplateCataLogTree current_templateCataLogTree, TemplateCataLogTree toswap) {
        // Example: siblings A=1, B=2, C=3 with B moved down become A=1, B=3, C=2. The siblings are
        // reloaded by id as eb_templatecatalog objects, and an update log entry follows the save.
        Map<Long, Object> seqMap = new HashMap<>(16);
        for (Object child : ((TemplateCataLogTree) current_templateCataLogTree.getParent()).getChildren()) {
            TemplateCataLogTree sibling = (TemplateCataLogTree) child;
            seqMap.put(sibling.getId(), sibling.getSeq());
        }
        seqMap.put(current_templateCataLogTree.getId(), toswap.getSeq());
        seqMap.put(toswap.getId(), current_templateCataLogTree.getSeq());
        List<Long> ids = new ArrayList<>(seqMap.keySet());
        DynamicObject[] objs = BusinessDataServiceHelper
                .load(ids.toArray(), ORM.create().newDynamicObject("eb_templatecatalog").getDataEntityType());
        // The two catalogs exchange their sequence values. All siblings are saved with their
        // compact tree sequences so the stored order matches the tree.
        for (DynamicObject obj : objs) {
            obj.set("sequence", seqMap.get(obj.getLong("id")));
        }
        SaveServiceHelper.save(objs);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4fee\u6539", "BgTemplateListPlugin_23", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u4fee\u6539\u6a21\u677f\u6210\u529f", "BgTemplateListPlugin_24", "epm-eb-formplugin");
        writeLog("update",opName,opDesc);
    }

    public boolean isRootCatalog(String nodeid) {
        // Searches the cached tree. A node with no parent, or with a parent id of 0, counts as
        // root; an id missing from the cache returns false.
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        ITreeNode treenode = treeModel.searchByNodeId(Long.parseLong(nodeid));
        if (treenode != null && (treenode.getParent() == null || treenode.getParent().getId().longValue() == 0)) {
            return true;
        }
        return false;
    }

    private void openDynamicTemplateProcessPage(BgTemplate bgTemplate) {
        IFormView mainview = this.getView().getMainView();
        // The page id joins this page id, the catalog id and the number; for example "p1", 10 and
        // "T01" give "p110T01". A second open of the same template therefore finds the existing
        // view and activates it.
        String pageid = this.getView().getPageId() + bgTemplate.getCatalog() + bgTemplate.getNumber();
        IFormView toshowview = null;
        if (mainview != null) {
            toshowview = mainview.getView(pageid);
        } else {
            toshowview = this.getView().getView(pageid);
        }
        //未打开时新建页面，已打开则激活
        if (toshowview == null) {
            FormShowParameter templateform = new FormShowParameter();
            templateform.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(bgTemplate));
            CloseCallBack closeCallBack = new CloseCallBack(this,TEMPLATEPROCESSCLOSECALLBACK);
            templateform.setCloseCallBack(closeCallBack);
            // 显示为标签
            XKMerge.setMainNewTabPage(this.getView(), templateform, this.getBizAppId());
            // New tabs open eb_fixtemplate for type 4 and for non-V2 versions, and
            // eb_dynamictemplate2 for V2. The caption wording depends only on type 4.
            boolean isFix = bgTemplate.getTemplatetype() == 4;
            if(isFix ){
                templateform.setFormId("eb_fixtemplate");
            }else {
                //如果编辑器版本为V2，则使用动态模板2
                if(EbTemplateVersionEnum.V2.name().equals(bgTemplate.getTempversionString())){
                    templateform.setFormId("eb_dynamictemplate2");
                }else {
                    templateform.setFormId("eb_fixtemplate");
                }
            }
            if(isFix){
                templateform.setCaption(ResManager.loadResFormat(
                        "\u7f16\u8f91\u56fa\u5b9a\u6a21\u677f-%1",
                        "BgTemplateListPlugin_36", "epm-eb-formplugin", new Object[]{bgTemplate.getName()}));
            }else{
                templateform.setCaption(ResManager.loadResFormat("\u7f16\u8f91\u52a8\u6001\u6a21\u677f-%1",
                        "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{bgTemplate.getName()}));
            }
            templateform.setCustomParam(KEY_MODEL_ID, bgTemplate.getModelID());
            this.getView().showForm(templateform);
        } else {
            toshowview.activate();
            this.getView().sendFormAction(toshowview);
        }
    }

    private void checkTemplateIsOpenByCatalog(List<Long> childids) {
        // Checks the lock of every template in the given catalogs. The model id taken from the
        // first row is reused for all of them, and the DataSet is closed in finally.
        QFilter qFilter = new QFilter("templatecatalog", "in", childids);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity",
                "id, model, number", new QFilter[]{qFilter}, null);
        try {
            Long modelid = 0l;
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                Long templateId = row.getLong("id");
                if(modelid == 0l){
                    modelid = row.getLong("model");
                }
                TemplateMutexServiceHelper.checkIsLock(templateId,modelid);
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

    }



    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installs TemplateListDataProvider as the list's data provider.
        args.setListDataProvider(new TemplateListDataProvider());
    }

    /**
     * Formats ids as a SQL IN list: [5, 7] gives "(5, 7)", and an empty iterator gives "()". The
     * catalog delete always passes a list holding at least the deleted node.
     */
    public String toListString(Iterator<Long> iterator) {
        if (!iterator.hasNext()) {
            return "()";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('(');

            Object e;
            while (true) {
                e = iterator.next();
                sb.append(e);
                if (!iterator.hasNext()) {
                    break;
                }

                sb.append(',').append(' ');
            }

            return sb.append(')').toString();
        }
    }


    private void fillDynamicTemplateFromReturnData(BgTemplate bgTemplate) {
        // Completes the wizard result with the focused tree node as catalog and the model field's
        // id. The business model is looked up from the template's dataset id.
        TreeView  tree = this.getControl(TEMPLATECATALOG_TREE);
        Long catelogId = Long.valueOf(tree.getTreeState().getFocusNodeId());
        if (catelogId == null) {
            catelogId = 0L;
        }
        Long modelid = ((DynamicObject) this.getModel().getValue(getModelSign())).getLong("id");
        bgTemplate.setCatalog(catelogId);
        bgTemplate.setModelID(modelid);
        bgTemplate.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(bgTemplate.getDatasetID()));
    }


    private void newTemplateCatalog(String nodeId,boolean isAddNew) {
        // Opens the catalog form modally. ERP-controlled nodes get an add or edit tip instead.
        // Adding passes the focused node as parent and id 0, so a new record opens; editing
        // refuses the root and opens the focused node by id.
        if(ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(nodeId))){
            getView().showTipNotification(isAddNew ? FormPluginTipUtils.erpControlTemplateCatalogAdd() : FormPluginTipUtils.erpControlTemplateCatalogEdit());
            return;
        }
        Map<String,Object> params=new HashMap<String,Object>();
        Long modelid = this.getModelIdFromCache();
        params.put("model",modelid);
        CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATE_CATALOG_CLOSECALLBACK);
        if(isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent",id);
            showTemplateCatalogForm("eb_templatecatalog", params, (CloseCallBack) closeCallBack, ShowType.Modal,0L);
        }else {
            if(this.isRootCatalog(nodeId)){
                this.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u80fd\u4fee\u6539\u3002",
                        "BgTemplateListPlugin_29", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long id = Long.parseLong(nodeId);
            showTemplateCatalogForm("eb_templatecatalog", params, (CloseCallBack) closeCallBack, ShowType.Modal,id);
        }
    }

    private void showTemplateCatalogForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // An id of 0 means a new record; any other id opens that record in EDIT status. Empty
        // params are not set.
        if(id!=0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * @param selecttreeNode 需要定位的节点
     * @return 刷新后的树模型，没有分类树时为null
     **/
    protected TreeModel refrushTree(TreeNode selecttreeNode) {
        // Rebuilds the tree for the cached model, and returns null, changing nothing, when no
        // catalog tree exists. The tree is cached both as JSON under treeCacheName and through
        // cache2page, which downAndUpMember, movetemplate, isRootCatalog, getBillListQfilter and
        // the delete flow read back.
        TreeView treeview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
        Long modelID = this.getModelIdFromCache();
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelID, this.getClass().getName());
        if (root == null) {
            return null;
        }
        root = reSeqTree(root);
        TreeModel treeModel = new TreeModel(root);

        //缓存树节点
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));

        // 清理搜索树缓存
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        //缓存树
        treeModel.cache2page(this.getPageCache());
        if (selecttreeNode == null) {
            // Without a given node the root is focused with a null parent, which is the focus that
            // refreshTreeAndKeepSelect and the callbacks then override.
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        } else {
            treeview.focusNode(selecttreeNode);
        }
        return treeModel;
    }

    /**
     * Renumbers the children of each level 1, 2, 3 in their current order, recursively and in
     * memory only, so stored sequences 10, 20, 40 become 1, 2, 3. swapTemplateCatalog later writes
     * these compact values when a move is saved.
     */
    private TemplateCataLogTree reSeqTree(TemplateCataLogTree root) {
        int i = 1;
        for (Object child : root.getChildren()) {
            TemplateCataLogTree childTree = (TemplateCataLogTree)child;
            childTree.setSeq(i);
            i++;
            if (childTree.getChildren().size() != 0) {
                reSeqTree(childTree);
            }
        }
        return root;
    }


    protected void refrushBillList() {
        BillList billList = this.getView().getControl("billlistap");
        // The selection is cleared first, so rows chosen under the old filter are not kept. The
        // refresh runs setFilter again.
        billList.setClearSelection(true);
        billList.refresh();
    }


    private QFilter getBillListQfilter() {
        // Builds the model filter plus a catalog filter. With focus on node 5 and children 6 and
        // 7, the catalog filter is templatecatalog = 5, or templatecatalog in (5, 6, 7) when
        // treecheckbox is checked. Without a focus, only the model filter applies.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());

        String focusnodeid = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        if (focusnodeid != null) {
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
            QFilter qFilter1 = new QFilter("templatecatalog", "=", Convert.toLong(focusnodeid));
            if (isallchild) {
                TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
                // The true flag includes the focused node itself in the returned ids.
                List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusnodeid), true);
                qFilter1 = new QFilter("templatecatalog", "in", childrenids);
            }
            qFilter = qFilter.and(qFilter1);
        }
        // addOtherFilter returns nothing and qFilter is not reassigned, so an override must extend
        // the given filter object itself.
        addOtherFilter(qFilter);
        return qFilter;
    }

    /**
     * 子类追加过滤条件
      */
    protected void addOtherFilter(QFilter qFilter) {
    }


    /**
    * 移动模板
    */
    private void movetemplate(){
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Opens the move form modally for the selected templates, after a selection and an ERP
        // check.
        if(billList.getSelectedRows().size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u8bb0\u5f55\u3002",
                    "BgTemplateListPlugin_33", "epm-eb-formplugin", new Object[0]));
            return ;
        }
        if(ErpMappingRelationService.getInstance().checkBatchErpControl(billList)){
            getView().showTipNotification(FormPluginTipUtils.erpControlTemplateMove());
            return;
        }
        String focusnodeid = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        // A tree without a root or without children has nowhere to move templates to.
        if(treeModel.getRoot() == null || treeModel.getRoot().getChildren().size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u79fb\u52a8\u5230\u7684\u6a21\u677f\u5206\u7c7b\u3002",
                    "BgTemplateListPlugin_34", "epm-eb-formplugin", new Object[0]));
            return ;
        }
        Long modelkey = this.getModelIdFromCache();
        Object[] focusedids = billList.getSelectedRows().getPrimaryKeyValues();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_templatemove");
        showParameter.setCustomParam(KEY_MODEL_ID, modelkey);//体系id
        showParameter.setCustomParam("cataLogType", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());//树的类型
        showParameter.setCustomParam("nodeid", focusnodeid);//需要被移动的节点id
        showParameter.setCustomParam("listPageID", this.getView().getPageId());//模板列表界面的pageid
        showParameter.setCustomParam("focustemplateids", ObjectSerialUtil.toByteSerialized(focusedids));//需要移动的模板的id
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEMOVECLOSEKEY);
        showParameter.setCloseCallBack(closeCallBack);

        //记录移动日志
        Map<String,Object> map = new HashMap<>(8);
        // The selected ids and the tree's selected nodes are cached before the form opens.
        // writeCopyLog uses them to name the moved templates and the source catalog when the form
        // closes.
        map.put("focustemplateids",focusedids);
        map.put("selectTreeNode", ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getSelectedNodes());
        this.getView().getPageCache().put("logDataFormCopy", ObjectSerialUtil.toByteSerialized(map));
        this.getView().showForm(showParameter);
    }


    @Override
    public void refresh() {
        // Reached through IRefreshList, so other pages can reload this list.
        this.refrushBillList();
    }


    private boolean validator() {
        // Checks only that a model id is cached, not that the model still exists.
        String modulid = this.getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isEmpty(modulid)) {
            this.getView().showTipNotification(getMODEL_NOTEXISTS());
            return false;
        }
        return true;
    }

    private void updateAllTemplateStatus(List<Long> targetId){
        //体系没有子体系时,不需要更新子体系信息
        if(CollectionUtils.isNotEmpty(targetId)){
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(this.getModelId());
            if(CollectionUtils.isNotEmpty(allSubIds)) {
                QFilter qFilter = new QFilter("id", "in", Sets.newHashSet(targetId));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templatecatalog", "number",
                        qFilter.toArray());
                if(CollectionUtils.isNotEmpty(dynamicObjects)){
                    Set<String> numbers = new HashSet<>(16);
                    dynamicObjects.forEach(e -> numbers.add(e.getString("number")));
                    qFilter = new QFilter("number", "in", numbers);
                    // The current model is added, so its own catalogs match as well as those of
                    // the sub-models.
                    allSubIds.add(this.getModelId());
                    qFilter.and("model", "in", allSubIds);
                    dynamicObjects = QueryServiceHelper.query("eb_templatecatalog", "id",
                            qFilter.toArray());
                    if(CollectionUtils.isNotEmpty(dynamicObjects)){
                        Set<Long> ids = new HashSet<>(16);
                        dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
                        qFilter = new QFilter("templatecatalog", "in", ids);
                        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,syncdate",
                                qFilter.toArray());
                        if(CollectionUtils.isNotEmpty(templates)) {
                            Set<Long> subIds = new HashSet<>(16);
                            templates.forEach(e -> subIds.add(e.getLong("id")));
                            BgmdMainSubControlHelper.getInstance().updateSubSign("eb_templateentity","3",subIds);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (callBackId.equals(DELETE_CATALOG_COMFIRM)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                TreeView tree=this.getControl(TEMPLATECATALOG_TREE);
                TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
                // Collects the focused node and its descendants. Their templates are marked for
                // sub-models and lock-checked, then moved to the deleted node's parent by direct
                // SQL, and only then are the catalogs deleted. Deleting node 5 under parent 2,
                // with child 6, moves the templates of 5 and 6 into 2. The tree is rebuilt with
                // the root in focus.
                ITreeNode currenttreenode = treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
                //孩子id 包括自身
                List<Long> childids = treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);
                //修改体系下所有模板变更标识
                this.updateAllTemplateStatus(childids);
                //检查所有要删除的模板是否被打开编辑
                this.checkTemplateIsOpenByCatalog(childids);
                //更新待删除节点的下的所有模板的分类id为其父亲节点id
                String idstrings = this.toListString(childids.iterator());
                StringBuilder sql=new StringBuilder();
                sql.append("update t_eb_template set FTEMPLATECATALOGID = ").append(currenttreenode.getParent().getId()).append(" where FTEMPLATECATALOGID in ")
                        .append(idstrings);
                // Templates are moved before DeleteServiceHelper runs, so none is left pointing at
                // a deleted catalog.
                DB.execute(DBRoute.of("epm"), sql.toString());
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templatecatalog"), childids.toArray());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5220\u9664", "BgTemplateListPlugin_25", "epm-eb-formplugin");

                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6a21\u677f\u5206\u7c7b\u5220\u9664\u6210\u529f\u3002", "BgTemplateListPlugin_26", "epm-eb-formplugin");
                this.writeLog("delete",opName,opDesc);

                refrushTree(null);
                refrushBillList();
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002",
                        "BgTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
        } else if (DELETE_TEMPLATE_COMFIRM.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                // Runs inside TX.required and deletes the template rows and everything keyed by
                // them. That covers dimension properties, read-only members, mobile configs,
                // parts, float info, permission records, multi-language data, formula and title
                // settings, and member quotes. Any exception is logged, the transaction is marked
                // for rollback, and the error is rethrown as KDBizException; the handle is closed
                // in finally.
                TXHandle th = TX.required();
                try {
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
                    List<Long> dynamictemplateids = new ArrayList<>(10);
                    // Only ids that still exist in storage are kept, and all later deletes use
                    // this reloaded list.
                    Map<Object, DynamicObject> templateobjs = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id,name",
                            new QFilter[]{new QFilter("id", "in", selectids)});
                    for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : templateobjs.entrySet()) {
                        dynamictemplateids.add(objectDynamicObjectEntry.getValue().getLong("id"));
                    }
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templateentity"), dynamictemplateids.toArray());
                    //需要同步删除"eb_dimproperty"下绑定的模板选择的多维属性
                    List<QFilter> filters = new ArrayList<>(16);
                    filters.add(new QFilter("template", "in", dynamictemplateids));
                    // The same template filter serves both the dimension property delete and the
                    // read-only member delete.
                    DeleteServiceHelper.delete("eb_dimproperty", filters.toArray(new QFilter[filters.size()]));
                    DeleteServiceHelper.delete("eb_dyntempl_readonlymems", filters.toArray(new QFilter[filters.size()]));

                    MobReportHelper.deleteConfig(dynamictemplateids);

                    TemplateHelper.deleteTemplatePartByTemplateId(this.getModelId(), dynamictemplateids);
                    TemplateHelper.deleteFloatMuliInfo(getModelId(), dynamictemplateids);


                    // 记录日志
                    Set<String> templateNames = null;
                    if (templateobjs != null && templateobjs.size() > 0) {
                        templateNames = templateobjs.values().stream()
                                .map(e -> e.getString("name"))
                                .collect(Collectors.toSet());
                    }
                    // 删除模板权限引用
                    TemplatePermServiceHelper.deleteRefTemplatePermRecord("templateid", dynamictemplateids);
                    //模板多语
                    TemplateMultiLangDao.getInstance().deleteByTemplate(this.getModelId(),dynamictemplateids);

                    TemplateFormulaSettingBusinessService.getInstance().deleteCollection(this.getModelId(),dynamictemplateids);
                    TemplateTitleBusinessService.getInstance().deleteCollection(this.getModelId(),dynamictemplateids);
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5220\u9664", "BgTemplateListPlugin_25", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u6a21\u677f%1$s\u5220\u9664\u6210\u529f\u3002", "BgTemplateListPlugin_28", "epm-eb-formplugin");
                    writeLog("delete",opName,opDesc,new String[]{templateNames == null ? "" : String.join(",", templateNames)});
                    refrushBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002",
                            "BgTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
                    // Member quotes are removed through a dispatched MemberQuoteService "delete"
                    // call with the template resource type.
                    if(!dynamictemplateids.isEmpty()){
                        DispatchServiceHelper.invokeBizService("epm", "eb","MemberQuoteService",
                                "delete", new Object[]{MemberQuoteResourceEnum.Template.getType(), dynamictemplateids});
                    }
                } catch (Exception e) {
                    log.error(e);
                    th.markRollback();
                    throw new KDBizException(e.getMessage());
                } finally {
                    th.close();
                }
            }
        }
    }

    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        // Adds the dataset name column and the dataset business model name column to the set of
        // columns the parent hides.
        colsToHide.add( "dataset.businessmodel.name" );
        colsToHide.add( "dataset.name" );
    }

    /**
     * Hook for subclasses to swap the initial model; the returned id is what gets set, cached and
     * used for the tree.
     */
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        //子类可调整初始体系
        return modelId;
    }

    protected void setClearSelection(BillList billList) {
        billList.setClearSelection(true);
    }
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs arg0) {
        // Wraps the default provider for each page of rows. Rows flagged isreadonly but not
        // rptreadonly are updated in memory and collected for one batch update that sets
        // frptreadonly to "1". Dynamic-type rows with an empty status show "B" without being
        // stored. Failures go to CommonServiceHelper.dealException.
        try {
            arg0.setListDataProvider(new ListDataProvider() {

                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection allRows = super.getData(start, limit);

                    //只读模板同步更新报表只读标识，对应 t_eb_template.frptreadonly
                    List<Object[]> updateParameters = new ArrayList<>(16);
                    allRows.forEach(row -> {
                        boolean isReadOnly = row.getBoolean("isreadonly");
                        boolean rptReadOnly = row.getBoolean("rptreadonly");
                        if (isReadOnly && !rptReadOnly) {
                            row.set("rptreadonly", true);
                            updateParameters.add(new Object[] {"1", row.getLong("id")});
                        }
                        Integer templatetype = row.getInt("templatetype");
                        String templatestatus = row.getString("templatestatus");
                        if( TemplateTypeEnum.DYNA.getType() == templatetype && StringUtils.isEmpty(templatestatus)){
                             row.set("templatestatus","B");
                        }
                    });
                    if (!updateParameters.isEmpty()) {
                        DB.executeBatch(BgBaseConstant.epm, "update t_eb_template set frptreadonly = ? where fid = ?",
                                updateParameters);
                    }
                    return allRows;
                }
            });
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgTemplateListPlugin#createListDataProvider", e);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // ERP control columns are shown or hidden according to the current model.
        ErpMappingRelationService.getInstance().setErpControlColumnVisible(getModelId(), args);
    }

    /**
     * 删除分类
     */
    private void deleteTemplateCatalog(String nodeId){
        // Root catalogs and ERP-controlled catalogs cannot be deleted. Otherwise confirmation is
        // requested, and the delete runs in confirmCallBack.
        if(this.isRootCatalog(nodeId)){
            this.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                    "BgTemplateListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if(ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(nodeId))){
            getView().showTipNotification(FormPluginTipUtils.erpControlTemplateCatalogDelete());
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("\u88ab\u5220\u9664\u5206\u7c7b\u4e0b\u7684\u6a21\u677f\u5c06\u4f1a\u88ab\u79fb\u52a8\u5230\u5176\u76f4\u63a5\u4e0a\u7ea7\u6a21\u677f\u5206\u7c7b\u4e0a\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f",
                "BgTemplateListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_CATALOG_COMFIRM, this));
    }

    private void exportTemplate() {
        // The selected keys are turned into Longs via their string form, and TransferExportService
        // builds the file with TemplateExportHandler. The download URL is registered with
        // ImportAndExportUtil.addTempFileCheck and sent to the client as a download action. The
        // exported numbers and the model name are logged.
        BillList billList = this.getControl("billlistap");
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (ArrayUtils.isEmpty(selectedIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5bfc\u51fa\u7684\u6a21\u677f\u3002",
                    "BgTemplateListPlugin_54", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId = this.getModelId();
        List<Long> templateIds = Arrays.stream(selectedIds)
                .map(id -> Long.valueOf(id.toString()))
                .collect(Collectors.toList());
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("modelId", modelId);
        bizParam.put("templateIds", templateIds);
        String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, new TemplateExportHandler());
        ImportAndExportUtil.addTempFileCheck(downloadUrl, "eb_templateentity", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("download", downloadUrl);
        // 记录日志
        QFilter idFilter = new QFilter("id", "in", templateIds);
        DynamicObjectCollection templateObjs = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{idFilter});
        String numbers = templateObjs.stream().map(e -> e.getString("number")).collect(Collectors.joining(","));
        String modelName = TemplateTransferHelper.getModelNameById(modelId);
        MultiLangEnumBridge exportOpName = new MultiLangEnumBridge("\u5bfc\u51fa\u6a21\u677f", "BgTemplateListPlugin_57", "epm-eb-formplugin");
        MultiLangEnumBridge exportOpDesc = new MultiLangEnumBridge("\u5bfc\u51fa\u6a21\u677f\u6210\u529f\uff0c\u4f53\u7cfb\uff1a%1$s\uff0c\u7f16\u7801\uff1a%2$s\u3002", "BgTemplateListPlugin_58", "epm-eb-formplugin");
        writeLog(null,"export", exportOpName, exportOpDesc, new String[]{modelName, numbers});
    }

    private void importTemplate() {
        // Opens the generic import page for templates of the current model. The page id is this
        // page id plus the model id and "_TEMPLATE"; for model 100 that is "p1" + "100_TEMPLATE",
        // so each model gets its own import tab id.
        Long modelId = this.getModelId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_bizimportpage");
        showParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u5bfc\u5165", "BgTemplateListPlugin_60",
                "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("modelId", modelId);
        showParameter.setCustomParam("bizType", TableRelationEnum.TEMPLATE.name());
        String key = modelId + "_" + TableRelationEnum.TEMPLATE.name();
        showParameter.setPageId(this.getView().getPageId() + key);
        XKMerge.setMainNewTabPage(this.getView(), showParameter, this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(showParameter);
    }

    private void exportAllTemplates() {
        // Works like exportTemplate but exports every template of the cached model. A null model,
        // or a model without templates, only shows a tip, and the log records the template count
        // rather than the numbers.
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002",
                    "BgTemplateListPlugin_55", "epm-eb-formplugin", new Object[0]));
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection allTemplates = QueryServiceHelper.query("eb_templateentity", "id", new QFilter[]{modelFilter});
        if (allTemplates.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u4e0b\u6ca1\u6709\u6a21\u677f\u53ef\u5bfc\u51fa\u3002",
                    "BgTemplateListPlugin_56", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> templateIds = new ArrayList<>(allTemplates.size());
        for (DynamicObject obj : allTemplates) {
            templateIds.add(obj.getLong("id"));
        }
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("modelId", modelId);
        bizParam.put("templateIds", templateIds);
        String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, new TemplateExportHandler());
        ImportAndExportUtil.addTempFileCheck(downloadUrl, "eb_templateentity", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("download", downloadUrl);
        String modelName = TemplateTransferHelper.getModelNameById(modelId);
        MultiLangEnumBridge exportAllOpName = new MultiLangEnumBridge("\u5bfc\u51fa\u6a21\u677f", "BgTemplateListPlugin_57", "epm-eb-formplugin");
        MultiLangEnumBridge exportAllOpDesc = new MultiLangEnumBridge("\u5bfc\u51fa\u5168\u90e8\u6a21\u677f\u6210\u529f\uff0c\u4f53\u7cfb\uff1a%1$s\uff0c\u5171%2$s\u4e2a\u3002", "BgTemplateListPlugin_59", "epm-eb-formplugin");
        writeLog(null,"export", exportAllOpName, exportAllOpDesc, new String[]{modelName, String.valueOf(templateIds.size())});
    }

    private void importReport() {
        // Opens the import record list in a new main tab, newest first. It shows records of this
        // model's template imports whose import status is SUCCESS or FAIL, whose category is
        // WAIT_IMPORT or ERROR, and whose importstatus is "1" or "2".
        Long modelId = this.getModelId();
        String bizType = TableRelationEnum.TEMPLATE.name();
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        listParam.setBillFormId("eb_bizimport_record");
        listParam.setCaption(ResManager.loadKDString("\u6a21\u677f\u5bfc\u5165\u62a5\u544a", "BgTemplateListPlugin_61",
                "epm-eb-formplugin", new Object[0]));
        QFilter filter = new QFilter("bizimport.model", "=", modelId);
        filter = filter.and("bizimport.status", "in", Arrays.asList(new String[]{TransImportStatusEnum.SUCCESS.getType(), TransImportStatusEnum.FAIL.getType()}));
        filter = filter.and("category", "in", Arrays.asList(new String[]{TransCategoryEnum.WAIT_IMPORT.getType(), TransCategoryEnum.ERROR.getType()}));
        filter = filter.and("importstatus", "in", Arrays.asList(new String[]{"1", "2"}));
        filter = filter.and("bizimport.biztype", "=", bizType);
        listParam.getListFilterParameter().getQFilters().add(filter);
        listParam.getListFilterParameter().setOrderBy("bizimport.createdate desc");
        OpenStyle openStyle = listParam.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        String reportKey = modelId + "_" + bizType + "_report";
        listParam.setPageId(this.getView().getPageId() + reportKey);
        this.getView().showForm(listParam);
    }
}

/*
 * Drives the designer page of a dynamic budget template. The ITemplateModel and its BgTemplate
 * base info live in the page cache under "TemplateModel" and "bgtemplate_info"; getTemplateModel
 * rebuilds them lazily and cacheTemplateModel writes them back after every edit.
 * afterCreateNewData locks the template, snapshots its dimensions and quoted members, draws the
 * base info and first style scheme, and starts a preview. save only validates and sets
 * "doSaveFlag"; the database write happens later, when onlyRefresh or the getRangeStyleByRefresh
 * callback finds that flag. Both are reached from the cacheRowHeight/cacheColumnsWidth callback
 * chain. Child forms report back through closedCallBack, confirmCallBack and dealMsg.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.template.BgTemplateDimRelationPlugin;
import kd.epm.eb.formplugin.template.action.TemplateInteractAction;
import kd.epm.eb.formplugin.template.dimpanel.DimPanelEventHandler;
import kd.epm.eb.formplugin.template.dimpanel.handler.UpdatePreviewEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.baseplugin.SpreadConfigPojo;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataReadOnlyBackgroundColorController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ReadOnlyRowColCellLockController;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.AlignAndFontController;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerV2;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 动态模板2.0
 */
public class DynamicTemplateProcess2 extends AbstractReportPlugin implements ITemplateModelSupport, BgmdMainSubController,
        DynamicTemplateConstant, TabSelectListener, BeforeF7SelectListener, InputFocusListener, MainPage {

    /**
     * Key of the toolbar control; registerListener subscribes to its item clicks, which arrive in
     * itemClick and are dispatched by item key there.
     */
    private static final String TOOLBARAP = "toolbarap";

    /**
     * Form id of the mobile report settings page. onClickMobReportSetting also appends it to this
     * page's id to form the child page id, and hasMutexPageOpen and cellClick rely on that same
     * composition to find an already open child.
     */
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";

    /**
     * Used both as the form id of the display settings dialog and as its close-callback action id,
     * so closedCallBack can match the returned data to this dialog through the same constant.
     */
    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";

    /**
     * Shared key for the model id in the page cache and in the form's custom parameters;
     * getModelId reads both and stores the first non-null id found back under this key.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    /**
     * Entity that persists templates; existence checks, number-uniqueness checks, reloads and
     * getDataMeta all go against it.
     */
    private static final String FORM_TEMPLATE_ENTITY = "eb_templateentity";

    /**
     * Page cache key marking unsaved partition changes; beforeClosed checks the same literal key
     * to decide whether to ask before closing, and saveTemplateToDb clears it after a successful
     * save.
     */
    private static final String ISDATACHANGED = "isdatachanged";

    /**
     * In-memory template model for this request. It stays null until getTemplateModel parses it
     * from the cache or parameters, or until setTemplateModel or refreshTemplateModel assigns it;
     * several methods read this field directly and so depend on one of those having run first.
     */
    private ITemplateModel templateModel = null;

    /**
     * Key of the spreadsheet control returned by getSpreadKey for the base report plugin.
     */
    private String spreadKey = "template_spread";

    /**
     * Page cache key holding a serialized map from dimension number to its properties;
     * getPropertyMapByDimNum grows it so each dimension is queried from the service at most once
     * per page.
     */
    private static final String ALLPROPERTYCACHEKEY = "AllPropertyCacheKey";

    /**
     * Custom parameter name under which the template's default member display type is passed to
     * the display settings dialog.
     */
    private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";
    /**
     * Log entries from this plugin are recorded under the DynamicTemplateProcess class name.
     */
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

    /**
     * Handler for the dimension panel, created on first use by getDimPanelEventHandler because it
     * needs the live view.
     */
    private DimPanelEventHandler dimPanelEventHandler = null;

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires every control this page reacts to: toolbar items, the style buttons listed by
     * TemplateProcessHelper, the scheme buttons and the update buttons. The tabs and F7 fields are
     * looked up with null checks, so layouts that lack one of them still load. The F7 listeners
     * all feed beforeF7Select, which only acts on the dimension relation and style scheme fields;
     * template_dataset falls through to its default branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        // 工具条
        this.addItemClickListeners(TOOLBARAP);
        // 右边按钮
        this.addClickListeners(TemplateProcessHelper.getClickKeyStingList().toArray(new String[0]));
        // 表单顶部
        this.addClickListeners("template_new_btn", "template_save_btn", "template_delete_btn");

        this.addClickListeners("template_change_btn");
        this.addClickListeners("update");
        // The save-as button is registered directly on the control object; its clicks are handled
        // in click under the "saveasform" key.
        Button saveAsBtn = this.getControl("saveasform");
        saveAsBtn.addClickListener(this);

        Tab tabap = this.getControl("tabap");
        if(tabap != null)
            tabap.addTabSelectListener(this);
        Tab tab = this.getControl("template_tab");
        if(tab != null)
            tab.addTabSelectListener(this);
        BasedataEdit basedataEdit = this.getControl("template_dataset");
        if (basedataEdit != null)
            basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit dimrelation = this.getControl("template_dimrelation_info");
        if (dimrelation != null)
            dimrelation.addBeforeF7SelectListener(this);
        BasedataEdit styleScheme = this.getControl("style_scheme");
        if (styleScheme != null)
            styleScheme.addBeforeF7SelectListener(this);
        this.addClickListeners("updatetemplateform");
    }

    /**
     * Opening sequence for the designer. Inside a limiter lock it checks the persisted template,
     * caches dimension properties and read-only settings, and locks the template for editing. It
     * also snapshots row/column dimensions and quoted members for checkMember, then paints the
     * template and first style scheme onto the panel. After the lock is released it caches sheet
     * geometry, initialises the dimension panel, records whether the template is new and runs a
     * non-design preview.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Stays false for a template that has never been saved; it is stored as "isNewTemplate" at
        // the end, so it must be computed even if later steps fail.
        boolean exists = false;
        LimiterLock limiter = null;
        try {
            // Limits concurrent template openings; the limiter is released in the finally block
            // even when any step below throws.
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.TEMPLATE_OPEN);

            // getTemplateModel assigns a generated id when the cached one is 0, so this id may
            // belong to a template that does not exist yet; the exists query distinguishes the two
            // cases.
            Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
            exists = QueryServiceHelper.exists(FORM_TEMPLATE_ENTITY, templateid);
            // 主数据-单向同步模板后只允许查看
            if (templateid != null && templateid.longValue() != 0 && exists
                    && ErpMappingRelationService.getInstance().checkSingleErpControl(templateid)) {
                // Templates under one-way ERP master-data control become view-only: editing,
                // layout, formula and update buttons are disabled and a tip explains why.
                getView().setEnable(false, "btn_save", "btn_partitionsetting", "btn_baseinfo", "btn_displaysetting",
                        "btn_mobrptsetting", "btn_weavedesc", "btn_formula", "btn_rptsection", "updatetemplate");
                getView().showTipNotification(FormPluginTipUtils.erpControlTemplateEdit());
            }
            // 校验模板信息
            if (templateid != null && templateid.longValue() != 0 && exists) {
                // updateView returns the collected problems with member views; any text means at
                // least one view is invalid, and the formula map is then not refreshed.
                StringBuilder stringBuilder = DynamicTemplateProcessHelper.updateView(getTemplateModel(), getModelCacheHelper());
                if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                    String string = ResManager.loadKDString("所选成员视图信息异常，请修改模板重新发布或保存。", "FixTemplateProcess_16", "epm-eb-formplugin",
                            new Object[0]);
                    getView().showErrorNotification(stringBuilder.append(string).toString());
                } else {
                    // 更新模板公式中的视图
                    TemplateFormulaSettingHelper.updateTemplateFormulaMap(getTemplateModel(), getPageCache());
                    // Only the valid-view branch re-caches the model, so formula view updates made
                    // by updateTemplateFormulaMap are persisted in the page cache.
                    cacheTemplateModel();
                }
            }
            // Order matters: dimension properties and read-only settings must be cached before the
            // spreadsheet is built, and dontShowTip suppresses the "update success" tip of the
            // first refresh triggered by opening.
            updateDimProperty();
            // 缓存只读成员设置
            cacheReadOnlySettingFromDB();
            dontShowTip();
            lockReport();
            // These two snapshots are the baseline that checkMember compares against at save time
            // to decide whether the mobile display settings need a warning.
            getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
            getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));

            initDimPropertyData();

            // The report section button is shown only when isNewEbForm reports false.
            getView().setVisible(!isNewEbForm(), "btn_rptsection");
            TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
            //模板到页面
            templateInteractAction.bgTemplateToPanel();

            //第一个方案绘制到页面
            TemplateStylePojo templateStylePojo = templateInteractAction.firstBgTemplateStyleToPanel2(getModelId());
            // The style scheme drawn onto the panel is cached so tabSelected and the refresh paths
            // can reuse it without another query.
            CacheUtils.put(getPageCache(), templateStylePojo);
            // Collapses the upper panel of the split container on open.
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.up, true);
        } finally {
            LimiterLock.release(limiter);
        }
        //创建绑定行列的基础信息
        cacheSheetRowColInfo();
        getDimPanelEventHandler().initDimPanel();

        // Stored as the inverse of the database existence check, e.g. a brand-new template gives
        // "true".
        getPageCache().put("isNewTemplate", String.valueOf(!exists));

        // false keeps "isDesignPreview" out of the page cache for this first preview.
        executeUpdatePreview(false);

    }

    /**
     * Redraws the page-dimension panel from the current cached template model.
     */
    protected void rebuildPageView() {
        rebuildPageView(getTemplateModel());
    }

    /**
     * The view area is ignored; refreshing cell data here only re-caches the spread manager.
     */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
        cacheSpreadManager();
    }

    /**
     * Builds the V2 spread manager with permission checks off, a single-sheet book named after the
     * template number and cell styles enabled on sheet 0. It reads the templateModel field rather
     * than getTemplateModel, so the field must already be populated when this runs.
     */
    protected void initSpreadManager() {
        //设置spread引擎
        IEbSpreadManager ebSpreadManager = new EbSpreadManagerV2();
        //不检查权限
        ebSpreadManager.setNeedCheckPerm(false);
        //设置模板与模型
        ebSpreadManager.initModelObj(this.templateModel);
        //设置book
        IEBook ieBook = new EBook(new String[]{this.templateModel.getTemplateBaseInfo().getNumber()});
        ebSpreadManager.setEbook(ieBook);
        //sheet启用单元格样式
        ieBook.getSheet(0).setStyleCell(true);
        setEbSpreadManager(ebSpreadManager);
    }

    /**
     * Rebuilds the spreadsheet from the template model returned by getTemplateModel.
     */
    protected void rebuildSpreadReportView() {
        rebuildSpreadView(getTemplateModel());
    }

    @Override
    protected void invokeWorkOperations() {
        super.invokeWorkOperations();
    }

    /**
     * Adds the controller that locks cells covered by row/column read-only member settings; those
     * settings reach the lock context through getSpreadContext.
     */
    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        //行列只读设置锁定处理
        spreadLockControls.add(new ReadOnlyRowColCellLockController());
    }

    /**
     * Creates a new lock context on every call and stores it in the inherited spreadLockContext
     * field, which afterResolveStyles later reads to apply lock styles.
     */
    protected SpreadLockContext getSpreadContext() {
        spreadLockContext = new SpreadLockContext(getSpreadManager(), getTemplateModel());
        initSpreadLockContext(spreadLockContext);
        return spreadLockContext;
    }

    /**
     * Read-only member settings come from the page cache first; the style scheme is then loaded by
     * template id and model id and attached only when one is found.
     */
    private void initSpreadLockContext(SpreadLockContext spreadLockContext) {
        injectReadOnlySettingToLockContext(spreadLockContext);
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByTemplateIdTemplateStylePojo(getTemplateModel().getTemplateIdLong(), getTemplateModel().getModelId());
        if (templateStylePojo != null)
            spreadLockContext.setTemplateStylePojo(templateStylePojo);

    }

    /**
     * The read-only background colour controller is applied only when at least one cell was
     * locked, so an empty lock result leaves the sheet colours untouched.
     */
    @Override
    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        SpreadLockContext spreadLockContext = super.lockCells(systemLockControllers);
        if (spreadLockContext != null && spreadLockContext.getLockCells() != null && !spreadLockContext.getLockCells().isEmpty()) {
            //设置锁定数据区域的背景色
            DataReadOnlyBackgroundColorController dataReadOnlyBackgroundColorController = new DataReadOnlyBackgroundColorController();
            dataReadOnlyBackgroundColorController.control(spreadLockContext);
        }

        return spreadLockContext;
    }

    /**
     * Style controllers are added in this order: metric dimension style, row/column sizes, centred
     * column dimensions, then alignment and font.
     */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        spreadStyleControls.add(new SheetMetricDimStyleController());
        spreadStyleControls.add(new SheetRowColWidthController());
        spreadStyleControls.add(new ColDimCenterController());
        spreadStyleControls.add(new AlignAndFontController());
    }

    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
    }

    /**
     * Routes toolbar items by key. Formula, report section and mobile settings first call
     * checkTempaleIsRefresh, so they open only when there are no pending model or partition
     * changes. Unlisted keys are left to the superclass call made first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case "btn_save":
                save();
                break;
            case "btn_displaysetting":
                showMetricStyleForm();
                break;
            case "refresh":
                refresh();
                break;
            case "btn_weavedesc":
                openWeaveDescPage();
                break;
            case "btn_formula":
                if (checkTempaleIsRefresh()) {
                    return;
                }
                TemplateFormulaUtil.getInstance().showFormulaPage2(this, getSpreadSelector(), getTemplateModel(),false);
                break;
            case "btn_rptsection":
                if (checkTempaleIsRefresh()) {
                    return;
                }
                AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(getTemplateModel(), getView());
                break;
            case "btn_mobrptsetting":
                // 如果模板或样式发生改变的需要做相应的提示
                if (checkTempaleIsRefresh()) return;
                mobrptsetting();
                break;
        }
    }

    /**
     * Returns true, after showing a tip, when the data model is marked dirty or a "partChange"
     * marker is cached; callers use true to abort the requested action until the template has been
     * updated.
     */
    private boolean checkTempaleIsRefresh() {
        // 样式保存需要刷新页面
        boolean ischanged = this.getModel().getDataChanged();
        String isPartChange = this.getPageCache().get("partChange");
        if (ischanged || StringUtils.isNotEmpty(isPartChange)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先更新模板后再操作。", "DynamicTemplateProcess2_2", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Opens the mobile settings page only if no page with the id built from this page id plus the
     * form id is already present.
     */
    private void mobrptsetting() {
        if (hasMutexPageOpen(EB_MOBREPORTSETTING))
            return;
        onClickMobReportSetting();
    }

    /**
     * Reloads the template from the database, reapplies dimension property updates and redraws the
     * spreadsheet, in that order so the redraw sees the reloaded model.
     */
    private void refresh() {
        refreshTemplateModel();
        updateDimProperty();
        refreshSpread();
    }

    /**
     * First phase of saving: validates cached property selections, rejects unsaved style edits and
     * copies panel base info into the model after number/name uniqueness checks. It then sets
     * "doSaveFlag" and runs a design preview. The actual write is left to
     * onlyRefresh/getRangeStyleByRefresh, which act only while the flag is present.
     */
    private void save() {
        canDoOperation("btn_save");
        //校验缓存中F7选择的成员属性是否存在
        checkPropertyExist();

        // A style edit that was not applied to the scheme would be lost by saving, so the save
        // stops with a one-second tip.
        if (checkStyleIsChange()) {
            this.getView().showTipNotification(ResManager.loadKDString("样式已改变，请更新样式，否则样式将会丢失。", "DynamicTemplateProcess2_14", "epm-eb-formplugin", new Object[0]), 1000);
            return;
        }

        //将样式相关的变更属性去掉
        Iterable<IDataEntityProperty> bizChangedProperties = this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
        Iterator<IDataEntityProperty> iterator = bizChangedProperties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty next = iterator.next();
            if (next.getName().endsWith("_btn") || next.getName().endsWith("_size") ||
                    next.getName().endsWith("_color") || next.getName().endsWith("_show_name"))
                iterator.remove();
        }

        // If nothing but style fields changed, the dirty flag is cleared; checkTempaleIsRefresh
        // would otherwise keep blocking actions after the save.
        if (((ArrayList) bizChangedProperties).size() == 0) {
            this.getModel().setDataChanged(false);
        }

        Long templateIdLong = getTemplateModel().getTemplateBaseInfo().getId();
        // Passes this save operation, the template number and its id to updateSubSign.
        updateSubSign("btn_save", getTemplateModel().getTemplateBaseInfo().getNumber(), Sets.newHashSet(templateIdLong));

        //从页面上取得模板并进行合法性校验
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        //页面到模板
        BgTemplate bgTemplate = templateInteractAction.panelToBgTemplate();
        TemplateService templateService = TemplateService.getInstance();
        //模板编码和名称的唯一性校验
        templateService.checkNumberUnique(templateIdLong, bgTemplate.getModelID(), bgTemplate.getNumber());
        templateService.checkNameUnique(templateIdLong, bgTemplate.getModelID(), bgTemplate.getName());

        ITemplateModel templateModel = getTemplateModel();
        templateModel.setTemplateBaseInfo(bgTemplate);
        cacheTemplateModel();
        // Flag consumed by onlyRefresh/getRangeStyleByRefresh; dontShowTip is set too so the
        // refresh that follows does not also show "update success".
        getPageCache().put("doSaveFlag", "true");
        dontShowTip();
        // executeUpdatePreview returns false when the preview yields no response; the flag is then
        // removed so a later, unrelated refresh cannot trigger a save.
        boolean previewOk = executeUpdatePreview(true);
        if (!previewOk) {
            getPageCache().remove("doSaveFlag");
        }
    }

    /**
     * Compares the style built from the panel with the stored scheme selected in style_scheme. A
     * panel style that cannot be built counts as changed, so save refuses to continue in that
     * case.
     */
    public boolean checkStyleIsChange() {
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        TemplateStylePojo templateStylePojo = templateInteractAction.panelToTemplateStylePojo();
        if (templateStylePojo == null) {
            return true;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        Long defaultStyleIdLong = dynamicObject.getLong("id");
        TemplateStylePojo byIdTemplateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(defaultStyleIdLong);
        return TemplateProcessHelper.checkStyleChangedBoolean(templateStylePojo, byIdTemplateStylePojo);
    }

    /**
     * Validates the dimension properties selected through F7 (cached as JSON) against the model;
     * with no cached selection nothing is checked.
     */
    private void checkPropertyExist() {
        String f7SelectedStr = getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr))
            return;
        List<Map<String, String>> f7items = (List)SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        DimPropertyHelper.checkPropertyIsExist(getModelId(), f7items);
    }

    /**
     * Opens the mobile report settings as a floating child page. Its page id is this page id plus
     * the form id, which is what hasMutexPageOpen and cellClick look for. The template model comes
     * from the page cache if present, otherwise from this form's parameters; without either, a tip
     * is shown and nothing opens.
     */
    private void onClickMobReportSetting() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_MOBREPORTSETTING);
        formShowParameter.setPageId(getView().getPageId() + EB_MOBREPORTSETTING);
        formShowParameter.setParentPageId(getView().getPageId());

        // 模板页传递
        formShowParameter.setCustomParam("template_id", getTemplateModel().getTemplateBaseInfo().getId() + "");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_BUSMODEL_ID", getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("DATASETID", getTemplateModel().getTemplateBaseInfo().getDatasetID());
        if (getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
        } else {
            if(getView().getFormShowParameter().getCustomParam("TemplateModel") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置预算模板。", "MobReportSettingPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }

        // 无模态页面，动态增加到界面的容器中
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 构造与选中区域匹配的mem信息
     *
     * @param selector
     * @return
     */
    private ISheet getSheetCellDimMems(SpreadSelector selector) {
        // Builds a detached sheet whose cell (0,0) maps to the selection's top-left. Each cell
        // carries the dimension-to-member map as "memNumbers" and its display text as the value;
        // e.g. selecting rows 5-6 and columns 3-4 fills cells (0,0)-(1,1). Cells lacking either
        // row or column members are skipped.
        ISheet sheet = new ESheet();
        ITemplateModel templateModel = getTemplateModel();
        String[] orderedDimNumbers = templateModel.getRowcolDims().toArray(new String[0]);
        for (int row = selector.getStartRow(), rowIndex = 0; row <= selector.getEndRow(); row++, rowIndex++) {
            for (int col = selector.getStartCol(), colIndex = 0; col <= selector.getEndCol(); col++, colIndex++) {
                // Row and column members are looked up per cell; column entries are put after row
                // entries, so a dimension present on both sides keeps the column member.
                Map<String, CellDimMember> rowDimMems = this.getSpreadManager().getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colDimMems = this.getSpreadManager().getColpartitionDimMemsByCol(col);
                if (rowDimMems == null || rowDimMems.size() == 0 || colDimMems == null || colDimMems.size() == 0)
                    continue;
                //维度与对应的成员
                Map<String, String> memNumbers = new HashMap<>(16);
                rowDimMems.forEach((k, v) -> {
                    // May throw before anything is recorded if the entity member is the
                    // current-organisation variable backed by a system variable.
                    checkMemberISSysCur(k, v, "r", templateModel.getPartitionSetting().getRowPartition());
                    //成员属性仅作显示用处，不设置主dimMemberId
                    if (!v.isProperty()) {
                        memNumbers.put(k, v.getDimMemberNumber());
                    }
                });
                colDimMems.forEach((k, v) -> {
                    checkMemberISSysCur(k, v, "c", templateModel.getPartitionSetting().getColPartition());
                    //成员属性仅作显示用处，不设置主dimMemberId
                    if (!v.isProperty()) {
                        memNumbers.put(k, v.getDimMemberNumber());
                    }
                });

                ECell eCell = sheet.getECell(rowIndex, colIndex);
                eCell.setUserObject("memNumbers", memNumbers);
                //显示的数值为成员的显示内容
                eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));
            }
        }
        return sheet;
    }

    /**
     * 分区中的组织维度设置了系统变量时，不允许进行移动报表设置
     *
     * @param k
     * @param v
     * @param c2
     * @param colPartition
     */
    private void checkMemberISSysCur(String k, CellDimMember v, String c2, List<RowColPartition> colPartition) {
        if (SysDimensionEnum.Entity.getNumber().equals(k)) {
            if ("@SYS_CUR".equals(v.getDimMemberNumber())) {
                //取分区
                String partition = v.getPartition();
                String c = partition.replace(c2, "");
                if (StringUtils.isNotEmpty(c)) {
                    Integer index = Integer.valueOf(c);
                    RowColPartition rowColPartition = colPartition.get(index);
                    Optional<IRowColDimensionEntry> first = rowColPartition.getRowColDimensionEntries().stream().filter(x -> x.getDimension().getNumber().equals(k)).findFirst();
                    if (first.isPresent()) {
                        IRowColDimensionEntry rowColDimensionEntry = first.get();
                        List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                        if (CollectionUtils.isNotEmpty(members)) {
                            boolean anyMatch = members.stream()
                                    .anyMatch(s -> s.getType().compareTo(RangeF7PropertyCataEnum.SysVar.getIndex()) == 0);
                            if (anyMatch) {
                                throw new KDBizException(ResManager.loadKDString("当前选中单元格设置了系统变量，不允许进行设置移动报表设置。", "DynamicTemplateProcess2_16", "epm-eb-formplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验报表是否合规
     */
    private Boolean checkMember() {
        // Returns true to stop the save. It first compares current row/column dimensions and
        // quoted members with the snapshots taken on open; any difference only sets isPageChanged.
        // Comparison is skipped when either side is empty. The mobile display config then decides
        // the result: no config means false, a missing dimension or out-of-range member means true
        // with a tip.
        Boolean isPageChanged = false;
        Map<String, Collection<String>> collectionMap = dealWithMember();
        Map<String, Collection<String>> cachedCollectionMap = (Map<String, Collection<String>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("members"));
        List<String> rowcolDims = getTemplateModel().getRowcolDims();
        List<String> cachedrowcolDims = (List<String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("rowcoldims"));
        if(CollectionUtils.isNotEmpty(rowcolDims) && CollectionUtils.isNotEmpty(cachedrowcolDims)){
            if (rowcolDims.size() != cachedrowcolDims.size()) {
                isPageChanged = true;
            }
            for (String rowcolDim : rowcolDims) {
                if (!cachedrowcolDims.contains(rowcolDim)) {
                    isPageChanged = true;
                }
            }
        }

        // Keys present only in the snapshot are detected solely through the size difference;
        // per-key comparison walks the current map.
        if(!collectionMap.isEmpty() && !cachedCollectionMap.isEmpty()){
            if (collectionMap.size() != cachedCollectionMap.size()) {
                isPageChanged = true;
            }
            for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
                String key = collectionEntry.getKey();
                if(cachedCollectionMap.containsKey(key)){
                    Collection<String> value = collectionEntry.getValue();
                    Collection<String> cachedValue = cachedCollectionMap.get(key);
                    if(value.size() != cachedValue.size()) {
                        isPageChanged = true;
                    }
                    for (String dim : value) {
                        if(!cachedValue.contains(dim)) {
                            isPageChanged = true;
                        }
                    }
                }
                else {
                    isPageChanged = true;
                }
            }
        }

        MobReportDisplayConfig mobReportDisplayConfig = null;
        String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
        // With nothing cached, the config is read from eb_mobreportconfig, where it is stored
        // Base64-encoded, GZIP-compressed JSON. The cached value "clear" means the config was
        // removed and none applies.
        if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig",
                    new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
            if (dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
                String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
                    mobReportDisplayConfig = (MobReportDisplayConfig) SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
                }
            }
        } else if (!"clear".equals(mobReportDisplayConfigStr)) {
            mobReportDisplayConfig = (MobReportDisplayConfig) SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
        }

        if (mobReportDisplayConfig != null) {
            // Caching the resolved config here lets saveTemplateToDb pass it on to
            // MobReportHelper.saveConfig without loading it again.
            getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
            Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
            Map<String, Collection<String>> tempMap = dealWithMember();
            for (Map.Entry<String, Collection<String>> stringCollectionEntry : mobMap.entrySet()) {
                Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
                // 1.执行保存，判断引用的维度成员
                if (members == null) {
                    getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。", "MobReportSettingPlugin_13", "epm-eb-formplugin", new Object[0]));
                    return true;
                }
                // 2.判断是否是移动端模板成员子集
                if (!members.containsAll(stringCollectionEntry.getValue())) {
                    Collection<String> value = stringCollectionEntry.getValue();
                    value.removeAll(members);
                    getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin", new Object[]{String.join(",", value)}));
                    return true;
                }
            }
            // Structural changes that still keep the mobile config valid only produce a reminder;
            // the save continues.
            if (isPageChanged) {
                getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14", "epm-eb-formplugin", new Object[0]));
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns each quoted dimension's members, including children, then adds scope members missing
     * from that set. Variable members (numbers starting with "@") are expanded through every
     * column and row partition; plain members are added unless marked excluded. Dimensions that
     * have no scope entry are left as returned.
     */
    private Map<String, Collection<String>> dealWithMember() {
        Map<String, Collection<String>> tempMap = getTemplateModel().retrieveQuoteMembersWithChildren(getModelId(), null, null, null, null);
        Map<String, Collection<Member>> tempMemberMap = getTemplateModel().retrieveQuoteMembersWithScope();

        for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
            Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
            Collection<Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
            if (vmembers == null)
                continue;
            for (Member vmember : vmembers) {
                if (!members.contains(vmember.getNumber()) && vmember.getNumber() != null) {
                    if (vmember.getNumber().startsWith("@")) {
                        Set<kd.epm.eb.common.cache.impl.Member> memberSet = new HashSet<>(16);
                        for (RowColPartition rowColPartition : getTemplateModel().getPartitionSetting().getColPartition()) {
                            resolveVar(members, vmember, memberSet, rowColPartition);
                        }
                        for (RowColPartition rowColPartition : getTemplateModel().getPartitionSetting().getRowPartition()) {
                            resolveVar(members, vmember, memberSet, rowColPartition);
                        }
                    } else if (!vmember.isExclude()) {
                        members.add(vmember.getNumber());
                    }
                }
            }
        }
        return tempMap;
    }

    /**
     * Finds entries of the variable's dimension that contain the same member number and expands
     * the variable with TemplateVarUtil. The expansion goes into the shared memberSet, so results
     * from earlier partitions accumulate, and all their numbers are added to members.
     */
    private void resolveVar(Collection<String> members, Member vmember, Set<kd.epm.eb.common.cache.impl.Member> memberSet, RowColPartition rowColPartition) {
        for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
            if (!rowColDimensionEntry.getDimension().getNumber().equals(vmember.getDimension().getNumber()))
                continue;
            for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                if (!member.getNumber().equals(vmember.getNumber()))
                    continue;
                Set<String> objects = new LinkedHashSet<>();
                TemplateVarUtil.addVar2DimLst(getModelId(), rowColDimensionEntry.getDimension(), member, memberSet, objects, null);
                if (CollectionUtils.isNotEmpty(memberSet))
                    members.addAll(memberSet.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                if (CollectionUtils.isNotEmpty(memberSet))
                    members.addAll(memberSet.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Starts the size-capture chain: builds index lists 0..n-1 from the cached sheet size, e.g.
     * "sheetRows" 3 gives [0,1,2]. Missing sizes give empty lists. The column list is parked in
     * the cache for cacheRowHeight, then row heights are requested with "cacheRowHeight" as the
     * callback name.
     */
    public void getUserDefinedRowColSize() {
        int rows = NumberUtils.toInt(getPageCache().get("sheetRows"), 0);
        int cols = NumberUtils.toInt(getPageCache().get("sheetCols"), 0);
        List<Integer> rowheigths = new ArrayList<>(16);
        List<Integer> colwidths = new ArrayList<>(16);
        for (int i = 0; i < cols; i++) {
            colwidths.add(Integer.valueOf(i));
        }
        for (int i = 0; i < rows; i++) {
            rowheigths.add(Integer.valueOf(i));
        }
        this.getPageCache().put("cacheColumnsWidth", ObjectSerialUtil.toByteSerialized(colwidths));
        getspreadContainer().getRowsHeight(rowheigths, "cacheRowHeight");
    }

    /**
     * Callback with row heights from the client. Heights of 0 or the default 20 are not stored,
     * e.g. {r:4,h:30} is kept as "4"->30 while {r:5,h:20} is ignored. After caching the model it
     * requests column widths for the parked indexes, continuing the chain in cacheColumnsWidth.
     * Any failure is logged and rethrown as KDBizException.
     */
    public void cacheRowHeight(Object paras) {
        logger.info("callPluginMethod:cacheRowHeight");
        try {
            if (paras == null)
                return;
            ITemplateModel templateModel = getTemplateModel();
            StyleInfo styleInfo = templateModel.getStyleInfo();
            if (styleInfo == null) {
                styleInfo = new StyleInfo();
                templateModel.setStyleInfo(styleInfo);
            }
            Map<String, Object> parasmap = Map.class.cast(paras);
            ArrayList<Map<String, Integer>> infos = (ArrayList<Map<String, Integer>>) parasmap.get("infos");
            int defaultHeight = 20;
            for (Map<String, Integer> info : infos) {
                Integer h = info.get("h");
                if (h != null && h.intValue() != 0 && h.intValue() != defaultHeight) {
                    styleInfo.putRowHeigth(String.valueOf(info.get("r")), h);
                }
            }
            cacheTemplateModel();
            getspreadContainer().getColumnsWidth((List<Integer>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("cacheColumnsWidth")), "cacheColumnsWidth");
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Callback with column widths. A width of 0 or none removes that column's entry, so it falls
     * back to the default. With both data-area start positions at 0 or below there is nothing
     * outside the data area, and onlyRefresh runs directly. Otherwise the spread JSON is requested
     * so getRangeStyleByRefresh can capture outside styles first.
     */
    public void cacheColumnsWidth(Object paras) {
        logger.info("callPluginMethod:cacheColumnsWidth");
        try {
            if (paras == null)
                return;
            ITemplateModel templateModel = getTemplateModel();
            StyleInfo styleInfo = templateModel.getStyleInfo();
            // A StyleInfo created here is attached to the model only by the setStyleInfo call
            // after the loop.
            if (styleInfo == null)
                styleInfo = new StyleInfo();
            Map<String, Object> parasmap = Map.class.cast(paras);
            ArrayList<Map<String, Integer>> infos = (ArrayList<Map<String, Integer>>) parasmap.get("infos");
            for (Map<String, Integer> colwidth : infos) {
                Integer w = colwidth.get("w");
                if (w != null && w.intValue() != 0) {
                    styleInfo.putColWidth(String.valueOf(colwidth.get("c")), w);
                } else {
                    styleInfo.getColWidths().remove(String.valueOf(colwidth.get("c")));
                }
            }
            templateModel.setStyleInfo(styleInfo);
            cacheTemplateModel();
            // 走不同的方法来刷新表格
            int dimRowStart = NumberUtils.toInt(getPageCache().get("dimRowStart"), 0);
            int dimColStart = NumberUtils.toInt(getPageCache().get("dimColStart"), 0);
            if (dimColStart <= 0 && dimRowStart <= 0) {
                onlyRefresh();
            } else
                getspreadContainer().getSpreadJson("getRangeStyleByRefresh");
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Context menu entries hidden on the designer sheet; all of them would change rows, columns,
     * sheets, comments, sorting or cell formats outside the template's control.
     */
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTROWS,
                ContextMenuItemsEnum.INSERTCOLUMNS,
                ContextMenuItemsEnum.INSERTROWMANY,
                ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.DELETEROWS,
                ContextMenuItemsEnum.DELETECOLUMNS,
                ContextMenuItemsEnum.INSERTSHEET,
                ContextMenuItemsEnum.DELETESHEET,
                ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,
                ContextMenuItemsEnum.RICHTEXT,
                ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,
                ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS,
                ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS,
                ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.REMOVESLICER,
                ContextMenuItemsEnum.INSERTROWORCOLUMNS,
                ContextMenuItemsEnum.CELLSFORMAT);
    }

    /**
     * Toolbar entries hidden on the designer sheet, e.g. row/column insertion, view switching,
     * upload, sort/filter, find, data validation and formula checking.
     */
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return Lists.newArrayList(
                ToolBarItemsEnum.INSERTROWANDCOL,
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE,
                ToolBarItemsEnum.SORTANDFILTER,
                ToolBarItemsEnum.FIND,
                ToolBarItemsEnum.DATAVALIDATION_DATAVALIDATION,
                ToolBarItemsEnum.DATAVALIDATION_CIRCLEINVAILDDATA,
                ToolBarItemsEnum.DATAVALIDATION_CLEARINVALIDCIRCLE,
                ToolBarItemsEnum.CHECKFORMULA);
    }

    /**
     * Returns a single-element list with the metric row index, or null when the sheet has no
     * metric row.
     */
    protected List<Integer> getHideMetricRowIndex() {
        Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
        if (metricRowIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricRowIndex);
            return indexList;
        }
        return null;

    }

    /**
     * Same as the row variant: a single-element list with the metric column index, or null when
     * none exists.
     */
    protected List<Integer> getHideMetricColIndex() {
        Integer metricColIndex = getSpreadManager().getMetricColIndex();
        if (metricColIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricColIndex);
            return indexList;
        }
        return null;
    }

    /**
     * Dispatches results of child forms by action id. Dimension-panel ids (prefix "DIM_PANEL_") go
     * to the panel handler. Once the try block is entered, every branch including that early
     * return ends with endSpreadProxy in the finally block. A null action id returns before the
     * try block.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId == null) return;
        try{
            if(actionId.startsWith("DIM_PANEL_")){
                getDimPanelEventHandler().handleClosedCallBack(closedCallBackEvent);
                return;
            }
            switch (actionId) {
                case EB_METRICCELLSTYLE: {
                    Object obj = closedCallBackEvent.getReturnData();
                    if (obj != null) {
                        // The dialog returns a Base64-serialized map; its metric cell styles and
                        // default member display type are written into the model and cached.
                        Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) obj);
                        Object metricCellStyleInfos = map.get("metricCellStyleInfos");
                        Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
                        getTemplateModel().setMetricCellStyleInfo((List) metricCellStyleInfos);
                        getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer) dimMemDefaultShowSetting);
                        cacheTemplateModel();
                    }
                    break;
                }
                case "setFormula": {
                    Object retObj = closedCallBackEvent.getReturnData();
                    if (retObj instanceof Map) {
                        Map<String, String> formulaDimMap = TemplateFormulaUtil.getInstance().getFormulaDimMap(getTemplateModel());
                        handleCellFormulaReturnValue((Map<String, String>) retObj, formulaDimMap);
                        cacheTemplateModel();
                    }
                    break;
                }
                // An empty selection clears the relation field; otherwise the ids are checked
                // against the model and the dataset's business model before being set. Either way
                // the base info is rebuilt from the panel so the model reflects the new field
                // value.
                case "select_dimrelation":
                    if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                        if (returnData.size() == 0) {
                            getModel().setValue("template_dimrelation_info", null);
                            BgTemplate bgTemplate = new TemplateInteractAction(this).panelToBgTemplate();
                            getTemplateModel().setTemplateBaseInfo(bgTemplate);
                            cacheTemplateModel();
                            break;
                        }
                        List<Long> ids = (List) returnData.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                        Long modelIdLong = getTemplateModel().getTemplateBaseInfo().getModelID();
                        Long businessmodelIdLong = TemplateService.getInstance().getBusinessmodelIdLong((DynamicObject) this.getModel().getValue("template_dataset"));
                        TemplateService.getInstance().checkSelectedDimrelation(ids, modelIdLong, businessmodelIdLong);
                        getModel().setValue("template_dimrelation_info", ids.toArray(new Long[0]));
                        BgTemplate bgTemplate = new TemplateInteractAction(this).panelToBgTemplate();
                        getTemplateModel().setTemplateBaseInfo(bgTemplate);
                        cacheTemplateModel();
                    }
                    break;
                // After saving a new scheme, dontShowTip makes the refreshValueArea below skip the
                // "update success" tip once.
                case "scheme_name_close_callback":
                    new TemplateInteractAction(this).schemeNameCloseCallback(closedCallBackEvent);
                    dontShowTip();

                    refreshValueArea();
                    break;
                //重命名
                case "scheme_saveas_close_callback":
                    new TemplateInteractAction(this).schemeNamesaveSaseCloseCallback(closedCallBackEvent);
                    refreshValueArea();
                    break;
                default:
                    break;
            }
        }finally {
            endSpreadProxy();
        }
    }

    /**
     * Sets the one-shot "isLoad" flag; afterRefreshSpread removes it and skips its success
     * notification for that single refresh.
     */
    private void dontShowTip() {
        getPageCache().put("isLoad", "true");
    }

    /**
     * Applies the formula dialog's result to the selected cells while the map still holds
     * "templateFormulaSettingReturnPojo". It then removes that entry, stores it in the formula
     * context cache and, if clearing was requested, rewrites the content of the range's first
     * cell. E.g. rect "B3:C4" updates B3.
     */
    private void handleCellFormulaReturnValue(Map<String, String> m, Map<String, String> ObjParaMap) {
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(this.getSpreadSelector(), this.getspreadContainer(), getTemplateModel().getFormulaMap(), m, ObjParaMap);

        TemplateFormulaSettingReturnPojo templateFormulaSettingReturnPojo = (TemplateFormulaSettingReturnPojo) SerializationUtils.deSerializeFromBase64(m.remove("templateFormulaSettingReturnPojo"));
        //存入上下文中
        TemplateFormulaSettingHelper.updateTemplateFormulaSettingContextCache(getPageCache(), templateFormulaSettingReturnPojo);
        //单元格内容清空
        if (Boolean.TRUE.equals(templateFormulaSettingReturnPojo.getClearBoolean())) {
            TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo = templateFormulaSettingReturnPojo.getTemplateFormulaSettingOpenPojo();
            if (templateFormulaSettingOpenPojo == null || templateFormulaSettingOpenPojo.getRectString() == null || !templateFormulaSettingOpenPojo.getRectString().contains(":"))
                return;
            String rectString = templateFormulaSettingOpenPojo.getRectString();
            // The first cell of the range is converted to a point whose x becomes the column and y
            // the row of the cell passed to the multi-language helper.
            Point point = ExcelUtils.pos2Point(rectString.split(":")[0]);
            ECell cell = new ECell();
            cell.setCol(point.x);
            cell.setRow(point.y);
            CellValueEvent cellValueEvent = new CellValueEvent(null, null, cell);
            ITemplateModel templateModel = getTemplateModel();
            new TemplateMultiLangHelper(templateModel.getModelId(), templateModel, getView()).updateCellContent(cellValueEvent);
        }
    }

    /**
     * Refreshes the parent template list, then asks for confirmation when partition changes are
     * unsaved and no confirmation was given yet, cancelling this close. Confirming sets "isClose"
     * and closes again, and that second pass reaches unlockReport.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        this.refreshEbTemplateListView();

        if (getPageCache().get("isClose") == null && getPageCache().get("isdatachanged") != null) {
            getView().showConfirm(ResManager.loadKDString("分区已改变但未保存，确认退出？", "DynamicTemplateProcess_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        } else
            unlockReport();

    }

    /**
     * Acts only on a Yes result. "isClose" closes the page. "template_delete_btn" deletes the
     * selected style scheme, logs the deletion and loads the model's first scheme.
     * "template_save_btn" saves the panel style into the current scheme.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        String key = m.getCallBackId();
        if ("isClose".equals(key)) {
            if (m.getResultValue().equals(MessageBoxResult.Yes.name())) {
                getPageCache().put("isClose", "true");
                getView().close();
            }
        } else if ("template_delete_btn".equals(key)) {
            if (m.getResultValue().equals(MessageBoxResult.Yes.name())) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
                Long templateStyleIdLong = dynamicObject.getLong("id");
                TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
                //删除方案
                templateInteractAction.deleteTemplateStylePojo(templateStyleIdLong, getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DynamicTemplateProcess_24", "epm-eb-formplugin", new Object[0]));
                //操作日志
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("样式方案删除", "DynamicTemplateProcess2_7", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("删除样式方案%1$s", "DynamicTemplateProcess2_8", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), "delete", "delete", opNameBridge, opDescBridge, new String[]{dynamicObject.getString("number")});
                templateInteractAction.firstBgTemplateStyleToPanel(getModelId());
            }
        } else if ("template_save_btn".equals(key)) {
            if (m.getResultValue().equals(MessageBoxResult.Yes.name())) {
                saveTemplatStyle();
            }
        }
    }

    /**
     * 刷新父页面的模板列表界面
     */
    private void refreshEbTemplateListView() {
        // Uses the "parentpageid" parameter given when this page was opened to reset the parent
        // view.
        CloseCallBackUtil.reSetParentView(getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    /**
     * The report is built only when the model has at least one row partition and at least one
     * column partition. Hidden-member settings are injected before building so the manager can
     * apply them. A build failure shows the error and returns before indenting and registering the
     * manager.
     */
    protected void rebuildSpreadView(ITemplateModel templateModel) {
        //基于模型 创建报表
        if (null != templateModel.getPartitionSetting() && templateModel.getPartitionSetting().getRowPartition().size() > 0 && templateModel.getPartitionSetting().getColPartition().size() > 0) {
            setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());

            injectHiddenSettingFromCache();
            try {
                //手动构建绑定表
                getSpreadManager().buildReportManager(templateModel);
            } catch (KDBizException e) {
                logger.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
        }

        dealCellsIndent(getSpreadManager());

        setEbSpreadManager(getSpreadManager());
    }

    protected void rebuildPageView(ITemplateModel templateModel) {
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(true);
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();
    }

    /**
     * Parses the client's compressed spread JSON and extracts spans, styles and shared formulas
     * lying outside the data area bounded by sheet 0's dimension start and real size. Returns ""
     * when none exist, when there is no spread manager, or when a KDBizException occurs; in that
     * case a 10-second tip is shown. Otherwise it returns the Base64-serialized info.
     */
    private String getOutSideInfo(Map params) {
        //取数据区域以外的合并、样式和公式信息
        String spreadserial = params.get("data") + "";
        String outSideInfo = "";
        try {
            String unCompressSpreadJson = DataAndJsonTranslator.unCompressSpreadJson(spreadserial, SpreadConfigUtils.getTemplateStyleCellSize());
            JSONObject jsonObject = DataAndJsonTranslator.fromSpreadJsonIsNoCompress(unCompressSpreadJson, SpreadConfigUtils.getTemplateStyleCellSize());
            IEbSpreadManager spreadManager = getSpreadManager();
            if (spreadManager == null) return "";
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            Map<String, Object> outsideDataAreaInfo = DataAndJsonTranslator.getOutsideDataAreaInfo(jsonObject,
                    sheet.getDimRowStart(), sheet.getDimColStart(), sheet.getRealMaxRows(), sheet.getRealMaxCols());
            JSONArray spans = (JSONArray) outsideDataAreaInfo.get("spans");
            Map style = (Map) outsideDataAreaInfo.get("style");
            JSONObject sharedFormulas = (JSONObject) outsideDataAreaInfo.get("sharedFormulas");
            if ((spans == null || spans.size() == 0) && (style == null || style.isEmpty()) && (sharedFormulas == null || sharedFormulas.isEmpty()))
                return "";
            outSideInfo = SerializationUtils.serializeToBase64(outsideDataAreaInfo);
        } catch (KDBizException e) {
            String message = e.getMessage();
            String dynamicTemplateProcess2_1 = ResManager.loadKDString("报表样式保存失败,", "DynamicTemplateProcess2_1", "epm-eb-formplugin", new Object[0]);
            this.getView().showTipNotification(dynamicTemplateProcess2_1 + message, 10000);
            logger.error(e);
            spreadserial = null;
        }
        return outSideInfo;
    }

    /**
     * Callback with the spread JSON. The outside-area info is cached or removed. If "doSaveFlag"
     * is set, it is consumed, and checkMember either aborts or the snapshots are refreshed before
     * saving with this info. A checkMember abort returns before refreshFront.
     */
    public void getRangeStyleByRefresh(Object params) {
        String outSideInfo = getOutSideInfo((Map) params);
        if (StringUtils.isNotEmpty(outSideInfo)) {
            getPageCache().put("outsideinfo", outSideInfo);
        } else getPageCache().remove("outsideinfo");
        // 取出保存标记
        String doSaveFlag = getPageCache().get("doSaveFlag");
        if (StringUtils.isNotEmpty(doSaveFlag)) {
            // 取出后清除
            getPageCache().remove("doSaveFlag");
            // 校验报表是否合规
            if (checkMember())  return;
            // 否则刷新成员
            this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
            this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));

            // 下面执行保存模板
            saveTemplateToDb(outSideInfo);
        }
        refreshFront();
    }

    /**
     * Refreshes first, then consumes "doSaveFlag" like getRangeStyleByRefresh. It saves with null
     * outside info, which makes updateOutSideInfo delete any stored outside-area record.
     */
    public void onlyRefresh() {
        refreshFront();
        // 取出保存标记
        String doSaveFlag = getPageCache().get("doSaveFlag");
        if (StringUtils.isNotEmpty(doSaveFlag)) {
            // 取出后清除
            getPageCache().remove("doSaveFlag");
            // 校验报表是否合规
            if (checkMember())  return;
            // 否则刷新成员
            this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
            this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));

            // 下面执行保存模板
            saveTemplateToDb(null);
        }
    }

    /**
     * Persists the template. After checking number uniqueness, partitions and dimension relations,
     * it inserts a new entity or updates the existing one. It then runs follow-up steps: lock,
     * read-only settings, member quotes, weave description, F7 properties, mobile config, outside
     * styles and an operation log. A VarException is shown as a message; any other exception is
     * logged and rethrown as KDBizException.
     */
    public void saveTemplateToDb(String outSide) {
        try {
            logger.info("callPluginMethod:saveTemplateModel");
            Long tempId = 0L;
            BgTemplate bgTemplate = null;
            //第一步，存数据
            //获取模板并校验合法性
            if (getPageCache().get("bgtemplate_info") != null) {
                bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(getPageCache().get("bgtemplate_info"));
            } else {
                bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
            }

            QFilter filter = new QFilter("model", "=", bgTemplate.getModelID());
            // A different template in the same model with the same number blocks the save; the
            // template's own id is excluded so resaving it passes.
            if (QueryServiceHelper.exists(FORM_TEMPLATE_ENTITY, new QFilter[]{new QFilter("number", "=", bgTemplate.getNumber()).and(filter).and(new QFilter("id", "!=", bgTemplate.getId()))})) {
                this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。", "DynamicTemplateProcess_2", "epm-eb-formplugin", new Object[]{bgTemplate.getNumber()}));
                return;
            }

            // 校验分区
            String dataStr = getPageCache().get("TemplateModel");
            // A model whose JSON is missing or lacks "partitionSetting" has no partition layout,
            // so saving is refused with a tip.
            if (StringUtils.isEmpty(dataStr) || !dataStr.contains("partitionSetting")) {
                this.getView().showTipNotification(ResManager.loadKDString("请进行分区设置。", "DynamicTemplateProcess_8", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Refreshes the field so the serialization below uses the same instance as
            // getTemplateModel.
            templateModel = getTemplateModel();
            //校验维度关系
            if (BgTemplateDimRelationPlugin.getInstance().invalidHideDimRelation(getTemplateModel(), this.getView())) {
                return;
            }

            boolean exists = QueryServiceHelper.exists("eb_templateentity", bgTemplate.getId());
            if (!exists) {
                DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
                // The entity's id is the template id, which getTemplateModel generated when it
                // started as 0, so the page cache and the database agree without a reload.
                tempId = bgTemplate.getId();
                t.set("id", String.valueOf(bgTemplate.getId()));
                t.set("modifier", UserUtils.getUserId());
                t.set("creator", UserUtils.getUserId());
                //有本地名称时保存本地名称
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("model", bgTemplate.getModelID());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("templateCatalog", bgTemplate.getCatalog());
                //维度成员展示格式
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("createTime", TimeServiceHelper.now());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("effectivedate", TimeServiceHelper.now());
                //模板类型
                t.set("templatetype", BgTemplateTypeEnum.DYNAMIC.getNumber());
                // 设置模板是否引用变量
                bgTemplate.setVarBase(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                t.set("varbaseforeb", bgTemplate.getVarBase());
                templateModel.setTemplateBaseInfo(bgTemplate);

                t.set("data", TemplateModelJSONUtil.toJSONString(templateModel));
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                t.set("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                t.set("ismergecell", bgTemplate.isMergeCell());
                // 保存 启用规则 和 保存规则 到模板
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                t.set("virtualmodeswitch", Boolean.valueOf(bgTemplate.getVirtualModeSwitch()));
                // A read-only template also forces report read-only to true; otherwise the base
                // info's own report read-only flag is stored.
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                } else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                //保存模板维度基础资料  关联
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if (dimRelations != null)
                    for (Long dimRelation : dimRelations) {
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }

                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
                t.set("templatestylenumber", dynamicObject.getString("number"));
                //V2版本
                t.set("tempversion", EbTemplateVersionEnum.V2.name());

                TemplateService.getInstance().saveTemplate(bgTemplate.getId(), t, templateModel, getPageCache());

                //在本地缓存中放置模板信息
                bgTemplate.setId(Long.parseLong(t.getString("id")));
                getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(bgTemplate));

            } else {
                // Update path: loads only the listed fields, including the open-time run flags,
                // report read-only and style scheme number, so the old values can be compared
                // before overwriting.
                tempId = bgTemplate.getId();
                List<String> columnStringList = new ArrayList<>(16);
                columnStringList.add("runexaminewhenopen");
                columnStringList.add("runrulewhenopen");
                // 取出原本的只读值
                columnStringList.add("rptreadonly");
                columnStringList.add("templatestylenumber");
                //获取模板的基本状态等信息
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "id, number, name, modifier, modifytime, tempversion,data, dataunit, dataset, varbaseforeb, "
                                + "templatecatalog, isreadonly, isrelation,dimrelationinfo2,dimmemdefaultdisplaytype,"
                                + "floatcalculate,virtualmodeswitch,spreadserial,tempversion,synccalcrule,ismergecell,"
                                + String.join(",", columnStringList),
                        new QFilter[]{new QFilter("id", "=", bgTemplate.getId())});

                // If the stored catalog no longer exists, the model's root catalog (parent 0) is
                // used; a model without one stops the save with an exception.
                Long templatecatalogid = t.getLong("templatecatalog.id");
                if (!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[]{new QFilter("id", "=", templatecatalogid)})) {
                    QFilter rootqfilter = new QFilter("parent", "=", 0L);
                    DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id", new QFilter[]{filter, rootqfilter});
                    if (root == null)
                        throw new KDBizException(ResManager.loadKDString("模板分类数据异常。", "DynamicTemplateProcess_4", "epm-eb-formplugin", new Object[0]));
                    templatecatalogid = root.getLong("id");
                }

                // 是否只读属性改变时，存在已提交或已审核的报表则不允许修改模板
                if (Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly")) != 0) {
                    QFilter model_id_qf = new QFilter("model", "=", bgTemplate.getModelID());
                    QFilter template_id_qf = new QFilter("template", "=", tempId);
                    QFilter status_qf = new QFilter("status", "in", Arrays.asList(new String[]{BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()}));
                    boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{model_id_qf, template_id_qf, status_qf});// true - 修改只读，存在不合法状态的报表任务
                    if (hasInvalidReportStatus) {
                        this.getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。", "DynamicTemplateProcess_11", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    String updateStatus ="1".equals(bgTemplate.getIsReadOnly()) ? BgTaskStateEnum.READONLY.getNumber() : BgTaskStateEnum.UNPREPARED.getNumber();
                    String s = "update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ?";
                    updateProcessByReadonly(tempId, bgTemplate, updateStatus, s);
                }
                // 模板只读行为是否改变
                if (Boolean.compare(bgTemplate.getRptReadOnly(), t.getBoolean("rptreadonly")) != 0 && bgTemplate.getRptReadOnly()) {
                    // 更新状态
                    String updateStatus = BgTaskStateEnum.UNPREPARED.getNumber();
                    String s = "update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ? and fstatus = '7'";
                    updateProcessByReadonly(tempId, bgTemplate, updateStatus, s);
                }
                t.set("templatecatalog", templatecatalogid);
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("modifier", UserUtils.getUserId());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                //保存维度成员展示格式
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                // 设置模板是否引用变量
                bgTemplate.setVarBase(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                t.set("varbaseforeb", bgTemplate.getVarBase());
                templateModel.setTemplateBaseInfo(bgTemplate);

                t.set("data", TemplateModelJSONUtil.toJSONString(templateModel));
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                t.set("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
                //上下级同步
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                t.set("ismergecell", bgTemplate.isMergeCell());

                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);

                t.set("virtualmodeswitch", Boolean.valueOf(bgTemplate.getVirtualModeSwitch()));
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                } else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                //保存模板维度基础资料  关联
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                List<Long> dimRelations = bgTemplate.getDimRelations();
                dimrelationinfos.clear();
                if (dimRelations != null)
                    for (Long dimRelation : dimRelations) {
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }

                //切换样式方案
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
                t.set("templatestylenumber", dynamicObject.getString("number"));
                //V2版本
                t.set("tempversion", EbTemplateVersionEnum.V2.name());

                TemplateService.getInstance().saveTemplate(tempId, t, templateModel, getPageCache());
            }

            // The success tip is shown before the follow-up steps run, so an exception in any of
            // them still reaches the catch block after the tip.
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicTemplateProcess_10", "epm-eb-formplugin", new Object[0]));
            //数据改变标志放空
            getPageCache().put(ISDATACHANGED, null);
            //锁定模板
            lockReport();
            ITemplateModel iTemplateModel = getTemplateModel();
            iTemplateModel.setTemplateBaseInfo(bgTemplate);
            saveReadOnlySetting();
            //保存成员引用关系
            saveMemberQuote(iTemplateModel);
            //保存编制说明附件
            saveWeaveDescAttachment(tempId);
            saveF7items();
            MobReportHelper.saveConfig(bgTemplate, getPageCache().get("MobReportDisplayConfig"), getModelCacheHelper());
            //保存数据区域以外的样式
            updateOutSideInfo(outSide, tempId);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "DynamicTemplateProcess_12", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("模板“%1$s”已保存。", "DynamicTemplateProcess_13", "epm-eb-formplugin");
            writeLog(bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate.getName()});
        } catch (Exception e) {
            logger.error(e);
            if (!(e instanceof VarException)) {
                throw new KDBizException(e.getMessage());
            } else {
                this.getView().showMessage(e.getMessage());
            }
        }
    }

    /**
     * Replaces the outside-area record: any existing one for the template is deleted first, and a
     * new one is saved only when info is non-empty.
     */
    public void updateOutSideInfo(String outSideInfo, Long tempId) {
        //存入超出范围的样式
        DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template", "=", tempId)});
        if (StringUtils.isNotEmpty(outSideInfo)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
            dynamicObject.set("template", tempId);
            dynamicObject.set("spreadserial", outSideInfo);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Runs the given update statement on the "epm" route with parameters in the order status,
     * model id, template id, matching the placeholders used by saveTemplateToDb.
     */
    public void updateProcessByReadonly(Long tempId, BgTemplate bgTemplate, String updateStatus, String s) {
        DB.execute(new DBRoute("epm"), s, new Object[]{updateStatus, bgTemplate.getModelID(), tempId});
    }

    /**
     * Opens the display settings as a 700x410 modal. It passes the model id, the current default
     * display type and the template model, taken from the page cache first and the form's
     * parameters second; the result returns to closedCallBack under EB_METRICCELLSTYLE.
     */
    private void showMetricStyleForm() {
        CloseCallBack closeCallBack = new CloseCallBack(this, EB_METRICCELLSTYLE);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_METRICCELLSTYLE);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_MODEL_ID, this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        //传递维度成员默认展示格式
        formShowParameter.setCustomParam(DIMMEMBER_DEFAULTSHOWTYPE, getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
        formShowParameter.setCustomParam("needShowDefaultShowSetting", "false");
        if (getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
        } else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }
        StyleCss css = new StyleCss();
        css.setWidth("700px");
        css.setHeight("410px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /**
     * Created once per plugin instance, on first use, and reused by the open, click, custom event
     * and close-callback paths.
     */
    public DimPanelEventHandler getDimPanelEventHandler(){
        if(dimPanelEventHandler == null){
            dimPanelEventHandler = new DimPanelEventHandler(getView(), this);
        }
        return dimPanelEventHandler;
    }

    /**
     * Resolution order: the field, then cached JSON, then the form parameter, else a new empty
     * model. Base info from the cache or parameters overrides the embedded one. An id of 0 is
     * replaced by a generated global id, and missing hidden dimensions default to the viewpoint
     * dimensions. Either adjustment re-caches, so later calls see the same id.
     */
    @Override
    public ITemplateModel getTemplateModel() {

        if (templateModel != null)
            return templateModel;
        //从缓存中取，如果没有，新建。
        String template = getPageCache().get("TemplateModel");
        if(StringUtils.isEmpty(template)){
            template = (String)getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if(StringUtils.isEmpty(template)){
            templateModel = TemplateFactory.buildTemplateModel();
        }
        else{
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }

        //从缓存中取，如果没有，从界面取
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo))
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        if (StringUtils.isNotEmpty(templateinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }

        boolean needCache = false;
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        if(templateBaseInfo.getId()==0) {
            templateBaseInfo.setId(GlobalIdUtil.genGlobalLongId());
            needCache = true;
        }

        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        if (CollectionUtils.isNotEmpty(viewpointmembentry) && CollectionUtils.isEmpty(templateModel.getHideDimStringList())) {
            List<String> collect = viewpointmembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toList());
            templateModel.setHideDimStringList(collect);
            needCache = true;
        }

        if(needCache)
            cacheTemplateModel();

        return templateModel;

    }

    /**
     * Writes the field, not getTemplateModel, so it expects the model to be loaded; both cache
     * keys are written together so they stay consistent.
     */
    public void cacheTemplateModel(){
        getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
    }

    /**
     * Always tells the dimension panel about the new position. Only if the mobile settings page is
     * open (its id cached as "pageid") does it rebuild that page's preview from the selected
     * cells. The selected rect is stored and the child's changes are pushed to the client.
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        //打开移动端设置页面的时候会带出缓存值pageid
        String pageId = getPageCache().get("pageid");
        sendChangePosition();
        if (pageId == null) return;
        if(getSpreadSelector() != null){
            IFormView mainPageView = this.getView().getMainView();
            if (mainPageView == null) return;
            IFormView childFormView = mainPageView.getView(pageId);
            if (childFormView == null) return;
            if(EB_MOBREPORTSETTING.equals(childFormView.getFormShowParameter().getFormId())) {
                ISheet sheet = getSheetCellDimMems(selector);
                MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                getPageCache().put("rect", getSpreadSelector().getRect());
                plugin.setView(childFormView);
                plugin.fillSpreadAp(sheet);
                //将子页面的变化发送到前端
                this.getView().sendFormAction(childFormView);
                return;
            }
        }
    }

    /**
     * No-op without a current selection; otherwise passes the selection's start position to the
     * dimension panel.
     */
    private void sendChangePosition() {
        if(getSpreadSelector() == null) return;
        getDimPanelEventHandler().onCellClick(getSpreadSelector().getStartPosition());
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
    }

    /**
     * 从数据库重新加载模板
     */
    private void refreshTemplateModel() {
        // Reloads the template JSON from the database and replaces both the field and the
        // "TemplateModel" cache entry; "bgtemplate_info" is not rewritten. Load or parse failures
        // are only logged, leaving the previous model in place.
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, FORM_TEMPLATE_ENTITY);
            String template = dynamicObject.getString("data");
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            getPageCache().put("TemplateModel", template);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 锁定模板
     */
    private void lockReport() {
        // Skipped on views whose entity id contains "examine", and for ids of 0, which have no
        // persisted template to lock.
        if (this.getView().getEntityId().contains("examine")) return;
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid.longValue() != 0) {
            TemplateMutexServiceHelper.lock(getTemplateModel().getTemplateBaseInfo().getId(), getTemplateModel().getModelId());
        }
    }

    /**
     * 解锁模板
     */
    private void unlockReport() {
        // Unlike lockReport there is no entity-id check; only a zero id is skipped.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid.longValue() != 0)
            TemplateMutexServiceHelper.unlock(templateid, getTemplateModel().getModelId());
    }


    /**
     * Builds member reference records for the template's dataset from the model cache and sends
     * them to the remote MemberQuoteService only when at least one exists.
     */
    public void saveMemberQuote(ITemplateModel templateModel) {

        if (templateModel == null) return;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Long resourceId = templateModel.getTemplateBaseInfo().getId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        //获取模板维度成员引用情况
        List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(),
                datasetId, templateModel, resourceId, modelCacheHelper);
        if (!quotes.isEmpty()) {
             DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }

    }

    /**
     * With no cached F7 selection, stored property selections for the template are deleted.
     * Otherwise the first existing record is updated, or a new one created, and saved in its own
     * new transaction.
     */
    private void saveF7items() {
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        String f7SelectedStr = getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            TemplateHelper.delDimproperty(Collections.singletonList(templateid));
            return;
        }

        List<Map<String, String>> f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
        DynamicObject dimPropertySetDy = null;
        if (propertyPks.size() == 0) {
            Long modelId = getTemplateModel().getModelId();
            dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items, templateid, "", modelId);
        } else {
            //如果有则取第一个，将重新选择的成员属性设置到动态对象中
            dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0), "eb_dimproperty");
            dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items, dimPropertySetDy);
        }
        try (TXHandle h = TX.requiresNew("epm_DynamicSaveF7items")) {
            SaveServiceHelper.save(new DynamicObject[]{dimPropertySetDy});
        }
    }

    /**
     * Persists row/column read-only settings cached on open or after editing. Members they
     * reference are checked against the partitions first. An empty set deletes the stored rows in
     * a transaction and drops "member_setting_map". Otherwise delete and insert run in one
     * transaction and the cache is refreshed.
     */
    public void saveReadOnlySetting() {
        String readOnlyInfo = getPageCache().get("readonly_member_map");
        if (readOnlyInfo == null) {
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = (List<TemplateRowColReadOnlySettingPojo>) SerializationUtils.deSerializeFromBase64(readOnlyInfo);
        // 校验只读设置引用的成员
        TemplateRowColReadOnlyHelper.checkReadOnlyMemberQuote(readOnlySettingPojoList, buildPartDimMemMapFromTemplateModel(templateModel));
        if (TemplateRowColReadOnlyHelper.checkIsEmpty(readOnlySettingPojoList)) {
            DbUtils.txHandle(() -> TemplateProcessHelper.deleteReadOnlySettingById(templateModel.getTemplateIdLong(), getModelId()));
            getPageCache().remove("member_setting_map");
            return;
        }
        DynamicObject[] dynamicObjects = TemplateProcessHelper.convertReadOnlySettingsToDynamicObjects(readOnlySettingPojoList);
        DbUtils.txHandle(() -> {
            TemplateProcessHelper.deleteReadOnlySettingById(templateModel.getTemplateIdLong(), getModelId());
            SaveServiceHelper.save(dynamicObjects);
        });
        String updatedSerialized = SerializationUtils.serializeToBase64(readOnlySettingPojoList);
        getPageCache().put("member_setting_map", updatedSerialized);
    }

    /**
     * Collects, per partition number, the members of each dimension and the metric members. Rows
     * are processed before columns; a template without partition settings yields an empty map.
     */
    private Map<String, Map<String, List<MemberCondition>>> buildPartDimMemMapFromTemplateModel(ITemplateModel templateModel) {
        Map<String, Map<String, List<MemberCondition>>> result = new LinkedHashMap<>();
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return result;
        }
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        buildPartDimMemMap(templateModel.getPartitionSetting().getRowPartition(), dimensionViews, result);
        buildPartDimMemMap(templateModel.getPartitionSetting().getColPartition(), dimensionViews, result);
        return result;
    }

    /**
     * The view key suffix is the side prefix plus the list position. E.g. a column partition at
     * index 1 uses "c1", so Entity's view is looked up under "Entity_c1". Excluded members are
     * skipped and property members are flagged with their id. Partitions sharing a number share
     * one map.
     */
    private void buildPartDimMemMap(List<RowColPartition> partitions, Map<String, Long> dimensionViews, Map<String, Map<String, List<MemberCondition>>> result) {
        if (CollectionUtils.isEmpty(partitions)) {
            return;
        }
        for (int i = 0; i < partitions.size(); i++) {
            RowColPartition partition = partitions.get(i);
            String partNumber = partition.getRowColNumber();
            Map<String, List<MemberCondition>> dimMemMap = result.computeIfAbsent(partNumber, k -> new LinkedHashMap<>());

            //列分区前缀为c，行分区前缀为r，后缀为从0开始的分区序号
            String partPrefix = partNumber.startsWith("col") ? "c" : "r";
            String partitionSuffix = partPrefix + i;
            for (IRowColDimensionEntry dimEntry : partition.getRowColDimensionEntries()) {
                String dimNumber = dimEntry.getDimension().getNumber();
                // 获取维度对应的视图
                Long viewId = dimensionViews != null ? dimensionViews.get(dimNumber + "_" + partitionSuffix) : null;
                // 转换维度成员
                List<MemberCondition> conditions = new ArrayList<>(16);
                for (IDimensionMember member : dimEntry.getNotExcludeMembers()) {
                    MemberCondition condition = new MemberCondition(member.getNumber(), member.getName(), String.valueOf(member.getScope()), null);
                    if (viewId != null) {
                        condition.setViewIdLong(viewId);
                    }
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                        condition.setProp(true);
                        condition.setId(member.getId());
                    }
                    conditions.add(condition);
                }
                dimMemMap.put(dimNumber, conditions);
            }

            List<IMetricDimMmeber> metricMembers = partition.getMetricDimMmebers();
            if (metricMembers == null || metricMembers.isEmpty()) {
                continue;
            }
            String metricNum = SysDimensionEnum.Metric.getNumber();
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, metricNum, partitionSuffix);
            List<MemberCondition> metricConditions = new ArrayList<>(metricMembers.size());
            for (IMetricDimMmeber metricMember : metricMembers) {
                MemberCondition condition = new MemberCondition(metricMember.getNumber(), metricMember.getName(), String.valueOf(metricMember.getScope()), metricMember.getLongNumber());
                if (viewId != null) {
                    condition.setViewIdLong(viewId);
                }
                metricConditions.add(condition);
            }
            dimMemMap.put(metricNum, metricConditions);
        }
    }

    /**
     * Copies previously saved F7 property selections into the page cache; nothing happens for id
     * 0, when no record exists, or when it has no items.
     */
    private void initDimPropertyData() {
        //模板ID
        Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == 0) return;
        //判断之前是否存在F7选择的成员属性信息
        List<Long> propertyDyIds = TemplateHelper.isExistsPropertySetDy(templateid);
        if (propertyDyIds.size() == 0) return;
        DynamicObject dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyDyIds.get(0), "eb_dimproperty");
        if (dimPropertySetDy == null) return;
        List<Map<String, String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDy);
        if (f7items.size() > 0) {
            //将之前的数据映射到缓存
            getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        }
    }

    /**
     * 取F7中选择的维度属性
     */
    private Map<String, List<PropertyObj>> getPropertysMap() {
        // Returns only the properties chosen through F7, filtered from all properties of the
        // row/column dimensions; an empty selection or no properties yields an empty map.
        Map<String, List<PropertyObj>> result = new LinkedHashMap<>();
        Map<String, List<PropertyObj>> allPropertysMap = getAllPropertysMap();
        List<Map<String, String>> f7items = getF7PropertyMap();
        if (f7items.size() == 0 || allPropertysMap.size() == 0)
            return result;
        result = TemplateHelper.filterDimPropertysByNum(allPropertysMap, f7items);
        return result;
    }

    /**
     * Parses the cached F7 selection JSON; an absent entry gives an empty list.
     */
    private List<Map<String, String>> getF7PropertyMap() {
        List<Map<String, String>> result = new ArrayList<>(16);
        String f7dimPropertyJson = getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7dimPropertyJson)) {
            result = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7dimPropertyJson, List.class);
        }
        return result;
    }

    /**
     * 取单元格所在位置的所有维度成员编码
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        // Combines page dimensions, then the column members at point.x, then the row members at
        // point.y; later puts win on shared keys. A dimension whose member is missing is kept with
        // null, but if a whole side returns no map that side's dimensions are absent. No spread
        // manager gives an empty map.
        IEbSpreadManager spreadManager = this.getSpreadManager();
        CellDimMember cellDimMember = null;
        Map<String, String> dimNums = new HashMap<>(16);
        if (spreadManager != null) {
            //页面维
            for (Map.Entry<String, PageViewDimMember> pvMemb : spreadManager.getPageViewDims().entrySet()) {
                dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
            }
            //列维
            Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
            for (String dimNum : spreadManager.getColpartitionDims()) {
                if (colPartMembs != null) {
                    cellDimMember = colPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
            //行维
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for (String dimNum : spreadManager.getRowpartitionDims()) {
                if (rowPartMembs != null) {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
        }
        return dimNums;
    }

    /**
     * Requires a spread manager; column dimensions come before row dimensions and properties are
     * fetched only when at least one dimension exists.
     */
    private Map<String, List<PropertyObj>> getAllPropertysMap() {
        Map<String, List<PropertyObj>> allPropertyMap = new LinkedHashMap<>();
        List<String> allDimsNum = new ArrayList<>(16);
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        allDimsNum.addAll(ebSpreadManager.getColpartitionDims());
        allDimsNum.addAll(ebSpreadManager.getRowpartitionDims());
        if (allDimsNum.size() > 0) {
            allPropertyMap = getPropertyMapByDimNum(allDimsNum);
        }
        return allPropertyMap;
    }

    /**
     * 按维度取属性，已查询过的维度从页面缓存中取
     */
    private Map<String, List<PropertyObj>> getPropertyMapByDimNum(List<String> allDimsNum) {
        // Only dimensions not yet cached are queried; dimensions without properties are cached as
        // empty lists so they are not queried again. The whole cache is written back on every
        // call, even when nothing was queried.
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        Map<String, List<PropertyObj>> cachePropertyMap = new HashMap<>(16);
        if (getPageCache().get(ALLPROPERTYCACHEKEY) != null) {
            cachePropertyMap = (Map<String, List<PropertyObj>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ALLPROPERTYCACHEKEY));
        }
        Set<String> cacheDims = cachePropertyMap.keySet();
        List<String> queryDims = allDimsNum.stream().filter(dimNum1 -> !cacheDims.contains(dimNum1)).collect(Collectors.toList());
        if (queryDims.size() > 0) {
            Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(getTemplateModel().getModelId(), queryDims);
            for (String queryDim : queryDims) {
                if (propertyMap.containsKey(queryDim)) {
                    cachePropertyMap.put(queryDim, propertyMap.get(queryDim));
                } else {
                    cachePropertyMap.put(queryDim, new ArrayList<>(16));
                }
            }
        }
        for (String dimNum : allDimsNum) {
            result.put(dimNum, cachePropertyMap.get(dimNum));
        }
        getPageCache().put(ALLPROPERTYCACHEKEY, ObjectSerialUtil.toByteSerialized(cachePropertyMap));
        return result;
    }

    /**
     * Before styles are resolved, property definitions of every row/column dimension are queried
     * so header titles can include property names.
     */
    @Override
    protected void beforeResolveStyles() {
        super.beforeResolveStyles();
        Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(this.templateModel);
        List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());
        Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(this.templateModel.getModelId(), rowColDims);
        setTitleDimName(this.templateModel, propertyMap);
    }

    /**
     * Variable id/number maps are loaded only when the template references variables (varbase
     * "1"); otherwise an empty map is returned.
     */
    private Map<String, Map<String, String>> getTemplateVars() {
        Map<String, Map<String, String>> returns = new HashMap<>(16);
        if ("1".equals(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()))) {
            returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", getTemplateModel().getModelId());
        }
        return returns;
    }

    private String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap) {
        return TemplateVarCommonUtil.getVarDimName(name, number, dimKey, varNumberNameMap);
    }

    /**
     * 按显示类型刷新行列维度成员的显示内容
     */
    @Override
    public void buildSpreadRowColDimension(MemberDisplayTypeEnum rowMemberDisplayTypeEnum, MemberDisplayTypeEnum columnMemberDisplayTypeEnum, Map<String, List<PropertyObj>> propertyMap) {
        // Rewrites header texts by display type. The column-header band covers the rows just above
        // the value area, one per column dimension or shown property, e.g. two dimensions and one
        // property with value rows starting at 5 gives rows 2-4. It spans from the first
        // row-header column to the last column. The row-header band mirrors this. All changed
        // cells go to the client in one update.
        List<String> longDisplayDimNums = new ArrayList<>(16);
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        int maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();
        int startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();
        int startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();
        int rows = ebSpreadManager.getColpartitionDims().size();
        int cols = ebSpreadManager.getRowpartitionDims().size();
        if (propertyMap != null) {
            rows += DimPropertyHelper.getPropertyCount(propertyMap, ebSpreadManager.getColpartitionDims());
            cols += DimPropertyHelper.getPropertyCount(propertyMap, ebSpreadManager.getRowpartitionDims());
        }
        Map<String, Map<String, String>> varNumberNameMap = getTemplateVars();
        List<ECell> cells = new LinkedList<>();
        //列维度区域
        for (int row = startrow - rows; row < startrow; row++) {
            for (int col = startcol - cols; col < maxcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                // Property cells take their text from "memname". Member cells need a non-empty
                // value and a "number"; their name, or the value, is resolved through the variable
                // map so variables show readable names.
                if (DimPropertyHelper.checkPropertyCell(cell) && cell.getUserObject("memname") != null) {
                    String memName = cell.getUserObject("memname").toString();
                    setCellValueByDisplayType(columnMemberDisplayTypeEnum.getIndex(), cell, memName, longDisplayDimNums);
                    cells.add(cell);
                } else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf((Object) cell.getValue()))
                        && cell.getUserObject("number") != null) {
                    String name = Objects.isNull(cell.getUserObject("name")) ? String.valueOf((Object) cell.getValue()) : String.valueOf((Object) cell.getUserObject("name"));
                    String memName = getVarDimName(name, cell.getUserObject("number").toString(), String.valueOf((Object) cell.getUserObject("dimnumber")), varNumberNameMap);
                    setCellValueByDisplayType(columnMemberDisplayTypeEnum.getIndex(), cell, memName, longDisplayDimNums);
                    cells.add(cell);
                }
            }
        }
        //行维度区域
        for (int row = startrow; row < maxrow; row++) {
            for (int col = startcol - cols; col < startcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null && cell.getUserObject("memname") != null) {
                    String memName = cell.getUserObject("memname").toString();
                    setCellValueByDisplayType(rowMemberDisplayTypeEnum.getIndex(), cell, memName, longDisplayDimNums);
                    cells.add(cell);
                } else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf((Object) cell.getValue()))
                        && cell.getUserObject("number") != null) {
                    String name = Objects.isNull(cell.getUserObject("name")) ? String.valueOf((Object) cell.getValue()) : String.valueOf((Object) cell.getUserObject("name"));
                    String memName = getVarDimName(name, cell.getUserObject("number").toString(), String.valueOf((Object) cell.getUserObject("dimnumber")), varNumberNameMap);
                    setCellValueByDisplayType(rowMemberDisplayTypeEnum.getIndex(), cell, memName, longDisplayDimNums);
                    cells.add(cell);
                }
            }
        }
        getspreadContainer().updateCellValue2(cells);
    }

    /**
     * Empty override: no adjust-record panel is switched on this page.
     */
    protected void switchAdjustRecordPanel() {

    }

    /**
     * Empty override: no dimension relation check runs when the spreadsheet is built here.
     */
    protected void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager) {

    }

    /**
     * The model is re-cached only when the helper reports that it updated dimension properties; a
     * model without partitions is returned untouched.
     */
    public ITemplateModel updateDimProperty() {

        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null || templateModel.getPartitionSetting() == null)
            return templateModel;

        if (TemplateHelper.updateDimProperty(templateModel))
            cacheTemplateModel();

        return templateModel;
    }

    /**
     * Stores the same serialized database settings under both keys: "readonly_member_map" is what
     * saveReadOnlySetting persists, and "member_setting_map" is what the spreadsheet paths read
     * first. Null model or id leaves the cache unchanged.
     */
    public void cacheReadOnlySettingFromDB() {
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        Long templateIdLong = templateModel.getTemplateBaseInfo().getId();
        if (IDUtils.isNull(templateIdLong)) {
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = TemplateProcessHelper.queryReadOnlySettingPojoList(templateIdLong);
        String serialized = SerializationUtils.serializeToBase64(readOnlySettingPojoList);
        this.getPageCache().put("readonly_member_map", serialized);
        this.getPageCache().put("member_setting_map", serialized);
    }

    /**
     * Prefers "member_setting_map", falling back to "readonly_member_map"; returns null when
     * neither holds a non-empty list, which both inject methods treat as nothing to apply.
     */
    private List<TemplateRowColReadOnlySettingPojo> loadMemberSettingFromCache() {
        String settingStr = this.getPageCache().get("member_setting_map");
        if (kd.bos.util.StringUtils.isEmpty(settingStr)) {
            settingStr = this.getPageCache().get("readonly_member_map");
        }
        if (kd.bos.util.StringUtils.isEmpty(settingStr)) {
            return null;
        }
        List<TemplateRowColReadOnlySettingPojo> pojoList = (List<TemplateRowColReadOnlySettingPojo>) SerializationUtils.deSerializeFromBase64(settingStr);
        if (CollectionUtils.isEmpty(pojoList)) {
            return null;
        }
        return pojoList;
    }

    /**
     * Only the V2 spread manager accepts hidden-member settings; an empty computed map leaves it
     * untouched.
     */
    private void injectHiddenSettingFromCache() {
        IEbSpreadManager sm = getSpreadManager();
        if(!(sm instanceof EbSpreadManagerV2)) {
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> pojoList = loadMemberSettingFromCache();
        if(pojoList == null){
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, List<Map<String, Set<String>>>> hiddenMap = TemplateRowColReadOnlyHelper.getRowColHiddenSettingMap(modelCacheHelper, pojoList);
        if(!hiddenMap.isEmpty()) {
            ((EbSpreadManagerV2) sm).setHiddenSettingMap(hiddenMap);
        }
    }

    /**
     * Converts cached settings of the READONLY type into a row/column map on the lock context,
     * which ReadOnlyRowColCellLockController uses to lock cells.
     */
    private void injectReadOnlySettingToLockContext(SpreadLockContext spreadLockContext) {
        List<TemplateRowColReadOnlySettingPojo> pojoList = loadMemberSettingFromCache();
        if(pojoList == null){
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, List<Map<String, Set<String>>>> readOnlyMap = TemplateRowColReadOnlyHelper.getRowColReadOnlySettingMap(modelCacheHelper, pojoList, MemberSettingTypeEnum.READONLY);
        if(readOnlyMap != null && !readOnlyMap.isEmpty()) {
            spreadLockContext.setRowColReadOnlySettingMap(readOnlyMap);
        }
    }
    /**
     * Opens the weave description as a modal, passing the template id only when it is non-zero.
     */
    private void openWeaveDescPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_weavedescription");
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        if (bgTemplate.getId() != null && bgTemplate.getId() != 0) {
            formShowParameter.setCustomParam("templateId", bgTemplate.getId());
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Nothing is saved for id 0 or without a cached "weaveId", or when both the file URL and the
     * description text are empty.
     */
    private void saveWeaveDescAttachment(Long tempId) {
        if (tempId == null || tempId.longValue() == 0) return;
        String url = getPageCache().get("file_url");
        String desc = getPageCache().get("desc_info");
        String weaveId = getPageCache().get("weaveId");
        if (StringUtils.isEmpty(weaveId) || (StringUtils.isEmpty(url) && StringUtils.isEmpty(desc)))
            return;
        AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
    }

    /**
     * After base styles: formula cell values are substituted, then style-controller styles and
     * lock styles are sent to the client in that order, and finally the headers are rewritten by
     * afterRefreshSpread.
     */
    @Override
    protected void afterResolveStyles() {
        super.afterResolveStyles();
        this.replaceFormulaCellValue();
        if(getSpreadStyleControlContext()!=null){
            getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
        if(spreadLockContext != null && spreadLockContext.getAreasStyles() != null) {
            getspreadContainer().setCellStyle(spreadLockContext.getAreasStyles());
        }
        afterRefreshSpread();
    }

    /**
     * 替换自定义函数 体系值
     */
    protected void replaceFormulaCellValue() {
        // Gathers the context values that custom formulas display. When Entity is not on rows or
        // columns, the entity name comes from the first member the iterator of its member set
        // yields, resolved in the template's entity view. Page dimension members are resolved with
        // view 0 when no view is mapped, and their names are passed on.
        ITemplateModel templateModel = getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();

        Long entityViewId = 0L;
        String currentEntityViewId = getCurrentEntityViewId();

        if (StringUtils.isNotEmpty(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }
        String entityPageView = null;

        if (!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
            Set<String> numbers = (Set<String>) getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
            if (numbers != null && !numbers.isEmpty()) {
                String entityNumberPageView = numbers.iterator().next();
                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                kd.epm.eb.common.cache.impl.Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                if (member != null) {
                    entityPageView = member.getName();
                }
            }

        }

        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(),
                getCurrentEntityNumber(), dataUnit, modelId, MemberDisplayTypeEnum.NAME.getIndex(), entityViewId, entityPageView);
        IEbSpreadManager spreadManager = this.getSpreadManager();
        Map<String, String> dimMemMap = new HashMap<>(16);
        if (spreadManager != null) {
            Map<String, Long> dimensionViewMap = spreadManager.getDimemsionViews();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, PageViewDimMember> pageDimMemMap = spreadManager.getPageViewDims();
            for (Map.Entry<String, PageViewDimMember> entry : pageDimMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                Long dimViewId = dimensionViewMap.get(dimNumber) == null ? 0L : dimensionViewMap.get(dimNumber);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, dimViewId, entry.getValue().getNumber());
                dimMemMap.put(dimNumber, member.getName());
            }
        }


        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), templateModel.getFormulaMap(), datasMap, dimMemMap);
    }

    @Override
    public Long getModelId() {
        // Lookup order: page cache, form parameter, template model; the first non-null id found
        // after the cache is written back so later calls hit the cache.
        Long _modelId = IDUtils.toLong(getPageCache().get(KEY_MODEL_ID));

        if (IDUtils.isNull(_modelId)) {
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), KEY_MODEL_ID));
            if (IDUtils.isNotNull(_modelId)) {
                getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }
        if (IDUtils.isNull(_modelId)) {
            _modelId = getTemplateModel().getModelId();
            if (IDUtils.isNotNull(_modelId)) {
                getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }

        return _modelId;
    }

    /**
     * Only the mobile settings form is treated as exclusive; it counts as open when a view exists
     * under this page id plus the form id.
     */
    private boolean hasMutexPageOpen(String formId){
        if (EB_MOBREPORTSETTING.equals(formId)) {
            String pageId = this.getView().getPageId();
            return this.getView().getView(pageId + EB_MOBREPORTSETTING)!=null;
        }
        return false;
    }

    @Override
    public String getBaseName(String controlType) {
        // Every control type maps to the same base form name.
        return "eb_dynamictemplate2";
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        // Only the save button takes part in main/sub model control.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
        return controlTypeMap;
    }

    @Override
    public String getMainSubModelNumber() {
        // Uses the template number when present; otherwise falls back to the interface's default.
        if (this.getTemplateModel().getTemplateBaseInfo() != null && StringUtils.isNotEmpty(this.getTemplateModel().getTemplateBaseInfo().getNumber())) {
            return this.getTemplateModel().getTemplateBaseInfo().getNumber();
        }
        return BgmdMainSubController.super.getMainSubModelNumber();
    }

    @Override
    public String getDataMeta(String controlType) {
        return FORM_TEMPLATE_ENTITY;
    }

    @Override
    public Boolean needCheckNumber(String controlType) {
        // Reports true only for a saved template whose stored number differs from the number
        // currently on the page, i.e. when the number was changed.
        Long id = this.getTemplateModel().getTemplateBaseInfo().getId();
        if (id != 0) {
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getDataMeta(controlType), "number", qFilter.toArray());
            if (dynamicObject != null && !StringUtils.equals(this.getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        // Contains the template number only for a template with a non-zero id and a non-empty
        // number; otherwise the set is empty.
        Set<String> set = new HashSet<>(2);
        if (this.getTemplateModel().getTemplateBaseInfo() != null && this.getTemplateModel().getTemplateBaseInfo().getId() != 0
                && StringUtils.isNotEmpty(this.getTemplateModel().getTemplateBaseInfo().getNumber())) {
            set.add(this.getTemplateModel().getTemplateBaseInfo().getNumber());
        }
        return set;
    }

    /**
     * 处理维度面板事件和颜色选择的变更事件
     *
     * @param e 自定义事件源对象
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Dimension panel events go to the panel handler. "change" events from colour pickers pass
        // the key without its "_cc" suffix, e.g. "row_bg_color_cc" becomes "row_bg_color".
        // refreshStyle(true) that follows returns without redrawing.
        super.customEvent(e);
        String eventNameString = e.getEventName();
        if ("DIM_PANEL_CUSTOM".equals(eventNameString)) {
            getDimPanelEventHandler().handleCustomEvent(e.getEventArgs());
            return;
        }
        if (eventNameString.equals("change")) {
            String keyString = e.getKey();
            switch (keyString) {
                //各区域颜色
                case "row_bg_color_cc":
                case "row_fore_color_cc":
                case "col_bg_color_cc":
                case "col_fore_color_cc":
                case "cel_input_color_cc":
                case "cel_read_only_color_cc":
                case "cel_fore_color_cc":
                case "border_color_cc":
                    new TemplateInteractAction(this).changeBgColor(e, keyString.substring(0, keyString.length() - 3));
                    break;
                default:
                    break;
            }
            refreshStyle(true);

        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The style scheme is drawn into the property tab on its first selection only. The preset
        // flag is re-read from eb_templatestyle, and the sign set afterwards prevents repeated
        // loading; without a cached scheme nothing is loaded or flagged.
        String tabKeyString = tabSelectEvent.getTabKey();
        switch (tabKeyString) {
            case "tabpageap_prop":
                boolean loadedStyleSchemeBoolean = CacheUtils.getBoolean(getPageCache(), "loaded_style_scheme_sign");
                if (!loadedStyleSchemeBoolean) {
                    TemplateStylePojo templateStylePojo = (TemplateStylePojo) CacheUtils.get(getPageCache(), TemplateStylePojo.class);
                    if (templateStylePojo != null) {
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templatestyle", "id, preset", new QFilter("id", "=", templateStylePojo.getIdLong()).toArray());
                        templateStylePojo.setPresetBoolean(dynamicObject.getBoolean("preset"));
                        new TemplateInteractAction(this).bgTemplateStyleToPanel(templateStylePojo, false, false, true);
                        CacheUtils.setBoolean(getPageCache(), "loaded_style_scheme_sign");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // Style buttons listed by TemplateProcessHelper update the panel style.
        // "updatetemplateform" runs a design preview and then saves the panel style into the
        // current scheme. "saveasform" opens the dialog for a new scheme.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyString = control.getKey();
        if (TemplateProcessHelper.getClickKeyStingList().contains(keyString)) {
            new TemplateInteractAction(this).clickStyle(keyString);
            refreshStyle(true);
        } else {
            switch (keyString) {
                case "updatetemplateform":
                    rebuildPage();
                    saveTemplatStyle();
                    break;
                case "saveasform":
                    templateNewBtn();
                    break;
                default:
                    break;
            }
        }
    }

    private void rebuildPage() {
        // Runs the preview in design mode.
        executeUpdatePreview(true);
    }

    /**
     * Marks design mode in the page cache only when requested; the mark is not removed here.
     * Returns whether the preview event produced a response, which save uses to keep or drop
     * "doSaveFlag".
     */
    protected boolean executeUpdatePreview(boolean isDesignPreview) {
        if (isDesignPreview) {
            getPageCache().put("isDesignPreview", "true");
        }
        UpdatePreviewEvt evt = new UpdatePreviewEvt("", this.getView(), this);
        DimPanelResp resp = evt.doExecute(null);
        return resp != null;
    }

    /**
     * Clears the dirty flag and copies panel base info into the cached model. refreshStyle(false)
     * then caches the panel style and redraws the spreadsheet, and the new sheet geometry is
     * cached for the next size callbacks.
     */
    private void refreshFront() {
        this.getModel().setDataChanged(false);

        //将页面数据同步到模板
        BgTemplate bgTemplate = new TemplateInteractAction(this).panelToBgTemplate();

        getTemplateModel().setTemplateBaseInfo(bgTemplate);

        cacheTemplateModel();
        refreshStyle(false);
        cacheSheetRowColInfo();
    }

    private void cacheSheetRowColInfo() {
        // Caches sheet size and data-area start positions; getUserDefinedRowColSize and
        // cacheColumnsWidth read these values, and without a spread manager nothing is written.
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        if (ebSpreadManager == null)
            return;
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet = ebook.getSheet(0);
        this.getPageCache().put("sheetRows", String.valueOf(sheet.getRealMaxRows()));
        this.getPageCache().put("sheetCols", String.valueOf(sheet.getRealMaxCols()));

        this.getPageCache().put("dimRowStart", String.valueOf(sheet.getDimRowStart()));
        this.getPageCache().put("dimColStart", String.valueOf(sheet.getDimColStart()));
    }

    // 只重新渲染样式
    private void refreshStyle(boolean checkDely) {
        // Redraws only when checkDely is false: the panel style is cached and the spreadsheet
        // refreshed.
        if (!checkDely) {
            TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
            CacheUtils.put(getPageCache(), templateStylePojo);
            refreshSpread();
        }
    }

    private void refreshValueArea() {
        // Caches the panel style and reruns only the post-refresh header rewrite instead of a full
        // spreadsheet refresh.
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        CacheUtils.put(getPageCache(), templateStylePojo);
        afterRefreshSpread();
    }

    public void templateDeleteBtn() {
        // Refuses an empty selection and the scheme numbered "default"; otherwise asks for
        // confirmation, and the deletion itself happens in confirmCallBack.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        Long templateStyleIdLong = dynamicObject.getLong("id");
        if (ObjUtils.nullOrZero(templateStyleIdLong)) {
            this.getView().showTipNotification(ResManager.loadKDString("待删除的样式方案为空。", "DynamicTemplateProcess_26", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String templateStyleNumberString = dynamicObject.getString("number");
        if ("default".equals(templateStyleNumberString)) {
            this.getView().showTipNotification(ResManager.loadKDString("默认方案不允许删除。", "DynamicTemplateProcess2_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("样式方案将被删除，删除后所有引用该样式方案的报表将重置为默认样式方案，请确认。", "DynamicTemplateProcess2_6", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("template_delete_btn", this));
    }

    public void templateSaveBtn() {
        // A panel style identical to the stored scheme is saved without asking; a changed one
        // needs confirmation because every template using the scheme changes too, and
        // confirmCallBack then performs the save.
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        TemplateStylePojo templateStylePojo = templateInteractAction.panelToTemplateStylePojo();
        if (templateStylePojo == null) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        Long defaultStyleIdLong = dynamicObject.getLong("id");
        TemplateStylePojo byIdTemplateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(defaultStyleIdLong);
        if (!TemplateProcessHelper.checkStyleChangedBoolean(templateStylePojo, byIdTemplateStylePojo)) {
            saveTemplatStyle();
        } else
            this.getView().showConfirm(ResManager.loadKDString("样式方案将被修改，引用该方案的模板样式均同步变化，请确认是否保存。", "DynamicTemplateProcess2_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("template_save_btn", this));
    }

    /**
     * Reacts to a scheme deletion reported by the main page. The deleted scheme is drawn first,
     * then the model's first scheme replaces it; dontShowTip suppresses the next update tip.
     */
    private void handleAfterDelete(Long templateStyleIdLong) {
        dontShowTip();
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(templateStyleIdLong);
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        templateInteractAction.bgTemplateStyleToPanel(templateStylePojo);
        //第一个方案到页面
        templateInteractAction.firstBgTemplateStyleToPanel(getModelId());
    }

    /**
     * Reloads the renamed scheme into the panel and refreshes the header texts.
     */
    private void handleAfterRename(Long templateStyleIdLong) {
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(templateStyleIdLong);
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        templateInteractAction.bgTemplateStyleToPanel(templateStylePojo);
        refreshValueArea();
    }

    /**
     * Saves the panel style into the scheme and logs the operation with the number of the scheme
     * selected in style_scheme.
     */
    private void saveTemplatStyle() {
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        TemplateStylePojo templateStylePojo = templateInteractAction.panelToTemplateStylePojo();
        templateInteractAction.saveTemplateStylePojo(templateStylePojo);

        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("样式方案保存", "DynamicTemplateProcess2_9", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存样式方案%1$s", "DynamicTemplateProcess2_10", "epm-eb-formplugin");
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), "save", "save", opNameBridge, opDescBridge, new String[]{dynamicObject.getString("number")});
    }

    /**
     * Opens the scheme form in add mode with the serialized panel style and model id; its result
     * returns under "scheme_name_close_callback".
     */
    public void templateNewBtn() {
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_templatestyle");
        formShowParameter.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(templateStylePojo));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("另存为方案", "DynamicTemplateProcess2_12", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "scheme_name_close_callback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the same form in edit mode on the current scheme's id; the result returns under
     * "scheme_saveas_close_callback", which closedCallBack handles as a rename.
     */
    public void templateRenameBtn() {
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("eb_templatestyle");
        formShowParameter.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(templateStylePojo));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setPkId(templateStylePojo.getIdLong());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCaption(ResManager.loadKDString("方案重命名", "DynamicTemplateProcess2_13", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "scheme_saveas_close_callback"));
        this.getView().showForm(formShowParameter);
    }

    public IDataModel getDataModel() {
        return getModel();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String keyString = e.getProperty().getName();
        switch (keyString) {
            case "template_dimrelation_info":
                templateDimrelationInfo(e);
                break;
            case "style_scheme":
                templateStyleInfo(e);
                break;
            default:
                break;
        }
    }

    private void templateStyleInfo(BeforeF7SelectEvent e) {
        // Limits the list to schemes of the current model; if the model has none, no id filter is
        // added. The current scheme is preselected and passed as "curr_style_id", and a selection
        // is required.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getCustomParams().put("model", getModelId());
        BasedataEdit control = this.getControl("style_scheme");
        List<QFilter> qFilterList = control == null ? null : control.getQFilters();
        if (qFilterList == null){
            qFilterList = new ArrayList<>(1);
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templatestyle", "id", new QFilter[]{new QFilter("model", "=", getModelId())});
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            Set<Long> id = dynamicObjects.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            qFilterList.add(new QFilter("id", "in", id));
        }

        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        if (dynamicObject != null) {
            showParameter.setSelectedRow(dynamicObject.getLong("id"));
            showParameter.getCustomParams().put("curr_style_id", dynamicObject.getLong("id"));
        }
        showParameter.setMustInput(true);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    private void templateDimrelationInfo(BeforeF7SelectEvent e) {
        // Offers only enabled, template-scoped relations of the model that fit the dataset. A
        // relation is removed if any entry's dimension is outside the dataset. It is also removed
        // if an entry lists views, the dataset has views for that dimension, and none are shared;
        // e.g. views {1,2} against dataset views {3} remove it.
        DynamicObject dataset = (DynamicObject) getModel().getValue("template_dataset");
        if (dataset == null)
            throw new KDBizException(ResManager.loadKDString("请先指定模板对应的数据集，再启用模板维度关系。", "DimensionRelationPlugin_14", "epm-eb-formplugin", new Object[0]));

        Long datasetId = dataset.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        //数据集下所有维度
        List<Dimension> list = modelCache.getDimensionList(datasetId);
        List<Long> dimensionIds = list.stream().map(BaseCache::getId).collect(Collectors.toList());

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
        qFilter.and(new QFilter("enable", "=", true));//启用的

        //仅取id,number,entryentity.dimension, entryentity.dimviews字段
        String sql = "id, number, entryentity.dimension, entryentity.dimviews";
        DynamicObject[] dimensionrelations = BusinessDataServiceHelper.load("epm_dimensionrelation", sql, qFilter.toArray());
        Set<Long> relationIds = Arrays.stream(dimensionrelations).map(o -> o.getLong("id")).collect(Collectors.toSet());

        //数据集下所有维度视图
        Map<String, List<Long>> dimViewGroup = modelCache.getViewGroupViewsByDataSet(datasetId);
        // Dataset views are grouped by dimension number; on duplicate keys the later group wins.
        Map<String, HashSet<Long>> dimViewMap = dimViewGroup.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> new HashSet<>(v.getValue()), (o1, o2) -> o2));

        //遍历所有维度关系过滤不符合条件的
        for (DynamicObject relation : dimensionrelations) {
            Long relationId = relation.getLong("id");
            DynamicObjectCollection dyObjCollection = relation.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(dyObjCollection)) {
                for (DynamicObject dyObj : dyObjCollection) {
                    Long dimensionId = dyObj.getLong("dimension.id");
                    if (!dimensionIds.contains(dimensionId)) {
                        //维度不存在于当前数据集
                        relationIds.remove(relationId);
                        break;
                    } else {
                        DynamicObjectCollection viewCollection = dyObj.getDynamicObjectCollection("dimviews");
                        if (CollectionUtils.isEmpty(viewCollection))
                            continue;
                        Set<Long> viewIdSet = viewCollection.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        //维度在当前数据集下没有视图时不过滤
                        Dimension dimension = modelCache.getDimension(dimensionId);
                        if (dimension == null || dimViewMap.get(dimension.getNumber()) == null) continue;

                        //判断维度关系中选中的视图是否在当前数据集下
                        Sets.SetView<Long> viewIntersection = Sets.intersection(viewIdSet, dimViewMap.get(dimension.getNumber()));
                        if (CollectionUtils.isEmpty(viewIntersection)) {
                            relationIds.remove(relationId);
                        }
                    }
                }
            }

        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        BasedataEdit control = this.getControl("template_dimrelation_info");
        List<QFilter> qFilterList = control == null ? null : control.getQFilters();
        if (qFilterList == null){
            qFilterList = new ArrayList<>(1);
        }
        qFilterList.add(new QFilter("id", "in", relationIds));
        // Multi-select is allowed; the selection returns to closedCallBack under
        // "select_dimrelation".
        showParameter.setMultiSelect(true);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setCloseCallBack(new CloseCallBack(this, "select_dimrelation"));
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        if ("template_dimrelation_info".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData.getNewValue() instanceof LinkedHashMap) {
                LinkedHashMap<Long, DynamicObject> newValues = (LinkedHashMap<Long, DynamicObject>) changeData.getNewValue();
                List<Long> ids = new ArrayList<>(newValues.keySet());
                Long modelIdLong = getTemplateModel().getTemplateBaseInfo().getModelID();
                Long businessmodelIdLong = TemplateService.getInstance().getBusinessmodelIdLong((DynamicObject) this.getModel().getValue("template_dataset"));
                TemplateService.getInstance().checkSelectedDimrelation(ids, modelIdLong, businessmodelIdLong);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String nameString = dataEntityProperty.getName();
        switch (nameString) {
            case "template_dataset":
                getModel().setValue("template_dimrelation_info", null);
                break;
            case "template_readonly":
                if (Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setVisible(true, "template_examinewhenopen");
                    this.getView().setVisible(false, "template_rptreadonly", "template_rptreadonly_tip");
                    this.getModel().setValue("template_examinewhenopen", false);

                } else {
                    this.getView().setVisible(false, "template_examinewhenopen");
                    this.getView().setVisible(true, "template_rptreadonly", "template_rptreadonly_tip");
                    this.getModel().setValue("template_examinewhenopen", false);

                }
                break;
            case "template_dim_relation":
                if (Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setVisible(true, "template_dimrelation_info");
                } else {
                    this.getView().setVisible(false, "template_dimrelation_info");
                    this.getModel().setValue("template_dimrelation_info", null);
                }
                break;
            case "style_scheme":
                new TemplateInteractAction(this).propertyChanged(e);
                break;
            default:
                break;
        }
    }



    public void inputFocus(FireFocusEvent fireFocusEvent) {

    }

    @Override
    public void afterRefreshSpread() {
        super.afterRefreshSpread();
        try {
            ITemplateModel templateModel = getTemplateModel();
            TemplateStylePojo templateStylePojo = TemplateProcessHelper.getTemplateStylePojo(getPageCache(), templateModel.getTemplateBaseInfo().getId(), getModelId());
            MemberDisplayTypeEnum rowMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getRowPojo().getShowNameString()));
            MemberDisplayTypeEnum colMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getColumnPojo().getShowNameString()));
            Map<String, List<PropertyObj>> allPropertysMap = getPropertysMap();
            this.buildSpreadRowColDimension(rowMemberDisplayTypeEnum, colMemberDisplayTypeEnum, allPropertysMap);


            String isLoad = getPageCache().get("isLoad");
            if (StringUtils.isNotEmpty(isLoad)) {
                getPageCache().remove("isLoad");
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "DynamicTemplateProcess2_15", "epm-eb-formplugin", new Object[0]));
        } catch (Exception ex) {
            log.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 使用原实体类型的副本作为新的实体类型
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Clones the original main entity type and registers the copy as the new type; clone
        // failures are passed to CommonServiceHelper.dealException.
        try {
            MainEntityType newEntityType = (MainEntityType)e.getOriginalEntityType().clone();
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#getEntityType", ex);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        List<Object> params = com.getParam();
        switch (operation) {
            case "lab_saveas":
                templateNewBtn();
                break;
            case "lab_save":
                templateSaveBtn();
                break;
            case "lab_del":
                templateDeleteBtn();
                break;
            case "lab_rename":
                templateRenameBtn();
                break;
            case "delete":
                if (!params.isEmpty() && params.get(0) instanceof Long) {
                    handleAfterDelete((Long) params.get(0));
                }
                break;
            case "rename":
                if (!params.isEmpty() && params.get(0) instanceof Long) {
                    handleAfterRename((Long) params.get(0));
                }
                break;
        }
    }

    /**
     * One shared configuration for all instances, with hiding enabled; it is returned as-is, so
     * any change to it affects every page.
     */
    public static final SpreadConfigPojo SPREAD_CONFIG_POJO = new SpreadConfigPojo().setEnableHideBoolean(true);

    public SpreadConfigPojo getSpreadConfigPojo() {
        return SPREAD_CONFIG_POJO;
    }
}

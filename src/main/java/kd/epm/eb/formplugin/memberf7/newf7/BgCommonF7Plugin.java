package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.member.f7.IMemberF7DataStrategy;
import kd.epm.eb.common.member.f7.InContainerF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateRemoveHelper;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implements TabSelectListener so that tabSelected receives partition tab switches; dealMsg is
 * where the embedded picker's f7return and f8return commands are handled.
 */
public class BgCommonF7Plugin extends AbstractFormPlugin implements MainPage, DynamicPage, TabSelectListener {
    private static final Log log = LogFactory.getLog(BgCommonF7Plugin.class);

    /**
     * 标记当前Tab切换是程序化触发，避免 tabSelected 做额外刷新
     */
    private static final String CACHE_PROGRAMMATIC_TAB_ACTIVATING = "cache_programmatic_tab_activating";

    /**
     * Each partition operation has a button and a label twin, and both keys land on the same case
     * in click, so either control runs the same operation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADDRC, BTN_EDITRC, BTN_DELRC, BTN_MOVELEFTRC, BTN_MOVERIGHTRC, BTN_OK, BTN_ADDFORMULARC);
        this.addClickListeners(LAB_ADDRC, LAB_EDITRC, LAB_DELRC, LAB_MOVELEFTRC, LAB_MOVERIGHTRC, LAB_ADDFORMULARC);
        // The listener is attached only when getControl returns a Tab for the partition tab key;
        // otherwise tab switches are not delivered to tabSelected.
        Tab tabPar = (Tab) getView().getControl(TAB_PAR);
        if (tabPar != null) {
            tabPar.addTabSelectListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The page lookup is repeated for the binding call; when no page is returned, no control
        // mapping is bound for this view.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The formula panel starts hidden for every area.
            this.getView().setVisible(false, "flexpanelapaddformula");
            // The area comes from the show parameter "templateArea" and falls back to the page
            // area when none was passed.
            String templateArea = getTemplateAreaByShowParam();
            // 初始区域不触发 propertyChanged：下面按首次打开加载
            this.getModel().beginInit();
            // Writing the area inside beginInit/endInit keeps propertyChanged from running
            // loadPageByTemplateArea with firstOpen false; the first-open load follows below
            // instead.
            this.getModel().setValue(TEMPLATE_AREA, templateArea);
            this.getModel().endInit();
            // All areas' dimensions are cached before any layout, because getTemplateAreaDims
            // reads them from the page cache.
            this.loadAllDim();

            // Strategies that support partitions go through the area loader, which for row and
            // column areas builds tabs and focuses the partition named in the show parameters;
            // other strategies show only the dimension panel and open the picker at once.
            if (getDataStrategy().needPartitionInit()) {
                // The hidden-dimension list is stored before the page is built so later requests
                // can read it back from the cache.
                this.putHideDimListCache();
                loadPageByTemplateArea(templateArea, true);
            } else {
                // Only the dimension panel stays visible: area selector, partition operations and
                // partition tabs are hidden.
                processShowAp(false, false, false, true);
                // firstOpen true makes the default dimension the one passed in the show parameter
                // "dimNumber".
                handleTemplateDimAndShowF7F8(templateArea, true);
            }
        } catch (Exception ex) {
            // Each event handler here hands exceptions to dealException with a tag naming the
            // handler instead of letting them propagate.
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#afterCreateNewData", ex);
        }
    }

    private void putHideDimListCache() {
        // A null or empty list writes nothing, so getHideDimListCache then yields an empty list.
        ITemplateModel templateModel = getTemplateModel();
        List<String> hideDimStringList = templateModel.getHideDimStringList();
        if (CollectionUtils.isNotEmpty(hideDimStringList)) {
            getPageCache().put(CACHE_HIDEDIM_STRINGLIST, SerializationUtils.toJsonString(hideDimStringList));
        }
    }

    private List<String> getHideDimListCache() {
        // Returns a fresh empty list when the cache holds nothing; otherwise the stored JSON array
        // is parsed as a raw List.
        List<String> hideDimStringList = new ArrayList<>(16);
        String cache = getPageCache().get(CACHE_HIDEDIM_STRINGLIST);
        if (StringUtils.isNotEmpty(cache)) {
            hideDimStringList = SerializationUtils.fromJsonString(cache, List.class);
        }
        return hideDimStringList;
    }

    private void loadTemplateDimPanel(List<Map<String, String>> list) {
        // Order matters: initContentPanel writes CONTENT_FIELDS, which bindCtrlMapping reads to
        // know which button keys to register.
        initContentPanel(list);
        bindCtrlMapping();
    }

    /**
     * 绑定按扭 - 自定义属性映射
     */
    private void bindCtrlMapping() {
        // CONTENT_FIELDS holds the dimension button keys joined by ';'; an empty or missing value
        // means no buttons were built and nothing is bound.
        String f7MapFields = getPageCache().get(CONTENT_FIELDS);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }

        // 界面实体
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        // Example: "eb_a;eb_b" gives two keys, each checked against the entity's properties.
        String[] fields = f7MapFields.split(";");
        for (String field : fields) {
            // Only keys not yet present as properties get a text property and a runtime button, so
            // running this again for the same keys adds nothing twice.
            if (!props.containsKey(field)) {
                // The dimension panel is cast to Container; the new button is appended to its
                // items.
                addButtonToMainEntity((Container) this.getControl(FLEX_TEMPLATEDIM), mainEntityType, field, getModel(), getView());
            }
        }
    }

    private void addButtonToMainEntity(Container targContainer, MainEntityType targetEntity, String fieldKey,
                                       IDataModel model, IFormView view) {
        // A text property named after the button key is added to the entity type so the key
        // resolves as a model field.
        TextProp fieldProp = new TextProp();
        fieldProp.setName(fieldKey);
        targetEntity.addProperty(fieldProp);
        // 运行态动态创建的属性，没有添加到分录属性集合，需要手动添加
        if (targContainer instanceof EntryGrid) {
            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            entryProp._collectionItemPropertyType.addProperty(fieldProp);
        }
        // The button is built from a ButtonAp whose caption and key are both the field key, then
        // bound to the given model and view before being added to the container.
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setName(new LocaleString(fieldKey));
        buttonAp.setKey(fieldKey);
        Control control = buttonAp.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);

        targContainer.getItems().add(control);
    }

    private void initContentPanel(List<Map<String, String>> list) {
        // A new panel with the same key as FLEX_TEMPLATEDIM replaces the client's dimension panel
        // metadata, so every call redraws all buttons from the given list.
        FlexPanelAp contentPanel = new FlexPanelAp();
        contentPanel.setKey("flextemplatedim");
        this.addButtonItems(contentPanel, list);
        this.updateControlMetadata(FLEX_TEMPLATEDIM, contentPanel.createControl());
        StringBuilder sb = new StringBuilder();
        // Only keys accepted by checkControlKey are recorded, since onGetControl and click treat
        // exactly those as dimension buttons.
        for (ControlAp ap : contentPanel.getItems()) {
            if (this.checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing ';'. Example: keys eb_a and eb_b give "eb_a;eb_b"; an empty list
            // stores an empty string.
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put(CONTENT_FIELDS, sb.toString());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            // Supplies server-side control objects for controls built at runtime, so their events
            // can reach this plugin.
            String ctrlKey = e.getKey();
            // Any key with an epm_ or eb_ prefix becomes a Button with this plugin as click
            // listener, which routes dimension button clicks to click.
            if (checkControlKey(ctrlKey)) {
                Button button = new Button();
                button.setKey(ctrlKey);
                button.setModel(getModel());
                button.setView(getView());
                button.addClickListener(this);
                e.setControl(button);
            } else if (TAB_PAR.equals(ctrlKey)) {
                // The partition tab key gets a Tab bound to this model and view, which lets
                // initPartLabels and the focus helpers call activeTab on it.
                Tab tab = new Tab();
                tab.setKey(ctrlKey);
                tab.setModel(getModel());
                tab.setView(getView());
                e.setControl(tab);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#onGetControl", ex);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The original entity type is cloned and the clone extended, so the dynamic fields are
            // added only to the type handed back through setNewEntityType.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#getEntityType", ex);
        }
    }

    private void registerDynamicProps(MainEntityType mainEntityType) {
        // A null type falls back to the model's current entity type.
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }
        // The area field is always registered so getTemplateArea and propertyChanged can use it
        // even though the form metadata does not define it.
        this.registerSimplePropWithId(mainEntityType, TEMPLATE_AREA);

        // Button keys recorded by the last panel build are registered as text fields as well.
        String buttonFields = getPageCache().get(CONTENT_FIELDS);
        if (StringUtils.isNotEmpty(buttonFields)) {
            for (String fieldKey : buttonFields.split(";")) {
                this.registerSimplePropWithId(mainEntityType, fieldKey);
            }
        }
    }

    private void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        entityType.addProperty(textProp);
    }

    protected void addButtonItems(FlexPanelAp contentPanel, List<Map<String, String>> list) {
        // Each map supplies "sign" as the button key and "name" as its caption; every button gets
        // the same margin style.
        for (Map<String, String> e : list) {
            ButtonAp buttonAp = new ButtonAp();
            buttonAp.setKey(e.get("sign"));
            buttonAp.setName(new LocaleString(e.get("name")));
            buttonAp.setStyle(getStyle());
            contentPanel.getItems().add(buttonAp);
        }
    }

    @NotNull
    private Style getStyle() {
        // A new Style per button: 10px left, right and bottom margins and 5px top margin.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("5px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    protected List<Map<String, String>> getTemplateAreaDims(String reportArea) {
        // The area-to-dimensions map is loaded through the strategy only when the ALL cache entry
        // is missing.
        String allDims = getPageCache().get(ALL);
        if (allDims == null) {
            this.loadAllDim();
            allDims = getPageCache().get(ALL);
        }
        // The JSON map is keyed by area number; an area absent from the map yields null, which
        // callers test with null-tolerant isEmpty helpers.
        Map<String, List<Map<String, String>>> templateDimMap = SerializationUtils.fromJsonString(allDims, Map.class);
        return templateDimMap.get(reportArea);
    }

    private void loadAllDim() {
        // The strategy decides which dimensions each area offers; the result is cached as JSON
        // under ALL.
        Map<String, List<Map<String, String>>> templateDimMap = getDataStrategy().loadAllDimensions();
        getPageCache().put(ALL, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 控件标识
     */
    protected boolean checkControlKey(String controlKey) {
        // Example: "eb_xxx" or "epm_xxx" count as dimension buttons, "btnok" or null do not; click
        // uses this to route dimension clicks before the switch.
        if (controlKey == null) return false;
        return controlKey.startsWith("epm_") || controlKey.startsWith("eb_");
    }

    /**
     * 更新控件Ap
     */
    private void updateControlMetadata(String panelKey, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList<>(2);
        paras.add(panelKey);
        // A panel with no buttons still sends an empty items array rather than no items entry.
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[]{});

        }
        paras.add(ctl);
        // The client action carries the panel key and its full metadata map in that order.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    @NotNull
    private InContainerF7Param getInContainerF7Param(String f7Form) {
        InContainerF7Param inContainerF7Param = new InContainerF7Param();

        // The embedded page id is looked up from the page cache by picker form id.
        String pageId = TemplateHelper.getPageIdInCache(getPageCache(), f7Form);
        inContainerF7Param.setPageId(pageId);

        // The view F7 hides two of its panels and the F8 hides its button bar and header, since
        // this dialog supplies its own OK button and dimension panel.
        if (f7Form.equals("eb_memberf7_view")) {
            inContainerF7Param.setHideCtlKeys(Sets.newHashSet("flexpanelap6", "flexpanelap11"));
        } else if (f7Form.equals("eb_memberf8")) {
            inContainerF7Param.setHideCtlKeys(Sets.newHashSet("flexbuttons", "flexhead"));
        }

        // The picker renders inside the container keyed "Flexf7".
        inContainerF7Param.setTargetKey("Flexf7");

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780px");
        // The page area gets a taller picker (600px) than row and column areas (540px); width is
        // fixed at 780px.
        if (TemplateAreaEnum.PAGE.getNumber().equals(getTemplateArea())) {
            styleCss.setHeight("600px");
        } else {
            styleCss.setHeight("540px");
        }
        inContainerF7Param.setStyleCss(styleCss);
        inContainerF7Param.setTemplateArea(getTemplateArea());
        // The focus partition number travels with the parameter so the picker's return can name
        // the partition it belongs to.
        inContainerF7Param.setRowColFocusNodeNumber(getRowColFocusNodeNumber());
        return inContainerF7Param;
    }

    /**
     * 显示F7
     */
    public void showF7(InContainerF7Param inContainerF7Param) {
        // Before switching, the picker form shown last is told to return its selection, and the
        // view F7 becomes the current form.
        this.sendMsgByF7Form("eb_memberf7_view");
        String dimNumber = getCurrTemplateDim();
        // 设置默认维度
        if (StringUtils.isEmpty(dimNumber)) {
            // 基于编制机构
            dimNumber = SysDimensionEnum.Entity.getNumber();
        }
        // The strategy builds the F7 parameter for the dimension and area; it is then embedded in
        // the dialog and closes back through the template callback.
        MemberF7Parameter f7Param = getDataStrategy().buildF7Parameter(dimNumber, getTemplateArea());
        f7Param.setInContainerF7Param(inContainerF7Param);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, CLOSE_CALLBACK_F7_TEMPLATE));
    }

    /**
     * 显示F8
     */
    public void showF8(InContainerF7Param inContainerF7Param) {
        // The F8 form becomes the current picker after the one shown last is told to return its
        // selection.
        this.sendMsgByF7Form("eb_memberf8");
        String dimNumber = getCurrTemplateDim();
        // 设置默认维度
        if (StringUtils.isEmpty(dimNumber)) {
            // 基于编制机构
            dimNumber = SysDimensionEnum.Entity.getNumber();
        }

        // Partition-capable strategies get a range picker configured from the template model;
        // other strategies use their own range parameter, or a plain F8 when they return none.
        if (getDataStrategy().needPartitionInit()) {
            MemberF7Parameter f7Param = getDataStrategy().buildF7Parameter(dimNumber, getTemplateArea());

            ITemplateModel templateModel = getTemplateModel();
            BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
            Long datasetID = templateBaseInfo.getDatasetID();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // The business model id is resolved from the template's dataset through the model
            // cache, and both ids are set on the range parameter below.
            Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetID);
            RangeF7Param rangeF7Param = new RangeF7Param();
            // This branch requires the strategy to be a TemplateMemberF7Strategy, since it is cast
            // to read the dimension's current selections from the template model.
            TemplateMemberF7Strategy ts = (TemplateMemberF7Strategy) getDataStrategy();
            rangeF7Param.setCon_list(ts.getSelectIdsForPlugin(templateModel, dimNumber));
            // CUSTOMIZE range type with all seven listed scope options lets the user choose, for
            // each member, how much of its subtree is included.
            rangeF7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);

            List<String> userRange = kd.epm.eb.common.utils.CollectionUtils.asList(new String[]{
                    RangeEnum.ONLY.getIndStr(),
                    RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                    RangeEnum.DIRECTSUB.getIndStr(),
                    RangeEnum.ALL_EXCLUDE.getIndStr(),
                    RangeEnum.ALL.getIndStr(),
                    RangeEnum.ALL_DETAIL.getIndStr(),
                    RangeEnum.ALL_NOTDETAIL.getIndStr()
            });
            rangeF7Param.setUserRange(userRange);

            String templateArea = getTemplateArea();

            Long viewId = f7Param.getViewId();
            rangeF7Param.setEnableView(true);
            // Outside the page area the picker shows the property panel and exclude options; in
            // the page area both stay off.
            boolean notPageBoolean = !TemplateAreaEnum.PAGE.getNumber().equals(templateArea);

            rangeF7Param.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_F7_TEMPLATE));
            rangeF7Param.setOpenProperty(notPageBoolean);
            // The audit-trail and account tree models are added to the properties the picker
            // shows.
            rangeF7Param.getShowCustomProperties().add(SysDimensionEnum.AuditTrail.getMemberTreemodel());
            rangeF7Param.getShowCustomProperties().add(SysDimensionEnum.Account.getMemberTreemodel());
            rangeF7Param.setIsNeedVar("isNeedVar");
            // 筛选维度中不含编制机构时，展示系统变量
            List<String> filterDims = templateModel.getFilterDims();
            // System variables are offered unless the filter dimensions include Entity. Example:
            // filter dims [Entity] gives false; an empty or null list gives true.
            rangeF7Param.setNeedSysVar(!CollectionUtils.isNotEmpty(filterDims) || !filterDims.contains(SysDimensionEnum.Entity.getNumber()));
            // 分解
            rangeF7Param.setQueryDecompose(true);
            // Only for the budget period dimension may the root member be selected.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                rangeF7Param.setCanSelectRootBoolean(true);
            }
            rangeF7Param.setBizModelId(busModelByDataSet);
            rangeF7Param.setDatasetId(datasetID);
            rangeF7Param.setInContainerF7Param(inContainerF7Param);
            // The picker skips its permission check.
            rangeF7Param.setNeedPermCheck(false);

            rangeF7Param.setShowExclude(notPageBoolean);
            // When exclusion is shown, ids already marked for exclusion are derived from the
            // preloaded conditions, and the exclude parameter is always supplied.
            if (rangeF7Param.isShowExclude()) {
                if (CollectionUtils.isNotEmpty(rangeF7Param.getCon_list())) {
                    rangeF7Param.setExcludeMemberIds(TemplateRemoveHelper.getInstance().getExcludeMemberIdSet(rangeF7Param.getCon_list()));
                }
                rangeF7Param.setExcludeParam(TemplateRemoveHelper.getInstance().getExcludeParam());
            }
            rangeF7Param.setSupportPropSetting(true);
            // The property setting string comes from the focus partition's entry for this
            // dimension; it is null for Metric or the page area.
            String propSettingString = getPropSettingString(templateModel, templateArea, dimNumber);
            rangeF7Param.setPropSettingString(propSettingString);

            // The view id is the one the F7 parameter carries for this dimension.
            CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, this.getView(), rangeF7Param);
        } else {
            // A null range parameter means the strategy offers no range picker for this dimension,
            // so the plain F8 below is used.
            RangeF7Param rangeF7Param = getDataStrategy().buildRangeF7Param(dimNumber, getTemplateArea());
            if (rangeF7Param != null) {
                // 加载该维度之前选中的数据
                String savedDataStr = getPageCache().get(CACHE_DIM_SAVED_PREFIX + dimNumber);
                if (StringUtils.isNotEmpty(savedDataStr)) {
                    List<Map<String, String>> savedData = SerializationUtils.fromJsonString(savedDataStr, List.class);
                    if (CollectionUtils.isNotEmpty(savedData)) {
                        List<MemberCondition> conList = new ArrayList<>(savedData.size());
                        for (Map<String, String> dataMap : savedData) {
                            MemberCondition mc = new MemberCondition(
                                    dataMap.getOrDefault("number", ""),
                                    dataMap.getOrDefault("name", ""),
                                    "",
                                    dataMap.getOrDefault("scope", "")
                            );
                            // Missing view id or member id default to "0", missing number, name or
                            // scope to "".
                            mc.setViewId(dataMap.getOrDefault("viewid", "0"));
                            mc.setId(dataMap.getOrDefault("id", "0"));
                            String exclude = dataMap.getOrDefault("exclude", "0");
                            // Exclusion is on for "1" or "true" (any case), off for "0", "false"
                            // or anything else.
                            mc.setRemoveBoolean("1".equals(exclude) || Boolean.parseBoolean(exclude));
                            conList.add(mc);
                        }
                        rangeF7Param.setCon_list(conList);
                    }
                }
                rangeF7Param.setInContainerF7Param(inContainerF7Param);
                rangeF7Param.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_F7_TEMPLATE));
                // This path opens the range picker with view id 0.
                CustomF7utils.openCustomF7Range(getModelId(), dimNumber, 0L, this.getView(), rangeF7Param);
            } else {
                MemberF7Parameter f7Param = getDataStrategy().buildF7Parameter(dimNumber, getTemplateArea());
                f7Param.setInContainerF7Param(inContainerF7Param);
                NewF7Utils.openF8(this.getView(), f7Param, new CloseCallBack(this, CLOSE_CALLBACK_F7_TEMPLATE));
            }
        }
    }

    public String getPropSettingString(ITemplateModel templateModel, String templateArea, String dimNumber) {
        // 度量维度和页区域没有属性设置
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            return null;
        }

        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            return null;
        }

        if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)) {
            // The focus partition number is expected to name a partition of the row list; the
            // matching dimension entry supplies the setting, or null when the partition has no
            // entry for the dimension.
            String focusNodeNumber = getRowColFocusNodeNumber();
            RowColPartition rowColPartition =
                    getRowColPartitionByFocusNodeNumber(templateModel.getPartitionSetting().getRowPartition(), focusNodeNumber);
            IRowColDimensionEntry rowColDimensionEntry = LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(), item -> dimNumber.equals(item.getDimension().getNumber()));
            if (rowColDimensionEntry != null) {
                return rowColDimensionEntry.getPropSettingString();
            }
        } else if (TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
            // Same lookup against the column partitions.
            String focusNodeNumber = getRowColFocusNodeNumber();
            RowColPartition rowColPartition =
                    getRowColPartitionByFocusNodeNumber(templateModel.getPartitionSetting().getColPartition(), focusNodeNumber);
            IRowColDimensionEntry rowColDimensionEntry = LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(), item -> dimNumber.equals(item.getDimension().getNumber()));
            if (rowColDimensionEntry != null) {
                return rowColDimensionEntry.getPropSettingString();
            }
        }
        return null;
    }

    private void sendMsgByF7Form(String currF7Form) {
        // The command goes to the form shown last, or to currF7Form when none has been recorded
        // yet.
        String f7Form = getPageCache().get(CACHE_CURR_F7);
        if (StringUtils.isEmpty(f7Form)) {
            f7Form = currF7Form;
        }
        // The view F7 gets "f7return", any other form "f8return". Example: last form
        // eb_memberf7_view, now opening eb_memberf8: the command goes to eb_memberf7_view with
        // f7return and the cache then holds eb_memberf8.
        String operation = "f8return";
        if (f7Form.equals("eb_memberf7_view")) {
            operation = "f7return";
        }
        // The form being opened is recorded for the next switch or for returnData.
        getPageCache().put(CACHE_CURR_F7, currF7Form);
        CommandParam commandParam = new CommandParam("eb_commonf7", f7Form, operation);
        sendMsg(this.getView(), commandParam);
    }

    private String getRowColFocusNode() {
        // Id of the focused partition; edit, delete and move operations refuse to run when it is
        // empty.
        return getPageCache().get(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE);
    }


    private String getRowColFocusNodeNumber() {
        // Number of the focused partition, used to find it in the template model's partition
        // lists.
        return getPageCache().get(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE_NUMBER);
    }

    @Override
    public void dealMsg(CommandParam com) {
        try {
            String operation = com.getOperation();
            // Only the picker's return commands are handled; other operations are ignored.
            switch (operation) {
                case "f7return":
                case "f8return":
                    this.returnSelectedData2Template(com);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#dealMsg", ex);
        }
    }

    /**
     * F7返回选中数据
     */
    private void returnSelectedData2Template(CommandParam com) {
        // Expected layout: returned data, dimension number, view id as Long, area, focus partition
        // number and an optional property setting string; fewer than five entries are ignored.
        List<Object> param = com.getParam();
        if (CollectionUtils.isEmpty(param) || param.size() < 5) {
            return;
        }

        Object returnData = param.get(0);
        // 维度标识
        String dimNumber = (String) param.get(1);

        Long viewId = (Long) param.get(2);

        String templateArea = (String) param.get(3);

        String focusNodeNumber = (String) param.get(4);

        // The property setting is taken only when a sixth entry is present.
        String propSettingString = param.size() >= 6 ? (String) param.get(5) : null;

        // The raw picker result becomes a list of string maps, so both picker kinds reach the
        // strategy in one shape.
        List<Map<String, String>> returnDataList = getF7ReturnDataList(returnData);
        // 根据不同区域、不同维度更新数据
        getDataStrategy().handleReturnData(templateArea, dimNumber, focusNodeNumber, viewId, returnDataList, propSettingString);
        // 按维度缓存选中数据
        getPageCache().put(CACHE_DIM_SAVED_PREFIX + dimNumber, SerializationUtils.toJsonString(returnDataList));
    }

    public String getRowColDimKeySuffix(String templateArea, String focusNodeNumber) {
        // Returns "_r" or "_c" plus the partition's 0-based position in the area's list. Example:
        // column partitions [C1, C2, C3] with focus C2 give "_c1".
        if (StringUtils.isEmpty(focusNodeNumber)) {
            return "";
        }
        ITemplateModel templateModel = this.getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> partitions;
        char areaChar;
        // templateArea must be non-null; an empty focus, the page area, a null list or a number
        // not in the list all give an empty suffix.
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            partitions = partitionSetting.getRowPartition();
            areaChar = 'r';
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            partitions = partitionSetting.getColPartition();
            areaChar = 'c';
        } else {
            // 页区域不使用行列后缀
            return "";
        }
        if (partitions == null) {
            return "";
        }
        for (int i = 0; i < partitions.size(); i++) {
            if (focusNodeNumber.equals(partitions.get(i).getRowColNumber())) {
                return "_" + areaChar + i;
            }
        }
        return "";
    }

    /**
     * 根据已有区域后缀中最大的索引值，返回下一个可用的0-based区域索引。
     * 例如已有 r0、r1、r3，则返回 4。
     *
     * @param dimKeySuffixMap 维度后缀Map（value为区域字符加索引，如 r0、c1）
     * @return 下一个可用的区域索引（0-based）
     */
    private int getNextDimKeySuffixIndex(Map<String, String> dimKeySuffixMap) {
        int maxIndex = -1;
        for (String value : dimKeySuffixMap.values()) {
            try {
                // The first character is the area letter and the rest the index. Example: values
                // r0, r1, r3 give 4; an empty map gives 0.
                int idx = Integer.parseInt(value.substring(1));
                if (idx > maxIndex) {
                    maxIndex = idx;
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                log.warn("维度视图索引格式异常: {}", value);
            }
        }
        return maxIndex + 1;
    }

    @NotNull
    private List<Map<String, String>> getF7ReturnDataList(Object returnData) {
        List<Map<String, String>> returnDataList = new ArrayList<>(16);
        // Range-picker rows arrive as DynamicObjects: memberid is copied to id, the other fields
        // by name, and isleaf is always "0".
        if (returnData instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) returnData;
            for (DynamicObject row : rows) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", row.getString("memberid"));
                map.put("scope", row.getString("scope"));
                map.put("number", row.getString("number"));
                map.put("name", row.getString("name"));
                map.put("pid", row.getString("pid"));
                map.put("viewid", row.getString("viewid"));
                map.put("type", row.getString("type"));
                map.put("exclude", row.getString("exclude"));
                map.put("isleaf", "0");
                map.put("shownumber", row.getString("shownumber"));
                map.put("longnumber", row.getString("longnumber"));
                returnDataList.add(map);
            }
        } else if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow row : rows) {
                String name = getDataMapValue(row, "name", "");
                Map<String, String> map = new HashMap<>(16);
                map.put("id", getDataMapValue(row, "memberid", "0"));
                map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                map.put("number", getDataMapValue(row, "number", ""));
                map.put("name", name);
                map.put("pid", getDataMapValue(row, "pid", "0"));
                map.put("viewid", getDataMapValue(row, "viewid", "0"));
                map.put("type", getDataMapValue(row, "type", ""));
                map.put("exclude", "0");
                map.put("isleaf", row.getDataMap().get("isleaf") == null ? "0" : (Boolean) row.getDataMap().get("isleaf") ? "1" : "0");
                map.put("shownumber", getDataMapValue(row, "shownumber", ""));
                map.put("longnumber", getDataMapValue(row, "longnumber", ""));
                returnDataList.add(map);
            }
        }
        // Any other return type yields an empty list.
        return returnDataList;

    }

    private String getDataMapValue(ListSelectedRow row, String key, final String defaultValue) {
        // A missing or null entry gives defaultValue; any other value is converted with toString.
        String name = row.getDataMap().get(key) == null ? defaultValue : row.getDataMap().get(key).toString();
        return name;
    }

    private String getCurrTemplateDim() {
        // Number of the dimension whose button is highlighted; the pickers fall back to Entity
        // when it is empty.
        return getPageCache().get(CACHE_CURR_TEMPLATEDIM);
    }

    /**
     * 根据行列节点返回数据到模板
     */
    public void returnSelectedData2TemplateByRowCol(String focusNodeNumber, String dimNumber,
                                                    List<RowColPartition> rowColPartitions, List<Map<String, String>> returnDataList, String propSettingString) {
        // Nothing happens when the focus number names no partition in the given list.
        RowColPartition rowColPartition =
                getRowColPartitionByFocusNodeNumber(rowColPartitions, focusNodeNumber);
        if (rowColPartition == null) {
            return;
        }
        // An empty return clears the selection: the metric member list, or the members of the
        // entry for the dimension; the entry's property setting is left as it was.
        if (returnDataList.isEmpty()) {
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                rowColPartition.getMetricDimMmebers().clear();
            } else {
                IRowColDimensionEntry rowColDimensionEntry = LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(), item -> dimNumber.equals(item.getDimension().getNumber()));
                if (rowColDimensionEntry != null) {
                    rowColDimensionEntry.getMembers().clear();
                }
            }
        } else {
            // A non-empty return replaces the whole selection; for non-metric dimensions the
            // property setting is replaced too, and a dimension with no entry in the partition is
            // ignored.
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                rowColPartition.setMetricDimMmebers(returnDataList.stream().map(item -> getDefaultMetricDimMember(item)).collect(Collectors.toList()));
            } else {
                IRowColDimensionEntry rowColDimensionEntry = LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(), item -> dimNumber.equals(item.getDimension().getNumber()));
                if (rowColDimensionEntry != null) {
                    rowColDimensionEntry.setPropSettingString(propSettingString);
                    rowColDimensionEntry.setMembers(returnDataList.stream().map(item -> getDefaultDimMember(item)).collect(Collectors.toList()));
                }
            }
        }
    }

    @NotNull
    private DefaultMetricDimMmeber getDefaultMetricDimMember(Map<String, String> map) {
        DefaultMetricDimMmeber metricDimMember = new DefaultMetricDimMmeber();
        // scope is parsed with Integer.parseInt, so it must be numeric; exclude and isleaf are
        // true only for "1".
        metricDimMember.setId(IDUtils.toLong(map.get("id")));
        metricDimMember.setName(map.get("name"));
        metricDimMember.setNumber(map.get("number"));
        metricDimMember.setScope(Integer.parseInt(map.get("scope")));
        metricDimMember.setShowNumber(map.get("shownumber"));
        metricDimMember.setLongNumber(map.get("longnumber"));
        metricDimMember.setType(map.get("type"));
        metricDimMember.setExclude(map.get("exclude").equals("1"));
        metricDimMember.setLeaf(map.get("isleaf").equals("1"));
        return metricDimMember;
    }

    @NotNull
    private DefaultDimMember getDefaultDimMember(Map<String, String> map) {
        // Same conversion for ordinary dimensions: id through IDUtils.toLong, numeric scope, and
        // "1" meaning true for leaf and exclude.
        DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name"),
                map.get("number"), Integer.parseInt(map.get("scope")),
                map.get("isleaf").equals("1"), map.get("exclude").equals("1"), map.get("type"));
        dimMember.setShowNumber(map.get("shownumber"));
        dimMember.setLongNumber(map.get("longnumber"));
        return dimMember;
    }

    /**
     * 初始化分区标签（动态创建Tab页签）
     * 根据当前报表区域（行区/列区）查询分区信息并创建对应的Tab页签，
     * 行区/列区没有分区时抛出业务异常
     */
    private void initPartLabels() {
        // 获取当前区域的分区信息列表
        List<PartInfo> partInfoList = this.listPartInfoList();

        // No partitions in the page area returns quietly; in a row or column area it is an error
        // naming the area.
        if (CollectionUtils.isEmpty(partInfoList)) {
            String templateArea = getTemplateArea();
            // 如果不是页区域，提供友好的业务提示
            if (!templateArea.equals(TemplateAreaEnum.PAGE.getNumber())) {
                String area = getAreaMutiLang(templateArea);
                throw new KDBizException(ResManager.loadResFormat("该模板没有%1，请联系管理员。", "BgCommonF7Plugin_11", "epm-eb-formplugin", area));
            }
            return;
        }

        TabAp tabAp = new TabAp();
        tabAp.setKey(TAB_PAR);
        // Tab style 3 and grow 1 are passed as given to the tab metadata.
        tabAp.setTabStyle(3);
        tabAp.setGrow(1);
        String focusNodeNumber = getRowColFocusNodeNumber();
        String selectedTabPageKey = null;

        // 为每个分区创建Tab页签
        for (int i = 0; i < partInfoList.size(); i++) {
            PartInfo partInfo = partInfoList.get(i);
            // Tab page keys are 1-based: the first partition is tabpage_par_1, which is why
            // handlePartTabSelect subtracts one.
            String tabPageKey = TAB_PAGE_PAR + (i + 1);

            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(tabPageKey);
            // Tab order follows listPartInfoList, which skips partitions with no stored record, so
            // a tab's position indexes that list rather than the raw partition list.
            tabPageAp.setName(new LocaleString(partInfo.getName()));
            tabAp.getItems().add(tabPageAp);

            // 如果当前分区是焦点分区，记录Tab页签key以便后续激活
            if (partInfo.getNumber().equals(focusNodeNumber)) {
                selectedTabPageKey = tabPageKey;
            }
        }

        // The tab metadata is replaced as a whole on every call, so adds, deletes, renames and
        // moves show after a rebuild.
        Map<String, Object> tabFeatures = tabAp.createControl();
        // 设置Tab字体大小为12px
        Map<String, Object> tabStyle = new HashMap<>();
        tabStyle.put("fontSize", "12px");
        tabFeatures.put("style", tabStyle);
        // The tab is sent with a 12px font style.
        this.getView().updateControlMetadata(TAB_PAR, tabFeatures);

        // 如果找到焦点分区对应的Tab页签，程序化激活它
        if (selectedTabPageKey != null) {
            // The flag is set before activeTab so the resulting tabSelected skips its refresh;
            // when the focus partition has no tab, no tab is activated and the flag stays unset.
            getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, "1");
            Tab tab = (Tab) this.getView().getControl(TAB_PAR);
            tab.activeTab(selectedTabPageKey);
        }
    }

    /**
     * Tab页签选择事件处理
     * 当用户切换Tab页签时触发，用于处理分区切换逻辑
     * 若为程序化激活(CACHE_PROGRAMMATIC_TAB_ACTIVATING)则跳过额外处理，避免重复刷新
     *
     * @param evt Tab选择事件对象
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The flag is one-shot: it is cleared on the first event that sees it.
        if ("1".equals(getPageCache().get(CACHE_PROGRAMMATIC_TAB_ACTIVATING))) {
            getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, null);
            return;
        }
        // Only keys with the partition tab page prefix trigger a partition switch.
        String tabPageKey = evt.getTabKey();

        // 如果切换的是分区Tab页签（以TAB_PAGE_PAR开头）
        if (tabPageKey != null && tabPageKey.startsWith(TAB_PAGE_PAR)) {
            // 处理分区Tab切换逻辑
            handlePartTabSelect(tabPageKey);
        }
    }

    /**
     * 处理分区Tab页签选择逻辑
     * 根据选中的Tab页签更新焦点节点，并刷新相关数据
     *
     * @param tabPageKey Tab页签key，格式为"tabpage_par_N"，其中N为分区索引（从1开始）
     */
    private void handlePartTabSelect(String tabPageKey) {

        try {
            // Example: "tabpage_par_3" gives "3" and index 2.
            String indexStr = tabPageKey.replace(TAB_PAGE_PAR, "");
            int index;
            try {
                index = Integer.parseInt(indexStr) - 1;
            } catch (NumberFormatException e) {
                // 分区索引格式异常，记录日志并返回
                log.warn("分区Tab页键格式异常，无法解析索引：" + tabPageKey);
                return;
            }

            // 获取分区信息列表
            List<PartInfo> partInfoList = this.listPartInfoList();
            // The list is re-queried on each event, so an index past its end is ignored.
            if (index < 0 || index >= partInfoList.size()) {
                // 索引越界，直接返回
                return;
            }

            // 获取选中的分区信息
            PartInfo partInfo = partInfoList.get(index);
            String partNumber = partInfo.getNumber();
            // The focus is stored before the refresh because the default-dimension choice and the
            // picker parameters read it from the cache.
            putRowColFocusNode(partInfo.getId(), partNumber);
            // CACHE_FIRST_OPEN is "1" only while loadPageByTemplateArea runs its first-open block,
            // so a user tab switch normally refreshes with firstOpen false.
            boolean firstOpen = "1".equals(getPageCache().get(CACHE_FIRST_OPEN));
            this.handleTemplateDimAndShowF7F8(getTemplateArea(), firstOpen);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#handlePartTabSelect", e);
        }
    }

    /**
     * 查询当前区域的分区信息列表
     * 从数据库查询分区基本信息（id、name、number），并按照分区配置中的顺序返回
     *
     * @return 分区信息列表，如果没有分区或找不到对应的分区记录，返回空列表
     */
    private List<PartInfo> listPartInfoList() {
        // Returns an empty list for the page area, for an empty partition list and when no record
        // matches.
        List<PartInfo> partInfoList = new ArrayList<>(16);

        // 获取当前报表区域类型（行区或列区）
        String templateArea = getTemplateArea();
        // 获取模板模型，包含分区配置信息
        ITemplateModel templateModel = this.getTemplateModel();

        // 从模板模型中获取分区配置
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        // 根据报表区域类型获取对应的分区列表
        List<RowColPartition> rowColPartitions;
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            // 获取行区分区列表
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            // 获取列区分区列表
            rowColPartitions = partitionSetting.getColPartition();
        } else {
            // 不支持的区域类型，返回空列表
            return partInfoList;
        }

        // 如果分区列表为空，直接返回空列表，避免无效的数据库查询
        if (CollectionUtils.isEmpty(rowColPartitions)) {
            return partInfoList;
        }

        // 一次查询当前区域的所有分区
        String selectFields = "id,name,number";
        // Records are matched by model, template and a part type equal to the area number.
        QFilter[] filters = new QFilter[]{
                new QFilter("model", "=", getModelId()),
                new QFilter("template", "=", getTemplateId()),
                new QFilter("parttype", "=", templateArea)
        };
        DynamicObjectCollection tempParts =
                QueryServiceHelper.query("eb_templatepart", selectFields, filters);

        // 将查询结果转换为Map，key为分区编号，value为分区信息对象
        Map<String, DynamicObject> partMap = new HashMap<>(tempParts.size());
        for (DynamicObject tempPart : tempParts) {
            partMap.put(tempPart.getString("number"), tempPart);
        }

        // 按照分区配置中的顺序遍历，确保Tab页签的顺序与模板模型中的配置一致
        for (RowColPartition rowColPartition : rowColPartitions) {
            // 获取分区编号
            String number = rowColPartition.getRowColNumber();
            // 从映射中查找对应的分区信息
            DynamicObject tempPart = partMap.get(number);
            // Partitions with no stored record are skipped, so the result can be shorter than the
            // model's partition list.
            if (tempPart != null) {
                // 构建分区信息对象
                PartInfo partInfo = new PartInfo();
                partInfo.setId(tempPart.getString("id"));
                partInfo.setName(tempPart.getString("name"));
                partInfo.setNumber(number);
                partInfoList.add(partInfo);
            }
        }
        return partInfoList;
    }

    private void putRowColFocusNode(String focusNodeId, String focusNodeNumber) {
        // Id and number are always stored together; the id gates the partition operations, the
        // number locates the partition in the model.
        getPageCache().put(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE, focusNodeId);
        getPageCache().put(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE_NUMBER, focusNodeNumber);
    }

    @Override
    public void click(EventObject evt) {
        try {
            // The current button sign is read before any handling, so the handler can reset the
            // old button after the new one is chosen.
            String key = ((Control) evt.getSource()).getKey();
            String currSign = getPageCache().get(CACHE_CURR_TEMPLATEDIM_SIGN);
            // Dimension buttons are recognised by key prefix and handled before the operation
            // switch.
            if (this.checkControlKey(key)) {
                // 按钮如果是当前点击的按钮，不处理
                this.handleDimensionButtonClick(key, currSign);
                return;
            }

            switch (key) {
                // Each partition operation accepts both its button key and its label key.
                case BTN_ADDRC:
                case LAB_ADDRC:
                    this.addTemplatePart();
                    break;
                case BTN_EDITRC:
                case LAB_EDITRC:
                    this.editTemplatePart();
                    break;
                case BTN_DELRC:
                case LAB_DELRC:
                    this.deleteTemplatePart();
                    break;
                case BTN_MOVELEFTRC:
                case LAB_MOVELEFTRC:
                    this.moveLeftTemplatePart();
                    break;
                case BTN_MOVERIGHTRC:
                case LAB_MOVERIGHTRC:
                    this.moveRightTemplatePart();
                    break;
                // OK returns the strategy's result to the parent and closes the dialog.
                case BTN_OK:
                    this.returnData();
                    break;
                case BTN_ADDFORMULARC:
                case LAB_ADDFORMULARC:
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#click", e);
        }
    }

    private void handleDimensionButtonClick(String key, String currSign) {
        // A click on the already highlighted button does nothing.
        if (key.equals(currSign)) {
            return;
        }
        List<Map<String, String>> list = this.getTemplateAreaDims(getTemplateArea());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // One pass over the area's dimensions highlights and opens the clicked one and resets the
        // one highlighted before. Example: current eb_a, click eb_b: eb_b gets the highlight and
        // the picker, eb_a goes back to black with no border.
        for (Map<String, String> map : list) {
            String sign = map.get("sign");
            if (key.equals(sign)) {
                String number = map.get("number");
                // 选择当前维度
                this.chooseTemplateDim(key, number);
                showF7F8(this.getTemplateArea(), number);
            } else {
                // currSign still holds the previous button here, because chooseTemplateDim updates
                // only the cache, not this local value.
                if (sign != null && sign.equals(currSign)) {
                    // 之前点击的维度按钮，但是这次没有点击的，取消高亮显示
                    this.updateButtonMetadata(sign, null, "black");
                }
            }
        }
    }

    private void returnData() {
        // The current picker is told to return its selection before the cached picks are replayed.
        String currF7 = getPageCache().get(CACHE_CURR_F7);
        this.sendMsgByF7Form(currF7);
        // 将所有维度缓存的选中数据写回
        restoreAllDimSavedData();
        // The strategy builds the value handed back to the parent from the data written into it.
        Object returnValue = getDataStrategy().getReturnValue();
        this.getView().returnDataToParent(returnValue);
        // The close flag makes beforeClosed skip returning the original model and skip deleting
        // partitions.
        this.getPageCache().put("close", "true");
        this.getView().close();
    }

    /**
     * 恢复所有维度的选中数据
     * 在确定（returnData）时调用，遍历当前区域的所有维度，对于缓存中存在选中数据的维度，
     * 重新调用handleReturnData方法写回选中数据。
     */
    private void restoreAllDimSavedData() {
        // Only dimensions of the current area are replayed; an area with no dimensions returns at
        // once.
        List<Map<String, String>> dims = this.getTemplateAreaDims(getTemplateArea());
        if (CollectionUtils.isEmpty(dims)) {
            return;
        }
        String templateArea = getTemplateArea();
        for (Map<String, String> dimMap : dims) {
            String dimNumber = dimMap.get("number");
            String savedStr = getPageCache().get(CACHE_DIM_SAVED_PREFIX + dimNumber);
            if (StringUtils.isNotEmpty(savedStr)) {
                List<Map<String, String>> savedData = SerializationUtils.fromJsonString(savedStr, List.class);
                if (savedData != null) {
                    // Replay passes no focus partition, view id 0 and no property setting.
                    getDataStrategy().handleReturnData(templateArea, dimNumber, null, 0L, savedData, null);
                }
            }
        }
    }

    /**
     * 选择模板维度
     */
    private void chooseTemplateDim(String key, String number) {
        Map<String, Object> borderMap = new HashMap<>(4);
        // The same highlight color is used on all four borders and on the font.
        String bStyle = "1px_solid_#0e5fd8";
        borderMap.put("r", bStyle);
        borderMap.put("l", bStyle);
        borderMap.put("t", bStyle);
        borderMap.put("b", bStyle);
        String color = "#0e5fd8";
        this.updateButtonMetadata(key, borderMap, color);
        // Dimension number and button sign are cached for the picker default, the default-choice
        // rule and click's reset of the old button.
        getPageCache().put(CACHE_CURR_TEMPLATEDIM, number);
        getPageCache().put(CACHE_CURR_TEMPLATEDIM_SIGN, key);
    }

    private void updateButtonMetadata(String key, Map<String, Object> borderMap, String color) {
        // The color goes under "fc" and the border map under "s" then "b"; a null border map
        // removes the highlight border.
        Map<String, Object> item = new HashMap<>(4);
        item.put("fc", color);
        Map<String, Object> styleMap = new HashMap<>(4);
        styleMap.put("b", borderMap);
        item.put("s", styleMap);
        this.getView().updateControlMetadata(key, item);
    }

    /**
     * 新增分区
     */
    private void addTemplatePart() {
        // The current picker is told to return its selection before the partition form opens.
        this.sendMsgByF7Form(getPageCache().get(CACHE_CURR_F7));
        String templateArea = getTemplateArea();
        // The partition record is created first; the template model changes only after the form
        // closes with data.
        TemplatePartPojo templatePartPojo =
                TemplateHelper.addTemplatePart(getModelId(), getTemplateId(), templateArea);

        // A null result means no partition could be created, and the user is told so.
        if (templatePartPojo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无法添加分区", "BgCommonF7Plugin_14", "epm-eb-formplugin"));
            return;
        }

        // 缓存新增分区编号，分区表单关闭后在回调中完成新增
        getPageCache().put(CACHE_ADD_PART_NUMBER, templatePartPojo.getNumber());
        // 缓存新增时的焦点节点编号，用于在 completeAddTemplatePart 中确定插入位置
        getPageCache().put(CACHE_ADD_PART_FOCUS_NUMBER, getRowColFocusNodeNumber());
        // Number and focus are cached for closedCallBack, which completes the add on confirm and
        // deletes the record on cancel.
        showTemplatePartAddForm(templatePartPojo.getNumber());
    }

    /**
     * 分区新增表单确定关闭后，更新模板模型中的分区和UI
     */
    private void completeAddTemplatePart(String rowColNumber) {
        String templateArea = getTemplateArea();
        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        // The page area keeps this empty list, so the tip below is shown.
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            rowColPartitions = partitionSetting.getColPartition();
        }

        if (CollectionUtils.isEmpty(rowColPartitions)) {
            this.getView().showTipNotification(ResManager.loadKDString("无法添加分区", "BgCommonF7Plugin_14", "epm-eb-formplugin"));
            return;
        }

        // 使用新增操作时的焦点节点编号（而非关闭回调时的当前焦点），找到对应位置
        String focusNumber = getPageCache().get(CACHE_ADD_PART_FOCUS_NUMBER);
        // The cached focus is read once and removed.
        getPageCache().remove(CACHE_ADD_PART_FOCUS_NUMBER);
        // The new partition goes after the partition focused when add was clicked; an unknown or
        // missing focus falls back to the last partition.
        int focusIndex = rowColPartitions.size() - 1;
        for (int i = 0; i < rowColPartitions.size(); i++) {
            if (rowColPartitions.get(i).getRowColNumber().equals(focusNumber)) {
                focusIndex = i;
                break;
            }
        }
        RowColPartition focusPartition = rowColPartitions.get(focusIndex);
        // Example: [A, B, C] with focus B gives [A, B, N, C] with N at index 2 and a copy of B's
        // members. The dimension-view keys are then shifted, the model is written back to the
        // cache (getTemplateModel parses a new object per call, so unsaved changes are lost), the
        // tabs are rebuilt and the new partition is focused.
        rowColPartitions.add(focusIndex + 1, getNewRowColPartition(focusPartition, rowColNumber));

        // 调整维度视图索引键
        this.addRowColDimensionView(templateArea, templateModel, focusPartition, rowColNumber);

        // 刷新模板模型缓存
        getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));

        // 刷新分区UI
        this.initPartLabels();

        // 聚焦到新增的分区
        this.focusPart(rowColNumber);

        // The refresh after the add normally runs with firstOpen false, choosing the dimension
        // from the focus partition.
        boolean firstOpen = "1".equals(getPageCache().get(CACHE_FIRST_OPEN));
        handleTemplateDimAndShowF7F8(templateArea, firstOpen);

        this.getView().showSuccessNotification(ResManager.loadKDString("新增成功。", "BgCommonF7Plugin_16", "epm-eb-formplugin"));
    }

    /**
     * 补偿回滚：分区表单取消时删除已创建的分区记录
     */
    private void rollbackAddTemplatePart(String rowColNumber) {
        // An empty number means no partition was recorded for the add, so nothing is deleted.
        if (StringUtils.isEmpty(rowColNumber)) return;
        TemplateHelper.deleteTemplatePartByNumber(getModelId(), getTemplateId(), rowColNumber);
    }

    /**
     * 编辑分区
     */
    private void editTemplatePart() {
        // Editing requires a focused partition; its id is the form's primary key.
        String focusNodeId = getRowColFocusNode();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何分区。", "BgCommonF7Plugin_2", "epm-eb-formplugin"));
            return;
        }
        this.showTemplatePartEditForm(IDUtils.toLong(focusNodeId));
    }

    /**
     * 删除分区
     */
    private void deleteTemplatePart() {
        String focusNodeId = getRowColFocusNode();
        String rowColFocusNodeNumber = getRowColFocusNodeNumber();
        // Deleting requires a focused partition.
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何分区。", "BgCommonF7Plugin_2", "epm-eb-formplugin"));
            return;
        }

        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        // The page area keeps this empty list, which is stopped by the keep-one check below.
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        String templateArea = getTemplateArea();
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            rowColPartitions = partitionSetting.getColPartition();
        }

        // At least one partition must remain in the area.
        if (rowColPartitions.size() <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("需保留一个分区。", "BgCommonF7Plugin_9", "epm-eb-formplugin"));
            return;
        }

        // 删除前刷新维度视图：被删分区之后的分区行列序号递减，索引键需同步更新
        removeDimensionViewByDeleteTemplatePart(rowColFocusNodeNumber, templateArea, templateModel, rowColPartitions);

        // The view keys are shifted before this removal because the old position is needed. The
        // model is then cached, the record deleted, the partition's read-only cell cache cleared,
        // the tabs rebuilt, and focus moves to the last partition whatever position was deleted.
        rowColPartitions.removeIf(e -> rowColFocusNodeNumber.equals(e.getRowColNumber()));
        // 刷新模板模型缓存
        getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));

        // 删除分区
        TemplateHelper.deleteTemplatePartByNumber(getModelId(), getTemplateId(), rowColFocusNodeNumber);
        // 删除该分区的单元格级只读缓存
        TemplateRowColReadOnlyHelper.clearPartReadOnlyCache(this.getPageCache(), rowColFocusNodeNumber);
        // 刷新分区UI
        this.initPartLabels();
        this.focusLastPart();

        // The dimension panel and picker are refreshed for the newly focused partition.
        boolean firstOpen = "1".equals(getPageCache().get(CACHE_FIRST_OPEN));
        handleTemplateDimAndShowF7F8(templateArea, firstOpen);
    }

    /**
     * 向前移动分区
     */
    private void moveLeftTemplatePart() {
        String focusNodeId = getRowColFocusNode();
        String focusNodeNumber = getRowColFocusNodeNumber();
        // Moving requires a focused partition.
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何分区。", "BgCommonF7Plugin_2", "epm-eb-formplugin"));
            return;
        }

        String templateArea = getTemplateArea();
        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        List<RowColPartition> rowColPartitions;
        // The page area has no partitions to move.
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            rowColPartitions = partitionSetting.getColPartition();
        } else {
            return;
        }

        // 找到当前聚焦分区的索引
        int focusIndex = -1;
        // The focused partition is located by number; -1 means it is not in the list.
        for (int i = 0; i < rowColPartitions.size(); i++) {
            if (rowColPartitions.get(i).getRowColNumber().equals(focusNodeNumber)) {
                focusIndex = i;
                break;
            }
        }

        // Index 0 or a focus not found both report that the partition is already first.
        if (focusIndex <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分区已经是第一个分区。", "BgCommonF7Plugin_4", "epm-eb-formplugin"));
            return;
        }

        // 交换维度视图键，使其跟随分区在列表中的位置（必须在swap前完成，依赖当前索引）
        String adjacentNumber = rowColPartitions.get(focusIndex - 1).getRowColNumber();
        this.swapPartitionDimensionViews(templateArea, templateModel, focusNodeNumber, adjacentNumber);

        // 向前移动：与前一个位置交换
        RowColPartition temp = rowColPartitions.get(focusIndex);
        // Example: [A, B, C] with focus C gives [A, C, B], and the dim_r1 and dim_r2 style keys
        // trade values.
        rowColPartitions.set(focusIndex, rowColPartitions.get(focusIndex - 1));
        rowColPartitions.set(focusIndex - 1, temp);

        // 刷新模板模型缓存
        getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        // 刷新分区UI
        this.initPartLabels();

        // 维持焦点在移动后的分区（跟随分区一起移动）
        putRowColFocusNode(focusNodeId, focusNodeNumber);
        // After the model is cached and the tabs rebuilt, focus is put back on the moved
        // partition; the flag is reset so the next tab event counts as a user switch even if
        // initPartLabels set it.
        getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, null);
    }

    /**
     * 向后移动分区
     */
    private void moveRightTemplatePart() {
        String focusNodeId = getRowColFocusNode();
        String focusNodeNumber = getRowColFocusNodeNumber();
        // Moving requires a focused partition.
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何分区。", "BgCommonF7Plugin_2", "epm-eb-formplugin"));
            return;
        }

        String templateArea = getTemplateArea();
        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        List<RowColPartition> rowColPartitions;
        // The page area has no partitions to move.
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            rowColPartitions = partitionSetting.getColPartition();
        } else {
            return;
        }

        // 找到当前聚焦分区的索引
        int focusIndex = -1;
        for (int i = 0; i < rowColPartitions.size(); i++) {
            if (rowColPartitions.get(i).getRowColNumber().equals(focusNodeNumber)) {
                focusIndex = i;
                break;
            }
        }

        // A focus not found or one already at the end reports that the partition is last.
        if (focusIndex < 0 || focusIndex >= rowColPartitions.size() - 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分区已经是最后一个分区。", "BgCommonF7Plugin_3", "epm-eb-formplugin"));
            return;
        }

        // 交换维度视图键，使其跟随分区在列表中的位置（必须在swap前完成，依赖当前索引）
        String adjacentNumber = rowColPartitions.get(focusIndex + 1).getRowColNumber();
        this.swapPartitionDimensionViews(templateArea, templateModel, focusNodeNumber, adjacentNumber);

        // 向后移动：与后一个位置交换
        RowColPartition temp = rowColPartitions.get(focusIndex);
        // Example: [A, B, C] with focus A gives [B, A, C].
        rowColPartitions.set(focusIndex, rowColPartitions.get(focusIndex + 1));
        rowColPartitions.set(focusIndex + 1, temp);

        // 刷新模板模型缓存
        getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        // 刷新分区UI
        this.initPartLabels();

        // 维持焦点在移动后的分区（跟随分区一起移动）
        putRowColFocusNode(focusNodeId, focusNodeNumber);
        // After the model is cached, the tabs rebuilt and the focus restored, the flag is reset so
        // the next tab event is handled as a user switch.
        getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, null);
    }

    /**
     * 根据分区编号聚焦到指定分区
     *
     * @param partNumber 分区编号
     */
    private void focusPart(String partNumber) {
        List<PartInfo> partInfoList = this.listPartInfoList();
        if (CollectionUtils.isEmpty(partInfoList)) {
            return;
        }
        // Tab keys follow listPartInfoList order; a number with no matching record changes neither
        // focus nor tab.
        for (int i = 0; i < partInfoList.size(); i++) {
            PartInfo partInfo = partInfoList.get(i);
            if (partInfo.getNumber().equals(partNumber)) {
                putRowColFocusNode(partInfo.getId(), partInfo.getNumber());
                String tabPageKey = TAB_PAGE_PAR + (i + 1);
                // The flag makes the tabSelected caused by activeTab skip its refresh; callers
                // refresh themselves.
                getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, "1");
                Tab tab = (Tab) this.getView().getControl(TAB_PAR);
                tab.activeTab(tabPageKey);
                return;
            }
        }
    }

    /**
     * 聚焦到最后一个分区
     */
    private void focusLastPart() {
        List<PartInfo> partInfoList = this.listPartInfoList();
        if (CollectionUtils.isEmpty(partInfoList)) {
            return;
        }
        // 聚焦到最后一个分区
        PartInfo lastPart = partInfoList.get(partInfoList.size() - 1);
        putRowColFocusNode(lastPart.getId(), lastPart.getNumber());
        // The last tab key uses the list size. Example: three partitions give tabpage_par_3.
        String lastTabPageKey = TAB_PAGE_PAR + partInfoList.size();
        getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, "1");
        Tab tab = (Tab) this.getView().getControl(TAB_PAR);
        tab.activeTab(lastTabPageKey);
    }

    /**
     * 聚焦到第一个分区，并刷新维度面板和F7/F8
     */
    private void focusFirstPart() {
        List<PartInfo> partInfoList = this.listPartInfoList();
        if (CollectionUtils.isEmpty(partInfoList)) {
            return;
        }
        // 聚焦到第一个分区
        PartInfo firstPart = partInfoList.get(0);
        putRowColFocusNode(firstPart.getId(), firstPart.getNumber());
        // The flagged activation skips tabSelected, so the refresh is done here directly.
        getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, "1");
        Tab tab = (Tab) this.getView().getControl(TAB_PAR);
        tab.activeTab(TAB_PAGE_PAR + "1");
        boolean firstOpen = "1".equals(getPageCache().get(CACHE_FIRST_OPEN));
        this.handleTemplateDimAndShowF7F8(getTemplateArea(), firstOpen);
    }

    /**
     * 为新增行列分区在维度视图Map中添加索引键
     * 新分区插入后，其后的分区索引顺延
     *
     * @param templateArea    行区或列区
     * @param templateModel   模板模型
     * @param sourcePartition 源分区（新分区从该分区复制成员）
     * @param newRowColNumber 新分区编号
     */
    private void addRowColDimensionView(String templateArea, ITemplateModel templateModel,
                                        RowColPartition sourcePartition, String newRowColNumber) {
        // Keys have the form <dimension>_<r or c><0-based position>; an empty or missing map needs
        // no change.
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        if (dimensionViews == null || dimensionViews.isEmpty()) {
            return;
        }

        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        // Any area other than row is treated as column here.
        List<RowColPartition> partitions = templateArea.equals(TemplateAreaEnum.ROW.getNumber())
                ? partitionSetting.getRowPartition() : partitionSetting.getColPartition();
        if (partitions == null) return;

        // 用分区编号在已更新的列表中找到插入后的真实位置
        int insertIndex = -1;
        // The partition list must already contain the new partition; its position in that list is
        // where the new keys go.
        for (int i = 0; i < partitions.size(); i++) {
            if (newRowColNumber.equals(partitions.get(i).getRowColNumber())) {
                insertIndex = i;
                break;
            }
        }
        if (insertIndex < 0) {
            return;
        }

        // Only keys of this area's letter are shifted.
        char areaChar = templateArea.equals(TemplateAreaEnum.ROW.getNumber()) ? 'r' : 'c';

        // 为 keyIdx >= insertIndex 的条目后移一位（先收集再统一替换，避免键冲突）
        Map<String, Long> toAdd = new HashMap<>(16);
        Set<String> toRemove = new HashSet<>(16);
        // Keys without an underscore after the first character, with another area letter, or with
        // a non-digit index are left untouched.
        for (Map.Entry<String, Long> entry : dimensionViews.entrySet()) {
            String key = entry.getKey();
            int lastUnderscore = key.lastIndexOf('_');
            if (lastUnderscore <= 0) continue;
            String suffix = key.substring(lastUnderscore + 1);
            if (suffix.length() < 2 || suffix.charAt(0) != areaChar) continue;
            String indexStr = suffix.substring(1);
            if (!indexStr.chars().allMatch(Character::isDigit)) continue;
            int keyIdx = Integer.parseInt(indexStr);
            // Keys at or after the insert position move up one. Example: insert at 2 turns dim_r2
            // into dim_r3 while dim_r1 stays.
            if (keyIdx >= insertIndex) {
                String dimNum = key.substring(0, lastUnderscore);
                toRemove.add(key);
                toAdd.put(dimNum + "_" + areaChar + (keyIdx + 1), entry.getValue());
            }
        }
        // Changes are collected first and applied after the loop, so the map is not changed while
        // its entries are iterated and a shifted key cannot overwrite one not yet read.
        toRemove.forEach(dimensionViews::remove);
        dimensionViews.putAll(toAdd);

        // 为新分区添加与源分区相同的维度视图条目
        if (sourcePartition != null) {
            // The source partition sits before the insert position, so its suffix is the same in
            // the cached list and the updated one.
            String sourceSuffix = getRowColDimKeySuffix(templateArea, sourcePartition.getRowColNumber());
            for (IRowColDimensionEntry entry : sourcePartition.getRowColDimensionEntries()) {
                String dimensionNumber = entry.getDimension().getNumber();
                Long viewId = dimensionViews.get(dimensionNumber + sourceSuffix);
                // Only non-empty view ids of the source's dimensions are copied to the new
                // position.
                if (IDUtils.isNotEmptyLong(viewId)) {
                    dimensionViews.put(dimensionNumber + "_" + areaChar + insertIndex, viewId);
                }
            }
        }
    }

    /**
     * 移动分区时交换两个分区位置上各维度的视图键，使其跟随分区在列表中的位置
     *
     * @param templateArea   行区或列区
     * @param templateModel  模板模型
     * @param partNumber1    分区1编号
     * @param partNumber2    分区2编号（与分区1交换位置）
     */
    private void swapPartitionDimensionViews(String templateArea, ITemplateModel templateModel,
                                              String partNumber1, String partNumber2) {
        // An empty or missing map needs no swap.
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        if (dimensionViews == null || dimensionViews.isEmpty()) {
            return;
        }

        // 在交换前的旧列表中查找两个分区的索引
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> partitions = templateArea.equals(TemplateAreaEnum.ROW.getNumber())
                ? partitionSetting.getRowPartition() : partitionSetting.getColPartition();
        if (partitions == null) return;

        // Both positions come from the list before the swap, which is why callers run this first.
        int idx1 = -1, idx2 = -1;
        for (int i = 0; i < partitions.size(); i++) {
            String num = partitions.get(i).getRowColNumber();
            if (num.equals(partNumber1)) idx1 = i;
            if (num.equals(partNumber2)) idx2 = i;
        }
        // A partition not found, or both numbers naming the same position, leaves the map as it
        // is.
        if (idx1 < 0 || idx2 < 0 || idx1 == idx2) return;

        char areaChar = templateArea.equals(TemplateAreaEnum.ROW.getNumber()) ? 'r' : 'c';

        // 找出所有当前区域的维度编号（通过Map中现有键提取）
        Set<String> dimNumbers = new HashSet<>(16);
        // Every dimension with at least one key of this area's letter takes part in the swap.
        for (String key : dimensionViews.keySet()) {
            int lastUnderscore = key.lastIndexOf('_');
            if (lastUnderscore <= 0) continue;
            String suffix = key.substring(lastUnderscore + 1);
            if (suffix.length() < 2 || suffix.charAt(0) != areaChar) continue;
            dimNumbers.add(key.substring(0, lastUnderscore));
        }

        // 对每个维度，交换 _r{idx1} 和 _r{idx2} 的值
        for (String dimNumber : dimNumbers) {
            String key1 = dimNumber + "_" + areaChar + idx1;
            String key2 = dimNumber + "_" + areaChar + idx2;
            // Missing sides are handled: dim_r0=10 with no dim_r1 gives dim_r1=10 and no dim_r0.
            Long view1 = dimensionViews.remove(key1);
            Long view2 = dimensionViews.remove(key2);
            if (view2 != null) dimensionViews.put(key1, view2);
            if (view1 != null) dimensionViews.put(key2, view1);
        }
    }

    /**
     * 删除行列分区前更新维度视图Map中的索引键
     * 被删分区之后的分区行列序号 -1，需同步更新视图键
     *
     * @param rowColFocusNodeNumber 被删分区编号
     * @param templateArea          行区或列区
     * @param templateModel         模板模型
     * @param rowColPartitions      删除前的分区列表（仍包含被删分区）
     */
    private void removeDimensionViewByDeleteTemplatePart(String rowColFocusNodeNumber, String templateArea, ITemplateModel templateModel, List<RowColPartition> rowColPartitions) {
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        // An empty or missing map needs no change.
        if (dimensionViews == null || dimensionViews.isEmpty()) {
            return;
        }

        // 用分区编号在旧列表中找到真实的删除位置（rowColPartitions 尚未 removeIf，仍包含被删分区）
        int deletedIndex = -1;
        // The list still holds the deleted partition, so its position can be found by number.
        for (int i = 0; i < rowColPartitions.size(); i++) {
            if (rowColFocusNodeNumber.equals(rowColPartitions.get(i).getRowColNumber())) {
                deletedIndex = i;
                break;
            }
        }
        if (deletedIndex < 0) {
            return;
        }
        char areaChar = templateArea.equals(TemplateAreaEnum.ROW.getNumber()) ? 'r' : 'c';
        // The count before deletion bounds the shift.
        int oldTotal = rowColPartitions.size(); // 删除前的分区总数

        // 找出所有当前区域的维度编号（通过删除前Map中的现有键提取，必须在修改Map前完成）
        Set<String> dimNumbers = new HashSet<>(16);
        // Dimension numbers are gathered before the map changes, otherwise the shifted keys would
        // be read back.
        for (String key : dimensionViews.keySet()) {
            int lastUnderscore = key.lastIndexOf('_');
            if (lastUnderscore <= 0) continue;
            String suffix = key.substring(lastUnderscore + 1);
            if (suffix.length() < 2 || suffix.charAt(0) != areaChar) continue;
            dimNumbers.add(key.substring(0, lastUnderscore));
        }

        // 对每个维度：删除被删分区键，将 deletedIndex+1..oldTotal-1 前移一位
        for (String dimNumber : dimNumbers) {
            // Example: four partitions with index 1 deleted: dim_r1 is removed, dim_r2 becomes
            // dim_r1 and dim_r3 becomes dim_r2.
            dimensionViews.remove(dimNumber + "_" + areaChar + deletedIndex);
            for (int i = deletedIndex; i < oldTotal - 1; i++) {
                String oldKey = dimNumber + "_" + areaChar + (i + 1);
                String newKey = dimNumber + "_" + areaChar + i;
                Long viewId = dimensionViews.remove(oldKey);
                if (viewId != null) {
                    dimensionViews.put(newKey, viewId);
                }
            }
        }
    }

    @NotNull
    private RowColPartition getNewRowColPartition(RowColPartition rowColPartition, String number) {
        // The copy gets the new number; its metric and member lists are new lists holding the same
        // member objects.
        RowColPartition newRowColPartition = new RowColPartition();
        newRowColPartition.setRowColNumber(number);

        List<IMetricDimMmeber> metricDimMembers = rowColPartition.getMetricDimMmebers();
        List<IMetricDimMmeber> newMetricDimMembers = new ArrayList<>(metricDimMembers.size());
        newMetricDimMembers.addAll(metricDimMembers);
        newRowColPartition.setMetricDimMmebers(newMetricDimMembers);
        // The combine flag is carried over.
        newRowColPartition.setCombine(rowColPartition.isCombine());

        List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
        List<IRowColDimensionEntry> newRowColDimensionEntries = new ArrayList<>(rowColDimensionEntries.size());
        rowColDimensionEntries.forEach(rowColDimensionEntry -> {
            // Each dimension entry is rebuilt as a DefaultRowColDimensionEntry sharing the
            // dimension, style, default parent and extra property objects, with the quick-add and
            // float flags copied.
            IRowColDimensionEntry newRowColDimensionEntry = new DefaultRowColDimensionEntry();
            newRowColDimensionEntry.setDimension(rowColDimensionEntry.getDimension());
            List<IDimensionMember> members = rowColDimensionEntry.getMembers();
            List<IDimensionMember> newMembers = new ArrayList<>(members.size());
            newMembers.addAll(members);
            newRowColDimensionEntry.setMembers(newMembers);
            newRowColDimensionEntry.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());
            newRowColDimensionEntry.setFloat(rowColDimensionEntry.isFloat());

            newRowColDimensionEntry.setStyle(rowColDimensionEntry.getCellStyleInfo());
            newRowColDimensionEntry.setDefaultParentNum(rowColDimensionEntry.getDefaultParentNum());
            newRowColDimensionEntry.setExProp(rowColDimensionEntry.getExProp());
            newRowColDimensionEntries.add(newRowColDimensionEntry);
        });

        newRowColPartition.setRowColDimensionEntries(newRowColDimensionEntries);
        return newRowColPartition;
    }

    /**
     * 显示“新增分区”单据
     */
    private void showTemplatePartAddForm(String rowColNumber) {
        // 根据分区编号查找分区ID
        QFilter[] filters = new QFilter[]{
                new QFilter("model", "=", getModelId()),
                new QFilter("template", "=", getTemplateId()),
                new QFilter("number", "=", rowColNumber)
        };
        // The form needs the primary key, so the id is looked up by number; no record means no
        // form opens.
        DynamicObjectCollection dcs =
                QueryServiceHelper.query("eb_templatepart", "id", filters);
        if (CollectionUtils.isEmpty(dcs)) {
            return;
        }
        Long templatePartId = dcs.get(0).getLong("id");

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(templatePartId);
        showParameter.setFormId("eb_templatepart");
        // The newly created record opens in edit status, modal, so the user fills in the partition
        // before it is confirmed.
        showParameter.setStatus(OperationStatus.EDIT);

        String caption = "";
        String reportArea = getTemplateArea();
        // The caption depends on the area; other areas leave it empty.
        if (reportArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            caption = ResManager.loadKDString("行区 - 新增", "BgCommonF7Plugin_17", "epm-eb-formplugin");
        } else if (reportArea.equals(TemplateAreaEnum.COL.getNumber())) {
            caption = ResManager.loadKDString("列区 - 新增", "BgCommonF7Plugin_18", "epm-eb-formplugin");
        }
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Closing goes to closedCallBack with the add action id, which completes or rolls back the
        // add.
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_ADD_TEMPLATEPART);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showTemplatePartEditForm(Long templatePartId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // Opens the focused partition's record modally in edit status.
        showParameter.setPkId(templatePartId);
        showParameter.setFormId("eb_templatepart");
        showParameter.setStatus(OperationStatus.EDIT);

        String caption = "";
        String reportArea = getTemplateArea();
        if (reportArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            caption = ResManager.loadKDString("行区 - 编辑", "BgCommonF7Plugin_0", "epm-eb-formplugin");
        } else if (reportArea.equals(TemplateAreaEnum.COL.getNumber())) {
            caption = ResManager.loadKDString("列区 - 编辑", "BgCommonF7Plugin_1", "epm-eb-formplugin");
        }
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The edit action id makes closedCallBack rebuild the tabs after a save.
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_EDIT_TEMPLATEPART);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据分区编号，缓存分区Id
     */
    public void putTemplatePartIdCacheByNumber(String partType, String partNumber) {
        // All four filters must match: model, template, part type and number.
        QFilter[] filters = new QFilter[]{
                new QFilter("model", "=", getModelId()),
                new QFilter("template", "=", getTemplateId()),
                new QFilter("parttype", "=", partType),
                new QFilter("number", "=", partNumber)
        };
        DynamicObjectCollection tempParts =
                QueryServiceHelper.query("eb_templatepart", "id", filters);
        String area = getAreaMutiLang(partType);
        // No matching record is a business error naming the area.
        if (CollectionUtils.isEmpty(tempParts)) {
            throw new KDBizException(ResManager.loadResFormat("该模板没有%1，请联系管理员。", "BgCommonF7Plugin_11", "epm-eb-formplugin", area));
        }
        // The first matching record's id becomes the focused partition together with the given
        // number.
        putRowColFocusNode(tempParts.get(0).getString("id"), partNumber);
    }

    private String getAreaMutiLang(String partType) {
        String area = "";
        // Row and column give their localised names; any other area gives an empty string.
        if (TemplateAreaEnum.ROW.getNumber().equals(partType)) {
            area = ResManager.loadKDString("行区", "BgCommonF7Plugin_5", "epm-eb-formplugin");
        } else if (TemplateAreaEnum.COL.getNumber().equals(partType)) {
            area = ResManager.loadKDString("列区", "BgCommonF7Plugin_6", "epm-eb-formplugin");
        }
        return area;
    }

    /**
     * 根据当前模板区域，显示当前维度dim信息
     */
    private void handleTemplateDimAndShowF7F8(String templateArea, boolean firstOpen) {
        List<Map<String, String>> list = this.getTemplateAreaDims(templateArea);
        // An area with no dimensions leaves the panel and picker as they are.
        if (CollectionUtils.isNotEmpty(list)) {
            this.loadTemplateDimPanel(list);
            // The default dimension is mapped to its button; when it has none, the first dimension
            // and its button are used.
            String dimNum = getTemplateAreaDefaultChooseDim(templateArea, list, firstOpen);
            String sign = this.getTemplateAreaDimSignByNumber(list, dimNum);
            if (StringUtils.isEmpty(sign)) {
                sign = list.get(0).get("sign");
                dimNum = list.get(0).get("number");
            }
            // The chosen button is highlighted and cached before the picker opens, because the
            // pickers read the current dimension from the cache.
            this.chooseTemplateDim(sign, dimNum);
            showF7F8(templateArea, dimNum);
        }

    }

    private void showF7F8(String reportArea, String dimNum) {
        // 判断是显示F7还是F8
        if (TemplateAreaEnum.PAGE.getNumber().equals(reportArea)) {
            if (getDataStrategy().shouldShowF7(dimNum)) {
                // 可以选择视点等，显示F7
                this.showF7(getInContainerF7Param("eb_memberf7_view"));
            } else {
                // 显示F8
                this.showF8(getInContainerF7Param("eb_memberf8"));
            }
        } else {
            // Row and column areas always use the F8.
            this.showF8(getInContainerF7Param("eb_memberf8"));
        }
    }

    private String getTemplateAreaDimSignByNumber(List<Map<String, String>> list, String dimNum) {
        // Returns the first button sign whose number matches, or null when none does.
        for (Map<String, String> map : list) {
            if (dimNum.equals(map.get("number"))) {
                return map.get("sign");
            }
        }
        return null;
    }

    private String getTemplateAreaDefaultChooseDim(String reportArea, List<Map<String, String>> list, boolean firstOpen) {
        // On first open the dimension comes from the show parameter "dimNumber".
        if (firstOpen) {
            return getDimNumberByShowParam();
        }
        ITemplateModel templateModel = this.getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        String dim = list.get(0).get("number");
        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        // Page area: the first viewpoint dimension without a member wins, then the first page
        // dimension without members, else the first listed dimension.
        if (reportArea.equals(TemplateAreaEnum.PAGE.getNumber())) {
            List<String> hideDims =
                    templateModel.getViewpointmembentry().stream().filter(e -> e.getMember() == null).map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
            List<String> _pageDims =
                    templateModel.getPagemembentry().stream().filter(e -> CollectionUtils.isEmpty(e.getMembers())).map(e -> e.getDimension().getNumber()).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(hideDims)) {
                dim = hideDims.get(0);
            } else if (CollectionUtils.isNotEmpty(_pageDims)) {
                dim = _pageDims.get(0);
            }

        } else if (reportArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            // Row and column areas choose from the focused partition of their own list.
            List<RowColPartition> rowColPartitions = partitionSetting.getRowPartition();
            dim = this.getReportRowColDefaultChooseDim(dim, rowColPartitions, metricInRow);
        } else if (reportArea.equals(TemplateAreaEnum.COL.getNumber())) {
            List<RowColPartition> rowColPartitions = partitionSetting.getColPartition();
            dim = this.getReportRowColDefaultChooseDim(dim, rowColPartitions, metricInRow);
        }
        return dim;
    }

    private String getReportRowColDefaultChooseDim(String dim, List<RowColPartition> rowPartition, Boolean metricInRow) {
        // A focus that names no partition keeps the first listed dimension.
        String rowColFocusNodeNumber = this.getRowColFocusNodeNumber();
        RowColPartition rowColPartition =
                getRowColPartitionByFocusNodeNumber(rowPartition, rowColFocusNodeNumber);
        if (rowColPartition == null) {
            return dim;
        }
        // Candidate dimensions are the focus partition's entries, plus Metric when it sits in this
        // area; a null metricInRow never adds it.
        Set<String> rowDims =
                rowColPartition.getRowColDimensionEntries().stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toSet());

        String templateArea = getTemplateArea();

        // metric在行区
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber()) && metricInRow != null && metricInRow) {
            rowDims.add(SysDimensionEnum.Metric.getNumber());
        }
        // metric在列区
        if (templateArea.equals(TemplateAreaEnum.COL.getNumber()) && metricInRow != null && !metricInRow) {
            rowDims.add(SysDimensionEnum.Metric.getNumber());
        }
        String currTemplateDim = this.getCurrTemplateDim();
        // The dimension already highlighted is kept when it belongs to the partition.
        if (StringUtils.isNotEmpty(currTemplateDim) && rowDims.contains(currTemplateDim)) {
            dim = currTemplateDim;
        }

        // A dimension entry with no members overrides that, pointing the user at the first
        // unfilled dimension.
        List<String> _rowDims = rowColPartition.getRowColDimensionEntries().stream().filter(e -> CollectionUtils.isEmpty(e.getMembers())).map(e -> e.getDimension().getNumber()).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(_rowDims)) {
            dim = _rowDims.get(0);
        }

        // 度量在当前区域且未选择成员时，默认选中度量维度
        boolean empty = CollectionUtils.isEmpty(rowColPartition.getMetricDimMmebers());
        // metric在行区
        if (empty && templateArea.equals(TemplateAreaEnum.ROW.getNumber()) && metricInRow != null && metricInRow) {
            dim = SysDimensionEnum.Metric.getNumber();
        }
        // metric在列区
        else if (empty && templateArea.equals(TemplateAreaEnum.COL.getNumber()) && metricInRow != null && !metricInRow) {
            dim = SysDimensionEnum.Metric.getNumber();
        }
        return dim;
    }

    private RowColPartition getRowColPartitionByFocusNodeNumber(List<RowColPartition> rowPartition, String rowColFocusNode) {
        // Partitions are keyed by number; on duplicate numbers the first one is kept. An unknown
        // number returns null.
        Map<String, RowColPartition> rowConditionMap =
                rowPartition.stream()
                        .collect(Collectors.toMap(RowColPartition::getRowColNumber, v -> v, (v1, v2) -> v1));
        return rowConditionMap.get(rowColFocusNode);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String propertyKey = e.getProperty().getName();
            // Only a change of the area field reloads the page, with firstOpen false; the first
            // value is set inside beginInit and does not get here.
            if (TEMPLATE_AREA.equals(propertyKey)) {
                String templateArea = this.getTemplateArea();
                loadPageByTemplateArea(templateArea, false);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#propertyChanged", ex);
        }
    }

    String getTemplateArea() {
        // Reads the area field registered dynamically in registerDynamicProps.
        return (String) this.getModel().getValue(TEMPLATE_AREA);
    }

    /**
     * 根据报表区域加载数据
     */
    private void loadPageByTemplateArea(String templateArea, boolean firstOpen) {
        // Page area: area selector and dimension panel visible, partition operations and tabs
        // hidden.
        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            processShowAp(true, false, false, true);
            this.handleTemplateDimAndShowF7F8(templateArea, firstOpen);
        } else {
            // Row and column areas show all four panels.
            processShowAp(true, true, true, true);
            if (firstOpen) {
                // The show parameter "partNumber" names the partition to focus;
                // putTemplatePartIdCacheByNumber throws when it has no record.
                String partNumber = getPartNumberByShowParam();
                putTemplatePartIdCacheByNumber(templateArea, partNumber);
                // The first-open flag is "1" only around the tab build and refresh, so handlers
                // running in between see firstOpen true; it is cleared right after.
                getPageCache().put(CACHE_FIRST_OPEN, FIRST_OPEN);
                this.initPartLabels();
                this.handleTemplateDimAndShowF7F8(templateArea, true);
                getPageCache().put(CACHE_FIRST_OPEN, null);
            }
            else {
                // A later switch to this area rebuilds the tabs and focuses the first partition,
                // refreshing the panel and picker.
                this.initPartLabels();
                focusFirstPart();
            }
        }
    }

    public void processShowAp(boolean showFlexAreaAp, boolean showOperationAp, boolean showParAp,
                              boolean showDimAp) {
        // The four flags map, in order, to the area selector, operation bar, partition tabs and
        // dimension panel; updateView pushes them to the client.
        this.getView().setVisible(showFlexAreaAp, FLEX_TEMPLATE_AREA);
        this.getView().setVisible(showOperationAp, FLEX_TEMPLATE_OP);
        this.getView().setVisible(showParAp, FLEX_TEMPLATE_PAR);
        this.getView().setVisible(showDimAp, FLEX_TEMPLATEDIM);
        this.getView().updateView();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            String actionId = evt.getActionId();
            Object returnData = evt.getReturnData();
            if (CLOSE_CALLBACK_EDIT_TEMPLATEPART.equals(actionId)) {
                // A non-null return means the partition was saved; tabs are rebuilt to show
                // changed names, and the flag set by the rebuild's activation is cleared.
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgCommonF7Plugin_7", "epm-eb-formplugin"));
                    this.initPartLabels();
                    getPageCache().put(CACHE_PROGRAMMATIC_TAB_ACTIVATING, null);
                }
            } else if (CLOSE_CALLBACK_ADD_TEMPLATEPART.equals(actionId)) {
                // 分区新增表单（确定或取消）已关闭
                String rowColNumber = getPageCache().get(CACHE_ADD_PART_NUMBER);
                // The pending add number is read once and removed whatever the outcome.
                getPageCache().remove(CACHE_ADD_PART_NUMBER);
                // Confirmed with data completes the add; cancel or no data clears the cached focus
                // and deletes the record created by addTemplatePart.
                if (returnData != null && StringUtils.isNotEmpty(rowColNumber)) {
                    // 用户点击确定，完成新增流程
                    completeAddTemplatePart(rowColNumber);
                } else {
                    // 用户点击取消或返回null，清理缓存并回滚已创建的分区
                    getPageCache().remove(CACHE_ADD_PART_FOCUS_NUMBER);
                    rollbackAddTemplatePart(rowColNumber);
                }
            } else if (CLOSE_CALLBACK_F7_TEMPLATE.equals(actionId) && returnData != null) {
                // 成员选择界面确定关闭：选中数据按当前维度、区域和分区写回，同其发回的 f7return 消息
                String dimNumber = getCurrTemplateDim();
                String templateArea = getTemplateArea();
                // The property setting is computed only for partition-capable strategies.
                String propSetting = getDataStrategy().needPartitionInit()
                        ? getPropSettingString(getTemplateModel(), templateArea, dimNumber) : null;
                // The trailing values follow the order returnSelectedData2Template reads: returned
                // data, current dimension, view id 0, area, focus partition number and property
                // setting.
                this.returnSelectedData2Template(new CommandParam(getPageCache().get(CACHE_CURR_F7), "eb_commonf7", "f7return",
                        returnData, dimNumber, 0L, templateArea, getRowColFocusNodeNumber(), propSetting));
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#closedCallBack", e);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            super.beforeClosed(e);
            // After OK, the close flag set by returnData skips the cancel handling.
            String close = getPageCache().get("close");
            if ("true".equals(close)) {
                return;
            }
            // On cancel or close without OK, the strategy's original model goes back to the parent
            // when it has one, and partitions outside the source set are deleted; otherwise null
            // goes back.
            String originalModel = getDataStrategy().getOriginalModel();
            if (originalModel != null) {
                getView().returnDataToParent(originalModel);
                this.deleteMultiTemplatePart(); // 删除新增的分区
            } else {
                getView().returnDataToParent(null);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgCommonF7Plugin#beforeClosed", ex);
        }
    }

    private void deleteMultiTemplatePart() {
        // The source partition numbers are a JSON set in the cache; without that entry nothing is
        // deleted.
        String srcRowColNumberStr = getPageCache().get(BgCommonF7Plugin.CACHE_SRC_ROWCOLNUMBER);
        if (srcRowColNumberStr == null) {
            return;
        }
        Set<String> rowColNumSet = SerializationUtils.fromJsonString(srcRowColNumberStr, Set.class);
        // Every partition record of this model and template whose number is not in the set is
        // deleted; an empty set deletes nothing.
        if (CollectionUtils.isNotEmpty(rowColNumSet)) {
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("template", "=", getTemplateId());
            qFilter.and("number", "not in", rowColNumSet);
            DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());
        }
    }

    @Override
    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The model id comes from the show parameter "model" and must be a Long.
        return (Long) formShowParameter.getCustomParam("model");
    }

    public Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The template id comes from the show parameter "template" and must be a Long.
        return (Long) formShowParameter.getCustomParam("template");
    }

    public String getTemplateAreaByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String templateArea = (String) formShowParameter.getCustomParam("templateArea");
        // 未传入区域时默认为页区域
        return StringUtils.isNotEmpty(templateArea) ? templateArea : TemplateAreaEnum.PAGE.getNumber();
    }

    public String getTemplateModelByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A non-empty "TemplateModel" parameter puts the dialog in template mode in
        // isTemplateMode.
        return (String) formShowParameter.getCustomParam("TemplateModel");
    }

    public String getPartNumberByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("partNumber");
    }

    public String getDimNumberByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("dimNumber");
    }

    public Map<String, String> getRowDimKeySuffixMap() {
        // The first call seeds the cache from the show parameter "rowViewIndexMap", or from an
        // empty map when absent; later calls parse the cached JSON.
        String cacheRowViewIndexMap = getPageCache().get(CACHE_ROW_VIEW_INDEX_MAP);
        if (StringUtils.isEmpty(cacheRowViewIndexMap)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, String> rowViewIndexMap = formShowParameter.getCustomParam("rowViewIndexMap");
            if (rowViewIndexMap == null) {
                rowViewIndexMap = new HashMap<>(0);
            }
            getPageCache().put(CACHE_ROW_VIEW_INDEX_MAP, SerializationUtils.toJsonString(rowViewIndexMap));
            return rowViewIndexMap;
        }
        Map<String, String> rowViewIndexMap = SerializationUtils.fromJsonString(cacheRowViewIndexMap, Map.class);
        return rowViewIndexMap;
    }

    public Map<String, String> getColDimKeySuffixMap() {
        // Same cache-then-parameter order for "colViewIndexMap".
        String cacheColViewIndexMap = getPageCache().get(CACHE_COL_VIEW_INDEX_MAP);
        if (StringUtils.isEmpty(cacheColViewIndexMap)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, String> colViewIndexMap = formShowParameter.getCustomParam("colViewIndexMap");
            if (colViewIndexMap == null) {
                colViewIndexMap = new HashMap<>(0);
            }
            getPageCache().put(CACHE_COL_VIEW_INDEX_MAP, SerializationUtils.toJsonString(colViewIndexMap));
            return colViewIndexMap;
        }
        Map<String, String> colViewIndexMap = SerializationUtils.fromJsonString(cacheColViewIndexMap, Map.class);
        return colViewIndexMap;
    }

    /**
     * 获取模板模型：优先从页面缓存读取，否则从打开参数读取，并写回缓存
     */
    public ITemplateModel getTemplateModel() {
        String templateModelStr = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(templateModelStr)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            templateModelStr = (String) formShowParameter.getCustomParam("TemplateModel");
            if (StringUtils.isEmpty(templateModelStr)) {
                // Neither cache nor show parameter holding a model is a business error.
                throw new KDBizException(ResManager.loadKDString("没有报表模板对象，请联系管理员。", "BgCommonF7Plugin_8", "epm-eb-formplugin"));
            }
        }
        getPageCache().put("TemplateModel", templateModelStr);
        // The cache is rewritten on every read and each call parses a new object, so changes to a
        // returned model persist only when written back under "TemplateModel", as add, delete and
        // move do.
        return TemplateModelJSONUtil.parseITemplateModel(templateModelStr);
    }

    // 分区操作按钮
    protected static final String BTN_ADDRC = "btn_addrc";
    protected static final String BTN_DELRC = "btn_delrc";
    protected static final String BTN_EDITRC = "btn_editrc";
    protected static final String BTN_MOVELEFTRC = "btn_moveleftrc";
    protected static final String BTN_MOVERIGHTRC = "btn_moverightrc";

    protected static final String BTN_ADDFORMULARC = "btn_addformularc";
    // 确定
    protected static final String BTN_OK = "btnok";

    // 标签
    protected static final String LAB_ADDRC = "lab_addrc";
    protected static final String LAB_EDITRC = "lab_editrc";
    protected static final String LAB_DELRC = "lab_delrc";
    protected static final String LAB_MOVELEFTRC = "lab_moveleftrc";
    protected static final String LAB_MOVERIGHTRC = "lab_moverightrc";
    protected static final String LAB_ADDFORMULARC = "lab_addformularc";

    protected static final String FLEX_TEMPLATE_PAR = "flextemplatepar";
    protected static final String FLEX_TEMPLATE_OP = "flextemplateop";
    // ====== 模板分区 ======
    protected static final String TAB_PAR = "tab_par";
    /**
     * Tab page keys are this prefix plus the 1-based partition position in listPartInfoList.
     */
    protected static final String TAB_PAGE_PAR = "tabpage_par_";
    /**
     * Cache keys holding the focused partition's id and number, always written together by
     * putRowColFocusNode.
     */
    protected static final String CACHE_TEMPLATE_RC_TREE_FOCUS_NODE = "cache_templaterctree_focus_node";
    protected static final String CACHE_TEMPLATE_RC_TREE_FOCUS_NODE_NUMBER = "cache_templaterctree_focus_node_number";
    protected static final String CACHE_CURRENT_PART_INDEX = "cache_current_part_index";
    protected static final String CACHE_PART_COUNT = "cache_part_count";
    protected static final String CLOSE_CALLBACK_EDIT_TEMPLATEPART = "close_callback_edit_templatepart";

    // ====== 模板维度 ======
    protected static final String TEMPLATE_AREA = "templatearea";

    protected static final String FLEX_TEMPLATE_AREA = "flextemplatearea";
    /**
     * Cache keys holding the highlighted dimension's number and its button key, written by
     * chooseTemplateDim.
     */
    protected static final String CACHE_CURR_TEMPLATEDIM = "cache_curr_templatedim";
    protected static final String CACHE_CURR_TEMPLATEDIM_SIGN = "cache_curr_templatedim_sign";
    /**
     * Cache key for the ';'-joined dimension button keys, also registered as entity fields in
     * registerDynamicProps.
     */
    private static final String CONTENT_FIELDS = "contentFields";
    private static final String CACHE_PART_FIELDS = "partFields";
    private static final String FLEX_TEMPLATEDIM = "flextemplatedim";
    /**
     * Cache key for the JSON map from area number to that area's dimension list.
     */
    private static final String ALL = "allDims";

    /**
     * Callback id shared by all pickers; closedCallBack writes their returned data back through
     * returnSelectedData2Template.
     */
    private static final String CLOSE_CALLBACK_F7_TEMPLATE = "close_callback_f7_template";
    /**
     * Cache key for the form id of the picker shown last, which sendMsgByF7Form messages before
     * switching.
     */
    protected static final String CACHE_CURR_F7 = "cache_curr_f7";
    /**
     * Cache key and value marking the first-open load; loadPageByTemplateArea sets it and clears
     * it afterwards.
     */
    protected static final String CACHE_FIRST_OPEN = "cache_firstOpen";
    protected static final String FIRST_OPEN = "1";
    /**
     * Cache key for the JSON set of partition numbers that deleteMultiTemplatePart keeps.
     */
    protected static final String CACHE_SRC_ROWCOLNUMBER = "cache_src_rowcolnumber";
    protected static final String CACHE_HIDEDIM_STRINGLIST = "cache_hidedim_stringlist";
    protected static final String CACHE_ROW_VIEW_INDEX_MAP = "cache_rowViewIndexMap";
    protected static final String CACHE_COL_VIEW_INDEX_MAP = "cache_colViewIndexMap";
    private static final String CLOSE_CALLBACK_ADD_TEMPLATEPART = "close_callback_add_templatepart";
    /**
     * Cache keys for a pending add: the created partition number and the focus at the time of the
     * add, both consumed in closedCallBack.
     */
    private static final String CACHE_ADD_PART_NUMBER = "cache_add_part_number";
    private static final String CACHE_ADD_PART_FOCUS_NUMBER = "cache_add_part_focus_number";

    /**
     * Resolved lazily by getDataStrategy and kept on this instance.
     */
    private IMemberF7DataStrategy dataStrategy;

    /**
     * 维度选择数据缓存前缀
     */
    private static final String CACHE_DIM_SAVED_PREFIX = "dim_saved_";

    /**
     * 区域分区信息
     */
    private static class PartInfo {
        /**
         * 分区ID
         */
        private String id;
        /**
         * 分区名称
         */
        private String name;
        /**
         * 分区编号
         */
        private String number;

        public PartInfo() {
        }

        public PartInfo(String id, String name, String number) {
            this.id = id;
            this.name = name;
            this.number = number;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

    }

    IMemberF7DataStrategy getDataStrategy() {
        // Resolved once per instance: a strategy passed in the show parameters wins; otherwise
        // template mode builds a TemplateMemberF7Strategy around this plugin; with neither, null
        // is returned.
        if (this.dataStrategy == null) {
            this.dataStrategy = getStrategyFromShowParam();
            if (this.dataStrategy == null && this.isTemplateMode()) {
                this.dataStrategy = new TemplateMemberF7Strategy(this);
            }
            if (this.dataStrategy == null) {
            }
        }
        return this.dataStrategy;
    }

    private IMemberF7DataStrategy getStrategyFromShowParam() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Object obj = showParam.getCustomParam("dataStrategy");
        if (obj != null) {
            // The parameter holds a Base64 serialized object; anything that is not a strategy is
            // ignored and gives null.
            Object param = SerializationUtils.deSerializeFromBase64(obj.toString());
            if (param instanceof IMemberF7DataStrategy) {
                return (IMemberF7DataStrategy) param;
            }
        }
        return null;
    }

    private boolean isTemplateMode() {
        // Template mode means the show parameters carry a non-empty "TemplateModel" string.
        String templateModel = this.getTemplateModelByShowParam();
        return StringUtils.isNotEmpty(templateModel);
    }
}

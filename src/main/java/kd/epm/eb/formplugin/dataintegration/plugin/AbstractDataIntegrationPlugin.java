/*
 * Backs the editing form of a data-integration scheme. It wires the data-set and dimension-mapping
 * F7 filters, toolbar and field clicks, and modal dialogs, then routes each dialog's close
 * callback back into the form model by action id. Two kinds of grid are kept in step. The
 * integration-range entry holds one row per dimension, either with a fixed member range (display
 * text plus MemberCondition JSON) or marked to be chosen at execution time. For input schemes, the
 * rule-case entry's focused row drives a rule-range entry that is rebuilt per dimension. Saving
 * runs beforeDoSave, and checkInterRangeInfo must fill interRangeMemberViewMap before checkDimView
 * reads it.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Abstract plugin that registers itself as the F7 listener, the bind-data listener of the
 * integration-range grid and, for input schemes, the row-click listener of the rule-case grid.
 * Subclasses supply the integration type, the range dimensions and the dimension-mapping field and
 * filter.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractDataIntegrationPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {

    /**
     * 数据集字段标识
     */
    protected static final String DATASET_KEY = "datasetid";

    /**
     * Business-model F7 field; initBaseInfo seeds it from the "bizModelId" custom parameter, and
     * getBizModelId reads its id.
     */
    protected static final String BIZMODEL_KEY = "bizmodel";
    /**
     * 模型key
     */
    protected static final String MODEL_KEY = "modelid";

    /**
     * 集成范围分录标识
     */
    protected static final String INTER_RANGE_ENTRY = "interangeentry";

    /**
     * Entry of rule execution cases; each row carries rulecase, caserange (a saved execution
     * range) and a rangecondition JSON map.
     */
    protected static final String RULE_CASE_ENTRY = "rulecaseentry";

    /**
     * Per-dimension rows that showRuleCaseRange clears and rebuilds from the focused rule-case
     * row.
     */
    protected static final String RULE_RANGE_ENTRY = "rulerangeentry";

    /**
     * Panel that afterBindData always hides.
     */
    protected static final String BASE_INFO_FLEX = "flexpanelap1";

    /**
     * Property whose new value decides, in setRuleTypeVisible, whether the rule panel is shown or
     * the rule entries are cleared.
     */
    private static final String EXE_RULETYPE_KEY = "exeruletype";


    /**
     * 维度对应的维度成员映射ID
     */
    protected Map<String, Set<Long>> dimToDimMappingIdMap = new HashMap<>(16);
    /**
     * 集成范围维度对应的成员视图
     */
    protected Map<String, Long> interRangeMemberViewMap = new HashMap<>(16);

    /**
     * Adds this plugin as bind-data listener of the integration-range grid, so that
     * entryGridBindData re-applies the per-row lock state whenever that grid is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid interRangeEntryGrid = this.getControl(INTER_RANGE_ENTRY);
        interRangeEntryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, DATASET_KEY, getDimMappingFieldKey());
        addItemClickListeners("toolbarap", "advcontoolbarap12", "advcontoolbarap121");
        addClickListeners("rangememrange", "rulecasenum", "memexerange");
        DataIntegrationType integrationType = getDataIntegrationType();
        if (integrationType == DataIntegrationType.INPUT) {
            EntryGrid eg = this.getControl(RULE_CASE_ENTRY);
            eg.addRowClickListener(this);
        }
    }

    /**
     * Runs only when a new scheme is created, so base info is seeded once and is not overwritten
     * when an existing scheme is loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseInfo();
    }

    /**
     * 集成方案基本信息-初始化集成方案基本信息
     */
    private void initBaseInfo() {
        // The form must be opened with a "baseInfo" custom parameter, because baseInfo is
        // dereferenced below without a null check.
        IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo) ObjectSerialUtil.deSerializedBytes((String) this.getCustomFormParam("baseInfo"));
        // 设置对于业务模型初始值
        this.getModel().setValue(BIZMODEL_KEY, this.getCustomFormParam("bizModelId"));
        this.getModel().setValue(MODEL_KEY, this.getCustomFormParam("modelId"));
        this.getModel().setValue("executescheme", IDUtils.toLong(this.getCustomFormParam("executeSchemeId")));
        // Picks the earliest created data set of the business model; 0L is written when the
        // business model has none.
        this.getModel().setValue(DATASET_KEY, getDefaultDataSetId());
        // 方案基础信息赋值到基础信息tab
        this.getModel().setValue("type", baseInfo.getIntegrationType().getVal());
        this.getModel().setValue("number", baseInfo.getNumber());
        this.getModel().setValue("name", baseInfo.getName());
        // Scheme type and the rule-case number control exist only on input schemes; the metadata
        // update removes the clear button so the number can only change through the rule-case
        // picker.
        if (this.getDataIntegrationType() == DataIntegrationType.INPUT) {
            this.getModel().setValue("schemetype", baseInfo.getSchemeType().getVal());
            // 隐藏规则执行方案编号控件的清除按钮
            Map<String, Object> prop = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            item.put("showClearButton", false);
            prop.put("item", item);
            this.getView().updateControlMetadata("rulecasenum", prop);
        }
        this.getModel().setValue("status", baseInfo.getStatus());
    }

    /**
     * Queries eb_dataset rows of the current business model, ordered by createdate and then
     * number, and returns the first id. For example, two data sets with the same createdate and
     * numbers "A" and "B" give the id of "A"; an empty result gives 0L.
     */
    public Long getDefaultDataSetId() {
        DynamicObjectCollection query =
            QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "=", this.getBizModelId()).toArray(),
                "createdate, number");
        if (CollectionUtils.isNotEmpty(query)) {
            return query.get(0).getLong("id");
        }
        return 0L;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, BASE_INFO_FLEX);
        getView().setVisible(!isNewEbForm(), "datasetid");
        interRangeEntryBindData();
        RuleCaseEntryBindData();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryName = entryGrid.getEntryKey();
        if (RULE_CASE_ENTRY.equals(entryName)) {
            showRuleCaseRange();
        }
    }

    /**
     * 工具栏按钮点击
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar dispatch: adding a rule-case row does not rebuild the range entry, while
        // deleting rows does, so the range grid follows whichever row is focused after deletion.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_baseinfo".equals(itemKey)) {
            openBaseInfoPage();
        } else if ("bar_addrulecase".equals(itemKey)){
            this.getModel().createNewEntryRow(RULE_CASE_ENTRY);
        } else if ("bar_delrulecase".equals(itemKey)){
            EntryGrid entryGrid = this.getControl(RULE_CASE_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // At least one selected row is needed for deletion; several rows may be deleted at
            // once.
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DataIntegrationMapPlugin_6", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getModel().deleteEntryRows(RULE_CASE_ENTRY, selectRows);
                showRuleCaseRange();
            }
        } else if ("bar_imprange".equals(itemKey)){
            showExecRangeForm();
        } else if ("bar_addrange".equals(itemKey)) {
            showSaveExecRangeForm();
        }

    }

    /**
     * Opens the dialog that saves a new execution range for exactly one selected rule-case row. It
     * first validates the current rule-range rows and gathers their member conditions into a map
     * keyed by dimension number, then passes that map as JSON in "execRange". The saved range id
     * comes back through saveCaseRangeCloseBack.
     */
    public void showSaveExecRangeForm() {
        EntryGrid entryGrid = this.getControl(RULE_CASE_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        // Zero or several selected rows are both rejected, with the same message as the delete
        // button.
        if (selectRows == null || selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DataIntegrationMapPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject ruleCase = (DynamicObject)this.getModel().getValue("rulecase", selectRows[0]);
        if (ruleCase == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择规则执行方案。", "ExecuteRuleCasePlugin_25", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            Long ruleCaseId = ruleCase.getLong("id");
            IModelCacheHelper modelCache = getIModelCacheHelper();
            DynamicObjectCollection ruleRangeEntry = this.getModel().getEntryEntity("rulerangeentry");
            // The five mandatory dimensions: data type, version, budget period, entity and
            // currency.
            Set<String> mustSet = Sets.newHashSet(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());
            Map<String, List<MemberCondition>> memberListMap = new HashMap<>(16);
            if (CollectionUtils.isNotEmpty(ruleRangeEntry)) {
                for (DynamicObject row : ruleRangeEntry) {
                    String dimNumber = row.getString("rulerangedimnum");
                    String rulescopetype = row.getString("rulescopetype");
                    String memexerangejson = row.getString("memexerangejson");
                    // A mandatory dimension passes when its scope type is CONDITION or it has
                    // member JSON. For example, a Version row with a non-CONDITION scope type and
                    // empty memexerangejson throws, naming the Version dimension.
                    if (mustSet.contains(dimNumber) && !DataIntegrationGetValType.CONDITION.getVal().equals(rulescopetype) && StringUtils.isEmpty(memexerangejson)) {
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        throw new KDBizException(ResManager.loadResFormat("【%1】未选择执行范围，请检查。", "GLDataIntegrationPlugin_30", "epm-eb-formplugin", new Object[]{dimension.getName()}));
                    }
                    // Any row with member JSON, mandatory or not, enters the map; rows without
                    // JSON are left out, so the dialog receives only dimensions that actually have
                    // members.
                    if (StringUtils.isNotEmpty(memexerangejson)) {
                        memberListMap.put(dimNumber, JsonUtils.readValue(memexerangejson, new TypeReference<List<MemberCondition>>() {}));
                    }
                }
            }
            // Serialised map, e.g. {"Entity":[...conditions...]}, handed to the dialog as its
            // initial execution range.
            String selRange = JsonUtils.getJsonString(memberListMap);

            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("eb_rulecaseexecrange");
            fsp.setStatus(OperationStatus.ADDNEW);
            // The dialog takes a JSON list of rule-case ids; here the list always holds the single
            // selected case.
            fsp.setCustomParam("ruleexeccaseids", SerializationUtils.toJsonString(Collections.singletonList(ruleCaseId)));
            fsp.setCustomParam("modelid", getModelId());
            fsp.setCustomParam("bizmodelid", getBizModelId());
            fsp.setCustomParam("execRange", selRange);
            fsp.setCustomParam("model", this.getModelId());
            // The action id "saveCaseRangeCloseBack" routes the dialog result to
            // saveCaseRangeCloseBack through closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(AbstractDataIntegrationPlugin.this, "saveCaseRangeCloseBack"));
            this.getView().showForm(fsp);
        }
    }

    /**
     * Opens a single-select lookup list of saved execution ranges filtered by the current model
     * and business model. It relies on the focused rule-case row, not the selection, and the
     * chosen range is applied in importExeRangeCallBack.
     */
    public void showExecRangeForm() {
        EntryGrid entry = this.getControl(RULE_CASE_ENTRY);
        int rowIndex = entry.getEntryState().getFocusRow();
        // Without a rule case on the focused row there is nothing to attach a range to, so only a
        // tip is shown.
        DynamicObject ruleCase = (DynamicObject)this.getModel().getValue("rulecase", rowIndex);
        if (ruleCase == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择规则执行方案。", "ExecuteRuleCasePlugin_25", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_rulecaseexecrange");
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(AbstractDataIntegrationPlugin.this, "importexecrange"));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("950");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        qFilterList.add(new QFilter("bizmodelid", "=", this.getBizModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setShowTitle(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("执行范围", "RuleCase_83", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("bizmodelid", this.getBizModelId());
        showParameter.setMultiSelect(false);
        this.getView().showForm(showParameter);
    }

    /**
     * 集成方案基本信息-打开集成方案基本信息
     */
    protected void openBaseInfoPage() {
        DataIntegrationType integrationType = this.getDataIntegrationType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_integration_baseinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        IntegrationSchemeBaseInfo baseInfo = new IntegrationSchemeBaseInfo();
        baseInfo.setIntegrationType(integrationType);
        baseInfo.setNumber((String) this.getModel().getValue("number"));
        baseInfo.setName((OrmLocaleValue) this.getModel().getValue("name"));
        baseInfo.setStatus((Boolean) this.getModel().getValue("status"));
        // The caption and scheme type depend on the integration type; output schemes carry no
        // scheme type.
        if (integrationType == DataIntegrationType.INPUT) {
            baseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) this.getModel().getValue("schemetype")));
            showParameter.setCaption(ResManager.loadKDString("数据集成采集方案", "DataIntegrationBasePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("数据集成输出方案", "DataIntegrationOutPlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("baseInfo", ObjectSerialUtil.toByteSerialized(baseInfo));
        showParameter.setCustomParam("type", integrationType.getVal());
        showParameter.setCustomParam("source", "scheme");
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(AbstractDataIntegrationPlugin.this, "baseInfoCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backKey = event.getActionId();
        if ("interRangeMemRangeSelectCloseBack".equals(backKey)) {
            interRangeMemRangeSelectCloseBack(event);
        } else if ("baseInfoCloseCallBack".equals(backKey)) {
            baseInfoCloseCallBack(event);
        } else if ("select_rulecase".equals(backKey) && event.getReturnData() instanceof ListSelectedRowCollection) {
            ruleCaseCallBack(event);
        } else if ("importexecrange".equals(backKey)) {
            importExeRangeCallBack(event);
        } else if ("caseRangeMemberSelectCloseBack".equals(backKey)) {
            caseRangeMemberSelectCloseBack(event);
        } else if ("saveCaseRangeCloseBack".equals(backKey)) {
            saveCaseRangeCloseBack(event);
        }
    }

    /**
     * A null return means the lookup was closed without choosing; nothing changes.
     */
    private void importExeRangeCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) event.getReturnData();
        if (returnDataList == null) {
            return;
        }
        // Single-select lookup, so only the first id is used; the old rule-range rows are cleared
        // and showRuleCaseRange rebuilds them from the imported range.
        java.util.List<Long> selectedExecRangeIdLongSet = returnDataList.stream().map((e) -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
        if (!selectedExecRangeIdLongSet.isEmpty()) {
            this.getModel().deleteEntryData("rulerangeentry");
            this.getModel().setValue("caserange", selectedExecRangeIdLongSet.get(0));
            this.showRuleCaseRange();
        }
    }

    /**
     * Turns the rows returned by the member-range F7 of a rule-range row into MemberConditions. It
     * writes them both as comma-joined display text in memexerange and as fastjson JSON in
     * memexerangejson. Other return types, such as a closing without data, leave the row
     * unchanged.
     */
    private void caseRangeMemberSelectCloseBack(ClosedCallBackEvent event) {
        if (event.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) event.getReturnData();
            List<MemberCondition> conditions = new ArrayList<>(10);
            StringBuilder sb = new StringBuilder();
            Long modelId = getModelId();
            // The property cache of the current model resolves property-type selections to their
            // property and value numbers.
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
            for (DynamicObject dyObj : returnData) {
                String name = dyObj.getString("name");
                String number = dyObj.getString("number");
                String range = dyObj.getString("scope");
                Long viewId = dyObj.getLong("viewid");
                MemberCondition memberCondition = new MemberCondition(number, name, "", range);
                memberCondition.setViewId(IDUtils.toString(viewId));
                memberCondition.setId(IDUtils.toString(dyObj.getString("id")));
                String typeString = dyObj.getString("type");
                // Property-type rows are flagged, and their long number is built as
                // "propertyNumber!valueNumber"; for example, property "P1" with value "V1" gives
                // "P1!V1".
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                    memberCondition.setProp(true);
                    CustomPropertyValue customPropertyValue =
                            propCache.getPropertyValue(Long.valueOf(dyObj.getLong("mid")));
                    memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                }
                conditions.add(memberCondition);
                sb.append(memberCondition).append(",");
            }
            // Drops the trailing comma; the guard keeps an empty selection from shortening an
            // empty buffer, giving "" for both fields' text.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            String memberShow = sb.toString();
            this.getModel().setValue("memexerange", memberShow);
            this.getModel().setValue("memexerangejson", JSON.toJSONString(conditions));
        }
    }

    /**
     * The dialog returns the id of the saved execution range, which is stored on the focused
     * rule-case row; a null return means nothing was saved.
     */
    private void saveCaseRangeCloseBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            EntryGrid entry = this.getControl(RULE_CASE_ENTRY);
            int rowIndex = entry.getEntryState().getFocusRow();
            this.getModel().setValue("caserange", IDUtils.toLong(returnData), rowIndex);
        }
    }

    /**
     * Applies the rule case picked in the single-select lookup: it reloads number, name and
     * allowdisable from eb_ruleexeccase and rebuilds the rule-range rows for it.
     */
    public void ruleCaseCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        java.util.List<Long> caseIdList = returnData.stream().map((e) -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(caseIdList)) {
            // queryOne with an "in" filter; the lookup is single-select, so the list holds one id.
            DynamicObject ruleCase = QueryServiceHelper.queryOne("eb_ruleexeccase", "id,number,name,allowdisable", new QFilter("id", "in", caseIdList).toArray());
            this.getModel().setValue("rulecase", ruleCase.getLong("id"));
            this.getModel().setValue("rulecasenum", ruleCase.getString("number"));
            this.getModel().setValue("rulecasename", ruleCase.getString("name"));
            this.getModel().setValue("allowdisable", ruleCase.getBoolean("allowdisable"));
            this.showRuleCaseRange();
        }
    }

    /**
     * Rebuilds the rule-range entry for the focused rule-case row: one row per business-model
     * dimension, with the mandatory five first and Account and Metric left out. Saved members come
     * from the row's execution range, and per-dimension scope types from its rangecondition JSON.
     * The entry is always cleared first, so a row without a rule case leaves it empty.
     */
    public void showRuleCaseRange() {
        this.getModel().deleteEntryData("rulerangeentry");
        EntryGrid entry = this.getControl(RULE_CASE_ENTRY);
        int rowIndex = entry.getEntryState().getFocusRow();
        DynamicObject ruleCase = (DynamicObject)this.getModel().getValue("rulecase", rowIndex);
        if (ruleCase == null) {
            return;
        } else {
            long datasetId = getDatasetId();
            IModelCacheHelper modelCache = getIModelCacheHelper();
            Long busModelId = modelCache.getBusModelByDataSet(datasetId);
            List<Dimension> dimensionListByBusModel = modelCache.getDimensionListByBusModel(busModelId);
            // Collectors.toMap throws IllegalStateException if two dimensions share a number.
            Map<String, Dimension> dimMap = dimensionListByBusModel.stream().collect(Collectors.toMap(Dimension::getNumber, e -> e));
            Set<String> notSelDimSet = Sets.newHashSet(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber());
            List<String> firstSelDims = Lists.newArrayList(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
                    SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());
            List<Dimension> sortDims = new ArrayList<>(10);
            // Mandatory dimensions keep this fixed order and are expected in the business model's
            // dimension list. The others follow in business-model order; for example, Account,
            // Entity, Version, Currency, DataType, BudgetPeriod, Metric, Product give DataType,
            // Version, BudgetPeriod, Entity, Currency, Product.
            firstSelDims.forEach(x -> sortDims.add(dimMap.get(x)));
            dimensionListByBusModel.forEach(d -> {
                if (!notSelDimSet.contains(d.getNumber()) && !firstSelDims.contains(d.getNumber())) {
                    sortDims.add(dimMap.get(d.getNumber()));
                }
            });
            // The entry was just cleared, so the new rows occupy indexes 0 to n-1 and line up with
            // sortDims in the loop below.
            this.getModel().batchCreateNewEntryRow(RULE_RANGE_ENTRY, sortDims.size());
            Map<String, List<MemberCondition>> memberListMap = new HashMap<>(16);
            // The saved range's execrange field holds a JSON map from dimension number to its
            // member conditions, the same shape built in showSaveExecRangeForm.
            DynamicObject ruleCaseRange = (DynamicObject)this.getModel().getValue("caserange", rowIndex);
            if (ruleCaseRange != null) {
                QFilter qFilter = new QFilter("id", "in", ruleCaseRange.getLong("id"));
                DynamicObject ruleCaseSelRange = QueryServiceHelper.queryOne("eb_rulecaseexecrange", "execrange", qFilter.toArray());
                String execrange = ruleCaseSelRange.getString("execrange");
                memberListMap =  JSON.parseObject(execrange,
                        new com.alibaba.fastjson.TypeReference<Map<String, List<MemberCondition>>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
            }
            Map<String, String> rangecondition = new HashMap<>(16);
            // rangecondition maps a dimension number to its scope type; only CONDITION entries are
            // written by ruleScopeTypeChanged.
            String rangeconditionJson = (String)this.getModel().getValue("rangecondition", rowIndex);
            if (StringUtils.isNotEmpty(rangeconditionJson)) {
                rangecondition = JSON.parseObject(rangeconditionJson,
                        new com.alibaba.fastjson.TypeReference<Map<String, String>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
            }

            Set<String> mustSet = Sets.newHashSet(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
                    SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());

            for (int i = 0; i < sortDims.size(); ++i) {
                Dimension dimension = sortDims.get(i);
                DynamicObject row = (DynamicObject)this.getModel().getEntryRowEntity("rulerangeentry", i);
                String dimNumber = dimension.getNumber();
                row.set("rulerangedimnum", dimNumber);
                // Mandatory dimensions get a "(required)" suffix through a resource format,
                // matching the dimensions checked in showSaveExecRangeForm.
                if (mustSet.contains(dimNumber)) {
                    row.set("rulerangedimname", ResManager.loadResFormat("%1（必填）", "RuleCase_15", "epm-eb-formplugin", new Object[]{dimension.getName()}));
                } else {
                    row.set("rulerangedimname", dimension.getName());
                }
                List<MemberCondition> memberConditions = memberListMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(memberConditions)) {
                    StringBuilder sb = new StringBuilder();

                    for (MemberCondition memberCondition : memberConditions) {
                        sb.append(memberCondition).append(",");
                    }

                    // The list is non-empty here, so the buffer ends with a comma that can always
                    // be removed.
                    sb.setLength(sb.length() - 1);
                    row.set("memexerange", sb.toString());
                    row.set("memexerangejson", JSON.toJSONString(memberConditions));
                }

                String rulescopetype = rangecondition.get(dimNumber);
                if (StringUtils.isNotEmpty(rulescopetype)) {
                    row.set("rulescopetype", rulescopetype);
                    // A CONDITION scope type overrides saved members: the row keeps the scope type
                    // and its member text and JSON are blanked.
                    if (DataIntegrationGetValType.CONDITION.getVal().equals(rulescopetype)) {
                        row.set("memexerange", null);
                        row.set("memexerangejson", null);
                    }
                }
            }
            this.getView().updateView(RULE_RANGE_ENTRY);
        }
    }


    /**
     * 集成方案基本信息弹窗回调
     *
     * @param event
     */
    protected void baseInfoCloseCallBack(ClosedCallBackEvent event) {
        // A null return means the dialog was cancelled; only an IntegrationSchemeBaseInfo result
        // is applied, and it updates only number, name and status.
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        if (returnData instanceof IntegrationSchemeBaseInfo) {
            IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo) returnData;
            this.getModel().setValue("number", baseInfo.getNumber());
            this.getModel().setValue("name", baseInfo.getName());
            this.getModel().setValue("status", baseInfo.getStatus());
        }
    }

    /**
     * Converts the rows returned by the integration-range member F7 into MemberConditions for the
     * current range row. It stores list text in rangememrange and JSON, via SerializationUtils, in
     * rangememrangejson.
     */
    private void interRangeMemRangeSelectCloseBack(ClosedCallBackEvent event) {
        if (event.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) event.getReturnData();
            List<MemberCondition> conditions = new ArrayList<>(10);
            String dimNum = (String) this.getModel().getValue("rangedimnum");
            Long modelId = getModelId();
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
            for (DynamicObject returnDatum : returnData) {
                Long id = returnDatum.getLong("mid");
                int scope = returnDatum.getInt("scope");
                String name = returnDatum.getString("name");
                String number = returnDatum.getString("number");
                String viewId = returnDatum.getString("viewid");
                // A row counts as a property selection when its propid is not empty; its name is
                // then prefixed with the property name, so property "Region" and value "East" show
                // as "Region.East".
                boolean isProp = !IDUtils.isEmptyObj(returnDatum.get("propid"));
                if (isProp) {
                    CustomPropertyValue propertyValue = propCache.getPropertyValue(dimNum, id);
                    if (propertyValue != null && propertyValue.getProp() != null) {
                        name = propertyValue.getProp().getName() + "." + name;
                    }
                }
                // The scope number is kept as text, and the range is shown only for member
                // selections, not for property ones.
                MemberCondition memberCondition = new MemberCondition(id, number, name, "", String.valueOf(scope));
                memberCondition.setProp(isProp);
                memberCondition.setShowRange(!isProp);
                memberCondition.setViewId(viewId);
                conditions.add(memberCondition);
            }
            // 处理范围
            this.getModel().setValue("rangememrange", conditions.toString());
            this.getModel().setValue("rangememrangejson", SerializationUtils.toJsonString(conditions));
        }
    }


    /**
     * 检查集成范围数据
     */
    protected void checkInterRangeInfo() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNum = object.getString("rangedimnum");
                String way = object.getString("rangegetvalway");
                String memRange = object.getString("rangememrangejson");
                if (DataIntegrationGetValType.SCHEME.getVal().equals(way)) {
                    if (StringUtils.isEmpty(memRange)) {
                        throw new KDBizException(ResManager.loadKDString("集成范围分录信息存在按采集方案取值的维度未指定成员范围。", "DataIntegrationBasePlugin_4", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!View.NoViewDimNums.contains(dimNum)) {
                        List<MemberCondition> members = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRange, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
                        // The first condition's view stands for the whole row, since the F7 opens
                        // all members of a range in one view.
                        interRangeMemberViewMap.put(dimNum, IDUtils.toLong(members.get(0).getViewId()));
                    }
                }
            }
        }
    }

    /**
     * Each rule-case row that has a rule case must also have a saved execution range; rows without
     * a rule case pass, and the first failing row's case name is reported.
     */
    protected void checkRuleCaseInfo() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RULE_CASE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject row : entryEntity) {
                DynamicObject rulecase = row.getDynamicObject("rulecase");
                DynamicObject caserange = row.getDynamicObject("caserange");
                if (rulecase != null && caserange == null) {
                    String caseName = row.getString("rulecasename");
                    throw new KDBizException(ResManager.loadResFormat("规则执行方案【%1】未选择或者保存执行范围，请检查。", "GLDataIntegrationPlugin_29", "epm-eb-formplugin", new Object[]{caseName}));
                }
            }
        }
    }

    /**
     * 基础数据映射，保存的时候通过集成范围与维度成员映射关系表中的记录，确认属于一个视图。
     */
    protected void checkDimView() {
        if (dimToDimMappingIdMap.isEmpty()) {
            return;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        // Business model view group: dimension number to the views allowed for it.
        Map<String, List<Long>> viewGroupViewsMap = cacheHelper.getViewGroupViewsByBusModel(getBizModelId());
        Map<String, Set<Long>> dimMappingViewMap = DataIntegrationQueryService.getInstance().getDimMappingView(dimToDimMappingIdMap, cacheHelper);
        for (Map.Entry<String, Set<Long>> entry : dimMappingViewMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<Long> viewIds = entry.getValue();
            // Dimensions whose mapping records carry no view are not checked.
            if (CollectionUtils.isEmpty(viewIds)) {
                continue;
            }
            String dimName = cacheHelper.getDimension(dimNumber).getName();
            if (viewIds.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("维度“%1”的选择的维度成员映射的视图不一致，请检查。", "GLDataIntegrationPlugin_25", "epm-eb-formplugin", new Object[]{dimName}));
            }
            Long viewId = viewIds.iterator().next();
            // 需要和集成范围分录一致
            if (viewGroupViewsMap.get(dimNumber) != null && viewGroupViewsMap.get(dimNumber).contains(viewId)) {
                if (interRangeMemberViewMap.containsKey(dimNumber) && !IDUtils.equals(interRangeMemberViewMap.get(dimNumber), viewId)) {
                    throw new KDBizException(ResManager.loadResFormat("维度“%1”的选择的维度成员映射与集成范围所选成员的视图不一致，请检查。", "GLDataIntegrationPlugin_26", "epm-eb-formplugin", new Object[]{dimName}));
                }
            } else {
                throw new KDBizException(ResManager.loadResFormat("维度“%1”的选择的维度成员映射的视图不在当前方案业务模型的视图组内，请检查。", "GLDataIntegrationPlugin_24", "epm-eb-formplugin", new Object[]{dimName}));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if ("rangememrange".equals(sourceKey)) {
            // 集成范围成员选择
            interRangeMemRangeSelect();
        } else if ("rulecasenum".equals(sourceKey)) {
            ruleCaseSelect();
        } else if ("memexerange".equals(sourceKey)) {
            caseRangeMemberSelect();
        }
    }

    /**
     * Opens a single-select lookup of rule execution cases of the current model, newest first; the
     * result comes back as "select_rulecase" and only a row collection is handled.
     */
    protected void ruleCaseSelect() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_ruleexeccase");
        showParameter.setMultiSelect(false);
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(AbstractDataIntegrationPlugin.this, "select_rulecase"));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("950");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "createdate desc"));
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("请选择规则执行方案。", "ExecuteRuleCasePlugin_25", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the member-range F7 for the current rule-range row's dimension. The business model's
     * view for the dimension is the default, replaced by the view of the first already chosen
     * condition, and existing conditions are passed in as the preselection. View switching is
     * always enabled here.
     */
    protected void caseRangeMemberSelect() {
        String dimNum = (String) getModel().getValue("rulerangedimnum");
        String memRangeJson = (String) getModel().getValue("memexerangejson");// 成员范围
        // 获取业务模型
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        // The map lookup returns null when the business model has no view for this dimension.
        Long viewId = modelCache.getViewsByBusModelIncludeBase(bizModelId).get(dimNum); // 维度视图
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, "caseRangeMemberSelectCloseBack"));
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDatasetId());
        param.setOpenProperty(true);
        // Permission parameters depend on the model id and on whether this is an input scheme.
        EASDataIntegrationUtil.setF7PermParam(param, modelCache.getModelobj().getId(), isInput());
        if (StringUtils.isNotEmpty(memRangeJson)) {
            List<MemberCondition> memberConditions = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                String viewId1 = memberConditions.get(0).getViewId();
                viewId = IDUtils.toLong(viewId1);
            }
            param.setCon_list(memberConditions);
        }
        param.setEnableView(true);
        CustomF7utils.openCustomF7Range(getModelId(), dimNum, viewId, getView(), param);
    }

    /**
     * 集成范围成员选择
     */
    protected void interRangeMemRangeSelect() {
        String getValWay = (String) getModel().getValue("rangegetvalway");
        if (DataIntegrationGetValType.CONDITION.getVal().equals(getValWay)) {
            return;
        }
        String dimNum = (String) getModel().getValue("rangedimnum");
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        Long dimView = getDimMappingEntryView(dimNum);
        String memRangeJson = (String) getModel().getValue("rangememrangejson");// 成员范围
        // 获取业务模型
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Long viewId = modelCache.getViewsByBusModelIncludeBase(bizModelId).get(dimNum); // 维度视图
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, "interRangeMemRangeSelectCloseBack"));
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDatasetId());
        // View switching is allowed only when no mapping-entry view pins the dimension.
        param.setEnableView(IDUtils.isNull(dimView));
        param.setOpenProperty(true);
        EASDataIntegrationUtil.setF7PermParam(param, modelCache.getModelobj().getId(), isInput());
        if (StringUtils.isNotEmpty(memRangeJson)) {
            List<MemberCondition> memberConditions = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                String viewId1 = memberConditions.get(0).getViewId();
                viewId = IDUtils.toLong(viewId1);
            }
            param.setCon_list(memberConditions);
        }
        // The pinned mapping view takes precedence; otherwise the default or stored-condition view
        // is used.
        CustomF7utils.openCustomF7Range(getModelId(), dimNum, IDUtils.isNull(dimView) ? viewId : dimView, getView(), param);
    }

    /**
     * f7点击前
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propKey = event.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        if (DATASET_KEY.equals(propKey)) { // 如果是选择数据集，限制数据集
            // 对于业务模型的限制
            QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("businessmodel",
                "=", this.getBizModelId());
            filterParameter.getQFilters().add(qFilter);
        } else if (getDimMappingFieldKey().equals(propKey)) { // 维度成员单据
            dimMemMappingBeforeF7(event);
        }
    }


    /**
     * 维度成员选择
     *
     * @param event
     */
    protected void dimMemMappingBeforeF7(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        BasedataEdit dimMappingControl = (BasedataEdit) getControl(getDimMappingFieldKey());
        if (dimMappingControl == null) {
            return;
        }
        QFilter dimMappingFilter = getDimMappingFilter();
        if (dimMappingFilter == null) {
            event.setCancel(true);
            return;
        }
        List<QFilter> qFilters = dimMappingControl.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(16);
        }
        qFilters.add(dimMappingFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
    }

    /**
     * Property dispatch. A data-set change re-caches that data set's dimension numbers, which
     * checkDataSetDimDeleted compares on save; a rule-type change uses the first change's new
     * value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("rangegetvalway".equals(propName)) {
            getValWayChanged();
        } else if ("rangememrange".equals(propName)) {
            interRangeMemberScopeChange();
        } else if ("memexerange".equals(propName)) {
            rulecaseRangeMemberScopeChange();
        } else if (DATASET_KEY.equals(propName)) {
            getOrCacheDataSetDimNums(getDatasetId());
        } else if ("rulescopetype".equals(propName)) {
            ruleScopeTypeChanged();
        }else if (EXE_RULETYPE_KEY.equals(propName)) {
            String newRuleType = (String) e.getChangeSet()[0].getNewValue();
            this.setRuleTypeVisible(newRuleType);
        }
    }

    /**
     * Clearing the display text also clears its JSON, so an emptied range is not saved; non-empty
     * text leaves the JSON unchanged.
     */
    protected void interRangeMemberScopeChange() {
        String value = (String) this.getModel().getValue("rangememrange");
        if (StringUtils.isEmpty(value)) {
            this.getModel().setValue("rangememrangejson", null);
        }
    }

    /**
     * Same rule for the rule-range member text and its JSON.
     */
    protected void rulecaseRangeMemberScopeChange() {
        String value = (String) this.getModel().getValue("memexerange");
        if (StringUtils.isEmpty(value)) {
            this.getModel().setValue("memexerangejson", null);
        }
    }

    /**
     * Switching the focused row to CONDITION shows the execution-time placeholder text and drops
     * the JSON; any other way blanks the text. The writes sit between beginInit and endInit, and
     * the grid is then refreshed with updateView.
     */
    protected void getValWayChanged() {
        EntryGrid entryGrid = this.getControl(INTER_RANGE_ENTRY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        Object value = this.getModel().getValue("rangegetvalway", focusRow);
        this.getModel().beginInit();
        if (DataIntegrationGetValType.CONDITION.getVal().equals(value)) {
            this.getModel().setValue("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin", new Object[0]), focusRow);
            this.getModel().setValue("rangememrangejson", null);
        } else {
            this.getModel().setValue("rangememrange", null, focusRow);
        }
        this.getModel().endInit();
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    /**
     * The rule panel is shown only for input schemes with rule type "2"; every other case hides it
     * and clears both rule entries, discarding their rows.
     */
    private void setRuleTypeVisible(String ruleType){
        DataIntegrationType integrationType = this.getDataIntegrationType();
        if (integrationType == DataIntegrationType.INPUT && "2".equals(ruleType)) {
            this.getView().setVisible(Boolean.TRUE, "flexrule");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexrule");
            this.getModel().deleteEntryData(RULE_CASE_ENTRY);
            this.getModel().deleteEntryData("rulerangeentry");
        }
    }

    /**
     * Reacts to a scope-type change on the focused rule-range row and needs a focused rule-case
     * row (-1 means none). CONDITION blanks that row's members; any other type reloads the
     * dimension's members from the saved execution range. The rule-case row's rangecondition map
     * is then updated; for example, setting Version to CONDITION adds the key Version, and
     * switching back removes it.
     */
    protected void ruleScopeTypeChanged() {
        EntryGrid caseEntryGrid = this.getControl(RULE_CASE_ENTRY);
        int rowIndex = caseEntryGrid.getEntryState().getFocusRow();
        if (rowIndex == -1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择规则执行方案。", "ExecuteRuleCasePlugin_25", "epm-eb-formplugin", new Object[0]));
            return;
        }

        EntryGrid rangeEntryGrid = this.getControl(RULE_RANGE_ENTRY);
        int focusRow = rangeEntryGrid.getEntryState().getFocusRow();
        Object value = this.getModel().getValue("rulescopetype", focusRow);
        if (DataIntegrationGetValType.CONDITION.getVal().equals(value)) {
            this.getModel().setValue("memexerange", null, focusRow);
            this.getModel().setValue("memexerangejson", null, focusRow);
        } else {
            Map<String, List<MemberCondition>> memberListMap = new HashMap<>(16);
            DynamicObject ruleCaseRange = (DynamicObject)this.getModel().getValue("caserange", rowIndex);
            if (ruleCaseRange != null) {
                QFilter qFilter = new QFilter("id", "in", ruleCaseRange.getLong("id"));
                DynamicObject ruleCaseSelRange = QueryServiceHelper.queryOne("eb_rulecaseexecrange", "execrange", qFilter.toArray());
                String execrange = ruleCaseSelRange.getString("execrange");
                // Reads the same dimension-to-conditions map as showRuleCaseRange, here through
                // JsonUtils instead of fastjson.
                memberListMap = JsonUtils.readValue(execrange, new TypeReference<Map<String, List<MemberCondition>>>() {});
            }
            String dimNumber = (String)this.getModel().getValue("rulerangedimnum", focusRow);
            if (StringUtils.isNotEmpty(dimNumber)) {
                List<MemberCondition> memberConditions = memberListMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(memberConditions)) {
                    StringBuilder sb = new StringBuilder();

                    for (MemberCondition memberCondition : memberConditions) {
                        sb.append(memberCondition).append(",");
                    }

                    // The list is non-empty, so the trailing comma is always there to remove.
                    sb.setLength(sb.length() - 1);
                    this.getModel().setValue("memexerange", sb.toString(), focusRow);
                    this.getModel().setValue("memexerangejson", JSON.toJSONString(memberConditions), focusRow);
                }
            }
        }
        Map<String, String> rangecondition = new HashMap<>(16);
        String rangeconditionJson = (String)this.getModel().getValue("rangecondition", rowIndex);
        if (StringUtils.isNotEmpty(rangeconditionJson)) {
            rangecondition = JSON.parseObject(rangeconditionJson,
                    new com.alibaba.fastjson.TypeReference<Map<String, String>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
        }
        String rulerangedimnum = (String)this.getModel().getValue("rulerangedimnum", focusRow);
        // Only CONDITION entries are kept in the map; the JSON is written back to the rule-case
        // row whichever branch runs.
        if (DataIntegrationGetValType.CONDITION.getVal().equals(value)) {
            rangecondition.put(rulerangedimnum, DataIntegrationGetValType.CONDITION.getVal());
        } else {
            rangecondition.remove(rulerangedimnum);
        }
        this.getModel().setValue("rangecondition", JSON.toJSONString(rangecondition), rowIndex);
    }

    /**
     * 处理行变化
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (INTER_RANGE_ENTRY.equals(entryKey)) {
            interRangeEntryBindData();
        }
    }

    /**
     * 集成范围维度分录获取值维度方式列表变化时，处理一下成员范围列的锁定状态
     */
    protected void interRangeEntryBindData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int row = 0;
            for (DynamicObject object : entryEntity) {
                String way = object.getString("rangegetvalway");
                this.getView().setEnable(DataIntegrationGetValType.SCHEME.getVal().equals(way), row++, "rangememrange");
            }
        }
    }

    /**
     * Input schemes only: applies rule-type visibility, and for rule type "2" reloads each case's
     * number, name and allowdisable with one batch query. Rows whose case is not found keep their
     * current values.
     */
    protected void RuleCaseEntryBindData() {
        DataIntegrationType integrationType = this.getDataIntegrationType();
        if (integrationType == DataIntegrationType.INPUT) {
            String exeruletype = this.getModel().getDataEntity().getString("exeruletype");
            this.setRuleTypeVisible(exeruletype);
            // 刷新分录，显示执行规则方案编号和名称
            if ("2".equals(exeruletype)) {

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RULE_CASE_ENTRY);
                if (CollectionUtils.isNotEmpty(entryEntity)) {
                    // Collecting into a set merges rows that point to the same case, so each id is
                    // queried once.
                    Set<Long> caseIds = entryEntity.stream().map((x) -> x.getLong("rulecase.id")).collect(Collectors.toSet());
                    DynamicObjectCollection ruleCaseList = QueryServiceHelper.query("eb_ruleexeccase",
                            "id,number,name,allowdisable", new QFilter("id", "in", caseIds).toArray());
                    Map<Long, DynamicObject> ruleCaseMap = ruleCaseList.stream().collect(Collectors.toMap(x -> x.getLong("id"),
                            x -> x));
                    for (int i = 0; i < entryEntity.size(); ++i) {
                        DynamicObject row = (DynamicObject) entryEntity.get(i);
                        long ruleCaseId = row.getLong("rulecase.id");
                        DynamicObject ruleCase = (DynamicObject) ruleCaseMap.get(ruleCaseId);
                        if (ruleCase != null) {
                            this.getModel().setValue("rulecasenum", ruleCase.getString("number"), i);
                            this.getModel().setValue("rulecasename", ruleCase.getString("name"), i);
                            this.getModel().setValue("allowdisable", ruleCase.getBoolean("allowdisable"), i);
                        }
                    }
                }
            }
        }
    }

    /** 更新集成范围分录数据
     * @param dataSetChanged 数据集是否变更
     */
    protected void updateIntegrationRangeEntry(boolean dataSetChanged) {
        List<Dimension> dimensions = getIntegrationRangeDimensions();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        Map<String, DynamicObject> previousData = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            // 根据维度编码处理一下上次集成的维度集成方式分录
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("rangedimnum");
                // Rows without a dimension number cannot be matched and are not carried over;
                // dimensions no longer returned are dropped.
                if (StringUtils.isEmpty(dimNumber)) {
                    continue;
                }
                previousData.put(dimNumber, object);
            }
        }
        // Old rows are removed before init mode starts, and the view is refreshed once after
        // endInit.
        this.getModel().deleteEntryData(INTER_RANGE_ENTRY);
        this.getModel().beginInit();
        if (CollectionUtils.isNotEmpty(dimensions)) {
            // The returned indexes map the i-th dimension to its new row.
            int[] index = this.getModel().batchCreateNewEntryRow(INTER_RANGE_ENTRY, dimensions.size());
            int i = 0;
            for (Dimension dimension : dimensions) {
                String dimNumber = dimension.getNumber();
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(INTER_RANGE_ENTRY, index[i++]);
                rowEntity.set("rangedimid", dimension.getId());
                rowEntity.set("rangedimnum", dimNumber);
                rowEntity.set("rangedimname", dimension.getName());
                // 如果是科目维度，切换数据集的时候列表中的数据要相应刷新
                boolean isDataSetChangedAccountDim = dataSetChanged && "Account".equals(dimNumber);
                DynamicObject object = previousData.get(dimNumber);
                // These rows get only the placeholder text; no way or JSON is copied.
                if (object == null || isDataSetChangedAccountDim) { // 上次不包含当前维度，显示执行时选择
                    rowEntity.set("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                String way = object.getString("rangegetvalway");
                rowEntity.set("rangegetvalway", way);
                // A prior CONDITION row keeps its way and gets the placeholder instead of member
                // text.
                if (DataIntegrationGetValType.CONDITION.getVal().equals(way)) {
                    rowEntity.set("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                String memRangeJson = object.getString("rangememrangejson");
                // Display text is rebuilt from the JSON, and the JSON is copied as it stood, even
                // when empty.
                if (StringUtils.isNotEmpty(memRangeJson)) {
                    List<MemberCondition> members = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
                    rowEntity.set("rangememrange", members.toString());
                }
                rowEntity.set("rangememrangejson", memRangeJson);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    /**
     * 方案基础分录视图变化时，判断集成范围存在按方案取值的维度信息的维度视图和当前维度视图是否相同，以此判断是否要清除集成范围的维度信息
     *
     * @param dimNum
     * @param viewId
     */
    protected void clearIntegrationRangeEntryWhenViewChange(String dimNum, Long viewId) {
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        DynamicObject dynamicObject = null;
        for (DynamicObject object : entryEntity) {
            if (dimNum.equals(object.getString("rangedimnum"))) {
                dynamicObject = object;
                break;
            }
        }
        if (dynamicObject != null) {
            String way = dynamicObject.getString("rangegetvalway");
            if (DataIntegrationGetValType.CONDITION.getVal().equals(way)) {
                return;
            }
            String memRangeJson = dynamicObject.getString("rangememrangejson");
            if (StringUtils.isNotEmpty(memRangeJson)) {
                List<MemberCondition> members = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
                if (CollectionUtils.isNotEmpty(members)) {
                    String viewId1 = members.get(0).getViewId();
                    if (!IDUtils.toLong(viewId1).equals(viewId)) {
                        dynamicObject.set("rangememrangejson", null);
                        dynamicObject.set("rangememrange", null);
                    }
                }
            }
        }
        // The grid is refreshed whenever a range entry exists, even if no row changed.
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 在关闭事件不进行弹窗确认
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 前台保存操作
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            if ("save".equals(operation)) {
                try {
                    beforeDoSave();
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                    args.setCancel(true);
                    log.error(CommonServiceHelper.getStackTraceStr(e));
                }
            }
        }
    }

    /**
     * Checks shared by input and output schemes; the data-set check runs before the number and
     * name checks.
     */
    protected void beforeDoSave() {
        // 采集方案和输出方案都需要验证的信息
        checkDataSetDimDeleted();
        checkNumberName();
    }

    /**
     * 检查数据集的维度是否变更了，维度删除了
     */
    protected void checkDataSetDimDeleted() {
        long datasetId = getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        // A null argument reads the cache instead of writing it.
        Set<String> cacheDataSetDimNums = getOrCacheDataSetDimNums(null);
        if (CollectionUtils.isEmpty(cacheDataSetDimNums)) {
            return;
        }
        Map<String, Dimension> dimensionMap = getIModelCacheHelper().getDimensionMap(Long.valueOf(datasetId));
        for (String cacheDataSetDimNum : cacheDataSetDimNums) {
            if (!dimensionMap.containsKey(cacheDataSetDimNum)) {
                throw new KDBizException(ResManager.loadResFormat("维度“%1”在数据集中不存在，请重新选择数据集刷新界面或退出后重进。", "DataIntegrationBasePlugin_9",
                        "epm-eb-formplugin", new Object[]{cacheDataSetDimNum}));
            }
        }
    }

    /**
     * 获取并且缓存数据集的维度集合，或根据缓存的数据集维度集合进行后续验证检查
     *
     * @param dataSetId
     *
     * @return
     */
    protected Set<String> getOrCacheDataSetDimNums(Long dataSetId) {
        if (dataSetId != null) {
            // 缓存新的数据集的维度集合
            if (IDUtils.isEmptyLong(dataSetId)) { // 未选择数据集，放入空集合
                getPageCache().put("dataSetDimNumsCache", SerializationUtils.serializeToBase64(new HashSet<>(0)));
            } else {
                Set<String> dataSetDimNums = new HashSet<>(getIModelCacheHelper().getDimensionMap(dataSetId).keySet());
                getPageCache().put("dataSetDimNumsCache", SerializationUtils.serializeToBase64(dataSetDimNums));
            }
        } else {
            String dataSetDimNumsCache = getPageCache().get("dataSetDimNumsCache");
            if (StringUtils.isNotEmpty(dataSetDimNumsCache)) {
                return (Set<String>) SerializationUtils.deSerializeFromBase64(dataSetDimNumsCache);
            }
        }
        // Also returned when reading finds no cache entry.
        return new HashSet<>(0);
    }


    /**
     * Validates the number against the number rule, then its uniqueness among eb_integration
     * records of the same model, then that the name has a non-blank value in the current locale.
     */
    protected void checkNumberName() {
        String number = (String) this.getModel().getValue("number");
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(checkNumber)) {
            throw new KDBizException(checkNumber);
        }
        Long id = (Long) this.getModel().getValue("id");
        QFilter qf = new QFilter("number", "=", number);
        qf.and(new QFilter("modelid.id", "=", this.getModelId()));
        // A new record has no positive id, so nothing is excluded; a saved record excludes itself
        // from the duplicate check.
        if (id != null && id > 0) {
            qf.and(new QFilter("id", "!=", id));
        }
        boolean exists = QueryServiceHelper.exists("eb_integration", qf.toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("存在相同编码。", "DataIntegrationBasePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        if (name == null || org.apache.commons.lang3.StringUtils.isBlank(name.getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "DataIntegrationBasePlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 获取MDS基础资料中某个属性的值
     *
     * @param f7Key
     * @param propName
     * @param <T>
     * @return
     */
    protected <T> T getPropValueOfF7Obj(String f7Key, String propName) {
        DynamicObject f7Obj = (DynamicObject) this.getModel().getValue(f7Key);
        if (f7Obj == null) {
            throw new KDBizException("value of " + f7Key + " is null。");
        }
        Object val = f7Obj.get(propName);
        return (T) val;
    }


    /***
     * 获取当前模型id
     */
    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        } else {
            return 0L;
        }
    }
    /**
     * Exposes the business-model field key.
     */
    public String getBizModelKey() {
        return BIZMODEL_KEY;
    }

    /*** 获取业务模型id
     */
    public Long getBizModelId() {
        DynamicObject object = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    // 获取选择的数据集
    protected long getDatasetId() {
        DynamicObject datasetObj = (DynamicObject)this.getModel().getValue(DATASET_KEY);
        if (datasetObj != null) {
            return datasetObj.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * Dimensions listed in the integration-range entry, rebuilt by updateIntegrationRangeEntry.
     */
    abstract List<Dimension> getIntegrationRangeDimensions();

    /**
     * INPUT here turns on rule cases, scheme type and the rule panel throughout this class.
     */
    abstract DataIntegrationType getDataIntegrationType();

    /**
     * Filter for the dimension-mapping F7; returning null cancels the F7.
     */
    abstract QFilter getDimMappingFilter();

    /**
     * Field key of the dimension-mapping F7, registered in registerListener and matched in
     * beforeF7Select.
     */
    abstract String getDimMappingFieldKey();

    abstract String getDimMappingEntryKey();

    /**
     * View pinned for a dimension by the mapping entry; null lets interRangeMemRangeSelect use the
     * default view with view switching enabled.
     */
    abstract Long getDimMappingEntryView(String dimNum);

    abstract Long getpointTarEntryView(String dimNum);

    /**
     * Passed to the F7 permission setup, so input and output schemes get different permission
     * parameters.
     */
    protected boolean isInput() {
        return this.getDataIntegrationType() == DataIntegrationType.INPUT;
    }

}

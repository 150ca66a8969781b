/*
 * Drives a form that assigns member values to model variables, one entry row per dimension and
 * variable, holding the members' display names and a JSON list of the chosen members. The model id
 * and a type flag come from the caller's custom parameters, and type "1" narrows the dimension and
 * variable pickers to the budget period and group type "2". Picking variables can spread a
 * multi-selection over the following rows of the same dimension, and picking members writes names
 * and JSON back to the row. Saving takes a per-model cache lock in beforeDoOperation and validates
 * rows and rule scopes; afterDoOperation records variable references, drops rule caches, rebuilds
 * the graph and releases the lock. In view mode the confirm button instead returns the chosen
 * member numbers to the parent.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 业务规则变量设置
 */
public class BizRuleVariablePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    public static final String BD_DIMENSION = "dimension";
    public static final String BD_VARIABLE = "variablenumber";
    public static final String VARIABLE = "variable";
    public static final String DELETE_ENTITY = "btn_del";
    public static final String BTN_ADD = "btn_add";
    private final static String ENTRYENTITY = "entryentity";
    public static final String BTN_CONFIRM = "btn_confirm";
    /**
     * Prefix of the cache key that acts as a per-model save lock; the value stored under it is the
     * name of the user who is saving.
     */
    public static final String RULE_VARIABLE_KEY = "rule_variable_key_";

    /**
     * Basedata fields whose F7 pickers are routed through beforeF7Select for filtering.
     */
    private final static String[] controls = new String[]{BD_DIMENSION, BD_VARIABLE};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String control : controls) {
            BasedataEdit edit = (BasedataEdit) this.getControl(control);
            edit.addBeforeF7SelectListener(this);
        }
        // Clicking the variable field opens the member picker; the buttons delete rows, fill rows
        // with the budget period variable, and return member numbers.
        this.addClickListeners(VARIABLE, DELETE_ENTITY, BTN_ADD, BTN_ADD, BTN_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the caller's model and type into the data model, so later filters can read "type"
        // from the model.
        Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (model != null) {
            this.getModel().setValue("model", model);
        }
        String type = (String) PluginUtils.getCustomParams(this.getView(), "type");
        if (StringUtils.isNotEmpty(type)) {
            this.getModel().setValue("type", type);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // View status shows only the confirm button, which returns member numbers; every other
        // status shows the editing panel and the OK button.
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(false, "flexpanelap4", "btn_ok");
            this.getView().setVisible(true, "btn_confirm");
        } else {
            this.getView().setVisible(true, "flexpanelap4", "btn_ok");
            this.getView().setVisible(false, "btn_confirm");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object obj = e.getSource();
        if (obj instanceof BasedataEdit) {
            String key = ((BasedataEdit) obj).getKey();
            if (BD_DIMENSION.equals(key)) {
                dimensionSelect(e);
            } else if (BD_VARIABLE.equals(key)) {
                variableSelect(e);
            }
        }
    }

    /**
     * Limits the dimension picker to dimensions that have a variable dimension record in the
     * current model. With type "1" only the budget period dimension qualifies. Nothing is filtered
     * when no model was passed.
     */
    private void dimensionSelect(BeforeF7SelectEvent e) {
        Long modelId = (Long) PluginUtils.getCustomParams(getView(), "model");
        if (modelId != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("model.id", "=", modelId);
            Set<Long> dimensionIds = new HashSet<>(16);
            String selects = "id, dimension.id,dimension.number";
            DynamicObjectCollection variableDimension = QueryServiceHelper.query("eb_dimensionvariable", selects, new QFilter[]{qFilter});
            if (variableDimension != null) {
                for (DynamicObject variable : variableDimension) {
                    // Type is checked for each record; for type "1", records for BudgetPeriod and
                    // Entity would yield only the BudgetPeriod dimension id.
                    if ("1".equals(this.getModel().getValue("type"))) {
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(variable.getString("dimension.number"))) {
                            dimensionIds.add(variable.getLong("dimension.id"));
                        }
                    } else {
                        dimensionIds.add(variable.getLong("dimension.id"));
                    }
                }
            }
            filters.add(new QFilter("id", "in", dimensionIds));
            e.setFormShowParameter(showParameter);
        }
    }


    /**
     * Filters the variable picker to the model and to the dimension of the first selected row, and
     * cancels with a tip if that row has no dimension. The picker is multi-select, and its result
     * comes back through closedCallBack under "variableSelect".
     */
    private void variableSelect(BeforeF7SelectEvent e) {
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (modelId != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("model.id", "=", modelId);
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            // Only the first selected row counts, so a row must be selected before the picker
            // opens.
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION, rows[0]);
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BgTaskPackagePlugin_2", "epm-eb-formplugin"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            qFilter.and(new QFilter("dimension.id", "=", dimension.getLong("id")));
            if ("1".equals(this.getModel().getValue("type"))) {
                // Type "1" allows only variables of group type "2".
                qFilter.and(new QFilter("grouptype", "=", "2"));
            }
            Set<Long> variableIds = new HashSet<>(16);
            int maxSize = entryGrid.getEntryData().getEndIndex();
            for (int i = 0; i < maxSize; i++) {
                if (i != rows[0]) {
                    DynamicObject variable = (DynamicObject) this.getModel().getValue(BD_VARIABLE, i);
                    if (variable != null) {
                        variableIds.add(variable.getLong("id"));
                    }
                }
            }
            // Added for every type: group type other than "2", or the "@BaseY" variable. Combined
            // with the type "1" condition above, only the group type "2" variable numbered
            // "@BaseY" remains.
            qFilter.and(new QFilter("grouptype", "!=", "2").or("number", "=", "@BaseY"));
            filters.add(qFilter);
            showParameter.setCloseCallBack(new CloseCallBack(this, "variableSelect"));
            showParameter.setMultiSelect(true);
            e.setFormShowParameter(showParameter);
        }

    }

    /**
     * Handles both picker results for the first selected row; that row's dimension id is read
     * first and serves as the reference for both branches.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int row = entryGrid.getSelectRows()[0];
        long dimId = ((DynamicObject) this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
        int maxRow = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Member picker result: each selected member becomes an id/name/number map, and the loop
        // stops as soon as the row's dimension no longer matches dimId.
        if ("selectMember".equals(key)) {
            ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (memberInfo == null) {
                return;
            }
            List<Map<String, Object>> memberInfos = new ArrayList<>(memberInfo.size());
            for (ListSelectedRow memberDetails : memberInfo) {
                DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION, row);
                if (dim != null && Objects.equals(dim.getLong("id"), dimId)) {
                    Map<String, Object> memberInfoMap = new HashMap<>(16);
                    memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
                    memberInfoMap.put("name", memberDetails.getName());
                    memberInfoMap.put("number", memberDetails.getNumber());
                    memberInfos.add(memberInfoMap);
                } else {
                    break;
                }
            }
            if (!memberInfos.isEmpty()) {
                // Names are joined with commas for display, so members A and B give "A,B". The
                // JSON keeps ids for preselection and numbers for the confirm and overlap checks.
                String name = memberInfos.stream().map(x -> x.get("name").toString()).collect(Collectors.joining(","));
                this.getModel().setValue(VARIABLE, name, row);
                String memberJson = SerializationUtils.toJsonString(memberInfos);
                this.getModel().setValue("variablejson", memberJson, row++);
            }
        } else if ("variableSelect".equals(key)) {
            ListSelectedRowCollection varInfo = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (varInfo == null) {
                return;
            }
            Object firstVar = null;
            // Setting the dimension below can fire propertyChanged, which clears names and JSON on
            // the selected rows, so they are kept here and written back after the loop.
            Object memberName = this.getModel().getValue(VARIABLE, row);
            Object memberJson = this.getModel().getValue("variablejson", row);
            int index = row;
            for (ListSelectedRow detail : varInfo) {
                if (index >= maxRow) {
                    this.getModel().createNewEntryRow(ENTRYENTITY);
                } else {
                    DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION, index);
                    if (dim != null && !Objects.equals(dim.getLong("id"), dimId)) {
                        break;
                    }
                }
                this.getModel().setValue(BD_DIMENSION, dimId, index);
                if (firstVar == null) {
                    firstVar = detail.getPrimaryKeyValue();
                }
                this.getModel().setValue(BD_VARIABLE, detail.getPrimaryKeyValue(), index++);
            }
            // Restores the first chosen variable on the start row, together with its saved names
            // and JSON.
            this.getModel().setValue(BD_VARIABLE, firstVar, row);
            this.getModel().setValue(VARIABLE, memberName, row);
            this.getModel().setValue("variablejson", memberJson, row);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            // Runs the inherited permission check for the clicked control's key before any action.
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
        String key = ((Control) evt.getSource()).getKey();
        if (VARIABLE.equals(key)) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION);
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BgTaskPackagePlugin_2", "epm-eb-formplugin"));
                return;
            }
            showMemberSelect(dimension);
        } else if (DELETE_ENTITY.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            } else {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                Long dimId = 0L;
                Set<Long> varIds = new HashSet<>();
                // varIds keeps growing across rows, so each check covers every variable seen so
                // far. The first referenced one shows the confirm and ends the click, which leaves
                // the deletion to confirmCallBack.
                for (int row : rowNums) {
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(row);
                    Long varId = dynamicObject.getLong("variablenumber.id");
                    // New rows (id 0) and rows without a variable need no reference check.
                    if (varId != null && varId != 0L && dynamicObject.getLong("id") != 0L) {
                        varIds.add(varId);
                        String type = (String) this.getModel().getValue("type");
                        String msg = "";
                        dimId = dynamicObject.getLong("dimension.id");
                        if ("1".equals(type)) {
                            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), dimId, varIds, MemberQuoteResourceEnum.BizRule));
                            msg = ResManager.loadKDString("删除后，业务规则的变量将不再赋值，是否继续删除？", "BizRuleVariablePlugin_0", "epm-eb-formplugin");
                            // A reference counts only when its message names the business rule
                            // resource, not just when any reference exists.
                            if (quote.isHasQuote() && quote.getMsg().contains(MemberQuoteResourceEnum.BizRule.getName())) {
                                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_entity", this));
                                return;
                            }
                        } else {
                            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), dimId, varIds, MemberQuoteResourceEnum.Examine));
                            msg = ResManager.loadKDString("删除后，勾稽关系的变量将不再赋值，是否继续删除？", "BizRuleVariablePlugin_1", "epm-eb-formplugin");
                            if (quote.isHasQuote() && quote.getMsg().contains(MemberQuoteResourceEnum.Examine.getName())) {
                                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_entity", this));
                                return;
                            }
                        }
                    }
                }
                this.deleteRow();
            }
        } else if (BTN_ADD.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            } else {
                int[] rows = entryGrid.getSelectRows();
                QFilter qFilter = new QFilter("model.id", "=", modelId).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber());
                String selects = "id, dimension.id,dimension.number";
                DynamicObject variableDimension = QueryServiceHelper.queryOne("eb_dimensionvariable", selects, new QFilter[]{qFilter});
                if (variableDimension == null) {
                    return;
                }

                // Looks up the "@BaseY" period variable of that dimension in this model; if it is
                // absent, the rows keep only the dimension.
                QFilter qFilter1 = new QFilter("model", "=", modelId).and("number", "=", "@BaseY").and("dimension", "=", variableDimension.getLong("dimension.id"));
                DynamicObject periodVariable = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter[]{qFilter1});

                for (int row : rows) {
                    // Setting the dimension clears the variable and values of the selected rows
                    // through propertyChanged, so the dimension is set on every row first.
                    this.getModel().setValue("dimension", variableDimension.getString("dimension.id"), row);
                }
                for (int row : rows) {
                    // The "@BaseY" period variable, when found, is then
                    // put in. Names and JSON are cleared so a member must be chosen again.
                    if (periodVariable != null) {
                        this.getModel().setValue(BD_VARIABLE, periodVariable.getLong("id"), row);
                        this.getModel().setValue(VARIABLE, null, row);
                        this.getModel().setValue("variablejson", null, row);
                    }
                }
            }


        } else if (BTN_CONFIRM.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            }
            Set<String> variableSet = new HashSet<>(rowNums.length);
            for (int row : rowNums) {
                // Each selected row must already hold member JSON, because its text is parsed
                // directly.
                Object variablejson = this.getModel().getValue("variablejson", row);
                variableSet.addAll(JsonUtils.readValue(variablejson.toString(), new TypeReference<List<Map<String, Object>>>() {
                }).stream().map(x -> x.get("number").toString()).collect(Collectors.toSet()));
            }
            this.getView().returnDataToParent(variableSet);
            this.getView().close();
        }
    }

    /**
     * Opens the member picker for the row's dimension, with the variable's group type shaping it
     * and the members already in the row's JSON preselected. The result returns through
     * closedCallBack under "selectMember".
     */
    private void showMemberSelect(DynamicObject dimension) {
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        MemberF7Parameter f7Param = NewF7Utils.singleF7(
                modelId,
                NewF7Utils.getDimension(modelId, dimension.getString("number")),
                ListSelectedRow.class.getName()
        );
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BD_VARIABLE);
        // A variable must be chosen first, because its group type decides the picker's limits.
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择变量编码。", "BizRuleVariablePlugin_4", "epm-eb-formplugin"));
            return;
        }
        String grouptype = dynamicObject.getString("grouptype");

        List<QFilter> filters = new ArrayList<>(16);
        // Group type "2" variables hide the root and offer only members whose level is at most 2.
        if ("2".equals(grouptype)) {
            f7Param.setCanSelectRoot(Boolean.FALSE);
            filters.add(new QFilter("level", "<=", 2));
        }
        // For the budget period dimension, the budget period root cannot be picked.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))) {
            f7Param.setCanSelectBudgetPeriodRoot(Boolean.FALSE);
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String variablejson = (String) this.getModel().getValue("variablejson", rowIndex);
        Set<Long> ids = new HashSet<>(16);
        if (StringUtils.isNotEmpty(variablejson)) {
            List<Map<String, Object>> maps = JsonUtils.readValue(variablejson, new TypeReference<List<Map<String, Object>>>() {
            });
            // Ids come back from JSON as generic values, so they are parsed from their text form;
            // 123 becomes 123L.
            maps.stream().forEach(map -> ids.add(Long.parseLong(map.get("id").toString())));
        }
        if (!ids.isEmpty()) {
            f7Param.setSelectIds(ids);
        }
        f7Param.addCustomCommFilter(filters);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    /**
     * Changing the dimension clears variable, names and JSON on all selected rows, since they
     * belong to the old dimension. A change to the names field marks the page as changed, which
     * gates the overlap check before saving and the graph rebuild after it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (BD_DIMENSION.equals(propName)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            for (int row : rows) {
                this.getModel().setValue(BD_VARIABLE, null, row);
                this.getModel().setValue(VARIABLE, null, row);
                this.getModel().setValue("variablejson", null, row);
            }
        } else if (VARIABLE.equals(propName)) {
            this.getPageCache().put("datachange", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        if (result == null) {
            return;
        }
        if ("save".equals(e.getOperateKey())) {
            try {
                // A failed save returns here; the finally block still releases the lock.
                if (!result.isSuccess()) {
                    return;
                }
                List<Object> successPkIds = result.getSuccessPkIds();
                if (CollectionUtils.isEmpty(successPkIds)) {
                    // 保存失败更新缓存
                    Cache.get().remove(RULE_VARIABLE_KEY + getModelId());
                    return;
                }
                // Rule caches for the model are dropped so that later rule reads reload with the
                // new variable values.
                RuleService.getInstance().deleteRuleFromCacheByModel(this.getModelId());
                // The first saved primary key is the source of every reference built below.
                Long sourceId = (Long) successPkIds.get(0);
                DynamicObjectCollection varInfos = this.getModel().getEntryEntity(ENTRYENTITY);
                List<MemberQuoteDao> quotes  = new ArrayList<>(varInfos.size());
                varInfos.forEach(info -> {
                    Long varId = info.getLong("variablenumber.id");
                    String varNumber = info.getString("variablenumber.number");
                    long dimensionId = info.getLong("dimension.id");
                    if (IDUtils.isNotNull(varId)) {
                        // Each row with a variable yields one reference of member type VARIABLE
                        // under the rule-list resource; rows without a variable are skipped.
                        MemberQuoteDao quote = new MemberQuoteDao(this.getModelId(), 0L, dimensionId, varId, MemberQuoteResourceEnum.BizRuleList, sourceId);
                        quote.setMemberType(MemberTypeEnum.VARIABLE);
                        quotes.add(quote);
                    }
                });
                if (quotes.size() > 0) {
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
                }
                // 保存完更新知识图谱
                String dataChange = this.getPageCache().get("datachange");
                if (dataChange != null && dataChange.equals("true")) {
                    // The graph rebuild runs on a shared pool, so closing the form does not wait
                    // for it.
                    EpmThreadPools.CommPools.execute(() -> {
                        //构建知识图谱
                        RuleGraphService.getInstance().updateGraphByModel(this.getModelId());
                    });
                }
                // Clearing the flag keeps a later save without edits from repeating the overlap
                // check and the rebuild.
                this.getPageCache().remove("datachange");
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功","BizRuleVariablePlugin_5","epm-eb-formplugin"));
                // Pushes the parent's queued actions, including the notice above, before this form
                // closes.
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            } finally {
                // This removal runs for every "save" outcome, successful or not. Other operations
                // do not touch the lock.
                Cache.get().remove(RULE_VARIABLE_KEY + getModelId());
            }
        }
    }
    /**
     * Serialises saves per model through a cache key that holds the saving user's name, so a
     * second user gets an error naming the first. The key expires after 10 minutes if nothing
     * removes it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            String ruleVariableKey = Cache.get().get(RULE_VARIABLE_KEY + getModelId());
            if (StringUtils.isNotEmpty(ruleVariableKey)) {
                throw new KDBizException(ResManager.loadResFormat("用户：“%1”正在保存变量，请稍后再试。", "BizRuleVariablePlugin_6", "epm-eb-formplugin", new Object[]{ruleVariableKey}));
            }
            Cache.get().set(RULE_VARIABLE_KEY + getModelId(), UserUtils.getUserName(), 10, TimeUnit.MINUTES);
            try {
                //变量选择是否为空
                if (checkEntityIsNull()) {
                    throw new KDBizException(ResManager.loadKDString("请选择变量值。", "BizRuleVariablePlugin_2", "epm-eb-formplugin"));
                }
                String dataChange = this.getPageCache().get("datachange");
                if (dataChange != null && dataChange.equals("true")) {
                    checkScopeOfApplicationOverlap();
                }
            } catch (KDBizException e) {
                Cache.get().remove(RULE_VARIABLE_KEY + getModelId());
                throw e;
            }
        }
    }

    /**
     * Builds the pending variable values, keyed by dimension number and by the variable's
     * "number!name", and asks RuleService for rules with those values. Rule type "1" is excluded
     * and the search is limited to the model's business models. Enabled rules are then checked for
     * overlapping scopes within each business model.
     */
    private void checkScopeOfApplicationOverlap() {
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(this.getModelId());
        if (CollectionUtils.isEmpty(bizmodelIds)) return;
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryentity == null) {
            return;
        }
        Map<String, Map<String, Set<String>>> varValues = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryentity) {
            String json = dynamicObject.getString("variablejson");
            if (json == null || json.isEmpty()) {
                continue;
            }
            // A variable numbered V1 and named Year gives the key "V1!Year".
            String varNumberName = dynamicObject.getString("variablenumber.number") + "!" + dynamicObject.getString("variablenumber.name");
            List<Map<String, Object>> valueMap = SerializationUtils.fromJsonString(json, List.class);
            for (Map<String, Object> map : valueMap) {
                ReportVarUtil.putValue2MapByRule(varValues, dynamicObject.getString("dimension.number"), varNumberName, map.get("number").toString());
            }
        }
        if (varValues.isEmpty()) {
            return;
        }
        // Null and non-positive ids are dropped. If none remain, the filter has no range condition
        // and the loop below checks nothing.
        List<Long> validBizmodelIds = bizmodelIds.stream().filter(id -> id != null && id > 0L).collect(Collectors.toList());
        QFilter qFilter = new QFilter("ruletype", "!=", "1");
        if (!validBizmodelIds.isEmpty()) {
            qFilter.and(new QFilter("bizctrlrange", "in", validBizmodelIds));
        }
        List<RuleDto> allRules = RuleService.getInstance().listRule(qFilter, true, varValues);
        // Rules are grouped by business model, so scopes are compared only within one business
        // model.
        Map<Long, List<RuleDto>> rulesByBizmodel = allRules.stream().collect(Collectors.groupingBy(RuleDto::getBizCtrlRangeId));
        for (Long bizmodelId : validBizmodelIds) {
            List<RuleDto> bizmodelRules = rulesByBizmodel.getOrDefault(bizmodelId, Collections.emptyList());
            List<RuleDto> enableRules = bizmodelRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
            RuleUtils.checkScopeOfApplicationOverlap(enableRules, null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only the "del_entity" confirm is handled; Yes deletes the rows that are selected at that
        // moment.
        switch (callBackId) {
            case "del_entity":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    deleteRow();
                }
                break;
            default:
        }
    }

    /**
     * Reads the selection when it is called, so after a confirm it deletes whichever rows are
     * selected then.
     */
    private void deleteRow() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rowNums = entryGrid.getSelectRows();
        if (rowNums == null || rowNums.length == 0) {
            throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
        } else {
            this.getModel().deleteEntryRows(ENTRYENTITY, rowNums);
        }
    }

    /**
     * Falls back to 0 when no model was passed, so cache keys and filters still get a value, such
     * as the key "rule_variable_key_0".
     */
    @Override
    public Long getModelId() {
        Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (model != null) {
            return model;
        }
        return 0L;
    }

    private boolean checkEntityIsNull() {
        int maxRow = this.getModel().getEntryRowCount(ENTRYENTITY);
        if (maxRow == 0) {
            QFilter qFilter = new QFilter("model.id", "=", getModelId()).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber());
            String selects = "id, dimension.id,dimension.number";
            DynamicObject variableDimension = BusinessDataServiceHelper.loadSingle("eb_dimensionvariable", selects, new QFilter[]{qFilter});
            if (variableDimension != null) {
                QFilter qFilter1 = new QFilter("model", "=", getModelId()).and("number", "=", "@BaseY").and("dimension", "=", variableDimension.getLong("dimension.id"));
                DynamicObject periodVariable = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter[]{qFilter1});
                if (periodVariable != null) {
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(periodVariable.getLong("id"));
                    QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(), variableDimension.getLong("dimension.id"), ids, MemberQuoteResourceEnum.BizRule));
                    String msg = ResManager.loadKDString("业务规则已使用BudgetPeriod年变量。请在变量赋值界面至少保存一条赋值记录。", "BizRuleVariablePlugin_3", "epm-eb-formplugin");
                    if (quote.isHasQuote() && quote.getMsg().contains(MemberQuoteResourceEnum.BizRule.getName())) {
                        throw new KDBizException(msg);
                    }
                }
            }

        }
        for (int i = 0; i < maxRow; i++) {
            if (StringUtils.isEmpty((String) this.getModel().getValue(VARIABLE, i)) || StringUtils.isEmpty((String) this.getModel().getValue("variablejson", i))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Drives the rule matrix page, which edits business rules held as a ModelPojo in the page cache
 * and mirrored in a front-end custom control. afterCreateNewData must run first: it caches the
 * OpenRulePojo that the F7 and function callbacks read for the model id, loads saved rules or
 * starts an empty one, and pushes the model to the control. Most round-trips follow one pattern:
 * the server puts an intermediate value in the page cache under a fixed key, then calls
 * getModelPojo on the control, naming the front-end method to call back with the current rules.
 * Control events other than save run the same-named RuleTextJsAction method by reflection.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.action.RuleTextJsAction;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 规则矩阵：新增、编辑或查看业务规则。规则行（ModelPojo）在前端的自定义控件中编辑；
 * 控件的事件按事件名交给 RuleTextJsAction 的同名方法，“save”事件保存提交的规则（RuleManageSaveOp）。
 * 取值函数编辑界面关闭后，函数转为公式项放入页面缓存，再请前端带着当前规则回调对应的方法。
 */
public class RuleManagePlugin3 extends AbstractListPlugin {

    public static final String FORM_ID = "eb_rulemanage";
    public static final String OPEN_RULE_PARAM = "openRulePojo";
    private static final String CUSTOM_CONTROL = "customcontrolap";
    /** 工具栏的成员按钮与成员范围分录的成员字段，也是其成员 F7 的回调标识 */
    private static final String MEMBER_F7 = "member";
    /**
     * Both keys also serve as the CloseCallBack action id of the F7 they open, which is how
     * closedCallBack tells a toolbar pick from a range-row pick.
     */
    private static final String RANGE_MEMBER = "dimmember";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the range member field opens the F7 for the focused row.
        addClickListeners(RANGE_MEMBER);
    }

    /**
     * 工具栏：成员按钮打开焦点规则主维度的成员 F7；函数按钮（函数类型或函数名）记下函数类型，
     * 再请前端带着当前规则回调 showFunctionNewPage。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (MEMBER_F7.equals(key)) {
            RuleManageRowPojo row = RuleUtils.getFocusRuleManageRowPojo(CacheUtils.get(getPageCache(), ModelPojo.class));
            // With no focused rule row, the F7 falls back to the Account dimension.
            openMemberF7(row == null ? SysDimensionEnum.Account.getNumber() : row.getDimensionNumberString(), MEMBER_F7);
        } else if (RuleFunctionTypeEnum.getEnumByKey(key) != null || RuleFunctionEnum.getFunctionEnumByNameNoError(key) != null) {
            // A key counts as a function button when it is either a function type key or a
            // function name. The key is cached under functiontype before the front end is asked to
            // call back.
            getPageCache().put("functiontype", key);
            RuleJsUtils.invokeCustom(getControl(CUSTOM_CONTROL), "getModelPojo", null, "showFunctionNewPage");
        }
    }

    /** 成员范围分录的成员：打开焦点行维度的成员 F7 */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (RANGE_MEMBER.equals(((Control) evt.getSource()).getKey())) {
            // The grid's focused row decides the dimension, read from its dimensionnum field.
            // memberPicked reads the focused row again when the F7 closes.
            int row = ((EntryGrid) getControl("dimmembentity")).getEntryState().getFocusRow();
            openMemberF7((String) getModel().getValue("dimensionnum", row), RANGE_MEMBER);
        }
    }

    private void openMemberF7(String dimNumber, String actionId) {
        // Needs the OpenRulePojo cached by afterCreateNewData. The business model id is added
        // after singleF7 builds the parameter.
        OpenRulePojo openRulePojo = CacheUtils.get(getPageCache(), OpenRulePojo.class);
        Long modelId = openRulePojo.getModelIdLong();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(openRulePojo.getBusinessModelIdLong());
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, actionId));
    }

    /**
     * 选中的公式成员记入页面缓存（成员 id，或成员范围行的 FormulaMembPojo），再请前端带着当前规则回调
     * frontCallEndDealDimMemberClick 或 entryEntityRowChangeUpdate。
     */
    private void memberPicked(String actionId, ListSelectedRowCollection picked) {
        // Only the first selected row is used; closedCallBack passes only non-empty collections.
        Long memberId = ObjUtils.getLong(picked.get(0).getPrimaryKeyValue());
        if (MEMBER_F7.equals(actionId)) {
            getPageCache().put("memberIdLongString", ObjUtils.getString(memberId));
            RuleJsUtils.invokeCustom(getControl(CUSTOM_CONTROL), "getModelPojo", null, "frontCallEndDealDimMemberClick");
            return;
        }
        // The range path reads the focus at close time, so the member goes into whichever row has
        // focus then.
        int row = ((EntryGrid) getControl("dimmembentity")).getEntryState().getFocusRow();
        String dimNumber = (String) getModel().getValue("dimensionnum", row);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(CacheUtils.get(getPageCache(), OpenRulePojo.class).getModelIdLong());
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, memberId);
        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimNumber);
        formulaMembPojo.setDimensionNameString(modelCache.getDimension(dimNumber).getName());
        formulaMembPojo.setMemberIdString(ObjUtils.getString(memberId));
        formulaMembPojo.setNameString(member.getName());
        formulaMembPojo.setNumberString(member.getNumber());
        formulaMembPojo.setShowNumberString(member.getShowNumber());
        // The visible field gets the formatted name and number, while dimmembernum keeps the bare
        // number.
        getModel().setValue(RANGE_MEMBER, RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), row);
        getModel().setValue("dimmembernum", member.getNumber(), row);
        getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(getControl(CUSTOM_CONTROL), "getModelPojo", null, "entryEntityRowChangeUpdate");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object openParam = getView().getFormShowParameter().getCustomParam(OPEN_RULE_PARAM);
        // The open parameter may arrive as a JSON string or as an object. An object is serialized
        // and parsed again, so both forms become an OpenRulePojo.
        OpenRulePojo openRulePojo = JsonUtils.readValue(openParam instanceof String ? (String) openParam : JsonUtils.getJsonString(openParam), OpenRulePojo.class);
        CacheUtils.put(getPageCache(), openRulePojo);
        ModelPojo modelPojo = new ModelPojo();
        List<RuleManageRowPojo> rows = new ArrayList<>(16);
        modelPojo.setRuleManageRowPojoList(rows);
        Set<Long> savedRuleIds = new LinkedHashSet<>(16);
        // Rules are loaded ordered by seq. Every loaded id is recorded as already saved, even in
        // copy mode, where the rows do not take over the saved ids.
        if (openRulePojo.getRuleIdLongList() != null && !openRulePojo.getRuleIdLongList().isEmpty()) {
            for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset",
                    "id,number,name,model,bizctrlrangeid,maindimension,status,seq,executerange,usescope,formulajson",
                    new QFilter("id", "in", openRulePojo.getRuleIdLongList()).toArray(), "seq")) {
                rows.add(toRow(rule, openRulePojo));
                savedRuleIds.add(rule.getLong("id"));
            }
            // When rule ids were given but no model id, the first loaded rule's model is used. The
            // OpenRulePojo is then cached again so that later reads get that model id.
            if (openRulePojo.getModelIdLong() == null && !rows.isEmpty()) {
                openRulePojo.setModelIdLong(ObjUtils.getLong(rows.get(0).getModelIdLongString()));
                CacheUtils.put(getPageCache(), openRulePojo);
            }
        }
        if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())) {
            // 新建规则从科目维度的一条空规则开始
            rows.add(RuleJsUtils.getEmptyRuleManageRowPojo(openRulePojo.getModelIdLong(), openRulePojo.getBusinessModelIdLong(),
                    SysDimensionEnum.Account.getNumber()));
            // Focus goes to the first row, which is the new empty row only when no saved rules
            // were loaded before it.
            modelPojo.setFocusIdString(rows.get(0).getIdString());
        }
        RuleCachePojo ruleCachePojo = new RuleCachePojo();
        ruleCachePojo.setSavedInDbRuleIdLongSet(savedRuleIds);
        CacheUtils.put(getPageCache(), ruleCachePojo);
        CacheUtils.put(getPageCache(), modelPojo);
        // Both cache entries are written before the control receives the model.
        RuleJsUtils.invokeCustom(getControl(CUSTOM_CONTROL), "updateModelPojo", modelPojo, null);
    }

    /**
     * 已保存的规则转为规则行；复制时换新的规则id，编码加“_copy”。
     */
    private RuleManageRowPojo toRow(DynamicObject rule, OpenRulePojo openRulePojo) {
        // Copy mode keeps the id from getEmptyRuleManageRowPojo and appends _copy to the number,
        // so R01 becomes R01_copy. Other modes keep the saved id and number.
        boolean copy = OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString());
        Long modelId = rule.getLong("model");
        // The main dimension is stored as an id and turned into its number through the model
        // cache.
        RuleManageRowPojo row = RuleJsUtils.getEmptyRuleManageRowPojo(modelId, rule.getLong("bizctrlrangeid"),
                ModelCacheContext.getOrCreate(modelId).getDimension(rule.getLong("maindimension")).getNumber());
        if (!copy) {
            row.setIdString(ObjUtils.getString(rule.getLong("id")));
        }
        row.setTypeString(copy ? OpenRulePojoTypeEnum.COPY.name() : OpenRulePojoTypeEnum.EDIT.name());
        row.setNumberString(copy ? rule.getString("number") + "_copy" : rule.getString("number"));
        row.setShowNameString(rule.getString("name"));
        // Only status "1" counts as enabled. A null readonly flag means the row is editable.
        row.setEnableBoolean("1".equals(rule.getString("status")));
        row.setReadOnlyBoolean(Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean()));
        row.setOrderNumberInteger(rule.getInt("seq"));
        row.setExecuterangeString(rule.getString("executerange"));
        row.setFormulaPojoList(JsonUtils.readValue(rule.getString("formulajson"), new TypeReference<List<FormulaPojo>>() {
        }));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ranges = new ArrayList<>(8);
        // usescope holds a JSON list of UseScope entries; a null result gives an empty range list.
        List<UseScope> useScope = JsonUtils.readValue(rule.getString("usescope"), new TypeReference<List<UseScope>>() {
        });
        for (UseScope scope : useScope == null ? new ArrayList<UseScope>(0) : useScope) {
            Dimension dimension = modelCache.getDimension(scope.dimensionNumber);
            RuleRangePojo range = new RuleRangePojo();
            range.setIdString(ObjUtils.getString(dimension.getId()));
            range.setNumberString(dimension.getNumber());
            range.setNameString(dimension.getName());
            List<RuleRangMemberPojo> members = new ArrayList<>(4);
            for (UseScopeMember scopeMember : scope.memberList) {
                RuleRangMemberPojo member = new RuleRangMemberPojo();
                // Members are looked up by number. A member missing from the cache shows its
                // number as its name.
                kd.epm.eb.common.cache.impl.Member cached = modelCache.getMember(dimension.getNumber(), null, scopeMember.number);
                member.setNumberString(scopeMember.number);
                member.setScopeString(scopeMember.scope);
                member.setNameString(cached == null ? scopeMember.number : cached.getName());
                members.add(member);
            }
            range.setRuleRangMemberPojoList(members);
            ranges.add(range);
        }
        row.setRuleRangePojoList(ranges);
        return row;
    }

    /** 规则适用范围中的一个维度（eb_bizruleset.usescope） */
    static class UseScope {
        /**
         * Jackson binds these public fields by name, so the names must match the usescope JSON
         * keys, and renaming one stops saved scopes from being read.
         */
        public String dimensionNumber;
        public List<UseScopeMember> memberList = new ArrayList<>(4);
    }

    /**
     * Binds one entry of memberList through its number and scope keys.
     */
    static class UseScopeMember {
        public String number;
        public String scope;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Every event name other than save must be a public no-argument method of
        // RuleTextJsAction, so a new front-end event needs such a method.
        if ("save".equals(e.getEventName())) {
            new RuleManageSaveOp(this).saveRuleAuditPojo(JsonUtils.readValue(e.getEventArgs(), RuleAuditPojo.class));
            return;
        }
        Method method;
        try {
            method = RuleTextJsAction.class.getMethod(e.getEventName());
        } catch (NoSuchMethodException ex) {
            // An unknown event name becomes a localized business error that names the event.
            throw new KDBizException(ResManager.loadResFormat("不支持的规则事件：%1。", "RuleManagePlugin3_1", "epm-eb-formplugin", e.getEventName()));
        }
        try {
            // A new RuleTextJsAction is built for each event, from this plugin and the event.
            method.invoke(new RuleTextJsAction(this, e));
        } catch (InvocationTargetException ex) {
            // A runtime exception from the handler is rethrown as it is. Checked causes are
            // wrapped in a KDBizException carrying the cause's text.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new KDBizException(ex.getCause().toString());
        } catch (IllegalAccessException ex) {
            throw new KDBizException(ex.toString());
        }
    }

    /**
     * 新增或编辑的取值函数转为公式项放入页面缓存，再请前端带着当前规则回调：新增时回调
     * frontCallEndUpdateFormulaOrFunction，编辑时回调 functionChangeUpdate。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // An F7 callback is handled only when something was picked. A cancelled or empty pick
        // returns at the next check, because its action id is neither function action.
        if ((MEMBER_F7.equals(actionId) || RANGE_MEMBER.equals(actionId)) && e.getReturnData() instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            memberPicked(actionId, (ListSelectedRowCollection) e.getReturnData());
            return;
        }
        // Both function editors return a Base64 string of a serialized RuleFunction. Any other
        // action id or return type is ignored.
        if (!"functionNew".equals(actionId) && !"functionEdit".equals(actionId) || !(e.getReturnData() instanceof String)) {
            return;
        }
        RuleFunction ruleFunction = (RuleFunction) SerializationUtils.deSerializeFromBase64((String) e.getReturnData());
        OpenRulePojo openRulePojo = CacheUtils.get(getPageCache(), OpenRulePojo.class);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
        // The conversion uses the model cache for the model id of the cached OpenRulePojo.
        FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCache, ruleFunction);
        CustomControl customControl = getControl(CUSTOM_CONTROL);
        if ("functionNew".equals(actionId)) {
            // A new function goes to the cache as a one-element list under
            // formulaPojoListJsonString, and an edited one as a single formula under
            // formulaPojoJsonString. Each key pairs with its callback.
            List<FormulaPojo> formulaPojoList = new ArrayList<>(1);
            formulaPojoList.add(formulaPojo);
            getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(formulaPojoList));
            RuleJsUtils.invokeCustom(customControl, "getModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
        } else {
            getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(formulaPojo));
            RuleJsUtils.invokeCustom(customControl, "getModelPojo", null, "functionChangeUpdate");
        }
    }
}

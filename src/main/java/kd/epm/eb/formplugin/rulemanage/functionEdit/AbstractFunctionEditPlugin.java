/*
 * Links a rule function's stored parameter map to the function editor page. initPage loads an
 * existing function's allVals into the data model and page cache, and dealPageData reads them back
 * the same way. updateFunctionShow rebuilds the readable text in functionresult after loading and
 * after each change. save checks the required parameters through dealCheckData, then doSave
 * returns the serialized function and closes the page. formPlugin and functionName must be set
 * before any other call, because every method reaches the view through formPlugin and takes its
 * parameter list from functionName.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Parameter editing of one rule function inside RuleFunctionEditPlugin. RuleFunctionEditPlugin
 * creates "&lt;short name&gt;FunctionEdit" by reflection, or this class itself when the function
 * has no editor of its own. Typed parameters live in the data model; parameters picked in a
 * pop-up form live in the page cache under the item key (member numbers, a member condition list
 * in Base64, a dimension group or a nested function as JSON), with their display text in the data
 * model.
 */
public class AbstractFunctionEditPlugin {

    /** 页面缓存中标记所选参数为嵌套函数的键 */
    private static final String[] CHILD_FUN_KEYS = {"childIsFun", "childIsFun2", "childIsFunByAttributeVal"};
    /**
     * Combo field used by YearValue for the chosen year variable. It is saved in allVals under the
     * same key, outside the function's item list.
     */
    private static final String SPECIFIED_PERIOD = "specifiedperiod";

    /**
     * Set by the owning plug-in before use. All access to the view, model and cache goes through
     * it.
     */
    private RuleFunctionEditPlugin formPlugin;
    /**
     * Selects the RuleFunctionEnum and with it the parameter list; it is also the prefix of the
     * displayed function text.
     */
    private String functionName;

    public void setFormPlugin(RuleFunctionEditPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public RuleFunctionEditPlugin getFormPlugin() {
        return formPlugin;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    /**
     * Package-private so that function-specific editors in this package can reach the view, model,
     * cache and model id.
     */
    IFormView getFormView() {
        return formPlugin.getView();
    }

    IDataModel getDataModel() {
        return getFormView().getModel();
    }

    IPageCache getPageCache() {
        return getFormView().getPageCache();
    }

    Long getModelId() {
        return formPlugin.getModelId();
    }

    private List<FunctionItemEnum> getItems() {
        // The function's parameters in enum order. dealPageData, dealCheckData and
        // updateFunctionShow all walk this list, so its order decides the order of the parameters
        // in the text and in the saved map.
        return FunctionItemEnum.getItemByFunction(RuleFunctionEnum.getFunctionEnumByName(functionName));
    }

    /**
     * Picked parameters: their value is kept in the page cache, the data model holds only the text
     * shown.
     */
    private static boolean isPickedItem(FunctionItemEnum item) {
        // The same set decides where initPage writes and where dealPageData reads. Adding an item
        // here moves its value from the data model to the cache in both directions.
        switch (item) {
            case DIMEMBER:
            case DIMEMBER2:
            case DIMEMBERRANGE:
            case ACCOUNT:
            case PERIOD:
            case RETURNPERIOD:
            case RELATIONFUN:
            case DIMGROUP:
            case DIMGROUP2:
            case STRINGFUN:
            case STRINGFUN2:
            case ATTRIBUTEVAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows a function being edited: typed values go to the data model, picked values to the page
     * cache with their display text in the data model. Change events are switched off meanwhile.
     */
    public void initPage(IRuleFunction ruleFunction) {
        Map<String, Object> allVals = ruleFunction.getAllVals();
        // Raised before the first setValue and removed, by putting null, after the last one and
        // before updateFunctionShow runs.
        getPageCache().put("NeedDealPropertyChange", "true");
        // Nested-function markers are copied to the cache, so dealPageData writes them back
        // unchanged when the user edits nothing.
        for (String childFunKey : CHILD_FUN_KEYS) {
            if (allVals.get(childFunKey) != null) {
                getPageCache().put(childFunKey, String.valueOf(allVals.get(childFunKey)));
            }
        }
        for (FunctionItemEnum item : getItems()) {
            Object value = allVals.get(item.getKey());
            // A parameter missing from allVals keeps whatever the page already shows.
            if (value == null) {
                continue;
            }
            if (item == FunctionItemEnum.RETURNENTITY) {
                setReturnEntity(value);
            } else if (isPickedItem(item)) {
                getPageCache().put(item.getKey(), String.valueOf(value));
                // The raw value stays in the cache and only the text from getShowText goes into
                // the field; for example, member numbers are shown as member names.
                getDataModel().setValue(item.getKey(), getShowText(item, String.valueOf(value)));
            } else if (item == FunctionItemEnum.TAXRATE) {
                // The tax rate comes back as text, because dealPageData stores a BigDecimal
                // through toString. It is rebuilt as a BigDecimal for the decimal field.
                getDataModel().setValue(item.getKey(), new BigDecimal(String.valueOf(value)));
            } else {
                getDataModel().setValue(item.getKey(), value);
            }
        }
        // The radio choices are derived from which parameter has a value, since the saved map
        // holds only the chosen alternative.
        selectSingleButton("singleselectmemfun", allVals);
        selectSingleButton("singleselectmemfun2", allVals);
        // For the date group every enum that has a value is set in turn, so when several are
        // present the last one in enum order wins.
        for (DateFunctionParamEnum paramEnum : DateFunctionParamEnum.values()) {
            if (allVals.get(paramEnum.getMemberKey()) != null) {
                getDataModel().setValue("singleselect", paramEnum.getKey());
            }
        }
        // 取值方式由代码选定，不经 propertyChanged：所选方式的参数可编辑，其余不可编辑
        for (MemberFunctionParamEnum paramEnum : MemberFunctionParamEnum.values()) {
            // Example: when singleselectmemfun holds BTN_DIMGROUP's key, only BTN_DIMGROUP's
            // member field is enabled and the other alternatives are disabled.
            getFormView().setEnable(paramEnum.getKey().equals(getDataModel().getValue("singleselectmemfun")), paramEnum.getMemberKey());
        }
        for (DimGroup2ParamEnum paramEnum : DimGroup2ParamEnum.values()) {
            getFormView().setEnable(paramEnum.getKey().equals(getDataModel().getValue("singleselectmemfun2")), paramEnum.getMemberKey());
        }
        for (DateFunctionParamEnum paramEnum : DateFunctionParamEnum.values()) {
            getFormView().setEnable(paramEnum.getKey().equals(getDataModel().getValue("singleselect")), paramEnum.getMemberKey());
        }
        // The combo's items are loaded before its value is set, so the saved year variable is
        // among the items offered.
        if (allVals.get(SPECIFIED_PERIOD) != null) {
            updateSpecifiedPeriodPropList();
            getDataModel().setValue(SPECIFIED_PERIOD, allVals.get(SPECIFIED_PERIOD));
        }
        getPageCache().put("NeedDealPropertyChange", null);
        // Runs after all values are loaded, so the text reflects every loaded parameter.
        updateFunctionShow();
    }

    /**
     * Picks the first enum, in declaration order, whose member key has a value; if none has one,
     * the radio is left unchanged. Any radio key other than singleselectmemfun is served from the
     * second, Concat, group.
     */
    private void selectSingleButton(String radioKey, Map<String, Object> allVals) {
        if ("singleselectmemfun".equals(radioKey)) {
            for (MemberFunctionParamEnum paramEnum : MemberFunctionParamEnum.values()) {
                if (allVals.get(paramEnum.getMemberKey()) != null) {
                    getDataModel().setValue(radioKey, paramEnum.getKey());
                    return;
                }
            }
        } else {
            for (DimGroup2ParamEnum paramEnum : DimGroup2ParamEnum.values()) {
                if (allVals.get(paramEnum.getMemberKey()) != null) {
                    getDataModel().setValue(radioKey, paramEnum.getKey());
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setReturnEntity(Object value) {
        // The saved value must be a list of maps, the shape that getReturnEntityRows writes.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) value;
        String entryKey = FunctionItemEnum.RETURNENTITY.getKey();
        // Existing rows are removed first, so the loaded rows replace what the page held instead
        // of being appended to it.
        getDataModel().deleteEntryData(entryKey);
        for (Map<String, Object> row : rows) {
            int index = getDataModel().createNewEntryRow(entryKey);
            // Cycle and scale go through String.valueOf and are parsed again, so they may be
            // stored as numbers or as text. A missing or non-numeric entry throws
            // NumberFormatException.
            getDataModel().setValue(FunctionItemEnum.RETURNCYCLE.getKey(), Integer.valueOf(String.valueOf(row.get(FunctionItemEnum.RETURNCYCLE.getKey()))), index);
            getDataModel().setValue(FunctionItemEnum.RETURNSCALE.getKey(), new BigDecimal(String.valueOf(row.get(FunctionItemEnum.RETURNSCALE.getKey()))), index);
        }
    }

    /**
     * The text shown for a picked value: a nested function shows its display string, a dimension
     * group its member names joined with "|", a member condition list its range text, and member
     * numbers the member names.
     */
    @SuppressWarnings("unchecked")
    private String getShowText(FunctionItemEnum item, String value) {
        // Order matters: a JSON object containing "functionName" is a nested function, any other
        // JSON object is a dimension group, and only after that are plain strings handled.
        if (value.startsWith("{") && value.contains("\"functionName\"")) {
            return RuleFunctionFactory.fromJsonString(value).getFunctionShowStr();
        }
        if (value.startsWith("{")) {
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(value, FormulaMemberPojo.class);
            List<String> names = new ArrayList<>(4);
            for (DimMemberPojo dimMember : formulaMemberPojo.getRefDimMembers()) {
                names.add(dimMember.getName());
            }
            // Example: a group that refers to two members, East and West, shows East|West.
            return String.join("|", names);
        }
        if (item == FunctionItemEnum.DIMEMBERRANGE) {
            // A member condition list is a Base64 serialized Java object, not JSON. Base64 text
            // never starts with '{', so this branch is reached only through the item type.
            return RuleFunctionUtils.getFunctionShowString((List<MemberCondition>) SerializationUtils.deSerializeFromBase64(value));
        }
        // DIMEMBER2 uses the second dimension list; every other item uses the first.
        String dimKey = item == FunctionItemEnum.DIMEMBER2 ? FunctionItemEnum.DIMENSIONLIST2.getKey() : FunctionItemEnum.DIMENSIONLIST.getKey();
        Object dimNumber = getFormPlugin().getView().getModel().getValue(dimKey);
        // Without a chosen dimension, and always for period and attribute values, the stored text
        // is shown as it is.
        if (dimNumber == null || item == FunctionItemEnum.PERIOD || item == FunctionItemEnum.ATTRIBUTEVAL) {
            return value;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<String> names = new ArrayList<>(4);
        // Example: the value "1001,1002", in a dimension that knows 1001 but not 1002, shows
        // 1001's name followed by ",1002". Unknown numbers fall back to themselves.
        for (String number : value.split(",")) {
            Member member = modelCache.getMember((String) dimNumber, null, number);
            names.add(member == null ? number : member.getName());
        }
        return String.join(",", names);
    }

    /**
     * Applies a change of a function parameter, then rebuilds the function text.
     */
    public void propertyChange(PropertyChangedArgs e) {
        // Subclasses override dealPropertyChange. The text refresh always follows, whatever that
        // method returns.
        dealPropertyChange(e);
        updateFunctionShow();
    }

    /**
     * Handles the choice of how a parameter is given (the radio groups); returns true when the
     * change was one of them.
     */
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only reports the change: no field is enabled, disabled or set here.
        return "singleselectmemfun".equals(key) || "singleselectmemfun2".equals(key) || "singleselect".equals(key);
    }

    /**
     * Default check: every parameter of the function that is not optional has a value.
     */
    boolean dealCheckData() {
        // Set when the function has a dimension group. Whether the group is complete depends on
        // the radio choice and is checked after the loop.
        boolean hasGroup = false;
        for (FunctionItemEnum item : getItems()) {
            switch (item) {
                case LEVEL:
                case OFFSET:
                case NUMLENGTH:
                case TAXRATECHECK:
                case TAXRATE:
                case RETURNENTITY:
                case DATASET:
                case FIXSTRING:
                case FIXSTRING2:
                case STRINGFUN:
                case STRINGFUN2:
                case DIMGROUP2:
                    // Optional parameters and radio-chosen alternatives skip the required check.
                    continue;
                case DIMGROUP:
                    hasGroup = true;
                    continue;
                case DIMEMBERRANGE:
                    // The member range is optional only for Prior.
                    if (RuleFunctionEnum.Prior.getName().equals(functionName)) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            Object value = getDataModel().getValue(item.getKey());
            // A value counts as missing when it is null or its text is empty. The first missing
            // parameter stops the check with a tip naming it.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                getFormView().showTipNotification(ResManager.loadResFormat("请填写参数“%1”。", "AbstractFunctionEditPlugin_0", "epm-eb-formplugin", item.getExplain()));
                return false;
            }
        }
        // Example: with DIMGROUP present and every other required parameter filled, the result is
        // exactly that of checkDimGroupSingleButton.
        return !hasGroup || checkDimGroupSingleButton();
    }

    /**
     * The parameter chosen by the radio group must have a value; Concat checks both groups.
     */
    boolean checkDimGroupSingleButton() {
        String radio = (String) getDataModel().getValue("singleselectmemfun");
        // Relies on the radio holding a key, as set by setSingleSelectMemFun or by initPage.
        String memberKey = MemberFunctionParamEnum.getEnumByKey(radio).getMemberKey();
        // Here only null counts as missing; empty text passes, unlike in dealCheckData.
        if (getDataModel().getValue(memberKey) == null) {
            getFormView().showTipNotification(ResManager.loadResFormat("请填写参数“%1”。", "AbstractFunctionEditPlugin_0", "epm-eb-formplugin",
                    FunctionItemEnum.getItemByKey(memberKey).getExplain()));
            return false;
        }
        if (RuleFunctionEnum.Concat.getName().equals(functionName)) {
            String radio2 = (String) getDataModel().getValue("singleselectmemfun2");
            // Only the enum whose key matches radio2 is tested. If radio2 matches none, the second
            // group passes.
            for (DimGroup2ParamEnum paramEnum : DimGroup2ParamEnum.values()) {
                if (paramEnum.getKey().equals(radio2) && getDataModel().getValue(paramEnum.getMemberKey()) == null) {
                    getFormView().showTipNotification(ResManager.loadResFormat("请填写参数“%1”。", "AbstractFunctionEditPlugin_0", "epm-eb-formplugin",
                            FunctionItemEnum.getItemByKey(paramEnum.getMemberKey()).getExplain()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Helper for subclasses: returns the field value, or the given default when that value is
     * null.
     */
    Object getValFromDataModel(String key, Object defaultValue) {
        Object value = getDataModel().getValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The parameter values of the function: typed values from the data model, picked values from
     * the page cache. Of the radio-chosen parameters only the chosen one is kept.
     */
    public Map<String, Object> dealPageData() {
        // A linked map keeps the getItems order in the saved values.
        Map<String, Object> allVal = new LinkedHashMap<>(16);
        String radio = (String) getDataModel().getValue("singleselectmemfun");
        String radio2 = (String) getDataModel().getValue("singleselectmemfun2");
        for (FunctionItemEnum item : getItems()) {
            String key = item.getKey();
            // Unchosen alternatives are dropped, so the saved map holds one source per radio
            // group. initPage's selectSingleButton depends on that.
            if (isRadioItem(item) && !isChosen(item, radio, radio2)) {
                continue;
            }
            Object value;
            if (item == FunctionItemEnum.RETURNENTITY) {
                value = getReturnEntityRows();
            } else if (isPickedItem(item)) {
                // Picked values come from the cache, not from the field, because the field holds
                // only display text.
                value = getPageCache().get(key);
            } else {
                value = getDataModel().getValue(key);
            }
            if (value != null) {
                // A BigDecimal is saved as its text, which initPage turns back into a BigDecimal
                // for TAXRATE.
                allVal.put(key, value instanceof BigDecimal ? value.toString() : value);
            }
        }
        for (String childFunKey : CHILD_FUN_KEYS) {
            if (getPageCache().get(childFunKey) != null) {
                allVal.put(childFunKey, getPageCache().get(childFunKey));
            }
        }
        // The specified period is saved only for YearValue, even when the field holds a value
        // under another function.
        Object specifiedPeriod = RuleFunctionEnum.YearValue.getName().equals(functionName) ? getDataModel().getValue(SPECIFIED_PERIOD) : null;
        if (specifiedPeriod != null) {
            allVal.put(SPECIFIED_PERIOD, specifiedPeriod);
        }
        return allVal;
    }

    private static boolean isRadioItem(FunctionItemEnum item) {
        switch (item) {
            case DIMGROUP:
            case STRINGFUN:
            case FIXSTRING:
            case DIMGROUP2:
            case STRINGFUN2:
            case FIXSTRING2:
                return true;
            default:
                return false;
        }
    }

    /**
     * First-group radio items are matched to radio through MemberFunctionParamEnum, and
     * second-group items to radio2 by key. An item in neither enum counts as not chosen and is
     * therefore always skipped.
     */
    private static boolean isChosen(FunctionItemEnum item, String radio, String radio2) {
        for (MemberFunctionParamEnum paramEnum : MemberFunctionParamEnum.values()) {
            if (paramEnum.getMemberKey().equals(item.getKey())) {
                return paramEnum == MemberFunctionParamEnum.getEnumByKey(radio);
            }
        }
        for (DimGroup2ParamEnum paramEnum : DimGroup2ParamEnum.values()) {
            if (paramEnum.getMemberKey().equals(item.getKey())) {
                return paramEnum.getKey().equals(radio2);
            }
        }
        return false;
    }

    private List<Map<String, Object>> getReturnEntityRows() {
        DynamicObjectCollection rows = getDataModel().getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>(2);
            map.put(FunctionItemEnum.RETURNCYCLE.getKey(), row.getInt(FunctionItemEnum.RETURNCYCLE.getKey()));
            // Scale is saved as text to keep its exact decimal form; setReturnEntity parses it
            // back.
            map.put(FunctionItemEnum.RETURNSCALE.getKey(), String.valueOf(row.getBigDecimal(FunctionItemEnum.RETURNSCALE.getKey())));
            result.add(map);
        }
        return result;
    }

    /**
     * Checks the parameters, then returns the function to the caller.
     */
    public void save() {
        if (dealCheckData()) {
            doSave();
        }
    }

    /**
     * Returns the function, Base64 serialized, to the form that opened the editor and closes it.
     * A function being edited keeps its key; a new one gets a new key.
     */
    public void doSave() {
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionName);
        // An empty key from the host plug-in means the function is new.
        String functionKey = formPlugin.getFunctionKey();
        if (StringUtils.isEmpty(functionKey)) {
            // Example: the new key has the form function`<global id>, so it is unique for each
            // generated id.
            functionKey = "function`" + DBServiceHelper.genGlobalLongId();
        }
        ruleFunction.setFunctionKey(functionKey);
        // The saved text is whatever functionresult shows, so it depends on updateFunctionShow
        // having run after the last change.
        ruleFunction.setFunctionShowStr((String) getDataModel().getValue("functionresult"));
        ruleFunction.setAllVals(dealPageData());
        getFormView().returnDataToParent(SerializationUtils.serializeToBase64(ruleFunction));
        getFormView().close();
    }

    /**
     * Default function text: the name, then the text of each parameter in order, e.g.
     * Parent(Entity,East).
     */
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder(functionName).append('(');
        List<String> args = new ArrayList<>(4);
        String radio = (String) dataModel.getValue("singleselectmemfun");
        String radio2 = (String) dataModel.getValue("singleselectmemfun2");
        for (FunctionItemEnum item : getItems()) {
            // Return entries and the tax-rate check flag are not part of the text; unchosen radio
            // alternatives also drop out.
            if (item == FunctionItemEnum.RETURNENTITY || item == FunctionItemEnum.TAXRATECHECK
                    || isRadioItem(item) && !isChosen(item, radio, radio2)) {
                continue;
            }
            // Picked items contribute their field's display text, not the value kept in the cache.
            Object value = dataModel.getValue(item.getKey());
            if (item == FunctionItemEnum.DIMENSIONLIST || item == FunctionItemEnum.DIMENSIONLIST2) {
                // A dimension list holds the dimension number, and the dimension's name is shown
                // instead.
                value = value == null ? null : ModelCacheContext.getOrCreate(getModelId()).getDimension((String) value).getName();
            }
            // An empty parameter keeps its position as empty text, e.g. Parent(Entity,).
            args.add(value == null ? "" : value.toString());
        }
        sb.append(String.join(",", args)).append(')');
        dataModel.setValue("functionresult", sb.toString());
    }

    /**
     * Fills the specified-period list of YearValue with the model's year variables.
     */
    public void updateSpecifiedPeriodPropList() {
        // Only pages that have this combo get items; any other page returns unchanged.
        ComboEdit combo = (ComboEdit) getFormView().getControl(SPECIFIED_PERIOD);
        if (combo == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject variable : QueryServiceHelper.query("eb_periodvariable", "number,name",
                new QFilter("model", "=", getModelId()).and("grouptype", "=", "2").and("periodtype", "=", 0).toArray(), "number")) {
            items.add(new ComboItem(new LocaleString(variable.getString("name")), variable.getString("number")));
        }
        combo.setComboItems(items);
    }

    /**
     * Member, Left and Right start with the dimension group as the first parameter's source.
     */
    public void setSingleSelectMemFun() {
        // The radio has to hold a key before dealPageData or checkDimGroupSingleButton reads it,
        // so this default is set before any edit.
        getDataModel().setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_DIMGROUP.getKey());
    }

    /**
     * Concat's second parameter starts with the dimension group as well.
     */
    public void setSingleSelectMemFun2() {
        getDataModel().setValue("singleselectmemfun2", DimGroup2ParamEnum.BTN_DIMGROUP2.getKey());
    }
}

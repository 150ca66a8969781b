/*
 * Drives a rule-function editing dialog. A left grid lists the functions allowed for the chosen
 * type, main dimension and batch mode. Selecting a row rebuilds the right-hand parameter panel and
 * lazily creates a per-function helper, found by reflection, that handles field changes and
 * saving. Parameter fields open member pickers, range pickers, a member-or-function chooser or a
 * nested rule-function form; their close callbacks put display text in the model and the raw
 * selection in the page cache under the field's key, with childIsFun-style flags marking nested
 * functions. The page cache also holds the selected row, search state and a flag that mutes
 * propertyChanged.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin that also listens for row clicks on the function grid, F7 opening and Enter in the
 * search box; handlers such as click, propertyChanged and closedCallBack wrap their bodies and
 * pass any exception to CommonServiceHelper.dealException with a method tag.
 */
public class RuleFunctionEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, SearchEnterListener {
    /**
     * Left grid with one row per offered function; its functionname column is what
     * getCurrentFunctionName reads and what search matches against.
     */
    protected static final String functionEntityKey = "entryentity";//左
    /**
     * Entry whose last remaining row beforeDeleteRow refuses to delete.
     */
    private static final String returnentityKey = "returnentity";//右
    private static final String itemexplain = "itemexplain";//参数
    private static final String functionexplain = "functionexplain";//函数说明
    private static final String BTNOK = "btnok";//保存
    private static final String search_pre = "searchbefore";
    private static final String search_next = "searchnext";

    /**
     * Sentinel for getOrSetSearchRowIndex meaning read the cached index; it is also passed to
     * getOrSetSelectFunctionRowAfterInit, where any negative value means read.
     */
    private static final int search_rowIndex_forGet = -1;
    /**
     * Sentinel meaning drop the cached search index; any other value passed to
     * getOrSetSearchRowIndex is stored as the new index.
     */
    protected static final int search_rowIndex_forRemove = -2;
    /**
     * Page-cache keys for the last matched grid row and the lowercased search text that searchNext
     * and searchPre continue from.
     */
    private static final String search_rowIndex_key = "function_search_rowIndex";
    private static final String function_search_str = "function_search_str";

    protected static final String functionType_key = "functiontype";//函数类型
    private static final String SINGLESELECT = "singleselect";

    /**
     * Close-callback ids: MulMembChoose equals the chooser form id and stands for the multi-member
     * field, SingleMembChoose for the first single-member field and SingleMembChoose2 for the
     * second. When the chooser answers "1", plain member picking follows; any other non-null
     * answer opens a nested function form with the same id as backKey.
     */
    private static final String MulMembChoose = "eb_rulechoce";
    private static final String SingleMembChoose = "eb_rulechoce2";
    private static final String SingleMembChoose2 = "eb_rulechoce3";

    /**
     * Callback ids for the attribute-value path: the _FUN id receives the chooser's answer, the
     * _MEM id the row picked in the property-value list.
     */
    private static final String CLOSE_CALLBACK_ATTRIBUTEVAL_FUN = "close_callback_attributeval_fun";
    private static final String CLOSE_CALLBACK_ATTRIBUTEVAL_MEM = "close_callback_attributeval_mem";
    /**
     * Container and label keys whose visibility updateFieldShow switches per function: the general
     * item panel, the date radio panel, and two string radio panels with their captions.
     */
    private static final String FLEX_FUNC_ITEM = "flexpanelap9";
    private static final String FLEX_DATE_SINGLE = "flexpanelap91";
    private static final String FLEX_STR_SINGLE1 = "flexpanelap911";
    private static final String FLEX_STR_SINGLE2 = "flexstrsingle2";
    private static final String LABEL_STR1 = "labelap32";
    private static final String LABEL_STR2 = "labelap33";
    /**
     * Helper bound to the selected function, created by getFunctionEditPlugin on first need and
     * reused by later calls on this instance.
     */
    private AbstractFunctionEditPlugin functionEditPlugin = null;

    @Override
    public void initialize() {
        try {
            super.initialize();
            EntryGrid entryGrid = this.getControl(functionEntityKey);
            entryGrid.addRowClickListener(this);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#initialize", e);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            this.addClickListeners(new String[]{FunctionItemEnum.RETURNPERIOD.getKey(), FunctionItemEnum.DIMEMBERRANGE.getKey(), FunctionItemEnum.ACCOUNT.getKey(), FunctionItemEnum.DIMEMBER.getKey(),
                    BTNOK, search_pre, search_next, "member", "period",FunctionItemEnum.ATTRIBUTEVAL.getKey(),FunctionItemEnum.RELATIONFUN.getKey()
                    ,FunctionItemEnum.DIMGROUP.getKey(),FunctionItemEnum.STRINGFUN.getKey(),FunctionItemEnum.DIMEMBER2.getKey()
                    ,FunctionItemEnum.DIMGROUP2.getKey(),FunctionItemEnum.STRINGFUN2.getKey()});
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#registerListener", ex);
        }
    }


    /**
     * Builds a new dialog: type combo, function list and dimension combos, with propertyChanged
     * muted so these setup writes do not run change logic.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Values written while the page is built are not user changes.
            setNeedDealPropertyChange(false);
            // Trims the type combo before initFunctionList writes a type into it.
            updateFunTypeList();
            this.initFunctionList();
            String functiontype = (String) this.getModel().getValue("functiontype");
            String functionName = getCurrentFunctionName();
            // All, relation and String types use the filtered list from initDimensionList2, which
            // drops the main dimension and possibly Metric; other types get every dimension of the
            // left dataset. The type read here is the one updateFunctionList just resolved.
            if ("all".equals(functiontype) || "relation".equals(functiontype)
                    || RuleFunctionTypeEnum.String.getKey().equals(functiontype)) {
                this.initDimensionList2(functionName);
                this.initAttribute();
            } else {
                this.initDimensionList(functionName);
            }
            setNeedDealPropertyChange(true);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#afterCreateNewData", ex);
        }
    }

    /**
     * When the main dimension is not Account, replaces the type combo items with every
     * RuleFunctionTypeEnum value except Finance; otherwise the combo keeps its designed items.
     */
    protected void updateFunTypeList() {
        if (!isShowFiFunction()) {
            ComboEdit itemc = this.getControl("functiontype");
            List<ComboItem> com = new ArrayList<ComboItem>(16);
            for (RuleFunctionTypeEnum functionTypeEnum : RuleFunctionTypeEnum.values()) {
                if (functionTypeEnum != RuleFunctionTypeEnum.Finance) {
                    com.add(new ComboItem(new LocaleString(functionTypeEnum.getName()), functionTypeEnum.getKey()));
                }
            }
            itemc.setComboItems(com);
        }

    }

    /**
     * Key of the function being edited; its presence among the custom params is what
     * initFunctionList treats as edit mode.
     */
    public String getFunctionKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("functionKey");
    }

    /**
     * 初始化公式列表
     */
    protected void initFunctionList() {
        // The functionType param may hold a type key or a function name; updateFunctionList and
        // the checks below accept either. In edit mode the serialized function in functionInfo
        // overrides it and its name becomes the only grid row; RuleFunctionEnum.valueOf throws for
        // a name with no matching constant.
        String functionType = (String) this.getView().getFormShowParameter().getCustomParam("functionType");
        String functionName = null;
        boolean hasFunction = this.getView().getFormShowParameter().getCustomParams().containsKey("functionKey");
        if (hasFunction) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));
            functionName = ruleFunction.getFunctionName();
            functionType = RuleFunctionEnum.valueOf(functionName).getFunctionType().getKey();
        }

        // No type given and not editing: list every function.
        if (functionType == null) {
            functionType = RuleFunctionTypeEnum.All.getKey();
        }
        updateFunctionList(functionType, functionName);
        AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();
        if (functionEditPlugin == null) {
            //暂时还未实现该函数，提示
            throw new KDBizException(ResManager.loadKDString("所编辑的规则函数不存在，请修改规则。", "RuleFunctionEditPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        // Edit mode: the helper fills the fields from the stored function, and the type combo is
        // locked so the single-row list cannot be replaced.
        if (hasFunction) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));
            //编辑状态不支持修改函数类型
            functionEditPlugin.initPage(ruleFunction);
            this.getView().setEnable(false, new String[]{"functiontype"});
        } else {
            // New mode with a function name passed as the type: YearValue fills its period
            // property list, while Member, string-group functions and Concat preset their radio
            // selection, Concat for both groups.
            if (RuleFunctionEnum.YearValue.getName().equals(functionType)) {
                functionEditPlugin.updateSpecifiedPeriodPropList();
            } else if (RuleFunctionEnum.Member.getName().equals(functionType) || ToolEnum.isDisPlayDimGroupStringFunc(functionType) || RuleFunctionEnum.Concat.getName().equals(functionType)) {
                functionEditPlugin.setSingleSelectMemFun();
                boolean isConcat = RuleFunctionEnum.Concat.getName().equals(functionType);
                if (isConcat) {
                    functionEditPlugin.setSingleSelectMemFun2();
                }
            }
        }
    }

    /**
     * Fills the first dimension combo with every dimension of the left dataset, and the second
     * combo too for XRange; an empty dimension list leaves both untouched.
     */
    protected void initDimensionList(String functionName) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(this.getDatasetId());
        if (!dims.isEmpty()) {
            handleDimensionList(dims, FunctionItemEnum.DIMENSIONLIST.getKey());

            if (isXRange(functionName)) {
                handleDimensionList(dims, FunctionItemEnum.DIMENSIONLIST2.getKey());
            }
        }
    }

    /**
     * Replaces the combo items with one per dimension, showing the name and storing the number, so
     * the model value of these combos is always a dimension number.
     */
    private void handleDimensionList(List<Dimension> dims, String key) {
        ComboEdit dimList = this.getControl(key);
        List<ComboItem> itemList = new ArrayList<ComboItem>(dims.size());
        for (Dimension dim : dims) {
            itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
        }
        dimList.setComboItems(itemList);
    }

    private boolean isXRange(String functionName) {
        return RuleFunctionEnum.XRange.getName().equals(functionName);
    }

    /**
     * Called after a member is picked on one XRange side: when that side is Account and its member
     * resolves to a dataset, the opposite combo is limited to that dataset's dimensions; otherwise
     * both combos stay as they are.
     */
    void refreshXRangeOtherDimensionList(boolean isDimMember2) {
        Long resolvedDatasetId = resolveXRangeDimDatasetId(isDimMember2);
        if (IDUtils.isEmptyLong(resolvedDatasetId)) {
            return;
        }
        refreshXRangeDimensionListByDataset(isDimMember2, resolvedDatasetId);
    }

    /**
     * Rebuilds the combo that just changed. If the other side is Account with a dataset known from
     * its member, the changed combo follows that dataset; otherwise it gets the default list from
     * the range dataset, or the left dataset when no range is set, minus the main dimension and,
     * when XRange may not use it, Metric. Example: changing the first combo while the second holds
     * an Account member of dataset D fills the first with D's dimensions.
     */
    void refreshXRangeDimensionListOnDimChange(boolean isDimChanged2) {
        boolean otherIsDim2 = !isDimChanged2;
        String otherDimListKey = otherIsDim2 ? FunctionItemEnum.DIMENSIONLIST2.getKey() : FunctionItemEnum.DIMENSIONLIST.getKey();
        String otherDimNumber = (String) this.getModel().getValue(otherDimListKey);

        // Only an Account selection on the other side can pin a dataset.
        if (SysDimensionEnum.Account.getNumber().equals(otherDimNumber)) {
            Long otherDatasetId = resolveXRangeDimDatasetId(otherIsDim2);
            if (IDUtils.isNotEmptyLong(otherDatasetId)) {
                refreshXRangeDimensionListByDataset(otherIsDim2, otherDatasetId);
                return;
            }
        }

        String changedDimListKey = isDimChanged2 ? FunctionItemEnum.DIMENSIONLIST2.getKey() : FunctionItemEnum.DIMENSIONLIST.getKey();
        long defaultDatasetId = this.getDatasetId();
        long rangeDatasetId = this.getRangeDatasetId();
        if (IDUtils.isNotEmptyLong(rangeDatasetId)) {
            defaultDatasetId = rangeDatasetId;
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(defaultDatasetId);
        String mainDimNumber = getMainDimNumber();
        Set<String> removeDimSet = Sets.newHashSet(mainDimNumber);
        if (!ToolEnum.canSelMetDimStrFunc(RuleFunctionEnum.XRange.getName())) {
            removeDimSet.add(SysDimensionEnum.Metric.getNumber());
        }
        if (!dims.isEmpty()) {
            handleDimensionList(dims, removeDimSet, changedDimListKey);
        }
    }

    /**
     * Fills the combo opposite to isDimMember2 with the given dataset's dimensions, minus the same
     * main-dimension and Metric exclusions used by initDimensionList2; an empty dimension list
     * leaves the combo unchanged.
     */
    private void refreshXRangeDimensionListByDataset(boolean isDimMember2, Long datasetId) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(datasetId);
        String mainDimNumber = getMainDimNumber();
        Set<String> removeDimSet = Sets.newHashSet(mainDimNumber);
        if (!ToolEnum.canSelMetDimStrFunc(RuleFunctionEnum.XRange.getName())) {
            removeDimSet.add(SysDimensionEnum.Metric.getNumber());
        }
        String otherDimListKey = isDimMember2 ? FunctionItemEnum.DIMENSIONLIST.getKey() : FunctionItemEnum.DIMENSIONLIST2.getKey();
        if (!dims.isEmpty()) {
            handleDimensionList(dims, removeDimSet, otherDimListKey);
        }
    }

    /**
     * Dataset of the member chosen on one XRange side, or null when that side's dimension is not
     * Account or nothing resolvable is cached.
     */
    private Long resolveXRangeDimDatasetId(boolean isDimMember2) {
        String dimListKey = isDimMember2 ? FunctionItemEnum.DIMENSIONLIST2.getKey() : FunctionItemEnum.DIMENSIONLIST.getKey();
        String dimNumber = (String) this.getModel().getValue(dimListKey);
        if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        String childIsFunKey = isDimMember2 ? "childIsFun2" : "childIsFun";
        String dimMemberKey = isDimMember2 ? FunctionItemEnum.DIMEMBER2.getKey() : FunctionItemEnum.DIMEMBER.getKey();
        String childIsFun = this.getPageCache().get(childIsFunKey);
        // The childIsFun flag means the cache holds a nested function as JSON; its dataset comes
        // from RuleFunctionUtils, and any parse or lookup failure counts as unknown.
        if ("true".equals(childIsFun)) {
            String funStr = this.getPageCache().get(dimMemberKey);
            if (StringUtils.isNotEmpty(funStr)) {
                try {
                    RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(funStr);
                    return RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCacheHelper, ruleFunction);
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            // Plain members are cached as comma-joined numbers and only the first decides the
            // dataset, e.g. "A01,A02" looks up A01 with no view.
            String memNumber = this.getPageCache().get(dimMemberKey);
            if (StringUtils.isNotEmpty(memNumber)) {
                String firstMemNumber = memNumber.split(",")[0];
                kd.epm.eb.common.cache.impl.Member mem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, firstMemNumber);
                if (mem != null) {
                    return mem.getDatasetId();
                }
            }
        }
        return null;
    }

    /**
     * Same as the simpler overload but skips every dimension number in removeDimSet.
     */
    private void handleDimensionList(List<Dimension> dims, Set<String> removeDimSet, String key) {
        ComboEdit dimList = this.getControl(key);
        List<ComboItem> itemList = new ArrayList<ComboItem>(dims.size());
        for (Dimension dim : dims) {
            String dimNumber = dim.getNumber();
            if (removeDimSet.contains(dimNumber)) {
                continue;
            }
            itemList.add(new ComboItem(new LocaleString(dim.getName()), dimNumber));
        }
        dimList.setComboItems(itemList);
    }

    /**
     * Reselects the row index cached by updateFunctionList once the grid is bound; -1 is passed
     * when nothing was cached.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            EntryGrid entryGrid = this.getControl(functionEntityKey);
            entryGrid.selectRows(this.getOrSetSelectFunctionRowAfterInit(search_rowIndex_forGet));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#afterBindData", ex);
        }
    }

    /**
     * Any negative argument reads the cached row, returning -1 if none; a non-negative one is
     * stored and -1 is returned. Example: passing 3 stores "3" and returns -1, then passing -1
     * returns 3.
     */
    protected int getOrSetSelectFunctionRowAfterInit(int rowIndex) {
        int index = -1;
        if (rowIndex < 0) {
            String cacheIndex = this.getPageCache().get("selectedFunctionRow");
            if (cacheIndex != null) {
                index = Integer.parseInt(cacheIndex);
            }
        } else {
            this.getPageCache().put("selectedFunctionRow", String.valueOf(rowIndex));
        }
        return index;
    }

    /**
     * Does nothing while setNeedDealPropertyChange(false) is in force, then dispatches on the
     * changed property; only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            if (!checkNeedDealPropertyChange())
                return;

            Object newVal = e.getChangeSet()[0].getNewValue();
            Object oldVal = e.getChangeSet()[0].getOldValue();
            String propName = e.getProperty().getName();
            switch (propName) {
                case functionType_key:
                    // Rebuilds the list for a non-empty new type, or for any non-null type when
                    // there was none before. Example: clearing the combo from "all" to an empty
                    // value or null writes "all" back without firing events and refreshes the
                    // field.
                    if (newVal != null && (!StringUtils.isEmpty(newVal.toString()) || oldVal == null))
                        updateFunctionList((String) newVal, null);
                    else {
                        EntityUtils.setDataWithOutPropertychanged(this.getModel(), propName, oldVal);
                        this.getView().updateView(propName);
                    }
                    break;

                // Date radio changed: enable only its field, then let the helper react.
                case SINGLESELECT:
                    this.initDateFunPan();
                    getFunctionEditPlugin().propertyChange(e);
                    break;

                case "singleselectmemfun":
                    this.initMemberFunPan();
                    getFunctionEditPlugin().propertyChange(e);
                    break;

                case "singleselectmemfun2":
                    this.initStr2FunPan();
                    getFunctionEditPlugin().propertyChange(e);
                    break;

                // Other fields reach the helper only when FunctionItemEnum knows their key.
                default:
                    FunctionItemEnum itemEnum = FunctionItemEnum.getItemByKey(propName);
                    if (itemEnum != null) {
                        AbstractFunctionEditPlugin functionEditPlugin = getFunctionEditPlugin();
                        functionEditPlugin.propertyChange(e);
                    }
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#propertyChanged", ex);
        }

    }

    /**
     * Enables only the member field that belongs to the selected second-group radio option and
     * disables the rest; with no option selected all are disabled.
     */
    private void initStr2FunPan(){
        String singleSelectStr2Fun = (String) this.getModel().getValue("singleselectmemfun2");
        for (DimGroup2ParamEnum dimGroup2ParamEnum : DimGroup2ParamEnum.values()) {
            if (!dimGroup2ParamEnum.getKey().equals(singleSelectStr2Fun)){
                this.getView().setEnable(false, dimGroup2ParamEnum.getMemberKey());
            }else{
                this.getView().setEnable(true, dimGroup2ParamEnum.getMemberKey());
            }
        }
    }
    //数据集
    public long getDatasetId() {
        // Left-side dataset id from the custom param dataset.
        return (Long) this.getView().getFormShowParameter().getCustomParam("dataset");
    }

    //源数据集
    public long getRangeDatasetId() {
        // Range dataset id, or 0 when the param is absent or not a Long; callers treat 0 as "use
        // getDatasetId".
        long rangeDatasetId = 0;
        Object customParam = this.getView().getFormShowParameter().getCustomParam("rangedataset");
        if (customParam instanceof Long) {
            rangeDatasetId = IDUtils.toLong(customParam);
        }
        return rangeDatasetId;
    }

    /**
     * Business model id from the custom param bizModelId, used for view ids, dataset lists and
     * picker scopes.
     */
    long getBizCtrlRangeId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
    }

    /**
     * 取当前业务控制范围添加的数据集，排除 不属于主维度对应的数据集
     *
     * @return
     */
    private List<Long> getAccountDatasetIdsFilteredByMainDim() {
        // Datasets of the business model; when the main dimension is set and is not Account, only
        // those that also hold the main dimension are kept, while an Account or empty main
        // dimension keeps the full list. Used to scope Account member pickers.
        long bizCtrlRangeId = this.getBizCtrlRangeId();
        List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
        String mainDimNumber = getMainDimNumber();
        if (StringUtils.isNotEmpty(mainDimNumber) &&
                !SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
            // 主维度非科目，过滤数据集
            IModelCacheHelper modelCache = this.getIModelCacheHelper();
            Dimension mainDim = modelCache.getDimension(mainDimNumber);
            if (mainDim != null) {
                // 主维度对应的数据集
                Set<Long> dimDataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(mainDim.getId());
                dataSetIds.retainAll(dimDataSetIds);
            }
        }
        return dataSetIds;
    }

    /**
     * 获取可用的函数
     *
     * @param functionName 可以为null
     */
    private void updateFunctionList(String funKey, String functionName) {
        // Rebuilds the function grid. funKey may be a function name, whose type is used and whose
        // row is selected, or a type key; an unknown key falls back to All and row 0. The type
        // combo is then set to the resolved type key.
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(functionEntityKey);
        RuleFunctionEnum ruleFun = RuleFunctionEnum.getFunctionEnumByNameNoError(funKey);
        RuleFunctionTypeEnum functionTypeEnum;
        if (ruleFun == null) {
            //是类型
            functionTypeEnum = RuleFunctionTypeEnum.getEnumByKey(funKey);
        } else {
            functionTypeEnum = ruleFun.getFunctionType();
        }
        if (functionTypeEnum == null)
            functionTypeEnum = RuleFunctionTypeEnum.All;//默认全部

        this.getModel().setValue(functionType_key, functionTypeEnum.getKey());
        List<RuleFunctionEnum> functionEnumList = RuleFunctionEnum.getFunctionsByType(functionTypeEnum);
        // Finance functions appear only when the main dimension is Account, and XRange never
        // appears in batch mode.
        if (!isShowFiFunction())
            functionEnumList.removeIf(function -> function.getFunctionType() == RuleFunctionTypeEnum.Finance);

        if (isBatchRule()) {
            functionEnumList.removeIf(function -> function == RuleFunctionEnum.XRange);
        }


        RuleFunctionUtils.removePriorFunc2RuleFunctionEnum(functionEnumList);
        // With a name given, only that function survives, compared without case.
        if (StringUtils.isNotEmpty(functionName)) {
            functionEnumList.removeIf(function ->
                            !function.getName().equalsIgnoreCase(functionName)
            );
        }
        // Rows are filled in list order; the grid selects the named function's row, else row 0,
        // and the panel is built for that function.
        if (functionEnumList.size() > 0) {
            dataModel.batchCreateNewEntryRow(functionEntityKey, functionEnumList.size());
            int rowIndex = 0;
            int selectRowIndex = 0;
            for (RuleFunctionEnum functionEnum : functionEnumList) {
                if (functionEnum == ruleFun) {
                    selectRowIndex = rowIndex;
                }
                if (functionEnum != null)
                    dataModel.setValue("functionname", functionEnum.getName(), rowIndex++);
            }
            EntryGrid entryGrid = this.getControl(functionEntityKey);
            entryGrid.selectRows(selectRowIndex);
            if (ruleFun == null) {
                String funName2 = functionEnumList.get(0).getName();
                this.doAfterFunctionSelectChange(funName2);
            } else {
                this.doAfterFunctionSelectChange(ruleFun.getName());
            }
            // Remembers the selected row for afterBindData.
            getOrSetSelectFunctionRowAfterInit(selectRowIndex);
        }
        // Search state is reset whenever the list is rebuilt, since row positions have changed.
        getOrCacheSearchStr("");
        getOrSetSearchRowIndex(search_rowIndex_forRemove);
    }

    /**
     * Batch mode is signalled by the presence of the batchRule param; its value is not read.
     */
    private boolean isBatchRule() {
        return getView().getFormShowParameter().getCustomParams().containsKey("batchRule");
    }


    /**
     * Finance functions are offered only when the main dimension is Account.
     */
    private boolean isShowFiFunction() {
        String mainDimNum = getMainDimNumber();
        return SysDimensionEnum.Account.getNumber().equals(mainDimNum);
    }

    String getMainDimNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mainDimNumber");
    }

    /**
     * 动态设置右边区域显示内容
     *
     * @param functionName
     */
    protected void updateFieldShow(String functionName) {
        // Shows the panels and fields of one function and resets their values. Date shows the date
        // radios, Member the item panel and first string radios, string-group functions only the
        // first string radios, Concat both string radios, and every other function the item panel.
        // Model writes run with propertyChanged muted.
        boolean isMemberFun = RuleFunctionEnum.Member.getName().equals(functionName);
        boolean isConcatFun = RuleFunctionEnum.Concat.getName().equals(functionName);
        if ("Date".equals(functionName)) {
            this.getView().setVisible(true, FLEX_DATE_SINGLE);
            this.getView().setVisible(false, FLEX_FUNC_ITEM, FLEX_STR_SINGLE1, FLEX_STR_SINGLE2);
        } else if (isMemberFun) {
            this.getView().setVisible(true, FLEX_FUNC_ITEM, FLEX_STR_SINGLE1);
            this.getView().setVisible(false, FLEX_DATE_SINGLE, FLEX_STR_SINGLE2);
        } else if (ToolEnum.isDisPlayDimGroupStringFunc(functionName)) {
            this.getView().setVisible(true, FLEX_STR_SINGLE1);
            this.getView().setVisible(false, FLEX_FUNC_ITEM, FLEX_DATE_SINGLE, FLEX_STR_SINGLE2);
        } else if (isConcatFun) {
            this.getView().setVisible(true, FLEX_STR_SINGLE1,FLEX_STR_SINGLE2);
            this.getView().setVisible(false, FLEX_FUNC_ITEM, FLEX_DATE_SINGLE);
        } else {
            this.getView().setVisible(true, FLEX_FUNC_ITEM);
            this.getView().setVisible(false, FLEX_DATE_SINGLE, FLEX_STR_SINGLE1,FLEX_STR_SINGLE2);
        }

        // Hide every item first, then show only those that belong to the function.
        this.getView().setVisible(false, FunctionItemEnum.getAllItemKey());
        this.getView().setVisible(false, LABEL_STR1, LABEL_STR2);
        setNeedDealPropertyChange(false);
        if (functionName == null || functionName.equals("")) {
            this.getModel().setValue(functionexplain, null);
            this.getModel().setValue("functionresult", null);
        } else {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
            List<FunctionItemEnum> itemEnums = FunctionItemEnum.getItemByFunction(functionEnum);
            // TAXRATE and DATASET stay hidden. Input items reset to defaults: TAXRATECHECK to
            // false, LEVEL and NUMLENGTH to 1, OFFSET to -1, all others to null.
            for (FunctionItemEnum itemEnum : itemEnums) {
                //函数参数以及说明
                if (itemEnum == FunctionItemEnum.DIMENSIONLIST) {
                    Map<String, Object> ctl = new HashMap<>();
                    ctl.put("id", FLEX_FUNC_ITEM);
                    ctl.put("type", "flexpanel");
                    if (isMemberFun) {
                        ctl.put("h", new LocaleString("35px"));
                        ctl.put("of", new LocaleString("hidden"));
                    } else {
                        ctl.put("h", new LocaleString("360px"));
                        ctl.put("of", new LocaleString("auto"));
                    }
                    this.getView().updateControlMetadata(FLEX_FUNC_ITEM, ctl);
                }
                if (itemEnum == FunctionItemEnum.TAXRATE || itemEnum == FunctionItemEnum.DATASET) continue;
                this.getView().setVisible(true, itemEnum.getKey());
                if (itemEnum.isCanInput()) {
                    if (itemEnum == FunctionItemEnum.TAXRATECHECK) {
                        this.getModel().setValue(itemEnum.getKey(), false);
                    } else if (itemEnum == FunctionItemEnum.LEVEL || itemEnum == FunctionItemEnum.NUMLENGTH) {
                        this.getModel().setValue(itemEnum.getKey(), 1);
                    } else if (itemEnum == FunctionItemEnum.OFFSET) {
                        this.getModel().setValue(itemEnum.getKey(), -1);
                    } else {
                        this.getModel().setValue(itemEnum.getKey(), null);
                    }
                }
            }

            // Concat gets two 180px radio panels with their captions shown; Member and
            // string-group functions get one 360px panel.
            if (isConcatFun){
                this.updateStrSingleButtonGroupFlex(FLEX_STR_SINGLE1);
                this.updateStrSingleButtonGroupFlex(FLEX_STR_SINGLE2);
                this.getView().setVisible(true, LABEL_STR1, LABEL_STR2);
            }else if(isMemberFun || ToolEnum.isDisPlayDimGroupStringFunc(functionName)){
                //将单选按钮的容器高度设置为固定高度
                Map<String, Object> ctl2 = new HashMap<>();
                ctl2.put("id", FLEX_STR_SINGLE1);
                ctl2.put("type", "flexpanel");
                ctl2.put("h", new LocaleString("360px"));
                ctl2.put("of", new LocaleString("auto"));
                this.getView().updateControlMetadata(FLEX_STR_SINGLE1, ctl2);
            }

            // The member-range field is optional for Prior and required, with a matching caption
            // and tip, for every other function.
            TextEdit textEdit = (TextEdit) this.getView().getControl(FunctionItemEnum.DIMEMBERRANGE.getKey());
            Tips tips = new Tips();
            tips.setType("text");
            if (RuleFunctionEnum.Prior.getName().equals(functionName)) {
                textEdit.setCaption(new LocaleString(ResManager.loadKDString("成员范围", "RuleFunctionEditPlugin_17", "epm-eb-formplugin", new Object[0])));
                textEdit.setMustInput(false);
                tips.setContent(new LocaleString(ResManager.loadKDString("可多选", "RuleFunctionEditPlugin_18", "epm-eb-formplugin", new Object[0])));
            } else {
                textEdit.setCaption(new LocaleString(ResManager.loadKDString("维度成员", "RuleFunctionEditPlugin_19", "epm-eb-formplugin", new Object[0])));
                textEdit.setMustInput(true);
                tips.setContent(new LocaleString(ResManager.loadKDString("必填，可多选", "RuleFunctionEditPlugin_20", "epm-eb-formplugin", new Object[0])));
            }
            textEdit.addTips(tips);
            this.getModel().setValue(functionexplain, functionEnum.getExplain());
            //函数结果
            this.getModel().setValue("functionresult", null);
        }
        // The member-function text is reset to CurrMBR of the budget period dimension whatever
        // function was chosen.
        this.getModel().setValue("memberfun", "CurrMBR(" + SysDimensionEnum.BudgetPeriod.getChineseName() + ")");
        setNeedDealPropertyChange(true);
    }

    /**
     * Sets a flex panel to 180px height with scrolling; used for both Concat radio panels.
     */
    private void updateStrSingleButtonGroupFlex(String flexKey) {
        Map<String, Object> ctl2 = new HashMap<>();
        ctl2.put("id", flexKey);
        ctl2.put("type", "flexpanel");
        ctl2.put("h", new LocaleString("180px"));
        ctl2.put("of", new LocaleString("auto"));
        this.getView().updateControlMetadata(flexKey, ctl2);
    }

    /**
     * 函数选择行改变后做的事情
     *
     * @param functionName
     */
    protected void doAfterFunctionSelectChange(String functionName) {
        // Reacts to a new function selection: rebuilds the panel and dimension combos per
        // function, clears the attribute list when needed, asks the helper to refresh its preview,
        // then drops cached selections of the old function. Relation-style functions (Attribute,
        // List, Parent, XRange, Prior and the like) use the filtered dimension list; Date only
        // sets radio states; functions without a branch get the full list.
        this.updateFieldShow(functionName);
        if (RuleFunctionEnum.Attribute.getName().equals(functionName)
                || RuleFunctionEnum.GetAttribute.getName().equals(functionName)
                || RuleFunctionEnum.List.getName().equals(functionName)
                || RuleFunctionEnum.Ancestor.getName().equals(functionName)
                || RuleFunctionEnum.Children.getName().equals(functionName)
                || RuleFunctionEnum.Relative.getName().equals(functionName)
                || RuleFunctionEnum.Sibling.getName().equals(functionName)
                || RuleFunctionEnum.Parent.getName().equals(functionName)
                || RuleFunctionEnum.CurrMBR.getName().equals(functionName)
                || RuleFunctionEnum.GetNumber.getName().equals(functionName)
                || RuleFunctionEnum.GetName.getName().equals(functionName)
                || RuleFunctionEnum.XRange.getName().equals(functionName)
                || RuleFunctionEnum.Prior.getName().equals(functionName)) {
            initDimensionList2(functionName);
            if (RuleFunctionEnum.GetAttribute.getName().equals(functionName))
                initAttribute();
        } else if (RuleFunctionEnum.Date.getName().equals(functionName)) {
            initDateFunPan();
        } else if (RuleFunctionEnum.YearValue.getName().equals(functionName)) {
            // 动态加载维度列表
            initDimensionList2(functionName);
            AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();
            functionEditPlugin.updateSpecifiedPeriodPropList();
        } else if (RuleFunctionEnum.Member.getName().equals(functionName)) {
            initDimensionList2(functionName);
            initMemberFunPan();
        } else if (RuleFunctionEnum.Left.getName().equals(functionName)
                || RuleFunctionEnum.Right.getName().equals(functionName)) {
            initMemberFunPan();
        } else if (RuleFunctionEnum.Concat.getName().equals(functionName)) {
            initStr2FunPan();
        } else {
            this.initDimensionList(functionName);
        }

        // With no dimension chosen, attribute functions start with an empty attribute list instead
        // of one left over from the earlier function.
        String dimensionList = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isEmpty(dimensionList) &&  //之前没有选择维度
                (RuleFunctionEnum.Attribute.getName().equals(functionName) //属性函数
                        || RuleFunctionEnum.GetAttribute.getName().equals(functionName)
                        || RuleFunctionEnum.IsAttribute.getName().equals(functionName))
        ) { //清空属性列表
            ComboEdit propList = (ComboEdit) this.getView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
            List<ComboItem> itemList = new ArrayList<ComboItem>(16);
            propList.setComboItems(itemList);
        }
        // clearCacheInfo runs after the helper has refreshed its preview.
        AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();
        functionEditPlugin.updateFunctionShow();
        clearCacheInfo();

    }

    /**
     * Empty here; called after dimension lists are built for GetAttribute and in
     * afterCreateNewData.
     */
    protected void initAttribute() {

    }

    /**
     * Enables only the member field tied to the selected date radio option and disables the
     * others.
     */
    private void initDateFunPan() {
        String singleSelect = (String) this.getModel().getValue(SINGLESELECT);
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            if (!dateFunctionParamEnum.getKey().equals(singleSelect)) {
                this.getView().setEnable(false, dateFunctionParamEnum.getMemberKey());
            } else {
                this.getView().setEnable(true, dateFunctionParamEnum.getMemberKey());
            }
        }
    }


    /**
     * 成员函数 选择要进行成员函数的成员
     */
    private void initMemberFunPan() {
        // Same enable-one pattern for the member-function radios.
        String singleSelectMemFun = (String) this.getModel().getValue("singleselectmemfun");
        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            if (!memberFunctionParamEnum.getKey().equals(singleSelectMemFun)) {
                this.getView().setEnable(false, memberFunctionParamEnum.getMemberKey());
            } else {
                this.getView().setEnable(true, memberFunctionParamEnum.getMemberKey());
            }
        }
    }

    /**
     * 初始化维度列表
     */
    protected void initDimensionList2(String functionName) {
        // Fills the dimension combo from the range dataset or, when none, the left dataset, minus
        // the main dimension, minus Metric unless the function may select it, and minus
        // BudgetPeriod for Prior. A current selection that is now excluded is cleared.
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        long dimSourceDatasetId = this.getDatasetId();
        long rangeDatasetId = this.getRangeDatasetId();
        if (IDUtils.isNotEmptyLong(rangeDatasetId)) {
            dimSourceDatasetId = rangeDatasetId;
        }
        List<Dimension> dims = modelCacheHelper.getDimensionList(dimSourceDatasetId);
        String mainDimNumber = this.getMainDimNumber();
        Set<String> removeDimSet = Sets.newHashSet(mainDimNumber);
        if (!ToolEnum.canSelMetDimStrFunc(functionName)) {
            removeDimSet.add(SysDimensionEnum.Metric.getNumber());
        }
        if (RuleFunctionEnum.Prior.getName().equals(functionName)) {
            removeDimSet.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (!dims.isEmpty()) {
            handleDimensionList(dims, removeDimSet, FunctionItemEnum.DIMENSIONLIST.getKey());

            String currentDimValue = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (removeDimSet.contains(currentDimValue)) {
                this.getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            }

            // XRange: both combos start with the full filtered list; then each side whose Account
            // member resolves to a dataset limits the opposite combo to that dataset's dimensions.
            if (isXRange(functionName)) {
                handleDimensionList(dims, removeDimSet, FunctionItemEnum.DIMENSIONLIST2.getKey());

                Long dim1DatasetId = resolveXRangeDimDatasetId(false);
                if (IDUtils.isNotEmptyLong(dim1DatasetId)) {
                    List<Dimension> dim1Dims = modelCacheHelper.getDimensionList(dim1DatasetId);
                    if (!dim1Dims.isEmpty()) {
                        handleDimensionList(dim1Dims, removeDimSet, FunctionItemEnum.DIMENSIONLIST2.getKey());
                    }
                }

                Long dim2DatasetId = resolveXRangeDimDatasetId(true);
                if (IDUtils.isNotEmptyLong(dim2DatasetId)) {
                    List<Dimension> dim2Dims = modelCacheHelper.getDimensionList(dim2DatasetId);
                    if (!dim2Dims.isEmpty()) {
                        handleDimensionList(dim2Dims, removeDimSet, FunctionItemEnum.DIMENSIONLIST.getKey());
                    }
                }
            }
        }
    }

    /**
     * Routes a click by control key to the matching picker, chooser, search step or save.
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            if (key.equals(FunctionItemEnum.RETURNPERIOD.getKey())) {
                showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.DIMEMBER.getKey())) {//维度成员
                showChooseFormForSingleSel(FunctionItemEnum.DIMEMBER.getKey());
            } else if(isDimMember2(key)){
                showChooseFormForSingleSel(FunctionItemEnum.DIMEMBER2.getKey());
            } else if (key.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                showChooseFormForMulSel();
            } else if (key.equals(BTNOK)) {
                // The YearValue dataset check throws to stop the save before the helper runs.
                checkYearValueDataset();
                AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();
                functionEditPlugin.save();
            } else if (key.equals(search_pre)) {
                searchPre();
            } else if (key.equals(search_next)) {
                searchNext();
            } else if (key.equals(FunctionItemEnum.ACCOUNT.getKey())) {
                this.showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.PERIOD.getKey())) {
                this.showSinglePeriodF7();
            } else if (key.equals(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                this.showChooseFormForSingleSelByAttitudeVal();
            } else if (key.equals(FunctionItemEnum.RELATIONFUN.getKey())) {
                showAntherRuleFunForm(key);
            } else if (key.equals(FunctionItemEnum.DIMGROUP.getKey()) || key.equals(FunctionItemEnum.DIMGROUP2.getKey())) {
                this.showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.STRINGFUN.getKey()) || key.equals(FunctionItemEnum.STRINGFUN2.getKey())) {
                showAntherRuleFunForm(key);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#click", e);
        }
    }

    /**
     * Only for YearValue with a nested relation function. The relation function's dimension must
     * exist in the dataset of the Account member chosen in the dimension-group field, or the left
     * dataset when no account member is chosen, and also in the left dataset; otherwise a business
     * error is thrown. Example: a relation on dimension X with an account in dataset D fails when
     * D lacks X.
     */
    private void checkYearValueDataset() {
        if (!RuleFunctionEnum.YearValue.getName().equals(this.getCurrentFunctionName())) {
            return;
        }
        String relationStr = this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
        if (StringUtils.isEmpty(relationStr)) {
            return;
        }

        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);

        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllVals();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        long accountDatasetId = this.getDatasetId();
        // Reads the dimension group cached under ACCOUNT; its Account member, if any, selects the
        // dataset.
        String cacheStr = this.getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(cacheStr, FormulaMemberPojo.class);
        DimMemberPojo accountDimMem = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
        if (accountDimMem != null) {
            kd.epm.eb.common.cache.impl.Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMem.getId());
            accountDatasetId = account.getDatasetId();
        }
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(accountDatasetId));
        Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        if (!dimNumberSet.contains(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度组合所在数据集不存在关系函数指定的维度，请重新选择。", "RuleFunctionEditPlugin_14", "epm-eb-formplugin", new Object[0]));
        }

        List<kd.epm.eb.common.cache.impl.Dimension> leftDimensionList = modelCacheHelper.getDimensionList(this.getDatasetId());
        Set<String> leftDimNumberSet = leftDimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        if (!leftDimNumberSet.contains(dimNumber)) {
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("YearValue函数嵌套的关系函数中，“%1”维在左等式不存在，请重新选择。", "RuleFunctionEditPlugin_15", "epm-eb-formplugin", new Object[]{dimension.getName()}));
        }
    }


    /**
     * The helper's RETURNENTITY question: answering No continues to doSave; any other answer
     * leaves the form unsaved.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        try {
            String callBackKey = e.getCallBackId();
            MessageBoxResult result = e.getResult();
            if (callBackKey.equals(FunctionItemEnum.RETURNENTITY.getKey())) {
                if (result == MessageBoxResult.No) {
                    AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();
                    functionEditPlugin.doSave();
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#confirmCallBack", ex);
        }
    }

    /**
     * Dispatches on the callback id set when each form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            String backKey = closedCallBackEvent.getActionId();
            if (backKey.equals(FunctionItemEnum.RETURNPERIOD.getKey())) {
                dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
            } else if (backKey.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                dealCloseCallBackOfDimmembRange(closedCallBackEvent);
            } else if (backKey.equals(FunctionItemEnum.DIMEMBER.getKey())) {
                dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
            } else if(isDimMember2(backKey)) {
                dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
            } else if (backKey.equals(FunctionItemEnum.ACCOUNT.getKey()) || backKey.equals(FunctionItemEnum.DIMGROUP.getKey())|| backKey.equals(FunctionItemEnum.DIMGROUP2.getKey())) { //维度组合
                dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
            } else if (backKey.equals(MulMembChoose)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                String chose = String.valueOf(returnData);
                if ("1".equals(chose)) {
                    showMulMembForm();
                } else {
                    showAntherRuleFunForm(backKey);
                }
            } else if (backKey.equals(SingleMembChoose) || backKey.equals(SingleMembChoose2)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                String chose = String.valueOf(returnData);
                if ("1".equals(chose)) {
                    String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
                    if(backKey.equals(SingleMembChoose2)){
                        dimensionListKey = FunctionItemEnum.DIMENSIONLIST2.getKey();
                    }
                    String dimNum = (String) this.getValue(dimensionListKey, null);
                    if (StringUtils.isEmpty(dimNum)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //单维度成员
                    if(backKey.equals(SingleMembChoose)){
                        showSingleMembForm(FunctionItemEnum.DIMEMBER.getKey());
                    }else if (backKey.equals(SingleMembChoose2)){
                        showSingleMembForm(FunctionItemEnum.DIMEMBER2.getKey());
                    }
                } else {
                    showAntherRuleFunForm(backKey);
                }
            } else if (backKey.equals("AntherRuleFun")) {
                try {
                    dealCloseCallBackOfAntherRuleFun(closedCallBackEvent);
                } catch (KDException e) {
                    if (e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())) {
                        throw new KDBizException(ResManager.loadKDString("当前所选函数成员大小超出限制，请减少函数成员或联系运维人员增加系统缓存最大值限制。", "RuleFunctionEditPlugin_12", "epm-eb-formplugin", new Object[0]));
                    }
                }
            } else if (backKey.equals(FunctionItemEnum.PERIOD.getKey())) {
                dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
            } else if (backKey.equals(CLOSE_CALLBACK_ATTRIBUTEVAL_FUN)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    String chose = String.valueOf(returnData);
                    if ("1".equals(chose)) {
                        this.showSingleAttributeValForm();
                    } else {
                        this.showAntherRuleFunForm(backKey);
                    }
                }
            } else if (backKey.equals(CLOSE_CALLBACK_ATTRIBUTEVAL_MEM)) {
                this.dealCloseCallBackOfAttributeVal(closedCallBackEvent);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#closedCallBack", e);
        }
    }

    /**
     * Single property value from the list F7. More than one row is ignored; otherwise the field
     * shows the value's name, the cache keeps its number, and the nested-function flag is removed
     * because the value is now plain.
     */
    private void dealCloseCallBackOfAttributeVal(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            List<Long> ids = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                ids.add(IDUtils.toLong(returnDatum.getPrimaryKeyValue()));
            }
            if (ids.size() > 1) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", ids.get(0));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id,name,number", new QFilter[]{qFilter});
            if (dynamicObject != null) {
                this.getModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), dynamicObject.getString("name"));
                this.getPageCache().put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), dynamicObject.getString("number"));
                this.getPageCache().remove("childIsFunByAttributeVal");
            }
        }
    }

    /**
     * List F7 over eb_custompropertyvalue limited to values of the property chosen in ATTRIBUTE
     * for the chosen dimension of this model; single select, modal, 960 by 580.
     */
    private void showSingleAttributeValForm() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_custompropertyvalue");
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ATTRIBUTEVAL_MEM));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        String propNum = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);

        Long propId = (Long) CommonServiceHelper.getValueFromDB("eb_customproperty", "id",
                "model,dimension.number,number", new Object[]{this.getModelId(), dimNum, propNum});
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("property", "=", propId));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "number"));
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("属性值", "RuleFunctionEditPlugin_11", "epm-eb-formplugin", new Object[0]));
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Multi-member range result. Null changes nothing; an empty list clears field, cache and view
     * number; otherwise each row becomes a MemberCondition with its scope and exclude flag, the
     * field shows their combined text and the cache holds the list in Base64 for showMulMembForm
     * to prefill.
     */
    private void dealCloseCallBackOfDimmembRange(ClosedCallBackEvent closedCallBackEvent) {
        DynamicObjectCollection selectedMemb = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        if (selectedMemb != null) {
            if (selectedMemb.isEmpty()) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
                this.getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
                this.getPageCache().remove("allvals_view_number");
            } else {
                List<MemberCondition> memberConditionList = selectedMemb.stream().map(item -> {
                    MemberCondition memberCondition = new MemberCondition(item.getString("number"), item.getString("name"), "", item.getString("scope"));
                    memberCondition.setViewId(item.getString("viewid"));
                    memberCondition.setId(item.getString("id"));
                    memberCondition.setRemoveBoolean(KdUtils.getBoolean(item.getString("exclude")));
                    return memberCondition;
                }).collect(Collectors.toList());
                String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
                // Every condition gets the view number of the first row's view, so the range is
                // stored under one view.
                String viewId = memberConditionList.get(0).getViewId();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                String dimNumber = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
                String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId));
                for (MemberCondition memberCondition : memberConditionList) {
                    memberCondition.setViewNumber(viewNumber);
                }
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), functionShowString);
                this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
                this.getPageCache().put("allvals_view_number", viewNumber);
            }
            // The field now holds plain members, so the nested-function flag goes away.
            this.getPageCache().remove("childIsFun");
        }
    }

    /**
     * Single-member picker result for DIMEMBER, DIMEMBER2 or PERIOD. Names are comma-joined for
     * display and numbers for the cache, e.g. members 1001 and 1002 give "1001,1002"; the first
     * row's view number is cached per side for the next opening. Null or empty results change
     * nothing.
     */
    private void dealCloseCallBackOfDimMember(ClosedCallBackEvent closedCallBackEvent, String key) {
        List<kd.epm.eb.common.model.Member> rows = (ArrayList<kd.epm.eb.common.model.Member>) closedCallBackEvent.getReturnData();

        String viewIdStr = null;
        if (rows != null && rows.size() > 0) {
            StringBuilder sbName = new StringBuilder();
            StringBuilder sbNumber = new StringBuilder();
            for (kd.epm.eb.common.model.Member row : rows) {
                sbName.append(row.getName()).append(",");
                sbNumber.append(row.getNumber()).append(",");
            }
            viewIdStr = IDUtils.toString(rows.get(0).getViewId());
            sbName.setLength(sbName.length() - 1);
            sbNumber.setLength(sbNumber.length() - 1);
            this.getModel().setValue(key, sbName.toString());
            this.getPageCache().put(key, sbNumber.toString());
            boolean isDimMember2 = isDimMember2(key);
            IModelCacheHelper modelCacheHelper =ModelCacheContext.getOrCreate(getModelId());
            String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
            if(isDimMember2){
                dimensionListKey = FunctionItemEnum.DIMENSIONLIST2.getKey();
            }
            String dimNumber = (String) this.getModel().getValue(dimensionListKey);
            String allValsViewNumber = "allvals_view_number";
            if(isDimMember2){
                allValsViewNumber = "allvals_view_number_2";
            }
            this.getPageCache().put(allValsViewNumber,RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
            String childIsFun = "childIsFun";
            if(isDimMember2){
                childIsFun = "childIsFun2";
            }
            // The cache now holds plain numbers, not a nested function.
            this.getPageCache().remove(childIsFun);
            String currentFunctionName = getCurrentFunctionName();
            // For XRange, limit the other side's dimensions to this member's dataset when it is an
            // Account member.
            if (isXRange(currentFunctionName)) {
                refreshXRangeOtherDimensionList(isDimMember2);
            }
        }
    }

    /**
     * Result of a nested function form: the Base64 function is written to the field named by the
     * backKey parked in showAntherRuleFunForm, with its display string in the model, its JSON in
     * the cache and a flag marking the cache as a function. childIsFun is shared by DIMEMBERRANGE,
     * DIMEMBER, RELATIONFUN and STRINGFUN; childIsFun2 by DIMEMBER2 and STRINGFUN2.
     */
    private void dealCloseCallBackOfAntherRuleFun(ClosedCallBackEvent closedCallBackEvent) {
        String val = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(val)) {
            RuleFunction ruleFun = (RuleFunction) SerializationUtils.deSerializeFromBase64(val);
            String backKey = this.getPageCache().get("backKey");
            if (MulMembChoose.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            } else if (SingleMembChoose.equals(backKey)) {

                this.getModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBER.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");

                String currentFunctionName = getCurrentFunctionName();
                if (isXRange(currentFunctionName)) {
                    refreshXRangeOtherDimensionList(false);
                }

            } else if (SingleMembChoose2.equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.DIMEMBER2.getKey(), ruleFun.getFunctionShowStr()); //单独成员
                this.getPageCache().put(FunctionItemEnum.DIMEMBER2.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun2", "true");

                String currentFunctionName = getCurrentFunctionName();
                if (isXRange(currentFunctionName)) {
                    refreshXRangeOtherDimensionList(true);
                }
            }
            else if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFunByAttributeVal", "true");
            } else if (FunctionItemEnum.RELATIONFUN.getKey().equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.RELATIONFUN.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.RELATIONFUN.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            }else if (FunctionItemEnum.STRINGFUN.getKey().equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.STRINGFUN.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.STRINGFUN.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            }else if (FunctionItemEnum.STRINGFUN2.getKey().equals(backKey)){
                this.getModel().setValue(FunctionItemEnum.STRINGFUN2.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.STRINGFUN2.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun2", "true");
            }
        }
        // backKey is dropped even when the nested form returned nothing.
        this.getPageCache().remove("backKey");
    }

    /**
     * Dimension-group result for RETURNPERIOD, ACCOUNT, DIMGROUP or DIMGROUP2, as a
     * FormulaMemberPojo in JSON; null or empty changes nothing.
     */
    private void dealCloseCallBackOfRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {//成员范围

        String val = (String) closedCallBackEvent.getReturnData();
        if (val == null || val.equals("")) {
            return;
        }
        String backKey = closedCallBackEvent.getActionId();
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(val, FormulaMemberPojo.class);

        String currentFunctionName = getCurrentFunctionName();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumberList = formulaMemberPojo.getRefDimMembers().stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toList());
        // A group without a member key is new: it gets "formult`" plus a global id, the first
        // dimension's member becomes the main member with its view id and number, and the rule id
        // is attached when bizRuleId is cached.
        if (StringUtils.isEmpty(formulaMemberPojo.getMemberKey())) {
            formulaMemberPojo.setMemberKey("formult`" + DBServiceHelper.genGlobalLongId());

            DimMemberPojo mainMemb = formulaMemberPojo.getRefDimMemberByDimNum(dimNumberList.get(0));
            formulaMemberPojo.setMainDimMemberId(mainMemb.getId());
            Long viewId = mainMemb.getViewId();
            formulaMemberPojo.setMainViewId(viewId);
            formulaMemberPojo.setMainViewNumber(RuleUtils.getViewNumber(modelCacheHelper, mainMemb.getDimNumber(), viewId));
            String bizRuleId = this.getPageCache().get("bizRuleId");
            if (StringUtils.isNotEmpty(bizRuleId)) {
                formulaMemberPojo.setRuleId(Convert.toLong(bizRuleId));
            }
        }
        String accountStr;
        // Dimension-group functions show all member names joined with "|", e.g. "A|B". A relation
        // function whose dimension is now part of the group is dropped, together with childIsFun.
        if (ToolEnum.isSelDimGroupFunc(currentFunctionName)) {
            StringBuilder stringBuilder = new StringBuilder();

            for (String dimNumber : dimNumberList) {
                DimMemberPojo memberPojo = formulaMemberPojo.getRefDimMemberByDimNum(dimNumber);
                stringBuilder.append(memberPojo.getName()).append("|");
            }
            stringBuilder.setLength(stringBuilder.length() - 1);
            accountStr = stringBuilder.toString();
            String relationDimNumber = RuleFunctionUtils.getRelationDimNumber(this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey()));
            if (dimNumberList.contains(relationDimNumber)) {
                this.getModel().setValue(FunctionItemEnum.RELATIONFUN.getKey(), null);
                this.getPageCache().remove(FunctionItemEnum.RELATIONFUN.getKey());
                this.getPageCache().remove("childIsFun");
            }
        } else {
            // Other functions show only the first member's name.
            DimMemberPojo mainMemb = formulaMemberPojo.getRefDimMemberByDimNum(dimNumberList.get(0));
            accountStr = mainMemb.getName();

        }

        // The field keeps the display text and the cache the full JSON under the key that opened
        // the picker, so reopening passes it back as dimMembInfo.
        this.getModel().setValue(backKey, accountStr);
        this.getPageCache().put(backKey, JsonUtils.getJsonString(formulaMemberPojo));

    }

    /**
     * Forgets cached selections and nested-function flags of member fields when another function
     * is selected; RELATIONFUN, STRINGFUN, ATTRIBUTEVAL, DIMGROUP and the view-number keys are not
     * touched here.
     */
    protected void clearCacheInfo() {
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(FunctionItemEnum.RETURNPERIOD.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBER.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBER2.getKey());
        pageCache.remove(FunctionItemEnum.ACCOUNT.getKey());
        pageCache.remove("childIsFun");
        pageCache.remove("childIsFunByAttributeVal");
        pageCache.remove("childIsFun2");
    }


    /*
     * 删除行
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The return entry must keep at least one row; deleting its last row is cancelled with a
        // tip.
        try {
            String entryName = e.getEntryProp().getName();
            if (entryName.equals(returnentityKey)) {
                int rowCount = this.getModel().getEntryRowCount(returnentityKey);
                if (rowCount == 1) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请至少维护一行记录。", "RuleFunctionEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#beforeDeleteRow", ex);
        }
    }

    /**
     * Refreshes the helper's preview after a return row is gone.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        try {
            String entryName = e.getEntryProp().getName();
            if (entryName.equals(FunctionItemEnum.RETURNENTITY.getKey())) {
                AbstractFunctionEditPlugin functionEditPlugin = this.getFunctionEditPlugin();
                functionEditPlugin.updateFunctionShow();
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#afterDeleteRow", ex);
        }
    }

    /**
     * Reconfigures the panel for the clicked function; a grid with a single row ignores the click.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        try {
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            int[] selectRows = entryGrid.getSelectRows();
            String functionName = null;
            // The name is read from the clicked row only when the grid reports a selection;
            // otherwise null reaches doAfterFunctionSelectChange.
            if (selectRows.length != 0) {
                DynamicObject obj = this.getModel().getEntryRowEntity(functionEntityKey, evt.getRow());
                functionName = obj.getString("functionname");
            }
            int entryRowCount = this.getModel().getEntryRowCount(functionEntityKey);
            if (1 == entryRowCount) {
                return;//重新选择自身无效
            } else {
                doAfterFunctionSelectChange(functionName);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#entryRowClick", e);
        }
    }

    /**
     * 获得模型id
     *
     * @return
     */
    @Override
    public Long getModelId() {
        // Model id from the custom param MODELID; 0 is returned only when reading it throws.
        Long modelId = 0L;
        try {
            modelId = (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#getModelId", e);
        }
        return modelId;
    }

    /**
     * Adds a model filter to the list F7s of the member and period fields, plus the dimension
     * number from the matching combo for DIMEMBER and DIMEMBER2.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try {
            String f7Key = beforeF7SelectEvent.getProperty().getName();
            FunctionItemEnum f7Item = FunctionItemEnum.getItemByKey(f7Key);
            QFBuilder qb = new QFBuilder("model", "=", getModelId());
            switch (f7Item) {
                case DIMEMBER:
                    qb.add("dimension.number", "=", this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null));
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                case DIMEMBER2:
                    qb.add("dimension.number", "=", this.getValue(FunctionItemEnum.DIMENSIONLIST2.getKey(), null));
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                case PERIOD:
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#beforeF7Select", e);
        }
    }

    /**
     * Range field: a dimension is required first; Attribute asks whether to pick members or build
     * a nested function, every other function goes straight to the range picker.
     */
    private void showChooseFormForMulSel() {
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String currentFunctionName = getCurrentFunctionName();
        if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)) {
            FormShowParameter showP = new FormShowParameter();
            showP.setFormId("eb_rulechoce");
            showP.getOpenStyle().setShowType(ShowType.Modal);
            showP.setCustomParam("isFun", "true");
            showP.setCloseCallBack(new CloseCallBack(this, MulMembChoose));
            this.getView().showForm(showP);
        } else {
            showMulMembForm();
        }
    }

    /**
     * Single-member field for side one or two: a dimension is required; the relation functions
     * listed below ask members versus nested function, others open the member picker directly.
     */
    private void showChooseFormForSingleSel(String dimMemberKey) {

        String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
        boolean isDimMember2 = isDimMember2(dimMemberKey);
        if(isDimMember2){
            dimensionListKey = FunctionItemEnum.DIMENSIONLIST2.getKey();
        }

        String closeCallBackKey = SingleMembChoose;
        if(isDimMember2){
            closeCallBackKey = SingleMembChoose2;
        }

        String dimNum = (String) this.getValue(dimensionListKey, null);
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String currentFunctionName = getCurrentFunctionName();
        if (RuleFunctionEnum.Sibling.getName().equals(currentFunctionName)
                || RuleFunctionEnum.Children.getName().equals(currentFunctionName)
                || RuleFunctionEnum.Relative.getName().equals(currentFunctionName)
                || RuleFunctionEnum.Parent.getName().equals(currentFunctionName)
                || RuleFunctionEnum.GetAttribute.getName().equals(currentFunctionName)
                || RuleFunctionEnum.Ancestor.getName().equals(currentFunctionName)
                || RuleFunctionEnum.GetNumber.getName().equals(currentFunctionName)
                || RuleFunctionEnum.GetName.getName().equals(currentFunctionName)
                || RuleFunctionEnum.XRange.getName().equals(currentFunctionName)) {
            FormShowParameter showP = new FormShowParameter();
            showP.setFormId("eb_rulechoce");
            showP.getOpenStyle().setShowType(ShowType.Modal);
            showP.setCustomParam("isFun", "true");
            showP.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
            this.getView().showForm(showP);
        } else {
            showSingleMembForm(dimMemberKey);
        }

    }

    /**
     * True only for the second member field's key.
     */
    private boolean isDimMember2(String dimMemberKey) {
        return dimMemberKey.equals(FunctionItemEnum.DIMEMBER2.getKey());
    }

    /**
     * Opens the member F7 for one side. The view comes from the view number cached at the last
     * pick, else the business model's default view for the dimension. Relative and Children use a
     * multi-select F7 bound to the left dataset for non-Account dimensions; all other functions
     * use a single-select F7. Account is scoped to getAccountDatasetIdsFilteredByMainDim in both
     * cases.
     */
    private void showSingleMembForm(String dimMemberKey) {
        String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
        boolean isDimMember2 = isDimMember2(dimMemberKey);
        if(isDimMember2){
            dimensionListKey = FunctionItemEnum.DIMENSIONLIST2.getKey();
        }
        String dimNumber = (String) this.getValue(dimensionListKey, null);
        if (StringUtils.isEmpty(dimNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String memNumbers = (String) this.getValue(dimMemberKey, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, dimMemberKey);
        String allValsViewNumberKey = "allvals_view_number";
        if(isDimMember2){
            allValsViewNumberKey= "allvals_view_number_2";
        }
        String viewNumberStr = this.getPageCache().get(allValsViewNumberKey);
        Long modelId = getModelId();
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimNumber);
        Long viewId = DimensionViewServiceHelper.getInstance().queryViewIdByViewNumber(modelId, dimension.getId(), viewNumberStr);
        if (IDUtils.isEmptyLong(viewId)) {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getBizCtrlRangeId(), dimNumber, modelId);
        }
        MemberF7Parameter f7Param;
        String currentFunctionName = getCurrentFunctionName();
        if (!RuleFunctionEnum.Relative.getName().equals(currentFunctionName) && !RuleFunctionEnum.Children.getName().equals(currentFunctionName)) {
            f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber));
            f7Param.setBusModelId(this.getBizCtrlRangeId());

            // 科目过滤数据集
            if (dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                f7Param.setDatasetIds(this.getAccountDatasetIdsFilteredByMainDim());
            }

            // Preselect only when both the cache and the field have values; numbers that no longer
            // resolve in the view are skipped.
            String selectNums = this.getPageCache().get(dimMemberKey);
            if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {
                Set<Long> seletedIds = Sets.newLinkedHashSet();
                String[] split = selectNums.split(",");
                for (String memNumber : split) {
                    kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    if (member != null) {
                        seletedIds.add(member.getId());
                    }
                }
                if (seletedIds.size() > 0) {
                    f7Param.setSelectIds(seletedIds);
                }
            }
        } else {
            f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber));
            f7Param.setBusModelId(this.getBizCtrlRangeId());

            // 科目过滤数据集
            if (dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                f7Param.setDatasetIds(getAccountDatasetIdsFilteredByMainDim());
            } else {
                f7Param.setDatasetId(this.getDatasetId());
            }

            String selectNums = this.getPageCache().get(dimMemberKey);
            if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {
                Set<Long> seletedIds = Sets.newLinkedHashSet();
                String[] split = selectNums.split(",");
                for (String memNumber : split) {
                    kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    if (member != null) {
                        seletedIds.add(member.getId());
                    }
                }
                if (seletedIds.size() > 0) {
                    f7Param.setSelectIds(seletedIds);
                }
            }
        }
        // The cached view number is spent once the F7 is set up; both removals use the same key.
        f7Param.setViewId(viewId);
        f7Param.setEnableView(true);
        this.getPageCache().remove(allValsViewNumberKey);
        String allValsViewNumber = "allvals_view_number";
        if(isDimMember2){
            allValsViewNumber = "allvals_view_number_2";
        }
        this.getPageCache().remove(allValsViewNumber);
        // Audit trail lists disabled members and keeps budget occupation visible.
        if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
            f7Param.setShowNotEnable(true);
            f7Param.setHideBudgetOccupation(false);
        }
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);

    }
    //属性值选择
    private void showChooseFormForSingleSelByAttitudeVal() {
        // Property value field: needs an attribute first; Attribute asks members versus nested
        // function, other functions open the value list directly.
        String attitude = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
        if(attitude == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择属性","RuleFunctionEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String currentFunctionName = getCurrentFunctionName();
        if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)) {
            FormShowParameter showP = new FormShowParameter();
            showP.setFormId("eb_rulechoce");
            showP.getOpenStyle().setShowType(ShowType.Modal);
            showP.setCustomParam("isFun", "true");
            showP.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ATTRIBUTEVAL_FUN));
            this.getView().showForm(showP);
        } else {
            this.showSingleAttributeValForm();
        }
    }

    /**
     * Single period F7 on BudgetPeriod with variables shown and the root not selectable,
     * preselecting cached period numbers when the field still shows a value.
     */
    private void showSinglePeriodF7() {
        String memNumbers = (String) this.getValue(FunctionItemEnum.PERIOD.getKey(), null);
        CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.PERIOD.getKey());
        Long viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getModelId(), SysDimensionEnum.BudgetPeriod.getNumber(), this.getModelId());
        MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(),
                NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.BudgetPeriod.getNumber()));
        f7Param.setBusModelId(this.getBizCtrlRangeId());

        String selectNums = this.getPageCache().get(FunctionItemEnum.PERIOD.getKey());
        if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {
            Set<Long> seletedIds = Sets.newLinkedHashSet();
            IModelCacheHelper modelCache = this.getIModelCacheHelper();
            String[] split = selectNums.split(",");
            for (String memNumber : split) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), viewId, memNumber);
                if (member != null) {
                    seletedIds.add(member.getId());
                }
            }
            if (seletedIds.size() > 0) {
                f7Param.setSelectIds(seletedIds);
            }
        }
        f7Param.setShowVariable(true);
        f7Param.setVariableType(1);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }


    /**
     * Opens the range picker for the multi-member field. Conditions are prefilled from the Base64
     * cache only when it holds plain members rather than a nested function, and the first
     * condition's view is reused.
     */
    private void showMulMembForm() {
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String selectedInfo = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        List<MemberCondition> memberConditionList = null;
        Long viewId = 0L;

        String childFun = this.getPageCache().get("childIsFun");// 已经是函数了 不用回显了
        if (StringUtils.isEmpty(childFun)) {
            if (selectedInfo != null) {
                memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(selectedInfo);
                viewId = IDUtils.toLong(memberConditionList.get(0).getViewId());
            }
        }

        RangeF7Param f7Param = new RangeF7Param();
        f7Param.setCon_list(memberConditionList);
        f7Param.setSingleSelect(false);
        f7Param.setCloseCallBack(new CloseCallBack(this, FunctionItemEnum.DIMEMBERRANGE.getKey()));
        long bizCtrlRangeId = this.getBizCtrlRangeId();
        f7Param.setBizModelId(bizCtrlRangeId);
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNum)){
            f7Param.setShowNotEnable(true);
            f7Param.setHideBudgetOccupation(false);
        }

        // Attribute and List allow excluding members; the ids of conditions already marked
        // excluded are passed back, skipping members that no longer resolve and zero ids.
        LambdaUtils.run(()->{
            // 限制函数
            if (!Arrays.asList(
                    RuleFunctionEnum.Attribute.getName(),
                    RuleFunctionEnum.List.getName()).contains(this.getCurrentFunctionName())) {
                return;
            }
            f7Param.setShowExclude(true);
            if (CollectionUtils.isEmpty(f7Param.getCon_list())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Set<Long> removeMemberIdLongSet = f7Param.getCon_list().stream()
                    .filter(item->Boolean.TRUE.equals(item.getRemoveBoolean()))
                    .map(item->{
                        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNum, IDUtils.toLong(item.getViewId()), item.getNumber());
                        if (member ==null) {
                            return null;
                        }
                        return member.getId();
                    })
                    .filter(item-> ObjUtils.notNullOrZero(item))
                    .collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(removeMemberIdLongSet)) {
                return;
            }
            f7Param.setExcludeMemberIds(removeMemberIdLongSet);
        });

        // 科目过滤数据集,外源数据可能是其它数据集
        if (dimNum.equals(SysDimensionEnum.Account.getNumber())) {
            QFBuilder qb = new QFBuilder();
            List<Long> dataSetIds = this.getAccountDatasetIdsFilteredByMainDim();
            qb.add("dataset", "in", dataSetIds);
            f7Param.setqFilters(qb.getFilters());
            CustomF7utils.openCustomF7Range(getModelId(), dimNum, 0L, this.getView(), f7Param);
        } else {
            if (IDUtils.isEmptyLong(viewId)) {
                viewId = BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNum, getModelId());
            }
            f7Param.setEnableView(true);
            CustomF7utils.openCustomF7Range(getModelId(), dimNum, viewId, this.getView(), f7Param);
        }
    }

    /**
     * 打开接口设置的自定义表F7
     *
     * @param fieldKey
     */
    private void showRangeMemberForm(String fieldKey) {
        //字符串类函数及Concat函数的维度可以为空
        String currentFunctionName = this.getCurrentFunctionName();
        // Dimension-group fields need a dimension unless the function is a string-group function
        // or Concat.
        if (FunctionItemEnum.DIMGROUP.getKey().equals(fieldKey) || FunctionItemEnum.DIMGROUP2.getKey().equals(fieldKey)) {
            String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            if (StringUtils.isEmpty(dimNum) && !ToolEnum.isDisPlayDimGroupStringFunc(currentFunctionName) && !RuleFunctionEnum.Concat.getName().equals(currentFunctionName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        FormShowParameter showP = new FormShowParameter();

        showP.setFormId("eb_rulemanagememberedit");
        showP.getOpenStyle().setShowType(ShowType.Modal);
        // The JSON cached for the field is passed so the picker opens on the current group.
        String cacheStr = this.getPageCache().get(fieldKey);
        if (cacheStr != null)
            showP.setCustomParam("dimMembInfo", cacheStr);
        showP.setCaption(ResManager.loadKDString("函数成员选择", "RuleFunctionEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        showP.setCloseCallBack(new CloseCallBack(this, fieldKey));
        showP.setCustomParam("model", getModelId());
        showP.setCustomParam("NoNeedPeriod", "true");
        showP.setCustomParam("parentFunction", currentFunctionName);
        boolean selDimGroupFunc = ToolEnum.isSelDimGroupFunc(currentFunctionName);
        // Dimension-group functions also get the main dimension, the left dataset (the range
        // dataset instead for Member when one is set) and the relation function's dimension.
        if (selDimGroupFunc) {
            showP.setCustomParam("isDimGroup", true);
            showP.setCustomParam("mainDim", this.getMainDimNumber());
            showP.setCustomParam("leftDataSet", this.getDatasetId());
            if (RuleFunctionEnum.Member.getName().equals(currentFunctionName) && IDUtils.isNotEmptyLong(this.getRangeDatasetId())) {
                showP.setCustomParam("leftDataSet", this.getRangeDatasetId());
            }
            showP.setCustomParam("relationDim", RuleFunctionUtils.getRelationDimNumber(this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey())));
        }
        showP.setCustomParam("isEmpFormulaStr", false);
        showP.setCustomParam("bizModelId", this.getBizCtrlRangeId());

        this.getView().showForm(showP);
    }


    /**
     * Opens a nested rule-function form for the field named by backKey, passing model, business
     * model, datasets, parent function name and dimension; its configured plugins are replaced by
     * RelationRuleFunctionEditPlugin. When the field's flag says it already holds a nested
     * function, functionKey and functionInfo are passed so the nested form opens in edit mode.
     * backKey is parked in the page cache for dealCloseCallBackOfAntherRuleFun.
     */
    private void showAntherRuleFunForm(String backKey) {
        String currentFunctionName = getCurrentFunctionName();
        boolean disPlayDimGroupStringFunc = ToolEnum.isDisPlayDimGroupStringFunc(currentFunctionName);
        boolean isConcat = RuleFunctionEnum.Concat.getName().equals(currentFunctionName);
        if (FunctionItemEnum.STRINGFUN.getKey().equals(backKey) || FunctionItemEnum.STRINGFUN2.getKey().equals(backKey)) {
            String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            if (StringUtils.isEmpty(dimNum) && !disPlayDimGroupStringFunc && !isConcat) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", this.getModelId());
        showParameter.setCustomParam("bizModelId", this.getBizCtrlRangeId());
        long nestedDatasetId = this.getDatasetId();
        //成员函数按所选数据集编号确定嵌套函数的数据集
        if (RuleFunctionEnum.Member.getName().equals(currentFunctionName)) {
            String memberDatasetVal = (String) this.getModel().getValue(FunctionItemEnum.DATASET.getKey());
            if (StringUtils.isNotEmpty(memberDatasetVal)) {
                IModelCacheHelper mc = this.getIModelCacheHelper();
                long bizCtrlRangeId = this.getBizCtrlRangeId();
                List<Long> dsIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
                for (Long dsId : dsIds) {
                    Dataset ds = mc.getDataSet(dsId);
                    if (ds != null && memberDatasetVal.equals(ds.getNumber())) {
                        nestedDatasetId = ds.getId();
                        break;
                    }
                }
            }
        }
        showParameter.setCustomParam("dataset", nestedDatasetId);
        showParameter.setCustomParam("rangedataset", this.getRangeDatasetId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "AntherRuleFun"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulefunction");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.rulemanage.RelationRuleFunctionEditPlugin");
        String funName = currentFunctionName;
        // Attribute-value path: the nested form sees its parent as AttributeValFun plus the chosen
        // attribute.
        if ( CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
            funName = "AttributeValFun";
            String attribute = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
            showParameter.setCustomParam("parentFunAttribute", attribute);
        }
        showParameter.setCustomParam("parentFunName", funName);
        String childFun = this.getPageCache().get("childIsFun");
        String childFun2 = this.getPageCache().get("childIsFun2");
        if (MulMembChoose.equals(backKey)) {
            String val = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());

            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (SingleMembChoose.equals(backKey)) {
            String val = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());

            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }
        else if (SingleMembChoose2.equals(backKey)) {
            String val = this.getPageCache().get(FunctionItemEnum.DIMEMBER2.getKey());

            if (StringUtils.isNotEmpty(childFun2) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }
        else if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
            String childIsFunByAttributeVal = this.getPageCache().get("childIsFunByAttributeVal");
            String val = this.getPageCache().get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            if (StringUtils.isNotEmpty(childIsFunByAttributeVal) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (FunctionItemEnum.RELATIONFUN.getKey().equals(backKey)) {
            String val = this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }else if (FunctionItemEnum.STRINGFUN.getKey().equals(backKey)){
            String val = this.getPageCache().get(FunctionItemEnum.STRINGFUN.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }else if (FunctionItemEnum.STRINGFUN2.getKey().equals(backKey)){
            String val = this.getPageCache().get(FunctionItemEnum.STRINGFUN2.getKey());
            if (StringUtils.isNotEmpty(childFun2) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }

        String mainDimNumber = getMainDimNumber();
        showParameter.setCustomParam("mainDimNumber", mainDimNumber);
        this.getPageCache().put("backKey", backKey);
        // The second single-member field uses the second combo; string-group functions and Concat
        // fall back to the main dimension when no dimension is chosen.
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        if (SingleMembChoose2.equals(backKey)){
            dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST2.getKey(), null);
        }
        if (dimNum == null && (disPlayDimGroupStringFunc || isConcat)) {
            dimNum = mainDimNumber;
        }
        showParameter.setCustomParam("parentFunDim", dimNum);
        showParameter.setCustomParam("parentFunItemKey", backKey);
        // Relation function under a dimension group: pass the group's dimensions, and the dataset
        // of its Account member, if present, replaces the dataset set above.
        String cacheStr = this.getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
        if(FunctionItemEnum.RELATIONFUN.getKey().equals(backKey) && cacheStr != null){
            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(cacheStr, FormulaMemberPojo.class);
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            List<String> selDims = refDimMembers.stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toList());
            showParameter.setCustomParam("parentAccSelDims",SerializationUtils.toJsonString(selDims));
            DimMemberPojo accountDimMem = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            if (accountDimMem != null) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                kd.epm.eb.common.cache.impl.Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMem.getId());
                showParameter.setCustomParam("dataset", account.getDatasetId());
            }
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Stores the mute flag inverted: needDeal false puts "true", needDeal true puts null.
     */
    private void setNeedDealPropertyChange(boolean needDeal) {
        if (needDeal) {
            this.getPageCache().put("NeedDealPropertyChange", null);
        } else {
            this.getPageCache().put("NeedDealPropertyChange", "true");
        }
    }

    /**
     * Changes are handled unless the flag is present; e.g. after setNeedDealPropertyChange(false)
     * this returns false until setNeedDealPropertyChange(true) is called.
     */
    private boolean checkNeedDealPropertyChange() {
        String result = this.getPageCache().get("NeedDealPropertyChange");
        if (result == null) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * 获取当前行函数的名称
     *
     * @return
     */
    private String getCurrentFunctionName() {
        // Function name of the first selected grid row, or null with no selection.
        EntryGrid entryGrid = this.getControl(functionEntityKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            DynamicObject row = this.getModel().getEntryRowEntity(functionEntityKey, selectRows[0]);

            if (row != null)
                return row.getString("functionname");
        }
        return null;
    }

    /**
     * Returns the helper, creating it on first need from the selected function. The class name is
     * the package, the enum's short name and "FunctionEdit", e.g. short name X gives
     * ...functionEdit.XFunctionEdit; a missing class falls back to AbstractFunctionEditPlugin
     * itself. Other reflection failures leave it null, which, like having no selection, raises the
     * "select a function" error. Once created it is kept even if the selection changes.
     */
    protected AbstractFunctionEditPlugin getFunctionEditPlugin() {

        String functionName = getCurrentFunctionName();
        if (this.functionEditPlugin == null && StringUtils.isNotEmpty(functionName)) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
            String functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit." + functionEnum.getShortName() + "FunctionEdit";
            try {
                this.functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
            } catch (Exception e) {
                if (e instanceof ClassNotFoundException) {
                    try {
                        functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit." + "AbstractFunctionEditPlugin";
                        this.functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
                    } catch (Exception ex) {
                        throw new KDBizException(ex.toString());
                    }
                }
            }
            if (functionEditPlugin != null) {
                functionEditPlugin.setFormPlugin(this);
                functionEditPlugin.setFunctionName(functionName);
            }
        }
        if (functionEditPlugin == null) {
            throw new KDBizException(ResManager.loadKDString("请选择函数。", "RuleFunctionEditPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        return this.functionEditPlugin;
    }


    /**
     * 查询
     *
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        try {
            QFBuilder qb = new QFBuilder("id", "=", 887661850899042363L);

            Collection<DynamicObject> catalog = BusinessDataServiceHelper.loadFromCache(
                    SysDimensionEnum.Entity.getMemberTreemodel(),
                    "id,model.id,model.number,parent.id as pId",
                    qb.toArrays()
            ).values();
            for (DynamicObject doj : catalog) {
                doj.get("parent.id");
            }
            // Blank text only shows a tip. Matching is a case-insensitive substring test taking
            // the first hit from the top; the hit is selected, a row click is raised so the panel
            // follows, and the lowercased text and index are kept for next and previous. No hit
            // clears the search state.
            String searchText = searchEnterEvent.getText();
            if (searchText == null || searchText.trim().equals("")) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称。", "RuleFunctionEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            searchText = searchText.toLowerCase(Locale.getDefault());
            IDataModel dataModel = this.getModel();
            int matchIndex = -1;
            int rowCount = dataModel.getEntryRowCount(functionEntityKey);
            for (int index = 0; index < rowCount; index++) {
                String functionName = (String) dataModel.getValue("functionname", index);
                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }
            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);
                getOrCacheSearchStr(searchText);
                getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无相关数据", "RuleFunctionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                getOrCacheSearchStr("");
                getOrSetSearchRowIndex(search_rowIndex_forRemove);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleFunctionEditPlugin#search", e);
        }
    }

    /**
     * Continues downward from the cached match; with no cached index it starts at row 0. Example:
     * text "val" last matched at row 4, so the next match is sought from row 5.
     */
    private void searchNext() {
        String searchText = getOrCacheSearchStr(null);
        if (searchText != null) {
            int matchIndex = -1;
            IDataModel dataModel = this.getModel();
            int currentIndex = getOrSetSearchRowIndex(search_rowIndex_forGet);
            int rowCount = dataModel.getEntryRowCount(functionEntityKey);
            for (int index = currentIndex + 1; index < rowCount; index++) {
                String functionName = (String) dataModel.getValue("functionname", index);
                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }
            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);
                getOrCacheSearchStr(searchText);
                getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已是匹配的最后一行数据。", "RuleFunctionEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Continues upward from the cached match; with no cached index the loop gets no rows and the
     * first-match tip shows.
     */
    private void searchPre() {
        String searchText = getOrCacheSearchStr(null);
        if (searchText != null) {
            IDataModel dataModel = this.getModel();
            int currentIndex = getOrSetSearchRowIndex(search_rowIndex_forGet);
            int matchIndex = -1;
            for (int index = currentIndex - 1; index >= 0; index--) {
                String functionName = (String) dataModel.getValue("functionname", index);
                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }
            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);
                getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已是匹配的第一行数据。", "RuleFunctionEditPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Mode by argument: -1 reads the cached index and returns -1 if none, -2 removes it and
     * returns -2, anything else is stored and returned.
     */
    protected int getOrSetSearchRowIndex(int rowIndex) {
        if (rowIndex == search_rowIndex_forGet) {
            String cache = getPageCache().get(search_rowIndex_key);
            if (cache != null) {
                rowIndex = Integer.parseInt(cache);
            }
        } else if (rowIndex == search_rowIndex_forRemove) {
            getPageCache().remove(search_rowIndex_key);
        } else {//cache index
            getPageCache().put(search_rowIndex_key, String.valueOf(rowIndex));
        }
        return rowIndex;
    }

    /**
     * @param text if null just get value cached
     * @return
     */
    protected String getOrCacheSearchStr(String text) {
        // Null reads the cached text; "" clears it; other text is stored. Writes return null.
        if (text == null) {
            return getPageCache().get(function_search_str);
        } else {
            if (text.equals(""))
                text = null;
            getPageCache().put(function_search_str, text);
            return null;
        }
    }
}

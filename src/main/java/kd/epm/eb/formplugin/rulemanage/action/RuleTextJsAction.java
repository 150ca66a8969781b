package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则公式编辑器中公式成员和取值函数的前端事件处理
 */
public class RuleTextJsAction extends RuleJsAction {

    /**
     * Used only by findDatasetNumberFromFunction, to record failures while reading a function's
     * parameters before the search falls back to the sub-item list.
     */
    private static final Log log = LogFactory.getLog(RuleTextJsAction.class);

    /**
     * Keeps the plugin and event arguments in the base class. Every handler below reads its JSON
     * payload from this.args.getEventArgs().
     */
    public RuleTextJsAction(RuleManagePlugin3 targetPlugin, CustomEventArgs eventArgs) {
        super(targetPlugin, eventArgs);
    }


    /**
     * Opens the member-range tab for a double-clicked formula item. The payload holds modelPojo,
     * ruleManageRowPojo and formulaPojo. For non-member items the method stops after the
     * account-range check and the order-number update, without touching the grid.
     */
    public void showMembRange() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"),
                RuleManageRowPojo.class);
        FormulaPojo currentFormulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"),
                FormulaPojo.class);
        // The row decoded on its own from the payload is used only for its id. The row object
        // taken from modelPojo is the one changed here and later sent back through
        // updateModelPojo.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        if (ruleManageRowPojo == null) {
            return;
        }
        // Unless the rule's main dimension is the account dimension, the applicable range must
        // already hold account members. Without them a KDBizException stops the handler before the
        // grid or the model changes.
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                    item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(
                        ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }

        });
        // Stores the row's one-based position in the model's row list; for example, the third row
        // gets 3. A row that indexOf cannot find would get 0.
        ruleManageRowPojo.setOrderNumberInteger(modelPojo.getRuleManageRowPojoList().indexOf(ruleManageRowPojo) + 1);


        // Only member items have a member range. Function and text items end here, after the order
        // number has already been set.
        if (!"member".equals(currentFormulaPojo.getTypeString())) {
            return;
        }

        // Item 0 is the left side of the equation. rebuildEntryEntity also requires it to be a
        // member, and otherwise leaves the grid as it was.
        FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);

        // The rebuild may trim currentFormulaPojo's notMainMemberList. That object was decoded
        // separately from the payload, so the trimmed list has to be copied onto the matching item
        // in modelPojo afterwards.
        rebuildEntryEntity(currentFormulaPojo, firstFormulaPojo, ruleManageRowPojo);

        // Matches by uuid. A null uuid on the clicked item matches nothing, so in that case no
        // sync and no front-end update happen.
        FormulaPojo matchedFormulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item ->
                currentFormulaPojo.getUuidString() != null && currentFormulaPojo.getUuidString().equals(item.getUuidString()));
        if (matchedFormulaPojo != null) {
            // 将重建后的 notMainMemberList 同步到 modelPojo 中对应的公式成员
            matchedFormulaPojo.setNotMainMemberList(currentFormulaPojo.getNotMainMemberList());

            // The model is pushed back to the front end only when a matching item was found and
            // synced. The last argument is passed as null.
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        }

        // Remembers which item the range grid belongs to. entryEntityRowChangeUpdate reads this
        // uuid to apply later grid edits to that item.
        getPageCache().put("currentFormulaPojo", currentFormulaPojo.getUuidString());
        Tab tab = (Tab) this.getPlugin().getControl("tabap");
        tab.activeTab("rangetab");
        // The grid is editable unless the row's read-only flag is exactly TRUE; a null flag counts
        // as editable.
        this.getView().setEnable(!Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean()), "dimmembentity");
    }

    /**
     * 重建成员参照维度的分录
     *
     * @param currentFormulaPojo   当前双击的成员公式
     * @param firstFormulaPojo     最左侧成员公式
     * @param ruleManageRowPojo    规则行
     */
    private void rebuildEntryEntity(
            FormulaPojo currentFormulaPojo,
            FormulaPojo firstFormulaPojo,
            RuleManageRowPojo ruleManageRowPojo) {
        // Both items must exist and both must be members. Otherwise the method returns before the
        // grid is cleared, so the current rows stay.
        if (currentFormulaPojo == null || firstFormulaPojo == null) {
            return;
        }

        if (!"member".equals(currentFormulaPojo.getTypeString()) || !"member".equals(firstFormulaPojo.getTypeString())) {
            return ;
        }

        IDataModel dataModel = this.getModel();

        // All rows are removed before the dimension list is computed. The grid then holds exactly
        // one row per dimension in the new list, and it stays empty if a later step throws.
        dataModel.deleteEntryData("dimmembentity");

        // Filled by the dimension lookup with the left-side dataset's dimension numbers plus the
        // account dimension number. Any dimension missing from this set gets a leading asterisk in
        // its row name.
        Set<String> leftDimensionNumberStringSet = new HashSet<>(16);

        List<Dimension> currentDimensionList =
                getDimensionForFormulaMemberWithRelationDataset(leftDimensionNumberStringSet,
                        currentFormulaPojo, ruleManageRowPojo);
        // Model id and model cache are shared by the member, view and dimension lookups below.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

        // 过滤掉不在当前维度列表中的非主维度成员
        Set<String> currentDimNumberSet =
                currentDimensionList.stream().map(Dimension::getNumber).collect(Collectors.toSet());
        // This list belongs to currentFormulaPojo, so the removeIf below changes the item itself.
        // The list must therefore be mutable.
        List<FormulaMembPojo> notMainMemberList = currentFormulaPojo.getNotMainMemberList();
        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
            // Null entries are kept. For example, with dimensions {A, B}, a non-main member on
            // dimension C is removed and removed becomes true.
            boolean removed = notMainMemberList
                    .removeIf(pojo -> pojo != null && !currentDimNumberSet.contains(pojo.getDimNumber()));
            if (removed) {
                // 将过滤后的结果写回 POJO
                currentFormulaPojo.setNotMainMemberList(notMainMemberList.isEmpty() ? null : notMainMemberList);
            }

        }

        // Maps a dimension number to the single non-main member to show for it. Dimensions that
        // hold several members are left out, so their member cells stay blank.
        Map<String, FormulaMembPojo> notMainMemberMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
            // Groups the members by dimension and keeps the numbers that occur more than once; for
            // example, two members on dimension E give {E}. If every dimension occurs once, the
            // result is an empty set.
            Set<String> dimsionNumberStringSet = LambdaUtils.get(() -> {
                List<List<FormulaMembPojo>> formulaMembPojoListList = notMainMemberList.stream()
                        .collect(Collectors.groupingBy(item -> item.getDimNumber())).values().stream()
                        .filter(item -> CollectionUtils.isNotEmpty(item) && item.size() > 1)
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(formulaMembPojoListList)) {
                    return Collections.emptySet();
                }
                return formulaMembPojoListList.stream().map(item -> item.get(0).getDimNumber()).collect(Collectors.toSet());
            });
            if (CollectionUtils.isNotEmpty(dimsionNumberStringSet)) {
                // Shows a single tip that names every duplicated dimension, joined by commas.
                // Dimension numbers the cache does not know are left out of the list.
                String messageString = dimsionNumberStringSet.stream().map(item -> modelCacheHelper.getDimension(item)).filter(item -> item != null).map(item -> item.getName()).collect(Collectors.joining(","));
                this.getPlugin().getView().showTipNotification(ResManager.loadResFormat("成员范围中维度“%1”存在多个成员，请重新选择。", "RuleManagePlugin2_117", "epm-eb-formplugin", messageString));
            }
            // Duplicated dimensions are filtered out first because Collectors.toMap throws on a
            // repeated key.
            notMainMemberMap = notMainMemberList.stream().filter(item -> !dimsionNumberStringSet.contains(item.getDimNumber())).collect(Collectors.toMap(item -> item.getDimNumber(), pojo -> pojo));
        }

        // Creates one empty row per dimension up front. rowIndex then walks the rows in the same
        // order as currentDimensionList.
        this.getModel().batchCreateNewEntryRow("dimmembentity", currentDimensionList.size());
        int rowIndex = 0;

        for (Dimension dimension : currentDimensionList) {
            String dimNum = dimension.getNumber();
            // This cache dimension is used only to resolve view names and numbers for the row.
            kd.epm.eb.common.cache.impl.Dimension cacheDimension = modelCacheHelper.getDimension(dimNum);
            dataModel.setValue("dimensionnum", dimNum, rowIndex);
            // 不在左等式数据集中的维度，名称前加*号
            String dimName;
            // The account number is always in the set, so the account row is never starred. A
            // dimension named R that is absent from the left dataset is shown as *R.
            if (!leftDimensionNumberStringSet.contains(dimension.getNumber())) {
                dimName = "*" + dimension.getName();
            } else {
                dimName = dimension.getName();
            }
            dataModel.setValue("dimension", dimName, rowIndex);
            // The row for the rule's main dimension shows the item's own member. If the item has
            // no view id, the lookup falls back to the row's main-dimension view.
            if (dimNum.equals(ruleManageRowPojo.getDimensionNumberString())) {
                Long mainViewId = IDUtils.toLong(currentFormulaPojo.getViewIdString());
                if (IDUtils.isEmptyLong(mainViewId)) {
                    mainViewId = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
                }
                // The member is resolved by dimension, view and member number, not by id.
                Member member = modelCacheHelper.getMember(dimNum, mainViewId, currentFormulaPojo.getNumberString());
                dataModel.setValue("dimmember",
                        RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
                // The view columns are filled only when a view id exists and the cache knows that
                // view. dimviewid is written from the item's own view id string, not from the
                // fallback id.
                if(IDUtils.isNotEmptyLong(mainViewId)){
                    View view = cacheDimension.getView(mainViewId);
                    if(view != null){
                        dataModel.setValue("dimview", RuleUtils.formatNameAndNum(view.getName(), view.getNumber()), rowIndex);
                        dataModel.setValue("dimviewnum", view.getNumber(), rowIndex);
                        dataModel.setValue("dimviewid", currentFormulaPojo.getViewIdString(), rowIndex);
                    }
                }
            } else {
                // Other dimensions show the mapped non-main member when there is one. Otherwise
                // the row keeps only its dimension number and name.
                FormulaMembPojo formulaMembPojo = notMainMemberMap.get(dimNum);
                if (formulaMembPojo != null) {
                    // A variable member with a blank number only raises an error tip; the loop
                    // goes on with the next row, and this row's member cells stay empty.
                    if (formulaMembPojo.isVariable()) {
                        if (StringUtils.isBlank(formulaMembPojo.getNumberString())) {
                            getView().showErrorNotification(ResManager.loadResFormat("成员范围中维度“%1”下维度成员不存在，请重新选择。",
                                    "RuleManagePlugin2_121", "epm-eb-formplugin", dimension.getName()));
                        } else {
                            // 处理变量成员
                            DynamicObject periodvariableDynamicObject =
                                    ReportVarUtil.getPeriodvariableDynamicObject(modelIdLong, dimNum,
                                            formulaMembPojo.getNumberString());
                            // For a variable member, name and number are taken from the
                            // period-variable record, not from the member cache.
                            String name = periodvariableDynamicObject.getString("name");
                            String number = periodvariableDynamicObject.getString("number");

                            dataModel.setValue("dimmember",
                                    RuleUtils.formatNameAndNum(name, number), rowIndex);
                            dataModel.setValue("dimmembernum", number, rowIndex);
                            // 变量成员不记视图和视图id
                        }
                    } else {
                        // A normal non-main member is resolved by its own view id and number. Its
                        // view columns follow the same rule as the main-dimension row.
                        Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimNum, notMainViewId,
                                formulaMembPojo.getNumberString());
                        dataModel.setValue("dimmember",
                                RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                        dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
                        if (IDUtils.isNotEmptyLong(notMainViewId)) {
                            View view = cacheDimension.getView(notMainViewId);
                            if (view != null) {
                                dataModel.setValue("dimview",
                                        RuleUtils.formatNameAndNum(view.getName(), view.getNumber()), rowIndex);
                                dataModel.setValue("dimviewnum", view.getNumber(), rowIndex);
                                dataModel.setValue("dimviewid", formulaMembPojo.getViewIdString(), rowIndex);
                            }
                        }
                    }
                }
            }
            // Advanced once per dimension, whether or not the row got a member, so rows stay
            // aligned with currentDimensionList.
            rowIndex++;
        }
    }

    /**
     * 根据公式成员，获取公式成员所属的维度列表。
     *
     * @param currentFormulaPojo    当前公式成员
     * @param ruleManageRowPojo     规则
     * @return 维度列表
     */
    public static List<Dimension> getDimensionForFormulaMember(FormulaPojo currentFormulaPojo,
                                                               RuleManageRowPojo ruleManageRowPojo) {
        // Passes null, so no left-side dimension numbers are collected.
        return getDimensionForFormulaMember(null, currentFormulaPojo, ruleManageRowPojo);
    }

    /**
     * 获取维度列表（优先从关系数据集获取）
     * <p>
     * 如果能从相关的取值函数中找到数据集，则从该数据集获取维度列表；
     * 否则按公式成员获取维度列表。
     *
     * @param leftDimensionNumberStringSet 左侧维度编号集合
     * @param currentFormulaPojo 当前成员公式
     * @param ruleManageRowPojo 规则行
     * @return 维度列表
     */
    private List<Dimension> getDimensionForFormulaMemberWithRelationDataset(
            Set<String> leftDimensionNumberStringSet,
            FormulaPojo currentFormulaPojo,
            RuleManageRowPojo ruleManageRowPojo) {
        // A dataset found through a related value function takes priority over the member's
        // account member and over the left-side dataset.
        String relationDatasetNumber =
                findRelationFunctionDatasetNumber(currentFormulaPojo, ruleManageRowPojo);
        if (StringUtils.isNotBlank(relationDatasetNumber)) {
            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            // The number is matched against every dataset of the model. If none carries it,
            // control falls through to the member-based lookup below.
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelIdLong);
            for (Dataset ds : datasets) {
                if (ds.getNumber().equals(relationDatasetNumber)) {
                    // The left-side dimensions are read here only to fill the caller's set. The
                    // grid's asterisk marking therefore still compares against the left-side
                    // dataset.
                    List<Dimension> leftDimensionList =
                            DatasetServiceHelper.getInstance()
                                    .listDimensionByDatasetId(RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
                    if (leftDimensionNumberStringSet != null) {
                        leftDimensionList.forEach(dimension -> leftDimensionNumberStringSet.add(dimension.getNumber()));
                        leftDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
                    }
                    List<Dimension> datasetDimList =
                            DatasetServiceHelper.getInstance().listDimensionByDatasetId(ds.getId());
                    // A synthetic account dimension with id 0 goes first. Any account dimension
                    // the dataset reports is skipped so that there is one account row. Unlike the
                    // member-based path, this list keeps the dataset's order and is not sorted by
                    // seq.
                    Dimension accountDim =
                            new Dimension(0L, SysDimensionEnum.Account.getChineseName(),
                                    SysDimensionEnum.Account.getNumber());
                    List<Dimension> result = new ArrayList<>();
                    result.add(accountDim);
                    for (Dimension dim : datasetDimList) {
                        if (!SysDimensionEnum.Account.getNumber().equals(dim.getNumber())) {
                            result.add(dim);
                        }
                    }
                    return result;
                }
            }
        }

        return getDimensionForFormulaMember(leftDimensionNumberStringSet, currentFormulaPojo, ruleManageRowPojo);
    }

    /**
     * 查找与当前成员公式相关的取值函数的参照数据集编号
     *
     * @param currentFormulaPojo 当前成员公式
     * @param ruleManageRowPojo 规则行
     * @return 数据集编号，找不到则返回null
     */
    private String findRelationFunctionDatasetNumber(FormulaPojo currentFormulaPojo, RuleManageRowPojo ruleManageRowPojo) {
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

        // Finds the item's position by uuid. A null uuid, or an item no longer in the list,
        // returns null and leaves the dimension lookup to the member path.
        int currentIndex = -1;
        for (int i = 0; i < formulaPojoList.size(); i++) {
            if (currentFormulaPojo.getUuidString() != null &&
                    currentFormulaPojo.getUuidString().equals(formulaPojoList.get(i).getUuidString())) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex < 0) {
            return null;
        }

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 1. 优先检查紧随其后的 text(",") + function 组合
        int commaIdx = currentIndex + 1;
        // For example, with [member, text ",", function] and the member at index 0, indexes 1 and
        // 2 must both exist. If the list is shorter, this check is skipped.
        int funIdx = currentIndex + 2;
        if (commaIdx < formulaPojoList.size() && funIdx < formulaPojoList.size()) {
            FormulaPojo commaPojo = formulaPojoList.get(commaIdx);
            FormulaPojo funPojo = formulaPojoList.get(funIdx);
            // Only a comma text item directly followed by a function item counts. Any other item
            // in between skips this check.
            if (commaPojo != null && "text".equals(commaPojo.getTypeString()) && ",".equals(commaPojo.getValueString())
                    && funPojo != null && "function".equals(funPojo.getTypeString())) {
                // If this function yields no dataset, the search does not stop; the member's own
                // child slots are tried next.
                String result = findDatasetNumberFromFunction(modelCacheHelper, funPojo);
                if (StringUtils.isNotBlank(result)) {
                    return result;
                }
            }
        }

        // 2. 检查当前公式自身的子函数（childFormulaPojo 等字段）
        String result = findDatasetNumberFromFunction(modelCacheHelper, currentFormulaPojo.getChildFormulaPojo());
        if (StringUtils.isNotBlank(result)) {
            return result;
        }

        result = findDatasetNumberFromFunction(modelCacheHelper, currentFormulaPojo.getChildFormulaPojo2());
        if (StringUtils.isNotBlank(result)) {
            return result;
        }

        result = findDatasetNumberFromFunction(modelCacheHelper, currentFormulaPojo.getChildFormulaPojoByAttributeVal());
        if (StringUtils.isNotBlank(result)) {
            return result;
        }

        return null;
    }

    /**
     * 从函数FormulaPojo中查找数据集编号
     *
     * @param modelCacheHelper 模型缓存助手
     * @param funPojo 函数公式成员
     * @return 数据集编号
     */
    private String findDatasetNumberFromFunction(IModelCacheHelper modelCacheHelper, FormulaPojo funPojo) {
        // A null slot or a non-function item ends this branch of the recursion with null.
        if (funPojo == null || !"function".equals(funPojo.getTypeString())) {
            return null;
        }

        // All parameter reading happens inside the try. Any exception, including a failed String
        // cast or failed JSON parsing, is logged, and the search then falls back to the sub-item
        // list.
        try {
            IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, funPojo);
            // allValues maps parameter keys to values. Each lookup below casts the value to
            // String.
            Map<String, Object> allValues = ruleFunction.getAllVals();

            // 直接获取数据集参数
            String datasetNumber = (String) allValues.get(FunctionItemEnum.DATASET.getKey());
            // An explicit dataset parameter has the highest priority and is returned as it is.
            if (StringUtils.isNotBlank(datasetNumber)) {
                return datasetNumber;
            }

            // 从维度组合中获取科目对应的数据集
            String dimGroupStr = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
            if (StringUtils.isNotBlank(dimGroupStr)) {
                // dimGroupStr is JSON for a FormulaMemberPojo. Its account member is looked up
                // with no view, and that member's dataset id is turned into a dataset number.
                FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                DimMemberPojo accountDimMemPojo =
                        formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
                if (accountDimMemPojo != null) {
                    Member accountMem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMemPojo.getNumber());
                    if (accountMem != null) {
                        return modelCacheHelper.getDataSetNumberByDataSet(accountMem.getDatasetId());
                    }
                }
            }

            // dimensionList 为科目维度时，从 dimMember 或 dimMemberRange 中取科目成员，
            // 通过该成员查找所属的数据集编号
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            // Runs only when the function's first dimension parameter is the account dimension.
            // Otherwise the search goes straight on to the second dimension parameter.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                if (StringUtils.isNotBlank(dimMember)) {
                    // dimMember 可能是英文逗号分隔的成员编号列表，取第一个
                    String[] split = dimMember.split(",");
                    // For example, a value of "m1,m2" looks up only m1. If the cache does not know
                    // m1, the search continues with the member range.
                    Member mem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                            split[0]);
                    if (mem != null) {
                        return modelCacheHelper.getDataSetNumberByDataSet(mem.getDatasetId());
                    }
                }
                // childIsFun 为 "true" 时引用的是另一个函数的结果，跳过 dimMemberRange，改从子函数中查找
                String childIsFun = (String) allValues.get("childIsFun");
                // Any value other than the exact string "true", including null, means the member
                // range is read.
                if (!"true".equals(childIsFun)) {
                    // 从 dimMemberRange 反序列化出成员条件列表，取第一个成员
                    String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                    if (StringUtils.isNotBlank(dimMemberRange)) {
                        try {
                            // The range is a Base64-serialized list of MemberCondition. Only the
                            // first condition's number is used to find the account member.
                            List<MemberCondition> memberConditionList = (List<MemberCondition>)SerializationUtils.deSerializeFromBase64(dimMemberRange);
                            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                String memNumber = memberConditionList.get(0).getNumber();
                                if (StringUtils.isNotBlank(memNumber)) {
                                    Member mem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                                            null, memNumber);
                                    if (mem != null) {
                                        return modelCacheHelper.getDataSetNumberByDataSet(mem.getDatasetId());
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // 反序列化失败，继续走子函数兜底逻辑
                        }
                    }
                }
                // 未找到时检查子函数
                String childResult = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojo());
                if (StringUtils.isNotBlank(childResult)) {
                    return childResult;
                }
                childResult = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojo2());
                if (StringUtils.isNotBlank(childResult)) {
                    return childResult;
                }
                childResult = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojoByAttributeVal());
                if (StringUtils.isNotBlank(childResult)) {
                    return childResult;
                }
            }
            // dimensionList2 为科目维度时，从 dimMember2 或 childFormulaPojo2 中查找
            String dimNumber2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            // The second dimension parameter is checked the same way, but its fallback searches
            // only childFormulaPojo2.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber2)) {
                // childIsFun2 为 "true" 时 dimMember2 引用的是另一个函数的结果，跳过
                String childIsFun2 = (String) allValues.get("childIsFun2");
                if (!"true".equals(childIsFun2)) {
                    String dimMember2 = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
                    if (StringUtils.isNotBlank(dimMember2)) {
                        String[] split = dimMember2.split(",");
                        Member mem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                                split[0]);
                        if (mem != null) {
                            return modelCacheHelper.getDataSetNumberByDataSet(mem.getDatasetId());
                        }
                    }
                }
                // childFormulaPojo2 is also searched when dimMember2 was blank or matched no
                // cached member, not only when childIsFun2 is "true".
                String childResult2 = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojo2());
                if (StringUtils.isNotBlank(childResult2)) {
                    return childResult2;
                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so a malformed function cannot stop the member
            // range from opening. The search goes on with the sub-item list.
            log.error("findDatasetNumberFromFunctionError", e);
        }

        // 最后从 subFormulaPojoList 中查找科目成员（兜底）
        return findDatasetNumberFromSubFormulaPojoList(modelCacheHelper, funPojo);
    }

    /**
     * 从 subFormulaPojoList 中查找科目成员对应的数据集编号（兜底方法）
     * <p>
     * 仅当 subFormulaPojoList 第三个元素为科目维度时查找。
     *
     * @param modelCacheHelper 模型缓存助手
     * @param funPojo 函数公式成员
     * @return 数据集编号
     */
    private String findDatasetNumberFromSubFormulaPojoList(IModelCacheHelper modelCacheHelper, FormulaPojo funPojo) {
        // At least three sub-items are needed. For example, a list of two returns null at once,
        // and the child slots are not searched.
        List<FormulaPojo> subList = funPojo.getSubFormulaPojoList();
        if (CollectionUtils.isEmpty(subList) || subList.size() < 3) {
            return null;
        }
        FormulaPojo dimPojo = subList.get(2);
        // The third sub-item's number must equal the account dimension number. Otherwise the
        // method again returns null without searching the child slots.
        if (dimPojo == null || !SysDimensionEnum.Account.getNumber().equals(dimPojo.getNumberString())) {
            return null;
        }
        // 第三个元素是科目维度时，遍历 subList 找到科目类型成员
        for (FormulaPojo item : subList) {
            if (item != null && "member".equals(item.getTypeString())
                    && StringUtils.isNotBlank(item.getNumberString())) {
                // 取最后一个"."前的部分作为成员编号
                String memberNumber = item.getNumberString();
                // Removes the text after the last dot; for example, "X.Y" becomes "X". A number
                // with no dot, or whose only dot is at index 0, is kept whole.
                int dotIdx = memberNumber.lastIndexOf(".");
                if (dotIdx > 0) {
                    memberNumber = memberNumber.substring(0, dotIdx);
                }
                Member mem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberNumber);
                // Member items whose account member is unknown or has no dataset id are skipped,
                // and the loop tries the next member item.
                if (mem != null && IDUtils.isNotEmptyLong(mem.getDatasetId())) {
                    return modelCacheHelper.getDataSetNumberByDataSet(mem.getDatasetId());
                }
            }
        }
        // 从子函数中查找
        String childResult = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojo());
        if (StringUtils.isNotBlank(childResult)) {
            return childResult;
        }
        childResult = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojo2());
        if (StringUtils.isNotBlank(childResult)) {
            return childResult;
        }
        childResult = findDatasetNumberFromFunction(modelCacheHelper, funPojo.getChildFormulaPojoByAttributeVal());
        if (StringUtils.isNotBlank(childResult)) {
            return childResult;
        }
        return null;
    }

    /**
     * 根据公式成员，获取公式成员所属的维度列表。<br>
     * 公式成员带有科目成员时，取该科目所属数据集的维度；否则取左等式数据集的维度。科目维度总是加入列表。
     * @param leftDimensionNumberStringSet  不为空时收集左等式数据集的维度编号
     * @param currentFormulaPojo    当前公式成员
     * @param ruleManageRowPojo     规则
     * @return 维度列表
     */
    public static List<Dimension> getDimensionForFormulaMember(Set<String> leftDimensionNumberStringSet,
                                                               FormulaPojo currentFormulaPojo,
                                                               RuleManageRowPojo ruleManageRowPojo) {
        // When the rule's main dimension is the account dimension, the account member is the item
        // itself. Otherwise it is the item's non-main member on the account dimension, or null if
        // there is none.
        String currentFormulaPojoAccountMemberNumberString = LambdaUtils.get(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return currentFormulaPojo.getNumberString();
            }
            FormulaMembPojo accountFormulaMembPojo =
                    LambdaUtils.getTarget(currentFormulaPojo.getNotMainMemberList(),
                            item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
            return LambdaUtils.ifPresent(accountFormulaMembPojo, item -> item.getNumberString());
        });

        // The left-side dataset's dimensions are read on every call, because they serve both as
        // the default list and as the source for the caller's set.
        List<Dimension> leftDimensionList =
                DatasetServiceHelper.getInstance().listDimensionByDatasetId(RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));

        // A null set means the caller does not need left-side numbers. The account number is
        // always added so that the account row is never starred.
        if (leftDimensionNumberStringSet != null) {
            leftDimensionList.forEach(dimension -> leftDimensionNumberStringSet.add(dimension.getNumber()));
            leftDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
        }

        // With no account member, the left-side dimensions are used. With one, the dimensions of
        // that member's dataset are used; for example, an account member in dataset D gives D's
        // dimensions even when the left side uses another dataset.
        List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
            if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                return leftDimensionList;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                    ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            // The account member is looked up with no view, by number only.
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                    currentFormulaPojoAccountMemberNumberString);

            return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
        });


        // 添加科目维度
        Dimension accountDim =
                new Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
        // The synthetic account dimension is inserted at index 0. The order of the returned list
        // comes from seq, not from this insertion.
        rightDimensionList.add(0, accountDim);

        // Sorts by each dimension's seq into a new list.
        return rightDimensionList.stream().sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
    }



    /**
     * 完成前端回调（选择维度成员）
     */
    public void frontCallEndDealDimMemberClick() {
        // The chosen member id was stored in the page cache by an earlier step. It is removed at
        // once, so a repeated callback returns here without changes.
        Long memberIdLong = ObjUtils.getLong(getPageCache().get("memberIdLongString"));
        getPageCache().remove("memberIdLongString");
        if (memberIdLong == null) {
            return;
        }
        String eventArgsString = this.args.getEventArgs();

        // In this callback the whole payload is the ModelPojo, with no wrapper object.
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        } else if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            // 只读规则不处理
            return;
        }

        String mainDimViewIdString = ruleManageRowPojo.getMainDimViewIdString();
        IModelCacheHelper modelCacheHelper =
                ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        Long mainViewId = IDUtils.toLong(mainDimViewIdString);
        // The member is looked up by id in the row's main-dimension view. An unknown id throws
        // before the formula list changes.
        Member currentMember = dimension.getMember(mainViewId, memberIdLong);
        if (currentMember == null) {
            throw new KDBizException(ResManager.loadKDString("该成员不存在", "RuleManagePlugin2_71", "epm-eb-formplugin"));
        }
        // Builds a new member item for the main dimension with a fresh uuid. Its view id and view
        // number come from the row's main-dimension view.
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        // 点击该成员时回调显示成员范围
        formulaPojo.setCallbackMethodNameString("showMembRange");
        formulaPojo.setMainMemberIdString(ObjUtils.getString(currentMember.getId()));
        formulaPojo.setMainMemberNumberString(currentMember.getNumber());
        formulaPojo.setValueString(currentMember.getName());
        formulaPojo.setViewIdString(mainDimViewIdString);
        formulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimensionNumberString, mainViewId));
        formulaPojo.setNumberString(currentMember.getNumber());
        formulaPojo.setShowNumberString(currentMember.getShowNumber());
        formulaPojo.setTypeString("member");

        // A missing list is created and attached to the row, so the additions below reach the
        // model.
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (formulaPojoList == null) {
            formulaPojoList = new LinkedList<>();
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }
        // The first item added to an empty rule becomes the left side and is followed at once by
        // the equals item; for example, [] becomes [member, =].
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            formulaPojoList.add(formulaPojo);
            formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
            modelPojo.setNextNodeUuidString(null);
        } else {
            // nextNodeUuidString marks an insertion point. The new item goes before the item with
            // that uuid, and the marker is kept so that the next addition lands there too. For
            // example, [a, b, c] with marker b becomes [a, new, b, c].
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            if (!StringUtils.isBlank(nextNodeUuidString)) {
                Integer targetFormulaPojoIndexInteger = null;
                int formulaPojoListSizeInt = formulaPojoList.size();
                for (int i = 0; i < formulaPojoListSizeInt; i++) {
                    if (nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())) {
                        targetFormulaPojoIndexInteger = i;
                        break;
                    }
                }
                // A marker that matches no item falls back to appending, and the marker is
                // cleared.
                if (targetFormulaPojoIndexInteger == null || formulaPojoList.get(targetFormulaPojoIndexInteger) == null) {
                    formulaPojoList.add(formulaPojo);
                    modelPojo.setNextNodeUuidString(null);
                } else {
                    formulaPojoList.add(targetFormulaPojoIndexInteger, formulaPojo);
                    modelPojo.setNextNodeUuidString(nextNodeUuidString);
                }
            } else {
                formulaPojoList.add(formulaPojo);
                modelPojo.setNextNodeUuidString(null);
            }
        }

        // For metric-dimension rules, data types are checked after insertion. A failed check
        // throws before updateModelPojo, so the front end never receives the changed model.
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
            // 规则所属的维度为度量维度时，校验左等式成员的数据类型
            LambdaUtils.run(() -> {
                List<FormulaPojo> finalFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(finalFormulaPojoList)) {
                    return;
                }
                // Checks the left side; for a rule that was empty, this is the member just added.
                FormulaPojo leftFormulaPojo = finalFormulaPojoList.get(0);
                if (!"member".equals(leftFormulaPojo.getTypeString())) {
                    return;
                }

                // The left member is resolved in the metric view of the rule's business model. If
                // no such member exists, the check is skipped.
                Map<String, Long> viewMap =
                        modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                        viewMap.get(SysDimensionEnum.Metric.getNumber()), leftFormulaPojo.getNumberString());
                if (metricMember == null) {
                    return;
                }
                Set<String> metricDataTypeEnumIndexStringSet = RuleFunctionUtils.getMetDataTypeEnumIndexStrSet();
                Map<String, String> propertieMap = metricMember.getProperties();
                // Passes when the member's datatype property is in the allowed set. A member with
                // no properties fails and throws.
                if (MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringSet.contains(propertieMap.get("datatype"))) {
                    return;
                }

                throw new KDBizException(ResManager.loadKDString(
                        "规则所属维度为度量维度的情况下，左等式仅支持选择“货币”、“数值”、“百分比”、“文本”、“枚举”类型的成员。",
                        "RuleErrorInfo_65", "epm-eb-formplugin"));
            });

            // 当前成员的数据类型须为货币、数值、百分比、文本、枚举、日期
            LambdaUtils.run(() -> {
                // The datatype property is compared as an index string against these six types. A
                // member with no properties fails.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(
                        MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE,
                        MetricDataTypeEnum.TEXT, MetricDataTypeEnum.ENUM, MetricDataTypeEnum.DATE
                ).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());

                Map<String, String> propertieMap = currentMember.getProperties();
                if (MapUtils.isNotEmpty(propertieMap)
                        && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                    return;
                }

                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”、“文本”、“枚举”类型的成员。",
                        "RuleErrorInfo_64", "epm-eb-formplugin"));
            });

        }

        // Refreshes the model's execution ranges before the model is sent back.
        RuleUtils.setExecuterangePojoList(modelPojo);

        RuleJsUtils.invokeCustom(getCustomControl(),"updateModelPojo", modelPojo, null);
    }

    /**
     * 完成前端回调（编辑公式）
     */
    public void frontCallEndUpdateFormulaOrFunction() {
        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The items to insert were put in the page cache as a JSON list by an earlier step. The
        // key is removed before any check, so the same list is never inserted twice.
        String formulaPojoListJsonString = getPageCache().get("formulaPojoListJsonString");
        getPageCache().remove("formulaPojoListJsonString");
        if (StringUtils.isBlank(formulaPojoListJsonString)) {
            return;
        }
        List<FormulaPojo> addFormulaPojoList =
                JsonUtils.readValue(formulaPojoListJsonString, new TypeReference<List<FormulaPojo>>() {});
        if (CollectionUtils.isEmpty(addFormulaPojoList)) {
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。",
                    "RuleManagePlugin2_3", "epm-eb-formplugin"));
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        } else if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            // 只读规则不处理
            return;
        }

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。",
                    "RuleManagePlugin2_3", "epm-eb-formplugin"));
            return;
        } else if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadKDString("规则左等式不为成员类型，请检查。",
                    "RuleManagePlugin3_22", "epm-eb-formplugin"));
        }
        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // formulaPojoList is non-empty at this point, so only a blank marker leads to appending.
        if (CollectionUtils.isEmpty(formulaPojoList) || StringUtils.isBlank(nextNodeUuidString)) {
            formulaPojoList.addAll(addFormulaPojoList);
            modelPojo.setNextNodeUuidString(null);
        } else {
            Integer targetFormulaPojoIndexInteger = null;
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                if (nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())) {
                    targetFormulaPojoIndexInteger = i;
                    break;
                }
            }
            if (targetFormulaPojoIndexInteger == null || formulaPojoList.get(targetFormulaPojoIndexInteger) == null) {
                formulaPojoList.addAll(addFormulaPojoList);
                modelPojo.setNextNodeUuidString(null);
            } else {
                // Inserts the whole list before the marked item and keeps its order; for example,
                // [a, b] with marker b and added [x, y] gives [a, x, y, b].
                formulaPojoList.addAll(targetFormulaPojoIndexInteger, addFormulaPojoList);
                modelPojo.setNextNodeUuidString(nextNodeUuidString);
            }
        }

        // Runs after insertion, so the range handling sees the new items in the list.
        RuleUtils.handleRuleFunctionChangeAddRuleRange(ruleManageRowPojo, getPageCache());

        // 新增取值函数后，清理左侧成员中不在新函数维度范围内的非主维度成员
        cleanStaleMembersForNewFunction(ruleManageRowPojo, formulaPojoList, addFormulaPojoList);

        RuleJsUtils.invokeCustom(getCustomControl(),"updateModelPojo", modelPojo, null);
    }

    /**
     * FormulaMembPojo被编辑完成后刷新成员范围分录
     */
    public void entryEntityRowChangeUpdate() {
        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The edited grid row arrives through the page cache as a FormulaMembPojo. If there is no
        // value, nothing happens, and the key is removed only after that check.
        String formulaMembPojoJsonString = getPageCache().get("formulaMembPojoJsonString");
        if (StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        getPageCache().remove("formulaMembPojoJsonString");
        FormulaMembPojo formulaMembPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaMembPojo.class);
        // Uuid of the item that the grid belongs to, stored when the range view or the function
        // editor was opened.
        String currentFormulaPojo = getPageCache().get("currentFormulaPojo");
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                    item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(
                        ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // If the stored uuid no longer matches any item, the edit is dropped and the model is not
        // sent back.
        FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(),
                item -> currentFormulaPojo.equals(item.getUuidString()));

        if (formulaPojo == null) {
            return;
        }

        // An edit on the rule's main dimension replaces the item's own member, number, name and
        // view. Here the member is looked up by id, not by number.
        if (formulaMembPojo.getDimNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
                    ObjUtils.getLong(formulaMembPojo.getViewIdString()),
                    ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
            formulaPojo.setMainMemberIdString(formulaMembPojo.getMemberIdString());
            formulaPojo.setMainMemberNumberString(member.getNumber());
            formulaPojo.setValueString(member.getName());
            formulaPojo.setNumberString(member.getNumber());
            formulaPojo.setShowNumberString(member.getShowNumber());
            formulaPojo.setViewIdString(formulaMembPojo.getViewIdString());
            formulaPojo.setViewNumberString(
                    RuleUtils.getViewNumber(modelCacheHelper, formulaMembPojo.getDimNumber(),
                            IDUtils.toLong(formulaMembPojo.getViewIdString())));
        } else {
            // Other dimensions keep at most one member each. Any old member on the edited
            // dimension is dropped, and the new one is added only if it has a member id, so
            // clearing a cell removes that dimension's member.
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                notMainMemberList = notMainMemberList.stream()
                        .filter(membPojo -> !membPojo.getDimNumber().equals(formulaMembPojo.getDimNumber()))
                        .collect(Collectors.toList());
            } else {
                notMainMemberList = new ArrayList<>(16);
            }

            if (StringUtils.isNotBlank(formulaMembPojo.getMemberIdString())) {
                notMainMemberList.add(formulaMembPojo);
            }
            formulaPojo.setNotMainMemberList(notMainMemberList);
        }

        // 拓展适用范围
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
        // New range entries are limited to dimensions of the left-side dataset.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(
                RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        // A range entry is added only for a non-blank, non-variable member on a non-main dimension
        // of the left dataset that has no range entry yet.
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getNumberString())) {
                return;
            }
            if (BooleanUtils.isTrue(formulaMembPojo.isVariable())) {
                return;
            }
            String dimensionNumberString = formulaMembPojo.getDimNumber();
            if (dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
                // 主维度无需加入适用范围
                return;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = LambdaUtils.getTarget(dimensionList,
                    item -> item.getNumber().equals(dimensionNumberString));
            if (dimension == null) {
                return;
            }
            if (ruleRangePojo != null) {
                return;
            }
            // 不存在则添加到适用范围
            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            newRuleRangePojo.setNumberString(dimension.getNumber());
            newRuleRangePojo.setNameString(dimension.getName());
            // Marks the entry as necessary when the dimension number ends with the account or the
            // metric dimension number.
            newRuleRangePojo.setNecessaryBoolean(
                    StringUtils.endsWithAny(dimensionNumberString, SysDimensionEnum.Account.getNumber(),
                            SysDimensionEnum.Metric.getNumber()));
            ruleManageRowPojo.getRuleRangePojoList().add(newRuleRangePojo);
        });

        // A new account member can change the dataset, so the grid is rebuilt. Non-main members
        // are then cut down to the dimensions reachable from that account, plus the account
        // dimension itself.
        if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
            rebuildEntryEntity(formulaPojo, ruleManageRowPojo.getFormulaPojoList().get(0), ruleManageRowPojo);

            // 根据科目成员刷新非主维度成员范围
            if (CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList())) {
                // The dimension list is resolved from the edited account member's id within the
                // model.
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(
                        Convert.toLong(formulaMembPojo.getMemberIdString()), modelIdLong);
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                dimSet.add(SysDimensionEnum.Account.getNumber());
                formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList()
                        .stream().filter(e -> dimSet.contains(e.getDimNumber())).collect(Collectors.toList()));
            }
        }

        RuleUtils.sortFormulaPojo(ruleManageRowPojo, formulaPojo);

        RuleJsUtils.invokeCustom(getCustomControl(),"updateModelPojo", modelPojo, null);
    }

    /**
     * 清空成员范围
     */
    public void clearMemberRange() {
        // Only empties the grid and shows a tip. The item's members in the model are not changed
        // here.
        this.getModel().deleteEntryData("dimmembentity");
        this.getView().showTipNotification(ResManager.loadKDString("成员范围对应的成员已删除。",
                "RuleErrorInfo_13", "epm-eb-formplugin"));
    }

    /**
     * 显示取值函数编辑页面
     */
    public void showFunctionEditPage() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        FormulaPojo formulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        // The uuid is cached before the read-only check, so the later functionChangeUpdate
        // replaces exactly this item.
        getPageCache().put("currentFormulaPojo", formulaPojo.getUuidString());
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        } else if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            // 只读规则不处理
            return;
        }
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                    item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null
                    || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(
                        ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });
        // The range dataset is worked out from this function item's position in the rule.
        Long rangeDatasetId = RuleUtils.getRangeDatasetId(formulaPojo.getUuidString(), ruleManageRowPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        showParameter.setCustomParam("rangedataset", rangeDatasetId);
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        // Closing the modal calls the plugin back with the action id functionEdit.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "functionEdit"));
        IModelCacheHelper modelCacheHelper =
                ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // The rule id is set on the item before conversion, so the function object carries it in
        // the serialized parameter.
        formulaPojo.setRuleId(IDUtils.toLong(ruleManageRowPojo.getIdString()));
        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
        // For the IsChild function, its first dimension parameter is also passed on its own.
        if (ruleFunction.getFunctionName().equals(RuleFunctionEnum.IsChild.getName())) {
            showParameter.setCustomParam("IsChildFunction_dimNum",
                    ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
        }
        // The whole function object is passed Base64-serialized so the modal can restore its
        // settings.
        showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());
        this.getView().showForm(showParameter);
    }

    /**
     * 取值函数编辑完成后更新公式
     */
    public void functionChangeUpdate() {

        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);

        // The edited function comes through the page cache under formulaPojoJsonString. If it is
        // missing, the handler ends without sending anything back.
        String formulaMembPojoJsonString = getPageCache().get("formulaPojoJsonString");
        if (StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        getPageCache().remove("formulaPojoJsonString");
        FormulaPojo newFormulaPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaPojo.class);
        String currentFormulaPojo = getPageCache().get("currentFormulaPojo");
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Replaces the item with the cached uuid in place, keeping its position, and then cleans
        // the member two places before it. If no uuid matches, only the range and front-end steps
        // run.
        for (int i = 0; i < formulaPojoList.size(); i++) {
            FormulaPojo rowPojo = formulaPojoList.get(i);
            if (currentFormulaPojo.equals(rowPojo.getUuidString())) {
                formulaPojoList.set(i, newFormulaPojo);
                // 切换取值函数后，清理新函数中不再存在的脏成员
                cleanStaleMembersAfterFunctionChange(ruleManageRowPojo, formulaPojoList, i);
                break;
            }
        }

        RuleUtils.handleRuleFunctionChangeAddRuleRange(ruleManageRowPojo, getPageCache());

        RuleJsUtils.invokeCustom(getCustomControl(),"updateModelPojo", modelPojo, null);
    }

    /**
     * 切换取值函数后，清理成员中不在新函数维度范围内的非主维度成员。
     * <p>
     * 根据新函数重建允许的维度列表，移除所有不在列表内的非主维度成员。
     *
     * @param ruleManageRowPojo 规则行
     * @param formulaPojoList   当前公式成员列表
     * @param functionIndex     函数在列表中的索引
     */
    private void cleanStaleMembersAfterFunctionChange(RuleManageRowPojo ruleManageRowPojo,
                                                       List<FormulaPojo> formulaPojoList,
                                                       int functionIndex) {
        // functionIndex 指向新函数位置，成员在它前面两位
        int memberIndex = functionIndex - 2;
        // For example, a function at index 4 in [member, =, member, ",", function] gives its
        // member at index 2. Indexes below 2 have no member to clean.
        if (memberIndex < 0) {
            return;
        }
        FormulaPojo memberFormulaPojo = formulaPojoList.get(memberIndex);
        // The item two places back must be a member; otherwise nothing is cleaned.
        if (memberFormulaPojo == null || !"member".equals(memberFormulaPojo.getTypeString())) {
            return;
        }
        List<FormulaMembPojo> notMainMemberList = memberFormulaPojo.getNotMainMemberList();
        if (CollectionUtils.isEmpty(notMainMemberList)) {
            return;
        }
        // 根据当前选中的函数，重新计算维度列表
        Set<String> leftDimensionNumberStringSet = new HashSet<>(16);
        // Uses the same dimension lookup as the grid, which now finds the new function next to the
        // member through the comma check.
        List<Dimension> currentDimensionList =
                getDimensionForFormulaMemberWithRelationDataset(leftDimensionNumberStringSet,
                        memberFormulaPojo, ruleManageRowPojo);
        Set<String> currentDimNumberSet =
                currentDimensionList.stream().map(Dimension::getNumber).collect(Collectors.toSet());
        // 移除所有不在当前维度列表中的非主维度成员
        boolean removed = notMainMemberList
                .removeIf(pojo -> pojo != null && !currentDimNumberSet.contains(pojo.getDimNumber()));
        // An emptied list is stored as null, the same way rebuildEntryEntity does it.
        if (removed) {
            memberFormulaPojo.setNotMainMemberList(notMainMemberList.isEmpty() ? null : notMainMemberList);
        }
    }

    /**
     * 新增取值函数时，清理函数左侧成员中不在新函数维度范围内的非主维度成员。
     * <p>
     * 只处理新增列表中的第一个取值函数。
     *
     * @param ruleManageRowPojo     规则行
     * @param formulaPojoList       当前公式成员列表
     * @param addFormulaPojoList    新增的公式成员列表（包含新函数）
     */
    private void cleanStaleMembersForNewFunction(RuleManageRowPojo ruleManageRowPojo,
                                                  List<FormulaPojo> formulaPojoList,
                                                  List<FormulaPojo> addFormulaPojoList) {
        if (CollectionUtils.isEmpty(addFormulaPojoList)) {
            return;
        }
        // 找到新增的取值函数
        for (FormulaPojo addPojo : addFormulaPojoList) {
            if (addPojo == null || !"function".equals(addPojo.getTypeString())) {
                continue;
            }
            // 从 formulaPojoList 中找到新函数的实际位置索引
            int funIndex = formulaPojoList.indexOf(addPojo);
            if (funIndex >= 0) {
                cleanStaleMembersAfterFunctionChange(ruleManageRowPojo, formulaPojoList, funIndex);
            }
            // Stops after the first function item whether or not it was found, so only one
            // function is ever handled.
            break;
        }
    }

    /**
     * 显示取值函数新增页面
     */
    public void showFunctionNewPage() {
        String jsonNode = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode, ModelPojo.class);

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        } else if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            // 只读规则不处理
            return;
        }
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            // The pending insert list is dropped from the page cache when the rule has no usable
            // left side, so a later callback cannot insert it.
            getPageCache().remove("formulaPojoListJsonString");
            getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。",
                    "RuleManagePlugin2_3", "epm-eb-formplugin"));
            return;
        } else if (!"member"
                .equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            getPageCache().remove("formulaPojoListJsonString");
            throw new KDBizException(ResManager.loadKDString("规则左等式不为成员类型，请检查。",
                    "RuleManagePlugin3_22", "epm-eb-formplugin"));
        }

        // The function type was stored in the page cache by an earlier step and is passed on to
        // the modal.
        String functionType = getPageCache().get("functiontype");
        // Finance-type functions are only allowed on rules whose main dimension is the account
        // dimension. Otherwise a tip is shown and no page opens.
        if (isFinanceFun(functionType)
                && !SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            getView().showTipNotification(
                    ResManager.loadKDString("规则的主维度非科目维度，不允许新增财务函数。", "RuleManagePlugin2_95", "epm-eb-formplugin"));
            return;
        }

        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                    item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null
                    || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(
                        ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });

        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // The range dataset is worked out for the insertion point, which may be blank when the
        // function will be appended.
        Long rangeDatasetId = RuleUtils.getRangeDatasetId(nextNodeUuidString, ruleManageRowPojo);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        showParameter.setCustomParam("rangedataset", rangeDatasetId);
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        // Closing the modal calls the plugin back with the action id functionNew. This path
        // differs from editing an existing function, which uses functionEdit.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "functionNew"));
        showParameter.setCustomParam("functionType", functionType);
        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());
        this.getView().showForm(showParameter);
    }

    /**
     * True for the FINANCE code and the three Recognition codes. A null or unknown type gives
     * false, because equals is called on the enum codes.
     */
    private Boolean isFinanceFun(String functionType) {
        return ToolEnum.FINANCE.getCode().equals(functionType)
                || ToolEnum.RecognitionP.getCode().equals(functionType)
                || ToolEnum.RecognitionPC.getCode().equals(functionType)
                || ToolEnum.RecognitionSP.getCode().equals(functionType);
    }



}

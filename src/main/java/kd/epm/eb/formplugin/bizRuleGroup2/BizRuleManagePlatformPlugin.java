/*
 * Provides a maintenance page for the business rules of a selected model and business model, and
 * for a few related tools: cache lookup, view member sync, lock rule removal and rule checks.
 * Toolbar clicks go through itemClick to one handler each. Handlers read their inputs from form
 * fields through getters that throw KDBizException when a required selection is missing, and
 * itemClick passes any such exception to CommonServiceHelper.dealException. getRuleExecSeq fills
 * the entry grid in graph order, and createRuleCase later reads that grid to build an execution
 * case. propertyChanged clears results that depend on a changed selection, and beforeF7Select
 * limits each lookup list to the current model.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this same instance to the
 * five lookup fields, and beforeF7Select then tells them apart by property name.
 */
public class BizRuleManagePlatformPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(BizRuleManagePlatformPlugin.class);

    /**
     * Field keys of the selection fields; the model selection is read by getSelModel and
     * getModelId, and the other three by getBussModelId, getDimension and getDimView.
     */
    public static final String MODEL = "model";
    public static final String BUSS_MODEL = "bussmodel";
    public static final String DIMENSION = "dimension";
    public static final String DIMVIEW = "dimview";

    /**
     * The first constant is a toolbar container key registered for clicks; the next four are item
     * keys that itemClick matches to handlers.
     */
    public static final String RULEEXECSEQ_TOOLBARAP = "ruleexecseqtoolbarap";
    public static final String GET_RULE_EXEC_SEQ = "get_rule_exec_seq";
    public static final String CHECK_RULESCOPE = "checkrulescope";
    public static final String DEL_LOCKRULE = "dellockrule";
    public static final String BTN_SYNCVIEW = "btn_syncview";

    /**
     * Keys of output text fields, entry grid columns, the multi-select rule field, and further
     * toolbar and item keys used by the handlers below.
     */
    public static final String RULE_EXEC_SEQ_JSON = "rule_exec_seq_json";
    public static final String RULE_NUMBER = "rulenumber";
    public static final String RULE_NAME = "rulename";
    public static final String MUL_RULE = "mulrule";
    public static final String RULE_ID = "ruleid";
    public static final String GET_RULE_RANGE = "get_rule_range";
    public static final String RULE_RANGE_JSON = "rule_range_json";
    public static final String RULE_RANGE_TOOL_BAR_AP = "rulerangetoolbarap";
    public static final String CREATE_RULE_CASE = "createrulecase";
    public static final String EXEC_RULE_CASE_TOOL_BAR_AP = "execrulecasetoolbarap";
    public static final String CLEAR_CACHE_TOOL_BAR_AP = "clearcachetoolbarap";
    public static final String EXEC_RULE_CASE_JSON = "exec_rule_case_json";
    public static final String EXEC_RULE_CASE = "exec_rule_case";
    public static final String CHECK_CROSS_VIEW_RULE = "checkcrossviewrule";
    public static final String QUERY_CACHE = "query_cache";
    public static final String CLEAR_CACHE = "clear_cache";
    public static final String CACHE_KEY = "cache_key";
    public static final String CACHE_VALUE = "cache_value";

    @Override
    public void registerListener(EventObject e) {
        // Item keys are only delivered to itemClick for toolbars registered here, so a new toolbar
        // must be added to this array as well.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{
                RULEEXECSEQ_TOOLBARAP, RULE_RANGE_TOOL_BAR_AP, EXEC_RULE_CASE_TOOL_BAR_AP, CLEAR_CACHE_TOOL_BAR_AP
        });
        // The casts require these controls to be a BasedataEdit (or a MulBasedataEdit for the rule
        // field) on the form; registering this plugin lets beforeF7Select filter each lookup.
        BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit bussModel = (BasedataEdit) this.getControl(BUSS_MODEL);
        bussModel.addBeforeF7SelectListener(this);
        BasedataEdit dimension = (BasedataEdit) this.getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit dimview = (BasedataEdit) this.getControl(DIMVIEW);
        dimview.addBeforeF7SelectListener(this);
        MulBasedataEdit mulRule = (MulBasedataEdit) this.getControl(MUL_RULE);
        mulRule.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handlers signal missing input by throwing; catching Exception here means every such
        // failure ends in dealException and never leaves the click unhandled.
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case GET_RULE_EXEC_SEQ:
                    getRuleExecSeq();
                    break;
                case GET_RULE_RANGE:
                    getRuleRange();
                    break;
                case CREATE_RULE_CASE:
                    createRuleCase();
                    break;
                case CHECK_RULESCOPE:
                    checkRuleScope();
                    break;
                case DEL_LOCKRULE:
                    delLockRule();
                    break;
                case BTN_SYNCVIEW:
                    syncViewMember();
                    break;
                case EXEC_RULE_CASE:
                    execRuleCase();
                    break;
                case CHECK_CROSS_VIEW_RULE:
                    checkCrossViewRule();
                    break;
                // This item key has no constant; its handler writes its result into the
                // rightrealcheck_json field.
                case "rightrealcheck":
                    rightRealCheck();
                    break;
                case QUERY_CACHE:
                    queryRedisCache();
                    break;
                case CLEAR_CACHE:
                    clearRedisCache();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BizRuleManagePlatformPlugin.itemClick", ex);
        }
    }

    /**
     * getCacheKey runs first, so an empty key field aborts the action before anything is removed
     * from the cache returned by Cache.get().
     */
    private void clearRedisCache() {
        String cacheKey = getCacheKey();
        Cache.get().remove(cacheKey);
        // Clears the displayed value so the form does not go on showing content for a key that was
        // just removed.
        this.getModel().setValue(CACHE_VALUE, null);
        this.getView().showSuccessNotification(ResManager.loadKDString("清除缓存成功。",
                "BizRuleManagePlatformPlugin_14", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Precondition for both cache actions: the cache_key field must hold a non-empty string, or a
     * KDBizException stops the action.
     */
    private String getCacheKey() {
        String cacheKey = (String) this.getModel().getValue(CACHE_KEY);
        if (StringUtils.isEmpty(cacheKey)) {
            throw new KDBizException(ResManager.loadKDString("请先输入缓存key。",
                    "BizRuleManagePlatformPlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        return cacheKey;
    }

    private void queryRedisCache() {
        String cacheKey = getCacheKey();
        // A missing or empty entry is replaced by a localized placeholder text, so the truncation
        // below never works on null.
        String cacheValue = Cache.get().get(cacheKey);
        if (StringUtils.isEmpty(cacheValue)) {
            cacheValue = ResManager.loadKDString("无缓存内容。", "BizRuleManagePlatformPlugin_15",
                    "epm-eb-formplugin", new Object[0]);
        }
        // Caps the displayed text at 2000 UTF-16 chars; for example, a 5000-char value shows only
        // chars 0 to 1999.
        if (cacheValue.length() > 2000) {
            cacheValue = cacheValue.substring(0, 2000);
        }
        this.getModel().setValue(CACHE_VALUE, cacheValue);
    }

    /**
     * Lists the rules of the chosen business model, parses each formula, and collects the numbers
     * of rules whose right side checkRightHasNumber reports as true, one per line.
     */
    private void rightRealCheck() {
        long bussModelId = this.getBussModelId();
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, null, null);
        if (CollectionUtils.isEmpty(ruleDtoList)) {
            return;
        }
        //按状态倒序、再按编号排序
        ruleDtoList = ruleDtoList.stream().sorted(Comparator.comparing(RuleDto::getStatus).reversed()
                .thenComparing(RuleDto::getNumber)).collect(Collectors.toList());
        StringBuilder stringBuilder = new StringBuilder();

        for (RuleDto ruleDto : ruleDtoList) {
            // The cast requires every formula to parse to a BinaryExpr; any other result throws
            // and reaches itemClick's handler, which ends the whole check.
            BinaryExpr binaryExpr =
                    (BinaryExpr) ExpressionBridgeReflector.parse(ruleDto.getFormulaString());
            boolean hasNumber = analyzeRightHasNumber(binaryExpr);
            if (hasNumber) {
                stringBuilder.append(ruleDto.getNumber()).append("\n");
            }
        }
        String ruleNumbers = stringBuilder.toString();
        // When no rule matches, it returns without writing the field or showing a notice, so
        // earlier output stays on the form.
        if (StringUtils.isEmpty(ruleNumbers)) {
            return;
        }
        this.getModel().setValue("rightrealcheck_json", ruleNumbers);
        this.getView().showSuccessNotification(ResManager.loadKDString("右式实数检查成功",
                "BizRuleManagePlatformPlugin_11", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Only the right operand of the top-level binary expression is examined; the left side never
     * affects the result.
     */
    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
        return binaryExpr.getRight().checkRightHasNumber();
    }


    /**
     * Reports the rules of the business model that fail the different-view check, collecting their
     * numbers in a set and showing them in an alert, or shows a success notice when none fail.
     */
    private void checkCrossViewRule() {
        Long modelId = this.getModelId();
        long bussModelId = this.getBussModelId();

        // Only rule ids are read here; full row data is loaded afterwards by RuleManageQueryOp
        // from these ids.
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset", "id",
                new QFilter[]{new QFilter("bizctrlrange", "=", bussModelId)});
        if (rules == null || rules.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择业务模型没有规则。",
                    "BizRuleManagePlatformPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> ruleIdSet =
                rules.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        List<RuleManageRowPojo> ruleManageRowPojoList =
                RuleManageQueryOp.getRuleManageRowPojoList(ruleIdSet);
        // Both the id query and the row load can come back empty, and both cases show the same
        // no-rules notice.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择业务模型没有规则。",
                    "BizRuleManagePlatformPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The dimension view map is loaded once for the model and shared by every rule's check in
        // the loop.
        Map<Long, Map<String, Long>> dimViewNumberMap =
                DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        //校验失败的规则即视为跨视图规则
        Set<String> crossViewRuleNumberSet = new HashSet<>(ruleManageRowPojoList.size());
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            // A new map per rule keeps view usage gathered for one rule from affecting the check
            // of the next.
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            try {
                RuleJsUtils.checkRuleManageRowPojoDifferentView(modelCache, i, dimViewMap,
                        ruleManageRowPojo, dimViewNumberMap);
            } catch (Exception e) {
                // Catching any exception, not just one type, means every kind of failure in the
                // check counts the rule as cross-view.
                crossViewRuleNumberSet.add(ruleManageRowPojo.getNumberString());
            }
        }
        if (crossViewRuleNumberSet.size() > 0) {
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("业务提示",
                    "bizRuleGroupListPlugin_46", "epm-eb-formplugin", new Object[0]));
            dynamicAlertPojo.setDescriptionString(
                    ResManager.loadKDString("以下规则跨视图，请修改对应规则。",
                            "BizRuleManagePlatformPlugin_10", "epm-eb-formplugin",
                            new Object[0]));
            // The numbers come from a HashSet, so duplicates appear once and the listed order is
            // not the rule order.
            dynamicAlertPojo.setMessageString(String.join("\n", crossViewRuleNumberSet));
            dynamicAlertPojo.setOperationTypeString("know");
            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);

        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("所选择业务模型无跨视图的规则。",
                    "BizRuleManagePlatformPlugin_9", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void execRuleCase() {
        // The field must hold JSON text for a map; parse errors throw to itemClick's handler.
        String paramStr = (String) this.getModel().getValue(EXEC_RULE_CASE_JSON);
        if (StringUtils.isEmpty(paramStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("参数为空,请检查。",
                    "RuleExecCaseService_0", "epm-eb-mservice", new Object[0]));
            return;
        }
        Map<String, Object> param = JSONUtils.parse(paramStr, Map.class);
        // Calls RuleExecCaseService.executeRuleExecCase through the dispatch service with the
        // parsed map as its only argument.
        Object result = DispatchServiceHelper.invokeBizService("epm",
                "eb", "RuleExecCaseService", "executeRuleExecCase", new Object[]{param});
        // A result that is not an ApiResult shows nothing at all; otherwise the service's own
        // message is shown as a success or a tip, depending on its success flag.
        if (result instanceof ApiResult) {
            ApiResult apiResult = (ApiResult) result;
            if (apiResult.getSuccess()) {
                this.getView().showSuccessNotification(apiResult.getMessage());
            } else {
                this.getView().showTipNotification(apiResult.getMessage());
            }
        }

    }

    private void createRuleCase() {
        // Both selections are read before the grid check, so a missing model or business model is
        // reported before an empty grid.
        Long model = this.getModelId();
        Long bizModel = this.getBussModelId();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            throw new KDBizException(
                    ResManager.loadKDString("无可生成执行方案的规则，请检查。",
                            "RuleManagePlugin3_59", "epm-eb-formplugin", new Object[0]));
        }

        // Ids are taken in grid row order, so after getRuleExecSeq has filled the grid, the case
        // is built in the computed execution sequence.
        List<Long> bizRuleIds =
                entryEntity.stream().map(e -> e.getLong(RULE_ID)).collect(Collectors.toList());

        RuleCaseService.getInstance().createExecCaseByOrder(bizRuleIds, model, bizModel);

        this.getView().showSuccessNotification(ResManager.loadKDString("生成规则执行方案成功",
                "BizRuleManagePlatformPlugin_6", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Shows, as one JSON line per rule, the cached rule data of the rules picked in the
     * multi-select field.
     */
    private void getRuleRange() {
        long bussModelId = this.getBussModelId();
        // The rule list comes from the local cache of the business model; when it is empty the
        // action stops before the selection is looked at.
        List<RuleDto> allEnableRuleDto =
                RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if (allEnableRuleDto.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无已发布规则",
                    "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObjectCollection mulRules = (DynamicObjectCollection) this.getModel().getValue(MUL_RULE);

        if (mulRules == null || mulRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择规则",
                    "BizRuleManagePlatformPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        // Each selected row refers to its rule through fbasedataid.id; a set is used, so picking
        // the same rule twice has no effect.
        Set<Long> mulRuleIds =
                mulRules.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());

        // Filtering the cached list, not the selection, means output follows cache order, and
        // selected rules absent from the cache are silently left out.
        List<RuleDto> mulRuleDtoList = allEnableRuleDto.stream()
                .filter(e -> mulRuleIds.contains(e.getId())).collect(Collectors.toList());
        StringBuilder stringBuilder = new StringBuilder();
        for (RuleDto ruleDto : mulRuleDtoList) {
            stringBuilder.append(JSONUtils.toString(ruleDto)).append("\n");
        }

        this.getModel().setValue(RULE_RANGE_JSON, stringBuilder.toString());
        this.getView().showSuccessNotification(ResManager.loadKDString("解析规则范围成功",
                "BizRuleManagePlatformPlugin_5", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Computes an execution order for the cached rules of the business model and writes it both as
     * text and as entry grid rows.
     */
    private void getRuleExecSeq() {
        long bussModelId = this.getBussModelId();

        List<RuleDto> allEnableRuleDto =
                RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if (allEnableRuleDto.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无已发布规则",
                    "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        MutableGraph<GraphNode> graph =
                RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
        //逐层取出零入度节点，得到执行顺序
        List<GraphNode> sortList = Lists.newArrayList();
        while (!graph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
            // Nodes within one round come from a Set, so their relative order is not fixed.
            sortList.addAll(zeroNodes);
            zeroNodes.forEach(graph::removeNode);
        }
        List<String> collect =
                sortList.stream().map(GraphNode::getNodeNumber).collect(Collectors.toList());
        // Writes rule numbers, one per line, in the same order as the grid rows created below.
        this.getModel().setValue(RULE_EXEC_SEQ_JSON, StringUtils.join(collect, "\n"));

        // Old rows are deleted first so the grid holds exactly the new sequence, which
        // createRuleCase later reads.
        this.getModel().deleteEntryData("entryentity");
        IDataModel dataModel = this.getModel();

        // Rows are filled between beginInit and endInit, and updateView is then needed to show
        // them in the grid.
        dataModel.beginInit();
        for (GraphNode graphNode : sortList) {
            int newRowIndex = dataModel.createNewEntryRow("entryentity");
            dataModel.setValue(RULE_NUMBER, graphNode.getNodeNumber(), newRowIndex);
            dataModel.setValue(RULE_NAME, graphNode.getNodeName(), newRowIndex);
            dataModel.setValue(RULE_ID, graphNode.getNodeId(), newRowIndex);
        }
        dataModel.endInit();

        this.getView().updateView("entryentity");
        this.getView().showSuccessNotification(ResManager.loadKDString("获取规则执行顺序成功",
                "BizRuleManagePlatformPlugin_2", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Runs the application-scope overlap check for every business model of the selected model, one
     * at a time; nothing is shown when all checks return normally.
     */
    private void checkRuleScope() {
        Long modelId = this.getModelId();
        List<Long> bizmodelIds =
                BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        // A model with no business models returns silently, with no notice.
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }
        for (Long bussModelId : bizmodelIds) {
            List<RuleDto> ruleDtoList =
                    RuleService.getInstance().listRule(bussModelId, true, null);
            // Any exception thrown by the overlap check stops the loop at that business model and
            // reaches itemClick's handler.
            RuleUtils.checkScopeOfApplicationOverlap(ruleDtoList, null);
        }


    }

    /**
     * 删除多维锁定规则
     */
    private void delLockRule() {
        // Both selections are required; the model cache is built for the model before the lock
        // rules of the business model are dropped.
        Long modelId = getModelId();
        Long bizModel = getBussModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DataLockService.getInstance().dropLockRule(bizModel, modelCache);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除多维锁定规则成功。", "BizRuleManagePlatformPlugin_7",
                        "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 同步视图成员
     */
    private void syncViewMember() {
        // Validation order is model, then dimension, then view, because getDimView itself calls
        // getDimension again before reading the view.
        Long modelId = this.getModelId();
        Dimension dimension = getDimension();
        long viewId = getDimView();
        ViewMemberManager.getInstance()
                .syncViewMember(modelId, dimension.getNumber(), viewId, null, true);
        this.getView().showSuccessNotification(ResManager.loadKDString("同步视图成员成功。",
                "BizRuleManagePlatformPlugin_12", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Precondition for most handlers: a business model must be selected, or a KDBizException with
     * a prompt stops the action.
     */
    private long getBussModelId() {
        DynamicObject bussModel = (DynamicObject) this.getModel().getValue(BUSS_MODEL);
        if (bussModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型",
                    "BizRuleManagePlatformPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return bussModel.getLong("id");
    }

    /**
     * Resolves the selected dimension through the model cache; getModelId runs first, so a missing
     * model is reported before a missing dimension.
     */
    private Dimension getDimension() {
        Long modelId = getModelId();

        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择维度。",
                    "BgTaskPackagePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return modelCache.getDimension(dimension.getLong("id"));
    }

    private long getDimView() {
        // Called only to validate; its result is discarded, so a view cannot be read while no
        // dimension is selected.
        getDimension();
        DynamicObject dimView = (DynamicObject) this.getModel().getValue(DIMVIEW);
        if (dimView == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择视图。",
                    "DimensionManagerList_85", "epm-eb-formplugin", new Object[0]));
        }
        return dimView.getLong("id");
    }

    /**
     * The cases fall through on purpose of order: a model change also clears the business model,
     * and every change to model or business model clears sequence, grid, rule picks and range
     * output.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String nameString = e.getProperty().getName();
        switch (nameString) {
            case MODEL:
                getModel().setValue(BUSS_MODEL, null);
            // Reached directly on a business model change, or by fall-through from a model change,
            // since the rule sequence and picks depend on the business model.
            case BUSS_MODEL:
                getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                getModel().deleteEntryData("entryentity");
                getModel().setValue(MUL_RULE, null);
            // Reached by fall-through from the cases above or on its own; only the range output
            // depends on which rules are picked.
            case MUL_RULE:
                getModel().setValue(RULE_RANGE_JSON, null);
                break;
            default:
                break;

        }

    }

    /**
     * Restricts each lookup to data of the selected model; getModelId throws if no model is
     * selected, which blocks every lookup except the model one.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            PluginUtils.setModelFilter(e, getView());
        } else if (BUSS_MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Starts from the control's existing filters when present, so filters already set on
            // the control still apply alongside the model filter.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSS_MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (DIMENSION.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList =
                    ((BasedataEdit) this.getControl(DIMENSION)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (DIMVIEW.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList =
                    ((BasedataEdit) this.getControl(DIMVIEW)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // Getting the dimension first enforces that a view lookup needs a selected dimension,
            // and limits views to that dimension's id.
            Dimension dimension = getDimension();
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (MUL_RULE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Rule picks are limited to the selected model, the selected business model and a
            // status of "1", replacing the list's existing filter.
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and(new QFilter("bizctrlrange", "=", this.getBussModelId()));
            qFilter.and(new QFilter("status", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    /**
     * Precondition shared by all handlers and lookups: a model must be selected, or a
     * KDBizException with a prompt is thrown.
     */
    @Override
    public Long getModelId() {
        DynamicObject model = getSelModel();
        if (model != null) {
            return (long) model.getLong("id");
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系",
                    "BizRuleManagePlatformPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Returns null when the model field holds anything other than a DynamicObject, including when
     * it is empty.
     */
    public DynamicObject getSelModel() {
        Object obj = this.getModel().getValue(MODEL);
        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }
}

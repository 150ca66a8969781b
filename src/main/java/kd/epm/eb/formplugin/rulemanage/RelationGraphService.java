/*
 * Builds relation-graph models for a front-end graph control and handles the events that control
 * sends back. Rule dependency graphs come either from a business model's DAG, cut down to every
 * ancestor and descendant of one rule, or from a graph snapshot stored on a rule execution log.
 * Data-tracking graphs start from one node for a report-show rule; clicking one of its member
 * cells appends the node of the rule that writes that cell, or an aggregate node whose detail
 * cells the user picks in a dialog. Report processes and their references are loaded into pojos,
 * ranked by task list or scheme, Entity, BudgetPeriod, DataType and Version, and matched against
 * template members; the info panel lists matched processes as clickable blocks. The click-cell,
 * combination-callback and match-report handlers read the serialized tracking tree from the
 * CUSTOM_PARAM_MAP page cache entry, change it and write it back before redrawing the control
 * through eval scripts.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphShowBoxTypeEnum;
import kd.epm.eb.common.utils.LogBillUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import java.util.ArrayList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import java.util.Comparator;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import org.apache.commons.lang3.math.NumberUtils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import kd.epm.eb.business.bizrule.RptProcessPojoComparator;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.orm.EbTaskvariableset;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import org.apache.commons.lang3.tuple.Pair;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.bos.form.CloseCallBack;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

/**
 * Static helpers that build relation graph models for business rules and rule execution logs, and
 * that apply front-end graph interactions to the model sent back by the control.
 * <p>
 * Builds relation graph nodes for a report show business rule, including its rows, cells and tracking items.
 * <p>
 * Builds the element tree behind the relation-graph info panel and renders it as one HTML string.
 * <p>
 * Static helpers that build the data-tracking element tree of the relation graph and load and
 * match report processes (上报单) by entity member.
 * <p>
 * Static helpers that turn report processes and their references into pojos for the relation
 * graph, and pick the target chains that match an execution context.
 * <p>
 * Static handlers for the relation graph's custom events; each reads the event JSON and the
 * "CUSTOM_PARAM_MAP" page cache entry.
 */
public class RelationGraphService {

    /**
     * Shared logger; bizRuleActionMethod logs failures under a generated ID,
     * openRelationGraphByReportShowBizRuleBo logs info-panel failures, and findReportProcessPojos
     * logs when the currently open report process fails to match a template area.
     */
    private static final Log log = LogFactory.getLog(RelationGraphService.class);
    /**
     * Same value as the literal page-cache key that ruleSelectDimensionCombinationCallback,
     * clickCellActionMethod, ruleSelectDimensionCombinationActionMethod and
     * matchReportActionMethod use for the serialized custom parameter map; those methods spell the
     * string out, so renaming this constant alone would not move the entry they read and write.
     */
    public static final String CUSTOM_PARAM_MAP = "CUSTOM_PARAM_MAP";
    /**
     * Same value as the unique key that getReportElementPojoListByProcess puts on the clickable
     * report number element and that getFirstInfoHtmlString searches for to grey that element;
     * both places use the literal rather than this constant.
     */
    public static final String REPORT_NUMBER = "REPORT_NUMBER";
    /**
     * Same value as the unique key that getTaskDataElementPojoListByProcess puts on the clickable
     * task template number and that getFirstInfoHtmlString searches for; both use the literal
     * string.
     */
    public static final String TASK_NUMBER = "TASK_NUMBER";
    /**
     * Same value as the literal page-cache key read by getAnalysisContext, whose result is passed
     * to every ShowBizRuleUtils lookup in the data-tracking handlers.
     */
    public static final String ANALYSIS_CONTEXT = "ANALYSIS_CONTEXT";
	/**
	 * Names of rule functions whose sub-formulas getRelationGraphNodePojo inspects one level deep:
	 * a function-type formula piece whose tool enum key is in this set is shown as one cell per
	 * sub-formula, with page members becoming clickable value cells, instead of one text cell for
	 * the whole function.
	 */
	public static final Set<String> NEED_HANDLE_MEMBER_FUNC_SET = Sets.newHashSet(RuleFunctionEnum.YearValue.getName(),
			RuleFunctionEnum.RecognitionP.getName(),
			RuleFunctionEnum.RecognitionSP.getName(),
			RuleFunctionEnum.RecognitionPC.getName());

    /**
     * 根据规则id展示对应的关系图
     *
     * @param formView
     * @param ruleIdLong
     */
    public static void openRelationGraphByRuleIdLong(IFormView formView, Long ruleIdLong) {
        // Returns null only when the rule's control range yields no rules; a missing or disabled
        // rule already throws a business exception inside getRuleDtoMap, so in that case nothing
        // is opened and the exception reaches the caller.
        RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleIdLong(ruleIdLong);
        if (relationGraphModelPojo == null) {
            return;
        }
        // The context menu is switched off for this entry point even though
        // getRelationGraphModelPojoByRuleIdLong attaches a show-box definition with a jump-to-rule
        // item, so the graph opened from a rule ID offers no right-click action.
        relationGraphModelPojo.setDisableContextmenuBoolean(true);


        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

    public static RelationGraphModelPojo getRelationGraphModelPojoByRuleIdLong(Long ruleIdLong) {
        // getRuleDtoMap throws for an unknown or disabled rule, so the empty check below only
        // catches a control range whose rule listing comes back empty.
        Map<Long, RuleDto> ruleDtoMap = getRuleDtoMap(ruleIdLong);
        if (MapUtils.isEmpty(ruleDtoMap)) {
            return null;
        }

        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
        // The requested rule is the focus node; actionMethod compares the acted-on node ID with
        // this focus ID and leaves node colors alone when they are equal.
        relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(ruleIdLong));

        // 业务模型对应的规则关系图
        Graph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleDtoMap.get(ruleIdLong).getBizCtrlRangeId());
        // 指定规则相关的子图
        graph = getInducedSubgraph(graph, Collections.singleton(ruleIdLong));
        // Node and link IDs are the string forms of each GraphNode's node ID, so the focus ID set
        // above matches a displayed node only when that node ID equals the rule ID.
        relationGraphModelPojo.setRelationGraphDataPojo(getRelationGraphDataPojo(graph));
        // Attaches the right-click menu definition; callers that want no menu, such as
        // openRelationGraphByRuleIdLong, turn it off afterwards with the disable flag rather than
        // removing it.
        relationGraphModelPojo.setRelationGraphShowBoxParent(getRelationGraphShowBoxParent());

        return relationGraphModelPojo;
    }

    /**
     * 获得关系图展示数据
     * (不包含交互)
     *
     * @param graph
     * @return
     */
    public static RelationGraphDataPojo getRelationGraphDataPojo(Graph<GraphNode> graph) {
        // Converts a Guava graph into display data only: each node becomes a display node carrying
        // its node ID as a string and its number as text, and each edge becomes a from/to link;
        // positions, colors, menus and rows are left unset, and an empty graph gives empty lists.
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();

        List<RelationGraphNodePojo> relationGraphNodePojoList = graph.nodes().stream()
                .map(item -> {
                    RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
                    relationGraphNodePojo.setIdString(ObjUtils.getString(item.getNodeId()));
                    relationGraphNodePojo.setTextString(item.getNodeNumber());
                    return relationGraphNodePojo;
                })
                .collect(Collectors.toList());
        relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        relationGraphDataPojo.setRelationGraphLinkPojoList(RelationGraphService.getRelationGraphLinkPojoList(graph));

        return relationGraphDataPojo;
    }

    public static Map<Long, RuleDto> getRuleDtoMap(Long ruleIdLong) {
        // Loads the single requested rule first, only to read its control range and status; the
        // second listing below returns every rule in that range, which is what the DAG lookup in
        // the caller is keyed on.
        List<RuleDto> targetRuleDtoList = RuleService.getInstance().listRule(new QFilter("id", "=", ruleIdLong), true, null);
        if (CollectionUtils.isEmpty(targetRuleDtoList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。", "RelationGraphPlugin_7", "epm-eb-formplugin"));
        }
        RuleDto targetRuleDto = targetRuleDtoList.get(0);
        // BooleanUtils.isFalse is true only for Boolean.FALSE, so a rule whose status is null
        // passes this check and is treated as enabled.
        if (BooleanUtils.isFalse(targetRuleDto.getStatus())) {
            throw new KDBizException(ResManager.loadKDString("业务规则已禁用。", "RelationGraphPlugin_8", "epm-eb-formplugin"));
        }
        // Keys every rule in the range by its ID; the requested rule is part of the map, which
        // lets the caller read its control range back. Collectors.toMap throws
        // IllegalStateException if two rules in the listing share an ID.
        return RuleService.getInstance().listRule(targetRuleDto.getBizCtrlRangeId(), true, null).stream()
                .collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
    }

    /**
     * 交互配置对象
     *
     * @return
     */
    public static RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        // Builds one context-menu box holding a single item whose type is NODE_JUMP_TO_BIZ_RULE,
        // the same enum name that rule-number cells in data-tracking nodes use for their click
        // event; bizRuleActionMethod reads the action's node ID as a rule ID when handling it.
        RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
        relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.CONTEXTMENU.name());

        ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
        contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name());
        contextmenuItemComponent.setValueString(ResManager.loadKDString("跳转前往业务规则",
                "RelationGraphPlugin_16", "epm-eb-formplugin"));

        // The menu item starts unselected; the label is loaded from the form plugin's resource
        // bundle so it follows the user's language.
        contextmenuItemComponent.setSelectedBoolean(false);
        relationGraphShowBoxPojo.setContextmenuItemComponentList(Lists.newArrayList(contextmenuItemComponent));

        return new RelationGraphShowBoxParent().setRelationGraphShowBoxPojoList(Lists.newArrayList(relationGraphShowBoxPojo));
    }

    /**
     * 获取关系连接线
     *
     * @param graph
     * @return
     */
    public static List<RelationGraphLinkPojo> getRelationGraphLinkPojoList(Graph<GraphNode> graph) {
        // One link per directed edge, from the edge source's node ID to the edge target's node ID,
        // both as strings; an empty edge set gives an empty list rather than null, so callers can
        // always add to or iterate the result.
        return graph.edges().stream()
                .map(item -> {
                    RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
                    relationGraphLinkPojo.setFromString(ObjUtils.getString(item.source().getNodeId()));
                    relationGraphLinkPojo.setToString(ObjUtils.getString(item.target().getNodeId()));
                    return relationGraphLinkPojo;
                })
                .collect(Collectors.toList());
    }

    /**
     * 生成子图，包含输入所有点的所有前驱、后继
     *
     * @param graph
     * @param selectedRuleIdLongSet 选中节点列表
     * @return 子图
     */
    public static MutableGraph<GraphNode> getInducedSubgraph(Graph<GraphNode> graph, Set<Long> selectedRuleIdLongSet) {
        // The transposed view reverses every edge without copying the graph, so the nodes
        // reachable from a node in it are that node's ancestors in the original graph.
        Graph<GraphNode> transposeGraph = Graphs.transpose(graph);
        // 选中的节点
        Map<Long, GraphNode> graphNodeMap = graph.nodes().stream()
                .filter(item -> selectedRuleIdLongSet.contains(item.getNodeId()))
                .collect(Collectors.toMap(GraphNode::getNodeId, item -> item));
        // 所有前驱后继的节点
        Map<Long, GraphNode> reachableGraphNodeMap = new HashMap<>(graphNodeMap);

        // For each selected node, adds every node reachable forward (its descendants) and every
        // node reachable in the transposed view (its ancestors); Guava's reachableNodes includes
        // the start node itself. Example: with edges A→B→C and D→C and B selected, descendants
        // give B and C and ancestors give B and A, so D stays out even though it feeds C.
        for (GraphNode graphNode : graphNodeMap.values()) {
            // 后继
            Graphs.reachableNodes(graph, graphNode).forEach(item ->
                    reachableGraphNodeMap.put(item.getNodeId(), item)
            );
            // 前驱
            Graphs.reachableNodes(transposeGraph, graphNode).forEach(item ->
                    reachableGraphNodeMap.put(item.getNodeId(), item)
            );
        }

        // The induced subgraph keeps every original edge whose two ends are both kept, so in the
        // example above A→B and B→C survive while D→C is dropped. A selected ID that is not in the
        // graph leaves the maps empty and yields an empty subgraph; two graph nodes with the same
        // node ID would make the earlier toMap call throw.
        return Graphs.inducedSubgraph(graph, reachableGraphNodeMap.values());
    }

    /**
     * 根据规则执行实例ID展示对应的关系图日志对象
     *
     * @param formView
     * @param ruleInstanceIdLong
     */
    public static void openRelationGraphByRuleInstanceIdLong(IFormView formView, Long ruleInstanceIdLong) {
        // No show-box definition is attached on this path, unlike
        // openRelationGraphByRuleInstanceDetailIdLong, because
        // getRelationGraphModelPojoByRuleInstanceIdLong returns a model that carries only graph
        // data.
        RelationGraphUtils.openRelationGraph(
                formView,
                getRelationGraphModelPojoByRuleInstanceIdLong(ruleInstanceIdLong)
        );
    }

    /**
     * 获取执行规则实例 存储的子图结构信息 为了展示
     *
     * @param ruleInstanceIdLong
     * @return
     */
    public static RelationGraphModelPojo getRelationGraphModelPojoByRuleInstanceIdLong(Long ruleInstanceIdLong) {
        // Looks up the execution-log record by its ID through LogBillUtils and reads only the
        // field that holds the stored graph text.
        QFilter[] ebDimensionviewFilterArray = new QFilter("id", "=", ruleInstanceIdLong).toArray();
        DynamicObjectCollection ebRuleInstanceList = LogBillUtils.query("eb_rule_instance_log", "exegraph", ebDimensionviewFilterArray);
        // A missing log record and an empty stored graph both throw business exceptions, so
        // callers never receive a null model from this method.
        if (CollectionUtils.isEmpty(ebRuleInstanceList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定规则执行实例。", "RelationGraphPlugin_9", "epm-eb-formplugin"));
        }
        // 获取执行规则实例 存储的子图结构信息 为了展示
        String fexegraphString = ((DynamicObject) ebRuleInstanceList.get(0)).getString("exegraph");
        if (StringUtils.isBlank(fexegraphString)) {
            throw new KDBizException(ResManager.loadKDString("规则执行实例对应的关系图日志为空。", "RelationGraphPlugin_10", "epm-eb-formplugin"));
        }

        // RelationGraphUtils parses the stored text back into nodes and links; the returned model
        // has no focus node, title, custom parameters or show boxes, so any of those must be added
        // by the caller.
        RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojoByGraphLogString(fexegraphString);
        return new RelationGraphModelPojo().setRelationGraphDataPojo(relationGraphDataPojo);
    }

    /**
     * 根据规则执行实例明细ID展示对应的关系图日志对象
     *
     * @param formView
     * @param ruleInstanceDetailIdLong
     */
    public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView formView, Long ruleInstanceDetailIdLong) {
        // A detail record points at its parent instance through the logid field; the graph text
        // itself lives only on the parent record, which is why the parent is loaded next.
        QFilter[] filterArray = new QFilter("id", "=", ruleInstanceDetailIdLong).toArray();
        DynamicObjectCollection ebRuleInstanceDetailList = LogBillUtils.query("eb_rule_inst_detail_log", "logid", filterArray);
        // A missing detail record is reported as a tip and the method returns quietly, whereas a
        // missing parent record or an empty graph still throws from
        // getRelationGraphModelPojoByRuleInstanceIdLong.
        if (CollectionUtils.isEmpty(ebRuleInstanceDetailList)) {
            formView.showTipNotification(ResManager.loadKDString("未找到指定规则执行实例详情。", "RelationGraphPlugin_11", "epm-eb-formplugin"));
            return;
        }

        RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleInstanceIdLong(((DynamicObject) ebRuleInstanceDetailList.get(0)).getLong("logid"));
        // Unlike the instance-ID path, this entry adds the jump-to-rule context menu before
        // opening the graph.
        relationGraphModelPojo.setRelationGraphShowBoxParent(getRelationGraphShowBoxParent());

        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

    /**
     * 关系图数据改变的前端交互场景
     *
     * @param customControl
     * @param customEventArgs
     * @param relationGraphInteractionTypeEnum
     */
    public static void actionMethod(CustomControl customControl, CustomEventArgs customEventArgs, RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
        // The event payload is a JSON object whose model entry is keyed by the front-end name of
        // RelationGraphModelPojo; it carries the currently displayed graph, an optional full graph
        // and the action describing which node was acted on.
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());

        // 模型参数对象
        JsonNode relationGraphModelPojoJsonNode = jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class));
        RelationGraphModelPojo relationGraphModelPojo = (RelationGraphModelPojo) JsonUtils.readValue(relationGraphModelPojoJsonNode, RelationGraphModelPojo.class);

        RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
        // The current graph is rebuilt from the displayed nodes and links without the default root
        // node; its node IDs are copied into a TreeSet so they can be added and removed freely,
        // with duplicates removed and a sorted order.
        MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getRelationGraphDataPojo());
        // 当前节点ID 去重/排序
        Set<String> currentNodeIdStringSet = new TreeSet<>(currentGraph.nodes());

        // On the first interaction the model has no full graph yet, so the displayed graph becomes
        // the full graph. Expand actions later look up neighbours in it, the delete action removes
        // nodes from it for good, and it is sent back with the model so following events carry it.
        if (relationGraphModelPojo.getFullRelationGraphDataPojo() == null) {
            relationGraphModelPojo.setFullRelationGraphDataPojo(relationGraphModelPojo.getRelationGraphDataPojo());
        }
        // 完整节点关系图
        RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo();

        // Each case only edits the set of node IDs to show; the displayed graph is rebuilt from
        // the full graph restricted to that set after the switch, so a case never has to maintain
        // links itself.
        switch (relationGraphInteractionTypeEnum) {
            case NODE_PREVIOUS_EXPANDE:
                LambdaUtils.run(() -> {
                    MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
                    // 完整图 指定节点前驱
                    Set<String> fullGraphPreviousGraphNodeIdStringSet = fullGraph.predecessors(relationGraphActionPojo.getIdString());
                    // 当前图 指定节点前驱
                    Set<String> currentGraphPreviousGraphNodeIdStringSet = currentGraph.predecessors(relationGraphActionPojo.getIdString());


                    // Toggle on the predecessor side: when the full graph and the current graph
                    // list the same number of direct predecessors, all are already shown and the
                    // click collapses the node's predecessor-side set from the current graph;
                    // otherwise every direct predecessor from the full graph is added. Example:
                    // full predecessors {A1, A2}, shown {A1}; 2 ≠ 1 so both become visible, and
                    // the next click finds 2 = 2 and collapses them.
                    if (fullGraphPreviousGraphNodeIdStringSet.size() == currentGraphPreviousGraphNodeIdStringSet.size()) {
                        Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
                        currentNodeIdStringSet.removeAll(previousGraphNodeIdStringSet);
                    } else {
                        currentNodeIdStringSet.addAll(fullGraphPreviousGraphNodeIdStringSet);
                    }
                });
                break;
            case NODE_LATER_EXPANDE:
                LambdaUtils.run(() -> {
                    MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
                    Set<String> fullGraphLaterGraphNodeIdStringSet = fullGraph.successors(relationGraphActionPojo.getIdString());
                    Set<String> currentGraphLaterGraphNodeIdStringSet = currentGraph.successors(relationGraphActionPojo.getIdString());

                    // Same toggle on the successor side: equal direct-successor counts in the full
                    // and current graphs mean everything is shown, so RelationGraphUtils'
                    // successor-side set is removed; otherwise all direct successors from the full
                    // graph are added.
                    if (fullGraphLaterGraphNodeIdStringSet.size() == currentGraphLaterGraphNodeIdStringSet.size()) {
                        Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
                        currentNodeIdStringSet.removeAll(laterGraphNodeIdStringSet);
                    } else {
                        currentNodeIdStringSet.addAll(fullGraphLaterGraphNodeIdStringSet);
                    }
                });
                break;
            case NODE_REMOVE_CURRENT:
                // Hides only the acted-on node; the full graph still contains it, so expanding a
                // neighbour can bring it back later.
                currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
                break;
            case NODE_DELETE_CURRENT_NODE:
                // Hides the node and also removes it from the full graph, so no later expand can
                // show it again within this model.
                currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
                RelationGraphUtils.removeNodeIdString(fullRelationGraphDataPojo, relationGraphActionPojo.getIdString());
                break;
            case NODE_HIDE_NO_RELATED_NODES:
                LambdaUtils.run(() -> {
                    // Keeps only the node and its predecessor- and successor-side sets computed in
                    // the current graph, hiding every unrelated node currently on screen.
                    Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
                    Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());

                    currentNodeIdStringSet.clear();
                    currentNodeIdStringSet.addAll(previousGraphNodeIdStringSet);
                    currentNodeIdStringSet.addAll(laterGraphNodeIdStringSet);
                    currentNodeIdStringSet.add(relationGraphActionPojo.getIdString());
                });
                break;
            case NODE_EXPAND_ALL_RELATED_NODES:
                LambdaUtils.run(() -> {
                    // Same as the hide case but computed in the full graph, so hidden relatives of
                    // the node reappear while unrelated nodes disappear.
                    MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
                    // 完整图 指定节点前驱
                    Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(fullGraph, relationGraphActionPojo.getIdString());
                    Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(fullGraph, relationGraphActionPojo.getIdString());
                    currentNodeIdStringSet.clear();
                    currentNodeIdStringSet.addAll(previousGraphNodeIdStringSet);
                    currentNodeIdStringSet.addAll(laterGraphNodeIdStringSet);
                    currentNodeIdStringSet.add(relationGraphActionPojo.getIdString());
                });
                break;
            default:
                break;
        }

        // An action that empties the set, such as removing or deleting the last visible node, is
        // rejected with a business exception before anything is sent back; the message is the
        // localized text saying the node may not be deleted.
        if (CollectionUtils.isEmpty(currentNodeIdStringSet)) {
            throw new KDBizException(ResManager.loadKDString("该关系图节点不允许删除。", "RelationGraphPlugin_6", "epm-eb-formplugin"));
        }

        // Rebuilds nodes and links from the full graph restricted to the kept IDs; the full graph
        // itself stays as it was apart from a delete.
        RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, currentNodeIdStringSet);
        // 当前选中节点高亮
        relationGraphDataPojo.getRelationGraphNodePojoList().forEach(item -> {
            // 点击起始节点或默认根节点时不处理
            if (StringUtils.equalsAny(relationGraphActionPojo.getIdString(), relationGraphModelPojo.getFocusNodeIdString(), "DEFAULT_ROOT_NODE_ID_STRING")) {
                // The condition does not depend on the item, so when the action targets the focus
                // node or the default root node no node color is touched; otherwise the acted-on
                // node turns teal and every other node loses its color.
                return;
            }

            if (relationGraphActionPojo.getIdString().equals(item.getIdString())) {
                // 高亮
                item.setColorString("teal");
            } else {
                // Clearing the color on all other nodes means only one node is highlighted after
                // each action.
                item.setColorString(null);
            }
        });

        // 更新当前展示的子图
        RelationGraphDataPojo originRelationGraphDataPojo = relationGraphModelPojo.getRelationGraphDataPojo();
        // The previously displayed graph is set aside before being replaced so its node positions
        // can be reused below.
        relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);

        // With a null control nothing is reorganized or sent back, and the model built here is
        // discarded when the method returns. With a control, positions are reorganized, old
        // positions are restored where possible, and the whole model without null fields is pushed
        // to the control's updateModelPojo handler under the incoming event name.
        if (customControl != null) {
            // 重新修改位置排序
            RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
            // 处理上一个关系图
            Map<String, RelationGraphNodePojo> originRelationGraphNodePojoMap = originRelationGraphDataPojo.getRelationGraphNodePojoList().stream()
                    .collect(Collectors.toMap(item -> item.getIdString(), item -> item));
            // 当前展示的节点是上一个图的子集
            if (originRelationGraphNodePojoMap.keySet().containsAll(currentNodeIdStringSet)) {
                // Runs only when no new ID appeared, as after removing or hiding nodes; each
                // remaining node then keeps the x and y it had before, overriding what
                // checkAndReorganize just computed, so the nodes left on screen do not jump. After
                // an expand, new IDs exist and the reorganized layout is kept.
                for (RelationGraphNodePojo relationGraphNodePojo : relationGraphDataPojo.getRelationGraphNodePojoList()) {
                    RelationGraphNodePojo originRelationGraphNodePojo = originRelationGraphNodePojoMap.get(relationGraphNodePojo.getIdString());

                    relationGraphNodePojo.setYaxisInteger(originRelationGraphNodePojo.getYaxisInteger());
                    relationGraphNodePojo.setXaxisInteger(originRelationGraphNodePojo.getXaxisInteger());
                }
            }

            // 更新关系图模型对象
            RuleJsUtils.invokeCustom(customControl, customEventArgs.getEventName(), "updateModelPojo",
                    JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
        }
    }

    

    /**
     * 以只读方式打开关系图中点击的规则
     * @param formView
     * @param customEventArgs
     */
    public static void bizRuleActionMethod(IFormView formView, CustomEventArgs customEventArgs) {

        try {
            // Two payload shapes are accepted: a clicked data cell, whose ID
            // getRelationGraphNodePojo sets to the rule ID for the rule-number cell, or the graph
            // model, whose action ID names the right-clicked node.
            JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
            // The rule is always opened read only from the graph, whichever payload shape arrived.
            OpenRulePojo openRulePojo = new OpenRulePojo().setReadonlyBoolean(true);
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodeDataCellPojo.class)), RelationGraphNodeDataCellPojo.class);
            if (relationGraphNodeDataCellPojo != null) {
                openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphNodeDataCellPojo.getIdString()));
            } else {
                RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
                RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
                // The action's node ID is converted to a Long and used as the rule ID to open.
                openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphActionPojo.getIdString()));
            }

            RuleUtils.openRule(formView, openRulePojo);

        } catch (Throwable throwable) {
            // Any failure, including a payload with neither object or an unparsable ID, is logged
            // with a freshly generated ID and the user sees that same ID in the tip, so the
            // matching log entry can be found.
            String uuidIdWithDataString = StrUtils.getUuidIdWithDataString();
            log.warn(uuidIdWithDataString, throwable);

            formView.showTipNotification(ResManager.loadResFormat("出现异常，请查看日志：%1。", "RelationGraphPlugin_19", "epm-eb-formplugin", uuidIdWithDataString));
        }



    }

    

    /**
     * 构建数据追踪关系图模型
     * @param reportShowBizRuleBo
     * @param modelIdLong
     */
    public static RelationGraphModelPojo getCurrentRelationGraphModelPojo(ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        // Filled by getRelationGraphNodePojo with one NODE item for the new node followed by one
        // CELL item per page-member cell; this list becomes the data-tracking state stored in the
        // model's custom parameters at the end of this method.
        List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = new ArrayList<>(16);
        RelationGraphNodePojo relationGraphNodePojo = getRelationGraphNodePojo(reportShowBizRuleBo, relationGraphDataTrackingItemPojoList, modelIdLong);


        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();

        // The model cache supplies the dimension and member names shown in each cell's hover box
        // and stored in the cell's member list.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // The new node is the only node and the focus node; the title is the localized
        // data-tracking label.
        relationGraphModelPojo.setFocusNodeIdString(relationGraphNodePojo.getIdString());
        relationGraphModelPojo.setTitleString(ResManager.loadKDString("数据追踪", "RelationGraphPlugin_35", "epm-eb-formplugin"));
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
        relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);
        List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
        relationGraphNodePojoList.add(relationGraphNodePojo);
        relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        RelationGraphShowBoxParent relationGraphShowBoxParent = new RelationGraphShowBoxParent();
        relationGraphModelPojo.setRelationGraphShowBoxParent(relationGraphShowBoxParent);
        // Enables mouse-over boxes; one box is added below for each CELL item that has dimension
        // members, keyed by that cell's ID so hovering the cell shows its dimension and member
        // names.
        relationGraphShowBoxParent.setEnableMourceBoxBoolean(true);
        //提示框
        List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new ArrayList<>(16);
        relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);

        // Business model of the rule's data set; member names below are resolved through it so the
        // numbers in a cell's map are looked up in the right business model.
        Long busModelByDataSet = reportShowBizRuleBo.getBusModelByDataSet();

        LambdaUtils.run(() -> {
            //只处理单元格
            List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList.stream().filter(relationGraphDataTrackingItemPojo -> {
                return RelationGraphDataTrackingTypeEnum.CELL.name().equals(relationGraphDataTrackingItemPojo.getTypeString());
            }).collect(Collectors.toList());

            for (RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo : cellRelationGraphDataTrackingItemPojoList) {
                Map<String, String> dimensionAndMemberNumberMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
                // Cells without a dimension map get no hover box and keep a null member list,
                // which the info panel builders then receive as is.
                if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                    continue;
                }

                {
                    // The member list is attached to the tracking item before it is filled;
                    // getFirstInfoHtmlString and the other info panel builders read it from the
                    // item later, and because the tracking state is serialized only after this
                    // loop the filled list is what gets cached.
                    List<MemberPojo> memberPojoList = new ArrayList<>(16);
                    cellRelationGraphDataTrackingItemPojo.setMemberPojoList(memberPojoList);

                    relationGraphShowBoxPojoList.add(LambdaUtils.get(() -> {
                        RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
                        relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.MOURCE.name());
                        relationGraphShowBoxPojo.setIdString(cellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
                        // The box content is HTML rendered from the element tree below rather than
                        // plain text, which is why box width and height are computed explicitly.
                        relationGraphShowBoxPojo.setBoxStyleTypeString("HTML");
                        List<ElementPojo> elementPojoList = new ArrayList<>(16);
                        //一级节点
                        ElementPojo elementPojo1 = LambdaUtils.get(() -> {
                            // Outer div that keeps every line on one row and pads the box by 5px.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setStylePojo(
                                    new StylePojo()
                                            .setWhiteSpaceString("nowrap")
                                            .setPaddingString("5px")
                            );
                            elementPojoList.add(elementPojo);

                            return elementPojo;
                        });
                        //一级节点下的一个元素
                        ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                            // Container for the title and the dimension/member lines; every line
                            // below is parented to it.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setParentElementPojo(elementPojo1);
                            elementPojoList.add(elementPojo);

                            return elementPojo;
                        });

                        //标题行
                        LambdaUtils.get(() -> {
                            // Title line, 20px high like every dimension line, which the box
                            // height formula further down depends on.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setStylePojo(
                                    new StylePojo()
                                            .setLineHeightString("20px")
                                            .setHeightString("20px"));
                            elementPojo.setValueString(ResManager.loadKDString("维度信息", "RelationGraphPlugin_48", "epm-eb-formplugin"));
                            elementPojo.setParentElementPojo(elementPojo1Sub1);
                            elementPojoList.add(elementPojo);

                            return elementPojo;
                        });
                        // 维度、成员对

                        Integer maxDimensionNumberStringCssLengthInteger = 0;
                        // Widest dimension text and widest member text by CSS length; every
                        // dimension cell and every member cell gets the same width so the two
                        // columns line up.
                        Integer maxMemberNumberStringCssLengthInteger = 0;

                        List<ElementPojo> dimensionElementPojoList = new ArrayList<>(16);
                        List<ElementPojo> memberElementPojoList = new ArrayList<>(16);

                        // Iteration follows the map's order, which handleReportShowMemberNode
                        // builds with Account first and the remaining dimensions by cache sequence
                        // when it can resolve them all.
                        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                            String dimensionNumberString = entry.getKey();
                            String memberNumberString = entry.getValue();

                            //先遍历维度成员，计算最大宽度即可统一
                            Integer dimensionNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(dimensionNumberString);
                            if (dimensionNumberStringCssLengthInteger > maxDimensionNumberStringCssLengthInteger) {
                                maxDimensionNumberStringCssLengthInteger = dimensionNumberStringCssLengthInteger;
                            }
                            Integer memberNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(memberNumberString);
                            if (memberNumberStringCssLengthInteger > maxMemberNumberStringCssLengthInteger) {
                                maxMemberNumberStringCssLengthInteger = memberNumberStringCssLengthInteger;
                            }

                            //一级节点下的一个元素
                            ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setStylePojo(new StylePojo()
                                        .setLineHeightString("20px")
                                        .setHeightString("20px"));
                                elementPojo.setParentElementPojo(elementPojo1Sub1);
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });


                            //维度
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            // The dimension name is looked up from the cache by the number that
                            // keys the map; the name rather than the number is shown.
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(dimension.getName());
                                elementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block"));
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
                                elementPojoList.add(elementPojo);

                                dimensionElementPojoList.add(elementPojo);
                                return elementPojo;
                            });


                            //成员

                            Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNumberString, memberNumberString);
                            // The member is resolved by dimension number and member number within
                            // the rule data set's business model, and its name is shown beside the
                            // dimension.
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(member.getName());
                                elementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block"));
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
                                elementPojoList.add(elementPojo);

                                memberElementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            {
                                // Records the resolved dimension and member IDs, numbers and names
                                // in the same order as the box lines; the info panel tables are
                                // built from this list.
                                MemberPojo memberPojo = new MemberPojo();
                                memberPojoList.add(memberPojo);
                                DimensionPojo dimensionPojo = new DimensionPojo();
                                memberPojo.setDimensionPojo(dimensionPojo);
                                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                                dimensionPojo.setDimensionIdLong(dimension.getId());
                                dimensionPojo.setDimensionNameString(dimension.getName());
                                memberPojo.setMemberIdLong(member.getId());
                                memberPojo.setMemberNumberString(member.getNumber());
                                memberPojo.setMemberNameString(member.getName());
                            }

                        }

                        // Widths are set after the loop because the maxima are known only once
                        // every pair has been measured; each column gets its maximum plus 20px.
                        for (ElementPojo elementPojo : dimensionElementPojoList) {
                            elementPojo.getStylePojo().setWidthString(maxDimensionNumberStringCssLengthInteger+20 + "px");
                        }
                        for (ElementPojo elementPojo : memberElementPojoList) {
                            elementPojo.getStylePojo().setWidthString(maxMemberNumberStringCssLengthInteger+20 + "px");
                        }


                        //生成html
                        String messageString = ElementUtils.getString(elementPojoList, false);
                        relationGraphShowBoxPojo.setMessageString(messageString);
                        StylePojo stylePojo = new StylePojo();



                        // Box width is the two maxima plus 10px but never less than 300px.
                        // Example: maxima 60 and 120 give 190, so the box is 300px wide; maxima
                        // 200 and 180 give 390px.
                        int widthInt = maxDimensionNumberStringCssLengthInteger + maxMemberNumberStringCssLengthInteger + 10;
                        if (widthInt < 300) {
                            widthInt = 300;
                        }

                        stylePojo.setWidthString(widthInt + "px");
                        // One 20px line per dimension plus the title line, plus 10px padding.
                        // Example: four dimensions give (4 + 1) × 20 + 10 = 110px.
                        stylePojo.setHeightString((dimensionAndMemberNumberMap.size() + 1) * 20 + 10 + "px");
                        relationGraphShowBoxPojo.setStylePojo(stylePojo);

                        return relationGraphShowBoxPojo;
                    }));
                }

            }
        });


        {
            //数据追踪信息存入自定义参数
            RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = new RelationGraphDataTrackingPojo();
            // The whole tracking tree is stored as JSON under the tracking class name;
            // openRelationGraphByReportShowBizRuleBo and the event handlers read it back from the
            // custom parameter map and store an updated copy after every change.
            relationGraphDataTrackingPojo.setModelIdLong(modelIdLong);
            relationGraphDataTrackingPojo.setRelationGraphDataTrackingItemPojoList(relationGraphDataTrackingItemPojoList);
            relationGraphModelPojo.setCustomParamMap(MapPlusUtils.getStringMap(new String[]{
                    RelationGraphDataTrackingPojo.class.getName(),
                    JsonUtils.getJsonString(relationGraphDataTrackingPojo)
            }));
        }

        return relationGraphModelPojo;
    }

    /**
     * 显示规则关系图
     * @param formView
     * @param reportShowBizRuleBo
     * @param modelIdLong
     */
    public static void openRelationGraphByReportShowBizRuleBo(IFormView formView, ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        RelationGraphModelPojo relationGraphModelPojo = getCurrentRelationGraphModelPojo(reportShowBizRuleBo, modelIdLong);

        // This map is edited in place below, so keys added here travel with the model when it is
        // opened and become available to later handlers.
        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
        // Takes the report or task context from the form's own custom parameters when it is a
        // non-blank JSON string, copies the raw string into the graph's custom parameter map under
        // the same class-name key for later handlers, and parses it; any other value yields null.
        ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
            Map<String, Object> formCustomParamMap = formView.getFormShowParameter().getCustomParams();
            if (MapUtils.isEmpty(formCustomParamMap)) {
                return null;
            }
            Object reportOrTaskPojoJsonStringObject = formCustomParamMap.get(ReportOrTaskPojo.class.getName());
            if (!(reportOrTaskPojoJsonStringObject instanceof String)) {
                return null;
            }
            String reportOrTaskPojoJsonString = (String) reportOrTaskPojoJsonStringObject;
            if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
                return null;
            }
            customParamMap.put(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
        });
        LambdaUtils.run(() -> {
            if (reportOrTaskPojo == null) {
                return;
            }
            // With a context, the graph title shows the report or task title; without one the
            // title stays unset.
            relationGraphModelPojo.setGraphTitleString(reportOrTaskPojo.getTitleString());
        });

        // Reads back a separate copy of the tracking tree from the JSON stored by
        // getCurrentRelationGraphModelPojo; changes to this copy take effect only when it is
        // serialized into the map again.
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);

        LambdaUtils.run(() -> {
            // The left cell is the one whose formula key equals the rule's left member key,
            // flagged in handleReportShowMemberNode; only this cell gets its info panel and
            // highlight when the graph opens.
            RelationGraphDataTrackingItemPojo leftRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
                return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && BooleanUtils.isTrue(item.getLeftBoolean());
            });
            if (leftRelationGraphDataTrackingItemPojo == null) {
                return;
            }

            //动态生成备注
            LambdaUtils.run(() -> {

                // Builds the panel from the left cell's member list and, when available, the
                // report or task the user came from, shows it on the model, and then re-serializes
                // the tracking tree so the cached state keeps the left cell's HTML for
                // clickCellActionMethod to reuse.
                leftRelationGraphDataTrackingItemPojo.setInfoHtmlString(getFirstInfoHtmlString(formView.getPageId(), modelIdLong, leftRelationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo));
                RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, leftRelationGraphDataTrackingItemPojo.getInfoHtmlString());

                //缓存更新
                customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));

            }, throwable -> {
                // A failure while building the panel is logged and shown as a tip with the
                // exception message, or its toString when the message is blank; the graph still
                // opens without the panel.
                log.info(ThrowableHelper.printError(throwable));

                String messageString = throwable.getMessage();
                if (StringUtils.isBlank(messageString)) {
                    messageString = throwable.toString();
                }

                formView.showTipNotification(messageString);
            });


            //节点高亮
            RelationGraphNodeDataCellPojo targetRelationGraphNodeDataCellPojo = LambdaUtils.get(() -> {

                // Searches the rendered node whose ID equals the left cell's node ID, then every
                // row and cell of it for the left cell's ID; null means the cell is not in the
                // first node and no highlight is applied.
                List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();
                for (RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList) {
                    if (!leftRelationGraphDataTrackingItemPojo.getCurrentNodeIdString().equals(relationGraphNodePojo.getIdString())) {
                        continue;
                    }
                    List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                    for (RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList) {
                        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
                        for (RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataCellPojoList) {
                            if (leftRelationGraphDataTrackingItemPojo.getCurrentCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())) {
                                return relationGraphNodeDataCellPojo;
                            }
                        }
                    }

                }

                return null;
            });
            if (targetRelationGraphNodeDataCellPojo == null) {
                return;
            }

            StylePojo stylePojo = targetRelationGraphNodeDataCellPojo.getStylePojo();
            if (stylePojo == null) {
                stylePojo = new StylePojo();
                targetRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
            }
            // Gives the left cell the same light background used for hover and for the clicked
            // cell elsewhere, creating a style object when the cell had none.
            stylePojo.setBackgroundColorString("#E1E7EE");

        });


        //点击展开
        relationGraphModelPojo.setClickToExpandBoolean(true);

        //禁用右键
        relationGraphModelPojo.setDisableContextmenuBoolean(true);

        //展示关系图
        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

	/**
	 * 获取关系图谱节点的POJO
	 *
	 * @param reportShowBizRuleBo 报表展示规则
	 * @param relationGraphDataTrackingItemPojoList 关系图谱数据追踪项POJO集合(入参)
	 * @param modelIdLong 模型id
	 * @return 关系图谱节点POJO
	 */
	public static RelationGraphNodePojo getRelationGraphNodePojo(ReportShowBizRuleBo reportShowBizRuleBo,
																 List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,
																 Long modelIdLong) {
		// The model cache is passed down to handleReportShowMemberNode so member cells can sort
		// their dimension maps by sequence.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// Formula pieces of the rule in display order; each becomes at least one cell of the first
		// row.
		List<FormulaPojo> formulaPojoList = RuleManageQueryOp.getFormulaPojoList(reportShowBizRuleBo.getId());
		// Page members keyed by member key with the left member first; a formula piece whose key
		// is found here is a page member and becomes a clickable value cell.
		Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = getReportShowBizRuleMemberBoMap(reportShowBizRuleBo);
		// Used to flag the cell for the rule's left side, so handlers can tell the rule's target
		// cell from its source cells.
		String leftMemberKeyString = reportShowBizRuleBo.getLeftMember().getMemberKey();
		RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
		// The node gets a fresh ID and its NODE tracking item is appended before any CELL item;
		// the list filled by this method therefore holds exactly one NODE item, this one, ahead of
		// the cell items, which is what clickCellActionMethod looks for when linking a cell to the
		// next node.
		LambdaUtils.run(() -> {
			// 保存节点为当前节点的ID
			relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());
			RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo =
					new RelationGraphDataTrackingItemPojo();
			relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
			relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
			relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
		});

		RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
		relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);

		RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
		relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);

		// The node has three rows: formula cells, rule code and rule name.
		// ruleSelectDimensionCombinationCallback reads the first cell of the first row when it
		// checks whether the same rule node is being merged again.
		List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new ArrayList<>(3);
		relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);
		LambdaUtils.run(() -> {
			RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
			// The dashed bottom border separates the formula row from the code and name rows.
			relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setBorderBottomString("#b2b2b2 dashed " +
					"1px").setPaddingString("5px"));
			relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);

			List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList =
					new ArrayList<>(formulaPojoList.size());
			relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
			// 初始化已经出现过的页面取值方案
			Map<String, Integer> showInPageFuncCountMap = new HashMap<>(16);
			// showInPageFuncCountMap counts how often each page-value text has appeared, so
			// repeated uses of the same text in one rule pick successive recorded values instead
			// of repeating the first one.
			for (FormulaPojo formulaPojo : formulaPojoList) {
				ReportShowBizRuleMemberBo reportShowBizRuleMemberBo =
						reportShowBizRuleMemberBoMap.get(formulaPojo.getKeyString());
				// No page member for this key, so the formula piece's type decides how it is
				// shown.
				if (reportShowBizRuleMemberBo == null) {
					// 不是页面的成员，先判断是否需要处理
					// 该方法关联类型是成员
					boolean needHandleMember =
							"function".equals(formulaPojo.getTypeString()) &&
									NEED_HANDLE_MEMBER_FUNC_SET.contains(formulaPojo.getToolEnumKeyString());
					// 判断是否是维度组成员函数
					boolean hasDimGroupFunction =
							"function".equals(formulaPojo.getTypeString()) && (
							formulaPojo.getValueString().contains(RuleFunctionEnum.Member.getName()) ||
									formulaPojo.getValueString().contains(RuleFunctionEnum.Left.getName()) ||
									formulaPojo.getValueString().contains(RuleFunctionEnum.Right.getName()) ||
									formulaPojo.getValueString().contains(RuleFunctionEnum.Concat.getName()));
					// A function counts as a dimension-group function when its text contains the
					// name of Member, Left, Right or Concat; that case takes precedence when both
					// flags are true and walks sub-formulas recursively, while a function from
					// NEED_HANDLE_MEMBER_FUNC_SET only looks one level down.
					if (needHandleMember || hasDimGroupFunction) {
						if (hasDimGroupFunction) {
							// 维度组成员函数嵌套框取得数据
							for (FormulaPojo subFormulaPojo : formulaPojo.getSubFormulaPojoList()) {
								handleSubFormulaPojo(relationGraphDataTrackingItemPojoList, modelCacheHelper,
										reportShowBizRuleMemberBoMap, leftMemberKeyString, relationGraphNodePojo
										, relationGraphNodeDataCellPojoList, subFormulaPojo);
							}
						} else {
							// 需要处理的成员函数
							for (FormulaPojo subFormulaPojo : formulaPojo.getSubFormulaPojoList()) {
								// A sub-formula that is a page member gets the clickable value
								// cell; anything else is shown as its own text twice, separated by
								// a line break, in black.
								ReportShowBizRuleMemberBo funcReportShowBizRuleMemberBo =
										reportShowBizRuleMemberBoMap.get(subFormulaPojo.getKeyString());
								if (funcReportShowBizRuleMemberBo != null) {
									handleReportShowMemberNode
											(relationGraphDataTrackingItemPojoList, modelCacheHelper,
													leftMemberKeyString
											, relationGraphNodePojo, relationGraphNodeDataCellPojoList,
													subFormulaPojo, funcReportShowBizRuleMemberBo);
									continue;
								}
								RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
								relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
								relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
								relationGraphNodeDataCellPojo.setValueString(subFormulaPojo.getValueString() + "</br>" + subFormulaPojo.getValueString());
							}
						}
					} else {
						// A function the rule has already evaluated shows its text above the
						// recorded value taken from the rule's function value map.
						if ("function".equals(formulaPojo.getTypeString()) && reportShowBizRuleBo.getFuncValueMap().containsKey(formulaPojo.getKeyString())) {
							// 不需要处理的函数,需要显示取值规则
							RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo =
									new RelationGraphNodeDataCellPojo();
							relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

							relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
							// 显示函数以及对应规则公式
							relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" +
									reportShowBizRuleBo.getFuncValueMap().get(formulaPojo.getKeyString()));
						} else if ("other".equals(formulaPojo.getTypeString()) && reportShowBizRuleBo.getShowInPageFuncValueMap().containsKey(formulaPojo.getValueString())) {
							// 显示页面取值方案
							String valueString = formulaPojo.getValueString();

							// The page-value map for this text is keyed by occurrence number
							// starting at 1.
							Map<Integer, String> countValueMap =
									reportShowBizRuleBo.getShowInPageFuncValueMap().get(valueString);
							// The first occurrence starts at 1; count++ reads the current number
							// before the counter is stored as the next one. Example: the same text
							// appearing twice uses value 1 for the first cell and value 2 for the
							// second, leaving 3 in the counter.
							Integer count = showInPageFuncCountMap.computeIfAbsent(valueString, k -> 1);

							RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo =
									new RelationGraphNodeDataCellPojo();
							relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

							relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black").setTextAlignString("center"));
							// 显示函数以及对应的页面取值
							relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" + countValueMap.get(count++));

							showInPageFuncCountMap.put(valueString, count);
						} else {
							// 其他类型的处理为名称+换行+名称的组合
							RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo =
									new RelationGraphNodeDataCellPojo();
							relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
							relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
							// Any remaining piece shows its text twice separated by a line break,
							// the same layout as other non-member text cells.
							relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" + formulaPojo.getValueString());
						}
					}
				} else {
					// 是页面的成员
					handleReportShowMemberNode(relationGraphDataTrackingItemPojoList, modelCacheHelper,
							leftMemberKeyString, relationGraphNodePojo, relationGraphNodeDataCellPojoList,
							formulaPojo, reportShowBizRuleMemberBo);
				}
			}
		});

		// 第二行，规则编码
		LambdaUtils.run(() -> {
			// Second row: a label cell and the rule number; the padding leaves no bottom gap
			// before the name row.
			RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
			relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
			relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px 5px 0 5px"));

			List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(2);
			relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
				relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则编码:",
						"RelationGraphPlugin_43",
						"epm-eb-formplugin", new Object[0]));
			});

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

				relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getNumber());
				// Styled as a link; the cell ID is set to the rule ID, which bizRuleActionMethod
				// reads as the rule to open when it receives a clicked-cell payload.
				relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setCursorString("pointer").setColorString("#5582F3"));
				relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_NUMBER.name()));
				List<MethodPojo> methodPojoList = new ArrayList<>(3);
				relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
				relationGraphNodeDataCellPojo.setIdString(ObjUtils.getString(reportShowBizRuleBo.getId()));
				// The hover listeners go with the BACKGROUND_COLOR type entry; the click listener
				// raises NODE_JUMP_TO_BIZ_RULE, the event name also used by the rule graph's
				// context menu item.
				methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
				methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
				methodPojoList.add(new MethodPojo().setListenMethodNameString("click").setEventNameString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name()));
			});
		});

		// 第三行，规则名称
		LambdaUtils.run(() -> {
			// Third row: a label and the rule name as plain text, with no listeners.
			RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
			relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px"));
			relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);

			List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(2);
			relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

				relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则名称:",
						"RelationGraphPlugin_47",
						"epm-eb-formplugin", new Object[0]));
			});

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

				relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getName());
			});
		});
		return relationGraphNodePojo;
	}

	//========================= 私有方法区 =======================

	/**
	 * 处理中间数据成员节点属性(成员函数内嵌套成员获取的数据)
	 *
	 * @param relationGraphDataTrackingItemPojoList 关系图谱数据追踪项POJO集合(入参)
	 * @param modelCacheHelper 模型的缓存工具类对象(入参)
	 * @param leftMemberKeyString 左维度成员key
	 * @param relationGraphNodePojo 关系图谱节点的POJO对象(入参)
	 * @param relationGraphNodeDataCellPojoList 关系图谱节点-数据部分-单元格的POJO集合
	 * @param pojo 公式展示的POJO对象(入参)
	 * @param reportShowBizRuleMemberBoMap 报表展示规则的成员Key-成员的映射
	 */
	private static void handleSubFormulaPojo(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,
											 IModelCacheHelper modelCacheHelper,
											 Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap,
											 String leftMemberKeyString,
											 RelationGraphNodePojo relationGraphNodePojo,
											 List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList,
											 FormulaPojo pojo) {
		// Depth-first walk: a piece that is a page member becomes a clickable value cell and its
		// children are not visited; any other piece becomes a text cell and then each child is
		// handled the same way. Example: a sub-formula X that is not a page member but has a child
		// Y that is gives a text cell for X followed by Y's value cell.
		ReportShowBizRuleMemberBo funcReportShowBizRuleMemberBo =
				reportShowBizRuleMemberBoMap.get(pojo.getKeyString());
		if (funcReportShowBizRuleMemberBo != null) {
			handleReportShowMemberNode(relationGraphDataTrackingItemPojoList, modelCacheHelper,
					leftMemberKeyString, relationGraphNodePojo, relationGraphNodeDataCellPojoList, pojo,
					funcReportShowBizRuleMemberBo);
		} else {
			RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
			relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
			relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
			relationGraphNodeDataCellPojo.setValueString(pojo.getValueString() + "</br>" + pojo.getValueString());
			List<FormulaPojo> subFormulaPojoList = pojo.getSubFormulaPojoList();
			if (CollectionUtils.isNotEmpty(subFormulaPojoList)) {
				for (FormulaPojo formulaPojo : subFormulaPojoList) {
					handleSubFormulaPojo(relationGraphDataTrackingItemPojoList, modelCacheHelper,
							reportShowBizRuleMemberBoMap, leftMemberKeyString, relationGraphNodePojo,
							relationGraphNodeDataCellPojoList, formulaPojo);
				}
			}
		}
	}
    
    /**
     * Adds one clickable value cell for a page member and a CELL tracking item tied to it; the
     * item records the node and cell IDs, the member's dimension map ordered for display, its
     * name, whether it is the rule's left side, its multi-member map, whether it comes through a
     * referenced function and its data set. clickCellActionMethod later finds the item through the
     * cell ID.
     */
    private static void handleReportShowMemberNode(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,IModelCacheHelper modelCacheHelper, String leftMemberKeyString, RelationGraphNodePojo relationGraphNodePojo, List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList, FormulaPojo formulaPojo, ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
        relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
        
        LambdaUtils.run(() -> {
            // A random ID is used so the same member appearing twice in one rule still yields two
            // distinct cells and two tracking items.
            relationGraphNodeDataCellPojo.setIdString(StrUtils.getUuidIdWithDataString());
            {
                RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
                relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
                relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.CELL.name());
                relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
                relationGraphDataTrackingItemPojo.setCurrentCellIdString(relationGraphNodeDataCellPojo.getIdString());
                
                // Account first, then the other dimensions by their sequence
                Map<String, String> sortedDimensionAndMemberNumberMap = LambdaUtils.get(() -> {
                    // Builds a LinkedHashMap with Account first and the other dimensions sorted by
                    // their cache sequence. Example: {Entity, Account, Period} with Entity at
                    // sequence 1 and Period at 3 becomes Account, Entity, Period. If any
                    // non-Account dimension is missing from the cache, the original unsorted map
                    // is returned unchanged.
                    Map<String, String> dimensionAndMemberNumberMap = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
                    
                    if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                        return dimensionAndMemberNumberMap;
                    }
                    
                    List<Dimension> dimensionList = new ArrayList<>(dimensionAndMemberNumberMap.size());
                    
                    for (String dimensionNumberString : dimensionAndMemberNumberMap.keySet()) {
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            continue;
                        }
                        
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        
                        if (dimension == null) {
                            return dimensionAndMemberNumberMap;
                        }
                        
                        dimensionList.add(dimension);
                    }
                    
                    // Sorting uses BaseCache::getSeq; the Account entry is added separately above
                    // the sorted dimensions, so its sequence never matters.
                    List<Dimension> sortedDimensionList = dimensionList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
                    
                    Map<String, String> newDimensionAndMemberNumberMap = Maps.newLinkedHashMapWithExpectedSize(sortedDimensionList.size() + 1);
                    
                    if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Account.getNumber())) {
                        newDimensionAndMemberNumberMap.put(SysDimensionEnum.Account.getNumber(), dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
                    }
                    
                    for (Dimension dimension : sortedDimensionList) {
                        newDimensionAndMemberNumberMap.put(dimension.getNumber(), dimensionAndMemberNumberMap.get(dimension.getNumber()));
                    }
                    
                    return newDimensionAndMemberNumberMap;
                });
                
                relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(sortedDimensionAndMemberNumberMap);
                
                relationGraphDataTrackingItemPojo.setNameString(reportShowBizRuleMemberBo.getName());
                
                // A piece whose key equals the rule's left member key is the left cell;
                // openRelationGraphByReportShowBizRuleBo highlights it, and clickCellActionMethod
                // treats it as the node's own target and never follows it to a next node.
                if (formulaPojo.getKeyString().equals(leftMemberKeyString)) {
                    relationGraphDataTrackingItemPojo.setLeftBoolean(true);
                }
                
                // The multi-member map decides in clickCellActionMethod whether the cell flows
                // straight to one rule or needs an aggregate node for its detail cells.
                relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(reportShowBizRuleMemberBo.getDimToMemMap());
                
                // A non-empty referenced-function key marks the member as coming through a
                // function; clickCellActionMethod passes this flag to the OLAP detail query.
                if (StringUtils.isNotEmpty(reportShowBizRuleMemberBo.getRefFunctionKey())) {
                    relationGraphDataTrackingItemPojo.setRefFuncFlag(true);
                } else {
                    relationGraphDataTrackingItemPojo.setRefFuncFlag(false);
                }
                
                // The data set is stored so later lookups, including info panel matching and the
                // detail query, use the data set the cell came from.
                relationGraphDataTrackingItemPojo.setDataSetId(reportShowBizRuleMemberBo.getDataSetId());
            }
        });
        
        relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("#5582F3").setCursorString("pointer").setTextAlignString("center"));
        String nameString = reportShowBizRuleMemberBo.getName();
        // The formula piece's own text is replaced by the member name, changing the FormulaPojo
        // object the caller passed in.
        formulaPojo.setValueString(nameString);
        // Prefers the original value, then the value, each formatted by KdUtils.getNumberString
        // with the arguments true and 2; when both are null the literal text NULL is shown.
        String valueString = LambdaUtils.get(() -> {
            if (reportShowBizRuleMemberBo.getOriginValueObject() != null) {
                return KdUtils.getNumberString(reportShowBizRuleMemberBo.getOriginValueObject(), true, 2);
            }
            if (reportShowBizRuleMemberBo.getValue() != null) {
                return KdUtils.getNumberString(reportShowBizRuleMemberBo.getValue(), true, 2);
            }
            
            return "NULL";
        });
        // If formatting returned null, the raw values are converted to plain strings instead,
        // tried in the same order.
        if (valueString == null){
            valueString = ObjUtils.getString(reportShowBizRuleMemberBo.getOriginValueObject());
        }
        if (valueString == null){
            valueString = ObjUtils.getString(reportShowBizRuleMemberBo.getValue());
        }
        relationGraphNodeDataCellPojo.setValueString(nameString + "</br>" + valueString);
        relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_MEMBER.name()));
        List<MethodPojo> methodPojoList = new ArrayList<>(3);
        relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
        methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
        methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
        // Clicking the value cell raises CLICK_CELL; the action then carries this cell's ID, which
        // clickCellActionMethod uses to find the tracking item created above.
        methodPojoList.add(new MethodPojo().setListenMethodNameString("click").setEventNameString(RelationGraphInteractionTypeEnum.CLICK_CELL.name()));
    }
    
    public static Map<String, ReportShowBizRuleMemberBo> getReportShowBizRuleMemberBoMap(ReportShowBizRuleBo reportShowBizRuleBo) {
        ReportShowBizRuleMemberBo leftReportShowBizRuleMemberBo = reportShowBizRuleBo.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();
        
        // Insertion order puts the left member first. A right member with the same key replaces
        // the stored value but keeps the left member's position, because re-putting a key does not
        // change LinkedHashMap insertion order.
        Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = Maps.newLinkedHashMapWithExpectedSize(rightReportShowBizRuleMemberBoList.size() + 1);
        
        reportShowBizRuleMemberBoMap.put(leftReportShowBizRuleMemberBo.getMemberKey(), leftReportShowBizRuleMemberBo);
        
        for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {
            reportShowBizRuleMemberBoMap.put(reportShowBizRuleMemberBo.getMemberKey(), reportShowBizRuleMemberBo);
        }
        
        return reportShowBizRuleMemberBoMap;
    }
    
    /**
     * Reads the analysis context that the page stored as JSON under the ANALYSIS_CONTEXT key; a
     * blank entry returns null, which is then passed as is to the ShowBizRuleUtils lookups.
     */
    private static AnalysisContext getAnalysisContext(IFormView view) {
        String cacheStr = view.getPageCache().get("ANALYSIS_CONTEXT");
        if (StringUtils.isBlank(cacheStr)) {
            return null;
        }
        return JSON.parseObject(cacheStr, AnalysisContext.class);
    }
    
    /**
     * Builds the full info panel for a tracking item, passing the item's own data set so report
     * matching uses the data set the cell came from rather than the Account member's.
     */
    public static String getInfoHtmlString(String pageIdString, Long modelIdLong, RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo, ReportOrTaskPojo reportOrTaskPojo) {
        return getInfoHtmlString(pageIdString, modelIdLong, relationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap(), relationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo, relationGraphDataTrackingItemPojo.getDataSetId());
    }
    
    /**
     * Builds the dimension table without running report matching; when the context enables
     * matching it adds a section whose button raises MATCH_REPORT with this tracking item, so
     * matchReportActionMethod performs the match only when the user asks for it.
     */
    public static String getNeedMatchInfoHtmlString(String pageIdString, Long modelIdLong, RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo, ReportOrTaskPojo reportOrTaskPojo) {
        // Zero is used when there is no report or task context; getBaseInfoHtmlElementPojoList
        // then looks members up with that value as the business model ID.
        Long businessModelIdLong = 0L;
        if (reportOrTaskPojo != null) {
            businessModelIdLong = reportOrTaskPojo.getBusinessModelIdLong();
        }
        
        List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong, businessModelIdLong, relationGraphDataTrackingItemPojo.getMemberPojoList());
        
        // Without a context, or with matching disabled, only the dimension table is rendered.
        if (reportOrTaskPojo != null && Boolean.TRUE.equals(reportOrTaskPojo.getEnableMatchReportBoolean())) {
            
            // The new section is hung under the ROOT_STRING element created by
            // getBaseInfoHtmlElementPojoList; a list without that element gives null.
            ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, item -> "ROOT_STRING".equals(item.getUniqueKeyString()));
            
            if (rootElementPojo == null) {
                return null;
            }
            
            LambdaUtils.run(() -> {
                List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
                
                ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setStylePojo(
                            new StylePojo()
                                    .setBackgroundColorString("white")
                                    .setWhiteSpaceString("nowrap")
                    );
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
                    elementPojo.setParentElementPojo(dataRootElementPojo);
                    elementPojo.setStylePojo(new StylePojo().setHeightString("30px").setLineHeightString("30px").setFontSizeString("15px").setFontWeightString("600"));
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                ElementPojo borderElementPojo = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setStylePojo(new StylePojo().setBorderString("#F4F4F4 solid 2px").setPaddingLeftString("10px"));
                    elementPojo.setParentElementPojo(dataRootElementPojo);
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // The section label reads report compilation for report contexts and my
                    // executed tasks for every other type.
                    if (ProcessTypeEnum.REPORT.name().equals(reportOrTaskPojo.getTypeString())) {
                        elementPojo.setValueString(ResManager.loadKDString("报表编制", "RelationGraphPlugin_50", "epm-eb-formplugin"));
                    } else {
                        elementPojo.setValueString(ResManager.loadKDString("我执行的任务", "RelationGraphPlugin_54", "epm-eb-formplugin"));
                    }
                    elementPojo.setStylePojo(new StylePojo().setHeightString("25px").setLineHeightString("25px").setFontSizeString("10px").setFontWeightString("600"));
                    elementPojo.setParentElementPojo(borderElementPojo);
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString(ResManager.loadKDString("匹配报表", "RelationGraphPlugin_78", "epm-eb-formplugin"));
                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);
                    stylePojo.setHeightString("25px");
                    stylePojo.setLineHeightString("25px");
                    stylePojo.setColorString("white");
                    stylePojo.setCursorString("pointer");
                    stylePojo.setWidthString("100%");
                    stylePojo.setBorderString("1px solid #0E5FD8");
                    stylePojo.setTextAlignString("center");
                    stylePojo.setBackgroundColorString("#0E5FD8");
                    stylePojo.setBorderRadiusString("3px");
                    elementPojo.setParentElementPojo(borderElementPojo);
                    dataElementPojoList.add(elementPojo);
                    Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(1);
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    // The tracking item travels as Base64-encoded JSON inside the script;
                    // matchReportActionMethod decodes it and uses its cell ID to look up the
                    // cached tracking item.
                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList(
                            StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, '{}', '{}'));", RelationGraphInteractionTypeEnum.MATCH_REPORT.name(), "relationGraphDataTrackingItemPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(relationGraphDataTrackingItemPojo)))
                    )));
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    
                    elementPojo.setAttributeMap(attributeMap);
                    
                    return elementPojo;
                });
                
                // Only the section's outer div gets a parent; its children already point at it, so
                // ElementUtils can render the whole tree from the flat list.
                dataElementPojoList.get(0).setParentElementPojo(rootElementPojo);
                elementPojoList.addAll(dataElementPojoList);
            });
            
            return ElementUtils.getString(elementPojoList, false);
        }
        
        return ElementUtils.getString(elementPojoList, false);
    }

	 /**
	  * Builds, as a flat list of elements linked by parent references, a four-column table of the
	  * given members: dimension name, member name, member number and whether the member is a leaf.
	  * The outer element carries the unique key ORIGIN_STRING and its child ROOT_STRING is where
	  * callers attach extra sections.
	  */
	 public static List<ElementPojo> getBaseInfoHtmlElementPojoList(Long modelIdLong,Long businessModelIdLong, List<MemberPojo> memberPojoList) {
		 List<ElementPojo> elementPojoList = new ArrayList<>(16);

		 ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
			 ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			 elementPojo.setUniqueKeyString("ORIGIN_STRING");
			 elementPojo.setStylePojo(new StylePojo().setBackgroundColorString("white").setWhiteSpaceString("nowrap"));
			 elementPojoList.add(elementPojo);
			 return elementPojo;
		 });

	     ElementPojo rootElementPojo = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setUniqueKeyString("ROOT_STRING");
	         elementPojo.setStylePojo(new StylePojo().setMarginString("10px"));
	         elementPojo.setParentElementPojo(zeroElementPojo);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度信息","RelationGraphPlugin_48","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setHeightString("30px")
	                 .setLineHeightString("30px")
	                 .setFontSizeString("15px")
	                 .setFontWeightString("600"));
	         elementPojo.setParentElementPojo(rootElementPojo);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setStylePojo(new StylePojo()
	                 .setLineHeightString("30px")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(rootElementPojo);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setStylePojo(new StylePojo()
	                 .setHeightString("30px")
	                 .setBackgroundColorString("#F4F4F4"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度","RelationGraphPlugin_44","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度成员","RelationGraphPlugin_45","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度成员编码","RelationGraphPlugin_61","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub4 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("是否为明细成员","RelationGraphPlugin_64","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     // Each column starts at the CSS length of its header text; the first three columns grow
	     // to the widest value in the rows, while the leaf column stays at its header width
	     // because its values are short yes/no texts.
	     int dimensionMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub1.getValueString());
	     int memberNameMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub2.getValueString());
	     int memberNumberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub3.getValueString());
	     int leafMemberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub4.getValueString());

	     for (MemberPojo memberPojo : memberPojoList) {
	         Integer dimensionCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getDimensionPojo().getDimensionNameString());
	         Integer memberNameCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNameString());
	         Integer memberNumberCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNumberString());

	         if (dimensionMaxCssLengthInt < dimensionCssLengthInt) {
	             dimensionMaxCssLengthInt = dimensionCssLengthInt;
	         }

	         if (memberNameMaxCssLengthInt < memberNameCssLengthInt) {
	             memberNameMaxCssLengthInt = memberNameCssLengthInt;
	         }

	         if (memberNumberMaxCssLengthInt < memberNumberCssLengthInt) {
	             memberNumberMaxCssLengthInt = memberNumberCssLengthInt;
	         }
	     }

	     // Every column gets 5px more, and the table container is as wide as the four columns
	     // together. Example: maxima 40, 80, 60 and 70 become 45, 85, 65 and 75, and the container
	     // is 270px.
	     dimensionMaxCssLengthInt += 5;
	     memberNameMaxCssLengthInt += 5;
	     memberNumberMaxCssLengthInt += 5;
	     leafMemberMaxCssLengthInt += 5;

	     elementPojo1Sub1Sub1Sub1.getStylePojo().setWidthString(dimensionMaxCssLengthInt + "px");
	     elementPojo1Sub1Sub1Sub2.getStylePojo().setWidthString(memberNameMaxCssLengthInt + "px");
	     elementPojo1Sub1Sub1Sub3.getStylePojo().setWidthString(memberNumberMaxCssLengthInt + "px");
	     elementPojo1Sub1Sub1Sub4.getStylePojo().setWidthString(leafMemberMaxCssLengthInt + "px");
	     elementPojo1Sub1.getStylePojo().setWidthString((dimensionMaxCssLengthInt + memberNameMaxCssLengthInt + memberNumberMaxCssLengthInt + leafMemberMaxCssLengthInt) + "px");

	     // Effectively final copies, needed because the widths are used inside the lambdas that
	     // build each row.
	     int finalDimensionMaxCssLengthInt = dimensionMaxCssLengthInt;
	     int finalMemberNameMaxCssLengthInt = memberNameMaxCssLengthInt;
	     int finalMemberNumberMaxCssLengthInt = memberNumberMaxCssLengthInt;
	     int finalLeafMemberMaxCssLengthInt = leafMemberMaxCssLengthInt;


	     String accountMemberNumberString = memberPojoList.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionPojo().getDimensionNumberString())).map(item -> item.getMemberNumberString()).findFirst().orElse(null);
	     // One row per member in list order, so the caller's list order decides the row order; an
	     // empty list gives a table with only the header row.
	     for (MemberPojo memberPojo : memberPojoList) {
	         ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
	             ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	             elementPojo.setStylePojo(new StylePojo().setHeightString("30px"));
	             elementPojo.setParentElementPojo(elementPojo1Sub1);
	             elementPojoList.add(elementPojo);
	             return elementPojo;
	         });

		     LambdaUtils.get(() -> {
			     ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			     elementPojo.setValueString(memberPojo.getDimensionPojo().getDimensionNameString());
			     elementPojo.setStylePojo(new StylePojo()
					     .setDisplayString("inline-block")
					     .setWidthString(finalDimensionMaxCssLengthInt + "px")
					     .setBorderString("#F4F4F4 solid 1px")
					     .setPaddingLeftString("5px"));
			     elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
			     elementPojoList.add(elementPojo);
			     return elementPojo;
		     });

		     LambdaUtils.get(() -> {
			     ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			     elementPojo.setValueString(memberPojo.getMemberNameString());
			     elementPojo.setStylePojo(new StylePojo()
						.setWidthString(finalMemberNameMaxCssLengthInt + "px")
						.setDisplayString("inline-block")
						.setBorderString("#F4F4F4 solid 1px")
						.setPaddingLeftString("5px"));
			     elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
			     elementPojoList.add(elementPojo);
			     return elementPojo;
		     });

			 LambdaUtils.get(() -> {
				 ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				 elementPojo.setValueString(memberPojo.getMemberNumberString());
				 elementPojo.setStylePojo(new StylePojo()
						 .setWidthString(finalMemberNumberMaxCssLengthInt + "px")
						 .setDisplayString("inline-block")
						 .setBorderString("#F4F4F4 solid 1px")
						 .setPaddingLeftString("5px"));
				 elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
				 elementPojoList.add(elementPojo);
				 return elementPojo;
		     });
			 LambdaUtils.get(() -> {
			     // The leaf flag is read by looking the member up in the model cache under the
			     // given business model ID and the member's dimension and number.
			     IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
				 Member member = modelCacheHelper.getMemberByAnyView(businessModelIdLong, memberPojo.getDimensionPojo().getDimensionNumberString(), memberPojo.getMemberNumberString());
				 ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				 if(member.isLeaf()){
				     elementPojo.setValueString(ResManager.loadKDString("是","RelationGraphPlugin_65","epm-eb-formplugin", new Object[0]));
				 }else {
				     elementPojo.setValueString(ResManager.loadKDString("否","RelationGraphPlugin_66","epm-eb-formplugin", new Object[0]));
				 }
				 elementPojo.setStylePojo(new StylePojo()
						 .setWidthString(finalLeafMemberMaxCssLengthInt + "px")
						 .setDisplayString("inline-block")
						 .setBorderString("#F4F4F4 solid 1px")
						 .setPaddingLeftString("5px"));
				 elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
				 elementPojoList.add(elementPojo);
				 return elementPojo;
		     });
	     }

		 return elementPojoList;
	 }

	 public static String getInfoHtmlString(String pageIdString, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {
	     // Same panel without a fixed data set; the data set then comes from the Account member of
	     // the map.
	     return getInfoHtmlString(pageIdString, modelIdLong, dimensionAndMemberNumberMap, memberPojoList, reportOrTaskPojo, null);
	 }

	 /**
	  * Builds the dimension table and, when a report or task context is given, appends the matched
	  * report processes, those of the context's own type first and then other types. When nothing
	  * can be matched, a no-match section is shown instead.
	  */
	 public static String getInfoHtmlString(String pageIdString, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo, Long effectiveDataSetId) {
	     Long businessModelIdLong = 0L;
		 if(reportOrTaskPojo != null){
		     businessModelIdLong = reportOrTaskPojo.getBusinessModelIdLong();
	     }
	     List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong,businessModelIdLong, memberPojoList);
	     ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, item -> "ROOT_STRING".equals(item.getUniqueKeyString()));
	     if (rootElementPojo == null) {
	         return null;
	     }

	     // Returns null, which leads to the no-match section, when there is no context, no Account
	     // member in the map, no data set, no matched process or an unknown process type.
	     List<ElementPojo> reportOrTaskElementPojoList = LambdaUtils.get(() -> {
	         if (reportOrTaskPojo == null) {
	             return null;
	         }

	         IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

	         String accountMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
	         if (StringUtils.isBlank(accountMemberNumberString)) {
	             return null;
	         }

	         // Account members are looked up by number without a view.
	         Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
	         // 优先使用传入的数据集，否则取科目成员所属的数据集
	         Long dataSetId = effectiveDataSetId;
	         // An explicitly passed data set wins; otherwise the Account member's own data set is
	         // used.
	         if(IDUtils.isEmptyLong(dataSetId) && accountMember != null) {
	             dataSetId = accountMember.getDatasetId();
	         }
	         if (IDUtils.isEmptyLong(dataSetId)) {
	             return null;
	         }

	         // 维度数量不一致时，只保留数据集内的维度及科目，缺少的维度用其空成员补齐
	         List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
		     Map<String, String> finalDimMemberMap = dimensionAndMemberNumberMap;
		     // When the map does not have one entry per data-set dimension, it is rebuilt to keep
		     // only data-set dimensions plus Account and to fill missing data-set dimensions with
		     // their none member. Example: map {Entity: E1, Account: A1, Channel: C1} and data-set
		     // dimensions [Entity, Version]: sizes 3 and 2 differ, so the result is {Entity: E1,
		     // Account: A1, Version: its none number}. A dimension without a none number stays
		     // missing.
		     if(dimensionList.size() != dimensionAndMemberNumberMap.size()) {
				 Set<String> effectiveDimSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				 effectiveDimSet.add(SysDimensionEnum.Account.getNumber());
				 Map<String, String> rebuiltMap = Maps.newLinkedHashMapWithExpectedSize(dimensionList.size() + 1);
			     for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
				     if(effectiveDimSet.contains(entry.getKey())) {
						 rebuiltMap.put(entry.getKey(), entry.getValue());
					 }
			     }
			     for(Dimension dim : dimensionList) {
					 if(!rebuiltMap.containsKey(dim.getNumber())){
						 String noneMemberNumber = dim.getNoneNumber();
						 if(noneMemberNumber != null) {
							 rebuiltMap.put(dim.getNumber(), noneMemberNumber);
						 }
					 }
			     }
				 finalDimMemberMap = rebuiltMap;
		     }


	         // The matching itself is done by RelationGraphService2 against the possibly rebuilt
	         // map.
	         List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, finalDimMemberMap);
	         if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
	             return null;
	         }

	         // 根据选中对象的类型处理实体，获取实体类型 报表 或 任务
	         ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
	         // A type string that does not name a ProcessTypeEnum constant gives no section.
	         if (processTypeEnum == null) {
	             return null;
	         }

	         List<ElementPojo> matchElementPojoList = Lists.newArrayListWithExpectedSize(matchedReportProcessPojoList.size());

	         // 根据流程类型分组
	         Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap = matchedReportProcessPojoList.stream().collect(Collectors.groupingBy(ReportProcessPojo::getReportProcessTypeString));
	         // 先处理与选中对象类型相同的对象
	         String currReportProcessType = processTypeEnum.getNumber();
	         // Processes of the context's own type come first; addMatchElementPojoList starts a
	         // new section with its title for them, or adds nothing when there are none.
	         List<ReportProcessPojo> currReportProcessPojos = grpMatchedReportProcessPojoListMap.get(currReportProcessType);
	         // The click payload of each link carries the original cell map, not the rebuilt one.
	         addMatchElementPojoList(pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, currReportProcessPojos, processTypeEnum);

	         // 再处理其他流程类型
	         for (Map.Entry<String, List<ReportProcessPojo>> entry : grpMatchedReportProcessPojoListMap.entrySet()) {
	             String reportProcessType = entry.getKey();
	             if (currReportProcessType.equals(reportProcessType)) {
	                 continue;
	             }
	             List<ReportProcessPojo> _matchedReportProcessPojoList = entry.getValue();
	             // Other types go into the section already started, if any, otherwise they start
	             // it; each type's blocks are appended in map iteration order.
	             ProcessTypeEnum processTypeByNumber = ProcessTypeEnum.getProcessTypeByNumber(reportProcessType);
	             addMatchElementPojoListByOther(pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, _matchedReportProcessPojoList, processTypeByNumber);
	         }

	         // The first element is the section's outer div; parenting it under ROOT_STRING
	         // attaches the whole section to the panel.
	         if (matchElementPojoList.size() > 0) {
	             matchElementPojoList.get(0).setParentElementPojo(rootElementPojo);
	             elementPojoList.addAll(matchElementPojoList);
	         }

	         return matchElementPojoList;
	     });

	     // A null or empty result, which also covers matched processes of types that produce no
	     // elements, shows the no-match section.
	     if (CollectionUtils.isEmpty(reportOrTaskElementPojoList)) {
			 List<ElementPojo> _data = dataElementPojoList(rootElementPojo);
	         elementPojoList.addAll(_data);
	     }

	     return ElementUtils.getString(elementPojoList, false);
	}

	/**
	 * Starts a new section for one process type; a null or empty list adds nothing, and types
	 * other than REPORT and TASK are ignored.
	 */
	private static void addMatchElementPojoList(String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> matchElementPojoList,
	                                            List<ReportProcessPojo> reportProcessPojoList, ProcessTypeEnum processTypeByNumber) {
	    if (CollectionUtils.isEmpty(reportProcessPojoList)) {
	        return;
	    }

	    if (processTypeByNumber == ProcessTypeEnum.REPORT) {
	        matchElementPojoList.addAll(getReportElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));
	    } else if (processTypeByNumber == ProcessTypeEnum.TASK) {
	        matchElementPojoList.addAll(getTaskDataElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));
	    }
	}
    /**
     * When a section already exists, its first element is the outer div and the process blocks are
     * appended under it without a second title; otherwise a new section with title is built the
     * same way as for the context's own type.
     */
    private static void addMatchElementPojoListByOther(String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> matchElementPojoList, List<ReportProcessPojo> reportProcessPojoList, ProcessTypeEnum processTypeByNumber) {

        if (CollectionUtils.isEmpty(reportProcessPojoList)) {
            return;
        }

        if (CollectionUtils.isNotEmpty(matchElementPojoList)) {
            ElementPojo dataRootElementPojo = matchElementPojoList.get(0);

            if (processTypeByNumber == ProcessTypeEnum.REPORT) {
                getReportElementPojoListByProcess(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, dataRootElementPojo);

            } else if (processTypeByNumber == ProcessTypeEnum.TASK) {
                getTaskDataElementPojoListByProcess(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, dataRootElementPojo);

            }

        } else {

            if (processTypeByNumber == ProcessTypeEnum.REPORT) {
                matchElementPojoList.addAll(RelationGraphService.getReportElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));
                
            } else if (processTypeByNumber == ProcessTypeEnum.TASK) {
                matchElementPojoList.addAll(RelationGraphService.getTaskDataElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));

            }
        }
    }

    /**
     * 查询指定模型 业务模型下 指定的报表/取数单元为后部分的信息
     * @param pageIdString 拥有本html的 页面id
     * @param modelIdLong 模型id
     * @param reportOrTaskPojo 指定的报表/取数单元
     */
    public static String getFirstInfoHtmlString(String pageIdString, Long modelIdLong, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {

        // Used when the graph opens: shows the dimension table for the left cell and, when the
        // user came from a report or task, only that report process, without running any matching.
        Long businessModelIdLong = 0L;
        if (reportOrTaskPojo != null) {
            businessModelIdLong = reportOrTaskPojo.getBusinessModelIdLong();
        }

        List<ElementPojo> elementPojoList = RelationGraphService.getBaseInfoHtmlElementPojoList(modelIdLong, businessModelIdLong, memberPojoList);
        
        ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, item -> "ROOT_STRING".equals(item.getUniqueKeyString()));
        if (rootElementPojo == null) {
            return null;
        }
        
        // 看是否有挂在节点
        LambdaUtils.run(()->{
            // Without a context, or with an unknown type, only the dimension table is rendered.
            if (reportOrTaskPojo == null) return;

            ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
            if (processTypeEnum == null) return;
            
            // 查询数据库，重新查询匹配的维度
            List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getByIdReportProcessPojoList(reportOrTaskPojo.getReportProcessIdLong());
            // Logs the loaded processes as JSON, or the text null when the lookup returned null.
            EpmLogUtils.logSingleSupplier(RelationGraphService.class, ()-> reportProcessPojoList == null ? "null" : JsonUtils.getJsonString(reportProcessPojoList));

            // getByIdReportProcessPojoList returns one pojo per reference of the process, so the
            // first one with the context's type and the same process ID is shown.
            ReportProcessPojo reportProcessPojo = LambdaUtils.getTarget(reportProcessPojoList, item -> reportOrTaskPojo.getTypeString().equals(item.getReportProcessTypeString()) && reportOrTaskPojo.getReportProcessIdLong().equals(item.getReportProcessIdLong()));
            if (reportProcessPojo == null) {
                return;
            }

            if (ProcessTypeEnum.TASK == processTypeEnum) {


                // Built without a dimension map, so the number link's click payload carries only
                // the process.
                List<ElementPojo> taskDataElementPojoList = RelationGraphService.getTaskDataElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);

                if (CollectionUtils.isNotEmpty(taskDataElementPojoList)) {
                    
                    taskDataElementPojoList.get(0).setParentElementPojo(rootElementPojo);
                    
                    for (ElementPojo elementPojo: taskDataElementPojoList) {
                        // The number of the task the user is already in is greyed and its unique
                        // key cleared, so the element no longer carries the TASK_NUMBER marker.
                        if ("TASK_NUMBER".equals(elementPojo.getUniqueKeyString())) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            if (stylePojo == null) {
                                continue;
                            }
                            stylePojo.setColorString("#b2b2b2");
                            elementPojo.setUniqueKeyString(null);
                        }
                    }
                    
                    elementPojoList.addAll(taskDataElementPojoList);
                }

            }
            else if (ProcessTypeEnum.REPORT == processTypeEnum) {
                // Same as the task branch for a report context: one block, without a dimension map
                // in the payload.
                List<ElementPojo> reportElementPojoList = RelationGraphService.getReportElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);
                
                if (CollectionUtils.isNotEmpty(reportElementPojoList)) {
                    reportElementPojoList.get(0).setParentElementPojo(rootElementPojo);
                    
                    for (ElementPojo elementPojo: reportElementPojoList) {
                        // The report number the user is already in is greyed and loses its
                        // REPORT_NUMBER marker.
                        if ("REPORT_NUMBER".equals(elementPojo.getUniqueKeyString())) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            if (stylePojo == null) {
                                continue;
                            }
                            stylePojo.setColorString("#b2b2b2");
                            elementPojo.setUniqueKeyString(null);
                        }
                    }
                    
                    elementPojoList.addAll(reportElementPojoList);
                }

            }
        });

        return ElementUtils.getString(elementPojoList, false);
    }

    /**
     * 获得 报表的 标准pojo
     * @param reportOrTaskPojo 指定报表
     * @param dimensionAndMemberNumberMap 点击本节点的维度
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getReportElementPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String,String> dimensionAndMemberNumberMap, String pageIdString) {

        // Only report contexts are matched here; a task context or null returns null.
        if (reportOrTaskPojo != null && (ProcessTypeEnum.REPORT.name()).equals(reportOrTaskPojo.getTypeString())) {

            List<ReportProcessPojo> matchReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, dimensionAndMemberNumberMap);

            return RelationGraphService.getReportElementPojoList(matchReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap);
        }
        return null;
    }

    /**
     * 获得 报表的 标准pojo
     * @param matchedReportProcessPojoList 已经确定好维度信息的 可赋值的报表信息
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getReportElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString) {
        // Without a dimension map, the click payload of each number link omits it.
        return RelationGraphService.getReportElementPojoList(matchedReportProcessPojoList,pageIdString,null);
    }

    /**
     * 获得 报表的 标准pojo
     * @param matchedReportProcessPojoList 已经确定好维度信息的 可赋值的报表信息
     * @param pageIdString 页面id
     * @param dimensionAndMemberNumberMap 关系图上的 已经确定好的维度对应的值， 可能为 null
     */
    public static List<ElementPojo> getReportElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString, Map<String, String> dimensionAndMemberNumberMap) {

        // Null or empty input returns null rather than an empty list, so callers check for null
        // before using the result.
        if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
            return null;
        }

        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);

        // The first element of the returned list is always this outer div; callers parent it under
        // their own root or append further blocks to it.
        final ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {

            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);

            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");

            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        LambdaUtils.get(() -> {

            ElementPojo elementPojo = ElementUtils.createDivElementPojo();

            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");

            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        // The title is added here; getReportElementPojoListByProcess only adds the per-process
        // blocks, which lets addMatchElementPojoListByOther reuse it without a second title.
        getReportElementPojoListByProcess(matchedReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, dataElementPojoList, dataRootElementPojo);

        return dataElementPojoList;
    }

    /**
     * Appends, for each process in list order, a bordered block under the given section root with
     * a type label, the template number as a link, the template name, the entity and the status.
     */
    private static void getReportElementPojoListByProcess(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> dataElementPojoList, ElementPojo dataRootElementPojo) {
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            return;
        }
        int sizeInt = matchedReportProcessPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(i);

            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setBorderString("#F4F4F4 solid 2px");
                stylePojo.setPaddingLeftString("10px");
                elementPojo.setParentElementPojo(dataRootElementPojo);

                dataElementPojoList.add(elementPojo);

                return elementPojo;
            });

            // Blocks after the first get a 5px top margin so consecutive blocks are spaced apart.
            if (i != 0) {
                elementPojo2.getStylePojo().setMarginTopString("5px");
            }

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadKDString("报表编制", "RelationGraphPlugin_50", "epm-eb-formplugin"));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setFontWeightString("600");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);

                return elementPojo;
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                // The template number and name come from the template set by
                // setTemplatePojoStatusAndEntityMemberPojo.
                elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
                // The marker lets getFirstInfoHtmlString find and grey this link.
                elementPojo.setUniqueKeyString("REPORT_NUMBER");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(3);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);

                    eventPojo.setMethodNameString("windowFrontMethodProxy");

                    String evalString;
                    // Builds the invoke script for DATA_TRACKING_JUMP_TO_REPORT_NUMBER with the
                    // process as Base64 JSON, adding the dimension map as a further Base64 entry
                    // only when it is non-empty; dataTrackingJumpToReportNumberActionMethod reads
                    // both back.
                    if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                        evalString = StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}'));"
                                , RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name()
                                , StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
                        );
                    } else {
                        evalString = StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}', '{}', '{}'));"
                                , RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name()
                                , StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo)), "dimensionAndMemberNumberMap", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(dimensionAndMemberNumberMap))
                        );
                    }

                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList(evalString)));

                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);

                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    
                    // Hover color is set on the element directly by script, and the mouseout
                    // handler resets it to unset.
                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList("event.target.style.backgroundColor = '#E1E7EE';")));
                    
                    attributeMap.put("onmouseover", EventUtils.getEventFunctionString(eventPojo));
                });
                
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);

                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    
                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList("event.target.style.backgroundColor = 'unset';")));
                    
                    attributeMap.put("onmouseout", EventUtils.getEventFunctionString(eventPojo));
                });

                elementPojo.setAttributeMap(attributeMap);

                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadResFormat("报表名称:%1", "RelationGraphPlugin_63", "epm-eb-formplugin", reportProcessPojo.getTemplatePojo().getTemplateNameString()));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });

            LambdaUtils.run(() -> {
                // The entity line appears only when the process has an Entity member; the task
                // builder instead shows the line with an empty name.
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(), itemMemberPojo -> itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
                if (entityMemberPojo == null) {
                    return;
                }
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadResFormat("编制组织:%1", "RelationGraphPlugin_51", "epm-eb-formplugin", entityMemberPojo.getMemberNameString()));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                String statusString = LambdaUtils.get(() -> {
                    // The status must be a numeric string equal to a BgTaskStateEnum number;
                    // INCOMPLETE is shown with the localized review-not-passed text and every
                    // other state with its enum name. Null, blank, non-numeric or unmatched values
                    // fall back to the unknown text.
                    if (StringUtils.isBlank(reportProcessPojo.getStatusString()) || !NumberUtils.isCreatable(reportProcessPojo.getStatusString())) { // 如果是null""或者不是数字格式的字符串，直接返回不进行国际化
                        return null;
                    }
                    BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(BgTaskStateEnum.values(), item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
                    if (bgTaskStateEnum == null) {
                        return null;
                    }
                    else {
                        if (bgTaskStateEnum == BgTaskStateEnum.INCOMPLETE) {
                            return ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin");
                        } else {
                            return bgTaskStateEnum.getName();
                        }
                    }
                });
                if (StringUtils.isBlank(statusString)) {
                    statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin");
                }

                elementPojo.setValueString(ResManager.loadResFormat("状态:%1", "RelationGraphPlugin_74", "epm-eb-formplugin", statusString));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
        }
    }

    /**
     * 获得 取数单元的 标准pojo
     * @param reportOrTaskPojo 指定取数单元
     * @param dimensionAndMemberNumberMap 点击本节点的维度, 可为null
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getTaskDataElementPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String,String> dimensionAndMemberNumberMap, String pageIdString) {

        // Only task contexts are matched here; a report context or null returns null.
        if (reportOrTaskPojo != null && (ProcessTypeEnum.TASK.name()).equals(reportOrTaskPojo.getTypeString())) {

            List<ReportProcessPojo> matchReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, dimensionAndMemberNumberMap);

            return RelationGraphService.getTaskDataElementPojoList(matchReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap);
        }
        return null;
    }

    /**
     * 获得 取数单元的 标准pojo
     * @param matchedReportProcessPojoList 已经确定好维度信息的 可赋值的报表信息
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getTaskDataElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString) {
        // Same as the map variant with no dimension map, so links carry only the process.
        return RelationGraphService.getTaskDataElementPojoList(matchedReportProcessPojoList, pageIdString, null);
    }

	public static List<ElementPojo> getTaskDataElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList,
															   String pageIdString, Map<String,String> dimensionAndMemberNumberMap) {
		// Null or empty input returns null, matching the report builder.
		if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
			return null;
		}
		List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
		// 数据追踪 根Pojo
		ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setBackgroundColorString("white");
			stylePojo.setWhiteSpaceString("nowrap");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		// 所属报表
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
			elementPojo.setParentElementPojo(dataRootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setHeightString("30px");
			stylePojo.setLineHeightString("30px");
			stylePojo.setFontSizeString("15px");
			stylePojo.setFontWeightString("600");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		// The title is built here and the per-process blocks by
		// getTaskDataElementPojoListByProcess, which addMatchElementPojoListByOther also calls
		// directly.
		getTaskDataElementPojoListByProcess(matchedReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, dataElementPojoList, dataRootElementPojo);
		return dataElementPojoList;
	}

	/**
	 * 构建 我执行的任务
	 */
	private static void getTaskDataElementPojoListByProcess(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> dataElementPojoList, ElementPojo dataRootElementPojo) {
		// Same layout as the report blocks but with a 1px border and 5px left padding on every
		// line; the number link is marked TASK_NUMBER and raises the same jump event with the same
		// payload rules.
		if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
			return;
		}
		int sizeInt = matchedReportProcessPojoList.size();
		for (int i = 0; i < sizeInt; i++) {
			ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(i);
			// 单个上报单的容器
			ElementPojo elementPojo2 = LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				elementPojo.setParentElementPojo(dataRootElementPojo);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 第一个不用 上边距离
			if (i != 0) {
				// Blocks after the first get a 5px top margin.
				elementPojo2.getStylePojo().setMarginTopString("5px");
			}
			// 我执行的任务
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				elementPojo.setValueString(ResManager.loadKDString("我执行的任务", "RelationGraphPlugin_54", "epm-eb-formplugin"));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setFontWeightString("600");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 模板编号
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
				elementPojo.setUniqueKeyString("TASK_NUMBER");
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#5582F3");
				stylePojo.setCursorString("pointer");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(3);
				// 点击事件
				LambdaUtils.run(() -> {
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(pageIdString);
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxy");
					String evalString;
					// The dimension map is added to the payload only when it is non-empty, the
					// same rule as for report links.
					if(!MapUtils.isEmpty(dimensionAndMemberNumberMap)){
						evalString = StrUtils.format(
								"vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}', '{}', '{}'));",
								RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
								StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo)),
								"dimensionAndMemberNumberMap", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(dimensionAndMemberNumberMap))
						);
					} else{
						evalString = StrUtils.format(
								"vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}'));",
								RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
								StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
						);
					}
					eventPojo.setEvalPojo(
							new EvalPojo().setEvalStringList(Lists.newArrayList(evalString)
							)
					);
					attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
				});
				// 鼠标移动进来
				LambdaUtils.run(() -> {
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(pageIdString);
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxy");
					eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(
							Lists.newArrayList("event.target.style.backgroundColor = '#E1E7EE';")));
					attributeMap.put("onmouseover",
							EventUtils.getEventFunctionString(eventPojo));
				});
				// 鼠标移动出去
				LambdaUtils.run(() -> {
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(pageIdString);
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxy");
					eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(
							Lists.newArrayList("event.target.style.backgroundColor = 'unset';")));
					attributeMap.put("onmouseout",
							EventUtils.getEventFunctionString(eventPojo));
				});
				elementPojo.setAttributeMap(attributeMap);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 报表名称
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				elementPojo.setValueString(
						ResManager.loadResFormat("报表名称:%1", "RelationGraphPlugin_63", "epm-eb-formplugin",
								reportProcessPojo.getTemplatePojo().getTemplateNameString()));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#b2b2b2");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 编制组织
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
						itemMemberPojo -> itemMemberPojo != null
								&& itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber()
								.equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
				// A process without an Entity member still gets the line, with an empty name.
				String memberName = entityMemberPojo == null ? "" : entityMemberPojo.getMemberNameString();
				elementPojo.setValueString(
						ResManager.loadResFormat("编制组织:%1", "RelationGraphPlugin_51", "epm-eb-formplugin", memberName));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#b2b2b2");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 状态
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				String statusString = LambdaUtils.get(() -> {
					// Same status rule as for reports: numeric and matching a BgTaskStateEnum
					// number, with INCOMPLETE shown as review not passed and anything else as
					// unknown.
					if (StringUtils.isBlank(reportProcessPojo.getStatusString())||!NumberUtils.isCreatable(reportProcessPojo.getStatusString())) {
						return null;
					} else {
						BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(BgTaskStateEnum.values(),
								item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
						if(bgTaskStateEnum == null){
							return null;
						}
						if(bgTaskStateEnum == BgTaskStateEnum.INCOMPLETE){
							// 这个返回审核未通过
							return ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin");
						}
						return bgTaskStateEnum.getName();
					}
				});
				if (StringUtils.isBlank(statusString)) {
					statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin");
				}
				elementPojo.setValueString(
						ResManager.loadResFormat("状态:%1", "RelationGraphPlugin_74", "epm-eb-formplugin", statusString));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#b2b2b2");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
		}
	}

	/**
	 * Builds the section shown when no report could be matched: the same title as a matched
	 * section plus a grey no-match line. Unlike the matched builders, the outer div is already
	 * parented to the given root, so the caller only adds the list.
	 */
	public static List<ElementPojo> dataElementPojoList(ElementPojo rootElementPojo) {
		List<ElementPojo> dataElementPojoList = new ArrayList<>(3);
		// 数据追踪 根Pojo
		ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setParentElementPojo(rootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setBackgroundColorString("white");
			stylePojo.setWhiteSpaceString("nowrap");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		// 所属报表
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
			elementPojo.setParentElementPojo(dataRootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setHeightString("30px");
			stylePojo.setLineHeightString("30px");
			stylePojo.setFontSizeString("15px");
			stylePojo.setFontWeightString("600");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});

		// 未匹配提示
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("未匹配到相关报表。", "RelationGraphPlugin_62", "epm-eb-formplugin"));
			elementPojo.setParentElementPojo(dataRootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setColorString("#b2b2b2");
			stylePojo.setHeightString("25px");
			stylePojo.setLineHeightString("25px");
			stylePojo.setFontSizeString("10px");
			stylePojo.setPaddingLeftString("5px");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		return dataElementPojoList;
	}

	/**
	 * 获取 当前类型的 最近一级匹配过的 上报单集合
	 */
	public static List<ReportProcessPojo> getTargetReportProcessPojoList(
			IModelCacheHelper modelCacheHelper, List<ReportProcessPojo> reportProcessPojoList,
			Member entityMember, Map<String, Long> viewMap, Map<String, Long> analyzeViewMap, Long busModelByDataSet) {
		// Returns the processes whose Entity member is the given member or, if none, retries with
		// its parent, climbing until a level matches; a blank parent number or an unresolvable
		// parent returns null. Example: no process for E111 but one for its parent E11, so the E11
		// processes are returned.
		if (entityMember == null) {
			return null;
		}
		// 实体成员的上报单数据
		List<ReportProcessPojo> targetReportProcessPojoList = reportProcessPojoList.stream()
				.filter(item -> {
					// 取出实体成员
					MemberPojo memberPojo = LambdaUtils.getTarget(item.getMemberPojoList(),
							itemMemberPojo -> itemMemberPojo != null
									&& itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
					if (memberPojo == null) {
						return false;
					}
					// The process's Entity member is resolved in the Entity view given in viewMap.
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
							viewMap.get(SysDimensionEnum.Entity.getNumber()),
							memberPojo.getMemberNumberString());
					// 是分析成员的处理
					if(member!=null && member.isAnalyzeMember() && MapUtils.isNotEmpty(analyzeViewMap)){
						// For an analysis member with analysis views, the member is re-read in its
						// analysis view and the process matches when any member returned by
						// getAllMembers has the wanted number.
						Long viewIdLong = modelCacheHelper.getAnalyzeMemberViewId(analyzeViewMap.get(SysDimensionEnum.Entity.getNumber()), member);
						member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
								viewIdLong,
								member.getNumber());
						for (Member allMember : member.getAllMembers()) {
							if (entityMember.getNumber().equals(allMember.getNumber())) {
								return true;
							}
						}
					}
					// Otherwise the process matches only when its Entity member number equals the
					// wanted number.
					return entityMember.getNumber().equals(memberPojo.getMemberNumberString());
				}).collect(Collectors.toList());
		if (targetReportProcessPojoList.isEmpty()) {
			String parentMemberNumberString = entityMember.getParentNumber();
			if (StringUtils.isBlank(parentMemberNumberString)) {
				return null;
			}
			// The parent is resolved by number through the data set's business model, in any view.
			Member parentEntityMember = modelCacheHelper.getMemberByAnyView(busModelByDataSet,
					SysDimensionEnum.Entity.getNumber(), parentMemberNumberString);
			if (parentEntityMember == null) {
				return null;
			}
			return getTargetReportProcessPojoList(modelCacheHelper, reportProcessPojoList, parentEntityMember, viewMap, analyzeViewMap, busModelByDataSet);

		}
		return targetReportProcessPojoList;
	}

	public static List<ReportProcessPojo> getByIdReportProcessPojoList(Long reportProcessIdLong) {
		// Null or zero gives an empty list without querying the report process service.
		if (ObjUtils.nullOrZero(reportProcessIdLong)) {
			return Collections.emptyList();
		}
		// 查询 上报单
		return getReportProcessPojoList(ReportProcessServiceImpl.getInstance()
				.getReportProcessList(Sets.newHashSet(reportProcessIdLong)));
	}

	public static List<ReportProcessPojo> getReportProcessPojoList(List<ReportProcess> reportProcessList) {
		if (CollectionUtils.isEmpty(reportProcessList)) {
			return Collections.emptyList();
		}

		// The first process's model ID is used for the cache and the reference lookup for the
		// whole list.
		Long modelIdLong = reportProcessList.get(0).getModelId();
		// 获取缓存
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// 成员map
		Map<String, MemberPojo> memberPojoKeyMap = getMemberPojoKeyMap(reportProcessList, modelCacheHelper);
		// 上报单map
		Map<Long, ReportProcess> reportProcessMap = reportProcessList.stream()
				.collect(Collectors.toMap(ReportProcess::getId, item -> item));
		// 上报单pojo集合
		List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoList(modelIdLong,
				memberPojoKeyMap, reportProcessMap);
		// 给pojo对象 重新注入 模板状态及实体信息
		setTemplatePojoStatusAndEntityMemberPojo(reportProcessList, modelCacheHelper, reportProcessMap,
				reportProcessPojoList);
		// The pojos are built first and then receive templates, status and missing Entity members,
		// since those are set on each pojo after it exists.
		return reportProcessPojoList;
	}

    /**
     * 获取成员缓存
     * @param reportProcessList 报表流程列表
     * @param modelCacheHelper 模型缓存助手
     * @return 成员缓存
     */
    public static Map<String, MemberPojo> getMemberPojoKeyMap(List<ReportProcess> reportProcessList, IModelCacheHelper modelCacheHelper) {
        // 结果集合
        Map<String, MemberPojo> resultMemberPojoKeyMap = Maps.newHashMapWithExpectedSize(reportProcessList.size());

        // 遍历报表方案集合
        for (ReportProcess reportProcess : reportProcessList) {
            // 维度和成员的缓存
            Map<String, Long> dimensionNumberAndMemberIdLongMap = Maps.newHashMapWithExpectedSize(4);
            // Only these four dimensions are resolved for each process: Entity, Version, DataType
            // and BudgetPeriod.
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Entity.getNumber(), reportProcess.getEntityId());
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());

            // 遍历维度和成员的缓存
            dimensionNumberAndMemberIdLongMap.forEach((dimensionNumberString, memberIdLong) -> {
                // 获取维度
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                // Dimensions the model does not have are skipped.
                if (dimension == null) {
                    return;
                }

                // 成员id为空时跳过
                if (ObjUtils.nullOrZero(memberIdLong)) {
                    // Null or zero member IDs are skipped, so the process simply lacks that member
                    // later.
                    return;
                }
                // 实体维度按报表流程的实体视图获取成员
                Long viewId = null;
                // Entity members are read in the process's entity view; the other three with a
                // null view.
                if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumberString)){
                    viewId = reportProcess.getEntityViewId();
                }
                Member member = dimension.getMember(viewId,memberIdLong);
                if (member == null) {
                    return;
                }
                // 缓存中是否包含这个key
                String keyString = String.join("!", dimensionNumberString, ObjUtils.getString(member.getId()));
                if (resultMemberPojoKeyMap.containsKey(keyString)) {
                    return;
                }

                // 生成维度和成员
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setMemberIdLong(member.getId());
                memberPojo.setMemberNumberString(member.getNumber());
                memberPojo.setMemberNameString(member.getName());
                DimensionPojo dimensionPojo = new DimensionPojo();
                memberPojo.setDimensionPojo(dimensionPojo);
                dimensionPojo.setDimensionIdLong(dimension.getId());
                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                dimensionPojo.setDimensionNameString(dimension.getName());
                resultMemberPojoKeyMap.put(keyString,memberPojo);
            });
        }
        return resultMemberPojoKeyMap;
    }

    /**
     * 获取报表方案对象
     *
     * @param modelIdLong 模型id
     * @param memberPojoKeyMap 成员缓存
     * @param reportProcessMap  报表方案映射
     * @return 报表方案对象列表
     */
    public static List<ReportProcessPojo> getReportProcessPojoList(Long modelIdLong,  Map<String, MemberPojo> memberPojoKeyMap,
                                                                   Map<Long, ReportProcess> reportProcessMap) {

        // 获取报表方案的引用
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessMap.keySet(),modelIdLong);
        // 对引用进行判空，是空集合
        if (MapUtils.isEmpty(reportProcessQuoteMap)) {
            // A process that nobody references produces no pojo, so with no references at all the
            // result is empty.
            return Collections.emptyList();
        }

        // 结果集合
        List<ReportProcessPojo> resultReportProcessPojoList = new ArrayList<>(1);
        // 遍历引用
        Collection<Set<ReportProcessQuote>> reportProcessQuoteSetCollection = reportProcessQuoteMap.values();
        // One pojo is made per reference, so a process referenced by two reports or tasks yields
        // two pojos with the same process ID and members.
        for (Set<ReportProcessQuote> reportProcessQuoteSet : reportProcessQuoteSetCollection) {

            // 集合为空
            if(CollectionUtils.isEmpty(reportProcessQuoteSet)){
                continue;
            }
            // 遍历引用的集合
            for (ReportProcessQuote reportProcessQuote : reportProcessQuoteSet) {

                // 设置报表方案对象
                ReportProcessPojo reportProcessPojo = new ReportProcessPojo();
                resultReportProcessPojoList.add(reportProcessPojo);
                reportProcessPojo.setReportProcessTypeString(reportProcessQuote.getProcessTypeEnum().name());
                reportProcessPojo.setReportOrTaskIdLong(reportProcessQuote.getReportOrTaskIdLong());
                // The second source ID is stored as the task or assignment ID; for tasks the first
                // source ID is the task list, which feeds the task-list priority in
                // getTaskListOrSchemePriority.
                reportProcessPojo.setTaskOrAssignId(reportProcessQuote.getSourceId2());
                reportProcessPojo.setReportProcessIdLong(reportProcessQuote.getReportProcessId());
                if (ProcessTypeEnum.TASK == reportProcessQuote.getProcessTypeEnum()) {
                    reportProcessPojo.setTaskListIdLong(reportProcessQuote.getSourceId());
                }

                // 获取报表方案
                ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());
                // 设置成员的缓存
                List<MemberPojo> memberPojoList = LambdaUtils.get(() -> {
                    List<MemberPojo> resultMemberPojoList = new ArrayList<>(4);
                    // Looks up the four members with the same key format as getMemberPojoKeyMap;
                    // members skipped there are missing here and filtered out, so the list can
                    // hold fewer than four.
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Entity.getNumber(), ObjUtils.getString(reportProcess.getEntityId()))));
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Version.getNumber(), ObjUtils.getString(reportProcess.getVersionId()))));
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.DataType.getNumber(), ObjUtils.getString(reportProcess.getDataTypeId()))));
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.BudgetPeriod.getNumber(), ObjUtils.getString(reportProcess.getPeriodId()))));
                    return resultMemberPojoList.stream().filter(Objects::nonNull).collect(Collectors.toList());
                });

                // 设置成员的缓存
                reportProcessPojo.setMemberPojoList(memberPojoList);
            }
        }
        return resultReportProcessPojoList;
    }

    /**
     * 获取报表模板信息
     *
     * @param reportProcessList 报表方案列表
     * @param modelCacheHelper  模型缓存助手
     * @param reportProcessMap  报表方案映射
     * @param reportProcessPojoList 报表方案集合列表
     */
    public static void setTemplatePojoStatusAndEntityMemberPojo(List<ReportProcess> reportProcessList, IModelCacheHelper modelCacheHelper, Map<Long, ReportProcess> reportProcessMap, List<ReportProcessPojo> reportProcessPojoList) {
        // 获取模板id
        Set<Long> templateIdLongSet = reportProcessList.stream()
                .map(ReportProcess::getTemplateId)
                .collect(Collectors.toSet());
        // An empty set only happens for an empty process list.
        if (CollectionUtils.isEmpty(templateIdLongSet)) {
            return;
        }

        // 查询模板
        Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class)
                .field("fid", "fnumber", "fname", "fdatasetid")
                .whereIn("fid",templateIdLongSet)
                .toLongRowMap("fid");
        // No template found leaves every pojo without template, status or entity fallback.
        if (MapUtils.isEmpty(ebTemplateMap)) {
            return;
        }

        // 设置模板
        Map<Long, TemplatePojo> templatePojoMap = ebTemplateMap.entrySet().stream().collect(Collectors.toMap(item -> item.getValue().getIdLong(), item -> {
            TemplatePojo templatePojo1 = new TemplatePojo();
            EbTemplate ebTemplate = item.getValue();
            templatePojo1.setTemplateIdLong(ebTemplate.getIdLong());
            templatePojo1.setTemplateNumberString(ebTemplate.getNumberString());
            templatePojo1.setTemplateNameString(ebTemplate.getNameString());
            templatePojo1.setDatasetIdLong(ebTemplate.getDatasetidLong());
            return templatePojo1;
        }));

        // 设置模板、状态和实体
        for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
            // 获取报表方案
            ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());
            // 获取模板
            TemplatePojo templatePojo = templatePojoMap.get(reportProcess.getTemplateId());
            // A process whose template was not found keeps a null template and gets no entity
            // fallback; the status string is copied as is.
            reportProcessPojo.setTemplatePojo(templatePojo);
            reportProcessPojo.setStatusString(reportProcess.getStatus());

            // 设置实体
            if (templatePojo != null) {
                computeIfAbsentEntityMemberPojo(modelCacheHelper, reportProcessPojo, reportProcess, templatePojo.getDatasetIdLong());
            }
        }
    }

    /**
     * 当实体为空时，设置上下文实体
     *
     *
     * @param modelCacheHelper 模型缓存
     * @param reportProcessPojo 报表方案对象
     * @param reportProcess    报表方案对象
     * @param datasetIdLong    数据集id
     */
    private static void computeIfAbsentEntityMemberPojo(IModelCacheHelper modelCacheHelper, ReportProcessPojo reportProcessPojo,
                                                        ReportProcess reportProcess, Long datasetIdLong) {

        // 查找已有的实体成员
        MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
                item -> item.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
        // Nothing to add when an Entity member is already present.
        if (entityMemberPojo != null) {
            return;
        }
        if (ObjUtils.nullOrZero(datasetIdLong)) {
            return;
        }
        Dataset dataSet = modelCacheHelper.getDataSet(datasetIdLong);
        if (dataSet == null) {
            return;
        }
        Long entityIdLong = reportProcess.getEntityId();
        if (ObjUtils.nullOrZero(entityIdLong)) {
            return;
        }
        // 生成维度和成员
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // The entity is resolved by ID under the business model of the template's data set, in any
        // view.
        Member member = modelCacheHelper.getMemberByAnyView(Long.valueOf(dataSet.getBusModelId()), SysDimensionEnum.Entity.getNumber(), entityIdLong);
        if (dimension == null || member == null) {
            return;
        }
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setMemberNameString(member.getName());
        DimensionPojo dimensionPojo = new DimensionPojo();
        memberPojo.setDimensionPojo(dimensionPojo);
        dimensionPojo.setDimensionIdLong(dimension.getId());
        dimensionPojo.setDimensionNumberString(dimension.getNumber());
        dimensionPojo.setDimensionNameString(dimension.getName());
        List<MemberPojo> memberPojoList = reportProcessPojo.getMemberPojoList();
        // A null member list is replaced before adding, so the added Entity member always has a
        // list to go into.
        if (memberPojoList == null) {
            reportProcessPojo.setMemberPojoList(new ArrayList<>(1));
        }
        reportProcessPojo.getMemberPojoList().add(memberPojo);
    }

    /**
     * 获取变量的缓存
     *
     * @param ebTaskvariablesetList ebTaskvariablesetList 变量集合
     * @param modelIdLong   模型id
     * @return 变量的缓存
     */
    public static Map<String, Map<String, Set<String>>> getVariableIdAndDimNumberMemberNumberSetMap(List<EbTaskvariableset> ebTaskvariablesetList, Long modelIdLong) {
        // Empty input returns null, not an empty map.
        if (CollectionUtils.isEmpty(ebTaskvariablesetList)) {
            return null;
        }

        // 获取模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 生成缓存
        Map<String, Map<String, Set<String>>> variableIdAndDimNumberMemberNumberSetMap = new LinkedHashMap<>(16);

        // 遍历变量，并设置缓存
        ebTaskvariablesetList.forEach(item -> {
            // The variable's entry is created before any check, so a variable with an unknown
            // dimension, missing JSON or unresolvable member still appears, with an empty map.
            Map<String, Set<String>> dimNumberAndMemberNumberSetMap = variableIdAndDimNumberMemberNumberSetMap.computeIfAbsent(ObjUtils.getString(item.getIdLong()), v -> new LinkedHashMap<>(16));

            // 获取维度
            Dimension dimension = modelCacheHelper.getDimension(item.getDimensionLong());
            if (dimension == null) {
                return;
            }

            // 获取变量
            String variablejsontextString = item.getVariablejsontextString();
            if (StringUtils.isBlank(variablejsontextString)) {
                return;
            }

            // 获取成员
            JsonNode jsonNode = JsonUtils.readTree(variablejsontextString);
            // The variable JSON must have a number field naming the member; its text is resolved
            // in any view of the dimension.
            JsonNode memberNumberJsonNode = jsonNode.get("number");
            if (memberNumberJsonNode == null) {
                return;
            }
            String memberNumberString = memberNumberJsonNode.asText();
            if (StringUtils.isBlank(memberNumberString)) {
                return;
            }
            Member member = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), memberNumberString);
            if (member == null) {
                return;
            }

            // 添加到当前集合
            Set<String> memberNumberStringSet = dimNumberAndMemberNumberSetMap.computeIfAbsent(dimension.getNumber(), v -> new LinkedHashSet<>());
            // The resolved member's number is stored, kept in insertion order without duplicates
            // per dimension.
            memberNumberStringSet.add(member.getNumber());
        });

        return variableIdAndDimNumberMemberNumberSetMap;
    }

    /**
     * 链路缓存未启用，始终返回空集合
     * @param modeIdLong 模型id
     * @return 空集合
     */
    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modeIdLong) {
        return Collections.emptyList();
    }


    /**
     * 链路缓存未启用，不做任何处理
     * @param modelIdLong 模型id
     */
    public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
    }

    /**
     * 获取目标链路对象
     * @param matchedReportProcessPojoList 匹配到的报表方案列表
     * @param modelIdLong 执行上下文中的模型id
     * @param dimensionAndMemberNumberMap 执行流程上线文的execContext
     * @return 目标链路对象列表
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap) {
        // The process type is taken from the first process, and no data-tracking context is
        // passed, so there is no current task list or scheme in the priorities.
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            return Collections.emptyList();
        }
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, matchedReportProcessPojoList.get(0).getReportProcessTypeString());
        return getTargetReportProcessPojoList(matchedReportProcessPojoList, processTypeEnum, modelIdLong, dimensionAndMemberNumberMap, null);
    }

    /**
     * 获取目标链路对象
     * @param matchedReportProcessPojoList 匹配到的报表方案列表
     * @param processTypeEnum 当前流程类型
     * @param modelIdLong 执行上下文中的模型id
     * @param dimensionAndMemberNumberMap 执行流程上线文的execContext
     * @param dataTracking 数据追踪参数
     * @return 目标链路对象列表
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> matchedReportProcessPojoList,
                                                                         ProcessTypeEnum processTypeEnum,
                                                                         Long modelIdLong,
                                                                         Map<String, String> dimensionAndMemberNumberMap,
                                                                         ReportSDKUtils.DataTracking dataTracking) {
        if (matchedReportProcessPojoList.isEmpty()) {
            return Collections.emptyList();
        }

        // 获取当前模型的成员属性缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        // 寻找满足条件的模板id集合
        Set<Long> findTemplateSet = new HashSet<>(16);

        // 模型的缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 缓存分组后的 匹配到的报表方案list
        Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap = matchedReportProcessPojoList.stream()
                .collect(Collectors.groupingBy(ReportProcessPojo::getReportProcessTypeString));

        // The comparator is built from priorities for task list or scheme, Entity, BudgetPeriod,
        // DataType and Version and from the current process ID; findReportProcessPojos sorts each
        // type's list with it.
        RptProcessPojoComparator comparator = getRptProcessComparator(matchedReportProcessPojoList, processTypeEnum, dimensionAndMemberNumberMap, dataTracking, modelCacheHelper, grpMatchedReportProcessPojoListMap);

        // 结果集合（匹配到的链路集合）
        List<ReportProcessPojo> resultMatchedReportProcessPojoList = new ArrayList<>(16);

        // 当前类型的报表方案，优先查找
        List<ReportProcessPojo> currTypeProcessPojos = grpMatchedReportProcessPojoListMap.get(processTypeEnum.getNumber());

        // Template membership is checked only on the dimensions of the Account member's data set,
        // when that data set can be determined.
        Map<String, String> datasetDimensionAndMemberNumberMap = getDatasetDimensionAndMemberNumberMap(dimensionAndMemberNumberMap, modelCacheHelper);

        // Processes of the requested type are matched first; findTemplateSet is shared, so a
        // template claimed here is skipped for every other type below.
        resultMatchedReportProcessPojoList.addAll(findReportProcessPojos(modelIdLong, datasetDimensionAndMemberNumberMap,
                currTypeProcessPojos, memberPropCache, findTemplateSet, comparator));
        // 遍历按类型分组
        for (Map.Entry<String,List<ReportProcessPojo>> entry : grpMatchedReportProcessPojoListMap.entrySet()){
            if(entry.getKey().equals(processTypeEnum.getNumber())){
                continue;
            }
            resultMatchedReportProcessPojoList.addAll(findReportProcessPojos(modelIdLong, datasetDimensionAndMemberNumberMap,
                    entry.getValue(), memberPropCache, findTemplateSet, comparator));
        }
        return resultMatchedReportProcessPojoList;
    }

    /**
     * 按科目成员所属数据集的维度筛选上下文成员；无法确定数据集时返回原上下文
     */
    private static Map<String, String> getDatasetDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper) {
        Map<String, String> datasetDimensionAndMemberNumberMap = new HashMap<>(16);

        // Without an Account member in the map, or when it or its data set cannot be resolved, the
        // full context map is returned unchanged.
        String accMemNum = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        if (StringUtils.isEmpty(accMemNum)) {
            return dimensionAndMemberNumberMap;
        }
        Member accMem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accMemNum);
        if(accMem==null){
            return dimensionAndMemberNumberMap;
        }
        Long datasetId = accMem.getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return dimensionAndMemberNumberMap;
        }
        // Every data-set dimension gets an entry, with a null value when the context lacks that
        // dimension.
        List<String> dimNumList = modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (String dimNum : dimNumList) {
            datasetDimensionAndMemberNumberMap.put(dimNum, dimensionAndMemberNumberMap.get(dimNum));
        }
        return datasetDimensionAndMemberNumberMap;
    }

    /**
     * 按任务列表/方案及实体、期间、数据类型、版本的优先级生成报表方案比较器
     */
    private static RptProcessPojoComparator getRptProcessComparator(List<ReportProcessPojo> matchedReportProcessPojoList, ProcessTypeEnum processTypeEnum, Map<String, String> dimensionAndMemberNumberMap, ReportSDKUtils.DataTracking dataTracking, IModelCacheHelper modelCacheHelper, Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap) {
        // Current task list or scheme gets priority 1 and every other one seen among the matched
        // processes gets 2.
        Map<String, Integer> taskListOrSchemePriority =
                getTaskListOrSchemePriority(processTypeEnum, dataTracking, grpMatchedReportProcessPojoListMap);

        Map<String, Integer> entPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.Entity.getNumber(), dimensionAndMemberNumberMap);
        Map<String, Integer> bpPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), dimensionAndMemberNumberMap);
        Map<String, Integer> dtPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.DataType.getNumber(), dimensionAndMemberNumberMap);
        Map<String, Integer> verPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.Version.getNumber(), dimensionAndMemberNumberMap);
        // The current process ID from the data-tracking context lets the comparator recognise the
        // process the user is in; findReportProcessPojos logs when that process fails a template
        // area.
        return new RptProcessPojoComparator(taskListOrSchemePriority, entPriority, bpPriority, dtPriority, verPriority,
                dataTracking != null ? dataTracking.reportProcessId : null);
    }

    /**
     * 获取任务列表或方案优先级Map：key=任务列表或方案id，value=优先级(1:为当前任务列表或方案优先级,2:为非当前任务列表或方案)
     *
     * @param processTypeEnum
     * @param dataTracking
     * @param grpMatchedReportProcessPojoListMap
     */
    private static Map<String, Integer> getTaskListOrSchemePriority(ProcessTypeEnum processTypeEnum, ReportSDKUtils.DataTracking dataTracking, Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap) {
        // Example: current scheme S1, matched report schemes {S1, S2} and task lists {T1} give
        // {S1: 1, S2: 2, T1: 2}; without a data-tracking context every matched ID gets 2.
        Map<String, Integer> taskListOrSchemePriority = new HashMap<>(16);
        if (grpMatchedReportProcessPojoListMap == null || grpMatchedReportProcessPojoListMap.isEmpty()) {
            return taskListOrSchemePriority;
        }
        Long currTaskListOrSchemeId = getCurrTaskListOrSchemeId(processTypeEnum, dataTracking);
        // 当前任务列表或方案优先级为1
        if (IDUtils.isNotEmptyLong(currTaskListOrSchemeId)) {
            taskListOrSchemePriority.put(currTaskListOrSchemeId.toString(), 1);
        }
        // 非当前任务列表或方案优先级为2：所有命中的任务列表或方案去掉当前任务列表或方案
        for (Map.Entry<String, List<ReportProcessPojo>> entry : grpMatchedReportProcessPojoListMap.entrySet()) {
            String reportProcessType = entry.getKey();
            List<ReportProcessPojo> reportProcessPojos = entry.getValue();
            Set<Long> taskListOrSchemeIdSet = new HashSet<>(16);
            // Report processes are grouped by their report-or-task ID, used as scheme ID, and task
            // processes by task list ID; other type numbers add nothing.
            if (reportProcessType.equals(ProcessTypeEnum.REPORT.getNumber())) {
                taskListOrSchemeIdSet = reportProcessPojos.stream().map(ReportProcessPojo::getReportOrTaskIdLong).collect(Collectors.toSet());
            } else if (reportProcessType.equals(ProcessTypeEnum.TASK.getNumber())) {
                taskListOrSchemeIdSet = reportProcessPojos.stream().map(ReportProcessPojo::getTaskListIdLong).collect(Collectors.toSet());
            }
            if (CollectionUtils.isNotEmpty(taskListOrSchemeIdSet)) {
                for (Long taskListOrSchemeId : taskListOrSchemeIdSet) {
                    if (taskListOrSchemeId.equals(currTaskListOrSchemeId)) {
                        continue;
                    }
                    taskListOrSchemePriority.put(taskListOrSchemeId.toString(), 2);
                }
            }
        }
        return taskListOrSchemePriority;
    }

    /**
     * 获取当前任务列表或方案id
     *
     * @param processTypeEnum
     * @param dataTracking
     */
    private static Long getCurrTaskListOrSchemeId(ProcessTypeEnum processTypeEnum, ReportSDKUtils.DataTracking dataTracking) {
        // Without a data-tracking context there is no current task list or scheme; reports use the
        // report scheme ID and tasks the task list ID.
        Long taskListOrSchemeId = null;
        if (dataTracking == null) {
            return taskListOrSchemeId;
        }
        if (processTypeEnum == ProcessTypeEnum.REPORT) {
            taskListOrSchemeId = dataTracking.rptSchemaId;
        } else if (processTypeEnum == ProcessTypeEnum.TASK) {
            taskListOrSchemeId = dataTracking.taskListId;
        }
        return taskListOrSchemeId;
    }

    /**
     * 获取当前实体成员
     *
     * @param dimensionAndMemberNumberMap 当前执行筛查的维度成员
     */
    private static Member getCurrentEntityMember(Map<String, String> dimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper) {
        // The Entity member is resolved under the business model of the Account member's data set
        // when it has one, otherwise in any view of the model.
        Member accountMember = OlapUtils.getAccountMember(modelCacheHelper, dimensionAndMemberNumberMap);
        Long datasetId = accountMember != null ? accountMember.getDatasetId() : null;
        String currentEntityMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber());

        if (IDUtils.isEmptyLong(datasetId)) {
            return modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), currentEntityMemberNumberString);
        }
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetId);
        return modelCacheHelper.getMemberByAnyView(busModelByDataSet, SysDimensionEnum.Entity.getNumber(), currentEntityMemberNumberString);
    }

    /**
     * 获取当前维度对应的编码优先级
     *
     * @param modelCacheHelper            模型缓存对象
     * @param dimNum                      当前维度
     * @param dimensionAndMemberNumberMap 当前执行筛查的维度成员
     */
    private static Map<String, Integer> getDimPriority(IModelCacheHelper modelCacheHelper, String dimNum, Map<String, String> dimensionAndMemberNumberMap) {
        // Priority is the position in an ordered set, starting at 1 for the context's own member;
        // a member added twice keeps its first position, so nearer members always rank higher.
        Map<String, Integer> priority = new HashMap<>(16);
        Dimension dimension = modelCacheHelper.getDimension(dimNum);
        String currMemNum = dimensionAndMemberNumberMap.get(dimNum);
        Set<String> allMemberNumberSet = new LinkedHashSet<>(16);
        allMemberNumberSet.add(currMemNum);
        // Entity: the current member, then its parents as returned by getParents in the member's
        // view, or view 0 when it is not a ViewMember.
        if (dimNum.equals(SysDimensionEnum.Entity.getNumber())) {
            Member currentEntityMember = getCurrentEntityMember(dimensionAndMemberNumberMap, modelCacheHelper);
            if (currentEntityMember != null) {
                Long viewId = (Object) currentEntityMember instanceof ViewMember ? ((ViewMember) (Object) currentEntityMember).getViewId().longValue() : 0L;
                List<Member> parents = modelCacheHelper.getParents(viewId, currentEntityMember, false);
                allMemberNumberSet.addAll(parents.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        } else if (dimNum.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            // BudgetPeriod: the current member's parents and all members under it, then for
            // FY-prefixed numbers the members at year offsets +1 to +N and then −1 to −N, each
            // followed by its own parents and descendants, N being
            // CommonUtils.getDataTracePeriodNum().
            addBpMemberParenChild(dimension, currMemNum, allMemberNumberSet, modelCacheHelper, dimNum);
            int offsetNum = CommonUtils.getDataTracePeriodNum();
            boolean startsWith = currMemNum.startsWith("FY");
            if (startsWith) {
                String defineYearPeriod = PeriodEnum.Y.getKey();
                boolean contains = currMemNum.contains(".");
                if (contains) {
                    // The part after the first dot is kept as the period for the offset lookups;
                    // without a dot the year key of PeriodEnum is used.
                    defineYearPeriod = currMemNum.substring(currMemNum.indexOf('.') + 1);
                }
                // 正向偏移1到offsetNum
                for (int j = 1; j <= offsetNum; j++) {
                    addOffsetBpMember(modelCacheHelper, dimNum, currMemNum, j, defineYearPeriod, allMemberNumberSet, dimension);
                }
                // 反向偏移-1到-offsetNum
                int negOffsetNum = -offsetNum;
                int range = Math.abs(negOffsetNum);
                for (int j = 0; j < offsetNum; j++) {
                    // Because j stays below offsetNum and range equals offsetNum, j % range is j,
                    // so val runs −1, −2, … −N. Example: N = 2 adds the +1 and +2 years, then −1
                    // and −2.
                    int val = -(j % range + 1);
                    addOffsetBpMember(modelCacheHelper, dimNum, currMemNum, val, defineYearPeriod, allMemberNumberSet, dimension);
                }
            }
        } else if (dimNum.equals(SysDimensionEnum.DataType.getNumber()) || dimNum.equals(SysDimensionEnum.Version.getNumber())) {
            // DataType and Version: the current member, then its siblings, then every member of
            // the dimension in sorted order, so siblings rank before the rest.
            Member member = modelCacheHelper.getMember(dimNum, null, currMemNum);
            List<Member> brother = modelCacheHelper.getBrother(null, member, false);
            if (CollectionUtils.isNotEmpty(brother)) {
                allMemberNumberSet.addAll(brother.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
            List<Member> allMemberSort = dimension.getAllMemberSort();
            if (CollectionUtils.isNotEmpty(allMemberSort)) {
                allMemberNumberSet.addAll(allMemberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        }
        int i = 1;
        for (String memNum : allMemberNumberSet) {
            priority.put(memNum, i++);
        }
        return priority;
    }

    private static void addOffsetBpMember(IModelCacheHelper modelCacheHelper, String dimNum, String currMemNum, int j, String defineYearPeriod, Set<String> allMemberNumberSet, Dimension dimension) {
        // Shifts the period member by j years keeping the given period part; when no such member
        // exists nothing is added.
        Member memberOffset = modelCacheHelper.getMemberOffsetByYearOffset(dimNum, null, currMemNum, j, defineYearPeriod);
        if (memberOffset != null) {
            String offsetNumber = memberOffset.getNumber();
            allMemberNumberSet.add(offsetNumber);
            addBpMemberParenChild(dimension, offsetNumber, allMemberNumberSet, modelCacheHelper, dimNum);
        }
    }

    private static void addBpMemberParenChild(Dimension dimension, String currMemNum, Set<String> allMemberNumberSet, IModelCacheHelper modelCacheHelper, String dimNum) {
        // Adds the member's parents, then everything getAllMembers returns for the member itself.
        List<Member> parents = dimension.getParents(currMemNum);
        allMemberNumberSet.addAll(parents.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
        Member currBpMem = modelCacheHelper.getMember(dimNum, null, currMemNum);
        List<Member> allMembers = currBpMem.getAllMembers();
        allMemberNumberSet.addAll(allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
    }

    /**
     * 找到最匹配的报表流程集合
     *
     * @param modelIdLong
     * @param dimensionAndMemberNumberMap
     * @param matchedReportProcessPojoList
     * @param memberPropCache
     * @param findTemplateSet
     * @param comparator
     */
    private static List<ReportProcessPojo> findReportProcessPojos(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<ReportProcessPojo> matchedReportProcessPojoList, MemberPropCache memberPropCache, Set<Long> findTemplateSet, RptProcessPojoComparator comparator) {
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            return Collections.emptyList();
        }
        // Sorts the caller's list in place with the comparator, so the most preferred process of
        // each template is met first.
        matchedReportProcessPojoList.sort(comparator);
        List<ReportProcessPojo> findMatchedReportProcessPojoList = new ArrayList<>(16);
        Map<Long, ReportProcessPojo> firstMatchedTaskPojoByTemplate = new LinkedHashMap<>(16);
        // Report-or-task IDs of task-type processes are collected so their executors and
        // supervisors are loaded in one query.
        Set<Long> taskIdSet = matchedReportProcessPojoList.stream()
                .filter(e -> ProcessTypeEnum.TASK.getNumber().equals(e.getReportProcessTypeString()))
                .map(ReportProcessPojo::getReportOrTaskIdLong)
                .collect(Collectors.toSet());
        Map<String, Set<Long>> executorOrSupervisorMap = batchQueryExecutorOrSupervisor(taskIdSet);
        Long userId = UserUtils.getUserId();
        for (ReportProcessPojo reportProcessPojo : matchedReportProcessPojoList) {
            Long templateIdLong = reportProcessPojo.getTemplatePojo().getTemplateIdLong();
            // A template already claimed, in this call or by an earlier type sharing the same set,
            // is skipped.
            if (findTemplateSet.contains(templateIdLong)) {
                continue;
            }
            TemplateMemberModel templateMemberModel = getTemplateMemberModel(modelIdLong, memberPropCache, reportProcessPojo, templateIdLong);
            // Templates without area definitions cannot match.
            if (templateMemberModel == null || CollectionUtils.isEmpty(templateMemberModel.getAreaMemberRelList())) {
                continue;
            }
            // Base members come from the template's view and page selections, with every context
            // dimension present.
            Map<String, Set<String>> baseTemplateMemberMap = buildBaseTemplateMemberMap(dimensionAndMemberNumberMap, templateMemberModel);
            Set<String> pageExactDims = getPageExactMatchDims(templateMemberModel.getPageMember());
            boolean hasJoin = false;
            List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = templateMemberModel.getAreaMemberRelList();
            for (TemplateMemberModel.AreaMemberRel areaMemberRel : areaMemberRelList) {
                // 1、合并基础模板成员与区域行列成员
                Map<String, Set<String>> rowColMember = areaMemberRel.getRowColMember();
                // Each area's row and column members override the base for their dimensions; the
                // area's system dimensions are then dropped from the comparison.
                Map<String, Set<String>> templateMember = mergeRowColMember(baseTemplateMemberMap, rowColMember);
                // -删除区域的系统维度
                Set<String> sysDimSet = areaMemberRel.getSysDimSet();
                if (CollectionUtils.isNotEmpty(sysDimSet)) {
                    for (String sysDim : sysDimSet) {
                        templateMember.remove(sysDim);
                    }
                }
                // 页面精确匹配维度需与报表流程一致
                if (!pageExactDimsMatch(pageExactDims, dimensionAndMemberNumberMap, reportProcessPojo, modelIdLong)) {
                    continue;
                }
                pageExactDims.forEach(templateMember::remove);
                // 2、比较当前维度成员是否包含在模板成员范围内
                boolean include = kd.epm.eb.common.utils.CollectionUtils.include(templateMember, dimensionAndMemberNumberMap);
                if (include) {
                    hasJoin = true;
                    break;
                }
                // When the process currently open fails an area, the template and process IDs are
                // logged at info level and the compared members at debug level.
                if (null != reportProcessPojo.getReportProcessIdLong() && null != comparator.getCurrRptProcess() &&
                        reportProcessPojo.getReportProcessIdLong().equals(comparator.getCurrRptProcess())) {
                    if (log.isInfoEnabled()) {
                        log.info("findReportProcessPojos-no-include:templateIdLong_{}_reportProcessIdLong_{}", templateIdLong, reportProcessPojo.getReportProcessIdLong());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("findReportProcessPojos-areaMemberRelMap:{}", templateMember);
                    }
                }
            }
            if (hasJoin) {
                // A matching task process is claimed at once only if the current user is an
                // executor or supervisor for that task, template and entity; otherwise it is kept
                // as the fallback for its template, the first by sort order winning.
                if (ProcessTypeEnum.TASK.getNumber().equals(reportProcessPojo.getReportProcessTypeString())) {
                    Long entityId = getEntityIdFromPojo(reportProcessPojo);
                    if (entityId != null && isUserExecutorOrSupervisor(reportProcessPojo, entityId, executorOrSupervisorMap, userId)) {
                        findTemplateSet.add(templateIdLong);
                        findMatchedReportProcessPojoList.add(reportProcessPojo);
                    } else {
                        firstMatchedTaskPojoByTemplate.putIfAbsent(templateIdLong, reportProcessPojo);
                    }
                } else {
                    findTemplateSet.add(templateIdLong);
                    findMatchedReportProcessPojoList.add(reportProcessPojo);
                }
            }
        }
        // Fallback tasks are added, in the order first seen, only for templates still unclaimed.
        // Example: template T with sorted tasks P1 (user not assigned) and P2 (assigned): P1
        // becomes the fallback, P2 is claimed and the fallback is dropped; if neither is assigned,
        // P1 is returned.
        for (Map.Entry<Long, ReportProcessPojo> entry : firstMatchedTaskPojoByTemplate.entrySet()) {
            if (!findTemplateSet.contains(entry.getKey())) {
                findTemplateSet.add(entry.getKey());
                findMatchedReportProcessPojoList.add(entry.getValue());
            }
        }
        return findMatchedReportProcessPojoList;
    }

    /**
     * Returns the member ID of the first Entity member, or null when there is none.
     */
    private static Long getEntityIdFromPojo(ReportProcessPojo reportProcessPojo) {
        if (reportProcessPojo.getMemberPojoList() == null) {
            return null;
        }
        for (MemberPojo memberPojo : reportProcessPojo.getMemberPojoList()) {
            if (memberPojo != null && memberPojo.getDimensionPojo() != null
                    && SysDimensionEnum.Entity.getNumber().equals(memberPojo.getDimensionPojo().getDimensionNumberString())) {
                return memberPojo.getMemberIdLong();
            }
        }
        return null;
    }

    private static boolean isUserExecutorOrSupervisor(ReportProcessPojo reportProcessPojo, Long entityId,
            Map<String, Set<Long>> executorOrSupervisorMap, Long userId) {
        if (reportProcessPojo == null || reportProcessPojo.getTemplatePojo() == null || entityId == null) {
            return false;
        }
        Long templateIdLong = reportProcessPojo.getTemplatePojo().getTemplateIdLong();
        Long taskId = reportProcessPojo.getReportOrTaskIdLong();
        // The key must match batchQueryExecutorOrSupervisor: task ID, template ID and entity ID
        // joined by underscores.
        Set<Long> userIdSet = executorOrSupervisorMap.get(taskId + "_" + templateIdLong + "_" + entityId);
        if (CollectionUtils.isEmpty(userIdSet)) {
            return false;
        }
        return userIdSet.contains(userId);
    }

    /**
     * 一次性批量查询任务下 任务流程的supervisor和executor
     * 返回 taskId_templateId_entityId -> 执行者userId / 监督者userId
     */
    private static Map<String, Set<Long>> batchQueryExecutorOrSupervisor(Set<Long> taskIds) {
        // Empty input returns an empty map without querying.
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(taskIds)) {
            return resultMap;
        }
        // Each task process row is joined with its supervisors and executors; every joined row
        // adds both its supervisor ID and its executor ID to the set for its task, template and
        // organisation.
        String sql = "select tp.ftaskid, tp.forgid, tp.ftemplateid, ts.fsupervisorid, te.fbasedataid"
                + " from t_eb_taskprocess tp"
                + " left join t_eb_taskprosupervisor ts on ts.fid = tp.fid"
                + " left join t_eb_taskproces_executors te on tp.fid = te.fid"
                + " where ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql);
        sqlBuilder.appendIn("tp.ftaskid", taskIds.toArray());
        // The data set is closed by try-with-resources.
        try (DataSet ds = DB.queryDataSet("batchQueryExecutorOrSupervisor", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                for (Row row : ds) {
                    Long taskId = row.getLong("ftaskid");
                    Long entityId = row.getLong("forgid");
                    Long templateId = row.getLong("ftemplateid");
                    Set<Long> userIdSet = resultMap.computeIfAbsent(
                            taskId + "_" + templateId + "_" + entityId, k -> new HashSet<>(8));
                    userIdSet.add(row.getLong("fsupervisorid"));
                    userIdSet.add(row.getLong("fbasedataid"));
                }
            }
        }
        return resultMap;
    }

    /**
     * Only Entity, Version and DataType can be exact-match dimensions, and only when the page
     * defines them.
     */
    private static Set<String> getPageExactMatchDims(Map<String, Set<String>> pageMember) {
        if (MapUtils.isEmpty(pageMember)) {
            return Collections.emptySet();
        }
        Set<String> exactDims = new HashSet<>(4);
        String[] candidateDims = {SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(),
                SysDimensionEnum.DataType.getNumber()};
        for (String dim : candidateDims) {
            if (pageMember.containsKey(dim)) {
                exactDims.add(dim);
            }
        }
        return exactDims;
    }

    private static boolean pageExactDimsMatch(Set<String> pageExactDims, Map<String, String> cellDimMemberMap,
                                              ReportProcessPojo reportProcessPojo, Long modelIdLong) {
        if (CollectionUtils.isEmpty(pageExactDims)) {
            return true;
        }
        Map<String, String> reportProcessDimMemberMap = reportProcessPojo.getDimAndMemNumMap();
        String entityDimNum = SysDimensionEnum.Entity.getNumber();
        for (String dim : pageExactDims) {
            String cellMember = cellDimMemberMap == null ? null : cellDimMemberMap.get(dim);
            String reportMember = reportProcessDimMemberMap == null ? null : reportProcessDimMemberMap.get(dim);
            // Entity passes when the cell's entity is the process's entity or one of its
            // descendants; other dimensions must be equal strings, and two missing values count as
            // equal.
            if (entityDimNum.equals(dim)) {
                if (!isEntityMemberInReportScope(modelIdLong, reportProcessPojo.getEntityView(), reportMember, cellMember)) {
                    return false;
                }
            } else if (!StringUtils.equals(cellMember, reportMember)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEntityMemberInReportScope(Long modelIdLong, Long entityViewId, String reportEntityMember, String cellEntityMember) {
        // A missing entity number on either side never matches.
        if (reportEntityMember == null || StringUtils.isEmpty(reportEntityMember) || StringUtils.isEmpty(cellEntityMember)) {
            return false;
        }
        if (reportEntityMember.equals(cellEntityMember)) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        Member reportMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, reportEntityMember);
        if (reportMember == null) {
            return false;
        }
        // The process's entity is read in the process's entity view and its descendants are
        // searched by number; a member without descendants matches only itself.
        List<Member> allChildren = modelCache.getAllChildrenSort(reportMember, true);
        if (allChildren == null || allChildren.isEmpty()) {
            return false;
        }
        for (Member child : allChildren) {
            if (cellEntityMember.equals(child.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据维度-成员编码map 补充完整维度-成员编码
     * @param dimensionAndMemberNumberMap 维度-成员编码
     * @param templateMemberModel 页签内所有成员
     * @return 完整维度-成员编码
     */
    private static Map<String, Set<String>> buildBaseTemplateMemberMap(Map<String, String> dimensionAndMemberNumberMap, TemplateMemberModel templateMemberModel) {
        // 页面选择成员
        Map<String, Set<String>> pageMember = templateMemberModel.getPageMember();
        // 页面是否有实体维成员
        Set<String> pageEntityMemSet = pageMember.getOrDefault(SysDimensionEnum.Entity.getNumber(), Collections.emptySet());
        // The flag is true when the page defines no Entity members, in which case Entity is
        // removed so it plays no part in the range check.
        boolean entInPage = CollectionUtils.isEmpty(pageEntityMemSet);
        // 后台筛选出来的成员
        Map<String, Set<String>> viewMember = templateMemberModel.getViewMember();

        Map<String, Set<String>> baseMemberMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(viewMember)) {
            // Page selections override view selections for the same dimension.
            baseMemberMap.putAll(viewMember);
        }
        if (MapUtils.isNotEmpty(pageMember)) {
            baseMemberMap.putAll(pageMember);
        }
        // 表内所有维度
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            String dimNum = entry.getKey();
            // Dimensions in the context but nowhere in the template get an empty set.
            baseMemberMap.computeIfAbsent(dimNum, k -> Collections.emptySet());
        }
        // 页面无实体维成员时，移除实体维度
        if (entInPage) {
            baseMemberMap.remove(SysDimensionEnum.Entity.getNumber());
        }
        return baseMemberMap;
    }

    /**
     * 合并模板成员与表格内选择成员
     * @param baseTemplateMemberMap 基础模板成员
     * @param rowColMember 行列选择成员
     * @return 补全后的模板成员
     */
    private static Map<String, Set<String>> mergeRowColMember(Map<String, Set<String>> baseTemplateMemberMap, Map<String, Set<String>> rowColMember) {
        // Copies the base so every area starts from the same members; row and column sets replace
        // base sets per dimension.
        Map<String, Set<String>> templateMemberMap = new HashMap<>(baseTemplateMemberMap);
        if (MapUtils.isNotEmpty(rowColMember)) {
            templateMemberMap.putAll(rowColMember);
        }
        return templateMemberMap;
    }

    private static TemplateMemberModel getTemplateMemberModel(Long modelIdLong, MemberPropCache memberPropCache, ReportProcessPojo reportProcessPojo, Long templateIdLong) {
        // Loads the template model by ID and expands its referenced members with children per
        // area, using the process's variable values, its entity as the Entity system variable and
        // its entity view.
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(IDUtils.toString(templateIdLong));
        ITemplateModel templateModel = pair.getLeft();
        // 补充系统变量模板成员
        Map<String, String> sysVarValueMap = new HashMap<>(16);
        Map<String, String> dimAndMemNumMap = reportProcessPojo.getDimAndMemNumMap();
        if (MapUtils.isNotEmpty(dimAndMemNumMap)) {
            String entMemNum = dimAndMemNumMap.get(SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotEmpty(entMemNum)) {
                sysVarValueMap.put(SysDimensionEnum.Entity.getNumber(), entMemNum);
            }
        }
        Map<String, Long> sysVarViewMap = new HashMap<>(16);
        sysVarViewMap.put(SysDimensionEnum.Entity.getNumber(), reportProcessPojo.getEntityView());

        TemplateMemberModel templateMemberModel = templateModel.retrieveQuoteMembersWithChildrenByArea(modelIdLong, memberPropCache, reportProcessPojo.getVarValueMap(), sysVarValueMap, sysVarViewMap);
        return templateMemberModel;
    }

    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        // 开始解析数据
        Map<String, String> paramMap = dynamicEntryEntityPojo.getParamMap();
        // Runs after the detail dialog opened by ruleSelectDimensionCombinationActionMethod closes
        // with a selection; the action stored in the dialog's parameters names the aggregate node.
        RelationGraphActionPojo relationGraphActionPojo = JsonUtils.readValue(paramMap.get(RelationGraphActionPojo.class.getName()), RelationGraphActionPojo.class);
        // Tracking state and, below, the graph model that
        // ruleSelectDimensionCombinationActionMethod put in the page cache are the inputs, since
        // this callback has no event payload.
        Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {
        });
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
        // 获取原始下发节点
        RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString())
                && relationGraphActionPojo.getIdString().equals(item.getCurrentNodeIdString())
        );
        // The aggregate node's NODE item holds the detail cells listed in the dialog; without it
        // nothing happens.
        if (cellRelationGraphDataTrackingItemPojo == null) {
            return;
        }
        // 处理命中选择数据
        List<CellPojo> cellPojoList = cellRelationGraphDataTrackingItemPojo.getCellPojoList();
        // 获取当前图
        RelationGraphModelPojo relationGraphModelPojo = CacheUtils.get(relationGraphPlugin.getPageCache(), RelationGraphModelPojo.class.getName(), RelationGraphModelPojo.class);
        // 定位当前点
        RelationGraphNodePojo relationGraphNodePojo = LambdaUtils.getTarget(relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList(), item -> item != null && item.getIdString().equals(relationGraphActionPojo.getIdString()));
        // 处理选中行
        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
        // Nothing selected means no change.
        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
            return;
        }
        // Row indexes map straight into the node's cell list because the dialog rows were built
        // from it in the same order.
        List<CellPojo> selectCellPojoList = outputSelectRowIndexIntegerList.stream().map(cellPojoList::get).collect(Collectors.toList());

        // 获取右侧节点的图，先从缓存找，缓存没有，再从服务端找
        RelationGraphModelPojo itemRelationGraphModelPojo = LambdaUtils.get(() -> {
            // 缓存优先取
            Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap = cellRelationGraphDataTrackingItemPojo.getItemRelationGraphModelPojoMap();
            if (itemRelationGraphModelPojoMap == null) {
                itemRelationGraphModelPojoMap = new LinkedHashMap<>(16);
                cellRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);
            }
            // Only the first selected row is used; its index string is the cache key, the same
            // ObjUtils.getString form of 0 that clickCellActionMethod uses when a single detail
            // cell flows on automatically.
            String indexString = ObjUtils.getString(outputSelectRowIndexIntegerList.get(0));
            // A cached result, including a cached null for a row without a rule, is reused, so
            // picking the same row again yields the same node and cell IDs.
            if (itemRelationGraphModelPojoMap.containsKey(indexString)) {
                return itemRelationGraphModelPojoMap.get(indexString);
            }
            // 缓存没取到，从服务端找
            ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(
                    selectCellPojoList.get(0).getDimensionAndMemberStringMap(),
                    relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView())
            );
            if (rightReportShowBizRuleBo == null) {
                itemRelationGraphModelPojoMap.put(indexString, null);
                return null;
            }

            // A model built from the rule that writes the selected cell is cached under the row
            // index.
            RelationGraphModelPojo targetItemRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());
            itemRelationGraphModelPojoMap.put(indexString, targetItemRelationGraphModelPojo);
            return targetItemRelationGraphModelPojo;
        });
        if (itemRelationGraphModelPojo == null) {
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 检查是否重复下发
        RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo();
        // More than two rows means a rule node was already merged into this aggregate node, its
        // first cell sitting in the third row; if that cell has the same ID as the first cell of
        // the rule node now chosen, the same row was picked again and nothing changes.
        if (relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList().size() > 2) {
            RelationGraphNodeDataCellPojo leftRelationGraphNodeDataCellPojo = relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList().get(2).getRelationGraphNodeDataCellPojoList().get(0);
            RelationGraphNodeDataCellPojo targetRelationGraphNodeDataCellPojo = itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList().get(0).getRelationGraphNodeDataCellPojoList().get(0);
            if (leftRelationGraphNodeDataCellPojo.getIdString().equals(targetRelationGraphNodeDataCellPojo.getIdString())) {
                return;
            }
        }

        LambdaUtils.run(() -> {
            RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue(itemRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
            List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();

            // $START 加入右侧节点路由
            LambdaUtils.run(() -> {
                if (CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)) {
                    return;
                }
                Set<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoSet = targetRelationGraphDataTrackingItemPojoList.stream().filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).collect(Collectors.toSet());
                // The chosen rule's CELL items join this graph's tracking list so their clicks
                // resolve later; its NODE item is left out because its rows are merged into the
                // aggregate node rather than drawn separately.
                relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(cellRelationGraphDataTrackingItemPojoSet);

                // 定位到左侧cell，记入前一节点的路由
                RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoSet, item -> BooleanUtils.isTrue(item.getLeftBoolean()));
                if (leftCellRelationGraphDataTrackingItemPojo == null) {
                    return;
                }

                // Looks for a NODE item whose later node is the aggregate node and, if one exists,
                // records the chosen rule's left cell ID on it.
                RelationGraphDataTrackingItemPojo beforeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
                    if (!RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString())) {
                        return false;
                    }
                    return relationGraphNodePojo.getIdString().equals(item.getLaterNodeIdString());
                });
                if (beforeRelationGraphDataTrackingItemPojo == null) {
                    return;
                }
                Set<String> laterNodeLeftCellIdStringSet = beforeRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
                if (laterNodeLeftCellIdStringSet == null) {
                    laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
                    beforeRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
                }
                laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
            });
            // $END 加入右侧节点路由

            // $START 加入右侧图的展示框面板
            LambdaUtils.run(() -> {
                // The chosen rule's hover boxes are added to this model's boxes so its cells show
                // their dimension members too.
                if (itemRelationGraphModelPojo.getRelationGraphShowBoxParent() == null) {
                    return;
                }
                List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = itemRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
                if (CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
                    return;
                }
                relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
            });
            // $END 加入右侧图的展示框面板

            // $START 防止下发重复点，先假设头两个框不可能重复
            // $START 加入当前节点后续的右侧第一个点
            LambdaUtils.run(() -> {
                // 左侧节点原有的两个头框
                List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                // subList returns a view of the node's row list, so adding to it inserts the
                // chosen rule's rows right after the aggregate node's two header rows in that same
                // list; the node's row list is then set to that view.
                relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList.subList(0, 2);

                // 右侧第一个节点的所有头框+数据
                List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList = itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                // 合并
                relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
                // 更新左侧原始节点头框
                relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

                // 设置上边框样式
                RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = targetRelationGraphNodeDataRowPojoList.get(0);
                StylePojo stylePojo = relationGraphNodeDataRowPojo.getStylePojo();
                if (stylePojo == null) {
                    stylePojo = new StylePojo();
                    relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                }
                // A solid top border separates the merged rule rows from the aggregate header.
                stylePojo.setBorderTopString("#b2b2b2 solid 1px");
            });
            // $END 加入当前节点后续的右侧第一个点
            // $END 防止下发重复点
        });

        // 清除右侧路由
        Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
        MutableGraph<String> graph = RelationGraphUtils.getGraph(relationGraphModelPojo.getFullRelationGraphDataPojo());
        // 移除当前节点的后续节点
        currentNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(graph, relationGraphNodePojo.getIdString()));
        // 获取更新后的图
        relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(), currentNodeIdStringSet));
        RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

        // 重绘图
        EventPojo eventPojo = new EventPojo();
        eventPojo.setPreventDefaultBoolean(true);
        List<String> evalStringList = new ArrayList<>(3);
        // 展示框置空
        evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
        evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
        evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
        eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(evalStringList));
        RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), null, "eval", EventUtils.getEventEvalString(eventPojo), null);

        // 回写缓存
        customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
        CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
    }
	
	/**
	 * Handles a click on a member value cell: shows the cell's info panel, toggles the node it
	 * flows into, creates that node on first use, then recolors the clicked cell and the next node
	 * and redraws. Tracking state comes from and returns to the CUSTOM_PARAM_MAP page cache entry,
	 * while the graph model comes from the event payload.
	 */
	public static void clickCellActionMethod(RelationGraphPlugin relationGraphPlugin,CustomEventArgs customEventArgs) {
		
		JsonNode jsonNode=JsonUtils.readTree(customEventArgs.getEventArgs());
		
		RelationGraphModelPojo relationGraphModelPojo=
				JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)),
				RelationGraphModelPojo.class);
		
		RelationGraphActionPojo relationGraphActionPojo=
				relationGraphModelPojo.getRelationGraphActionPojo();
		
		Map<String,String> customParamMap=CacheUtils.get(relationGraphPlugin.getPageCache(), 
				"CUSTOM_PARAM_MAP", new TypeReference<Map<String,String>>() {});
		
		RelationGraphDataTrackingPojo relationGraphDataTrackingPojo=
				JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), 
				RelationGraphDataTrackingPojo.class);
		
		Long modelIdLong=relationGraphDataTrackingPojo.getModelIdLong();
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong);
		
		// The clicked cell is found by the cell ID in the action; when none matches, every block
		// below does nothing and only the redraw runs.
		RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo=
				LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), (item)->{
					return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())&&
							item.getCurrentCellIdString().equals(relationGraphActionPojo.getCellIdString());
				});
		
		LambdaUtils.run(()->{
			
			// Clears any previous panel before possibly setting the clicked cell's panel.
			relationGraphModelPojo.setInfoHtmlString(null);
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			
			// The panel HTML is built once per cell and kept on the tracking item; later clicks
			// reuse it until matchReportActionMethod replaces it.
			if(StringUtils.isBlank(cellRelationGraphDataTrackingItemPojo.getInfoHtmlString())) {
				
				// The report or task context is the JSON copied into the custom parameters when
				// the graph opened.
				ReportOrTaskPojo reportOrTaskPojo=LambdaUtils.get(()->{
					if(MapUtils.isEmpty(customParamMap)) {
						return null;
					}
					String reportOrTaskPojoJsonString=customParamMap.get(ReportOrTaskPojo.class.getName());
					if(StringUtils.isBlank(reportOrTaskPojoJsonString)) {
						return null;
					}
					return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
				});
				
				cellRelationGraphDataTrackingItemPojo.setInfoHtmlString(getNeedMatchInfoHtmlString(
						relationGraphPlugin.getView().getPageId(),
						modelIdLong,
						cellRelationGraphDataTrackingItemPojo,
						reportOrTaskPojo));
			}
			
			RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, 
					cellRelationGraphDataTrackingItemPojo.getInfoHtmlString());
			
		});

		LambdaUtils.run(()->{
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			
			Set<String> currentNodeIdStringSet=relationGraphModelPojo.getRelationGraphDataPojo().
					getRelationGraphNodePojoList().stream().
					map(RelationGraphNodePojo::getIdString).
					collect(Collectors.toSet());
			
			// Toggle: if the cell's next node is visible, it and everything after it in the full
			// graph are hidden; otherwise the next node is shown again.
			if(currentNodeIdStringSet.contains(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString())) {
				currentNodeIdStringSet.remove(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
				
				MutableGraph<String> currentGraph=RelationGraphUtils.getWithoutDefaultRootGraph(
						relationGraphModelPojo.getFullRelationGraphDataPojo());
				
				currentNodeIdStringSet.
				removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString()));
				
			}
			else {
				currentNodeIdStringSet.add(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
			}
			
			
			relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(
					relationGraphModelPojo.getFullRelationGraphDataPojo(), 
					currentNodeIdStringSet));
			
			
		});
		

		LambdaUtils.run(()->{
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			// The left cell is the rule's own target, so clicking it never creates a next node.
			if(RelationGraphDataTrackingTypeEnum.CELL.name().equals(cellRelationGraphDataTrackingItemPojo.getTypeString())&&
					BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getLeftBoolean())) {
				return;
			}

			String laterNodeIdString=cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();
			// A next node already exists and was toggled above.
			if(StringUtils.isNotBlank(laterNodeIdString)) {
				return;
			}
			
			// A previous lookup found no rule for this cell; the flag avoids repeating the lookup
			// and only shows the tip.
			if(BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getWithoutNextNodeBoolean())) {
				relationGraphPlugin.getView().
				showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
				"epm-eb-formplugin", new Object[0]));
				return;
			}
			
			Map<String,String> dimensionAndMemberNumberMap=cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
			Map<String,Set<String>> dimensionAndMemberNumberSetMap=cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
			
			// A cell is normal when every multi-member entry is a single member equal to the
			// chosen one, and either all chosen members are leaves or the Metric member has no
			// aggregation. Example: Entity chosen as E1 with the set {E1, E2} is not normal, so
			// the detail-data path below runs.
			Boolean normalMemberBoolean=LambdaUtils.get(()->{
				// 单维度成员、聚合层级成员
				if(MapUtils.isNotEmpty(dimensionAndMemberNumberSetMap)) {
					
					// 存在多维度的多选
					if(dimensionAndMemberNumberSetMap.size()>dimensionAndMemberNumberMap.size()) {
						// More multi-member dimensions than chosen members also counts as a
						// multi-selection.
						return false;
					}
					
					for(Map.Entry<String,Set<String>> entry:dimensionAndMemberNumberSetMap.entrySet()) {
						Set<String> memberNumberStringSet=entry.getValue();
						if(memberNumberStringSet.size()>1||
								!memberNumberStringSet.contains(dimensionAndMemberNumberMap.get(entry.getKey()))) {
							return false;
						}
					}
					
				}
				
				// 存在聚合维度成员
				boolean allLeafBoolean=LambdaUtils.get(()->{
					for(Map.Entry<String,String> entry:dimensionAndMemberNumberMap.entrySet()) {
						// Members are looked up in any view by dimension and number.
						Member member=modelCacheHelper.getMemberByAnyView(entry.getKey(), entry.getValue());
						if(!member.isLeaf()) {
							return false;
						}
					}
					return true;
				});
				
				if(!allLeafBoolean) {
					// 指标维度成员是否存在聚合
					Member metricMember=modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 
							null, 
							dimensionAndMemberNumberMap.get(SysDimensionEnum.Metric.getNumber()));
					if(metricMember!=null&&metricMember.hasAgg()) {
						return false;
					}
				}

				return true;
			});
		
			// Normal cells go straight to the rule that writes that cell.
			if(normalMemberBoolean) {
				LambdaUtils.run(()->{
					
					ReportShowBizRuleBo rightReportShowBizRuleBo=
							ShowBizRuleUtils.getReportShowBizRuleBo(dimensionAndMemberNumberMap,
									modelIdLong, getAnalysisContext(relationGraphPlugin.getView()));

					if(rightReportShowBizRuleBo==null) {
						
						// Remembers that no rule exists so the next click only shows the tip.
						cellRelationGraphDataTrackingItemPojo.setWithoutNextNodeBoolean(true);
						
						relationGraphPlugin.getView().
						showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
						"epm-eb-formplugin", new Object[0]));
						return;
					}

					RelationGraphModelPojo targetRelationGraphModelPojo=
							getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, modelIdLong);
					
					// 添加节点和链接
					LambdaUtils.run(()->{
						// The next rule's node is appended to the full graph with a link from the
						// clicked node and made visible.
						RelationGraphNodePojo targetRelationGraphNodePojo=
								targetRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0);
						
						relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(targetRelationGraphNodePojo);
						
						RelationGraphLinkPojo relationGraphLinkPojo=new RelationGraphLinkPojo();
						relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
						relationGraphLinkPojo.setToString(targetRelationGraphNodePojo.getIdString());
						
						relationGraphModelPojo.getFullRelationGraphDataPojo().
						getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
						
						
						Set<String> currentNodeIdStringSet1=relationGraphModelPojo.getRelationGraphDataPojo().
								getRelationGraphNodePojoList().stream().
								map(RelationGraphNodePojo::getIdString).
								collect(Collectors.toSet());
						
						currentNodeIdStringSet1.add(targetRelationGraphNodePojo.getIdString());
						
						relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(
							relationGraphModelPojo.getFullRelationGraphDataPojo(), 
							currentNodeIdStringSet1));
						
					});
					
					
					RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo=
							JsonUtils.readValue(targetRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), 
							RelationGraphDataTrackingPojo.class);
					
					// 添加流向成员
					LambdaUtils.run(()->{
						
						List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList=targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
						
						if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)) {
							return;
						}
						
						// All the next rule's tracking items, NODE and CELL, join this graph's
						// list.
						relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(targetRelationGraphDataTrackingItemPojoList);
						
						// 设置单元格-流向节点的关系
						RelationGraphDataTrackingItemPojo laterNodeRelationGraphDataTrackingItemPojo=
								LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList, (item)->{
									return RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString());
								});
						
						// The cell now points at the new node, which the toggle above uses on
						// later clicks.
						if(laterNodeRelationGraphDataTrackingItemPojo!=null) {
							cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(laterNodeRelationGraphDataTrackingItemPojo.getCurrentNodeIdString());
						}
						
						
						// 设置（左）单元格-流向（左）单元格的关系
						RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo=
							LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList, (item)->{
								return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())&&
										BooleanUtils.isTrue(item.getLeftBoolean());
							});
						
						if(leftCellRelationGraphDataTrackingItemPojo!=null) {

							// The next node's left cell is recorded as the target this cell flows
							// into.
							Set<String> laterNodeLeftCellIdStringSet=cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
							if(laterNodeLeftCellIdStringSet==null) {
								laterNodeLeftCellIdStringSet=new LinkedHashSet<String>(16);
								cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
							}
							
							laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
						}
						
						
					});
					
					// 遮罩层图表添加
					LambdaUtils.run(()->{
						
						// The next rule's hover boxes are added so its cells show their members.
						if(targetRelationGraphModelPojo.getRelationGraphShowBoxParent()==null) {
							return;
						}
						
						List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList=
								targetRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
						
						if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
							return;
						}
						
						relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
					});
					
				});
				// The normal path ends here; the rest handles aggregated or multi-member cells.
				return;
			}

			
			// Queries the leaf cells under the cell's multi-member map; the referenced-function
			// flag of the cell is passed along.
			OlapPojo olapPojo=new OlapPojo();
			olapPojo.setModelIdLong(modelIdLong);
			
			olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
			olapPojo.setLeafMemberBoolean(true);
			
			olapPojo.setRefFuncFlag(cellRelationGraphDataTrackingItemPojo.getRefFuncFlag());
			
			// 数据集ID
			Long trackingDataSetId=cellRelationGraphDataTrackingItemPojo.getDataSetId();
			
			// The data set comes from the tracking item or, failing that, from the first Account
			// member in the multi-member map.
			if(IDUtils.isNotEmptyLong(trackingDataSetId)) {
				olapPojo.setDataSetId(trackingDataSetId);
			}
			else {
				
				Set<String> accMembers=dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber());
				
				if(CollectionUtils.isNotEmpty(accMembers)) {
					Member accMember=modelCacheHelper.
							getMember(SysDimensionEnum.Account.getNumber(), null, 
									accMembers.iterator().next());
					
					if(accMember!=null&&IDUtils.isNotEmptyLong(accMember.getDatasetId())) {
						olapPojo.setDataSetId(accMember.getDatasetId());
					}
				}
			}
			
			List<CellPojo> cellPojoList=
					ShowBizRuleUtils.getCellPojoList(olapPojo, 
							getAnalysisContext(relationGraphPlugin.getView()));
			
			// No detail cells means a tip and no node.
			if(CollectionUtils.isEmpty(cellPojoList)) {
				
				relationGraphPlugin.getView().
					showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
					"epm-eb-formplugin", new Object[0]));
				return;
			}

			// Builds an aggregate node with two rows: the member name with the detail count, then
			// a link that opens the detail selection dialog through
			// RULE_SELECT_DIMENSION_COMBINATION.
			RelationGraphNodePojo relationGraphNodePojo=new RelationGraphNodePojo();
			
			LambdaUtils.run(()->{
				
				relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());
				

				RelationGraphNodeDataPojo relationGraphNodeDataPojo=new RelationGraphNodeDataPojo();
				
				relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
				
				RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo=new RelationGraphNodeDataAreaPojo();
				
				relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
				
				List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList= new ArrayList<>(16);
				relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);
				
				LambdaUtils.run(()->{
					
					RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo=
							new RelationGraphNodeDataRowPojo();
					
					relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px 5px 0 5px").setPositionString("relative"));
					
					relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
					
					List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList=new ArrayList<>(2);
					relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

					LambdaUtils.run(()->{
						RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=new RelationGraphNodeDataCellPojo();
						
						relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
						
						// The cell's name, or a generic dimension member label when blank.
						String valueString=cellRelationGraphDataTrackingItemPojo.getNameString();
						if(StringUtils.isBlank(valueString)) {
							valueString=ResManager.loadKDString("维度成员", "RelationGraphPlugin_55", 
							"epm-eb-formplugin", new Object[0]);
						}
						
						relationGraphNodeDataCellPojo.setValueString(valueString);
					});
					
					
					
					LambdaUtils.run(()->{
						RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=new RelationGraphNodeDataCellPojo();
						
						relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
						
						// The count is pinned to the right edge of the relatively positioned
						// header row.
						relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("#b2b2b2").setPositionString("absolute").setRightString("0"));
						relationGraphNodeDataCellPojo.setValueString(ResManager.loadResFormat("共%1个数据", "RelationGraphPlugin_56", 
						"epm-eb-formplugin", new Object[] {cellPojoList.size()}));
					});
					
					
					
					LambdaUtils.run(()->{
						
						String rowValueString=relationGraphNodeDataRowPojo.
							getRelationGraphNodeDataCellPojoList().stream().map(item->item.getValueString()).collect(Collectors.joining());
						
						// Minimum width is the CSS length of both texts plus 20px, never under
						// 150px. Example: texts measuring 100 give 120, so 150px is used; 200
						// gives 220px.
						int lengthInt=RelationGraphUtils.getCssLength(rowValueString).intValue();
						lengthInt=lengthInt+20;
						
						if(lengthInt<150) {
							lengthInt=150;
						}
						
						relationGraphNodeDataRowPojo.getStylePojo().setMinWidthString(lengthInt+"px");						
						
					});
					
				});
				

				LambdaUtils.run(()->{
					
					RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo=
							new RelationGraphNodeDataRowPojo();
					
					relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
					relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px"));

					RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=
							new RelationGraphNodeDataCellPojo();
					
					relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setCursorString("pointer").setColorString("#5582F3"));
					
					relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("选择聚合的明细数据", "RelationGraphPlugin_57", 
					"epm-eb-formplugin", new Object[0]));
					
					List<MethodPojo> methodPojoList= new ArrayList<>(3);
					relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);

					relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name()));
					
					methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
					methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
					methodPojoList.add(new MethodPojo().setListenMethodNameString("click").setEventNameString(RelationGraphInteractionTypeEnum.RULE_SELECT_DIMENSION_COMBINATION.name()));
					
					relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(Lists.newArrayList(relationGraphNodeDataCellPojo));
					
				});
				
			});
			
			// The clicked cell now flows into the aggregate node.
			cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(relationGraphNodePojo.getIdString());
			
			// A NODE item for the aggregate node keeps the cell's maps and the detail cell list;
			// ruleSelectDimensionCombinationActionMethod and its callback find it by node ID.
			RelationGraphDataTrackingItemPojo newRelationGraphDataTrackingItemPojo=new RelationGraphDataTrackingItemPojo();
			
			relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().add(newRelationGraphDataTrackingItemPojo);
			
			newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap());
			newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap());
			newRelationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
			newRelationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
			
			newRelationGraphDataTrackingItemPojo.setCellPojoList(cellPojoList);
			
			// With exactly one detail cell there is nothing to pick, so its rule is found now,
			// cached under row key 0 and merged into the aggregate node.
			if(cellPojoList.size()==1) {
				
				// 若聚合的数据只有一条，则自动流转
				LambdaUtils.run(()->{
					
					ReportShowBizRuleBo rightReportShowBizRuleBo=
							ShowBizRuleUtils.getReportShowBizRuleBo(cellPojoList.get(0).getDimensionAndMemberStringMap(), 
									modelIdLong, getAnalysisContext(relationGraphPlugin.getView()));
					
					if(rightReportShowBizRuleBo==null) {
						relationGraphPlugin.getView().
						showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
						"epm-eb-formplugin", new Object[0]));
						return;
					}
					
					RelationGraphModelPojo itemRelationGraphModelPojo=
							getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, modelIdLong);
					
					Map<String,RelationGraphModelPojo> itemRelationGraphModelPojoMap=new LinkedHashMap<String,RelationGraphModelPojo>(16);
					// Key 0 is the first row index, the same key the callback computes for the
					// first selected row.
					itemRelationGraphModelPojoMap.put(ObjUtils.getString(0), itemRelationGraphModelPojo);
					
					newRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);
					
					RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo=
							JsonUtils.readValue(itemRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), 
							RelationGraphDataTrackingPojo.class);
					
					// 添加流向成员
					List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList=targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
					
					if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)) {
						return;
					}
					
					// 单元格（流出单元格）
					List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList=targetRelationGraphDataTrackingItemPojoList.
							stream().
							filter((item)->RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).
							collect(Collectors.toList());
					
					// Only the CELL items are added; the rule's NODE item is left out because its
					// rows are merged into the aggregate node.
					relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(cellRelationGraphDataTrackingItemPojoList);
					
					// 设置（左）单元格-流向（左）单元格的关系
					RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo=
							LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoList, (item)->{
								return BooleanUtils.isTrue(item.getLeftBoolean());
							});
					
					if(leftCellRelationGraphDataTrackingItemPojo!=null) {

						Set<String> laterNodeLeftCellIdStringSet=cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
						if(laterNodeLeftCellIdStringSet==null) {
							laterNodeLeftCellIdStringSet=new LinkedHashSet<String>(16);
							cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
						}
						
						laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
					}
					
					
					// 遮罩层图表添加
					LambdaUtils.run(()->{
						
						if(itemRelationGraphModelPojo.getRelationGraphShowBoxParent()==null) {
							return;
						}
						List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList=
								itemRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
						
						if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
							return;
						}
						
						relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
					});
					
					LambdaUtils.run(()->{
							List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList=
									relationGraphNodePojo.getRelationGraphNodeDataPojo().
									getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
							List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList=
							itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().
							getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
							
							// Appends the rule's rows after the aggregate node's header rows; the
							// first appended row gets a top border.
							relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
							
							RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo=targetRelationGraphNodeDataRowPojoList.get(0);
							StylePojo stylePojo=relationGraphNodeDataRowPojo.getStylePojo();
							if(stylePojo==null) {
								stylePojo=new StylePojo();
								relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
							}

							stylePojo.setBorderTopString("#b2b2b2 solid 1px");

							
							
					});
					
				});
				
			}

			
			
			
			// The aggregate node is added to the full graph with a link from the clicked node and
			// made visible.
			relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(relationGraphNodePojo);
			
			RelationGraphLinkPojo relationGraphLinkPojo=new RelationGraphLinkPojo();
			relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
			relationGraphLinkPojo.setToString(relationGraphNodePojo.getIdString());
			
			relationGraphModelPojo.getFullRelationGraphDataPojo().
			getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
			
			Set<String> currentNodeIdStringSet=relationGraphModelPojo.getRelationGraphDataPojo().
					getRelationGraphNodePojoList().stream().
					map(RelationGraphNodePojo::getIdString).
					collect(Collectors.toSet());
			
			currentNodeIdStringSet.add(relationGraphNodePojo.getIdString());
			
			relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(
					relationGraphModelPojo.getFullRelationGraphDataPojo(), 
					currentNodeIdStringSet));
		});
		
		// 更新背景颜色
		LambdaUtils.run(()->{
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			
			// Background pass: clears backgrounds on every visible node area and cell, then colors
			// the next node's data area and the clicked cell.
			String laterNodeIdString=cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();
			
			RelationGraphNodePojo nextRelationGraphNodePojo=null;
			RelationGraphNodeDataCellPojo  currentRelationGraphNodeDataCellPojo=null;
			
			List<RelationGraphNodePojo> relationGraphNodePojoList=relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();
			for(RelationGraphNodePojo relationGraphNodePojo:relationGraphNodePojoList) {
				
				RelationGraphNodeDataPojo relationGraphNodeDataPojo=relationGraphNodePojo.getRelationGraphNodeDataPojo();
				if(relationGraphNodeDataPojo==null) {
					continue;
				}
				RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo=relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo();
				
				if(relationGraphNodeDataAreaPojo==null) {
					continue;
				}
				
				// 寻找下一个节点
				if(StringUtils.isNotBlank(laterNodeIdString)) {
					if(laterNodeIdString.equals(relationGraphNodePojo.getIdString())) {
						nextRelationGraphNodePojo=relationGraphNodePojo;
					}
				}
				
				
				if(relationGraphNodeDataAreaPojo.getStylePojo()!=null) {
					relationGraphNodeDataAreaPojo.getStylePojo().setBackgroundColorString(null);
				}

				List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList=
						relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList();
				
				for(RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo:relationGraphNodeDataRowPojoList) {
					
					List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList=
							relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
					
					for(RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo:relationGraphNodeDataCellPojoList) {
						
						if(relationGraphActionPojo.getCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())) {
							currentRelationGraphNodeDataCellPojo=relationGraphNodeDataCellPojo;
						}
						
						if(relationGraphNodeDataCellPojo.getStylePojo()!=null) {
							relationGraphNodeDataCellPojo.getStylePojo().setBackgroundColorString(null);
						}

						// The not-update flag is cleared on every cell here and set again only on
						// the clicked cell.
						relationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(null);
					}
				}
				
			}
			
			RelationGraphNodePojo finalNextRelationGraphNodePojo=nextRelationGraphNodePojo;
			LambdaUtils.run(()->{
				
				if(finalNextRelationGraphNodePojo==null) {
					return;
				}
				
				RelationGraphNodeDataPojo relationGraphNodeDataPojo=finalNextRelationGraphNodePojo.getRelationGraphNodeDataPojo();
				if(relationGraphNodeDataPojo==null) {
					return;
				}
				RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo=relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo();
				if(relationGraphNodeDataAreaPojo==null) {
					return;
				}
				
				StylePojo stylePojo=relationGraphNodeDataAreaPojo.getStylePojo();
				if(stylePojo==null) {
					stylePojo=new StylePojo();
					relationGraphNodeDataAreaPojo.setStylePojo(stylePojo);
				}
				
				// Same light color as the clicked cell, so the cell and the node it flows into are
				// shown together.
				stylePojo.setBackgroundColorString("#E1E7EE");
				
				
			});
			
			
			RelationGraphNodeDataCellPojo finalCurrentRelationGraphNodeDataCellPojo=currentRelationGraphNodeDataCellPojo;
			LambdaUtils.run(()->{
				
				if(finalCurrentRelationGraphNodeDataCellPojo==null) {
					return;
				}
				
				StylePojo stylePojo=finalCurrentRelationGraphNodeDataCellPojo.getStylePojo();
				if(stylePojo==null) {
					stylePojo=new StylePojo();
					finalCurrentRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
				}

				stylePojo.setBackgroundColorString("#E1E7EE");
				finalCurrentRelationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(true);
				
				
			});

		});
		
		// Saves the tracking state before redrawing, so the next event sees the new links and
		// cached panels.
		customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), 
				JsonUtils.getJsonString(relationGraphDataTrackingPojo));
		
		CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
		
		// 重新检查和组织
		RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

		// Same three scripts as the callback: clear boxes, replace the model, redraw.
		List<String> evalStringList=new ArrayList<String>(3);
		evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
		evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
		evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
		
		EventPojo eventPojo=new EventPojo();
		
		eventPojo.setPreventDefaultBoolean(true);
		
		eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(evalStringList));
		
		// Unlike the callback, the triggering event's name is passed along.
		RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(), "eval", EventUtils.getEventEvalString(eventPojo), null);
		
		
	}

		/**
	 * 数据追溯-点击跳转到报表编码事件
	 *
	 */
	public static void dataTrackingJumpToReportNumberActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {

		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		// The dimension map is optional: a missing entry or a blank decoded text gives null, as
		// for links built without a map.
		HashMap<String, String> dimensionAndMemberNumberMap = LambdaUtils.get(() -> {
			JsonNode dimensionAndMemberNumberMapJsonNode = jsonNode.get("dimensionAndMemberNumberMap");
			if (dimensionAndMemberNumberMapJsonNode == null) {
				return null;
			}
			String base64unEncodeString = StrUtils.getBase64unEncodeString(dimensionAndMemberNumberMapJsonNode.asText());
			if (StringUtils.isBlank(base64unEncodeString)) {
				return null;
			}
			return JsonUtils.readValue(base64unEncodeString, new TypeReference<HashMap<String, String>>() {});
		});
		
		// The process is required and arrives as Base64 JSON built by the report or task element
		// builders.
		String base64ReportProcessPojoJsonString = jsonNode.get(FrontUtils.getNameString(ReportProcessPojo.class)).asText();
		String reportProcessPojoJsonString = StrUtils.getBase64unEncodeString(base64ReportProcessPojoJsonString);
		ReportProcessPojo reportProcessPojo = JsonUtils.readValue(reportProcessPojoJsonString, ReportProcessPojo.class);
		
		// Opens the report for that process, passing the dimension map when there is one.
		ReportOpenUtil.openReoprt(relationGraphPlugin.getView(), reportProcessPojo, dimensionAndMemberNumberMap);
		
	}
	
		/**
	 * 规则-选择维度组合事件
	 *
	 */
	public static void ruleSelectDimensionCombinationActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {

		// Opens a dialog listing the detail cells of an aggregate node so the user can pick one;
		// the selection comes back in ruleSelectDimensionCombinationCallback.
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
		
		RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
		
		Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {});
		
		RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
		
		// The aggregate node's NODE item, created in clickCellActionMethod, holds the detail
		// cells.
		RelationGraphDataTrackingItemPojo nodeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
			return RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getCurrentNodeIdString());
		});
		
		if (nodeRelationGraphDataTrackingItemPojo == null) {
			return;
		}
		
		List<CellPojo> cellPojoList = nodeRelationGraphDataTrackingItemPojo.getCellPojoList();
		if (CollectionUtils.isEmpty(cellPojoList)) {
			return;
		}
		
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(relationGraphDataTrackingPojo.getModelIdLong());
		
		// 动态实体需要显示的列的键值对
		Map<String, String> headerMap = new LinkedHashMap<>(16);
		// Columns: value first, then the dimensions chosen below, in insertion order.
		headerMap.put("value", ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin"));
		
		// 节点，维度成员
		LambdaUtils.run(() -> {
			Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
			Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
			if (MapUtils.isEmpty(dimensionAndMemberNumberMap) && MapUtils.isEmpty(dimensionAndMemberNumberSetMap)) {
				return;
			}
			// 取得模型id
			Long busModelId = OlapUtils.getBusModelByDataSet(relationGraphDataTrackingPojo.getModelIdLong(), dimensionAndMemberNumberMap, nodeRelationGraphDataTrackingItemPojo.getDataSetId());
			dimensionAndMemberNumberMap.forEach((dimensionNumberString, memberNumberString) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null) {
					return;
				}
				// Dimensions whose chosen member is not a leaf become columns.
				Member member = IDUtils.isNotEmptyLong(busModelId) ? modelCacheHelper.getMemberByAnyView(busModelId, dimensionNumberString, memberNumberString) : modelCacheHelper.getMemberByAnyView(dimensionNumberString, memberNumberString);
				// 非明细成员就需要显示
				if (member != null && member.isLeaf() == false) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
			dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null || headerMap.containsKey(dimension.getNumber()) || CollectionUtils.isEmpty(memberNumberStringSet)) {
					return;
				}
				if (memberNumberStringSet.size() > 1) {
					// Dimensions with more than one selected member also become columns.
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
		});
		// 节点，维度成员，多选
		LambdaUtils.run(() -> {
			Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
			if (MapUtils.isEmpty(dimensionAndMemberNumberSetMap)) {
				return;
			}
			dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null || headerMap.containsKey(dimension.getNumber()) || CollectionUtils.isEmpty(memberNumberStringSet)) {
					return;
				}
				if (memberNumberStringSet.size() > 1) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
		});
		// 只有值列时，显示所有能取到成员的维度
		LambdaUtils.run(() -> {
			// If no dimension qualified, every dimension whose member resolves is shown.
			if (headerMap.size() > 1) {
				return;
			}
			Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
			if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
				return;
			}
			// 取得模型id
			Long busModelId = OlapUtils.getBusModelByDataSet(relationGraphDataTrackingPojo.getModelIdLong(), dimensionAndMemberNumberMap, nodeRelationGraphDataTrackingItemPojo.getDataSetId());
			dimensionAndMemberNumberMap.forEach((dimensionNumberString, memberNumberString) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null) {
					return;
				}
				Member member = IDUtils.isNotEmptyLong(busModelId) ? modelCacheHelper.getMemberByAnyView(busModelId, dimensionNumberString, memberNumberString) : modelCacheHelper.getMemberByAnyView(dimensionNumberString, memberNumberString);
				if (member != null) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
		});
		
		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		
		// The title uses the name of the cell that flows into this node.
		RelationGraphDataTrackingItemPojo previousRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
			return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getLaterNodeIdString());
		});
		
		List<String> stringList = new ArrayList<>(2);
		stringList.add(previousRelationGraphDataTrackingItemPojo.getNameString());
		stringList.add(ResManager.loadKDString("明细数据", "RelationGraphPlugin_72", "epm-eb-formplugin"));
		
		dynamicEntryEntityPojo.setPageTitleString(String.join("-", stringList));
		dynamicEntryEntityPojo.setHeaderMap(headerMap);
		
		List<Map<String, String>> rowMapList = new ArrayList<>(cellPojoList.size());
		dynamicEntryEntityPojo.setRowMapList(rowMapList);
		
		// 循环单元格
		for (CellPojo cellPojo : cellPojoList) {
			
			Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();
			
			Map<String, String> rowMap = Maps.newLinkedHashMapWithExpectedSize(dimensionAndMemberStringMap.size());
			// Row order is the cell list order, which the callback relies on when mapping selected
			// row indexes back.
			rowMap.put("value", cellPojo.getValueString());
			
			rowMapList.add(rowMap);
			
			// 取得模型id
			Long busModelId = OlapUtils.getBusModelByDataSet(relationGraphDataTrackingPojo.getModelIdLong(), dimensionAndMemberStringMap, nodeRelationGraphDataTrackingItemPojo.getDataSetId());
			
			// Only header dimensions get a member name in the row.
			dimensionAndMemberStringMap.forEach((keyString, valueString) -> {
				if (MapUtils.isEmpty(headerMap) || !headerMap.containsKey(keyString)) {
					return;
				}
				Member member = IDUtils.isNotEmptyLong(busModelId) ? modelCacheHelper.getMemberByAnyView(busModelId, keyString, valueString) : modelCacheHelper.getMemberByAnyView(keyString, valueString);
				if (member == null) {
					return;
				}
				rowMap.put(keyString, member.getName());
			});
		}
		
		// The action is passed to the dialog and handed back to the callback, which uses its node
		// ID.
		dynamicEntryEntityPojo.setParamMap(MapPlusUtils.getStringMap(RelationGraphActionPojo.class.getName(), JsonUtils.getJsonString(relationGraphActionPojo)));
		
		// The current model is cached because the callback has no event payload to read it from.
		CacheUtils.put(relationGraphPlugin.getPageCache(), RelationGraphModelPojo.class.getName(), relationGraphModelPojo);
		
		// Closing with btnok triggers the callback on the plugin.
		DynamicEntryEntityUtils.openDynamicEntryEntity(relationGraphPlugin.getView(), dynamicEntryEntityPojo, new CloseCallBack(relationGraphPlugin, "btnok"));
		
	}
	
		/**
	 * 匹配报表
	 *
	 */
	public static void matchReportActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
		
		// Runs report matching for one cell on demand, from the button built by
		// getNeedMatchInfoHtmlString.
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
		
		// The button's payload is the tracking item as Base64 JSON; only its cell ID is used to
		// find the cached item, whose stored data then drives the match.
		String relationGraphDataTrackingItemPojoJsonString = StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(RelationGraphDataTrackingItemPojo.class)).asText());
		RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = JsonUtils.readValue(relationGraphDataTrackingItemPojoJsonString, RelationGraphDataTrackingItemPojo.class);
		
		Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {});
		RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
		
		RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
			return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && item.getCurrentCellIdString().equals(relationGraphDataTrackingItemPojo.getCurrentCellIdString());
		});
		
		// 从缓存中取出ReportOrTaskPojo
		ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
			if (MapUtils.isEmpty(customParamMap)) {
				return null;
			}
			String reportOrTaskPojoJsonString = customParamMap.get(ReportOrTaskPojo.class.getName());
			if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
				return null;
			}
			return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
		});
		
		// Replaces the cell's cached panel with the full one including matched processes, so later
		// clicks show it.
		String infoHtmlString = getInfoHtmlString(relationGraphPlugin.getView().getPageId(), relationGraphDataTrackingPojo.getModelIdLong(), cellRelationGraphDataTrackingItemPojo, reportOrTaskPojo);
		// 设置单元格的HTML
		cellRelationGraphDataTrackingItemPojo.setInfoHtmlString(infoHtmlString);
		RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, cellRelationGraphDataTrackingItemPojo.getInfoHtmlString());
		
		customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
		CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
		
		// Redraws with the same three scripts as the other handlers after saving the tracking
		// state.
		RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
		
		List<String> evalStringList = new ArrayList<>(3);
		evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
		evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
		evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
		
		EventPojo eventPojo = new EventPojo();
		eventPojo.setPreventDefaultBoolean(true);
		eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(evalStringList));
		
		RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(), "eval", EventUtils.getEventEvalString(eventPojo), null);
		
	}
}

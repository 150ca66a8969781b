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

/**
 * Static helpers that build relation graph models for business rules and rule execution logs, and
 * that apply front-end graph interactions to the model sent back by the control.
 */
public class RelationGraphService {

    private static final Log log = LogFactory.getLog(RelationGraphService.class);
    public static final String CUSTOM_PARAM_MAP = "CUSTOM_PARAM_MAP";
    public static final String REPORT_NUMBER = "REPORT_NUMBER";
    public static final String TASK_NUMBER = "TASK_NUMBER";
    public static final String ANALYSIS_CONTEXT = "ANALYSIS_CONTEXT";

    public static final Set<String> NEED_HANDLE_MEMBER_FUNC_SET = Sets.newHashSet(
            RuleFunctionEnum.YearValue.getName(),
            RuleFunctionEnum.RecognitionP.getName(),
            RuleFunctionEnum.RecognitionSP.getName(),
            RuleFunctionEnum.RecognitionPC.getName()
    );

    /**
     * 根据规则id展示对应的关系图
     *
     * @param formView
     * @param ruleIdLong
     */
    public static void openRelationGraphByRuleIdLong(IFormView formView, Long ruleIdLong) {
        RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleIdLong(ruleIdLong);
        if (relationGraphModelPojo == null) {
            return;
        }
        // The context menu is switched off for this view even though a show box configuration is
        // attached.
        relationGraphModelPojo.setDisableContextmenuBoolean(true);


        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

    public static RelationGraphModelPojo getRelationGraphModelPojoByRuleIdLong(Long ruleIdLong) {
        Map<Long, RuleDto> ruleDtoMap = getRuleDtoMap(ruleIdLong);
        if (MapUtils.isEmpty(ruleDtoMap)) {
            return null;
        }

        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
        // This id uses the same string form as the node ids built below, so the front end can
        // locate the focus node. actionMethod also compares clicks against it.
        relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(ruleIdLong));

        // 业务模型对应的规则关系图
        Graph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleDtoMap.get(ruleIdLong).getBizCtrlRangeId());
        // 指定规则相关的子图
        graph = getInducedSubgraph(graph, Collections.singleton(ruleIdLong));
        relationGraphModelPojo.setRelationGraphDataPojo(getRelationGraphDataPojo(graph));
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
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();

        // Node ids are stringified rule ids, and the label is the rule number.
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

    /**
     * This throws when the rule is missing or its status is false. A null status passes, because
     * isFalse is true only for Boolean.FALSE. The map holds every rule of the rule's control
     * range, keyed by id. toMap throws on duplicate ids.
     */
    public static Map<Long, RuleDto> getRuleDtoMap(Long ruleIdLong) {
        List<RuleDto> targetRuleDtoList = RuleService.getInstance().listRule(new QFilter("id", "=", ruleIdLong), true, null);
        if (CollectionUtils.isEmpty(targetRuleDtoList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。", "RelationGraphPlugin_7", "epm-eb-formplugin"));
        }
        RuleDto targetRuleDto = targetRuleDtoList.get(0);
        if (BooleanUtils.isFalse(targetRuleDto.getStatus())) {
            throw new KDBizException(ResManager.loadKDString("业务规则已禁用。", "RelationGraphPlugin_8", "epm-eb-formplugin"));
        }
        return RuleService.getInstance().listRule(targetRuleDto.getBizCtrlRangeId(), true, null).stream()
                .collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
    }

    /**
     * 交互配置对象
     *
     * @return
     */
    public static RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        // There is one context-menu box with a single "jump to business rule" entry, which is not
        // preselected.
        RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
        relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.CONTEXTMENU.name());

        ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
        contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name());
        contextmenuItemComponent.setValueString(ResManager.loadKDString("跳转前往业务规则",
                "RelationGraphPlugin_16", "epm-eb-formplugin"));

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
        // Each edge becomes a link from its source node id to its target node id.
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
        // Reversing every edge lets reachableNodes walk predecessors instead of successors.
        // Selected ids absent from the graph are ignored, and an empty selection yields an empty
        // subgraph.
        Graph<GraphNode> transposeGraph = Graphs.transpose(graph);
        // 选中的节点
        Map<Long, GraphNode> graphNodeMap = graph.nodes().stream()
                .filter(item -> selectedRuleIdLongSet.contains(item.getNodeId()))
                .collect(Collectors.toMap(GraphNode::getNodeId, item -> item));
        // 所有前驱后继的节点
        Map<Long, GraphNode> reachableGraphNodeMap = new HashMap<>(graphNodeMap);

        // reachableNodes includes the start node itself. Keying by node id merges nodes reached
        // both ways. Example: with edges A→B→C, D→B and B→E, selecting C keeps C, B, A and D. E is
        // dropped, because it is neither an ancestor nor a descendant of C.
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

        // Guava returns a new mutable copy that keeps every edge whose two ends were both kept.
        return Graphs.inducedSubgraph(graph, reachableGraphNodeMap.values());
    }

    /**
     * 根据规则执行实例ID展示对应的关系图日志对象
     *
     * @param formView
     * @param ruleInstanceIdLong
     */
    public static void openRelationGraphByRuleInstanceIdLong(IFormView formView, Long ruleInstanceIdLong) {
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
        // The stored graph log of the execution instance is read. A missing row or a blank log
        // throws. The returned model carries only the graph data, with no focus node or menu
        // configuration.
        QFilter[] ebDimensionviewFilterArray = new QFilter("id", "=", ruleInstanceIdLong).toArray();
        DynamicObjectCollection ebRuleInstanceList = LogBillUtils.query("eb_rule_instance_log", "exegraph", ebDimensionviewFilterArray);
        if (CollectionUtils.isEmpty(ebRuleInstanceList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定规则执行实例。", "RelationGraphPlugin_9", "epm-eb-formplugin"));
        }
        // 获取执行规则实例 存储的子图结构信息 为了展示
        String fexegraphString = ((DynamicObject) ebRuleInstanceList.get(0)).getString("exegraph");
        if (StringUtils.isBlank(fexegraphString)) {
            throw new KDBizException(ResManager.loadKDString("规则执行实例对应的关系图日志为空。", "RelationGraphPlugin_10", "epm-eb-formplugin"));
        }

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
        QFilter[] filterArray = new QFilter("id", "=", ruleInstanceDetailIdLong).toArray();
        // A missing detail record shows a tip and returns, unlike a missing instance, which
        // throws.
        DynamicObjectCollection ebRuleInstanceDetailList = LogBillUtils.query("eb_rule_inst_detail_log", "logid", filterArray);
        if (CollectionUtils.isEmpty(ebRuleInstanceDetailList)) {
            formView.showTipNotification(ResManager.loadKDString("未找到指定规则执行实例详情。", "RelationGraphPlugin_11", "epm-eb-formplugin"));
            return;
        }

        // The detail row points to its instance through logid. Only this entry point adds the
        // context menu configuration.
        RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleInstanceIdLong(((DynamicObject) ebRuleInstanceDetailList.get(0)).getLong("logid"));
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
        // The model is read from the event JSON under the key that FrontUtils derives from the
        // model class.
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());

        // 模型参数对象
        JsonNode relationGraphModelPojoJsonNode = jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class));
        RelationGraphModelPojo relationGraphModelPojo = (RelationGraphModelPojo) JsonUtils.readValue(relationGraphModelPojoJsonNode, RelationGraphModelPojo.class);

        RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
        MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getRelationGraphDataPojo());
        // 当前节点ID 去重/排序
        Set<String> currentNodeIdStringSet = new TreeSet<>(currentGraph.nodes());

        // On the first interaction the shown data becomes the full graph. Later collapses and
        // expansions restore nodes from it, so it must be set before the switch reads it.
        if (relationGraphModelPojo.getFullRelationGraphDataPojo() == null) {
            relationGraphModelPojo.setFullRelationGraphDataPojo(relationGraphModelPojo.getRelationGraphDataPojo());
        }
        // 完整节点关系图
        RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo();

        switch (relationGraphInteractionTypeEnum) {
            case NODE_PREVIOUS_EXPANDE:
                LambdaUtils.run(() -> {
                    MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
                    // 完整图 指定节点前驱
                    Set<String> fullGraphPreviousGraphNodeIdStringSet = fullGraph.predecessors(relationGraphActionPojo.getIdString());
                    // 当前图 指定节点前驱
                    Set<String> currentGraphPreviousGraphNodeIdStringSet = currentGraph.predecessors(relationGraphActionPojo.getIdString());


                    // This is a toggle compared by count only. If the current graph already shows
                    // as many direct predecessors as the full graph, they are collapsed. Otherwise
                    // the direct predecessors from the full graph are added back. Guava's
                    // predecessors throws IllegalArgumentException if the clicked id is not a node
                    // of that graph.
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

                    // This is the same toggle as the predecessor case, applied to successors.
                    if (fullGraphLaterGraphNodeIdStringSet.size() == currentGraphLaterGraphNodeIdStringSet.size()) {
                        Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
                        currentNodeIdStringSet.removeAll(laterGraphNodeIdStringSet);
                    } else {
                        currentNodeIdStringSet.addAll(fullGraphLaterGraphNodeIdStringSet);
                    }
                });
                break;
            case NODE_REMOVE_CURRENT:
                // The node is only hidden. It stays in the full graph, so a later expand can bring
                // it back.
                currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
                break;
            case NODE_DELETE_CURRENT_NODE:
                // The node is also removed from the full graph, so no later expand can restore it.
                currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
                RelationGraphUtils.removeNodeIdString(fullRelationGraphDataPojo, relationGraphActionPojo.getIdString());
                break;
            case NODE_HIDE_NO_RELATED_NODES:
                LambdaUtils.run(() -> {
                    // Relatives are taken from the current graph, so nodes already hidden stay
                    // hidden.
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
                    // Relatives are taken from the full graph, so hidden ancestors and descendants
                    // reappear.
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

        // For example, removing the only node left in the view empties the set. The request is
        // then rejected before any data is rebuilt.
        if (CollectionUtils.isEmpty(currentNodeIdStringSet)) {
            throw new KDBizException(ResManager.loadKDString("该关系图节点不允许删除。", "RelationGraphPlugin_6", "epm-eb-formplugin"));
        }

        // The shown data is rebuilt from the full graph, restricted to the kept ids.
        RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, currentNodeIdStringSet);
        // 当前选中节点高亮
        relationGraphDataPojo.getRelationGraphNodePojoList().forEach(item -> {
            // 点击起始节点或默认根节点时不处理
            if (StringUtils.equalsAny(relationGraphActionPojo.getIdString(), relationGraphModelPojo.getFocusNodeIdString(), "DEFAULT_ROOT_NODE_ID_STRING")) {
                return;
            }

            if (relationGraphActionPojo.getIdString().equals(item.getIdString())) {
                // 高亮
                item.setColorString("teal");
            } else {
                item.setColorString(null);
            }
        });

        // 更新当前展示的子图
        RelationGraphDataPojo originRelationGraphDataPojo = relationGraphModelPojo.getRelationGraphDataPojo();
        relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);

        // Without a control the model is updated in memory only. Nothing is laid out or sent to
        // the front end.
        if (customControl != null) {
            // 重新修改位置排序
            RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
            // 处理上一个关系图
            Map<String, RelationGraphNodePojo> originRelationGraphNodePojoMap = originRelationGraphDataPojo.getRelationGraphNodePojoList().stream()
                    .collect(Collectors.toMap(item -> item.getIdString(), item -> item));
            // 当前展示的节点是上一个图的子集
            if (originRelationGraphNodePojoMap.keySet().containsAll(currentNodeIdStringSet)) {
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

}

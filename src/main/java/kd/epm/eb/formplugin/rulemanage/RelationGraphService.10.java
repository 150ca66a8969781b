package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RelationGraphService {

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
        // True when the page has no entity members (the name reads the other way); in that case
        // the entity dimension is dropped at the end of this method.
        boolean entInPage = CollectionUtils.isEmpty(pageEntityMemSet);
        // 后台筛选出来的成员
        Map<String, Set<String>> viewMember = templateMemberModel.getViewMember();

        // View members go in first and page members second, so for a dimension present in both,
        // the page selection wins.
        Map<String, Set<String>> baseMemberMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(viewMember)) {
            baseMemberMap.putAll(viewMember);
        }
        if (MapUtils.isNotEmpty(pageMember)) {
            baseMemberMap.putAll(pageMember);
        }
        // 表内所有维度
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            String dimNum = entry.getKey();
            // Only dimensions not yet present get an empty set; existing member sets are left
            // unchanged.
            baseMemberMap.computeIfAbsent(dimNum, k -> Collections.emptySet());
        }
        // 页面无实体维成员时，移除实体维度
        if (entInPage) {
            // This runs after the fill-in loop, so the entity dimension is dropped even when the
            // table itself lists it.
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
        // Copies only the outer map so the base map stays unchanged. Row and column members then
        // replace whole dimensions, and the member sets themselves are shared.
        Map<String, Set<String>> templateMemberMap = new HashMap<>(baseTemplateMemberMap);
        if (MapUtils.isNotEmpty(rowColMember)) {
            templateMemberMap.putAll(rowColMember);
        }
        return templateMemberMap;
    }

    /**
     * Only the entity dimension is passed as a system variable. Its view id is always passed, even
     * when no entity member number is known.
     */
    private static TemplateMemberModel getTemplateMemberModel(Long modelIdLong, MemberPropCache memberPropCache, ReportProcessPojo reportProcessPojo, Long templateIdLong) {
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

    /**
     * Runs after the user picks rows in the dimension-combination list of a node. It appends the
     * right-hand rule graph's first node to that node, merges tracking items and show boxes,
     * redraws, and writes the tracking data back to the page cache.
     */
    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        // 开始解析数据
        Map<String, String> paramMap = dynamicEntryEntityPojo.getParamMap();
        RelationGraphActionPojo relationGraphActionPojo = JsonUtils.readValue(paramMap.get(RelationGraphActionPojo.class.getName()), RelationGraphActionPojo.class);
        Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {
        });
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
        // 获取原始下发节点
        RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString())
                && relationGraphActionPojo.getIdString().equals(item.getCurrentNodeIdString())
        );
        // Nothing happens when no NODE tracking item belongs to the clicked node.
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
        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
            return;
        }
        // Selected indexes refer to positions in the node's cell list; an index outside that list
        // throws.
        List<CellPojo> selectCellPojoList = outputSelectRowIndexIntegerList.stream().map(cellPojoList::get).collect(Collectors.toList());

        // 获取右侧节点的图，先从缓存找，缓存没有，再从服务端找
        RelationGraphModelPojo itemRelationGraphModelPojo = LambdaUtils.get(() -> {
            // 缓存优先取
            Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap = cellRelationGraphDataTrackingItemPojo.getItemRelationGraphModelPojoMap();
            if (itemRelationGraphModelPojoMap == null) {
                itemRelationGraphModelPojoMap = new LinkedHashMap<>(16);
                cellRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);
            }
            // The cache key and the server lookup both use only the first selected row.
            String indexString = ObjUtils.getString(outputSelectRowIndexIntegerList.get(0));
            // Uses containsKey rather than a null check, so a row already found to have no rule is
            // not looked up again.
            if (itemRelationGraphModelPojoMap.containsKey(indexString)) {
                return itemRelationGraphModelPojoMap.get(indexString);
            }
            // 缓存没取到，从服务端找
            ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(
                    selectCellPojoList.get(0).getDimensionAndMemberStringMap(),
                    relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView())
            );
            if (rightReportShowBizRuleBo == null) {
                // Storing null records that this row has no matching rule.
                itemRelationGraphModelPojoMap.put(indexString, null);
                return null;
            }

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
        // The left node keeps two header rows, and dispatched rows start at index 2. If the first
        // dispatched cell has the same id as the first cell of the right graph, the same graph was
        // already added, and nothing is redrawn.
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
                // Only CELL items are carried over. Collecting into a Set removes items that are
                // equal and does not keep list order.
                Set<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoSet = targetRelationGraphDataTrackingItemPojoList.stream().filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).collect(Collectors.toSet());
                relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(cellRelationGraphDataTrackingItemPojoSet);

                // 定位到左侧cell，记入前一节点的路由
                RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoSet, item -> BooleanUtils.isTrue(item.getLeftBoolean()));
                if (leftCellRelationGraphDataTrackingItemPojo == null) {
                    return;
                }

                // Finds the tracking item of the node that leads into the current node. The right
                // graph's left cell id is recorded there so the route continues through it.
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
                if (itemRelationGraphModelPojo.getRelationGraphShowBoxParent() == null) {
                    return;
                }
                List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = itemRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
                if (CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
                    return;
                }
                // Assumes the current graph already has a show box parent.
                relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
            });
            // $END 加入右侧图的展示框面板

            // $START 防止下发重复点，先假设头两个框不可能重复
            // $START 加入当前节点后续的右侧第一个点
            LambdaUtils.run(() -> {
                // 左侧节点原有的两个头框
                List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                // subList is a view and needs at least two rows. The addAll below inserts at index
                // 2 of the backing list, and the node is then given the view, which holds the two
                // header rows followed by the right-hand rows.
                relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList.subList(0, 2);

                // 右侧第一个节点的所有头框+数据
                List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList = itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                // 合并
                relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
                // 更新左侧原始节点头框
                relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

                // 设置上边框样式
                RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = targetRelationGraphNodeDataRowPojoList.get(0);
                // The first right-hand row gets a top border to separate it from the header rows
                // above.
                StylePojo stylePojo = relationGraphNodeDataRowPojo.getStylePojo();
                if (stylePojo == null) {
                    stylePojo = new StylePojo();
                    relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                }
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
        // Runs after the node set changes, so the reorganized model matches the reduced node list.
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

}

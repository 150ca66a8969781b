/*
 * Answers a drill request on one dimension of a data-trace cell with a single tree node for the
 * current member, with its direct children attached as inline children. doHandle resolves the
 * current member and its child list and, for the Account dimension in a dataset other than
 * baseInfo's, drops children tied to another dataset. queryOlapData then fetches values for the
 * current member and all children in one batch, and filterByOlapData keeps only children that have
 * a value. The kept children are cut to the member limit count, and buildCurrentNode and the
 * buildTreeNode overloads turn them into TreeNodes, resolving value type and metric data type from
 * member info narrowed to the dataset's dimensions. buildResp wraps the single node with the
 * dimension name, indicator title and total value.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.DrillReq;
import kd.epm.eb.formplugin.datatrace.dto.response.DrillResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.TreeNode;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceCellHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceValueTypeHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;
import kd.epm.eb.formplugin.limit.MemberLimitUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Handles a DrillReq and returns one tree node for the drilled dimension in a DrillResp.
 */
public class DrillHandler extends AbstractBizEvtHandler<DrillReq, DrillResp> {

    @Override
    protected BizEvtResp<DrillResp> doHandle(BizEvtContext ctx, DrillReq req) {
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        DataTraceCurrentState currentState = ctx.scope().getBean("datatrace.currentState", DataTraceCurrentState.class);
        Long modelId = baseInfo.getModelId();
        // baseInfo's dataset is used only to detect that the request targets a different dataset;
        // every query below uses effectiveDatasetId.
        Long datasetId = baseInfo.getDatasetId();
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());
        String dimNum = req.getDimNum();
        Map<String, String> memInfoMap = req.getMemInfo();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long effectiveDatasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());
        Dimension dimension = modelCache.getDimension(dimNum);
        // Both lookups return null when the request carries no member info or no view for this
        // dimension.
        String currentMemNum = memInfoMap != null ? memInfoMap.get(dimNum) : null;
        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
        Member currentMember = modelCache.getMember(dimNum, viewId, currentMemNum);
        List<Member> allChildren = modelCache.getMemberSort(dimNum, viewId, currentMemNum, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        // Applies only when the request's dataset differs from baseInfo's and the drilled
        // dimension is Account; a child with a null dataset id is kept, while a child bound to
        // another dataset is dropped.
        if (!effectiveDatasetId.equals(datasetId) && SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            List<Member> filtered = new ArrayList<>();
            for (Member child : allChildren) {
                if (null != child.getDatasetId() && !child.getDatasetId().equals(effectiveDatasetId)) {
                    continue;
                }
                filtered.add(child);
            }
            allChildren = filtered;
        }
        // Values are queried for the full child list before paging, so children without data are
        // removed before the page limit is applied.
        Map<String, Object> olapData = queryOlapData(dimNum, memInfoMap, currentMemNum, allChildren, modelId, effectiveDatasetId, viewMap, currentState, baseInfo.getUnitSetting());
        List<Member> validChildren = filterByOlapData(allChildren, dimNum, memInfoMap, olapData);
        // For example, with a limit of 100 and 150 children that have data, the first 100 go
        // inline and hasMore is true; subList is a view over validChildren.
        int pageSize = MemberLimitUtils.getLimitCountInteger();
        boolean hasMore = validChildren.size() > pageSize;
        List<Member> inlinePage = hasMore ? validChildren.subList(0, pageSize) : validChildren;
        TreeNode currentNode = buildCurrentNode(currentMember, memInfoMap, currentMemNum, dimNum,
                inlinePage, hasMore, modelId, effectiveDatasetId, viewMap, modelCache, olapData);
        List<TreeNode> nodes = new ArrayList<>(1);
        nodes.add(currentNode);
        // The response always carries exactly one node, the current member.
        return BizEvtResp.success(ctx.cmd(), buildResp(dimNum, dimension, memInfoMap, viewMap, modelCache, nodes, effectiveDatasetId));
    }

    /**
     * Keeps a child only if olapData has a non-null value under the key built from the cell's
     * member info with this dimension set to the child's number. When memInfoMap is empty,
     * queryOlapData returns an empty map, so every child is dropped.
     */
    private List<Member> filterByOlapData(List<Member> children, String dimNum, Map<String, String> memInfoMap, Map<String, Object> olapData) {
        if (CollectionUtils.isEmpty(children)) {
            return new ArrayList<>(0);
        }
        List<Member> result = new ArrayList<>(children.size());
        for (Member child : children) {
            // The key is built from a copy so the shared memInfoMap keeps the current member for
            // the next child.
            Map<String, String> childMemInfo = new HashMap<>(memInfoMap);
            childMemInfo.put(dimNum, child.getNumber());
            String dimKey = DataTraceCellHelper.buildDimKey(childMemInfo);
            if (olapData.get(dimKey) != null) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Despite its name, inlinePage receives the whole filtered child list here, not the page.
     */
    private Map<String, Object> queryOlapData(String dimNum, Map<String, String> memInfoMap,
                                              String currentMemNum, List<Member> inlinePage,
                                              Long modelId, Long datasetId, Map<String, Long> viewMap,
                                              DataTraceCurrentState currentState, JSONObject unitSetting) {
        // With no member info there is nothing to query; the result is an empty map, so the
        // current node's value is null and no child survives.
        if (memInfoMap == null || memInfoMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // Sized for the children plus the current member; duplicate numbers collapse in the set.
        Set<String> allMemNums = new HashSet<>(inlinePage.size() + 1);
        allMemNums.add(currentMemNum);
        for (Member m : inlinePage) {
            allMemNums.add(m.getNumber());
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Set<String> datasetDimNums = new HashSet<>(dimensionList.size());
        for (Dimension dim : dimensionList) {
            datasetDimNums.add(dim.getNumber());
        }
        // Dimensions outside the dataset are skipped; the drilled dimension gets the current
        // member and all children, and every other dimension gets only its single member.
        Map<String, Set<String>> batchInfo = new HashMap<>(memInfoMap.size());
        for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
            String entryDimNum = entry.getKey();
            if (!datasetDimNums.contains(entryDimNum)) {
                continue;
            }
            if (dimNum.equals(entryDimNum)) {
                batchInfo.put(entryDimNum, allMemNums);
            } else {
                Set<String> singleSet = new HashSet<>(1);
                singleSet.add(entry.getValue());
                batchInfo.put(entryDimNum, singleSet);
            }
        }
        return DataTraceCellHelper.queryValueBatch(modelId, datasetId, viewMap, batchInfo, currentState.getDataUnit(), unitSetting);
    }

    /**
     * Builds the current member's node, with its value read under the unchanged member info, and
     * attaches one node per child on the page. The rule list is loaded once and shared by all
     * these nodes, rather than reloaded per node as the list-less overloads do.
     */
    private TreeNode buildCurrentNode(Member currentMember, Map<String, String> memInfoMap,
                                      String currentMemNum, String dimNum, List<Member> inlinePage,
                                      boolean hasMore, Long modelId, Long datasetId,
                                      Map<String, Long> viewMap, IModelCacheHelper modelCache,
                                      Map<String, Object> olapData) {
        List<RuleDto> ruleDtoList = DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache);
        String currentDimKey = DataTraceCellHelper.buildDimKey(memInfoMap);
        Object value = olapData.get(currentDimKey);
        // This overload marks the node as a total and sets no parent member.
        TreeNode currentNode = buildTreeNode(currentMember, memInfoMap, modelId, datasetId, viewMap, modelCache, value, ruleDtoList);
        if (!inlinePage.isEmpty()) {
            List<TreeNode> inlineNodes = new ArrayList<>(inlinePage.size());
            for (Member child : inlinePage) {
                Map<String, String> childMemInfo = new HashMap<>(memInfoMap);
                childMemInfo.put(dimNum, child.getNumber());
                // Child nodes are not totals and record the current member's number as their
                // parent.
                TreeNode childNode = buildTreeNode(child, childMemInfo, modelId, datasetId,
                        viewMap, modelCache, olapData, false, currentMemNum, ruleDtoList);
                inlineNodes.add(childNode);
            }
            // Inline children and the has-more flag are set only when at least one child survived
            // filtering.
            currentNode.setInlineChildren(inlineNodes);
            currentNode.setInlineChildrenHasMore(hasMore);
        }
        return currentNode;
    }

    /**
     * Total value and metric data type come from the first node, which is the current member.
     * Top-level hasMore is false and total is the node count, 1, because child paging is reported
     * through inlineChildrenHasMore.
     */
    private DrillResp buildResp(String dimNum, Dimension dimension, Map<String, String> memInfoMap, Map<String, Long> viewMap, IModelCacheHelper modelCache, List<TreeNode> nodes, Long datasetId) {
        DrillResp resp = new DrillResp();
        resp.setDimNum(dimNum);
        resp.setDimName(dimension.getName());
        resp.setTitle(DataTraceCellHelper.resolveIndicatorName(memInfoMap, viewMap, modelCache));
        resp.setTotalValue(nodes.get(0).getValue());
        resp.setMetricDataType(nodes.get(0).getMetricDataType());
        resp.setNodes(nodes);
        resp.setHasMore(false);
        resp.setTotal(nodes.size());
        resp.setDatasetId(String.valueOf(datasetId));
        resp.setViewMap(DataTraceCellHelper.viewMapToString(viewMap));
        return resp;
    }

    /**
     * Loads the dataset's rule list and delegates to the overload that takes it.
     */
    private TreeNode buildTreeNode(Member member, Map<String, String> cellMemInfo,
                                   Long modelId, Long datasetId,
                                   Map<String, Long> viewMap, IModelCacheHelper modelCache,
                                   Object value) {
        return buildTreeNode(member, cellMemInfo, modelId, datasetId, viewMap, modelCache, value,
                DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache));
    }

    /**
     * Builds a node from a value the caller already has; such nodes are always marked total and
     * get no parent member.
     */
    private TreeNode buildTreeNode(Member member, Map<String, String> cellMemInfo,
                                   Long modelId, Long datasetId,
                                   Map<String, Long> viewMap, IModelCacheHelper modelCache,
                                   Object value, List<RuleDto> ruleDtoList) {
        TreeNode node = new TreeNode();
        node.setMemNum(member != null ? member.getNumber() : null);
        node.setMemName(member != null ? member.getName() : null);
        // A null member yields null number and name and no children flag.
        node.setHasChildren(member != null && !member.isLeaf());
        node.setValue(value);
        node.setTotal(true);
        // Value type and metric data type are resolved from member info restricted to the
        // dataset's dimensions, so entries for other dimensions are not passed on.
        Map<String, String> filteredMemInfo = filterMemInfoByDataset(cellMemInfo, modelId, datasetId);
        DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(
                modelId, datasetId, viewMap, filteredMemInfo, modelCache, ruleDtoList);
        node.setValueType(valueType);
        node.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, filteredMemInfo));
        return node;
    }

    /**
     * Loads the dataset's rule list and delegates to the overload that takes it.
     */
    private TreeNode buildTreeNode(Member member, Map<String, String> cellMemInfo,
                                   Long modelId, Long datasetId,
                                   Map<String, Long> viewMap, IModelCacheHelper modelCache,
                                   Map<String, Object> olapData, boolean isTotal, String parentMemNum) {
        return buildTreeNode(member, cellMemInfo, modelId, datasetId, viewMap, modelCache,
                olapData, isTotal, parentMemNum, DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache));
    }

    /**
     * Looks the value up with the full cell member info, not the filtered map, so the key matches
     * the one used in filterByOlapData.
     */
    private TreeNode buildTreeNode(Member member, Map<String, String> cellMemInfo,
                                   Long modelId, Long datasetId,
                                   Map<String, Long> viewMap, IModelCacheHelper modelCache,
                                   Map<String, Object> olapData, boolean isTotal, String parentMemNum,
                                   List<RuleDto> ruleDtoList) {
        String dimKey = DataTraceCellHelper.buildDimKey(cellMemInfo);
        Object value = olapData.get(dimKey);
        TreeNode node = new TreeNode();
        node.setMemNum(member != null ? member.getNumber() : null);
        node.setMemName(member != null ? member.getName() : null);
        node.setTotal(isTotal);
        node.setParentMemNum(parentMemNum);
        node.setHasChildren(member != null && !member.isLeaf());
        node.setValue(value);
        Map<String, String> filteredMemInfo = filterMemInfoByDataset(cellMemInfo, modelId, datasetId);
        DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(
                modelId, datasetId, viewMap, filteredMemInfo, modelCache, ruleDtoList);
        node.setValueType(valueType);
        node.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, filteredMemInfo));
        return node;
    }

    /**
     * Returns null for null input, otherwise a new map holding only entries whose key is a
     * dimension number of the dataset; for example, with dataset dimensions {A, B}, the input
     * {A:1, C:2} becomes {A:1}.
     */
    private Map<String, String> filterMemInfoByDataset(Map<String, String> memInfo, Long modelId, Long datasetId) {
        if (memInfo == null) return memInfo;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Set<String> datasetDimNums = new HashSet<>(dimensionList.size());
        for (Dimension dim : dimensionList) {
            datasetDimNums.add(dim.getNumber());
        }
        Map<String, String> filtered = new HashMap<>(memInfo.size());
        for (Map.Entry<String, String> entry : memInfo.entrySet()) {
            if (datasetDimNums.contains(entry.getKey())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }
}

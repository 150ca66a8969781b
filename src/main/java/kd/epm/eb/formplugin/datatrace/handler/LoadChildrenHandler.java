/*
 * Loads one page of the direct children of a member in one dimension for the data trace drill-down
 * tree. It reads the base info and current state beans from the scope and takes the children from
 * the model cache. It queries the values of all children in one batch and drops any child without
 * a value. It then pages the filtered list, starting after the member numbered lastMemNum. The
 * same olapData map is used for both filtering and building nodes, keyed by the dim key of the
 * request's member info with the drilled dimension replaced by the child's number. The total
 * reported counts every filtered child, not just the current page.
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
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.LoadChildrenReq;
import kd.epm.eb.formplugin.datatrace.dto.response.LoadChildrenResp;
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
 * 下钻加载子节点命令处理器。
 */
public class LoadChildrenHandler extends AbstractBizEvtHandler<LoadChildrenReq, LoadChildrenResp> {

    @Override
    protected BizEvtResp<LoadChildrenResp> doHandle(BizEvtContext ctx, LoadChildrenReq req) {
        // 1) 从 Scope 获取上下文
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        DataTraceCurrentState currentState = ctx.scope().getBean("datatrace.currentState", DataTraceCurrentState.class);

        Long modelId = baseInfo.getModelId();
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());
        String dimNum = req.getDimNum();
        String parentMemNum = req.getParentMemNum();
        String lastMemNum = req.getLastMemNum();
        Map<String, String> memInfoMap = req.getMemInfo();

        // 2) 获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // This dataset id comes from the request, not from baseInfo, and is used both for the
        // value query and for loading rules.
        Long effectiveDatasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());
        // 3) 查询子成员
        Long viewId = (viewMap != null) ? viewMap.get(dimNum) : null;
        // Paging finds lastMemNum by its position in this list, so the cache's sort order must
        // stay the same between page requests.
        List<Member> allChildren = modelCache.getMemberSort(dimNum, viewId, parentMemNum, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());

        // 先查出所有子节点的 OLAP 数据，用于空数据过滤
        Map<String, Object> olapData = queryOlapData(dimNum, memInfoMap, allChildren, modelId, effectiveDatasetId, viewMap, currentState, baseInfo.getUnitSetting());

        // 用 OLAP 数据过滤子节点，无数据的不展示
        List<Member> validChildren = filterByOlapData(allChildren, dimNum, memInfoMap, olapData);

        // This is the number of children that have data, which can be smaller than the number of
        // children in the cache.
        int totalCount = validChildren.size();

        // 从有效集合中分页
        int pageSize = MemberLimitUtils.getLimitCountInteger();
        // Up to pageSize + 1 members come back; the extra member only signals that another page
        // exists.
        List<Member> pageChildren = getPageChildren(validChildren, lastMemNum, pageSize);

        // For example, with pageSize 100 and 101 members returned, hasMore is true and the list is
        // trimmed to 100.
        boolean hasMore = pageChildren.size() > pageSize;
        if (hasMore) {
            pageChildren = pageChildren.subList(0, pageSize);
        }

        // 基于有效子节点 + OLAP 数据组装树节点
        List<TreeNode> nodes = buildNodes(pageChildren, dimNum, memInfoMap, parentMemNum, modelId, effectiveDatasetId, viewMap, modelCache, olapData);

        LoadChildrenResp resp = new LoadChildrenResp();
        resp.setParentMemNum(parentMemNum);
        resp.setNodes(nodes);
        resp.setHasMore(hasMore);
        resp.setTotal(totalCount);
        return BizEvtResp.success(ctx.cmd(), resp);
    }

    /**
     * 用 OLAP 数据对子节点列表进行空数据过滤：无数据的子节点不展示。
     */
    private List<Member> filterByOlapData(List<Member> children, String dimNum,
                                         Map<String, String> memInfoMap, Map<String, Object> olapData) {
        if (CollectionUtils.isEmpty(children)) {
            return new ArrayList<Member>(0);
        }
        List<Member> result = new ArrayList<Member>(children.size());
        for (Member child : children) {
            // The request map is copied for each child so it is never changed. For example,
            // memInfo {Entity: E01, Account: A1} with dimNum Entity and child E0101 gives the key
            // of {Entity: E0101, Account: A1}.
            Map<String, String> childMemInfo = new HashMap<String, String>(memInfoMap);
            childMemInfo.put(dimNum, child.getNumber());
            String dimKey = DataTraceCellHelper.buildDimKey(childMemInfo);
            // A child is kept whenever the map holds a non-null value for its key, so a stored
            // zero still counts as data.
            if (olapData.get(dimKey) != null) {
                result.add(child);
            }
        }
        return result;
    }

    /** 从缓存子成员中取 lastMemNum 之后的 pageSize+1 条（多取 1 条用于判断 hasMore）。 */
    private List<Member> getPageChildren(List<Member> allChildren, String lastMemNum, int pageSize) {
        if (CollectionUtils.isEmpty(allChildren)) {
            return new ArrayList<Member>(0);
        }

        int startIndex = 0;
        // If lastMemNum is empty or is not found, startIndex stays 0 and paging starts again from
        // the first child.
        if (StringUtils.isNotEmpty(lastMemNum)) {
            for (int i = 0; i < allChildren.size(); i++) {
                if (lastMemNum.equals(allChildren.get(i).getNumber())) {
                    startIndex = i + 1;
                    break;
                }
            }
        }

        // For example, with 5 children, lastMemNum at index 2 and pageSize 2, startIndex is 3 and
        // endIndex is min(6, 5) = 5, so two members return and hasMore ends up false.
        int endIndex = Math.min(startIndex + pageSize + 1, allChildren.size());
        // When lastMemNum is the last child, startIndex equals the size and an empty page is
        // returned.
        if (startIndex >= allChildren.size()) {
            return new ArrayList<Member>(0);
        }
        // The copy makes later subList trimming in doHandle act on a list separate from the cache
        // result.
        return new ArrayList<Member>(allChildren.subList(startIndex, endIndex));
    }

    private Map<String, Object> queryOlapData(String dimNum, Map<String, String> memInfoMap,
                                               List<Member> pageChildren, Long modelId, Long datasetId,
                                               Map<String, Long> viewMap, DataTraceCurrentState currentState,
                                               JSONObject unitSetting) {
        if (CollectionUtils.isEmpty(pageChildren)) {
            return new HashMap<String, Object>(0);
        }

        Set<String> childMemNumbers = new HashSet<String>(pageChildren.size());
        for (Member child : pageChildren) {
            childMemNumbers.add(child.getNumber());
        }

        // Only dimensions that are keys of memInfoMap are sent. The drilled dimension is widened
        // to every child number, and each other dimension keeps its single member.
        Map<String, Set<String>> batchMemberInfo = new HashMap<String, Set<String>>(memInfoMap.size());
        for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
            if (dimNum.equals(entry.getKey())) {
                batchMemberInfo.put(entry.getKey(), childMemNumbers);
            } else {
                Set<String> singleSet = new HashSet<String>(1);
                singleSet.add(entry.getValue());
                batchMemberInfo.put(entry.getKey(), singleSet);
            }
        }

        // The current data unit is passed so the values match the unit the user is viewing.
        return DataTraceCellHelper.queryValueBatch(modelId, datasetId, viewMap, batchMemberInfo,
                currentState.getDataUnit(), unitSetting);
    }

    private List<TreeNode> buildNodes(List<Member> pageChildren, String dimNum,
                                       Map<String, String> memInfoMap, String parentMemNum,
                                       Long modelId, Long datasetId, Map<String, Long> viewMap,
                                       IModelCacheHelper modelCache, Map<String, Object> olapData) {
        List<TreeNode> nodes = new ArrayList<TreeNode>(pageChildren.size());
        // Rules are loaded once per page and reused for every child's value type.
        List<RuleDto> ruleDtoList = DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache);

        for (Member child : pageChildren) {
            // The key is built the same way as in filterByOlapData, so each lookup hits the value
            // that let the child pass the filter.
            Map<String, String> childMemInfo = new HashMap<String, String>(memInfoMap);
            childMemInfo.put(dimNum, child.getNumber());

            String dimKey = DataTraceCellHelper.buildDimKey(childMemInfo);
            Object value = olapData.get(dimKey);

            TreeNode node = new TreeNode();
            node.setMemNum(child.getNumber());
            node.setMemName(child.getName());
            node.setTotal(false);
            node.setParentMemNum(parentMemNum);
            // 下钻维度树列表按 isLeaf 规则判定是否展示展开按钮。
            node.setHasChildren(!child.isLeaf());
            node.setValue(value);

            DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(
                    modelId, datasetId, viewMap, childMemInfo, modelCache, ruleDtoList
            );

            node.setValueType(valueType);
            // The metric data type is resolved from the child's own member map, not from the
            // parent's.
            node.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, childMemInfo));
            nodes.add(node);
        }

        return nodes;
    }
}

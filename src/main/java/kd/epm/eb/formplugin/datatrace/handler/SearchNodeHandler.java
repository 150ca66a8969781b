/*
 * Searches every member of one dimension by keyword and returns each match with its cell value and
 * ancestor path. doHandle reads the base-info and current-state beans from the event scope and
 * takes up to 20000 candidates from the model cache. It keeps members whose name or number
 * contains the keyword, ignoring case, and hands the matches to queryMatchedValues for a single
 * batch Olap read. buildResults joins each match back to that read through a dimension key built
 * from the full member combination. It keeps at most 50 matches that have a value and adds the
 * value type, metric data type and ancestor path to each. If nothing matches, an empty response is
 * returned and Olap is never queried.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.SearchNodeReq;
import kd.epm.eb.formplugin.datatrace.dto.response.SearchNodeResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.PathNode;
import kd.epm.eb.formplugin.datatrace.dto.shared.SearchResultNode;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceCellHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceValueTypeHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * [PLUGIN] 节点搜索 handler
 * <p>
 * 在全量成员中按关键字搜索,对命中的成员查询数值与路径:
 * 全量候选 -> Java 端按名称/编码过滤 -> 命中后 Olap 批量取值
 */
public class SearchNodeHandler extends AbstractBizEvtHandler<SearchNodeReq, SearchNodeResp> {

    /* 日志 */
    private static final Log log = LogFactory.getLog(SearchNodeHandler.class);

    @Override
    protected BizEvtResp<SearchNodeResp> doHandle(BizEvtContext ctx, SearchNodeReq req) {
        // Both beans are looked up by fixed names, so an earlier step must have put them in the
        // scope.
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        DataTraceCurrentState currentState = ctx.scope().getBean("datatrace.currentState", DataTraceCurrentState.class);

        Long modelId = baseInfo.getModelId();
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());
        String dimNum = req.getDimNum();
        String keyword = req.getKeyword();
        Map<String, String> memInfoMap = req.getMemInfo();

        // 1. 全量成员候选
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset id is resolved once here and reused by both the value query and the rule
        // loading in buildResults.
        Long effectiveDatasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());
        // viewId stays null when viewMap is absent or has no entry for the search dimension, and
        // it is passed to the cache as it is.
        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
        String currentMemNum = memInfoMap != null ? memInfoMap.get(dimNum) : null;
        // The candidate order returned by the cache decides which members survive the 20000 cut
        // below and the 50-result cap later.
        List<Member> allMembers = modelCache.getMemberSort(dimNum, viewId, currentMemNum, RangeEnum.ALL.getIndex());
        log.info("SearchNodeHandler searchNode dimNum={}, currentMemNum={}, allMembers.size={}", dimNum, currentMemNum, allMembers.size());
        // 防御: 候选超过 20000 条直接截断
        if (allMembers.size() > 20000) {
            // subList keeps only the first 20000 in cache order, so with 25000 candidates any
            // match among the last 5000 is never found.
            allMembers = allMembers.subList(0, 20000);
        }
        // 2. Java 端按名称/编码 contains 过滤(小写匹配)
        List<Member> matched = filterByKeyword(allMembers, keyword);
        log.info("SearchNodeHandler searchNode keyword={}, matched.size={}", keyword, matched.size());
        // Returning early skips the Olap read and rule loading when there is nothing to price.
        if (CollectionUtils.isEmpty(matched)) {
            SearchNodeResp resp = new SearchNodeResp();
            resp.setResults(new ArrayList<>(0));
            resp.setTotal(0);
            return BizEvtResp.success(ctx.cmd(), resp);
        }
        // 3. 取值: 把命中的多个成员作为搜索维度的成员集合传入
        Map<String, Object> olapData = queryMatchedValues(matched, dimNum, memInfoMap, modelId,
                effectiveDatasetId, viewMap, currentState, baseInfo.getUnitSetting());
        // 4. 装配结果
        List<SearchResultNode> results = buildResults(matched, dimNum, memInfoMap, modelId,
                effectiveDatasetId, viewMap, modelCache, olapData);
        log.info("SearchNodeHandler searchNode results.size={}", results.size());

        SearchNodeResp resp = new SearchNodeResp();
        resp.setResults(results);
        // total counts the returned nodes, not the matches: 120 matches of which 80 have values
        // gives a total of 50.
        resp.setTotal(results.size());
        // 结果达到上限时附加 hint,提示用户进一步细化搜索
        if (results.size() >= 50) {
            // The hint also appears when exactly 50 nodes come back, because the test is >= 50.
            resp.setHint(ResManager.loadKDString("结果过多，仅显示前50条",
                    "SearchNodeHandler_1", "epm-eb-formplugin"));
        }
        return BizEvtResp.success(ctx.cmd(), resp);
    }

    /**
     * @description 按关键字过滤成员(名称/编码 contains, 忽略大小写)
     * @param allMembers 全量成员候选
     * @param keyword 关键字
     * @return 命中的成员列表
     */
    private List<Member> filterByKeyword(List<Member> allMembers, String keyword) {
        // Both sides are lowercased with the default locale; an empty keyword matches every member
        // that has a non-empty name or number.
        String lowerKeyword = keyword.toLowerCase();
        List<Member> matched = new ArrayList<>(16);
        for (Member member : allMembers) {
            String name = member.getName();
            String number = member.getNumber();
            // A match on either field is enough, and each member is added at most once because the
            // two tests share one branch.
            if ((StringUtils.isNotEmpty(name) && name.toLowerCase().contains(lowerKeyword))
                    || (StringUtils.isNotEmpty(number) && number.toLowerCase().contains(lowerKeyword))) {
                matched.add(member);
            }
        }
        return matched;
    }

    /**
     * @description 把命中的多个成员作为搜索维度的多个取值,一次 Olap 取出
     */
    private Map<String, Object> queryMatchedValues(List<Member> matched,
                                                    String dimNum,
                                                    Map<String, String> memInfoMap,
                                                    Long modelId,
                                                    Long datasetId,
                                                    Map<String, Long> viewMap,
                                                    DataTraceCurrentState currentState,
                                                    JSONObject unitSetting) {
        // Without memInfo no query is made, and buildResults then finds no values, so every match
        // is dropped and the result is empty.
        if (memInfoMap == null || memInfoMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // 搜索维度集合为命中的编码,其余维度锁定到当前选中成员
        Set<String> matchedMemNumbers = new HashSet<>(matched.size());
        for (Member m : matched) {
            matchedMemNumbers.add(m.getNumber());
        }
        // Example: memInfo {Entity:E1, Account:A1} with dimNum Account and matches A2 and A3 gives
        // {Entity:{E1}, Account:{A2,A3}}. If memInfo has no entry for dimNum, the matched numbers
        // are never put into the query.
        Map<String, Set<String>> batchMemberInfo = new HashMap<>(memInfoMap.size());
        for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
            if (dimNum.equals(entry.getKey())) {
                batchMemberInfo.put(entry.getKey(), matchedMemNumbers);
            } else {
                Set<String> singleSet = new HashSet<>(1);
                singleSet.add(entry.getValue());
                batchMemberInfo.put(entry.getKey(), singleSet);
            }
        }
        // buildResults reads this map with keys from DataTraceCellHelper.buildDimKey, so a value
        // is found only when its key has that form.
        return DataTraceCellHelper.queryValueBatch(modelId, datasetId, viewMap, batchMemberInfo,
                currentState.getDataUnit(), unitSetting);
    }

    /**
     * @description 装配搜索结果(限前 50 条)
     */
    private List<SearchResultNode> buildResults(List<Member> matched,
                                                String dimNum,
                                                Map<String, String> memInfoMap,
                                                Long modelId,
                                                Long datasetId,
                                                Map<String, Long> viewMap,
                                                IModelCacheHelper modelCache,
                                                Map<String, Object> olapData) {
        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
        List<SearchResultNode> results = new ArrayList<>(matched.size());
        // 循环外预加载 RuleDto 列表
        List<RuleDto> ruleDtoList = DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache);

        for (Member member : matched) {
            // The cap is checked before each member, and members skipped for lacking a value do
            // not count towards the 50.
            if (results.size() >= 50) {
                break;
            }
            // 拼接当前成员对应的维度组合
            Map<String, String> cellMemInfo = memInfoMap != null ? new HashMap<>(memInfoMap) : new HashMap<>();
            cellMemInfo.put(dimNum, member.getNumber());
            String dimKey = DataTraceCellHelper.buildDimKey(cellMemInfo);
            Object value = olapData.get(dimKey);
            // A member with no value in olapData is left out, so the number of results can be
            // smaller than the number of matches.
            if (value == null) {
                continue;
            }
            SearchResultNode node = new SearchResultNode();
            node.setMemNum(member.getNumber());
            node.setMemName(member.getName());
            node.setValue(value);
            // 取值类型按命中成员拼成的维度组合解析
            DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(
                    modelId.longValue(), datasetId.longValue(), viewMap, cellMemInfo, modelCache,
                    ruleDtoList);
            node.setValueType(valueType);
            // 按单元格维度组合解析指标数据类型
            node.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, cellMemInfo));
            // The path is taken from the same view as the search, so the ancestors match the
            // hierarchy the user searched in.
            node.setPath(buildAncestorPath(member, modelCache, dimNum, viewId));
            results.add(node);
        }
        return results;
    }

    /**
     * @description 构造当前成员的祖先路径(不含自身)
     */
    private List<PathNode> buildAncestorPath(Member member, IModelCacheHelper modelCache,
                                             String dimNum, Long viewId) {
        // ANCESTOR_EXCLUDE leaves out the member itself; the path keeps the order the cache
        // returns.
        List<Member> ancestors = modelCache.getMember(dimNum, viewId, member.getNumber(),
                RangeEnum.ANCESTOR_EXCLUDE.getIndex());
        // A top-level member, or a null result, gives an empty path instead of null.
        if (CollectionUtils.isEmpty(ancestors)) {
            return new ArrayList<>(0);
        }
        List<PathNode> path = new ArrayList<>(ancestors.size());
        for (Member ancestor : ancestors) {
            PathNode pathNode = new PathNode();
            pathNode.setMemNum(ancestor.getNumber());
            pathNode.setMemName(ancestor.getName());
            path.add(pathNode);
        }
        return path;
    }
}

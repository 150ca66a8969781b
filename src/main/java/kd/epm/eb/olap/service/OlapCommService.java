/*
 * Reads cells from a cube for a request that lists members per dimension, where requested members
 * may be non-leaf. Each requested member is expanded to its leaf members, the cube is read at leaf
 * level with those leaves as filters, and each leaf cell value is added to every requested member
 * combination it belongs to. The result is one BGCell per requested combination that got a value,
 * cut to the option's fetch limit. The class is a stateless singleton.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.algo.olap.util.Util;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 多维库读数：按请求的各维度成员取单元格。多维库只存明细成员上的值，
 * 非明细成员的值为其下明细成员的值之和；请求中没有列出的维度全部汇总。
 */
public class OlapCommService {

    /** 默认取的度量：金额。 */
    public static final String DEFAULT_MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    private static final OlapCommService INSTANCE = new OlapCommService();

    private OlapCommService() {
    }

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    public List<BGCell> queryList(QueryRequest request) {
        return queryList(request, null);
    }

    public List<BGCell> queryList(QueryRequest request, OlapReadOption option) {
        String cube = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // A missing cube or an empty member request returns an empty list without opening a
        // connection.
        if (cube == null || memberInfo == null || memberInfo.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The model cache gives the member tree used to find leaves under each requested member.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // 维度 -> 明细成员 -> 它所属的请求成员
        Map<String, Map<String, List<String>>> leafOwners = new LinkedHashMap<>(memberInfo.size());
        Map<String, String[]> filters = new LinkedHashMap<>(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            String dimNum = entry.getKey();
            // The view of a dimension, when the request gives one, decides which tree the leaves
            // are taken from.
            Long viewId = request.getViewMap() != null ? request.getViewMap().get(dimNum) : null;
            Map<String, List<String>> owners = new HashMap<>(16);
            for (String memNum : entry.getValue()) {
                for (String leaf : leavesOf(modelCache, dimNum, viewId, memNum)) {
                    owners.computeIfAbsent(leaf, k -> new ArrayList<>(2)).add(memNum);
                }
            }
            leafOwners.put(dimNum, owners);
            // The filter holds the distinct leaves of a dimension; a leaf shared by several
            // requested members is read only once.
            filters.put(dimNum, owners.keySet().toArray(new String[0]));
        }
        // Only the first requested measure is read.
        String measure = request.getMeasures() != null && !request.getMeasures().isEmpty()
                ? request.getMeasures().get(0) : DEFAULT_MEASURE;
        Map<Map<String, String>, Object> values = new LinkedHashMap<>(16);
        // try-with-resources closes the cube connection even when a read fails.
        try (OlapConnection connection = new OlapConnection(cube)) {
            for (OlapConnection.Cell cell : connection.select(filters)) {
                Object value = cell.getMeasure(measure);
                // Cells without a value for the measure are skipped and create no combination.
                if (value != null) {
                    addToOwners(values, leafOwners, cell, value);
                }
            }
        }
        // A limit of 0, or no option at all, means no limit.
        long limit = option != null ? option.getFetchOlapDataLimit() : 0L;
        // The limit is checked against combinations after the whole read; when the option does not
        // ask for an error, the list below is cut to the first combinations in the order they were
        // first filled.
        if (limit > 0 && values.size() > limit && option.isDataOverLimitThrowErr()) {
            throw new KDBizException(ResManager.loadKDString("取数超过上限%1。", "OlapCommService_0", "epm-eb-olap", limit));
        }
        List<BGCell> result = new ArrayList<>(values.size());
        for (Map.Entry<Map<String, String>, Object> entry : values.entrySet()) {
            if (limit > 0 && result.size() >= limit) {
                break;
            }
            result.add(new BGCell(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /** 按规则计算请求范围内的单元格并保存，返回变动单元格 */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        // Change data is switched on before the service runs, so the list returned holds the
        // changed cells.
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setReturnChangeData(true);
        return calcBizTemplate.doService(request);
    }

    /** 成员下的明细成员；明细成员或取不到的成员为其自身。 */
    private static List<String> leavesOf(IModelCacheHelper modelCache, String dimNum, Long viewId, String memNum) {
        List<String> leaves = new ArrayList<>(4);
        // A member missing from the cache or already a leaf stands for itself, so the cube is
        // filtered on the number as given.
        Member member = modelCache.getMember(dimNum, viewId, memNum);
        if (member == null || member.isLeaf()) {
            leaves.add(memNum);
            return leaves;
        }
        // Only the leaves among the returned descendants are kept; for A with leaves A1 and A2
        // under it the result is [A1, A2].
        for (Member child : modelCache.getAllChildrenSort(member, false)) {
            if (child.isLeaf()) {
                leaves.add(child.getNumber());
            }
        }
        return leaves;
    }

    /** 把一个明细单元格的值加到它所属的每个请求成员组合上；非数值不汇总，取最后一个。 */
    private static void addToOwners(Map<Map<String, String>, Object> values,
                                    Map<String, Map<String, List<String>>> leafOwners,
                                    OlapConnection.Cell cell, Object value) {
        // Starts from one empty combination and multiplies it by the owners of the cell's member
        // in each dimension; if leaf A1 has owners A and A1 while Entity E1 has owner E1, the
        // combinations are {A,E1} and {A1,E1}.
        List<Map<String, String>> combos = new ArrayList<>(1);
        combos.add(new LinkedHashMap<>(leafOwners.size()));
        // Combinations hold only the requested dimensions, so cube cells that differ only in other
        // dimensions fall on the same combination and add up.
        for (Map.Entry<String, Map<String, List<String>>> dim : leafOwners.entrySet()) {
            List<String> owners = dim.getValue().get(cell.getMember(dim.getKey()));
            List<Map<String, String>> next = new ArrayList<>(combos.size() * owners.size());
            for (Map<String, String> combo : combos) {
                for (String owner : owners) {
                    Map<String, String> copy = new LinkedHashMap<>(combo);
                    copy.put(dim.getKey(), owner);
                    next.add(copy);
                }
            }
            combos = next;
        }
        for (Map<String, String> combo : combos) {
            Object sum = values.get(combo);
            BigDecimal number = toNumber(value);
            BigDecimal sumNumber = toNumber(sum);
            // Adds when the new value is numeric and the stored one is absent or numeric: with A
            // owning A1=5 and A2=3 the total for A is 8. Otherwise the new value replaces the
            // stored one, so the last non-numeric value wins.
            if (number != null && (sum == null || sumNumber != null)) {
                values.put(combo, sum == null ? number : sumNumber.add(number));
            } else {
                values.put(combo, value);
            }
        }
    }

    /**
     * Returns null for null and for values that cannot be read as a number, which tells
     * addToOwners not to add.
     */
    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return Util.toBigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Static helpers that turn a traced cell's dimension-to-member map into display items and
 * drillable dimensions, and that fetch and format the cell's value from the OLAP service.
 * queryValue wraps each member in a one-element set and hands off to queryValueBatch, which sorts
 * the dimension numbers, resolves the metric data type once, queries the cells, and keys each
 * formatted value by a sorted "dim@member" string joined with "!!", the same form buildDimKey
 * builds from a single map. formatCellValue routes by data type: dates and strings become text,
 * and numbers go through applyDataUnit, which divides by the report unit or a metric-specific
 * unit. Member names and types come from the model cache, and missing members fall back to their
 * numbers.
 */
package kd.epm.eb.formplugin.datatrace.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.util.Util;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.datatrace.dto.shared.DimensionItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.DrillDimension;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;

public class DataTraceCellHelper {

    /**
     * Only static methods exist here, so the private constructor blocks instantiation.
     */
    private DataTraceCellHelper() {
    }

    /**
     * Walks the dataset's dimensions in cache order, so the result follows dataset order rather
     * than map order. Map entries for dimensions outside the dataset are dropped, and a null
     * memInfoMap yields an empty list.
     */
    public static List<DimensionItem> buildDimensions(Map<String, String> memInfoMap,
                                                      Map<String, Long> viewMap,
                                                      IModelCacheHelper modelCache,
                                                      long datasetId) {
        List<Dimension> dimList = modelCache.getDimensionList(datasetId);
        List<DimensionItem> result = new ArrayList<>(dimList.size());
        for (Dimension dim : dimList) {
            String dimNum = dim.getNumber();
            String memNum = (memInfoMap != null) ? memInfoMap.get(dimNum) : null;
            if (memNum == null) {
                continue;
            }
            Long viewId = (viewMap != null) ? viewMap.get(dimNum) : null;
            // viewId stays null when the dimension has no view entry, and the cache lookup is made
            // without a view.
            Member member = modelCache.getMember(dimNum, viewId, memNum);
            DimensionItem item = new DimensionItem();
            item.setDimNum(dimNum);
            item.setDimName(dim.getName());
            item.setMemNum(memNum);
            // A member the cache cannot find is shown by its number and counted as a leaf, so
            // buildDrillDimensions will never offer it for drilling.
            item.setMemName(member != null ? member.getName() : memNum);
            item.setLeaf(member == null || member.isLeaf());
            result.add(item);
        }
        return result;
    }

    /**
     * Keeps only non-metric items whose member has children, in input order, because a leaf or a
     * metric cannot be drilled further.
     */
    public static List<DrillDimension> buildDrillDimensions(List<DimensionItem> dimensions) {
        List<DrillDimension> result = new ArrayList<>();
        for (DimensionItem item : dimensions) {
            if (SysDimensionEnum.Metric.getNumber().equals(item.getDimNum())) {
                continue;
            }
            if (item.isLeaf()) {
                continue;
            }
            DrillDimension drill = new DrillDimension();
            drill.setDimNum(item.getDimNum());
            drill.setDimName(item.getDimName());
            result.add(drill);
        }
        return result;
    }

    /**
     * Each dimension gets a one-element set, so the batch asks for a single member combination.
     * Returns null when the map is empty or no formatted value comes back.
     */
    public static Object queryValue(long modelId, long datasetId,
                                    Map<String, Long> viewMap,
                                    Map<String, String> memInfoMap,
                                    String dataUnit, JSONObject unitSetting) {
        if (CollectionUtils.isEmpty(memInfoMap)) {
            return null;
        }
        Map<String, Set<String>> memberInfo = new HashMap<>(memInfoMap.size());
        for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
            memberInfo.put(entry.getKey(), Collections.singleton(entry.getValue()));
        }
        Map<String, Object> result = queryValueBatch(modelId, datasetId, viewMap, memberInfo, dataUnit, unitSetting);
        if (result.isEmpty()) {
            return null;
        }
        return result.values().iterator().next();
    }

    /**
     * Picks a divisor and scales the value. For example, 12500 with report unit 1000 gives 12.5.
     * If the metric's setting is {"false":"10000"}, the result is 1.25 instead.
     */
    public static BigDecimal applyDataUnit(BigDecimal value, Map<String, String> memInfoMap,
                                           String dataUnit, JSONObject unitSetting) {
        if (value == null) {
            return null;
        }
        // 默认使用报表设置的单位
        BigDecimal unit = OlapQuerySync.getDataUnit(dataUnit);

        // 尝试从度量成员专属设置中获取单位
        if (unitSetting != null && memInfoMap != null) {
            String metricMemNum = memInfoMap.get(SysDimensionEnum.Metric.getNumber());
            if (metricMemNum != null) {
                JSONObject metricSetting = unitSetting.getJSONObject(metricMemNum);
                if (metricSetting != null && !metricSetting.isEmpty()) {
                    // key 为是否使用报表单位，value 为专属单位值
                    java.util.Map.Entry<String, Object> entry = metricSetting.entrySet().iterator().next();
                    // Boolean.parseBoolean is true only for "true" in any letter case, so any
                    // other key means the metric's own unit is used. Only the first entry of the
                    // setting is read.
                    boolean useRptUnit = Boolean.parseBoolean(entry.getKey());
                    if (!useRptUnit) {
                        Object valueObj = entry.getValue();
                        String metricUnitStr = valueObj != null ? valueObj.toString() : null;
                        if (metricUnitStr != null) {
                            try {
                                // If the stored unit text is not a number, the exception is
                                // swallowed and the report unit stays in effect.
                                unit = new BigDecimal(metricUnitStr);
                            } catch (NumberFormatException e) {
                                // 解析失败，使用报表单位
                            }
                        }
                    }
                }
            }
        }

        // A null or zero unit returns the value unchanged, which avoids division by zero.
        // DECIMAL64 caps the quotient at 16 digits, so a non-terminating result such as 1/3 is
        // rounded instead of throwing.
        if (unit != null && BigDecimal.ZERO.compareTo(unit) != 0) {
            return value.divide(unit, MathContext.DECIMAL64);
        }
        return value;
    }

    /**
     * Returns the account member's name, or its number when the cache has no such member. Returns
     * null when there is no account entry.
     */
    public static String resolveIndicatorName(Map<String, String> memInfoMap,
                                              Map<String, Long> viewMap,
                                              IModelCacheHelper modelCache) {
        if (memInfoMap == null) {
            return null;
        }
        String accountDimNum = SysDimensionEnum.Account.getNumber();
        String accountMemNum = memInfoMap.get(accountDimNum);
        if (accountMemNum == null) {
            return null;
        }
        Long viewId = (viewMap != null) ? viewMap.get(accountDimNum) : null;
        Member member = modelCache.getMember(accountDimNum, viewId, accountMemNum);
        return member != null ? member.getName() : accountMemNum;
    }

    /**
     * 批量查询单元格值，并按度量数据类型格式化
     *
     * @param modelId     模型ID
     * @param datasetId   数据集ID
     * @param viewMap     视角成员map，可为null
     * @param memberInfo  各维度的成员编码集合
     * @param dataUnit    数据单位
     * @param unitSetting 单位设置
     * @return Key为按维度编码排序后以 "维度@成员" 用 "!!" 拼接的字符串，Value 为格式化后的值
     */
    public static Map<String, Object> queryValueBatch(Long modelId,
                                                      Long datasetId,
                                                      Map<String, Long> viewMap,
                                                      Map<String, Set<String>> memberInfo,
                                                      String dataUnit,
                                                      JSONObject unitSetting) {

        // An empty request returns a new mutable map, not null, so callers such as queryValue can
        // call isEmpty directly.
        if (CollectionUtils.isEmpty(memberInfo)) {
            return new HashMap<>();
        }

        // 排序维度，保证键的顺序一致
        List<String> dimNumbers = new ArrayList<>(memberInfo.keySet());
        // Sorting fixes the key order, so the keys match what buildDimKey produces for the same
        // members.
        Collections.sort(dimNumbers);

        // 获取度量数据类型
        String metricDataType = resolveMetricDataType(modelId,memberInfo);

        // 构建请求
        QueryRequest queryRequest = new QueryRequest(modelId, datasetId, viewMap, memberInfo, null);

        // The type comes back null unless exactly one metric member is requested, and every cell
        // is then formatted with that one type.
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
        if (CollectionUtils.isEmpty(bgCells)) {
            return new HashMap<>();
        }

        Map<String, Object> olapData = new HashMap<>(bgCells.size());

        // One builder is reused for every cell and cleared at the end of each pass through the
        // loop.
        StringBuilder dims = new StringBuilder();
        for (BGCell bgCell : bgCells) {
            Map<String, String> memberMap = bgCell.getMemberMap();
            for (String dimNumber : dimNumbers) {
                // With Account=A1 and Metric=M1 the key becomes "Account@A1!!Metric@M1". A
                // dimension absent from the cell's member map appends "null".
                dims.append(dimNumber).append("@").append(memberMap.get(dimNumber)).append("!!");
            }
            // The length check drops the trailing "!!". It also skips a key with no dimensions at
            // all.
            if (dims.length() > 2) {
                String dimStr = dims.substring(0, dims.length() - 2);

                // 根据数据类型格式化值
                Object formatted = formatCellValue(bgCell.getValue(), metricDataType, memberMap, dataUnit, unitSetting);
                // Null results are not stored, so a missing key means the cell had no value.
                if (formatted != null) {
                    olapData.put(dimStr, formatted);
                }
            }
            dims.setLength(0);
        }

        return olapData;
    }

    /**
     * 格式化单元格值，根据度量数据类型进行不同处理
     */
    public static Object formatCellValue(Object rawValue, String metricDataType,
                                         Map<String, String> memberMap, String dataUnit,
                                         JSONObject unitSetting) {
        if (rawValue == null) {
            return null;
        }

        // 日期类型：转换为日期字符串
        if (MetricDataTypeEnum.isDate(metricDataType)) {
            String valueStr = rawValue instanceof String ? (String) rawValue : String.valueOf(rawValue);
            // If date conversion yields null, the original text is returned unchanged.
            String dateStr = ConvertUtils.toDateString(ConvertUtils.from(valueStr));
            return dateStr != null ? dateStr : valueStr;
        }

        // 字符串类型：直接返回原始字符串值
        if (MetricDataTypeEnum.isString(metricDataType)) {
            return rawValue instanceof String ? (String) rawValue : String.valueOf(rawValue);
        }

        // 数值类型：转换为 BigDecimal 并应用单位
        BigDecimal numericValue;
        try {
            // A value that cannot be parsed as a number falls back to its text form instead of
            // failing the whole batch.
            numericValue = Util.toBigDecimal(rawValue);
        } catch (NumberFormatException ignored) {
            // 数值解析失败，返回原始字符串值
            return rawValue instanceof String ? (String) rawValue : String.valueOf(rawValue);
        }
        if (numericValue == null) {
            // 转换失败且值不为null时，仍然返回原始值（可能是其他未定义的类型）
            return rawValue instanceof String ? (String) rawValue : String.valueOf(rawValue);
        }
        // Only numeric values are scaled. Date and string values returned earlier never reach the
        // unit logic.
        return applyDataUnit(numericValue, memberMap, dataUnit, unitSetting);
    }

    /**
     * 从缓存中解析度量成员的数据类型，仅当度量维度恰有一个成员时返回
     */
    public static String resolveMetricDataType(Long modelId, Map<String, Set<String>> memberInfo) {
        // When several metric members are requested, their types could differ, so null is returned
        // and no single type is assumed.
        if (modelId == null || memberInfo == null) {
            return null;
        }
        String metricDimNum = SysDimensionEnum.Metric.getNumber();
        Set<String> metricMemNums = memberInfo.get(metricDimNum);
        if (CollectionUtils.isEmpty(metricMemNums) || metricMemNums.size() != 1) {
            return null;
        }
        String metricMemNum = metricMemNums.iterator().next();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The lookup passes no view, so the metric member is resolved without any view
        // restriction.
        Member metricMember = modelCache.getMember(metricDimNum, null, metricMemNum);
        return metricMember != null ? metricMember.getDatatype() : null;
    }

    /**
     * Single-value variant of resolveMetricDataType for a plain member map. Returns null when
     * there is no metric entry or the member is unknown.
     */
    public static String resolveMetricDataTypeFromMap(Long modelId, Map<String, String> memInfoMap) {
        if (modelId == null || memInfoMap == null) {
            return null;
        }
        String metricDimNum = SysDimensionEnum.Metric.getNumber();
        String metricMemNum = memInfoMap.get(metricDimNum);
        if (metricMemNum == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member metricMember = modelCache.getMember(metricDimNum, null, metricMemNum);
        return metricMember != null ? metricMember.getDatatype() : null;
    }

    /**
     * Null input gives null. Entries with a null key or value are omitted, and ids become decimal
     * strings, such as 42L to "42".
     */
    public static Map<String, String> viewMapToString(Map<String, Long> viewMap) {
        if (viewMap == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>(viewMap.size());
        for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * 构建维度键字符串
     */
    public static String buildDimKey(Map<String, String> memInfoMap) {
        // memInfoMap must not be null. The key format and order match those of queryValueBatch, so
        // results can be looked up by this key.
        List<String> sortedKeys = new ArrayList<>(memInfoMap.keySet());
        Collections.sort(sortedKeys);
        StringBuilder dims = new StringBuilder();
        for (String key : sortedKeys) {
            dims.append(key).append("@").append(memInfoMap.get(key)).append("!!");
        }
        if (dims.length() > 2) {
            return dims.substring(0, dims.length() - 2);
        }
        // An empty map yields an empty key.
        return "";
    }

}

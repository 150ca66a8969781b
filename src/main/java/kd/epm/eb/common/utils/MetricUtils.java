/*
 * Converts between decimal places and number format strings, and reads from the model cache which
 * Metric members have aggregation.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 度量成员的格式
 */
public class MetricUtils {

    private MetricUtils() {
    }

    /** 小数位数对应的数值格式，如 2 → "#,##0.00"，0 → "#,##0" */
    public static String decimal2FormatStr(int decimalNum) {
        // Negative counts take the "#,##0" branch like zero; 3 gives "#,##0.000".
        return decimalNum > 0 ? "#,##0." + "0".repeat(decimalNum) : "#,##0";
    }

    /** 体系中汇总的度量成员的编码 */
    public static Set<String> getMetricNumberHasAgg(Long modelId) {
        Dimension metric = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> numbers = new HashSet<>(16);
        // A model without a Metric dimension gives an empty set rather than null.
        if (metric != null) {
            metric.getAllMembers().stream().filter(Member::hasAgg).forEach(m -> numbers.add(m.getNumber()));
        }
        return numbers;
    }

    /** 数值格式中的小数位数，如 "#,##0.00" → 2，"0.0%" → 1，没有小数点时为 0 */
    public static int formatStr2Decimal(String format) {
        if (format == null || format.indexOf('.') < 0) {
            return 0;
        }
        int count = 0;
        // Counts every 0 or # after the first dot, so "0.00%" gives 2 and "#,##0.#" gives 1.
        for (char c : format.substring(format.indexOf('.') + 1).toCharArray()) {
            if (c == '0' || c == '#') {
                count++;
            }
        }
        return count;
    }
}

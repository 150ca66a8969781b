/*
 * Shared constants for the analysis grid. All three collections are unmodifiable, so add or remove
 * calls on them throw UnsupportedOperationException. NOT_REMOVE_PAGE_DIMS holds dimension numbers,
 * while canClickRows holds column types, so lookups in it need an AnalysePreColType.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 执行分析常量
 */
public class ExecAnalyseConstant {

    /**
     * 表格中固定的文本列（层级、加载更多）
     */
    public static final List<String> FIX_ROWS = Collections.unmodifiableList(Arrays.asList("spec_level_count", "spec_load_more"));

    /**
     * 无数据时也不从页维度中移除的维度
     */
    public static final Set<String> NOT_REMOVE_PAGE_DIMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Currency.getNumber())));

    /**
     * 可以点击联查的栏目
     */
    public static final Set<AnalysePreColType> canClickRows = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            AnalysePreColType.BUDGET, AnalysePreColType.ACTUAL, AnalysePreColType.OCCUPATION, AnalysePreColType.CONTROL_BALANCE)));

    /**
     * Private constructor: only static members, never instantiated.
     */
    private ExecAnalyseConstant() {
    }
}

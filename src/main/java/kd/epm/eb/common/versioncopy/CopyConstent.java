/*
 * Shared constants for version copy. Both lists come from Arrays.asList, so they are fixed-size:
 * add or remove throws UnsupportedOperationException, while set would change the shared list for
 * every caller.
 */
package kd.epm.eb.common.versioncopy;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 版本复制的常量
 */
public class CopyConstent {

    /** 校验数据锁定的维度；未设条件时按默认成员复制的维度也取自这里 */
    public static final List<String> CHECK_LOCK_DIM = Arrays.asList(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber());

    /** 执行页差异区中先隐藏的列（src_、tar_ 加此后缀） */
    public static final List<String> f7_key = Arrays.asList("dimview");

    private CopyConstent() {
    }
}

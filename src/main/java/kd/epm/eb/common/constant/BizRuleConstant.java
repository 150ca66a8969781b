/*
 * Holds the fixed set of system dimension numbers that a business rule may not use as non-leaf
 * storage dimensions; it is built once from SysDimensionEnum and wrapped unmodifiable, so callers
 * can only test membership.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 业务规则常量
 */
public class BizRuleConstant {

    /**
     * Private, so the class only serves its static constant.
     */
    private BizRuleConstant() {
    }

    /** 不能作为非明细存储维度的维度 */
    public static final Set<String> notInNotLeafStoreDims = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.ChangeType.getNumber())));
}

/*
 * Stateless helpers for report queries, exposed through static methods only.
 */
package kd.epm.eb.spread.adaptor;

import java.math.BigDecimal;

import kd.epm.eb.common.enums.DataUnitEnum;

/**
 * 报表取数的同步辅助。
 */
public class OlapQuerySync {

    private OlapQuerySync() {
    }

    /**
     * 报表数据单位（DataUnitEnum 的索引）对应的换算倍数：千为 1000，万为 10000，百万、亿同理；
     * 元、空或无法识别时为 null，即不换算。
     */
    public static BigDecimal getDataUnit(String dataUnit) {
        // Blank input, non-numeric text and an index with no enum constant all give null.
        // Constants other than the four listed also give null.
        if (dataUnit == null || dataUnit.trim().isEmpty()) {
            return null;
        }
        DataUnitEnum unit;
        try {
            unit = DataUnitEnum.getEnumByIndex(Integer.parseInt(dataUnit.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        if (unit == null) {
            return null;
        }
        switch (unit) {
            case THOUSAND:
                return BigDecimal.valueOf(1000L);
            case TEN_THOUSAND:
                return BigDecimal.valueOf(10000L);
            case MILLION:
                return BigDecimal.valueOf(1000000L);
            case HUNDRED_MILLION:
                return BigDecimal.valueOf(100000000L);
            default:
                return null;
        }
    }

    /**
     * 表格中要重新取数的区域
     */
    public static class ViewArea {
    }
}

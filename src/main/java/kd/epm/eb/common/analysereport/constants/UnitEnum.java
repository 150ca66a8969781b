/*
 * Maps each amount unit to its power of ten and scale factor, and converts yuan amounts for
 * display. In every constant the rate is 10 raised to the unit, e.g. MILLION has unit 6 and rate
 * 1000000. Units are looked up by their integer value.
 */
package kd.epm.eb.common.analysereport.constants;

import java.math.BigDecimal;

/**
 * 分析报表的金额单位：单位值（10 的幂次，即单位按钮 btn_unit0/2/3/4/6/8 的值）与换算倍数
 */
public enum UnitEnum {
    YUAN(0, 1L),
    HUNDRED(2, 100L),
    THOUSAND(3, 1000L),
    TEN_THOUSAND(4, 10000L),
    MILLION(6, 1000000L),
    HUNDRED_MILLION(8, 100000000L);

    private final int unit;

    private final long rate;

    UnitEnum(int unit, long rate) {
        this.unit = unit;
        this.rate = rate;
    }

    public int getUnit() {
        return unit;
    }

    /**
     * An amount in yuan shown in this unit, e.g. 12345 in thousands is 12.345.
     */
    public BigDecimal convert(BigDecimal amount) {
        // Dividing by a power of ten always terminates, so no rounding is applied. For example,
        // 250000 in TEN_THOUSAND gives 25. A null amount stays null.
        return amount == null ? null : amount.divide(BigDecimal.valueOf(rate));
    }

    /**
     * An unknown unit value gives YUAN.
     */
    public static UnitEnum getUnitEnumByUnit(int unit) {
        // Linear search over the constants. For example, 5 matches none of them and falls back to
        // YUAN.
        for (UnitEnum value : values()) {
            if (value.unit == unit) {
                return value;
            }
        }
        return YUAN;
    }
}

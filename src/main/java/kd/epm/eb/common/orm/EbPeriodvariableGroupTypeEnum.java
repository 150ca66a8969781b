/*
 * Maps each group type to the text it is stored as.
 */
package kd.epm.eb.common.orm;

import java.util.Arrays;
import java.util.List;

/**
 * 期间变量（eb_periodvariable.grouptype）的分组类型。
 */
public enum EbPeriodvariableGroupTypeEnum {
    /** 期间偏移变量 */
    PERIOD("1"),
    /** 年变量：基准年及其偏移年 */
    YEAR("2");

    private final String value;

    EbPeriodvariableGroupTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns a fixed-size one-element list from Arrays.asList, so adding to it throws; YEAR gives
     * ["2"].
     */
    public List<String> getValueStringList() {
        return Arrays.asList(value);
    }
}

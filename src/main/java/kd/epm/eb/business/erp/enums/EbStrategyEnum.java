/*
 * Allocation scheme strategies, by dimension or by template, each carrying a fixed code string
 * returned by getNumber.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 分配方案的分配策略：按维度、按模板
 */
public enum EbStrategyEnum {

    DIMENSION("dimension"),
    TEMPLATE("template");

    private final String number;

    EbStrategyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

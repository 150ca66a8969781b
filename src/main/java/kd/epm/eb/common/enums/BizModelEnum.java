/*
 * Names the one preset business model, AnnualBudget, so it can be found by that number.
 */
package kd.epm.eb.common.enums;

/**
 * 预置的业务模型：编码为业务模型（eb_businessmodel）的编码
 */
public enum BizModelEnum {
    AUNNALBUDGET("AnnualBudget");

    private final String number;

    BizModelEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

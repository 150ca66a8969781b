/*
 * Each constant carries the string code "0", "1" or "2", and this enum has no lookup from a code
 * back to a constant.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单的拆分类型（splitbilltype）：普通单，或集中审批拆出的汇总单、子单
 */
public enum CentralBillType {
    Normal("0"),
    Central("1"),
    Child("2");

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Single-value enum whose number, "success", is the text handed back when a child page closes.
 */
package kd.epm.eb.formplugin.api;

/**
 * 子界面关闭时返回给父界面的结果
 */
public enum ReturnAndCloseEnum {
    SUCCESS("success");

    private final String number;

    ReturnAndCloseEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

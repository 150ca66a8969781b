/*
 * Holds one spread purpose with its integer index; only the view type exists, and its index is 0.
 */
package kd.epm.eb.common.enums;

/**
 * 表格的用途：模板设计器中预览模板（变量取设计态的值）
 */
public enum SpreadTypeEnum {
    SPREADTYPE_VIEW(0);

    private final int index;

    SpreadTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

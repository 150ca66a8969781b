/*
 * Two stored codes: "1" for entries keyed in by hand, "2" for system-generated ones.
 */
package kd.epm.eb.common.enums;

/**
 * 抵销分录的来源状态：手工录入、系统生成
 */
public enum OffsetEntryStatusEnum {

    INPUT("1"),
    SYSGEN("2");

    private final String index;

    OffsetEntryStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

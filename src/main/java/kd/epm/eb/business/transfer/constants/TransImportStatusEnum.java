/*
 * Status codes written on import records after importing: 1 success, 2 failure; matching writes 0
 * before that.
 */
package kd.epm.eb.business.transfer.constants;

/**
 * 导入的状态：成功、失败
 */
public enum TransImportStatusEnum {

    SUCCESS("1"),
    FAIL("2");

    private final String type;

    TransImportStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

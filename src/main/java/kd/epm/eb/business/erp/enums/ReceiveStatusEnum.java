/*
 * Receive-data status codes. ErpReceiveHelper loads only INIT rows and sets them to RECEIVED once
 * they are mapped.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 接收数据的状态：已解析待接收、已接收
 */
public enum ReceiveStatusEnum {
    INIT("0"),
    RECEIVED("1");

    private final String code;

    ReceiveStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the maker's planning base library: the states of a scheme notice (none yet, waiting for the
// receiver to confirm, received).
package kd.epm.epbs.business.erp.enums;

public enum McSchemeNoticeStatusEnum {
    NULL("0"),
    WAIT_CONFIRM("1"),
    RECEIVED("2");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

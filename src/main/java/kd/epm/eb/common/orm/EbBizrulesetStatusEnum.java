/*
 * Maps each status to its database text; compare stored status strings with getDbStatusString, not
 * with the enum name.
 */
package kd.epm.eb.common.orm;

/**
 * 业务规则（eb_bizruleset）的状态：库中 fstatus 为 1 时已发布（启用），0 时未发布
 */
public enum EbBizrulesetStatusEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String dbStatusString;

    EbBizrulesetStatusEnum(String dbStatusString) {
        this.dbStatusString = dbStatusString;
    }

    public String getDbStatusString() {
        return dbStatusString;
    }
}

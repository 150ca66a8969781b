/*
 * Two import modes stored as "1" and "2", the values of the radio group.
 */
package kd.epm.eb.common.enums;

/**
 * 导入方式（单选 radiogroupfield 的取值）：仅新增、新增并更新
 */
public enum ImportEnum {

    IMPORTTYPE_NEW("1"),
    IMPORTTYPE_ADDANDUPADTA("2");

    private final String index;

    ImportEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

/*
 * Maps the two template categories used in template permission records to their stored codes.
 */
package kd.epm.eb.common.templateperm;

/**
 * 模板权限记录的模板类别
 */
public enum TemplateTypeEnum {
    /**
     * getCode returns "1" or "2", not the constant name.
     */
    BUDGET("1"),
    ANALYSIS("2");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

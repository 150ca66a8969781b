/*
 * Names four detail tabs by code; each code is spelled the same as a list field of GetDetailResp.
 */
package kd.epm.eb.formplugin.datatrace.enums;

/**
 * 详情tab类型枚举。
 */
public enum DetailTabEnum {
    REPORTS("reports"),
    SOURCE_REPORTS("sourceReports"),
    SOURCE_DOCS("sourceDocs"),
    DIMENSION_COMBO("dimensionCombo");

    private final String code;

    DetailTabEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

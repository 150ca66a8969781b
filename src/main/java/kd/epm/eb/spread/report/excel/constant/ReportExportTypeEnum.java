/*
 * Export types mapped to string values. getByValue turns a value back into its constant.
 */
package kd.epm.eb.spread.report.excel.constant;

/**
 * 报表导出类型，值为导出界面 exporttype 下拉项的值
 */
public enum ReportExportTypeEnum {
    EXPORT_DATA("1"),
    EXPORT_TEMPLATE("2"),
    EXPORT_BY_ORG("3"),
    EXPORT_TEMPLATE_DATA("4");

    private final String value;

    ReportExportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ReportExportTypeEnum getByValue(String value) {
        for (ReportExportTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // An unknown or null value returns null rather than throwing, so callers must check the
        // result.
        return null;
    }
}

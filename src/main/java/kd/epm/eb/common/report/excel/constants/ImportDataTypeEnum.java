package kd.epm.eb.common.report.excel.constants;

/**
 * 导入数据方式
 */
public enum ImportDataTypeEnum {
    /** 覆盖导入 */
    value_cover_import,
    /** 累加导入 */
    value_add_import
}

/*
 * Three callers identified by constant name alone, with no stored code.
 */
package kd.epm.eb.common.enums;

/**
 * POI 导出的调用方
 */
public enum POIExportCallerEnum {
    REPORT, RPA, RPTSECTION
}

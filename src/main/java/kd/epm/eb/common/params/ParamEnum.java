/*
 * Parameter numbers as enum constants; each constant's name is the stored code.
 */
package kd.epm.eb.common.params;

/**
 * 体系参数：编号即参数设置（eb_paramsetting）中的参数编号
 */
public enum ParamEnum {
    BG018,
    BG025,
    BG026,
    BG027,
    BG039,
    BG040,
    BG044,
    BG072,
    BG075,
    BGC_HIDE_002
}

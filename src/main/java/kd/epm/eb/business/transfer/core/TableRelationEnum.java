/*
 * Business types; their names are stored as biztype and turned back into constants with valueOf by
 * ImportHandler.
 */
package kd.epm.eb.business.transfer.core;

/**
 * 可导出、导入的业务类型
 */
public enum TableRelationEnum {
    TEMPLATE,
    RULE,
    RULEBATCH,
    EXAMINE
}

/*
 * Editor versions a template can carry; V2 is the only constant.
 */
package kd.epm.eb.common.orm;

/**
 * 模板编辑器版本
 */
public enum EbTemplateVersionEnum {
    V2
}

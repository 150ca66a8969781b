package kd.epm.eb.common.constant;

/**
 * 动态模板设计相关页面共用的常量
 */
public interface DynamicTemplateConstant {
}

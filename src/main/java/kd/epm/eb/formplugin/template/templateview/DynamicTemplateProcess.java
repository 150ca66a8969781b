package kd.epm.eb.formplugin.template.templateview;

/**
 * 动态模板设计器（1.0）：2.0 设计器的日志记在它的名下
 */
public class DynamicTemplateProcess {
}

package kd.epm.eb.formplugin;

/**
 * 预算表单插件的基类：宿主表单插件加上公共方法（CommonMethod）。
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CommonMethod {
}

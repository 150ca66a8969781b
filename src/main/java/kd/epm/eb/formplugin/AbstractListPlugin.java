package kd.epm.eb.formplugin;

/**
 * 预算列表插件的基类：宿主列表插件加上公共方法（CommonMethod）。
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin implements CommonMethod {
}

package kd.epm.eb.formplugin;

/**
 * 列表插件基类
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin {
}

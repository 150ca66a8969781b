package kd.epm.eb.formplugin;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 预算基础资料插件的基类：宿主基础资料插件加上公共方法（CommonMethod）。
 */
public abstract class AbstractBasePlugin extends AbstractBasePlugIn implements CommonMethod {
}

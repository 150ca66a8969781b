/*
 * Base for budget basedata plugins, adding the shared plugin methods and a logger.
 */
package kd.epm.eb.formplugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算基础资料插件的基类：宿主基础资料插件加上公共方法（CommonMethod）。
 */
public abstract class AbstractBasePlugin extends AbstractBasePlugIn implements CommonMethod {

    /**
     * getClass() names the log after the concrete subclass.
     */
    protected final Log log = LogFactory.getLog(getClass());
}

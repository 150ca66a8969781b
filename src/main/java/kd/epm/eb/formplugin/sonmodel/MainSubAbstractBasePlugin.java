/*
 * Abstract base for basic-data forms under main/sub models; it adds only a shared logger for its
 * subclasses.
 */
package kd.epm.eb.formplugin.sonmodel;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 主子体系下的基础资料表单
 */
public abstract class MainSubAbstractBasePlugin extends AbstractBasePlugin {

    protected static final Log log = LogFactory.getLog(MainSubAbstractBasePlugin.class);
}

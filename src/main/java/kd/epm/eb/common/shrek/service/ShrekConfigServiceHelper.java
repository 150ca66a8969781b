/*
 * Both methods return a fresh ShrekConfig with its defaults, so a caller may change the one it
 * gets without affecting other callers.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * 多维数据库同步设置：默认不删除成员的数据
 */
public class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    public static ShrekConfig getBgMDConfig() {
        return new ShrekConfig();
    }

    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return new ShrekConfig();
    }
}

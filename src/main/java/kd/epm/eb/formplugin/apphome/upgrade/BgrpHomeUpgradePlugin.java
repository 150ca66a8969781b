/*
 * Starts the menu permission upgrade in a background thread pool as soon as the upgrade navigation
 * page creates its data, so opening the page does not wait for it.
 */
package kd.epm.eb.formplugin.apphome.upgrade;

import java.util.EventObject;

import kd.epm.eb.business.upgrade.BgrpMenuPermUpgradeService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 *  BGRP首页升级导航界面
 */
public class BgrpHomeUpgradePlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //手动升级菜单权限
        EpmThreadPools.CommPools.execute(() -> {
            BgrpMenuPermUpgradeService.getInstance().upgradeMenuPerm();
        });
    }

}

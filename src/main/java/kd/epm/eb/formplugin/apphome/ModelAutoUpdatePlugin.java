/*
 * On new data, runs the automatic view-member upgrade for this view and then the permission-item
 * upgrade; the form does nothing else.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;

import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.business.upgrade.PermItemUpgradeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 模型自动升级插件
 */
public class ModelAutoUpdatePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 视图成员自动升级
        ViewMemberUpgradeService.viewMemberUpgradeByAuto(this.getView());
        PermItemUpgradeService.getInstance().upgrade();
    }

}

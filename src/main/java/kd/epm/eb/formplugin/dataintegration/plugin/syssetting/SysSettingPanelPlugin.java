package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.PCPage.PCPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;

/**
 * 成员映射界面中一侧系统的设置面板：按对接方案类型给出映射保存的系统设置（参数 SystemSetting、SchemeType）
 */
public class SysSettingPanelPlugin extends AbstractFormPlugin implements PCPageHandler {

    @Override
    public void onCall(PCPageEvent event) {
        if (event instanceof SysSettingSelEvent) {
            String setting = (String) this.getView().getFormShowParameter().getCustomParam("SystemSetting");
            if (StringUtils.isNotEmpty(setting)) {
                IntegrationSchemeType schemeType = IntegrationSchemeType.getTypeByVal(
                        (String) this.getView().getFormShowParameter().getCustomParam("SchemeType"));
                ((SysSettingSelEvent) event).setResult(EASDataIntegrationUtil.desSysSetting(setting, schemeType));
            }
        }
    }
}

/*
 * Request–reply event: the parent sends it, and the system page's handler stores its setting in
 * result.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面向系统页面取其系统设置，由系统页面填入结果
 */
public class SysSettingSelEvent extends PCPageEvent {

    /**
     * Stays null when no handler on the target page fills it.
     */
    private SysSettingInfo result;

    public SysSettingInfo getResult() {
        return result;
    }

    public void setResult(SysSettingInfo result) {
        this.result = result;
    }
}

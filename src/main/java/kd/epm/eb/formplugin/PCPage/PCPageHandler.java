/*
 * Plugins implementing this contract receive parent–child page events through onCall.
 */
package kd.epm.eb.formplugin.PCPage;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 接收父子页面事件的插件
 */
public interface PCPageHandler {

    void onCall(PCPageEvent event);
}

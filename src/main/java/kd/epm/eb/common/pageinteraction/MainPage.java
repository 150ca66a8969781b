/*
 * Broadcasts a command to every plugin on the view that implements MainPage, including the sender
 * if it is one of them.
 */
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * 页面间消息：sendMsg 把命令交给视图上所有实现 MainPage 的插件，由其 dealMsg 处理
 */
public interface MainPage {

    default void sendMsg(IFormView view, CommandParam param) {
        if (view == null) {
            return;
        }
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        proxy.getPlugIns().forEach(plugin -> {
            if (plugin instanceof MainPage) {
                ((MainPage) plugin).dealMsg(param);
            }
        });
    }

    /**
     * Does nothing by default, so a plugin ignores messages until it overrides this.
     */
    default void dealMsg(CommandParam com) {
    }
}

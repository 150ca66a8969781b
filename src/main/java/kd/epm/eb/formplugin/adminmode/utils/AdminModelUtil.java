/*
 * Guards page actions in admin mode, which is set by the adminmode custom parameter: it shows a
 * tip, and for toolbar clicks it also cancels the click.
 */
package kd.epm.eb.formplugin.adminmode.utils;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * 后台管理员模式：打开页面的一方以参数 adminmode 标明；该模式下只能查看，不能进入明细
 */
public class AdminModelUtil {
    public static final String ADMIN_MODE = "adminmode";

    private AdminModelUtil() {
    }

    /**
     * 页面处于后台管理员模式时提示并返回 true，调用方应就此返回
     */
    public static boolean checkAdminModeNeedResult(Long modelId, IFormView view) {
        // The parameter goes through String.valueOf, so a missing value becomes "null" and reads
        // as false; only Boolean.TRUE or text equal to true, ignoring case, turns the mode on.
        if (!Boolean.parseBoolean(String.valueOf((Object) view.getFormShowParameter().getCustomParam(ADMIN_MODE)))) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("后台管理员模式下不能执行此操作。", "AdminModelUtil_0", "epm-eb-formplugin"));
        return true;
    }

    /**
     * 后台管理员模式下，除 allowItems 外的工具栏按钮被取消并提示
     */
    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView view, Set<String> allowItems) {
        // Allowed items are checked first, so clicking them never shows the tip.
        if (!allowItems.contains(evt.getItemKey()) && checkAdminModeNeedResult(modelId, view)) {
            evt.setCancel(true);
        }
    }
}

/*
 * Localized message texts for form plugins: a prompt to pick the named item, and a notice that
 * snapshot data is missing.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务提示文本
 */
public class BusinessTipUtils {

    private BusinessTipUtils() {
    }

    public static String checkSelect(String name) {
        // name fills the %s of the localized pattern.
        return ResManager.loadKDString("请选择%s。", "BusinessTipUtils_0", "epm-eb-formplugin", name);
    }

    public static String notSnapTable() {
        return ResManager.loadKDString("快照数据不存在，请重新拉取。", "BusinessTipUtils_1", "epm-eb-formplugin");
    }
}

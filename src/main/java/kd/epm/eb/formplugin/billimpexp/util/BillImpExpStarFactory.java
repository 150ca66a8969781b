/*
 * Static factory that returns a new BillExportStart for the given entry key.
 */
package kd.epm.eb.formplugin.billimpexp.util;

import java.util.Map;

import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;

/**
 * 分录导入导出的启动类
 */
public class BillImpExpStarFactory {

    private BillImpExpStarFactory() {
    }

    public static BillExportStart getExportStart(String entryKey, Map<String, Object> param) {
        return new BillExportStart(entryKey);
    }
}

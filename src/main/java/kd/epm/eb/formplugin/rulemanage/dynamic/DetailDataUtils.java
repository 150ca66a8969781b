/*
 * Opens the cell-detail list by handing everything to DynamicEntryEntityUtils, which shows it as a
 * modal dynamic entry form; nothing else happens here.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

/**
 * 明细数据：在动态分录页面中列出单元格明细。
 */
public class DetailDataUtils {

    private DetailDataUtils() {
    }

    public static void openDynamicEntryEntity(IFormView view, DynamicEntryEntityPojo dynamicEntryEntityPojo, CloseCallBack closeCallBack) {
        DynamicEntryEntityUtils.openDynamicEntryEntity(view, dynamicEntryEntityPojo, closeCallBack);
    }
}

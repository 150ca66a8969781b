/*
 * Static helpers shared by the rule-list classes: building per-tab cache and control keys, reading
 * the selected business model id, and logging at info level.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;

/**
 * 业务规则列表的公共方法
 */
public class BizRuleGroupListCommon2 {

    private BizRuleGroupListCommon2() {
    }

    /** 页签对应的控件或缓存名：前缀加页签标识，如 focus_node_id_data */
    public static String getControlNameFromTab(String prefix, String tab) {
        return prefix + tab;
    }

    /** 当前选中的业务模型，未选时为 0 */
    public static Long getBizModelId(IDataModel model) {
        // With no business model selected, 0 is returned, so filters built from it match id 0.
        DynamicObject bizModel = (DynamicObject) model.getValue("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    public static void doLog(String message, Log log) {
        log.info(message);
    }
}

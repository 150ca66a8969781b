/*
 * Looks up one parameter row for a model, parses its JSON value and reports whether the
 * multidimension object has an entry keyed by the business model id.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 控制参数：调整单控制维度映射参数（参数设置 eb_paramsetting 中编号 eb_adjustdimmappingparam088 的 multidimension）
 */
public class ControlParamsSettingUtil {

    private ControlParamsSettingUtil() {
    }

    /** 业务模型是否按新的控制维度映射比对调整单与余额 */
    public static boolean isNewAdjustMapping(Long modelId, Long bizModelId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_paramsetting", "value",
                new QFilter("model", "=", modelId).and("number", "=", "eb_adjustdimmappingparam088").toArray());
        if (row == null) {
            return false;
        }
        JSONObject mapping = JSON.parseObject(row.getString("value")).getJSONObject("multidimension");
        // The id is compared as text, so bizModelId 123 matches key "123"; a missing parameter row
        // or a missing multidimension object gives false.
        return mapping != null && mapping.containsKey(String.valueOf(bizModelId));
    }
}

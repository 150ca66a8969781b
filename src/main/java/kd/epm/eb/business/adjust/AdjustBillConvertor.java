/*
 * Turns a stored adjustment bill into an AdjustBill that holds one map of dimension number to
 * member number for each entry row. The fixed system fields come first, then the business model's
 * custom dimensions.
 */
package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 调整单（eb_adjustbill，分录 adjdetailentity 的 entity、account、budgetperiod 与自定义维度字段存成员编码）转为计算视图
 */
public class AdjustBillConvertor {

    private AdjustBillConvertor() {
    }

    /** withRows 为真时带上各分录行的维度成员 */
    public static AdjustBill dynamic2AdjustBill(DynamicObject adjustBill, boolean withRows) {
        Long modelId = adjustBill.getLong("model");
        Long bizModelId = adjustBill.getLong("bizmodel");
        AdjustBill bill = new AdjustBill(modelId, bizModelId);
        // A header-only bill has model and business model but an empty row list.
        if (!withRows) {
            return bill;
        }
        // Entry field name to dimension number; LinkedHashMap keeps the system dimensions ahead of
        // the custom ones.
        Map<String, String> fields = new LinkedHashMap<>(8);
        fields.put("entity", SysDimensionEnum.Entity.getNumber());
        fields.put("account", SysDimensionEnum.Account.getNumber());
        fields.put("budgetperiod", SysDimensionEnum.BudgetPeriod.getNumber());
        // Custom keys are lower-cased dimension numbers, the field names the entry rows use.
        AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId).forEach((key, dimension) -> fields.put(key, dimension.getNumber()));
        for (DynamicObject row : adjustBill.getDynamicObjectCollection("adjdetailentity")) {
            Map<String, String> members = new LinkedHashMap<>(8);
            fields.forEach((field, dimNumber) -> {
                String member = row.getString(field);
                // Empty or null fields are dropped, so a row's map may lack some dimensions.
                if (member != null && !member.isEmpty()) {
                    members.put(dimNumber, member);
                }
            });
            // Rows are appended in entry order, so list index i is the entry row that services
            // later report as row i.
            bill.getRowMembers().add(members);
        }
        return bill;
    }
}

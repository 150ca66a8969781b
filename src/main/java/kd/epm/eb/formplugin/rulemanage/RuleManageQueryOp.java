package kd.epm.eb.formplugin.rulemanage;

import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import java.util.Map;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则的查询
 */
public class RuleManageQueryOp {

    private RuleManageQueryOp() {
    }

    /** 规则保存的公式项；规则不存在时为空列表。 */
    public static List<FormulaPojo> getFormulaPojoList(Long ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", "formulajson", new QFilter("id", "=", ruleId).toArray());
        List<FormulaPojo> formula = rule == null ? null : JsonUtils.readValue(rule.getString("formulajson"), new TypeReference<List<FormulaPojo>>() {
        });
        return formula == null ? new ArrayList<>(0) : formula;
    }

    /** 已保存的规则还原为规则行：编码、名称、体系与业务模型、主维度、状态、顺序、执行范围、公式项与规则视图。 */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(Collection<Long> ruleIds) {
        List<RuleManageRowPojo> rows = new ArrayList<>(ruleIds.size());
        for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset",
                "id,number,name,model,bizctrlrange,maindimension,status,seq,executerange,formulajson,ruleview",
                new QFilter("id", "in", ruleIds).toArray(), "seq")) {
            RuleManageRowPojo row = new RuleManageRowPojo();
            row.setIdString(rule.getString("id"));
            row.setNumberString(rule.getString("number"));
            row.setShowNameString(rule.getString("name"));
            row.setModelIdLongString(rule.getString("model"));
            row.setBusinessModelIdLongString(rule.getString("bizctrlrange"));
            row.setDimensionNumberString(rule.getString("maindimension"));
            row.setEnableBoolean("1".equals(rule.getString("status")));
            row.setOrderNumberInteger(rule.getInt("seq"));
            row.setExecuterangeString(rule.getString("executerange"));
            List<FormulaPojo> formula = JsonUtils.readValue(rule.getString("formulajson"), new TypeReference<List<FormulaPojo>>() {
            });
            row.setFormulaPojoList(formula == null ? new ArrayList<>(0) : formula);
            row.setRuleView(JsonUtils.readValue(rule.getString("ruleview"), new TypeReference<Map<String, String>>() {
            }));
            rows.add(row);
        }
        return rows;
    }
}

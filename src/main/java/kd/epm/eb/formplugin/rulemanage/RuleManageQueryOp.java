package kd.epm.eb.formplugin.rulemanage;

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
}

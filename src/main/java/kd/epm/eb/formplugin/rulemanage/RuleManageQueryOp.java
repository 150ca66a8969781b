/*
 * Reads saved rules from the eb_bizruleset entity and turns them into the pojos the rule editor
 * works with. getRuleManageRowPojoList does the main work: one query fetches every requested rule
 * ordered by seq. Each row is then filled from plain columns, from the model cache for the main
 * dimension's number, and from three JSON columns. getEditRuleManageRowPojoList builds on that
 * result and relabels each row as the edit copy of a released rule, while getFormulaPojoList reads
 * only one rule's formula JSON. All methods are static and share no state.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import java.util.Map;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

/**
 * 规则的查询
 */
public class RuleManageQueryOp {

    /**
     * Only static helpers; no instance is ever needed.
     */
    private RuleManageQueryOp() {
    }

    /** 规则保存的公式项；规则不存在时为空列表。 */
    public static List<FormulaPojo> getFormulaPojoList(Long ruleId) {
        // queryOne gives null when no rule has this id. That case, like formula JSON that reads as
        // null, ends in an empty list rather than null.
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", "formulajson", new QFilter("id", "=", ruleId).toArray());
        List<FormulaPojo> formula = rule == null ? null : JsonUtils.readValue(rule.getString("formulajson"), new TypeReference<List<FormulaPojo>>() {
        });
        return formula == null ? new ArrayList<>(0) : formula;
    }

    /** 已保存的规则还原为规则行：编码、名称、体系与业务模型、主维度、状态、顺序、执行范围、公式项、适用范围与规则视图。 */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(Collection<Long> ruleIds) {
        // ruleIds must not be null. Its size only presizes the list, because ids that match no
        // rule produce no row.
        List<RuleManageRowPojo> rows = new ArrayList<>(ruleIds.size());
        // Rows follow the rules' saved seq order, not the order of ruleIds. A duplicate id in the
        // collection still yields only one row per stored rule.
        for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset",
                "id,number,name,model,bizctrlrange,maindimension,status,seq,executerange,formulajson,usescope,ruleview",
                new QFilter("id", "in", ruleIds).toArray(), "seq")) {
            RuleManageRowPojo row = new RuleManageRowPojo();
            row.setIdString(rule.getString("id"));
            row.setNumberString(rule.getString("number"));
            row.setShowNameString(rule.getString("name"));
            row.setModelIdLongString(rule.getString("model"));
            row.setBusinessModelIdLongString(rule.getString("bizctrlrange"));
            // The main dimension is stored by id, but the row wants its number, so it is looked up
            // in the cache of the rule's own model.
            row.setDimensionNumberString(ModelCacheContext.getOrCreate(rule.getLong("model")).getDimension(rule.getLong("maindimension")).getNumber());
            // Status is stored as text. Only "1" counts as enabled; any other value, including
            // null, gives false.
            row.setEnableBoolean("1".equals(rule.getString("status")));
            row.setOrderNumberInteger(rule.getInt("seq"));
            row.setExecuterangeString(rule.getString("executerange"));
            List<FormulaPojo> formula = JsonUtils.readValue(rule.getString("formulajson"), new TypeReference<List<FormulaPojo>>() {
            });
            // Uses the same null-to-empty rule as getFormulaPojoList, so callers can iterate the
            // list without a null check.
            row.setFormulaPojoList(formula == null ? new ArrayList<>(0) : formula);
            row.setRuleRangePojoList(getRuleRangePojoList(rule.getString("usescope")));
            // ruleview is passed on exactly as read. Unlike the formula list, it is not replaced
            // when the JSON reads as null.
            row.setRuleView(JsonUtils.readValue(rule.getString("ruleview"), new TypeReference<Map<String, String>>() {
            }));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Turns the use-scope JSON into one RuleRangePojo per dimension condition, each with its
     * member conditions. Parsing itself is done by RuleManageJsonUtil.getConditions2.
     */
    private static List<RuleRangePojo> getRuleRangePojoList(String useScope) {
        List<RuleRangePojo> ranges = new ArrayList<>(8);
        for (FormulaCondition condition : RuleManageJsonUtil.getConditions2(useScope)) {
            RuleRangePojo range = new RuleRangePojo();
            // Ids are Longs that may be null. They become strings only when present, so a missing
            // id stays null instead of turning into the text "null".
            range.setIdString(condition.getDimension() == null ? null : String.valueOf(condition.getDimension()));
            range.setNumberString(condition.getDimensionNumber());
            List<RuleRangMemberPojo> members = new ArrayList<>(condition.getMemberList().size());
            for (MemberCondition memberCondition : condition.getMemberList()) {
                RuleRangMemberPojo member = new RuleRangMemberPojo();
                member.setNumberString(memberCondition.getNumber());
                member.setNameString(memberCondition.getName());
                member.setScopeString(memberCondition.getScope());
                // The same null rule holds for the member's view id.
                member.setViewIdString(memberCondition.getViewIdLong() == null ? null : String.valueOf(memberCondition.getViewIdLong()));
                members.add(member);
            }
            range.setRuleRangMemberPojoList(members);
            ranges.add(range);
        }
        return ranges;
    }

    /**
     * 已发布规则的编辑态规则行：编码为原编码加 ".edit"，未发布；体系中已有该编辑态规则时取其 id，否则取新 id。
     */
    public static List<RuleManageRowPojo> getEditRuleManageRowPojoList(List<Long> ruleIds) {
        List<RuleManageRowPojo> rows = getRuleManageRowPojoList(ruleIds);
        for (RuleManageRowPojo row : rows) {
            // Example: a rule numbered R001 gets the edit number R001.edit.
            String editNumber = row.getNumberString() + ".edit";
            // The lookup is limited to the same model and business model, so an edit copy with the
            // same number under another model is not reused.
            DynamicObject editRule = QueryServiceHelper.queryOne("eb_bizruleset", "id", new QFilter("model", "=", Long.valueOf(row.getModelIdLongString()))
                    .and("bizctrlrange", "=", Long.valueOf(row.getBusinessModelIdLongString())).and("number", "=", editNumber).toArray());
            // Reusing the existing id makes a later save target the one edit copy instead of a
            // second one. When no edit copy exists, a fresh global id is drawn.
            row.setIdString(editRule == null ? String.valueOf(DB.genGlobalLongId()) : editRule.getString("id"));
            row.setNumberString(editNumber);
            // The edit copy always starts disabled, whatever the released rule's status, and is
            // typed EDIT.
            row.setEnableBoolean(false);
            row.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
        }
        return rows;
    }
}

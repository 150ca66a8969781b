/*
 * Scheduled task over every eb_bizruleset of the model. Each rule is loaded as a
 * RuleManageRowPojo, and missing views are filled in. The rule is checked and reorganised inside a
 * single-row ModelPojo, then gathered and saved. After each attempt the rule record's errormsg is
 * rewritten, and the numbers of failed rules are joined into the feedback message.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 升级旧规则的后台任务（参数 modelId）：体系的每条规则按现行格式重新整理并保存。公式成员中使用视图的维度缺视图的，
 * 补上规则所在业务模型中该维度的视图，再照保存规则时校验。校验不过的规则记下错误信息（errormsg），升级了的清空。
 * 反馈 {"status":"true"}；有规则失败时为 {"status":"failed","msg":...}，各规则的错误由列表列出。
 */
public class UpdateOldRuleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long modelId = ObjUtils.getLong(params.get("modelId"));
        List<Long> ruleIds = new ArrayList<>(16);
        QueryServiceHelper.query("eb_bizruleset", "id", new QFilter("model", "=", modelId).toArray()).forEach(rule -> ruleIds.add(rule.getLong("id")));
        List<String> failed = new ArrayList<>(4);
        for (RuleManageRowPojo row : RuleManageQueryOp.getRuleManageRowPojoList(ruleIds)) {
            String error = null;
            // Each rule is handled alone, so one KDBizException does not stop the rest. Any other
            // exception ends the task before feedback is sent.
            try {
                fillViews(row);
                ModelPojo modelPojo = new ModelPojo();
                // A one-row ModelPojo lets the shared check-and-reorganise path validate just this
                // rule.
                modelPojo.setRuleManageRowPojoList(Collections.singletonList(row));
                RuleUtils.checkAndReorganize(null, modelPojo);
                RuleUtils.saveRuleGatherPojo(RuleUtils.getRuleGatherPojo(modelPojo.getRuleManageRowPojoList()));
            } catch (KDBizException e) {
                error = e.getMessage();
                failed.add(row.getNumberString());
            }
            // The record is reloaded and saved after every attempt; on success error is null,
            // which clears an earlier message.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ObjUtils.getLong(row.getIdString()), "eb_bizruleset");
            rule.set("errormsg", error);
            SaveServiceHelper.save(new DynamicObject[]{rule});
        }
        Map<String, Object> data = new HashMap<>(2);
        // Status is the text "true", not a boolean. Failed numbers A01 and A02 would appear in msg
        // as A01,A02.
        data.put("status", failed.isEmpty() ? "true" : "failed");
        if (!failed.isEmpty()) {
            data.put("msg", ResManager.loadResFormat("规则%1升级失败。", "UpdateOldRuleTask_0", "epm-eb-formplugin", String.join(",", failed)));
        }
        feedbackCustomdata(data);
    }

    /** 公式成员中使用视图而未记视图的维度，记上规则业务模型中该维度的视图 */
    private static void fillViews(RuleManageRowPojo row) {
        for (FormulaPojo formulaPojo : row.getFormulaPojoList()) {
            // Only member-type formulas get views; other formula types are left unchanged.
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }
            // The main member uses the rule row's dimension number, and each non-main member uses
            // its own.
            formulaPojo.setViewIdString(viewOf(row, row.getDimensionNumberString(), formulaPojo.getViewIdString()));
            if (formulaPojo.getNotMainMemberList() != null) {
                for (FormulaMembPojo member : formulaPojo.getNotMainMemberList()) {
                    member.setViewIdString(viewOf(row, member.getDimNumber(), member.getViewIdString()));
                }
            }
        }
    }

    /**
     * Keeps the given id when the dimension has no view or a non-empty id is already set.
     * Otherwise it looks up the view for the rule's model, business model and dimension, and keeps
     * the old value when that lookup yields no id.
     */
    private static String viewOf(RuleManageRowPojo row, String dimNumber, String viewIdString) {
        if (!RuleJsUtils.dimHasView(dimNumber) || IDUtils.isNotEmptyLong(IDUtils.toLong(viewIdString))) {
            return viewIdString;
        }
        Long viewId = RuleJsUtils.getViewId(ObjUtils.getLong(row.getModelIdLongString()), ObjUtils.getLong(row.getBusinessModelIdLongString()), dimNumber);
        return IDUtils.isNotEmptyLong(viewId) ? String.valueOf(viewId) : viewIdString;
    }
}

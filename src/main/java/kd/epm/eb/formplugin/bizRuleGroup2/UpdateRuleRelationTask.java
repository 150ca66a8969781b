/*
 * Runs three model-wide steps in a fixed order and reports the outcome through feedbackCustomdata:
 * adding none members to rule ranges, filling none-member groups, then updating the rule graph.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 升级规则依赖的后台任务（参数 modelId）：重建体系规则与维度的关系——规则的适用范围补上其数据集各维度的无成员，
 * 规则记下所涉及的维度，维度无成员分组补全，规则关系图随之更新。反馈 {"status":"true"}，出错时 {"status":"failed","msg":...}。
 */
public class UpdateRuleRelationTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long modelId = ObjUtils.getLong(params.get("modelId"));
        Map<String, Object> data = new HashMap<>(2);
        // A KDBizException from any step skips the steps after it and becomes the failed msg. Any
        // other exception ends the task before feedback is sent.
        try {
            RuleUtils.addDimensionNone(modelId);
            RuleRelationService.getInstance().addDimNoneMem2DimGroup(modelId);
            RuleGraphService.getInstance().updateGraphByModel(modelId);
            data.put("status", "true");
        } catch (KDBizException e) {
            data.put("status", "failed");
            data.put("msg", e.getMessage());
        }
        feedbackCustomdata(data);
    }
}

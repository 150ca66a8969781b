/*
 * Creates and saves rule execution schemes. createExecCaseByOrder numbers the new scheme within
 * its model and writes one entry per rule in the given order.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 规则执行方案（eb_ruleexeccase：model、bizmodel，分录 entryentity 的 bizrule、seq 为按顺序执行的规则）
 */
public class RuleCaseService {

    private static final RuleCaseService INSTANCE = new RuleCaseService();

    public static RuleCaseService getInstance() {
        return INSTANCE;
    }

    /** 按给定顺序生成执行方案，编码为 RC 加体系中方案的序号 */
    public DynamicObject createExecCaseByOrder(List<Long> ruleIds, Long modelId, Long bizModelId) {
        // Starts from the number of schemes in the model, so a model with 3 schemes first tries
        // RC4.
        int count = QueryServiceHelper.query("eb_ruleexeccase", "id", new QFilter("model", "=", modelId).toArray()).size();
        // Skips numbers already in use: if RC4 exists, RC5 is tried next, and so on until a free
        // one is found.
        while (QueryServiceHelper.exists("eb_ruleexeccase", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "RC" + (count + 1))})) {
            count++;
        }
        DynamicObject ruleCase = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        ruleCase.set("number", "RC" + (count + 1));
        // The name uses the same sequence number as the code, for example RC5 with a name ending
        // in 5.
        ruleCase.set("name", ResManager.loadResFormat("规则执行方案%1", "RuleCaseService_0", "epm-eb-formplugin", count + 1));
        ruleCase.set("model", modelId);
        ruleCase.set("bizmodel", bizModelId);
        DynamicObjectCollection entries = ruleCase.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < ruleIds.size(); i++) {
            DynamicObject entry = entries.addNew();
            entry.set("bizrule", ruleIds.get(i));
            // Seq starts at 1 and follows list order; RuleCaseExecTask sorts entries by this
            // value.
            entry.set("seq", i + 1);
        }
        // Saved before returning, so the returned object carries its generated id.
        SaveServiceHelper.save(new DynamicObject[]{ruleCase});
        return ruleCase;
    }
}

/*
 * Guards rules pushed down from the main system. A lookup in the mapping relation table finds
 * which of the given rule numbers the model controls. The two check methods throw a business
 * exception naming them before an edit or a delete would go ahead.
 */
package kd.epm.eb.business.erp.service;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主体系管控的业务规则：由主体系下发的规则记在 ERP 映射关系（eb_erp_mappingrelation，entitynumber 为 eb_bizruleset，
 * targetbiznumber 为规则编码）中，不能在本体系中修改或删除
 */
public class ErpRuleBusinessService {

    private static final ErpRuleBusinessService INSTANCE = new ErpRuleBusinessService();

    public static ErpRuleBusinessService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the controlled subset of ruleNumbers, with duplicates removed and sorted; numbers
     * without a mapping row are left out.
     */
    public Set<String> getControlRuleNumberStringSet(Long modelId, Collection<String> ruleNumbers) {
        QFilter filter = new QFilter("model", "=", modelId).and("entitynumber", "=", "eb_bizruleset")
                .and("targetbiznumber", "in", ruleNumbers);
        return QueryServiceHelper.query("eb_erp_mappingrelation", "targetbiznumber", filter.toArray()).stream()
                .map(row -> row.getString("targetbiznumber")).collect(Collectors.toCollection(TreeSet::new));
    }

    /** 本体系能否修改主体系管控的规则：管控的规则只在主体系修改（见 checkModifyControlRule） */
    public boolean getCanModifyControlRuleBoolean(Long modelId) {
        return false;
    }

    public void checkModifyControlRule(Long modelId, Collection<String> ruleNumbers) {
        // The TreeSet order fixes the message text: controlled rules B2 and A1 appear as "A1,B2"
        // at the front of the message, and when nothing is controlled no exception is thrown.
        Set<String> controlled = getControlRuleNumberStringSet(modelId, ruleNumbers);
        if (!controlled.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1由于主体系管控，不允许编辑。", "ErpRuleBusinessService_0",
                    "epm-eb-formplugin", String.join(",", controlled)));
        }
    }

    public void checkDeleteControlRule(Long modelId, Collection<String> ruleNumbers) {
        Set<String> controlled = getControlRuleNumberStringSet(modelId, ruleNumbers);
        if (!controlled.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1由于主体系管控，不允许删除。", "ErpRuleBusinessService_1",
                    "epm-eb-formplugin", String.join(",", controlled)));
        }
    }
}

/*
 * Resolves the data type a rolling budget writes into, after confirming that the start period
 * exists in the model; failures surface as KDBizException with localized messages.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 滚动预算的规则
 */
public class RollBudgetServiceHelper {

    /**
     * Stateless shared instance returned by getInstance.
     */
    private static final RollBudgetServiceHelper INSTANCE = new RollBudgetServiceHelper();
    private static final String BUDGET = "Budget";

    public static RollBudgetServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 从起始期间起滚动写入的目标数据类型：体系中给定编码的数据类型，未给定时为编码为 Budget 的预算数据类型；起始期间不存在或没有该数据类型时报错
     */
    public DynamicObject getDataType(Long modelId, String startPeriodNumber, String dataTypeNumber) {
        // The period check runs first, so a missing period is reported even when the data type is
        // also missing.
        if (!QueryServiceHelper.exists("epm_bperiodmembertree", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", startPeriodNumber)})) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "RollBudgetServiceHelper_0", "epm-eb-common"));
        }
        // Both null and "" fall back to Budget; a blank such as " " is kept and looked up as
        // given.
        String number = StringUtils.isEmpty(dataTypeNumber) ? BUDGET : dataTypeNumber;
        DynamicObject dataType = QueryServiceHelper.queryOne("epm_datatypemembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        if (dataType == null) {
            // The message names the code that was searched, including the Budget default.
            throw new KDBizException(ResManager.loadResFormat("体系中不存在编码为“%1”的数据类型成员。", "RollBudgetServiceHelper_1", "epm-eb-common", number));
        }
        return dataType;
    }
}

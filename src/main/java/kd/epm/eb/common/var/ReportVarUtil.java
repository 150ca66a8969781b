/*
 * Looks up one period variable by model id, dimension number and variable number together, reading
 * only id, number and name from eb_periodvariable.
 */
package kd.epm.eb.common.var;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表与规则中的变量（期间变量 eb_periodvariable）
 */
public class ReportVarUtil {

    private ReportVarUtil() {
    }

    /**
     * 体系中某维度下编码为 number 的期间变量，没有时返回 null。
     */
    public static DynamicObject getPeriodvariableDynamicObject(Long modelId, String dimNumber, String number) {
        return QueryServiceHelper.queryOne("eb_periodvariable", "id,number,name",
                new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber).and("number", "=", number).toArray());
    }
}

/*
 * Turns a data set id into the number of its multidimensional cube by reading the data set's
 * number and its model's number.
 */
package kd.epm.eb.olap.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多维库计算工具。
 */
public class AlgoCalcUtils {

    private AlgoCalcUtils() {
    }

    /**
     * 数据集对应的多维库（cube）编码：数据集编码带体系编码前缀，例如 "M01_DS01"。
     */
    public static String getCubeNumber(Long datasetId) {
        // Returns null when no data set has this id, and callers such as OlapCommService then
        // return no cells.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "number,model.number",
                new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            return null;
        }
        return dataset.getString("model.number") + "_" + dataset.getString("number");
    }
}

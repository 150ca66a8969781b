/*
 * Takes the cube number from the dataset id alone, through AlgoCalcUtils, the same source that
 * ShrekOlapServiceHelper.deleteData uses.
 */
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * 多维数据库的命名：每个数据集一个立方体
 */
public class ShrekOlapUtils {

    private ShrekOlapUtils() {
    }

    /**
     * 数据集的立方体编码：体系编码_数据集编码
     */
    public static String getCubeNumber(Dataset dataset) {
        return AlgoCalcUtils.getCubeNumber(dataset.getId());
    }
}

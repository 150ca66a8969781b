/*
 * Opens a connection to the cube named by the model number, "_" and the dataset number, the same
 * name ShrekOlapServiceHelper uses. The caller must close it.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 数据集立方体的连接
 */
public class ShrekCubeServiceHelper {

    private ShrekCubeServiceHelper() {
    }

    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return new OlapConnection(model.getNumber() + "_" + dataset.getNumber());
    }
}

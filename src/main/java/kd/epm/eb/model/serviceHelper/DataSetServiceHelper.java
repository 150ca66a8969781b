/*
 * Loads eb_dataset rows of one model with id, number, name, model and businessmodel. It returns
 * either the default row through NewEbAppUtil or all rows keyed by primary key.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 体系的数据集
 */
public class DataSetServiceHelper {

    private DataSetServiceHelper() {
    }

    /**
     * 新建模体系的默认数据集
     */
    public static DynamicObject loadDefault(Long modelId) {
        return NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "id,number,name,model,businessmodel", null);
    }

    /**
     * 体系的全部数据集，按 id
     */
    public static Map<Object, DynamicObject> loadDatasets(Long modelId) {
        // LinkedHashMap keeps the load order, and keys are the raw pk objects, so lookups must use
        // the same type that getPkValue returns.
        Map<Object, DynamicObject> datasets = new LinkedHashMap<>(8);
        for (DynamicObject dataset : BusinessDataServiceHelper.load("eb_dataset", "id,number,name,model,businessmodel",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // A model with no datasets gives an empty map, never null.
            datasets.put(dataset.getPkValue(), dataset);
        }
        return datasets;
    }
}

/*
 * Loads a single epm_model record by id through the platform's cached single-record loader.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 体系（epm_model）的读取。
 */
public class ModelUtils {

    private ModelUtils() {
    }

    public static DynamicObject getModel(Long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
    }
}

/*
 * Writes a value straight into the model's data entity, bypassing the model's setter and its
 * change events.
 */
package kd.epm.eb.common.utils;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 实体数据工具
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 直接写入数据包，不触发值改变事件。
     */
    public static void setDataWithOutPropertychanged(IDataModel model, String key, Object value) {
        model.getDataEntity().set(key, value);
    }
}

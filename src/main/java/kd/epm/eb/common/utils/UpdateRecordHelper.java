/*
 * Records one-time upgrade steps in the update-record entity so they are not run twice. A caller
 * checks isUpdated with a key before running a step, then calls addRecord with the outcome. Only a
 * record saved with success true counts as done.
 */
package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 升级记录（eb_updaterecord：key、model、content、success、date）：一次性的升级做完后记下，不再重复。
 */
public class UpdateRecordHelper {

    private static final String ENTITY = "eb_updaterecord";

    private UpdateRecordHelper() {
    }

    /**
     * A key that has only failed records still returns false, so a failed upgrade is tried again
     * on the next call.
     */
    public static boolean isUpdated(String key) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("key", "=", key), new QFilter("success", "=", true)});
    }

    public static void addRecord(String key, String content, Long modelId, boolean success) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("key", key);
        record.set("model", modelId);
        record.set("content", content);
        record.set("success", success);
        // The save time comes from the server clock when the record is built.
        record.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}

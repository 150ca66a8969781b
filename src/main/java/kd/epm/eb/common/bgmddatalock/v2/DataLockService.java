/*
 * Removes the lock rules of a business model, finding them among business rule rows by model,
 * control range and rule type.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 多维数据锁定：锁定规则为业务模型下规则类型为 1 的业务规则（eb_bizruleset.ruletype）
 */
public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /** 删除业务模型的锁定规则 */
    public void dropLockRule(Long bizModelId, IModelCacheHelper modelCache) {
        // The model id comes from the given cache, so it must be the cache of the model the
        // business model belongs to. Every matching row is deleted.
        DeleteServiceHelper.delete("eb_bizruleset", new QFilter("model", "=", modelCache.getModelobj().getId())
                .and("bizctrlrange", "=", bizModelId).and("ruletype", "=", "1").toArray());
    }
}

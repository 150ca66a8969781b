/*
 * Guards saves against a running data import of the same model and type by probing the import's
 * distributed lock.
 */
package kd.epm.eb.business.transfer.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 体系数据导入（迁移）的互斥：导入期间持有体系的导入锁，保存同类数据前须能取得该锁。
 */
public class TransferMutexHelper {

    private TransferMutexHelper() {
    }

    /**
     * 导入正在进行（导入锁被占用）时拒绝保存。
     */
    public static void checkImportLockBeforeSave(Long modelId, String type) {
        // The lock name joins type and model, e.g. TEMPLATE and 10 give
        // eb_transfer_import_TEMPLATE_10; only a lock of exactly this name is detected.
        DLock lock = DLock.create("eb_transfer_import_" + type + "_" + modelId);
        if (!lock.tryLock()) {
            throw new KDBizException(ResManager.loadKDString("体系正在导入数据，请导入完成后再保存。", "TransferMutexHelper_0", "epm-eb-business"));
        }
        // The lock is released at once; it is only a probe and is not held during the save.
        lock.unlock();
    }
}

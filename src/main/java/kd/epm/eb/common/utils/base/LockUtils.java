/*
 * Runs an action for a key under a distributed lock plus a cache marker that lasts while the
 * action runs. A second caller for the same key is refused, and forceUnlock clears a marker left
 * behind.
 */
package kd.epm.eb.common.utils.base;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 按键互斥执行：持有者记在分布式缓存中（最长 30 分钟），被占用时提示稍后再试；占用残留时可强制解锁
 */
public class LockUtils {

    private static final String PREFIX = "eb_lockutils_";

    private LockUtils() {
    }

    public static void lock(String key, Runnable runnable) {
        try (DLock lock = DLock.create(PREFIX + key)) {
            // A lock already held or a marker still in the cache refuses the call at once with a
            // business error, instead of waiting.
            if (!lock.tryLock() || Cache.get().get(PREFIX + key) != null) {
                throw new KDBizException(ResManager.loadKDString("其他用户正在操作，请稍后再试。", "LockUtils_0", "epm-eb-formplugin"));
            }
            // The marker expires after 30 minutes, so a marker that is never removed blocks the
            // key for at most that long.
            Cache.get().set(PREFIX + key, "1", 30, TimeUnit.MINUTES);
            try {
                runnable.run();
            } finally {
                // Removed in finally, so a failing action still frees the key.
                Cache.get().remove(PREFIX + key);
            }
        }
    }

    public static void forceUnlock(String key) {
        Cache.get().remove(PREFIX + key);
    }
}

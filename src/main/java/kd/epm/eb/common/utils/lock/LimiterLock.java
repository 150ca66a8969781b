/*
 * Caps concurrent work per key with one Semaphore per key, kept in a static map. acquire either
 * takes a permit or fails at once, and release returns the permit. Every successful acquire
 * therefore needs exactly one release, usually in a finally block.
 */
package kd.epm.eb.common.utils.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 并发限流：同一个限流键同时进行的业务数不超过设置（系统参数，键名即限流键，缺省 20）；超过时提示稍后再试
 */
public class LimiterLock {

    private static final int DEFAULT_LIMIT = 20;
    private static final Map<String, Semaphore> LIMITERS = new ConcurrentHashMap<>(4);

    private final Semaphore semaphore;

    private LimiterLock(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public static LimiterLock acquire(String key, LimiterBizEnum biz) {
        // The limit is read only once, when the key is first seen; a later change to the system
        // property named by the key has no effect, and an absent or non-integer value gives 20.
        Semaphore semaphore = LIMITERS.computeIfAbsent(key,
                k -> new Semaphore(Integer.getInteger(k, DEFAULT_LIMIT)));
        if (!semaphore.tryAcquire()) {
            throw new KDBizException(ResManager.loadKDString("当前使用人数较多，请稍后再试。", "LimiterLock_0",
                    "epm-eb-formplugin"));
        }
        return new LimiterLock(semaphore);
    }

    public static void release(LimiterLock limiter) {
        if (limiter != null) {
            limiter.semaphore.release();
        }
    }

    /** 页面限流参数（系统参数 page_limit_size）：一页最多加载的节点数，未开启时为 0 */
    public static long getPageLimitSize() {
        return Long.getLong("page_limit_size", 0L);
    }
}

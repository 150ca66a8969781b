/*
 * Keeps an in-memory lock per entity, operation and key, held by a user id until released. One
 * form of requestMutex only takes the lock and leaves release to the caller. The other runs an
 * action under the lock, counting nested runs in RUNNING so that only the outermost finishing run
 * releases it.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数据的互斥：同一键（实体、操作下）同一时刻只有一个持有者，直到持有者释放
 */
public class MutexServiceHelper {

    /**
     * Keys are "entity/operation/key"; values are the id of the holding user.
     */
    private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>();

    // 正在互斥中执行的 action 个数，按键计数；以自身为锁
    private static final Map<String, Integer> RUNNING = new HashMap<>();

    private MutexServiceHelper() {
    }

    /**
     * 申请互斥，取得时返回空串；已被占用时返回提示。reentrant 为 true 时同一用户可再次取得。
     */
    public static String requestMutex(String key, String entity, String operation, boolean reentrant) {
        Long userId = RequestContext.get().getCurrUserId();
        // putIfAbsent returns the previous holder, so null means this call has just taken the
        // lock.
        Long holder = HOLDERS.putIfAbsent(entity + "/" + operation + "/" + key, userId);
        if (holder == null || reentrant && holder.equals(userId)) {
            return "";
        }
        return ResManager.loadKDString("数据正在被其他页面操作，请稍后再试。", "MutexServiceHelper_0", "epm-eb-business");
    }

    /**
     * 在互斥中执行 action，执行完释放（此前已由本用户持有的不释放）；已被占用时抛出提示
     */
    public static void requestMutex(String key, String entity, String operation, boolean reentrant, Runnable action) {
        String mutexKey = entity + "/" + operation + "/" + key;
        Long userId = RequestContext.get().getCurrUserId();
        boolean heldBefore;
        synchronized (RUNNING) {
            Long holder = HOLDERS.putIfAbsent(mutexKey, userId);
            if (holder != null && !(reentrant && holder.equals(userId))) {
                throw new KDBizException(ResManager.loadKDString("数据正在被其他页面操作，请稍后再试。", "MutexServiceHelper_0", "epm-eb-business"));
            }
            // heldBefore is true when this user already held the lock (reentrantly) outside any
            // running action. Such a lock is neither counted nor released here.
            heldBefore = holder != null && !RUNNING.containsKey(mutexKey);
            if (!heldBefore) {
                RUNNING.merge(mutexKey, 1, Integer::sum);
            }
        }
        try {
            action.run();
        } finally {
            if (!heldBefore) {
                synchronized (RUNNING) {
                    // Example: an outer run counts 1 and a nested reentrant run 2. The inner
                    // finish drops the count to 1 and keeps the lock; the outer finish reaches 0
                    // and releases it.
                    if (RUNNING.merge(mutexKey, -1, Integer::sum) == 0) {
                        RUNNING.remove(mutexKey);
                        release(key, entity, operation);
                    }
                }
            }
        }
    }

    public static void release(String key, String entity, String operation) {
        HOLDERS.remove(entity + "/" + operation + "/" + key);
    }
}

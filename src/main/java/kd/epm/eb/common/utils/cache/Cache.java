/*
 * Keeps text values in one process-wide map, each stored with its expiry time, and drops an
 * expired entry only when it is next read.
 */
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 进程内的公共文本缓存，值按设定的时长过期
 */
public class Cache implements ICache {

    private static final Cache INSTANCE = new Cache();

    /**
     * Each entry holds the value at index 0 and the absolute expiry in milliseconds at index 1.
     */
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public static ICache get() {
        return INSTANCE;
    }

    @Override
    public String get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        // An entry still answers during its expiry millisecond, so a timeout of 0 stays readable
        // until the clock moves on.
        if ((Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    @Override
    public void set(String key, String value, long timeout, TimeUnit unit) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}

/*
 * A text cache in which each stored value carries its own timeout.
 */
package kd.epm.eb.common.utils.cache;

import java.util.concurrent.TimeUnit;

/**
 * 文本缓存
 */
public interface ICache {

    String get(String key);

    void set(String key, String value, long timeout, TimeUnit unit);

    void remove(String key);
}

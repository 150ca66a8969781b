/*
 * Singleton whose clearCache takes a model id and does nothing, because no variable cache is kept.
 */
package kd.epm.eb.common.dao.variable;

/**
 * 体系变量的缓存。本程序每次从存储中读取变量，不留缓存，清除时无事可做
 */
public class VariableCacheService {

    private static final VariableCacheService INSTANCE = new VariableCacheService();

    public static VariableCacheService getInstance() {
        return INSTANCE;
    }

    public void clearCache(Long modelId) {
    }
}

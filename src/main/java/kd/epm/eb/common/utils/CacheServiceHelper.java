package kd.epm.eb.common.utils;

/**
 * 实体数据的缓存
 */
public class CacheServiceHelper {

    private CacheServiceHelper() {
    }

    /** 清除实体的缓存数据；宿主按缓存读取（loadFromCache）时每次现读，无留存的内容。 */
    public static void clearEntityCache(String entityNumber) {
        // 缓存每次现读，没有要清除的内容。
    }

    /** 控制处理分配的组织改变后刷新控制处理的缓存；控制处理每次现读，无留存的内容。 */
    public static void updateProcessByControl() {
        clearEntityCache("eb_bgcontrolprocessorg");
    }
}

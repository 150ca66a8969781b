/*
 * Static no-op hooks for clearing member and property range caches; they may be called in any
 * order without effect.
 */
package kd.epm.eb.common.cache;

/**
 * 成员范围与属性范围的缓存。本程序每次从存储中读取范围，不留缓存，清除时无事可做
 */
public class RangeServiceHelper {

    private RangeServiceHelper() {
    }

    public static void removeAllMemberRange() {
    }

    public static void removeAllPropRange() {
    }

    public static void removeAllPropDetail() {
    }
}

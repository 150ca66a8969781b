/*
 * Hands out globally unique ids from the platform's id service, either as longs or as their
 * decimal text.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 全局唯一 id：长整型 id 由平台的 id 服务生成，字符串 id 为其文本
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    public static String genStringId() {
        return String.valueOf(DBServiceHelper.genGlobalLongId());
    }

    public static String[] genStringIds(int count) {
        // Each slot is a separate service call; a count of 0 gives an empty array, and a negative
        // count throws NegativeArraySizeException.
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}

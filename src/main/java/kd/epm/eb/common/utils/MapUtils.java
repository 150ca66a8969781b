/*
 * Works on dimension ranges that map dimension numbers to sets of member numbers.
 */
package kd.epm.eb.common.utils;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

/**
 * 维度成员范围（维度编码 → 成员编码集合）的工具
 */
public class MapUtils {

    private MapUtils() {
    }

    /** 范围的笛卡尔积：各维度成员数之积，空范围为 0 */
    public static BigInteger calcDescartes(Map<String, Set<String>> range) {
        if (range == null || range.isEmpty()) {
            return BigInteger.ZERO;
        }
        BigInteger product = BigInteger.ONE;
        for (Set<String> members : range.values()) {
            // BigInteger avoids overflow; {A:{a,b}, B:{x,y,z}} gives 6, and any null or empty
            // member set makes the result 0.
            product = product.multiply(BigInteger.valueOf(members == null ? 0 : members.size()));
        }
        return product;
    }
}

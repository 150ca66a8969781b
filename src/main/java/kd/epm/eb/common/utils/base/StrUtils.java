/*
 * Static helpers for "{}" placeholder formatting, random hex ids and UTF-8 Base64 text.
 */
package kd.epm.eb.common.utils.base;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

/**
 * 字符串工具
 */
public class StrUtils {

    private StrUtils() {
    }

    /**
     * 依次以参数替换模板中的 {}，如 format("{}({})", "East", "E01") 得 East(E01)。
     */
    public static String format(String template, Object... args) {
        StringBuilder sb = new StringBuilder(template.length() + 16);
        int from = 0;
        int argIndex = 0;
        int at;
        // Stops at whichever runs out first: extra arguments are ignored and extra "{}" stay
        // literal, so format("{}-{}", "A") gives "A-{}"; a null argument is written as "null".
        while ((at = template.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            sb.append(template, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.append(template.substring(from)).toString();
    }

    /** 不带“-”的 UUID */
    public static String getSimpleUuidIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 以当前时间开头的 UUID，按生成先后排序 */
    public static String getUuidIdWithDataString() {
        // Gives a 17-digit local timestamp followed by 32 hex characters, 49 in all; ids from
        // different milliseconds sort by time, and those within one millisecond sort in random
        // order.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getSimpleUuidIdString();
    }

    public static String getBase64EncodeString(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String getBase64unEncodeString(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

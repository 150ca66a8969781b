// Stand-in for the host platform's multi-language resources: gives back the text it is given,
// with its arguments put in ({0}, %1, %1$s and %s placeholders).
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Fills placeholders from the arguments: {0} counts from zero, %1 and %1$s from one, and bare %s
 * or %d take the arguments in order. Any placeholder without a matching argument stays as written,
 * and the key and project are ignored.
 */
public final class ResManager {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)\\$[sd]|%(\\d+)|\\{(\\d+)\\}|%[sd]");

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }

    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            int index;
            if (m.group(1) != null) {
                index = Integer.parseInt(m.group(1)) - 1;
            } else if (m.group(2) != null) {
                index = Integer.parseInt(m.group(2)) - 1;
            } else if (m.group(3) != null) {
                index = Integer.parseInt(m.group(3));
            } else {
                index = next++;
            }
            String value = index >= 0 && index < args.length ? String.valueOf(args[index]) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

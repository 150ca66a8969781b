/*
 * Strips or replaces the characters that file and sheet names cannot hold, using one shared
 * regular expression.
 */
package kd.epm.eb.spread.report.excel.util;

/**
 * 导出文件、工作表名称的字符处理
 */
public class FileUtil {

    /**
     * 文件名、工作表名中不允许的字符
     */
    private static final String SPECIAL_CHARACTERS = "[\\\\/:*?\"<>|\\[\\]]";

    private FileUtil() {
    }

    /**
     * Each character that a file or sheet name may not hold is replaced by the given text, e.g.
     * "a/b:c" with "-" gives "a-b-c".
     */
    public static String filterSpecialCharacter(String name, String replacement) {
        if (name == null) {
            return null;
        }
        // A null replacement removes the characters. The replacement text goes through replaceAll,
        // so a '$' or '\' in it is read as a group reference or an escape.
        return name.replaceAll(SPECIAL_CHARACTERS, replacement == null ? "" : replacement);
    }

    /**
     * 文件名中不允许的字符去掉，e.g. "a/b:c" gives "abc"
     */
    public static String filterFileName(String name) {
        return filterSpecialCharacter(name, "");
    }
}

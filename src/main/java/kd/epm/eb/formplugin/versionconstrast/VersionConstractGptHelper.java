/*
 * Turns a markdown conclusion into plain text, one line at a time.
 */
package kd.epm.eb.formplugin.versionconstrast;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 版本差异报告的GPT分析结论处理
 */
public class VersionConstractGptHelper {

    private VersionConstractGptHelper() {
    }

    /**
     * The stored conclusion is markdown text: heading marks, emphasis marks and list bullets are
     * dropped so that the conclusion reads as plain text in one Excel cell.
     */
    public static String convertToText(String gptResult) {
        if (StringUtils.isEmpty(gptResult)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Windows line ends are unified first. split drops trailing empty lines but keeps blank
        // lines in between.
        for (String line : gptResult.replace("\r\n", "\n").split("\n")) {
            // Example: "## Result" gives "Result", and "- **Cost** up `5%`" gives "Cost up 5%". A
            // line starting "**Bold" keeps its start, because the bullet pattern needs whitespace
            // after the mark.
            String plain = line.replaceAll("^\\s*#+\\s*", "").replaceAll("^\\s*[-*]\\s+", "")
                    .replace("**", "").replace("`", "");
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(plain);
        }
        return text.toString();
    }
}

/*
 * An unchecked exception whose message is built by filling each {} in the pattern with the next
 * argument in turn.
 */
package kd.epm.eb.common.utils.base;

/**
 * 断言失败：消息中的 {} 依次由参数填入
 */
public class AssertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AssertException(String pattern, Object... args) {
        super(format(pattern, args));
    }

    private static String format(String pattern, Object... args) {
        StringBuilder message = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // Example: ("{} of {}", 3, 5) gives "3 of 5". Arguments beyond the placeholders are
            // dropped, and placeholders beyond the arguments stay as a literal {}.
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            message.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        // Appends whatever follows the last filled placeholder.
        return message.append(pattern.substring(from)).toString();
    }
}

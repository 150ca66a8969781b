/*
 * Answers whether a run of leading members matches the start of any known combination key. Every
 * prefix of every key is stored in one set when the checker is built, so each check is a single
 * lookup.
 */
package kd.epm.eb.common.utils.collection;

import java.util.HashSet;
import java.util.Set;

/**
 * 成员组合的存在判断：由若干组合键（成员以分隔符连接）建立，可判断任一前缀是否存在
 */
public class DimMemberChecker {

    private final Set<String> prefixes = new HashSet<>(16);

    private final String separator;

    private DimMemberChecker(String separator) {
        this.separator = separator;
    }

    /**
     * Every prefix of every key is kept, so "A!B!C" answers for "A", "A!B" and "A!B!C".
     */
    public static DimMemberChecker build(Set<String> keys, String separator) {
        DimMemberChecker checker = new DimMemberChecker(separator);
        for (String key : keys) {
            // Pattern.quote makes the separator literal, so "|" or "." splits as written and not
            // as a regex.
            String[] members = key.split(java.util.regex.Pattern.quote(separator));
            StringBuilder prefix = new StringBuilder();
            for (String member : members) {
                if (prefix.length() > 0) {
                    prefix.append(separator);
                }
                prefix.append(member);
                checker.prefixes.add(prefix.toString());
            }
        }
        return checker;
    }

    /**
     * The first size members of the range form a known prefix.
     */
    public boolean exist(String[] range, int size) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                prefix.append(separator);
            }
            prefix.append(range[i]);
        }
        // Only prefixes from the first member count: with key "A!B!C", exist(["A","B","X"], 2)
        // checks "A!B" and is true, while "B" alone is false.
        return prefixes.contains(prefix.toString());
    }
}

/*
 * Serializable step on the path panel; parentPath links it to the step before, so a chain of steps
 * can be walked back to its start.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 路径面板上的一项：展开到的维度成员，以及展开时行上各维度的成员
 */
public class PathItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final String name;

    private final String dimKey;

    private final String member;

    private final List<String> memberList;

    private final boolean mainPath;

    /**
     * The only mutable field and not part of equality, so it can be set after the item is placed
     * in a set.
     */
    private PathItem parentPath;

    public PathItem(String key, String name, String dimKey, String member, List<String> memberList, boolean mainPath) {
        this.key = key;
        this.name = name;
        this.dimKey = dimKey;
        this.member = member;
        this.memberList = memberList;
        this.mainPath = mainPath;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDimKey() {
        return dimKey;
    }

    public String getMember() {
        return member;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public boolean isMainPath() {
        return mainPath;
    }

    public PathItem getParentPath() {
        return parentPath;
    }

    public void setParentPath(PathItem parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * Two items are the same path step when they expand the same member of the same dimension.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PathItem)) {
            return false;
        }
        PathItem other = (PathItem) o;
        // Also compares memberList, so the same member reached with different row members is a
        // different step. Key, name and mainPath are ignored, so items that differ only in those
        // are equal.
        return Objects.equals(dimKey, other.dimKey) && Objects.equals(member, other.member) && Objects.equals(memberList, other.memberList);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; a memberList changed after insertion
        // into a hash set changes the hash.
        return Objects.hash(dimKey, member, memberList);
    }
}

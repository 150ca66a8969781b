/*
 * Cell for the olap API: a map from dimension number to member number, plus a value of any type.
 * Both are returned as stored, without copying.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 多维库的一个单元格：各维度的成员编码与值。
 */
public class BGCell implements Serializable, IKDCell {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> memberMap;
    private final Object value;

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() { return memberMap; }

    public Object getValue() { return value; }
}

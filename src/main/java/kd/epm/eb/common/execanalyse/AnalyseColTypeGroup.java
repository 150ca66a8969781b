/*
 * Groups column keys under their preset column type, keeping insertion order within each type.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 表格数据列按栏目分组：预置栏目 → 该栏目的列标识
 */
public class AnalyseColTypeGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<AnalysePreColType, List<String>> colKeys = new EnumMap<>(AnalysePreColType.class);

    public void add(AnalysePreColType type, String colKey) {
        // The list is created on the first add, so a type gets an entry only once it has a key.
        colKeys.computeIfAbsent(type, k -> new ArrayList<>(16)).add(colKey);
    }

    public List<String> getColKeys(AnalysePreColType type) {
        // A type with no keys yields a new empty list; adding to that list does not register
        // anything in the group.
        return colKeys.getOrDefault(type, new ArrayList<>(0));
    }
}

/*
 * Serializable layout of a scheme: the dimensions on rows, columns and pages, and the properties
 * shown per dimension. The lists and map are created empty and have no setters, so they are filled
 * in place through the getters.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;

/**
 * 执行分析方案的行、列、页维度及其成员，以及行维度上显示的成员属性
 */
public class SchemeDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Dimension> rowDimensions = new ArrayList<>(16);

    private List<Dimension> colDimensions = new ArrayList<>(16);

    private List<Dimension> pageDimensions = new ArrayList<>(16);

    /**
     * 维度编码 → 显示的自定义属性 id
     */
    private Map<String, List<Long>> dimProperties = new HashMap<>(16);

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public Map<String, List<Long>> getDimProperties() {
        return dimProperties;
    }

    /**
     * The row, column and page dimension with the number, in that order; null when none has it.
     */
    public Dimension getDimension(String number) {
        // Rows are searched first, so a number present in more than one list resolves to the row
        // dimension.
        for (List<Dimension> dims : java.util.Arrays.asList(rowDimensions, colDimensions, pageDimensions)) {
            for (Dimension dim : dims) {
                // Calls equals on the dimension's number, so a dimension with a null number throws
                // NullPointerException, while a null argument simply matches nothing.
                if (dim.getNumber().equals(number)) {
                    return dim;
                }
            }
        }
        return null;
    }
}

/*
 * Holds the parameters of one entry import and collects error messages keyed by row number.
 * Several errors can be added for the same row, and hasError turns true once any error is
 * recorded.
 */
package kd.epm.eb.business.billimpexp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 一次分录导入：参数和按行号记下的错误信息
 */
public class ImportContext {

    private final Map<String, Object> params;

    /**
     * A TreeMap returns the rows in ascending row-number order, for example 2, 5, 9, whatever
     * order the errors were added in.
     */
    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();

    public ImportContext(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addRowError(int rowIndex, String error) {
        rowErrors.computeIfAbsent(rowIndex, key -> new ArrayList<>()).add(error);
    }

    public boolean hasError() {
        return !rowErrors.isEmpty();
    }

    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }
}

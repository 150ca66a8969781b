/*
 * Keeps sparse row-height and column-width overrides for a template sheet, in two maps keyed by
 * row or column text.
 */
package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 模板的行高、列宽：行号（列号）文本 → 像素，只存与默认值不同的
 */
public class StyleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Integer> rowHeigths = new HashMap<>(16);
    private Map<String, Integer> colWidths = new HashMap<>(16);

    public Map<String, Integer> getRowHeigths() {
        return rowHeigths;
    }

    public void setRowHeigths(Map<String, Integer> rowHeigths) {
        // Null resets to an empty map; a non-null map is kept as the same object.
        this.rowHeigths = rowHeigths == null ? new HashMap<>(16) : rowHeigths;
    }

    public Map<String, Integer> getColWidths() {
        return colWidths;
    }

    public void setColWidths(Map<String, Integer> colWidths) {
        this.colWidths = colWidths == null ? new HashMap<>(16) : colWidths;
    }

    public void putRowHeigth(String row, Integer height) {
        // A second put for the same row replaces the earlier height: "3"→40 followed by "3"→28
        // leaves 28.
        rowHeigths.put(row, height);
    }

    public void putColWidth(String col, Integer width) {
        colWidths.put(col, width);
    }
}

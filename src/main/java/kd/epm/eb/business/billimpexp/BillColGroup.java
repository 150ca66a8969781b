/*
 * Holds one entry's import and export columns together with a title and column group titles.
 */
package kd.epm.eb.business.billimpexp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 一个分录的导入导出列配置：标题、各列（按列标识，模板中的顺序）和列分组的标题
 */
public class BillColGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    /**
     * Column key to column; LinkedHashMap keeps the order in which columns are put.
     */
    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);

    /**
     * Group key to group title, also kept in insertion order.
     */
    private final Map<String, String> colGroupInfo = new LinkedHashMap<>(16);

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, String> getColGroupInfo() {
        return colGroupInfo;
    }
}

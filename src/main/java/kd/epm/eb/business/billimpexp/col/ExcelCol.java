/*
 * One column of the entry import/export template. Its key is fixed at construction, its name has
 * no setter, and only mustInput can change later.
 */
package kd.epm.eb.business.billimpexp.col;

import java.io.Serializable;

/**
 * 单据分录导入导出模板的一列
 */
public class ExcelCol implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private String name;

    /**
     * Defaults to false until setMustInput is called.
     */
    private boolean mustInput;

    public ExcelCol(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

/*
 * Subclasses Sheet for the template designer without adding state or behavior; the name
 * constructor simply passes through.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

/**
 * 模板设计器的表格
 */
public class ESheet extends Sheet {
    private static final long serialVersionUID = 1L;

    public ESheet() {
    }

    public ESheet(String sheetName) {
        super(sheetName);
    }
}

/*
 * Carries the clicked mapping cell from the parent page to the system page.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面告知系统页面：点击了成员名称单元格，由系统页面打开成员选择
 */
public class CellClickEvent extends PCPageEvent {

    /**
     * Row and column key locate the clicked cell; both are fixed at construction.
     */
    private final int rowIndex;
    private final String colKey;
    private final boolean isRef;
    /**
     * This is the only mutable field: it stays null until setCurrentNumbVal is called after
     * construction.
     */
    private String currentNumbVal;

    public CellClickEvent(int rowIndex, String colKey, boolean isRef) {
        this.rowIndex = rowIndex;
        this.colKey = colKey;
        this.isRef = isRef;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getColKey() {
        return colKey;
    }

    public boolean isRef() {
        return isRef;
    }

    public String getCurrentNumbVal() {
        return currentNumbVal;
    }

    public void setCurrentNumbVal(String currentNumbVal) {
        this.currentNumbVal = currentNumbVal;
    }
}

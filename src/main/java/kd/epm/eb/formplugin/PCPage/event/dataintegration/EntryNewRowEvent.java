/*
 * Tells the source-system page which mapping entry row was added.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面告知源系统页面：映射分录新增了一行
 */
public class EntryNewRowEvent extends PCPageEvent {

    /**
     * Index of the new row, fixed when the event is created.
     */
    private final int insertRow;

    public EntryNewRowEvent(int insertRow) {
        this.insertRow = insertRow;
    }

    public int getInsertRow() {
        return insertRow;
    }
}

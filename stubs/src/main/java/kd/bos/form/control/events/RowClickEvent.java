// Stand-in for the host platform's entry row click.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class RowClickEvent extends EventObject {
    private final int row;
    private final ListSelectedRow currentListSelectedRow;

    public RowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}

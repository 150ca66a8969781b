// Stand-in for the host platform's row click in a list.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.RowClickEvent;

public class ListRowClickEvent extends RowClickEvent {
    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
        super(source, row, currentListSelectedRow);
    }
}

// Stand-in for the host platform's event that an entry grid bound its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGridBindDataEvent extends EventObject {
    private final DynamicObject[] rows;

    public EntryGridBindDataEvent(Object source, DynamicObject[] rows) {
        super(source);
        this.rows = rows;
    }

    public DynamicObject[] getRows() {
        return rows;
    }
}

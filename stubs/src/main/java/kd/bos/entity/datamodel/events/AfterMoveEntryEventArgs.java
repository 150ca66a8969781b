// Stand-in for the host platform's event that entry rows were moved.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterMoveEntryEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}

/*
 * Event that carries a cell's value from before a change, together with the changed cell.
 */
package kd.epm.eb.spread.command.event;

import java.util.EventObject;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 表格单元格的值被修改：修改前的值与修改后的单元格
 */
public class CellValueEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object oldValue;
    private final ECell cell;

    public CellValueEvent(Object source, Object oldValue, ECell cell) {
        // EventObject rejects a null source, so the cell is used when no source is given; if both
        // are null the super constructor throws.
        super(source == null ? cell : source);
        this.oldValue = oldValue;
        this.cell = cell;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public ECell getCell() {
        return cell;
    }
}

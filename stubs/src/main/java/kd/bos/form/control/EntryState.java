// Stand-in for the host platform's state of an entry grid: its focused and selected rows.
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;
    private final int[] selectedRows;

    public EntryState(int focusRow, int[] selectedRows) {
        this.focusRow = focusRow;
        this.selectedRows = selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}

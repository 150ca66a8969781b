// Stand-in for the host platform's entry grid: the rows of an entry entity, selected and clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {
    /** The rows selected: a row deleted, or gone with its entry's rows loaded again, leaves the selection, as in the host. */
    protected List<DynamicObject> selectRows = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    protected final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();
    protected final List<CellStyle> cellStyles = new ArrayList<>();
    protected final List<Integer> lockedRows = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** What the grid shows in a cell: its value, as the listeners format it; the event's source is the column's control. */
    public Object packageData(int row, String fieldKey) {
        DynamicObject rowData = model.getEntryRowEntity(key, row);
        kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
                view.getControl(fieldKey), rowData, rowData.get(fieldKey));
        for (kd.bos.entity.datamodel.events.PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
            listener.packageData(event);
        }
        return event.getFormatValue();
    }

    public int[] getSelectRows() {
        List<DynamicObject> rows = model.getEntryEntity(key);
        // a row is found by identity: DynamicObject keeps Object's equals
        return selectRows.stream().mapToInt(rows::indexOf).filter(row -> row >= 0).toArray();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        List<DynamicObject> entry = model.getEntryEntity(key);
        selectRows = Arrays.stream(rows).filter(row -> row >= 0 && row < entry.size()).mapToObj(entry::get)
                .collect(java.util.stream.Collectors.toList());
        model.setEntryCurrentRowIndex(key, focusRow);
    }

    public EntryState getEntryState() {
        return new EntryState(model.getEntryCurrentRowIndex(key), getSelectRows());
    }

    public EntryData getEntryData() {
        return new EntryData(model.getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** What the host does when a row is clicked: it becomes the selected and focused row. */
    public void entryRowClick(int row) {
        selectRows(row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row, null));
        }
    }

    public void cellClick(int row, String fieldKey) {
        selectRows(row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, row, fieldKey));
        }
    }

    public void hyperLinkClick(int row, String fieldKey) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row));
        }
    }

    @Override
    public void bindData() {
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this, getEntryData().getDataEntitys()));
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            lockedRows.remove(Integer.valueOf(row));
            if (lock) {
                lockedRows.add(row);
            }
        }
    }

    public boolean isRowLocked(int row) {
        return lockedRows.contains(row);
    }

    public void setPageRow(int pageRow) {
    }

    /** Sets a property of a column, as the view's control metadata. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.updateControlMetadata(fieldKey, java.util.Collections.singletonMap(property, value));
    }

    @Override
    public String toString() {
        return key + Arrays.toString(getSelectRows());
    }
}

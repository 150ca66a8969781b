// Stand-in for the host platform's event where plug-ins change the columns of a list.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;

public class BeforeCreateListColumnsArgs extends EventObject {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<ListColumnGroup> getListGroupColumns() {
        List<ListColumnGroup> groups = new ArrayList<>();
        for (IListColumn column : listColumns) {
            if (column instanceof ListColumnGroup) {
                groups.add((ListColumnGroup) column);
            }
        }
        return groups;
    }
}

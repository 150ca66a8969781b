// Stand-in for the host platform's column of a list: the field it shows and how.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private String parentViewKey;
    private ListColumnGroup parent;
    private LocaleString caption;
    private int visible = 1;
    private boolean columnFilter;
    private boolean columnOrder;

    @Override
    public String getListFieldKey() {
        return listFieldKey == null ? key : listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public ListColumnGroup getParent() {
        return parent;
    }

    public void setParent(ListColumnGroup parent) {
        this.parent = parent;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }
}

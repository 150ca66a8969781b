// Stand-in for the host platform's group of list columns under one heading.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnGroup implements IListColumn {
    private String listFieldKey;
    private int visible = 1;
    private LocaleString caption;
    private final List<IListColumn> items = new ArrayList<>();

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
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

    public List<IListColumn> getItems() {
        return items;
    }
}

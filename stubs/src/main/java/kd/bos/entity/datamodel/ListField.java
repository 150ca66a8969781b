// Stand-in for the host platform's field that a list shows, with its sort order.
package kd.bos.entity.datamodel;

import kd.bos.entity.filter.SortType;

public class ListField {
    private final String fieldName;
    private SortType sortType = SortType.NotSort;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }
}

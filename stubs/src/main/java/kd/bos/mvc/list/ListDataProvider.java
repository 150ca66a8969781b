// Stand-in for the host platform's data provider of a list: the stored objects of the listed entity that pass
// the list's filters, in the list's order, a page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.SortType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<ListField> listFields = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : EntityStore.select(entityId, qFilters.toArray(new QFilter[0]))) {
            found.add(EntityStore.copy(stored));
        }
        Comparator<DynamicObject> order = null;
        for (ListField field : listFields) {
            if (field.getSortType() != SortType.NotSort) {
                Comparator<DynamicObject> byField = EntityStore.orderBy(field.getFieldName()
                        + (field.getSortType() == SortType.DESC ? " desc" : ""));
                order = order == null ? byField : order.thenComparing(byField);
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            order = order == null ? EntityStore.orderBy(orderBy) : order.thenComparing(EntityStore.orderBy(orderBy));
        }
        if (order != null) {
            found.sort(order);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityStore.type(entityId), null);
        int end = limit <= 0 ? found.size() : Math.min(found.size(), start + limit);
        for (int i = Math.max(start, 0); i < end; i++) {
            rows.add(found.get(i));
        }
        return rows;
    }
}

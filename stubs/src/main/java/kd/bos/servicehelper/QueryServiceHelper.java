// Stand-in for the host platform's query service: flat objects of the selected fields, read from the
// in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top);
    }

    /**
     * The stub ignores algoKey, while the platform uses it to label the query's data set.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBys, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return !EntityStore.select(entityName, new QFilter("id", "=", pk).toArray()).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.select(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        return toDataSet(selectFields, EntityStore.query(entityName, selectFields, filters, orderBys, top));
    }

    /** A data set of flat query objects: one column a selected field. */
    public static DataSet toDataSet(String selectFields, DynamicObjectCollection rows) {
        List<String> keys = new ArrayList<>();
        for (String[] col : EntityStore.parseSelect(selectFields)) {
            keys.add(col[1]);
        }
        if (keys.isEmpty() && !rows.isEmpty()) {
            keys.addAll(rows.get(0).getValues().keySet());
        }
        Field[] fields = new Field[keys.size()];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[keys.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(keys.get(i));
            }
            data.add(values);
        }
        for (int i = 0; i < fields.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] values : data) {
                if (values[i] != null) {
                    type = DataType.of(values[i]);
                    break;
                }
            }
            fields[i] = new Field(keys.get(i), type);
        }
        return new CollectionDataSet(new RowMeta(fields), data);
    }
}

/*
 * Builds a platform query from chained column and filter calls, runs it through QueryServiceHelper
 * and copies each result row into a new instance of the given class by reflection. The entity
 * comes from the class's simple name, and each column becomes a property name by dropping a
 * leading "f". That property name serves as select field, filter key and setter prefix alike.
 * Fields and filters pile up in the builder, and each call to toRowList, getTarget or toLongRowMap
 * runs the query again.
 */
package kd.epm.eb.common.utils.base;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按表字段查询实体并填入 ORM 类：类 EbBizruleset 对应实体 eb_bizruleset，字段 fnumber 对应属性 number，
 * 填入以属性名开头的 setter（setNumberString）。
 *
 * @param <T> ORM 类
 */
public class OrmBuilder<T> {

    private final Class<T> clazz;
    private final List<String> fields = new ArrayList<>(8);
    private final List<QFilter> filters = new ArrayList<>(8);

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    public OrmBuilder<T> field(String... columns) {
        for (String column : columns) {
            fields.add(property(column));
        }
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        filters.add(new QFilter(property(column), "=", value));
        return this;
    }

    public OrmBuilder<T> whereNotEqual(String column, Object value) {
        filters.add(new QFilter(property(column), "!=", value));
        return this;
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        filters.add(new QFilter(property(column), "in", values));
        return this;
    }

    public List<T> toRowList() {
        // Works on a copy, so adding "id" leaves the builder's own list unchanged; e.g.
        // field("fnumber", "fname") selects "number,name,id".
        List<String> selects = new ArrayList<>(fields);
        if (!selects.contains("id")) {
            selects.add("id");
        }
        List<T> rows = new ArrayList<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(entityNumber(), String.join(",", selects), filters.toArray(new QFilter[0]))) {
            rows.add(toObject(obj, selects));
        }
        return rows;
    }

    /** 第一行，没有时返回 null。 */
    public T getTarget() {
        List<T> rows = toRowList();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String entityNumber() {
        String name = clazz.getSimpleName();
        // "EbBizruleset" gives "eb_bizruleset"; a name without the "Eb" prefix is only
        // lower-cased, so "Foo" gives "foo".
        return name.startsWith("Eb") ? "eb_" + name.substring(2).toLowerCase() : name.toLowerCase();
    }

    private static String property(String column) {
        // Any leading "f" is dropped, so "fnumber" and "number" both map to "number".
        return column.startsWith("f") ? column.substring(1) : column;
    }

    private T toObject(DynamicObject obj, List<String> selects) {
        try {
            // Needs a callable no-argument constructor; any reflective failure here or in a setter
            // is rethrown as IllegalStateException.
            T target = clazz.getDeclaredConstructor().newInstance();
            for (String property : selects) {
                // For "number" the prefix is "setNumber": the first public one-argument method
                // starting with it, such as setNumberString, gets the value, and a property with
                // no such method stays unset.
                String prefix = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                for (Method method : clazz.getMethods()) {
                    if (method.getName().startsWith(prefix) && method.getParameterCount() == 1) {
                        method.invoke(target, convert(obj.get(property), method.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        // A referenced object is reduced to its primary key first, so a base-data field reaches
        // the setter as its id; only Long, Integer and String parameters are converted, any other
        // type gets the value as is.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (type == Long.class) {
            return ObjUtils.getLong(value);
        }
        if (type == Integer.class) {
            return ObjUtils.getInteger(value);
        }
        return type == String.class ? String.valueOf(value) : value;
    }

    /** 以字段的值（长整数）为键的行 */
    public Map<Long, T> toLongRowMap(String column) {
        String property = property(column);
        // The key column joins the builder's own field list and stays selected for later calls;
        // unlike toRowList, "id" is not added here.
        if (!fields.contains(property)) {
            fields.add(property);
        }
        Map<Long, T> rows = new LinkedHashMap<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(entityNumber(), String.join(",", fields), filters.toArray(new QFilter[0]))) {
            // Rows sharing a key value overwrite one another; the last row wins, while the key
            // keeps its first position in insertion order.
            rows.put(obj.getLong(property), toObject(obj, fields));
        }
        return rows;
    }
}

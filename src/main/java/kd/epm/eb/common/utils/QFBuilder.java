/*
 * Collects QFilter conditions in insertion order and hands them out as an array or list for
 * queries that AND them together.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件的收集：逐个加入 QFilter，最后取数组或列表（各条件之间为且）。
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFBuilder add(QFilter filter) {
        // Null filters are skipped, so callers can pass optional conditions without checking them
        // first.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(List<QFilter> filters) {
        // The parameter shadows the field; each element goes through add(QFilter), so nulls inside
        // the list are skipped too.
        filters.forEach(this::add);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        // Returns a new array each time, so later adds do not change it.
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    /**
     * Returns the live list, unlike toList, so changes made through it alter this builder.
     */
    public List<QFilter> getFilters() {
        return filters;
    }
}

// Stand-in for the host platform's ORM entry: queries and new objects over the in-memory entity store.
package kd.bos.orm;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Hands queries to QueryServiceHelper and new objects and ids to EntityStore; genLongId ignores
 * its entity and takes the next id of one global sequence. getQuerySql only builds SQL text with
 * parameters, naming tables t_<entity> and columns f<field>, and rejects paths into other entities
 * except ref.id. Each filter and its and/or nests go into parentheses.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    /**
     * The SQL of a query on an entity whose table is t_&lt;entity number&gt; and whose columns are f&lt;field&gt;, each
     * column named after its field; a reference field's column holds the referenced id.
     */
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                   int top, int start) {
        SqlBuilder sql = new SqlBuilder();
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            int paren = f.indexOf('(');
            select.append(select.length() == 0 ? "" : ", ");
            select.append(paren > 0 ? f.substring(0, paren + 1) + column(f.substring(paren + 1, f.length() - 1)) + ")"
                    : column(f) + " " + f);
        }
        sql.append("SELECT " + select + " FROM t_" + entityName);
        String join = " WHERE ";
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    sql.append(join);
                    where(sql, filter);
                    join = " AND ";
                }
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            StringBuilder order = new StringBuilder();
            for (String part : orderBys.split(",")) {
                String[] words = part.trim().split("\\s+");
                order.append(order.length() == 0 ? "" : ", ").append(column(words[0]))
                        .append(words.length > 1 ? " " + words[1] : "");
            }
            sql.append(" ORDER BY " + order);
        }
        if (top > 0) {
            sql.append(" LIMIT " + top + (start > 0 ? " OFFSET " + start : ""));
        }
        return new SqlTreeNode(sql);
    }

    private static void where(SqlBuilder sql, QFilter filter) {
        sql.append("(");
        String cp = filter.getCP().trim().toLowerCase();
        String col = column(filter.getProperty());
        Object value = filter.getValue();
        if (cp.endsWith("in")) {
            Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray()
                    : value instanceof Object[] ? (Object[]) value : new Object[]{value};
            if ("not in".equals(cp)) {
                sql.appendNotIn(col, values);
            } else {
                sql.appendIn(col, values);
            }
        } else if (cp.startsWith("is")) {
            sql.append(col + " " + cp.toUpperCase());
        } else {
            sql.append(col + " " + cp.toUpperCase() + " ?", value);
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql.append(" " + nest.getOp().toUpperCase() + " ");
            where(sql, nest.getFilter());
        }
        sql.append(")");
    }

    private static String column(String field) {
        String[] path = field.trim().split("\\.");
        if (path.length > 2 || (path.length == 2 && !"id".equals(path[1]))) {
            throw new IllegalArgumentException("the SQL covers the entity's own fields: " + field);
        }
        return "f" + path[0];
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }

    public long genLongId(String entityName) {
        return EntityStore.nextId();
    }
}

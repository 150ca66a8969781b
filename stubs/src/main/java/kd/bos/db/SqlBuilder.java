// Stand-in for the host platform's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Pieces are joined with a space, as the host does, so "from t" then "join u" read as two words. */
    public SqlBuilder append(String text, Object... values) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && !text.isEmpty()
                && !Character.isWhitespace(text.charAt(0))) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            for (Object v : values) {
                params.add(v instanceof SqlParameter ? ((SqlParameter) v).getValue() : v);
            }
        }
        return this;
    }

    /** Appends " field IN (?, ?, …)" with one parameter a value; no values match nothing. */
    public SqlBuilder appendIn(String field, Object... values) {
        sql.append(' ').append(field).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? new Object[0] : values.toArray());
    }

    public SqlBuilder appendNotIn(String field, Object... values) {
        sql.append(' ').append(field).append(" NOT");
        return appendIn("", values);
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}

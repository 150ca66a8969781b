// Stand-in for the host platform's generated ORM query: its SQL text with the parameters.
package kd.bos.orm.query;

import kd.bos.db.SqlBuilder;

/**
 * Wraps a SqlBuilder; toString returns its getSql().
 */
public class SqlTreeNode {
    private final SqlBuilder value;

    public SqlTreeNode(SqlBuilder value) {
        this.value = value;
    }

    public SqlBuilder getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.getSql();
    }
}

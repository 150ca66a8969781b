// Stand-in for the host platform's typed SQL parameter.
package kd.bos.db;

import java.io.Serializable;

/**
 * Holds a name, type code and value; SqlBuilder here keeps only the value.
 */
public class SqlParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}

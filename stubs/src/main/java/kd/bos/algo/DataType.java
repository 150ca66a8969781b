// Stand-in for the host platform's data-set column types.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The column type of a Java value. */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Integer) {
            return IntegerType;
        } else if (value instanceof BigDecimal) {
            return BigDecimalType;
        } else if (value instanceof Double) {
            return DoubleType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof Timestamp) {
            return TimestampType;
        } else if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}

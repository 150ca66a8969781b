// Stand-in for the host platform's database access: runs the given SQL, with its parameters, on one
// in-process H2 database in PostgreSQL mode, whose tables come from schema.sql; a table that schema.sql binds to an
// entity holds the entity store's rows (EntityTables).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.orm.store.EntityStore;

/**
 * Every method here ignores its DBRoute and runs on the one shared H2 connection, unlike the
 * platform, where the route chooses which database the SQL runs on.
 */
public final class DB {
    /** PostgreSQL takes VALUE as an ordinary name (a column or an alias), H2 only when told so. */
    private static final String URL =
            "jdbc:h2:mem:epm;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    private static Connection connection;

    private DB() {
    }

    private static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                runSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and builds them again from schema.sql. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        runSchema();
    }

    private static void runSchema() {
        if (DB.class.getClassLoader().getResource("schema.sql") != null) {
            script("classpath:/schema.sql");
        }
        EntityTables.forget();
    }

    /** Runs a SQL script: a file path, or classpath:/name; the entity store and the tables bound to it agree. */
    public static synchronized void runScript(String location) {
        try {
            EntityTables.write(connection(), null);
            script(location);
            EntityTables.forget();
            EntityTables.read(connection(), null);
        } catch (SQLException e) {
            throw new IllegalStateException("script " + location + ": " + e.getMessage(), e);
        }
    }

    private static void script(String location) {
        try (Statement st = connection().createStatement()) {
            st.execute("RUNSCRIPT FROM '" + location.replace("'", "''") + "' CHARSET 'UTF-8'");
        } catch (SQLException e) {
            throw new IllegalStateException("script " + location + ": " + e.getMessage(), e);
        }
    }

    public static synchronized void beginTransaction() {
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void endTransaction(boolean commit) {
        try {
            if (commit) {
                connection().commit();
            } else {
                connection().rollback();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            EntityTables.read(connection(), sql);
            return true;
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int count = ps.executeUpdate();
            EntityTables.read(connection(), sql);
            return count;
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            EntityTables.read(connection(), sql);
            return counts;
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw failure(sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.AnyType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                    if (row[i] instanceof Integer || row[i] instanceof Short) {
                        row[i] = ((Number) row[i]).longValue();
                    }
                }
                rows.add(row);
            }
            return new CollectionDataSet(new RowMeta(fields), rows);
        });
    }

    public static synchronized boolean exitsTable(DBRoute route, String tableName) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, tableName.toLowerCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genGlobalLongId() {
        return EntityStore.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }

    /** A statement of the SQL, after the tables bound to entities that it names are written from the store. */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        EntityTables.write(connection(), sql);
        PreparedStatement ps = connection().prepareStatement(dialect(sql));
        bind(ps, params);
        return ps;
    }

    /**
     * The host's SQL says "select top n ..." or "select top n,m ..." (n rows from row m); H2 in PostgreSQL
     * mode takes "select ... limit n offset m".
     */
    private static String dialect(String sql) {
        java.util.regex.Matcher top = java.util.regex.Pattern.compile("^\\s*select\\s+top\\s+(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\s(.*)$",
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(sql);
        return top.matches() ? "select " + top.group(3) + " limit " + top.group(1)
                + (top.group(2) == null ? "" : " offset " + top.group(2)) : sql;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (p instanceof Date && !(p instanceof Timestamp) && !(p instanceof java.sql.Date)) {
                p = new Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    private static RuntimeException failure(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }
}

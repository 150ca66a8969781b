// Stand-in for the host platform's binding of entities to their tables: a table of schema.sql whose comment names
// an entity ('eb_exportfilelist') or an entry entity ('eb_businessmodel.viewentry') holds the rows of the entity
// store. Column fid is the id, f<field> a field (f<field>id a referenced object's id); an entry's table has fid for
// its object's id, fentryid for the row's id and fseq for the row's place. Before SQL that names such a table runs,
// the table is written from the store; after SQL that may change it, the store is read back from the table.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.store.EntityStore;

final class EntityTables {
    /** Table -> entity number, or entity number and entry name joined by a dot; null until read from the schema. */
    private static Map<String, String> bound;
    /** Table -> column -> its java.sql.Types code. */
    private static final Map<String, Map<String, Integer>> COLUMNS = new HashMap<>();

    private EntityTables() {
    }

    /** The schema changed: the bound tables are read again on next use. */
    static void forget() {
        bound = null;
        COLUMNS.clear();
    }

    /** Writes the stored rows into each bound table that the SQL names (all of them for null). */
    static void write(Connection c, String sql) throws SQLException {
        for (String table : named(c, sql)) {
            String[] target = bound.get(table).split("\\.");
            Map<String, Integer> cols = columns(c, table);
            Map<String, String> fields = fields(target);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject obj : EntityStore.select(target[0], null)) {
                if (target.length == 1) {
                    rows.add(row(obj, cols, fields, "fid"));
                    continue;
                }
                int seq = 1;
                for (DynamicObject entry : entries(obj, target[1])) {
                    Map<String, Object> row = row(entry, cols, fields, "fentryid");
                    row.put("fid", obj.getPkValue());
                    if (cols.containsKey("fseq")) {
                        row.put("fseq", seq++);
                    }
                    rows.add(row);
                }
            }
            try (Statement st = c.createStatement()) {
                st.execute("DELETE FROM " + table);
            }
            for (Map<String, Object> row : rows) {
                String sqlInsert = "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                        + String.join(", ", java.util.Collections.nCopies(row.size(), "?")) + ")";
                try (PreparedStatement ps = c.prepareStatement(sqlInsert)) {
                    int i = 1;
                    for (Object v : row.values()) {
                        ps.setObject(i++, v);
                    }
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Reads each bound table that the SQL names (all of them for null) back into the store. */
    static void read(Connection c, String sql) throws SQLException {
        for (String table : named(c, sql)) {
            String[] target = bound.get(table).split("\\.");
            Map<String, String> fields = fields(target);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + table + (target.length == 1 ? "" : " ORDER BY fid, fseq"))) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            Map<Long, List<Map<String, Object>>> byId = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                byId.computeIfAbsent(EntityStore.toLong(row.get("fid")), k -> new ArrayList<>()).add(row);
            }
            if (target.length == 1) {
                readObjects(target[0], byId, fields);
            } else {
                readEntries(target[0], target[1], byId, fields);
            }
        }
    }

    private static void readObjects(String entity, Map<Long, List<Map<String, Object>>> byId, Map<String, String> fields) {
        for (DynamicObject obj : EntityStore.select(entity, null)) {
            List<Map<String, Object>> rows = byId.remove(EntityStore.toLong(obj.getPkValue()));
            if (rows == null) {
                EntityStore.delete(entity, obj.getPkValue());
            } else {
                fill(obj, rows.get(0), fields, "fid");
            }
        }
        for (Map.Entry<Long, List<Map<String, Object>>> e : byId.entrySet()) {
            DynamicObject obj = new DynamicObject(EntityStore.type(entity));
            obj.set("id", e.getKey());
            fill(obj, e.getValue().get(0), fields, "fid");
            EntityStore.save(obj);
        }
    }

    private static void readEntries(String entity, String entry, Map<Long, List<Map<String, Object>>> byId,
                                    Map<String, String> fields) {
        for (DynamicObject obj : EntityStore.select(entity, null)) {
            List<Map<String, Object>> rows = byId.get(EntityStore.toLong(obj.getPkValue()));
            if (rows == null && !(obj.getValues().get(entry) instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection entries = obj.getDynamicObjectCollection(entry);
            Map<Long, DynamicObject> old = new HashMap<>();
            entries.forEach(r -> old.put(EntityStore.toLong(r.getPkValue()), r));
            List<DynamicObject> next = new ArrayList<>();
            for (Map<String, Object> row : rows == null ? List.<Map<String, Object>>of() : rows) {
                long id = EntityStore.toLong(row.get("fentryid"));
                DynamicObject r = old.get(id);
                if (r == null) {
                    r = new DynamicObject(entries.getDynamicObjectType() == null
                            ? EntityStore.type(entity).getItemType(entry) : entries.getDynamicObjectType());
                    r.set("id", id == 0L ? EntityStore.nextId() : id);
                }
                fill(r, row, fields, "fentryid");
                next.add(r);
            }
            entries.clear();
            entries.addAll(next);
        }
    }

    /** Sets each column's field that differs from the row's value. */
    private static void fill(DynamicObject obj, Map<String, Object> row, Map<String, String> fields, String idColumn) {
        for (Map.Entry<String, Object> col : row.entrySet()) {
            String name = col.getKey();
            if (name.equals(idColumn) || name.equals("fid") || "fentryid".equals(idColumn) && name.equals("fseq")) {
                continue;
            }
            String field = field(name, fields);
            String key = obj.keyIgnoringCase(field);
            Object old = key == null ? null : obj.getValues().get(key);
            Object v = asField(col.getValue(), old);
            if (!EntityStore.same(old, v)) {
                obj.set(key == null ? field : key, v);
            }
        }
    }

    /** The columns of a table row for an object: its id and each field it holds. */
    private static Map<String, Object> row(DynamicObject obj, Map<String, Integer> cols, Map<String, String> fields,
                                           String idColumn) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(idColumn, obj.getPkValue());
        for (Map.Entry<String, Integer> col : cols.entrySet()) {
            String name = col.getKey();
            if (row.containsKey(name) || name.equals("fid") || name.equals("fseq") && "fentryid".equals(idColumn)) {
                continue;
            }
            String key = obj.keyIgnoringCase(field(name, fields));
            Object v = key == null ? null : asColumn(obj.getValues().get(key), col.getValue());
            if (v != null) {
                row.put(name, v);
            }
        }
        return row;
    }

    /** The field of a column: f<field>, or f<field>id for a reference; a field the entity holds comes first. */
    private static String field(String column, Map<String, String> fields) {
        String name = column.startsWith("f") ? column.substring(1) : column;
        if (fields.containsKey(name)) {
            return fields.get(name);
        }
        String ref = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
        return ref != null && fields.containsKey(ref) ? fields.get(ref) : name;
    }

    /** The fields that the stored objects (or their entry rows) of a table's entity hold, by lower-case name. */
    private static Map<String, String> fields(String[] target) {
        Map<String, String> fields = new HashMap<>();
        for (DynamicObject obj : EntityStore.select(target[0], null)) {
            List<DynamicObject> rows = target.length == 1 ? List.of(obj) : entries(obj, target[1]);
            for (DynamicObject row : rows) {
                row.getValues().keySet().forEach(k -> fields.putIfAbsent(k.toLowerCase(), k));
            }
        }
        return fields;
    }

    private static List<DynamicObject> entries(DynamicObject obj, String entry) {
        Object v = obj.getValues().get(entry);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : List.of();
    }

    /** A field's value as its column takes it: a reference as its id, a flag as '1' or '0' in a text column. */
    private static Object asColumn(Object v, int sqlType) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof Collection) {
            return null;
        }
        boolean text = sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR || sqlType == Types.CLOB;
        if (v instanceof Boolean && text) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof String && !text && sqlType != Types.TIMESTAMP && sqlType != Types.DATE) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return v;
    }

    /** A column's value as the field held it: a flag stays a flag, a whole number a long, a date a date. */
    private static Object asField(Object v, Object old) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (old instanceof Boolean) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (old instanceof String) {
            return v.toString();
        }
        if (v instanceof Number && !(v instanceof BigDecimal) && !(old instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /** The bound tables that the SQL names as words (all of them for null). */
    private static List<String> named(Connection c, String sql) throws SQLException {
        if (bound == null) {
            bound = new LinkedHashMap<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT table_name, remarks FROM information_schema.tables"
                         + " WHERE remarks IS NOT NULL AND remarks <> ''")) {
                while (rs.next()) {
                    bound.put(rs.getString(1).toLowerCase(), rs.getString(2).trim());
                }
            }
        }
        List<String> tables = new ArrayList<>();
        for (String table : bound.keySet()) {
            if (sql == null || Pattern.compile("\\b" + table + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
                tables.add(table);
            }
        }
        return tables;
    }

    private static Map<String, Integer> columns(Connection c, String table) throws SQLException {
        Map<String, Integer> cols = COLUMNS.get(table);
        if (cols == null) {
            cols = new LinkedHashMap<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    cols.put(md.getColumnLabel(i).toLowerCase(), md.getColumnType(i));
                }
            }
            COLUMNS.put(table, cols);
        }
        return cols;
    }
}

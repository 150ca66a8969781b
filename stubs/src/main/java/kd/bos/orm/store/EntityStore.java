// Stand-in for the host platform's entity storage: entities in memory, keyed by entity number, with ids
// from one global sequence; seed data from JSON (entities) and SQL (tables of the H2 database).
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every saved object as a private copy, both in ENTITIES (per entity number, in insertion
 * order) and in BY_ID, so ids must be unique across entities. save copies the caller's object
 * after giving ids to it and its entry rows, and replaces references to stored objects with their
 * ids. findById returns a fresh copy, while select returns the stored objects themselves. Paths
 * like model.number are read by collect and follow, which look up stored ids or entry rows.
 * Filters, queries and ordering all compare through same and compare. Methods that change the maps
 * are synchronized on the class.
 */
public final class EntityStore {
    private static final long FIRST_ID = 100_000L;

    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<Long, DynamicObject> BY_ID = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static long sequence = FIRST_ID;

    private EntityStore() {
    }

    /** Empties the store and the OLAP cubes, and sets the H2 database back to schema.sql. */
    public static synchronized void reset() {
        ENTITIES.clear();
        BY_ID.clear();
        TYPES.clear();
        sequence = FIRST_ID;
        DB.reset();
        OlapConnection.resetAll();
    }

    /** Loads a seed file: .json holds entities (entity number -> list of objects), .sql runs on H2. */
    public static void loadSeed(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".sql")) {
            DB.runScript(file.toAbsolutePath().toString());
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            loadJson(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The same as {@link #loadSeed(Path)}, from the classpath. */
    public static void loadSeedResource(String classpathResource) {
        String res = classpathResource.startsWith("/") ? classpathResource.substring(1) : classpathResource;
        if (res.endsWith(".sql")) {
            DB.runScript("classpath:/" + res);
            return;
        }
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream(res)) {
            if (in == null) {
                throw new IllegalArgumentException("no such seed resource: " + classpathResource);
            }
            loadJson(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized void loadJson(InputStream in) throws IOException {
        JsonNode root = new ObjectMapper().readTree(in);
        Iterator<Map.Entry<String, JsonNode>> entities = root.fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> e = entities.next();
            // A key olap:<cube> holds cube cells rather than entities; each field of a cell other
            // than members is saved as a measure under that cell's members.
            if (e.getKey().startsWith("olap:")) {
                loadCube(e.getKey().substring(5), e.getValue());
                continue;
            }
            DynamicObjectType type = type(e.getKey());
            for (JsonNode node : e.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, node);
                save(obj);
            }
        }
    }

    /** Cells of an OLAP cube: {"members": {dimension: member, ...}, measure: value, ...}. */
    private static void loadCube(String cube, JsonNode cells) {
        try (OlapConnection connection = new OlapConnection(cube)) {
            for (JsonNode cell : cells) {
                Map<String, String> members = new java.util.LinkedHashMap<>();
                cell.get("members").fields().forEachRemaining(m -> members.put(m.getKey(), m.getValue().asText()));
                cell.fields().forEachRemaining(m -> {
                    if (!"members".equals(m.getKey())) {
                        connection.save(members, m.getKey(), scalar(m.getValue()));
                    }
                });
            }
        }
    }

    private static void fill(DynamicObject obj, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            JsonNode v = f.getValue();
            // An array of objects becomes entry rows, other arrays a list of scalars, and a single
            // object a nested object whose type is named after the field and is not registered in
            // TYPES.
            if (v.isArray() && v.size() > 0 && v.get(0).isObject()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (JsonNode row : v) {
                    fill(rows.addNew(), row);
                }
            } else if (v.isArray()) {
                List<Object> list = new ArrayList<>();
                v.forEach(x -> list.add(scalar(x)));
                obj.set(f.getKey(), list);
            } else if (v.isObject()) {
                DynamicObject ref = new DynamicObject(new DynamicObjectType(f.getKey()));
                fill(ref, v);
                obj.set(f.getKey(), ref);
            } else {
                obj.set(f.getKey(), scalar(v));
            }
        }
    }

    private static Object scalar(JsonNode v) {
        if (v.isNull()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.booleanValue();
        }
        // Whole numbers become Long and others BigDecimal, so 3 and 3.0 differ in type, but same()
        // treats them as equal by value.
        if (v.isIntegralNumber()) {
            return v.longValue();
        }
        if (v.isNumber()) {
            return v.decimalValue();
        }
        return v.asText();
    }

    /** The type of an entity number, made on first use; its properties grow as fields are set. */
    public static synchronized DynamicObjectType type(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityStore::declaredType);
    }

    /** A new type with the entry entities that the form of the entity declares, so that a new object has them. */
    private static DynamicObjectType declaredType(String entityNumber) {
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        kd.bos.launcher.FormMetadata form = kd.bos.launcher.FormMetadata.find(entityNumber);
        if (form != null && form.getEntity().equals(entityNumber)) {
            form.getEntries().keySet().forEach(type::registerCollectionProperty);
        }
        return type;
    }

    /** Makes {@code type} the type of its entity number (for types read from metadata). */
    public static synchronized void putType(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    public static synchronized long nextId() {
        return sequence++;
    }

    /** A copy of the stored object with this id, of any entity, or null. */
    public static synchronized DynamicObject findById(Object id) {
        DynamicObject stored;
        try {
            stored = BY_ID.get(toLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
        return stored == null ? null : copy(stored);
    }

    /** The stored objects of an entity that pass all filters (the store's own objects: copy before changing). */
    public static synchronized List<DynamicObject> select(String entityNumber, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Long, DynamicObject> objects = ENTITIES.get(entityNumber);
        if (objects != null) {
            for (DynamicObject obj : objects.values()) {
                if (matches(obj, filters)) {
                    list.add(obj);
                }
            }
        }
        return list;
    }

    /** Stores a copy of the object under its entity number; a new object and new entry rows get ids. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        // Ids go on the caller's object before copying, so the caller sees its new id; a given id
        // at or above sequence moves sequence past it, e.g. saving id 200000 makes the next id
        // 200001.
        assignIds(obj);
        DynamicObject copy = copy(obj);
        // Only nested objects whose id is already stored become plain ids; a new nested object
        // stays embedded.
        dropStoredReferences(copy);
        long id = toLong(copy.getPkValue());
        String entity = obj.getDataEntityType().getName();
        DynamicObject other = BY_ID.get(id);
        if (other != null && !other.getDataEntityType().getName().equals(entity)) {
            throw new IllegalStateException("id " + id + " of " + entity + " is already the id of a "
                    + other.getDataEntityType().getName() + ": ids are unique across the store");
        }
        ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, copy);
        BY_ID.put(id, copy);
        return obj;
    }

    public static synchronized boolean delete(String entityNumber, Object id) {
        Map<Long, DynamicObject> objects = ENTITIES.get(entityNumber);
        Long key = toLong(id);
        if (objects == null || objects.remove(key) == null) {
            return false;
        }
        BY_ID.remove(key);
        return true;
    }

    private static void assignIds(DynamicObject obj) {
        long id = toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", nextId());
        } else if (id >= sequence) {
            sequence = id + 1;
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A reference to a stored object is kept as its id, so that reading it gives the stored state. */
    private static void dropStoredReferences(DynamicObject obj) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.getValues().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                Long ref = toLong(((DynamicObject) v).getPkValue());
                if (ref != 0L && BY_ID.containsKey(ref) && BY_ID.get(ref) != obj) {
                    obj.set(e.getKey(), ref);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    dropStoredReferences(row);
                }
            }
        }
    }

    /** A deep copy: entry rows and nested objects are copied too. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            c.set(e.getKey(), copyValue(e.getValue(), c));
        }
        return c;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows;
            try {
                rows = src.getClass().getConstructor(DynamicObjectType.class, Object.class)
                        .newInstance(src.getDynamicObjectType(), parent);
            } catch (ReflectiveOperationException e) {
                rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            }
            for (DynamicObject row : src) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof Date) {
            return ((Date) v).clone();
        }
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        return v;
    }

    // ---- reading values by path -------------------------------------------------------------------

    /** The first value at a dotted path, such as model.number or entryentity.member.id. */
    public static Object valueAt(DynamicObject obj, String path) {
        return values(obj, path).get(0);
    }

    /**
     * The values at a dotted path: a reference (an id, or a nested object with an id) is followed to the
     * stored object, an entry entity gives one value per row. An empty result is one null.
     */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, List<Object> out) {
        Map<String, Object> vals = obj.getValues();
        String key = segs[i];
        // A key is matched exactly first, then ignoring case. If it is still missing, the rest of
        // the path may be one literal key such as a query alias; after that a final id falls back
        // to the primary key, and then entry rows holding the key are searched. Null is added only
        // when none of these applies.
        if (!vals.containsKey(key) && obj.keyIgnoringCase(key) != null) {
            key = obj.keyIgnoringCase(key);
        }
        if (!vals.containsKey(key)) {
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            if (vals.containsKey(rest)) {
                out.add(plain(vals.get(rest)));
                return;
            }
            if ("id".equals(key) && i == segs.length - 1) {
                out.add(plain(obj.getPkValue()));
                return;
            }
            boolean inRows = false;
            for (Object v : vals.values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        if (row.getValues().containsKey(key)) {
                            inRows = true;
                            collect(row, segs, i, out);
                        }
                    }
                }
            }
            if (!inRows) {
                out.add(null);
            }
            return;
        }
        Object v = vals.get(key);
        boolean last = i == segs.length - 1;
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            // A path ending on an entry entity gives the collection itself; an empty collection in
            // the middle of a path gives one null, so a row is still produced.
            if (last || rows.isEmpty()) {
                out.add(last ? v : null);
                return;
            }
            for (DynamicObject row : rows) {
                collect(row, segs, i + 1, out);
            }
            return;
        }
        if (v instanceof Collection) {
            if (((Collection<?>) v).isEmpty()) {
                out.add(null);
            }
            for (Object item : (Collection<?>) v) {
                follow(item, segs, i, last, out);
            }
            return;
        }
        follow(v, segs, i, last, out);
    }

    private static void follow(Object v, String[] segs, int i, boolean last, List<Object> out) {
        if (last || v == null) {
            out.add(plain(v));
            return;
        }
        // For x.id the reference's id is taken directly, without a lookup. Otherwise an embedded
        // object lacking the next field is swapped for the stored one with the same id, and a bare
        // id is looked up in BY_ID, where a non-numeric text gives null.
        boolean idOnly = i + 2 == segs.length && "id".equals(segs[i + 1]);
        DynamicObject ref;
        if (v instanceof DynamicObject) {
            ref = (DynamicObject) v;
            if (!idOnly && !ref.getValues().containsKey(segs[i + 1])) {
                DynamicObject stored = BY_ID.get(toLong(ref.getPkValue()));
                ref = stored == null ? ref : stored;
            }
        } else {
            if (idOnly) {
                out.add(plain(v));
                return;
            }
            try {
                ref = BY_ID.get(toLong(v));
            } catch (NumberFormatException e) {
                ref = null;
            }
        }
        if (ref == null) {
            out.add(null);
        } else {
            collect(ref, segs, i + 1, out);
        }
    }

    /** A value as a query gives it: a referenced object as its id, a multi-language text as its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    // ---- filters ----------------------------------------------------------------------------------

    public static boolean matches(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter f) {
        boolean result = test(obj, f.getProperty(), f.getCP(), f.getValue());
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            boolean r = matches(obj, nest.getFilter());
            result = "or".equalsIgnoreCase(nest.getOp()) ? result || r : result && r;
        }
        return result;
    }

    private static boolean test(DynamicObject obj, String property, String cp, Object value) {
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (property == null) {
            return true;
        }
        if (property.matches("\\d+")) {
            // a constant condition such as 1 = 1 (always true) or 1 != 1 (always false)
            return testValue(Long.valueOf(property), op, value);
        }
        for (String p : property.split(",")) {
            for (Object v : values(obj, p)) {
                if (testValue(v, op, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean testValue(Object v, String op, Object value) {
        // Null in an ordering comparison counts as 0 against a number, or as empty text against a
        // string, so the filter amount < 5 matches an unset amount; against other values it stays
        // null and fails.
        if (v == null && op.matches("[<>]=?")) {
            v = value instanceof Number ? Long.valueOf(0L) : value instanceof String ? "" : null;
        }
        switch (op) {
            case "=":
            case "==":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(value));
            case "ftlike":
                return v != null && v.toString().contains(String.valueOf(value));
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("unknown comparison: " + op);
        }
    }

    private static boolean in(Object v, Object values) {
        if (values == null) {
            return false;
        }
        if (values instanceof Collection) {
            for (Object x : (Collection<?>) values) {
                if (same(v, x)) {
                    return true;
                }
            }
            return false;
        }
        if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (same(v, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, values);
    }

    /**
     * % and _ become .* and ., other characters are quoted, and the whole text must match: 'ab%'
     * matches 'abc' but not 'xabc'.
     */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Equal as the database would see them: an unset value equals 0 and the empty text. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // null equals null, any zero number and blank text, so same(null, 0L) and same("",
            // null) are true; same(0L, "") is false because both sides are set.
            Object other = a == null ? b : a;
            return other == null || (other instanceof Number && ((Number) other).doubleValue() == 0)
                    || "".equals(other.toString().trim());
        }
        try {
            return compare(a, b) == 0;
        } catch (RuntimeException e) {
            return a.toString().equals(b.toString());
        }
    }

    /** Orders two values: numbers by value (also when one is a numeric text), dates by time, else by text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Integer.compare(flag(a), flag(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        // A number against a numeric text compares by value, so compare(10L, "9") is positive; if
        // either side is not numeric, values of one class use their natural order and others
        // compare as text.
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static int flag(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? 1 : 0;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    // ---- queries ----------------------------------------------------------------------------------

    /**
     * Flat objects of the selected fields: "id, number, model.id as modelid, entryentity.member"; the key
     * is the alias, else the field as written. Selecting fields of an entry entity gives one object a row.
     */
    public static synchronized DynamicObjectCollection query(String entityNumber, String selectFields,
                                                             QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = parseSelect(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        List<DynamicObject[]> pairs = new ArrayList<>();
        // Filters are tested on each row view, so a condition on an entry field keeps only the
        // rows that meet it.
        for (DynamicObject obj : select(entityNumber, null)) {
            for (DynamicObject view : rowViews(obj, cols)) {
                if (!matches(view, filters)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                if (cols.isEmpty()) {
                    obj.getValues().forEach((k, v) -> {
                        if (!(v instanceof DynamicObjectCollection)) {
                            flat.set(k, plain(v));
                        }
                    });
                }
                for (String[] col : cols) {
                    flat.set(col[1], valueAt(view, col[0]));
                }
                pairs.add(new DynamicObject[]{view, flat});
            }
        }
        // The count is taken after filtering and before ordering and top, so top does not limit
        // count(id).
        if (cols.size() == 1 && cols.get(0)[0].toLowerCase().startsWith("count(")) {
            // "count(id) as cnt": one row holding the number of matching objects
            DynamicObject counted = new DynamicObject(rowType);
            counted.set(cols.get(0)[1], pairs.size());
            return new DynamicObjectCollection(rowType, null, java.util.Collections.singletonList(counted));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> order = (x, y) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String f = words[0];
                // Sorting reads the selected key when the order field is a selected key or alias,
                // and otherwise follows the path on the row view, so ordering by an unselected
                // field still works.
                Comparator<DynamicObject[]> c = (x, y) -> compare(sortValue(x, f), sortValue(y, f));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
            }
            pairs.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] pair : pairs) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(pair[1]);
        }
        return result;
    }

    /** The selected fields as {path, key} pairs; none for "*" or an empty text. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> cols = new ArrayList<>();
        if (selectFields == null) {
            return cols;
        }
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty() || "*".equals(words[0])) {
                continue;
            }
            // Three words with "as", or two words, give an alias: "model.id as modelid" yields
            // {model.id, modelid}.
            String key = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0];
            cols.add(new String[]{words[0], key});
        }
        return cols;
    }

    private static Object sortValue(DynamicObject[] pair, String field) {
        return pair[1].getValues().containsKey(field) ? pair[1].get(field) : valueAt(pair[0], field);
    }

    /** The object once, or once for each row of the entry entity whose fields are selected. */
    private static List<DynamicObject> rowViews(DynamicObject obj, List<String[]> cols) {
        List<DynamicObject> views = new ArrayList<>();
        for (String[] col : cols) {
            String head = col[0].split("\\.")[0];
            Object v = obj.getValues().get(head);
            // Only the first selected column that enters a non-empty entry entity splits the
            // object; each view shares the parent's other values and holds a one-row collection,
            // and an empty entry entity leaves the object as a single view.
            if (v instanceof DynamicObjectCollection && col[0].contains(".") && !((DynamicObjectCollection) v).isEmpty()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (DynamicObject row : rows) {
                    DynamicObject view = new DynamicObject(obj.getDataEntityType());
                    obj.getValues().forEach(view::set);
                    DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), view);
                    one.add(row);
                    view.set(head, one);
                    views.add(view);
                }
                return views;
            }
        }
        views.add(obj);
        return views;
    }

    // ---- ordering ---------------------------------------------------------------------------------

    /** A comparator for an order-by text such as "number asc, id desc", reading each field by path. */
    public static Comparator<DynamicObject> orderBy(String orderBy) {
        Comparator<DynamicObject> order = (x, y) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (x, y) -> compare(valueAt(x, field), valueAt(y, field));
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        return order;
    }
}

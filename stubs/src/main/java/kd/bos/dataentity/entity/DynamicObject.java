// Stand-in for the host platform's entity object: a property bag of one entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonValue;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.store.EntityStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The values as stored, by property name; JSON writes an object as these. */
    @JsonValue
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        String reference = referenceOf(name);
        if (reference != null && values.get(reference) != null) {
            return EntityStore.plain(values.get(reference));
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p == null && name.indexOf('.') > 0) {
            return EntityStore.valueAt(this, name);
        }
        // An undeclared, unstored name gives null here, unlike the host platform's entity object,
        // which throws on a property its type does not declare.
        String key = keyIgnoringCase(name);
        return key == null ? null : values.get(key);
    }

    /** The stored property name that equals {@code name} without regard to case, or null. */
    public String keyIgnoringCase(String name) {
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * The reference field whose id {@code <reference>_id} is: base-data field {@code <reference>} (a stored or
     * declared property of that name, in any case), or null when the name is a field of its own.
     */
    private String referenceOf(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        String key = values.containsKey(base) ? base : keyIgnoringCase(base);
        if (key == null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (p.getName().equalsIgnoreCase(base) && !(p instanceof DynamicCollectionProperty)) {
                    return p.getName();
                }
            }
        }
        return key;
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    /** The properties whose value was changed since the object was made, or since the form marked its data unchanged. */
    public DataEntityState getDataEntityState() {
        return state;
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && (value instanceof Integer || value instanceof Short)) {
            value = ((Number) value).longValue();
        }
        String reference = referenceOf(name);
        if (reference != null && !EntityStore.same(values.get(reference), value)) {
            // the reference follows its id: the stored object when it held one, else the id
            DynamicObject referenced = values.get(reference) instanceof DynamicObject ? EntityStore.findById(value) : null;
            set(reference, referenced != null ? referenced : value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicCollectionProperty cp = type.registerCollectionProperty(name);
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getDynamicObjectType() == null) {
                value = new DynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this, rows);
            }
        } else {
            // Any name is accepted and added to the type as a property, unlike the host platform,
            // where setting a property the type does not declare throws.
            type.registerSimpleProperty(name, value == null ? null : value.getClass());
        }
        if (!Objects.equals(values.get(name), value)) {
            state.markChanged(name);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    /** A date from a Date, a millisecond count or a text such as 2024-01-31 or 2024-01-31 08:00:00. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number || v instanceof String) {
            return EntityStore.findById(v);
        }
        throw new ClassCastException(name + " is not an entity: " + v.getClass().getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicCollectionProperty cp = type.registerCollectionProperty(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this);
        values.put(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = values.get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = v == null ? new LocaleString() : new LocaleString(v.toString());
        values.put(name, s);
        return s;
    }

    /** Ends the loading of an object; the stand-in has nothing to finish. */
    public void endInit() {
    }

    /** The stand-in keeps no change state to refresh. */
    public void refreshDataEntityState() {
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

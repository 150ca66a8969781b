// Stand-in for the host platform's form metadata: read from forms/<formId>.json on the classpath.
package kd.bos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One form's metadata: {@code {"formId", "entity", "appId", "plugins": [class, ...], "controls": {key: control class},
 * "entries": {entryKey: [field, ...]}, "fields": [field, ...], "basedata": {field: entity number},
 * "items": {containerKey: [childKey, ...]}, "operations": {opKey: operation type[:entry]}, "columns": [list field, ...],
 * "defaults": {field: value}, "locales": [multi-language field, ...], "baseData": true (a base-data form),
 * "queryPlugin": class (a report's data plug-in)}.
 * All but formId are optional.
 */
public final class FormMetadata {
    private final String formId;
    private final String entity;
    private final String appId;
    private final List<String> plugins;
    private final Map<String, String> controls;
    private final Map<String, List<String>> entries;
    private final List<String> fields;
    private final List<String> columns;
    private final Map<String, String> basedata;
    private final Map<String, List<String>> items;
    private final Map<String, String> operations;
    private final Map<String, Object> defaults;
    private final List<String> locales;
    private final boolean baseData;
    private final String queryPlugin;

    private FormMetadata(JSONObject json) {
        formId = json.getString("formId");
        entity = json.getString("entity") == null ? "" : json.getString("entity");
        appId = json.getString("appId");
        plugins = strings(json.getJSONArray("plugins"));
        controls = map(json.getJSONObject("controls"));
        fields = strings(json.getJSONArray("fields"));
        columns = strings(json.getJSONArray("columns"));
        basedata = map(json.getJSONObject("basedata"));
        operations = map(json.getJSONObject("operations"));
        entries = lists(json.getJSONObject("entries"));
        items = lists(json.getJSONObject("items"));
        locales = strings(json.getJSONArray("locales"));
        baseData = json.getBooleanValue("baseData");
        queryPlugin = json.getString("queryPlugin");
        defaults = json.getJSONObject("defaults") == null ? new LinkedHashMap<>()
                : new LinkedHashMap<>(json.getJSONObject("defaults"));
    }

    /** The metadata of a form, or null when no file holds it. */
    public static FormMetadata find(String formId) {
        if (formId == null) {
            return null;
        }
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return new FormMetadata(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of form " + formId, e);
        }
    }

    private static List<String> strings(List<Object> array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            array.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    private static Map<String, String> map(JSONObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        if (object != null) {
            object.forEach((key, value) -> map.put(key, String.valueOf(value)));
        }
        return map;
    }

    private static Map<String, List<String>> lists(JSONObject object) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (object != null) {
            object.forEach((key, value) -> map.put(key, strings((List<Object>) value)));
        }
        return map;
    }

    public String getFormId() {
        return formId;
    }

    /** The entity number of the form's data, or the form id when the form names none. */
    public String getEntity() {
        return entity.isEmpty() ? formId : entity;
    }

    /** The application the form belongs to ("appId"), or null. */
    public String getAppId() {
        return appId;
    }

    /** Whether the form edits base data: the host opens a stored record of it with a base-data show parameter. */
    public boolean isBaseData() {
        return baseData;
    }

    /** The data plug-in of a report form, which the report asks for the rows of a query, or null. */
    public String getQueryPlugin() {
        return queryPlugin;
    }

    public boolean hasEntity() {
        return !entity.isEmpty();
    }

    public List<String> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public Map<String, String> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    public Map<String, List<String>> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /** The fields that a list form's columns show. */
    public List<String> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** The multi-language text fields: a text set into one is its text in the current language. */
    public List<String> getLocales() {
        return Collections.unmodifiableList(locales);
    }

    /** The values the fields of a new form's head start with, as the host's field defaults. */
    public Map<String, Object> getDefaults() {
        return Collections.unmodifiableMap(defaults);
    }

    public Map<String, String> getBasedata() {
        return Collections.unmodifiableMap(basedata);
    }

    public Map<String, List<String>> getItems() {
        return Collections.unmodifiableMap(items);
    }

    /** The type of an operation: as the metadata names it ("type", or "type:entry" for an entry operation), else its key. */
    public String getOperationType(String opKey) {
        return operations.getOrDefault(opKey, opKey).split(":")[0];
    }

    /** The entry that an entry operation acts on: the one its type names after a colon, else the first entry, or null. */
    public String getOperationEntry(String opKey) {
        String[] type = operations.getOrDefault(opKey, opKey).split(":");
        return type.length > 1 ? type[1] : entries.isEmpty() ? null : entries.keySet().iterator().next();
    }

    /** The entry that holds a field, or null for a field of the form's head. */
    public String entryOf(String field) {
        for (Map.Entry<String, List<String>> entry : entries.entrySet()) {
            if (entry.getValue().contains(field)) {
                return entry.getKey();
            }
        }
        return null;
    }
}

// Stand-in for the host platform's control metadata: the settings of a control that a plug-in builds at run
// time, sent to the client as a map, or turned into the control itself.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    private String key;
    private LocaleString name;
    private Style style;

    public String getId() {
        return (String) properties.get("id");
    }

    public void setId(String id) {
        properties.put("id", id);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setHidden(boolean hidden) {
        properties.put("hidden", hidden);
    }

    public void setLock(String lock) {
        properties.put("lock", lock);
    }

    public void setForeColor(String foreColor) {
        properties.put("fc", foreColor);
    }

    public void setBackColor(String backColor) {
        properties.put("bc", backColor);
    }

    public void setWidth(LocaleString width) {
        properties.put("w", width == null ? null : width.toString());
    }

    public void setHeight(LocaleString height) {
        properties.put("h", height == null ? null : height.toString());
    }

    public void setRadius(String radius) {
        properties.put("radius", radius);
    }

    /** The settings as the client gets them. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        if (name != null) {
            map.put("name", name.toString());
        }
        if (style != null) {
            map.put("s", style.toMap());
        }
        map.putAll(properties);
        return map;
    }

    protected Control newControl() {
        return new Control();
    }

    /** The control that these settings describe, with its key. */
    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key);
        return control;
    }
}

// Stand-in for the host platform's field metadata: the settings of a field that a plug-in builds at run time.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    private String key;
    private LocaleString name;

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

    public void setMustInput(boolean mustInput) {
        properties.put("mustInput", mustInput);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        if (name != null) {
            map.put("name", name.toString());
        }
        map.putAll(properties);
        return map;
    }
}

// Stand-in for the host platform's report filter: the values of the filter fields by field key.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    /** The filter's values by field key, in the order they were added. */
    public Map<String, Object> getItems() {
        return items;
    }
}

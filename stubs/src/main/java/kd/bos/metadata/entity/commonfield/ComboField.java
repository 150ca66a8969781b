// Stand-in for the host platform's combo field metadata: the items it offers.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboField extends Field {
    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ComboItem item : items) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("value", item.getValue());
            entry.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
            list.add(entry);
        }
        map.put("items", list);
        return map;
    }
}

/*
 * Holds one row-area or column-area group of the dimension panel: its id, its display name and the
 * dimension items listed under it, as plain getters and setters.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

import java.util.List;

/**
 * 维度面板中行区或列区的一个分组及其维度项
 */
public class DimGroup {

    private String id;
    private String name;
    private List<DimItem> items;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<DimItem> getItems() { return items; }
    public void setItems(List<DimItem> items) { this.items = items; }
}

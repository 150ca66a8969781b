/*
 * Plain bean for one dimension-panel entry; it carries the id, dimension number and label plus
 * display and filter flags, with no logic of its own.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

/**
 * 维度面板中的一项：一个维度或维度属性，及其显示、过滤状态
 */
public class DimItem {

    private String id;
    private String dimNum;
    private String label;
    private boolean visible;
    private boolean filtered;
    /**
     * Marks an entry that is a dimension property rather than a dimension; its getter is named
     * getIsProp, not isProp.
     */
    private boolean isProp;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isFiltered() { return filtered; }
    public void setFiltered(boolean filtered) { this.filtered = filtered; }

    public boolean getIsProp() { return isProp; }
    public void setIsProp(boolean isProp) { this.isProp = isProp; }
}

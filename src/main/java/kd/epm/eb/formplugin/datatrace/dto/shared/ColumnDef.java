/*
 * Serializable bean describing one list column, with no logic; setters store values as given.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 列表列定义共享DTO。
 */
public class ColumnDef implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNum;
    private String dimName;
    /**
     * type and fixed are free strings; no allowed values are enforced here.
     */
    private String type;
    /**
     * An int that defaults to 0 when unset; no minimum is applied here.
     */
    private int width;
    /**
     * Both flags default to false, so a column is neither filterable nor draggable unless a setter
     * says so.
     */
    private boolean filterable;
    private boolean draggable;
    private String fixed;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getDimName() { return dimName; }
    public void setDimName(String dimName) { this.dimName = dimName; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public boolean isFilterable() { return filterable; }
    public void setFilterable(boolean filterable) { this.filterable = filterable; }

    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public String getFixed() { return fixed; }
    public void setFixed(String fixed) { this.fixed = fixed; }
}

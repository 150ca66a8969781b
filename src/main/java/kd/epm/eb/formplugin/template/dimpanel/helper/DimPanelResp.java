/*
 * Holds the dimension panel reply: the realtime preview flag, the start position, the page-area
 * items, and the grouped row and column dimensions. It is a plain mutable bean with no logic, and
 * any list that is never set stays null.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

import java.util.List;

public class DimPanelResp {

    private boolean realtimePreview;
    private String startPosition;
    private List<DimItem> page;
    private List<DimGroup> rowGroups;
    private List<DimGroup> colGroups;

    public boolean isRealtimePreview() { return realtimePreview; }
    public void setRealtimePreview(boolean realtimePreview) { this.realtimePreview = realtimePreview; }

    public String getStartPosition() { return startPosition; }
    public void setStartPosition(String startPosition) { this.startPosition = startPosition; }

    public List<DimItem> getPage() { return page; }
    public void setPage(List<DimItem> page) { this.page = page; }

    public List<DimGroup> getRowGroups() { return rowGroups; }
    public void setRowGroups(List<DimGroup> rowGroups) { this.rowGroups = rowGroups; }

    public List<DimGroup> getColGroups() { return colGroups; }
    public void setColGroups(List<DimGroup> colGroups) { this.colGroups = colGroups; }

}

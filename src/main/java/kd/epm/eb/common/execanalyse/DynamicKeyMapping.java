/*
 * Mutable holder of the mappings built for dynamically created controls: panel control key to
 * dimension number, grid column key to column member number, and the column keys in display order.
 * Getters return the stored objects, so callers may fill them in place.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态控件标识映射：查询面板 F7 标识 → 维度编码，表格列标识 → 列成员编码，以及列标识的顺序
 */
public class DynamicKeyMapping {

    private Map<String, String> panelKeyMapping = new HashMap<>(16);

    private Map<String, String> entryKeyMapping = new HashMap<>(16);

    /**
     * Keeps the order in which keys were added, which the hash maps do not.
     */
    private List<String> colKeyList = new ArrayList<>(16);

    public Map<String, String> getPanelKeyMapping() {
        return panelKeyMapping;
    }

    public void setPanelKeyMapping(Map<String, String> panelKeyMapping) {
        this.panelKeyMapping = panelKeyMapping;
    }

    public Map<String, String> getEntryKeyMapping() {
        return entryKeyMapping;
    }

    public void setEntryKeyMapping(Map<String, String> entryKeyMapping) {
        this.entryKeyMapping = entryKeyMapping;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }
}

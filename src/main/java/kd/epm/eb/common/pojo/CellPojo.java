/*
 * Holds one report cell as a map from dimension to member plus a value, all as text.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * 报表单元格：维度成员组合及取值。
 */
public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    /**
     * Returns this so setters can be chained, as in new
     * CellPojo().setDimensionAndMemberStringMap(map).setValueString("10"); the map is stored as
     * given.
     */
    public CellPojo setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
        return this;
    }

    public String getValueString() {
        return valueString;
    }

    public CellPojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }
}

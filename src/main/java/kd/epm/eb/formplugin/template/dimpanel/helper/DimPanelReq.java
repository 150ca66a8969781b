/*
 * Parses a dimension panel command from JSON with fastjson into a mutable request holder, or
 * builds one that holds only a command through of. fromJson reads each known key by name. An
 * absent key leaves its String, Boolean or list field null, while realtimePreview falls back to
 * false. The two array fields go through toStringList, which turns a missing or empty array into
 * null. The nested rawData object is handed to RawDimLayout.fromJson.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DimPanelReq {

    private String cmd;
    private String startPosition;
    /**
     * Primitive, so it is false unless the payload sets it to true.
     */
    private boolean realtimePreview;

    private String dimNum;
    /**
     * Boxed, so null records that the key was absent, which is distinct from an explicit false.
     */
    private Boolean visible;
    private Boolean isRow;

    private String partKey;
    private String area;

    private String dimension;

    private List<String> partKeys;
    private List<String> dimNums;
    private String rowPartKey;
    private String colPartKey;

    // full dimension layout
    private RawDimLayout rawData;

    public static DimPanelReq fromJson(String json) {
        JSONObject obj = JSON.parseObject(json);
        DimPanelReq req = new DimPanelReq();
        req.cmd = obj.getString("cmd");
        // getBoolean yields null for a missing key, and Boolean.TRUE.equals maps that null to
        // false.
        req.realtimePreview = Boolean.TRUE.equals(obj.getBoolean("realtimePreview"));
        req.startPosition = obj.getString("startPosition");
        req.dimNum = obj.getString("dimNum");
        req.visible = obj.getBoolean("visible");
        req.isRow = obj.getBoolean("isRow");
        req.partKey = obj.getString("partKey");
        req.area = obj.getString("area");
        req.dimension = obj.getString("dimension");
        // These lists are null, not empty, when the array is missing or has no elements, so
        // callers must null-check them.
        req.partKeys = toStringList(obj.getJSONArray("partKeys"));
        req.dimNums = toStringList(obj.getJSONArray("dimNums"));
        req.rowPartKey = obj.getString("rowPartKey");
        req.colPartKey = obj.getString("colPartKey");
        // Stays null when the payload has no rawData object, because RawDimLayout.fromJson returns
        // null for null input.
        req.rawData = RawDimLayout.fromJson(obj.getJSONObject("rawData"));
        return req;
    }

    /**
     * Factory: create request with just a command.
     */
    public static DimPanelReq of(String cmd) {
        // Every other field keeps its default: null for references and false for realtimePreview.
        DimPanelReq req = new DimPanelReq();
        req.cmd = cmd;
        return req;
    }

    public String getCmd() { return cmd; }
    public void setCmd(String cmd) { this.cmd = cmd; }

    public String getStartPosition() { return startPosition; }
    public void setStartPosition(String startPosition) { this.startPosition = startPosition; }

    public boolean isRealtimePreview() { return realtimePreview; }
    public void setRealtimePreview(boolean realtimePreview) { this.realtimePreview = realtimePreview; }

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public Boolean getVisible() { return visible; }
    public void setVisible(Boolean visible) { this.visible = visible; }

    public Boolean getIsRow() { return isRow; }
    public void setIsRow(Boolean isRow) { this.isRow = isRow; }

    public String getPartKey() { return partKey; }
    public void setPartKey(String partKey) { this.partKey = partKey; }

    public String getArea() { return area; }
    public void setArea(String area) { this.area = area; }

    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }

    public List<String> getPartKeys() { return partKeys; }
    public void setPartKeys(List<String> partKeys) { this.partKeys = partKeys; }

    public List<String> getDimNums() { return dimNums; }
    public void setDimNums(List<String> dimNums) { this.dimNums = dimNums; }

    public String getRowPartKey() { return rowPartKey; }
    public void setRowPartKey(String rowPartKey) { this.rowPartKey = rowPartKey; }

    public String getColPartKey() { return colPartKey; }
    public void setColPartKey(String colPartKey) { this.colPartKey = colPartKey; }

    public RawDimLayout getRawData() { return rawData; }
    public void setRawData(RawDimLayout rawData) { this.rawData = rawData; }

    private static List<String> toStringList(JSONArray arr) {
        // For example, a missing array or [] gives null, while ["a","b"] gives a two-element list
        // in the same order.
        if (arr == null || arr.isEmpty()) return null;
        List<String> list = new ArrayList<String>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            list.add(arr.getString(i));
        }
        return list;
    }
}

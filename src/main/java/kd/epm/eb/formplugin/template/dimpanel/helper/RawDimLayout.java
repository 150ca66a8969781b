/*
 * Turns a request's rawData object into three ordered lists of dimension numbers, one each for the
 * page, row and column areas. fromJson reads each area array, and extractDimNums keeps the dimNum
 * string of every object entry. It skips null entries and entries that lack dimNum.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsed rawData dimension layout
 */
public class RawDimLayout {

    private List<String> page;
    private List<String> row;
    private List<String> col;

    public RawDimLayout() {
    }

    public List<String> getPage() {
        // A null field, such as one left by the no-argument constructor, comes back as an
        // immutable empty list, so callers must not add to the result.
        return page != null ? page : Collections.<String>emptyList();
    }

    public List<String> getRow() {
        return row != null ? row : Collections.<String>emptyList();
    }

    public List<String> getCol() {
        return col != null ? col : Collections.<String>emptyList();
    }

    /**
     * Parse rawData JSONObject into normalized layout
     */
    public static RawDimLayout fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        RawDimLayout layout = new RawDimLayout();
        layout.page = extractDimNums(obj.getJSONArray("page"));
        layout.row = extractDimNums(obj.getJSONArray("row"));
        layout.col = extractDimNums(obj.getJSONArray("col"));
        return layout;
    }

    /**
     * Extract dimNum list from JSONArray.
     * Format: [{"dimNum":"Entity", ...}, ...]
     */
    private static List<String> extractDimNums(JSONArray arr) {
        if (arr == null || arr.isEmpty()) {
            // A missing area array gives a fresh empty mutable list, so a layout built by fromJson
            // never holds null lists.
            return new ArrayList<String>();
        }
        List<String> result = new ArrayList<String>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject item = arr.getJSONObject(i);
            if (item != null) {
                String dimNum = item.getString("dimNum");
                if (dimNum != null) {
                    result.add(dimNum);
                }
            }
        }
        return result;
    }
}

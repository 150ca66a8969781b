/*
 * Turns the spreadsheet JSON sent by the front end into usable data. unCompressSpreadJson yields
 * plain JSON text, and fromSpreadJsonIsNoCompress parses it and checks the cell count.
 * getOutsideDataAreaInfo then collects the merges, styles and formulas lying outside the data
 * area. The private helpers reach the first sheet and its data table, supplying an empty table
 * when any level is missing.
 */
package kd.epm.eb.ebSpread.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.spread.util.GZIPUtils;

/**
 * 前端表格 JSON 的解压与解析：表格为 sheets 下的第一张，spans 为合并区域（row、col、rowCount、colCount），
 * data.dataTable 为 行号 → 列号 → 单元格（style、formula）
 */
public class DataAndJsonTranslator {

    private DataAndJsonTranslator() {
    }

    /**
     * 前端发来的表格 JSON：以 { 开头的是原文，否则为 GZIP 压缩后的 Base64
     */
    public static String unCompressSpreadJson(String spreadJson, int cellSize) {
        // Leading whitespace is ignored when checking for "{", and null passes through unchanged.
        if (spreadJson == null || spreadJson.trim().startsWith("{")) {
            return spreadJson;
        }
        try {
            return new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson.trim())), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("表格数据无法解压。", "DataAndJsonTranslator_0", "epm-eb-spread"));
        }
    }

    /**
     * 解析表格 JSON；单元格数超过 cellSize 时不处理
     */
    public static JSONObject fromSpreadJsonIsNoCompress(String spreadJson, int cellSize) {
        JSONObject json;
        try {
            json = JSON.parseObject(spreadJson);
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("表格数据格式不正确。", "DataAndJsonTranslator_1", "epm-eb-spread"));
        }
        JSONObject dataTable = getDataTable(getSheet(json));
        int cells = 0;
        // Counts cells row by row over the first sheet's data table. A row without columns adds 0,
        // and a missing table counts as 0 cells.
        for (String row : dataTable.keySet()) {
            JSONObject cols = dataTable.getJSONObject(row);
            cells += cols == null ? 0 : cols.size();
        }
        // Exactly cellSize cells is still accepted; one more throws.
        if (cells > cellSize) {
            throw new KDBizException(ResManager.loadKDString("单元格数超过 %s 个。", "DataAndJsonTranslator_2", "epm-eb-spread", cellSize));
        }
        return json;
    }

    /**
     * 数据区域（dimRowStart..maxRows-1 行，dimColStart..maxCols-1 列）以外的合并区域 spans、
     * 样式 style（"行,列" → 样式）与公式 sharedFormulas（"行,列" → 公式）
     */
    public static Map<String, Object> getOutsideDataAreaInfo(JSONObject json, int dimRowStart, int dimColStart, int maxRows, int maxCols) {
        JSONObject sheet = getSheet(json);
        JSONArray spans = new JSONArray();
        JSONArray allSpans = sheet == null ? null : sheet.getJSONArray("spans");
        if (allSpans != null) {
            for (Object item : allSpans) {
                JSONObject span = (JSONObject) item;
                // Only a span's top-left corner (row, col) is tested; its row and column counts
                // play no part.
                if (isOutside(span.getIntValue("row"), span.getIntValue("col"), dimRowStart, dimColStart, maxRows, maxCols)) {
                    spans.add(span);
                }
            }
        }
        Map<String, Object> style = new LinkedHashMap<>(16);
        JSONObject sharedFormulas = new JSONObject();
        JSONObject dataTable = getDataTable(sheet);
        for (String row : dataTable.keySet()) {
            JSONObject cols = dataTable.getJSONObject(row);
            for (String col : cols.keySet()) {
                // Example with dimRowStart 2, dimColStart 1, maxRows 10 and maxCols 5: cell
                // "0","3" is outside because its row is below 2. Cell "4","2" is inside and
                // skipped. Cell "10","2" is outside because its row reaches maxRows.
                if (!isOutside(Integer.parseInt(row), Integer.parseInt(col), dimRowStart, dimColStart, maxRows, maxCols)) {
                    continue;
                }
                JSONObject cell = cols.getJSONObject(col);
                if (cell.get("style") != null) {
                    // Keys join row and column with a comma, as in "0,3".
                    style.put(row + "," + col, cell.get("style"));
                }
                if (cell.get("formula") != null) {
                    sharedFormulas.put(row + "," + col, cell.get("formula"));
                }
            }
        }
        Map<String, Object> info = new LinkedHashMap<>(4);
        info.put("spans", spans);
        info.put("style", style);
        info.put("sharedFormulas", sharedFormulas);
        return info;
    }

    private static boolean isOutside(int row, int col, int dimRowStart, int dimColStart, int maxRows, int maxCols) {
        // The start bounds are inclusive and the max bounds exclusive.
        return row < dimRowStart || row >= maxRows || col < dimColStart || col >= maxCols;
    }

    private static JSONObject getSheet(JSONObject json) {
        JSONObject sheets = json == null ? null : json.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        // Takes the first key in the sheets object's iteration order.
        return sheets.getJSONObject(sheets.keySet().iterator().next());
    }

    private static JSONObject getDataTable(JSONObject sheet) {
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        // Returning an empty object lets callers loop over it without null checks.
        return dataTable == null ? new JSONObject() : dataTable;
    }
}

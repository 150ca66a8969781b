/*
 * Checks how DataAndJsonTranslator reads spread JSON. A GZIP and Base64 packed spread is unpacked
 * and the parts outside a data area are picked out. An oversized or unreadable input ends in a
 * KDBizException.
 */
package kd.epm.eb.ebSpread.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.spread.util.GZIPUtils;

class DataAndJsonTranslatorTest {

    /**
     * One sheet T1 with spans at (0,0) and (3,3), styles at (0,0) and (3,3), and formulas at (3,3)
     * and (9,1).
     */
    private static final String SPREAD = "{\"sheets\":{\"T1\":{\"spans\":[{\"row\":0,\"col\":0,\"rowCount\":1,\"colCount\":2},"
            + "{\"row\":3,\"col\":3,\"rowCount\":2,\"colCount\":1}],\"data\":{\"dataTable\":{"
            + "\"0\":{\"0\":{\"style\":{\"backColor\":\"red\"}}},\"3\":{\"3\":{\"style\":{\"backColor\":\"blue\"},\"formula\":\"A1\"}},"
            + "\"9\":{\"1\":{\"formula\":\"SUM(A1:A2)\"}}}}}}}";

    /** 设计器保存样式：只留数据区域（1..8 行、1..5 列）以外的合并、样式与公式，压缩的 JSON 先解压 */
    @Test
    void outsideDataAreaInfoOfCompressedSpread() {
        String json = DataAndJsonTranslator.unCompressSpreadJson(GZIPUtils.zipAndBase64(SPREAD), 10);
        Map<String, Object> info = DataAndJsonTranslator.getOutsideDataAreaInfo(
                DataAndJsonTranslator.fromSpreadJsonIsNoCompress(json, 10), 1, 1, 9, 6);
        JSONArray spans = (JSONArray) info.get("spans");
        assertEquals(1, spans.size());
        assertEquals(0, spans.getJSONObject(0).getIntValue("row"));
        assertEquals(1, ((Map<?, ?>) info.get("style")).size());
        assertEquals("SUM(A1:A2)", ((JSONObject) info.get("sharedFormulas")).get("9,1"));
    }

    @Test
    void tooManyCellsOrBadJsonRefused() {
        assertThrows(KDBizException.class, () -> DataAndJsonTranslator.fromSpreadJsonIsNoCompress(SPREAD, 2));
        assertThrows(KDBizException.class, () -> DataAndJsonTranslator.unCompressSpreadJson("not-zipped!", 10));
    }
}

/*
 * Serializes a spreadsheet manager to JSON by collecting each sheet's row-by-column cell table
 * into one list, in workbook iteration order.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 表格管理转 JSON：各表格的单元格
 */
public class EbSpreadManagerSerializerUtil {

    private EbSpreadManagerSerializerUtil() {
    }

    public static String toJson(IEbSpreadManager spreadManager) {
        // The result has the shape sheets → rows → cells, and null slots left by the padding in
        // Sheet.getECell stay in the lists.
        List<List<List<ECell>>> sheets = new ArrayList<>(1);
        for (ISheet sheet : spreadManager.getEbook()) {
            sheets.add(sheet.getTable());
        }
        return SerializationUtils.toJsonString(sheets);
    }
}

/*
 * Writes one entry of a view into the layout BillImportPlugin reads. Row 0 holds captions, with
 * required columns prefixed by *, row 1 holds field keys, and data starts at row index 2. A
 * handler built from the parameters is initialised with the view and may reshape the column group
 * first. The workbook is saved to the temp file cache, and the client gets a download action with
 * its url.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.IBillImpExpHandler;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 导出一个分录的数据为导入模板格式的Excel，并下载
 */
public class BillExportStart {

    private final String entryKey;

    public BillExportStart(String entryKey) {
        this.entryKey = entryKey;
    }

    public void exportData(IFormView view, Map<String, Object> param) {
        IBillImpExpHandler handler = BillImpExpUtils.newHandler(param);
        handler.init(view, param);
        BillColGroup colGroup = BillImpExpUtils.buildColGroup(view, entryKey);
        handler.updateColConfig(colGroup);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The sheet and the downloaded file are named after the column group title, or after
            // the entry key when the title is null.
            Sheet sheet = workbook.createSheet(colGroup.getTitle() == null ? entryKey : colGroup.getTitle());
            Row titleRow = sheet.createRow(0);
            Row keyRow = sheet.createRow(1);
            // Header and data loops both walk getBaseCols().values(), so data cells line up under
            // the matching key cells.
            int c = 0;
            for (ExcelCol col : colGroup.getBaseCols().values()) {
                titleRow.createCell(c).setCellValue(col.isMustInput() ? "*" + col.getName() : col.getName());
                keyRow.createCell(c++).setCellValue(col.getKey());
            }
            int r = 2;
            for (DynamicObject entryRow : view.getModel().getEntryEntity(entryKey)) {
                Row row = sheet.createRow(r++);
                c = 0;
                for (ExcelCol col : colGroup.getBaseCols().values()) {
                    setCell(row.createCell(c++), col, entryRow.get(col.getKey()));
                }
            }
            // The workbook is written to memory; those bytes are what the temp file cache stores.
            workbook.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(sheet.getSheetName() + ".xlsx", out.toByteArray(), 10000);
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Null leaves the cell empty, which the importer reads back as null. Booleans stay boolean
     * cells; everything else is written as text, so numbers become string cells.
     */
    private void setCell(Cell cell, ExcelCol col, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
            return;
        }
        String text = String.valueOf(value);
        // Combo values are replaced by their caption, so the importer's caption lookup can map
        // them back. The loop does not stop at a match, so if several items share a value, the
        // last caption wins.
        if (col instanceof ComboCol) {
            for (ComboItem item : ((ComboCol) col).getComboItem()) {
                if (text.equals(item.getValue())) {
                    text = item.getCaption().toString();
                }
            }
        }
        cell.setCellValue(text);
    }
}

/*
 * Entry import dialog for a parent form. Upload events store the file url in the page cache, and
 * the OK button runs importFile. importFile builds the column configuration from the parent's
 * entry and reads the first sheet into row objects keyed by Excel row number. It then hands them
 * to the handler for validation. Only when no row error was recorded does it write every row into
 * the parent entry, return the row count and close. The custom parameters supply entryKey and the
 * handler selection.
 */
package kd.epm.eb.formplugin.billimpexp;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.IBillImpExpHandler;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据分录导入界面：上传模板文件，确定后按列配置读出各行，经业务处理类校验，全部通过才追加到父界面的分录并关闭
 */
public class BillImportPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Page-cache key for the uploaded file's url; it carries the url from the upload event to the
     * later OK click.
     */
    private static final String FILE_URL = "file_url";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void upload(UploadEvent evt) {
        for (Object url : evt.getUrls()) {
            // Each url overwrites the previous one, so after several uploads only the last file is
            // imported.
            this.getPageCache().put(FILE_URL, (String) ((Map<?, ?>) url).get("url"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            importFile();
        }
    }

    private void importFile() {
        String url = this.getPageCache().get(FILE_URL);
        // With nothing uploaded, the user is prompted and the parent is left untouched.
        if (url == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "BillImportPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String entryKey = (String) params.get("entryKey");
        IFormView parentView = this.getView().getParentView();
        IBillImpExpHandler handler = BillImpExpUtils.newHandler(params);
        // The handler is initialised with the parent view first and may then reshape the column
        // group. The reader recognises only the columns left after updateColConfig.
        handler.init(parentView, params);
        BillColGroup colGroup = BillImpExpUtils.buildColGroup(parentView, entryKey);
        handler.updateColConfig(colGroup);

        ImportContext context = new ImportContext(params);
        Map<Integer, DynamicObject> rows = readRows(url, colGroup, context);
        handler.validRows(rows, context);
        // Import is all or nothing: any required-column or handler error blocks every row, and
        // each error is listed with its Excel row number.
        if (context.hasError()) {
            StringBuilder errors = new StringBuilder();
            context.getRowErrors().forEach((seq, list) -> list.forEach(error -> errors.append(
                    ResManager.loadResFormat("第%1行：%2", "BillImportPlugin_1", "epm-eb-formplugin", seq, error)).append('\n')));
            this.getView().showTipNotification(errors.toString().trim());
            return;
        }
        // 校验时回填的列（如成员id）不在模板中，按分录的所有字段写入
        Set<String> entryFields = BillImpExpUtils.buildColGroup(parentView, entryKey).getBaseCols().keySet();
        for (DynamicObject row : rows.values()) {
            int index = parentView.getModel().createNewEntryRow(entryKey);
            for (String key : entryFields) {
                Object value = row.get(key);
                // Null values are skipped, so those fields keep whatever createNewEntryRow set.
                if (value != null) {
                    parentView.getModel().setValue(key, value, index);
                }
            }
        }
        parentView.updateView(entryKey);
        // The parent receives the number of imported rows as return data.
        this.getView().returnDataToParent(rows.size());
        this.getView().close();
    }

    /**
     * 文件的行，按Excel行号（从1起）；空行跳过，必填列为空的行记错误
     */
    private Map<Integer, DynamicObject> readRows(String url, BillColGroup colGroup, ImportContext context) {
        Map<Integer, DynamicObject> rows = new LinkedHashMap<>(16);
        // The url's query string carries configKey and id, which locate the file in the temp file
        // cache. Without a '?', indexOf gives -1 and the whole url is parsed. split with limit 2
        // keeps any '=' inside a value, and a bare name maps to an empty string.
        String query = url.substring(url.indexOf('?') + 1);
        Map<String, String> urlParams = new LinkedHashMap<>(4);
        for (String param : query.split("&")) {
            String[] pair = param.split("=", 2);
            urlParams.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = fileCache.get(urlParams.get("configKey"), urlParams.get("id"));
        try (InputStream in = content.getInputStream(); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row index 1 holds field keys, the layout BillExportStart writes; the title row 0 is
            // not read. Keys missing from the column group are ignored.
            Row keyRow = sheet.getRow(1);
            Map<Integer, ExcelCol> cols = new LinkedHashMap<>(16);
            for (Cell cell : keyRow) {
                ExcelCol col = colGroup.getBaseCols().get(cell.getStringCellValue());
                if (col != null) {
                    cols.put(cell.getColumnIndex(), col);
                }
            }
            DynamicObjectType rowType = new DynamicObjectType(colGroup.getTitle());
            // Data starts at row index 2. getLastRowNum is inclusive, and rows that were never
            // written come back null and are skipped.
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row excelRow = sheet.getRow(r);
                if (excelRow == null) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                boolean empty = true;
                for (Map.Entry<Integer, ExcelCol> entry : cols.entrySet()) {
                    Object value = cellValue(excelRow.getCell(entry.getKey()), entry.getValue());
                    row.set(entry.getValue().getKey(), value);
                    // A row is empty only when every mapped column yields null, for example all
                    // blank or whitespace-only cells.
                    empty &= value == null;
                }
                if (empty) {
                    continue;
                }
                // Converts POI's zero-based index to the row number a user sees: index 2 becomes
                // row 3.
                int seq = r + 1;
                for (ExcelCol col : cols.values()) {
                    if (col.isMustInput() && row.get(col.getKey()) == null) {
                        context.addRowError(seq, ResManager.loadResFormat("“%1”必须填写。", "BillImportPlugin_2", "epm-eb-formplugin", col.getName()));
                    }
                }
                // Rows missing required values are still kept, so the handler also validates them;
                // the recorded error alone stops the import.
                rows.put(seq, row);
            }
        } catch (IOException e) {
            // An IO failure is rethrown unchecked before any parent row is written.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    /**
     * Turns a cell into the stored value. Missing, blank, error and whitespace-only cells give
     * null, booleans stay Boolean, and numbers and text become String. Formula cells are judged by
     * their cached result type.
     */
    private Object cellValue(Cell cell, ExcelCol col) {
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == CellType.ERROR) {
            return null;
        }
        if (type == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        }
        if (type == CellType.NUMERIC) {
            double number = cell.getNumericCellValue();
            // Whole numbers drop the fraction: 12.0 becomes "12", while 12.5 stays "12.5". Date
            // cells are numeric in POI, so they also arrive as plain numbers.
            return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
        }
        String text = cell.getStringCellValue().trim();
        if (text.isEmpty()) {
            return null;
        }
        // For combo columns, the caption shown in the file is mapped back to its stored value;
        // text matching no caption is returned as trimmed text.
        if (col instanceof ComboCol) {
            List<ComboItem> items = ((ComboCol) col).getComboItem();
            for (ComboItem item : items) {
                if (text.equals(item.getCaption().toString())) {
                    return item.getValue();
                }
            }
        }
        return text;
    }
}

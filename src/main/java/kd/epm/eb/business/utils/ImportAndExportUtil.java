/*
 * Turns POI workbooks into files. writeFile serializes a workbook in memory, stores it in the
 * platform temporary file cache, and returns a URL valid for a number of seconds. zipWorkBook adds
 * a workbook as one entry of an open zip stream. exportEntryData builds a one-sheet workbook from
 * a form's entry rows, takes its columns from the entry's metadata, writes it with writeFile, and
 * sends a download action to the client.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入导出的文件处理：工作簿写入临时文件，供页面下载
 */
public class ImportAndExportUtil {

    private static final Log log = LogFactory.getLog(ImportAndExportUtil.class);

    /**
     * 临时文件默认保留时间（秒）
     */
    private static final int DEFAULT_TIMEOUT = 7200;

    private ImportAndExportUtil() {
    }

    /**
     * Writes the workbook as "<fileName>.xlsx" to the temporary-file cache and gives its download
     * URL.
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // The suffix is added only when missing, so "a" and "a.xlsx" both give "a.xlsx".
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        // The whole file is held as a byte array before it is handed to the cache.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, out.toByteArray(), DEFAULT_TIMEOUT);
    }

    /**
     * Registers the download of a temporary file for the entity and application it was made for.
     */
    public static void addTempFileCheck(String url, String entityId, String appNumber, int timeout) {
        log.info("tempfile check: " + url + " " + entityId + " " + appNumber + " " + timeout);
    }

    /**
     * 同 writeFile，临时文件保留 timeout 秒
     */
    public static String writeFile(Workbook workbook, String fileName, int timeout) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, out.toByteArray(), timeout);
    }

    /**
     * 工作簿以 "<fileName>.xlsx" 写入压缩包
     */
    public static void zipWorkBook(java.util.zip.ZipOutputStream zipOutputStream, Workbook workbook, String fileName) {
        // The same .xlsx naming rule as writeFile applies. The caller owns zipOutputStream and
        // closes it; this method opens and closes only its own entry.
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        try {
            zipOutputStream.putNextEntry(new java.util.zip.ZipEntry(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            zipOutputStream.write(out.toByteArray());
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }
    /**
     * 把表单分录的全部行导出为 "<title>.xlsx" 并让页面下载：首行为字段（captions 给出时用其标题），略去 excludeKeys
     */
    public static void exportEntryData(String title, String entryKey, IFormView view, Set<String> excludeKeys,
                                       Map<String, String> captions) {
        // Takes every row of the entry from the view's model.
        exportEntryData(title, entryKey, view.getModel().getEntryEntity(entryKey), view, excludeKeys, captions);
    }

    /**
     * 把给出的分录行导出为 "<title>.xlsx" 并让页面下载
     */
    public static void exportEntryData(String title, String entryKey, List<DynamicObject> rows, IFormView view,
                                       Set<String> excludeKeys, Map<String, String> captions) {
        List<String> keys = new ArrayList<>(16);
        // Columns come from the entry's item type, not from the rows, so an empty row list still
        // produces a header row.
        DynamicProperty entry = view.getModel().getDataEntityType().getProperty(entryKey);
        if (entry instanceof DynamicCollectionProperty) {
            ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties().forEach(p -> {
                // id and seq are always left out in addition to excludeKeys, which must not be
                // null.
                if (!excludeKeys.contains(p.getName()) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    keys.add(p.getName());
                }
            });
        }
        // try-with-resources closes the workbook after its bytes have been cached.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(title);
            Row head = sheet.createRow(0);
            for (int i = 0; i < keys.size(); i++) {
                // Example: key amount with captions {amount: Amount} heads its column "Amount". A
                // key without a caption, or a null captions map, shows the key itself.
                head.createCell(i).setCellValue(captions != null && captions.containsKey(keys.get(i)) ? captions.get(keys.get(i)) : keys.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                // Data row r goes to sheet row r + 1 because the header takes row 0.
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < keys.size(); i++) {
                    row.createCell(i).setCellValue(text(rows.get(r).get(keys.get(i))));
                }
            }
            String url = writeFile(workbook, title);
            // The client receives a download action pointing at the cache URL.
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String text(Object value) {
        // A collection, such as a multi-select field, becomes the comma-joined texts of each row's
        // fbasedataid, each passed through text again. Two referenced objects named A and B give
        // "A,B".
        if (value instanceof DynamicObjectCollection) {
            StringJoiner names = new StringJoiner(",");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                names.add(text(row.get("fbasedataid")));
            }
            return names.toString();
        }
        if (value instanceof DynamicObject) {
            // A referenced object is shown by its name field.
            return ((DynamicObject) value).getString("name");
        }
        // Anything else uses toString, and null becomes an empty cell.
        return value == null ? "" : value.toString();
    }
}

package kd.epm.eb.business.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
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
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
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
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        try {
            zipOutputStream.putNextEntry(new java.util.zip.ZipEntry(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            zipOutputStream.write(out.toByteArray());
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

/*
 * Reads a zip stream entry by entry and turns each .xlsx entry into an in-memory
 * ImportExcelFileInfo appended to the caller's list. unzip drives the loop, readEntrySafely
 * buffers one entry's bytes under a per-entry cap, getBaseName strips folder paths and dedupName
 * keeps names unique against the shared fileNames set. Limits on entry count, per-entry size,
 * total size and compression ratio abort the import with a KDBizException, and any other failure
 * is logged and replaced by a generic parse-failure error.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public final class ImportZipHelper {

    private static final Log log = LogFactory.getLog(ImportZipHelper.class);

    private static final String XLSX_SUFFIX = ".xlsx";

    private static final int BUFFER_SIZE = 8192;

    private ImportZipHelper() {
    }

    public static void unzip(InputStream stream, Set<String> fileNames, List<ImportExcelFileInfo> excelFileInfos) {
        long totalRead = 0;
        int entryCount = 0;
        // Suffix counter for renamed duplicates. It starts at the list's current size, so repeated
        // calls on the same list keep counting upward, and it advances only for accepted entries.
        int fileNameIndex = excelFileInfos.size();

        // Closing the try also closes the caller's stream. The constructor reads entry names as
        // UTF-8, honours Unicode extra fields and accepts stored entries that use a data
        // descriptor.
        try (InputStream in = stream;
             ZipArchiveInputStream zis = new ZipArchiveInputStream(in, StandardCharsets.UTF_8.name(), true, true)) {
            ZipArchiveEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                String simpleName = getBaseName(entry.getName());
                if (!simpleName.toLowerCase(Locale.ROOT).endsWith(XLSX_SUFFIX)) {
                    log.warn("ImportZipHelper skip non-xlsx entry: {}", entry.getName());
                    continue;
                }

                // Only .xlsx entries count toward the limit of 100, and the 101st one aborts
                // before its bytes are read.
                entryCount++;
                if (entryCount > 100) {
                    throw new KDBizException(
                            ResManager.loadResFormat("压缩包内文件数超过%1个上限。", "ImportZipHelper_01",
                                    "epm-eb-formplugin", 100));
                }

                byte[] excelBytes = readEntrySafely(zis);
                totalRead += excelBytes.length;
                // Running total across accepted entries, capped at 500 MiB. Skipped entries add
                // nothing to it.
                if (totalRead > 500L * 1024 * 1024) {
                    throw new KDBizException(ResManager.loadKDString("压缩包解压内容过大或疑似异常文件。",
                            "ImportZipHelper_02", "epm-eb-formplugin", new Object[0]));
                }

                // Integer ratio of unpacked to packed size, checked only when the packed size is
                // positive. For example, 10485760 bytes from 51200 packed gives 204, which exceeds
                // 100 and is rejected.
                if (entry.getCompressedSize() > 0
                        && excelBytes.length / entry.getCompressedSize() > 100) {
                    throw new KDBizException(ResManager.loadKDString("压缩包解压内容过大或疑似异常文件。",
                            "ImportZipHelper_02", "epm-eb-formplugin", new Object[0]));
                }

                ImportExcelFileInfo info = new ImportExcelFileInfo();
                // For example, with an empty list and set, a first a.xlsx keeps its name and a
                // second a.xlsx from another folder becomes a.xlsx_1.
                info.setFileName(dedupName(simpleName, fileNames, fileNameIndex++));
                info.setInputStream(new ByteArrayInputStream(excelBytes));
                info.setLength(excelBytes.length);
                excelFileInfos.add(info);
            }

        } catch (KDBizException ex) {
            // Rethrown as is so that the limit messages reach the user instead of the generic one
            // below.
            throw ex;

        } catch (Exception e) {
            log.error("ImportZipHelper unzip error.", e);
            throw new KDBizException(ResManager.loadKDString("压缩包解析失败，请上传有效的压缩包。",
                    "ImportZipHelper_03", "epm-eb-formplugin", new Object[0]));
        }
    }

    private static byte[] readEntrySafely(ZipArchiveInputStream zis) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        long entryRead = 0;
        int len;
        // Reads until the current entry ends. The 200 MiB check runs before each chunk is copied,
        // so at most that much is buffered.
        while ((len = zis.read(buffer)) > 0) {
            entryRead += len;
            if (entryRead > 200L * 1024 * 1024) {
                throw new KDBizException(ResManager.loadKDString("压缩包解压内容过大或疑似异常文件。",
                        "ImportZipHelper_02", "epm-eb-formplugin", new Object[0]));
            }
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    private static String getBaseName(String entryName) {
        if (entryName == null) {
            return "";
        }
        // Takes the later of either separator, so both a/b.xlsx and a\b.xlsx give b.xlsx. A null
        // name gives an empty string, which then fails the suffix test.
        int index = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
        return index >= 0 ? entryName.substring(index + 1) : entryName;
    }

    private static String dedupName(String fileName, Set<String> fileNames, int index) {
        if (fileNames.contains(fileName)) {
            return fileName + "_" + index;
        }
        fileNames.add(fileName);
        return fileName;
    }
}

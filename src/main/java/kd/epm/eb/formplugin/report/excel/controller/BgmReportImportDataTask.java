/*
 * A background task that turns the import page's parameters into one ImportBaseManager shared by
 * every workbook import. It gathers the uploaded files: zip archives are expanded by
 * ImportZipHelper, and other files are read fully into memory. It then runs an ImportExcelManager
 * per file, setting the workbook index first. Finally it builds one message from the shared error
 * manager and writes each error workbook to a download file, publishing both as the task's custom
 * data. feedback lets managers that reach the task through the base report progress.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.domain.ImportBaseManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportExcelManager;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.helper.ImportZipHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表数据导入的后台任务：参数为导入页面的表单参数与上传的文件（files：名称与临时文件地址），
 * 逐个工作簿（压缩包内的各个 xlsx）交给导入管理器；结果（message，及各文件错误清单的下载地址 errorFiles）作为任务的自定义数据，
 * 导入管理器回报进度
 */
public class BgmReportImportDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ImportBaseManager base = new ImportBaseManager();
        // The base keeps a reference to this task so that sheet-level managers can call feedback.
        base.setBgmReportImportDataTask(this);
        base.setModelId(IDUtils.toLong(map.get("modelId")));
        base.setImportSource((String) map.get("importSource"));
        base.setCurrentEntityId(IDUtils.toLong(map.get("currentEntityId")));
        base.setCurrentPeriodId(IDUtils.toLong(map.get("currentPeriodId")));
        base.setCurrentDataTypeId(IDUtils.toLong(map.get("currentDataTypeId")));
        base.setCurrentVersionId(IDUtils.toLong(map.get("currentVersionId")));
        base.setCurrentEntityViewId(IDUtils.toLong(map.get("currentEntityViewId")));
        base.setSchemeBizRange(IDUtils.toLong(map.get("bizRange")));
        // importType arrives as a Base64 string of a serialized object, not as plain text.
        base.setImportTypeEnum(SerializationUtils.deSerializeFromBase64((String) map.get("importType")));
        Object entityTreeIds = map.get("entityTreeIds");
        if (entityTreeIds != null) {
            // entityTreeIds is Base64 of GZIP-compressed UTF-8 JSON holding a list of longs. When
            // it is absent, the base's entity tree ids are never set.
            String json = new String(GZIPUtils.uncompress(Base64.getDecoder().decode((String) entityTreeIds)), StandardCharsets.UTF_8);
            base.setEntityTreeIds(new HashSet<>(SerializationUtils.fromJsonStringToList(json, Long.class)));
        }
        List<ImportExcelFileInfo> files = new ArrayList<>(16);
        // The same set is passed to every unzip call, so it accumulates across all archives in
        // this task.
        Set<String> fileNames = new HashSet<>(16);
        for (Map<?, ?> file : SerializationUtils.fromJsonStringToList((String) map.get("files"), Map.class)) {
            String name = String.valueOf(file.get("name"));
            InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(String.valueOf(file.get("url")));
            // The extension test uses the ROOT locale, so "DATA.ZIP" and "data.zip" are both
            // treated as archives.
            if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                ImportZipHelper.unzip(in, fileNames, files);
            } else {
                ImportExcelFileInfo info = new ImportExcelFileInfo();
                info.setFileName(name);
                // The temp-cache stream is closed by try-with-resources once its bytes are copied.
                // Later readers use the in-memory copy, and the recorded length equals the byte
                // count.
                try (InputStream stream = in) {
                    byte[] bytes = stream.readAllBytes();
                    info.setInputStream(new java.io.ByteArrayInputStream(bytes));
                    info.setLength(bytes.length);
                } catch (IOException e) {
                    // A read failure is rethrown unchecked, which ends the whole task.
                    throw new UncheckedIOException(e);
                }
                files.add(info);
            }
        }
        // The total file count is set before any workbook runs, so managers can use it from the
        // first file on.
        base.setImportFileCount(files.size());
        for (int i = 0; i < files.size(); i++) {
            // The index must be set before execute, because sheet errors are recorded under the
            // current workbook index.
            base.setCurrentWorkBookIndex(i);
            new ImportExcelManager(files.get(i), base).execute();
        }
        Map<String, Object> result = new HashMap<>(2);
        // Without errors the message is the success text. With errors, every file and sheet
        // message is joined with a full-width semicolon.
        result.put("message", base.getImportErrorManager().hasError()
                ? String.join("；", base.getImportErrorManager().getErrorMessages())
                : ResManager.loadKDString("导入成功。", "BgmReportImportDataTask_001", "epm-eb-formplugin"));
        List<String> errorFiles = new ArrayList<>(16);
        for (Map.Entry<String, XSSFWorkbook> book : base.getImportErrorManager().getErrorWorkBooks().entrySet()) {
            // Only the last extension is stripped: "plan.v2.xlsx" becomes "plan.v2" before it is
            // inserted into the name format.
            String name = ResManager.loadResFormat("%1导入错误详情", "BgmReportImportDataTask_002", "epm-eb-formplugin",
                    StringUtils.substringBeforeLast(book.getKey(), "."));
            try {
                // writeFile's returned string is collected into errorFiles, one entry per file
                // that had errors.
                errorFiles.add(ImportAndExportUtil.writeFile(book.getValue(), name));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        result.put("errorFiles", errorFiles);
        // The task's whole output is this map, so callers read message and errorFiles from the
        // custom data.
        feedbackCustomdata(result);
    }

    /**
     * 回报导入进度（0-100）
     */
    public void feedback(int progress, String desc) {
        // The third argument to feedbackProgress is always null here; only progress and
        // description vary.
        feedbackProgress(progress, desc, null);
    }
}

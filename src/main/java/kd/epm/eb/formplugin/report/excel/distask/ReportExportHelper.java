/*
 * Shared static helpers for the distributed report export tasks. They turn a task parameter that
 * arrives either as a deserialized map or as the typed request back into a request object, compute
 * a percentage string for progress, and resolve a subtask's timeout. They also pack result file
 * URLs into one download URL and write the final status of the export log entry. The org executor
 * uses them in sequence: parse parameters, report progress with getRatio, zip the collected URLs,
 * then pass the resulting URL to updateExportInfo.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.base.Stopwatch;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportExportHelper {
    private static final Log log = LogFactory.getLog(ReportExportHelper.class);

    /**
     * A parameter that went through JSON comes back as a generic Map, so it is re-serialized to
     * JSON and read as ReportExportTaskRequest. An already typed request is returned as is, and
     * anything else, including null, throws KDBizException.
     */
    public static ReportExportTaskRequest parseTaskParam(Object param) {
        ReportExportTaskRequest taskRequest;
        if (param instanceof Map) {
            taskRequest = SerializationUtils.fromJsonString(
                    SerializationUtils.toJsonString(param), ReportExportTaskRequest.class);
        } else if (param instanceof ReportExportTaskRequest) {
            taskRequest = (ReportExportTaskRequest) param;
        } else {
            throw new KDBizException("TaskParam object is invalid format.");
        }
        return taskRequest;
    }

    /**
     * Same conversion as parseTaskParam, but for a single data request and with its own error
     * message.
     */
    public static ReportExportDataRequest parseDataParam(Object param) {
        ReportExportDataRequest dataRequest;
        if (param instanceof Map) {
            dataRequest = SerializationUtils.fromJsonString(
                    SerializationUtils.toJsonString(param), ReportExportDataRequest.class);
        } else if (param instanceof ReportExportDataRequest) {
            dataRequest = (ReportExportDataRequest) param;
        } else {
            throw new KDBizException("DataParam object is invalid format.");
        }
        return dataRequest;
    }

    /**
     * Gives number1 as a whole-number percentage of number2. For example, 3 of 8 gives 0.375 * 100
     * = 37.5, which the "0" pattern formats as "38%". A zero total returns "0%" instead of
     * dividing, and both arguments are unboxed, so null throws NullPointerException.
     */
    public static String getRatio(Integer number1, Integer number2) {
        DecimalFormat df = new DecimalFormat("0");
        String result = "0%";
        if (number2 != 0) {
            result = df.format((float) (number1.doubleValue() / number2) * 100) + "%";
        }
        return result;
    }

    /**
     * The subtask parameter is the JSON map written by the splitter, and its "taskRequest" entry
     * is converted back. A positive export timeout on the request wins, while zero or negative
     * falls back to the task type's default.
     */
    public static int getTimeout(SubTask subTask, TaskType taskType) {
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
        Object param = paramMap.get("taskRequest");
        ReportExportTaskRequest taskRequest = parseTaskParam(param);
        return taskRequest.getExportTimeout() > 0 ? taskRequest.getExportTimeout() : taskType.getTimeout();
    }

    /**
     * A null or empty list returns null without touching the cache. Otherwise all URLs are
     * compressed into one archive named fileName plus ".zip", and the time taken is logged.
     */
    public static String zipAndUpload(List<String> fileUrls, String fileName) {
        String url = null;
        if (CollectionUtils.isNotEmpty(fileUrls)) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(fileName + ".zip", fileUrls.toArray(new String[]{}), 43200);  //12 * 60 * 60
            log.info("---downloadWorkBook getTempFileCache compress cost:{}s url:{}", stopwatch.elapsed(TimeUnit.SECONDS), url);
        }
        return url;
    }

    /**
     * Unlike zipAndUpload, a single file URL is returned directly without zipping, and only two or
     * more files are zipped under zipName.
     */
    public static String batchExportUpload(List<String> fileUrls, String zipName) {
        if (CollectionUtils.isEmpty(fileUrls)) {
            return null;
        }
        if (fileUrls.size() == 1) {
            return fileUrls.get(0);
        }
        return zipAndUpload(fileUrls, zipName);
    }

    /**
     * The final status follows from the outcome. A blank url means EXPORT_FAIL, a url with a blank
     * errorMsg means EXPORT_END, and a url with an error message means PART_END. Any exception is
     * logged and the entry is rewritten as EXPORT_FAIL with no url and the exception's message.
     */
    public static void updateExportInfo(String url, String exportFileId, String processType, String errorMsg) {
        try {
            ExportFileStatusEnum statusEnum;
            if (StringUtils.isNotBlank(url)) {
                if (StringUtils.isNotEmpty(processType)) {
                    // The url is registered for temp file checking only when a process type is
                    // given. TASK maps to "eb_executetask" and any other type to
                    // "bgm_rptpreparation", under the BGM app number.
                    ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                            ApplicationTypeEnum.BGM.getAppnum(), 10000);
                }
                if (StringUtils.isBlank(errorMsg)) {
                    statusEnum = ExportFileStatusEnum.EXPORT_END;
                } else {
                    statusEnum = ExportFileStatusEnum.PART_END;
                }
            } else {
                statusEnum = ExportFileStatusEnum.EXPORT_FAIL;
            }
            //更新导出日志
            ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, statusEnum.getIndex(), errorMsg);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            //更新导出日志
            ExportLogService.getInstance().updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), e.getMessage());
        }
    }
}

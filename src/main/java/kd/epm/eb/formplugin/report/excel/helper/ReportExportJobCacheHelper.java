/*
 * Registers queued export tasks in a process-wide static map keyed by model and user, so a new
 * submission can be compared with pending ones through request hash codes. cache adds a task when
 * it is queued, getJobInfoHashCodeList reads the entries for a key, and remove drops a task by its
 * export log id. Concurrent collections allow tasks to register and finish on different threads.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 排队中的导出任务登记：按模型记下每个任务（导出记录 id）的报表请求哈希值，用于拦截重复提交。
 */
public class ReportExportJobCacheHelper {

    /**
     * Maps each key to a list of single-entry maps: export log id as text → hash codes of that
     * task's data requests, in request order.
     */
    private static final Map<String, List<Map<String, List<Integer>>>> jobs = new ConcurrentHashMap<>();

    private ReportExportJobCacheHelper() {
    }

    /**
     * 当前用户在该模型下的任务登记键
     */
    public static String getReportExportJobInfoCacheKey(Long modelId) {
        return getReportExportJobInfoCacheKey(modelId, RequestContext.get().getCurrUserId());
    }

    public static String getReportExportJobInfoCacheKey(Long modelId, Long userId) {
        // Model 5 and user 7 give "reportExportJobInfo_5_7".
        return "reportExportJobInfo_" + modelId + "_" + userId;
    }

    public static void cache(String cacheKey, ReportExportTaskRequest taskRequest) {
        List<Integer> hashCodes = new ArrayList<>(taskRequest.getExportDataRequests().size());
        for (ReportExportDataRequest request : taskRequest.getExportDataRequests()) {
            hashCodes.add(request.hashCode());
        }
        // Registering the same log id twice adds two entries; remove deletes every entry for that
        // id.
        jobs.computeIfAbsent(cacheKey, k -> new CopyOnWriteArrayList<>())
                .add(Collections.singletonMap(String.valueOf(taskRequest.getExportLogId()), hashCodes));
    }

    public static List<Map<String, List<Integer>>> getJobInfoHashCodeList(String cacheKey) {
        // Returns the live list, or an immutable empty list when nothing is registered under the
        // key.
        return jobs.getOrDefault(cacheKey, Collections.emptyList());
    }

    public static void remove(String cacheKey, ReportExportTaskRequest taskRequest) {
        List<Map<String, List<Integer>>> list = jobs.get(cacheKey);
        if (list != null && taskRequest != null) {
            String key = String.valueOf(taskRequest.getExportLogId());
            // A list stays in the map even after its last task is removed.
            list.removeIf(m -> m.containsKey(key));
        }
    }
}

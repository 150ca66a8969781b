/*
 * Tracks deadlines and cancellations for exports in one process-wide instance. A caller registers
 * a deadline with setTimeout or setMasterTimeout, or marks ids as cancelled with
 * cacheCancelExportLogIds; the export code then calls judgeTimeout, judgeMasterTimeout or
 * judgeExportCancel at its checkpoints, and these throw to stop the work. All state sits in
 * concurrent maps and a concurrent set, so threads can register and check at the same time.
 */
package kd.epm.eb.common.report.excel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;

/**
 * 导出的取消与超时登记：按导出记录 id 记下截止时间与取消标记，导出过程中据此抛出取消或超时异常。
 */
public class ExportExceptionHelper {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final ExportExceptionHelper instance = new ExportExceptionHelper();

    /** 导出记录 id → 截止时间（毫秒） */
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();
    /** 主任务 id → 截止时间（毫秒） */
    private final Map<Long, Long> masterDeadlines = new ConcurrentHashMap<>();
    /**
     * Holds cancelled export log ids until removeCancelExportLogIdCache removes them one at a
     * time.
     */
    private final Set<Long> canceledExportLogIds = ConcurrentHashMap.newKeySet();

    public static ExportExceptionHelper getInstance() {
        return instance;
    }

    private ExportExceptionHelper() {
    }

    /**
     * @param timeout 超时时间（秒），从现在算起
     */
    public void setTimeout(String exportLogId, int timeout) {
        if (exportLogId != null) {
            // Multiplying by 1000L makes the product long; int arithmetic would overflow above
            // 2,147,483 seconds. A timeout of 30 at time T gives a deadline of T + 30000, and a
            // zero or negative timeout puts the deadline at or before now.
            deadlines.put(exportLogId, System.currentTimeMillis() + timeout * 1000L);
        }
    }

    public boolean isTimeout(Long exportLogId) {
        // Keys in deadlines are strings, so the Long id becomes its decimal text; id 42 looks up
        // "42". A null id or a missing entry means no deadline.
        Long deadline = exportLogId == null ? null : deadlines.get(String.valueOf(exportLogId));
        // Only a time strictly later than the deadline counts as timed out; the same millisecond
        // does not.
        return deadline != null && System.currentTimeMillis() > deadline;
    }

    public void judgeTimeout(Long exportLogId) {
        if (isTimeout(exportLogId)) {
            // No throws clause is declared, so the exception is unchecked and passes up through
            // callers until one catches it.
            throw new KDEpmExportTimeoutException(ResManager.loadKDString("导出超时。", "ExportExceptionHelper_001", "epm-eb-formplugin"));
        }
    }

    /**
     * A timeout of zero or less sets no limit.
     */
    public void setMasterTimeout(Long masterTaskId, int timeout) {
        if (masterTaskId != null && timeout > 0) {
            // Master ids are stored as Long keys, unlike the string keys used for export logs.
            masterDeadlines.put(masterTaskId, System.currentTimeMillis() + timeout * 1000L);
        }
    }

    public boolean isMasterTimeout(Long masterTaskId) {
        Long deadline = masterTaskId == null ? null : masterDeadlines.get(masterTaskId);
        return deadline != null && System.currentTimeMillis() > deadline;
    }

    public void judgeMasterTimeout(Long masterTaskId) {
        if (isMasterTimeout(masterTaskId)) {
            throw new KDEpmExportTimeoutException(ResManager.loadKDString("导出超时。", "ExportExceptionHelper_001", "epm-eb-formplugin"));
        }
    }

    public void removeMasterTimeout(Long masterTaskId) {
        if (masterTaskId != null) {
            // After removal, isMasterTimeout returns false for this id.
            masterDeadlines.remove(masterTaskId);
        }
    }

    public void cacheCancelExportLogIds(Set<Long> exportLogIds) {
        if (exportLogIds != null) {
            // addAll ignores ids already present, so caching the same id twice leaves one entry.
            canceledExportLogIds.addAll(exportLogIds);
        }
    }

    public void removeCancelExportLogIdCache(Long exportLogId) {
        if (exportLogId != null) {
            canceledExportLogIds.remove(exportLogId);
        }
    }

    public void judgeExportCancel(Long exportLogId) {
        // Throws for as long as the id stays in the cancelled set; once
        // removeCancelExportLogIdCache clears it, later checks pass.
        if (exportLogId != null && canceledExportLogIds.contains(exportLogId)) {
            throw new KDEpmExportCancelException(ResManager.loadKDString("导出已取消。", "ExportExceptionHelper_002", "epm-eb-formplugin"));
        }
    }
}

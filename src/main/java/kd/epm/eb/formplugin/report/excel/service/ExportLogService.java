/*
 * Tracks export jobs as rows of the eb_exportfilelist entity through their lifecycle. A row is
 * created at a queue position, moved to exporting, and updated with progress, final status, file
 * URL and errors; it can also be cancelled, timed out, expired or resumed. Queue order lives in
 * the order column, and createExportLog, cancelExportLogsOrder and updateExportLogOrderInQueue
 * take a distributed lock named after a queue id, so position changes for that queue run one at a
 * time. Cancelling follows a fixed sequence: status update, then renumbering of the rows still
 * waiting, then handing the ids to ExportExceptionHelper. A timed-out row keeps its unfinished
 * request as JSON in the message column, which continueExport later reads to requeue the same row.
 */
package kd.epm.eb.formplugin.report.excel.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.entity.ExportLogMessage;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.lang3.StringUtils;

public class ExportLogService {


    private static final Log log = LogFactory.getLog(ExportLogService.class);
    /**
     * 导出成功清除之后磁盘文件
     */
    public static final long fileDeleteTimeout = 43200000;

    /**
     * 导出成功清除之后磁盘文件 单位为秒
     */
    public static final int  fileDeleteTimeoutSecond = 43200;


    /**
     * Milliseconds each locking method waits for the per-queue DLock before giving up with a
     * "system busy" KDBizException.
     */
    private static final long lockTryTime = 5000;

    /**
     * Single eager instance; the private constructor leaves getInstance as the only way to obtain
     * one.
     */
    private static final ExportLogService exportLogService = new ExportLogService();

    public static  ExportLogService getInstance(){
        return exportLogService;
    }

    private ExportLogService(){

    }

    /**
     * Status codes of rows that can still be cancelled, exporting or queued; both cancel paths
     * filter their queries by this set.
     */
    public static final Set<String> canCancelStatus= Sets.newHashSet(ExportFileStatusEnum.EXPORT_ING.getIndex(),ExportFileStatusEnum.QUEUE.getIndex());

    /**
     * Loads id, status and taskid for the given ids and keeps only rows whose status is in
     * canCancelStatus. Ids with no row or another status are dropped without notice, so the result
     * can be shorter than the input.
     */
    public List<DynamicObject> getCanCancelExportLogIds(Set<Long> exportLogIds){
        List<DynamicObject>result=new ArrayList(exportLogIds.size());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "id, status, taskid", new QFilter[]{
                new QFilter("id", "in", exportLogIds)
        });
        for (DynamicObject dynamicObject : query) {
            String status = dynamicObject.getString("status");
            if(canCancelStatus.contains(status)){
                result.add(dynamicObject);
            }
        }
        return result;
    }


    /**
     * 修改导出日志记录
     * @param exportLogIds  导出日志的id集合
     * @return 各队列中取消的排队数量
     */
    public Map<Long, Integer> cancelExportLogsStatus(Set<Long> exportLogIds) {

        // Keyed by queue id, counting how many queued rows of that queue were cancelled; a null or
        // empty input returns the map empty without touching the database.
        Map<Long,Integer> canceledQueueIdCountMap = new HashMap<>(16) ;
        if(CollectionUtils.isEmpty(exportLogIds))
            return canceledQueueIdCountMap ;
        QFilter qFilter = new QFilter("id", "in", exportLogIds);
        qFilter.and("status", "in", canCancelStatus);


        // Only rows still in a cancellable status are read; if none match, the whole call fails
        // with a user message instead of doing nothing quietly.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "id, status,queueid", qFilter.toArray());
        if(CollectionUtils.isEmpty(query)){
            throw new KDBizException(ResManager.loadKDString("请选择状态为“正在导出”或“排队中”的导出记录。", "ExportFileListPlugin_7", "epm-eb-formplugin"));
        }

        //更新语句
        String updateSql = "update t_eb_exportfilelist set fstatus = ?, forder = 0, fmodifydate = ?, fmodifier = ?  where fid = ? and fstatus in ('0', '6') ";
        List<Object[]>paramsList =new ArrayList<>(16);
        long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // Every matched row gets the same target status, time and user. Example: ids 1, 2, 3 where
        // 1 and 2 are queued in queue 10 and 3 is exporting gives the map {10=2} and three
        // parameter rows.
        for(DynamicObject row:query){
            Object[] paramArray = new Object[4];
            long id = row.getLong("id");
            paramArray[3]=id;
            String status = row.getString("status");
            // Only queued rows are counted, so cancelling a row that is already exporting does not
            // shift the positions of the rows waiting behind it.
            if (ExportFileStatusEnum.QUEUE.getIndex().equalsIgnoreCase(status)) {
                Long queueid = row.getLong("queueid");
                Integer count = canceledQueueIdCountMap.get(queueid);
                if(count==null){
                    count = 1;
                }else{
                    count++;
                }
                //记录每个队列取消的排队数量
                canceledQueueIdCountMap.put(queueid,count);
            }
            // The SQL also resets order to 0, and the status condition in its WHERE clause skips
            // any row whose status changed away from the listed codes after the query.
            paramArray[0] = ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex() ;
            paramArray[1] = now;
            paramArray[2] = userId;
            paramsList.add(paramArray);
        }
        // paramsList is never empty here, since an empty query already threw above and every
        // queried row adds one entry.
        if(CollectionUtils.isNotEmpty(paramsList)){
            //update状态
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramsList);
        }
        return canceledQueueIdCountMap;
    }

    /**
     * Moves the remaining queued rows of each affected queue forward by the number of rows
     * cancelled there and clears their job cache entries. It relies on cancelExportLogsStatus
     * having run first, so the cancelled rows no longer carry the queued status and are excluded
     * from the query below.
     */
    private void cancelExportLogsOrder(Map<Long,Integer> canceledQueueIdCountMap){
        // The lock name comes from ReportExportDataController.currentQueueId, not from the map
        // keys, so it serializes with createExportLog and updateExportLogOrderInQueue for that
        // current queue only.
        try (DLock lock = DLock.create("eb/exportLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId)) {
            //获取更新锁
            boolean lockResult = lock.tryLock(lockTryTime);
            if (!lockResult) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。",
                        "ExportLogService_002","epm-eb-formplugin", new Object[0]));
            }

            // The lock is taken before this check, so an empty map still waits for the lock before
            // returning.
            if(canceledQueueIdCountMap==null || canceledQueueIdCountMap.size()==0)
                return ;
            //查询队列中的其他导出日志并降低顺序
            List<Object[]> params = new ArrayList<>(16);
            for(Map.Entry<Long,Integer> entry:canceledQueueIdCountMap.entrySet()){
                Long queueId =entry.getKey();
                Integer count =entry.getValue();
                // hasNewOrders is created per queue, so equal positions in different queues never
                // count as collisions.
                Set<Integer> hasNewOrders=new HashSet<>(16);

                QFilter qFilter = new QFilter("queueid", "=", queueId);
                qFilter.and("status", "=", ExportFileStatusEnum.QUEUE.getIndex());

                // Rows come sorted by ascending order, so earlier rows claim their new positions
                // first in the collision step below.
                DynamicObjectCollection exportLogs = QueryServiceHelper.query("eb_exportfilelist", "order, id, message, model, creater", new QFilter[]{qFilter}, "order");

                if(CollectionUtils.isNotEmpty(exportLogs)){
                    Date now = TimeServiceHelper.now();
                    long userId = UserUtils.getUserId();
                    for (DynamicObject exportLog : exportLogs) {
                        int order = exportLog.getInt("order");
                        long id = exportLog.getLong("id");
                        Object[] param = new Object[4];
                        //每次减取 取消的条数
                        int newOrder = order - count<=0?1:order-count;
                        if(hasNewOrders.contains(newOrder)){
                            //新的顺序已被占用则顺延一位
                            newOrder++;
                        }
                        hasNewOrders.add(newOrder);
                        param[0] = newOrder;
                        param[1] = now;
                        param[2] = userId;
                        param[3] = id;
                        params.add(param);

                        //清除缓存
                        String message = exportLog.getString("message");
                        long model = exportLog.getLong("model");
                        long creater = exportLog.getLong("creater");
                        clearExportLogCache(message,model,id,creater);
                    }

                }
            }

            // All queues' updates go in one batch, and the status condition in the WHERE clause
            // leaves alone any row whose status no longer matches that code at write time.
            if(CollectionUtils.isNotEmpty(params)){
                String updateSql = "update t_eb_exportfilelist set forder = ?, fmodifydate = ?, fmodifier = ?  where fid = ? and fstatus = '6' ";
                DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            }

        }

    }


    /**
     * 取消导出日志
     * @param exportLogIds  待取消的导出日志ID
     */
    public void cancelExportLogs(Set<Long> exportLogIds) {
        // Statuses change first so the renumbering query sees only rows still waiting. The full
        // input id set is then passed to ExportExceptionHelper, including ids that were not
        // cancellable; if the first step throws, neither later step runs.
        Map<Long, Integer> canceledQueueIdCountMap = cancelExportLogsStatus(exportLogIds);
        cancelExportLogsOrder(canceledQueueIdCountMap);
        //记录取消的导出日志ID
        ExportExceptionHelper.getInstance().cacheCancelExportLogIds(exportLogIds);
    }



    /**
     * 清除缓存
     * @param message
     * @param model
     * @param id
     * @param createrId
     */
    public void clearExportLogCache(String message,Long model,Long id,Long createrId){
        // Blank messages are ignored. The JSON is read first as a ReportExportTaskRequest, the
        // shape written by updateExportTimeoutStatus; if that fails or holds no requests, it is
        // read as a plain list of ReportExportDataRequest. Parse failures are only logged, so a
        // message in neither shape leaves the cache untouched.
        if (StringUtils.isNotBlank(message)) {
            List<ReportExportDataRequest> exportDataRequests = null;
            //兼容新导出格式
            try {

                ReportExportTaskRequest taskRequest = (ReportExportTaskRequest)SerializationUtils.fromJsonString(message, ReportExportTaskRequest.class);
                if(taskRequest != null&&CollectionUtils.isNotEmpty(taskRequest.getExportDataRequests())){
                    exportDataRequests = taskRequest.getExportDataRequests();
                }

            } catch (Exception e) {
                log.warn("clearExportLogCache: failed to parse message as ReportExportTaskRequest, will try list format. message={}", message);
            }

            //兼容老导出格式
            if(exportDataRequests==null){
                try{
                    exportDataRequests = SerializationUtils.fromJsonStringToList(message, ReportExportDataRequest.class);
                }catch(Exception e){
                    log.warn("clearExportLogCache: failed to parse message as List<ReportExportDataRequest>. message={}", message, e);
                }
            }
            // A ReportExportTaskRequest is built here only to carry the model id, log id and
            // requests to the cache helper. The cache key combines the model id with the row's
            // creator, not the current user.
            if (CollectionUtils.isNotEmpty(exportDataRequests)) {
                //清理缓存
                ReportExportTaskRequest reportExportTaskRequest = new ReportExportTaskRequest(
                        model,
                        id,
                        exportDataRequests);
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                        reportExportTaskRequest.getModelId(),createrId),reportExportTaskRequest);
            }
        }

    }

    /**
     * 重排队列中待导出的日志的顺序
     */
    public void updateExportLogOrderInQueue() {
        // Renumbers every queued row of the current queue to 1, 2, 3 and so on in their existing
        // order, closing gaps; for example orders 2, 5, 7 become 1, 2, 3. Holding the same lock as
        // createExportLog keeps a new row from reading a stale maximum during the rewrite.
        try (DLock lock = DLock.create("eb/exportLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId)) {
            //获取更新锁
            boolean lockResult = lock.tryLock(lockTryTime);
            if (!lockResult) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ExportLogService_002", "epm-eb-formplugin", new Object[0]));
            }
            //更新语句
            int index = 1;
            // Unlike the cancel updates, this statement has no status condition, so a row that
            // leaves the queue after the query still receives its new order.
            String sql = "update t_eb_exportfilelist set forder = ?, fmodifydate = ?, fmodifier = ?  where fid = ?";
            List<Object[]> params = new ArrayList<>(16);
            QFilter qFilter = new QFilter("status", "=", ExportFileStatusEnum.QUEUE.getIndex());
            qFilter.and("queueid", "=", ReportExportDataController.currentQueueId);
            //按照顺序查询 降低每次取单个的顺序
            DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "id", new QFilter[]{qFilter}, "order");
            Date now = TimeServiceHelper.now();
            long userId = UserUtils.getUserId();
            for (DynamicObject dynamicObject : query) {
                Object[] param = new Object[4];
                //从1开始
                param[0] = index;
                param[1] = now;
                param[2] = userId;
                param[3] = dynamicObject.getLong("id");
                params.add(param);
                index++;
            }
            if (CollectionUtils.isNotEmpty(params)) {
                DB.executeBatch(DBRoute.of("epm"), sql, params);
            }

        }
    }

    /**
     * 更新一条日志的顺位
     * @param exportLogId 日志id
     * @param order 顺位
     */
    public void updateExportLogOrder(Long exportLogId, int order) {
        // A null or empty id is skipped. This single-row write takes no lock, so it can interleave
        // with the locked renumbering methods.
        if (IDUtils.isNotEmptyLong(exportLogId)) {
            String sql = "update t_eb_exportfilelist set forder = ?, fmodifydate = ?, fmodifier = ? where fid = ?";
            Object[] param = new Object[4];
            param[0] = order;
            param[1] = TimeServiceHelper.now();
            param[2] = UserUtils.getUserId();
            param[3] = exportLogId;
            DB.execute(DBRoute.of("epm"), sql, param);
        }
    }

    /**
     * 批量更新日志状态
     * @param ids
     * @param errorMessage
     * @param status
     */
    public void updateBatchExportLog(Set<Long> ids, String errorMessage, String status) {
        if(CollectionUtils.isEmpty(ids))
            return ;
        // 日志信息， 可能超过varchar(2000)限制
        if( errorMessage.length() > 2000){
            errorMessage = errorMessage.substring(0, 2000);
        }
        String updateSql = "update t_eb_exportfilelist set ferrormsg = ?, fstatus = ?, fmodifydate = ?, fmodifier = ? where ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(updateSql, new Object[]{errorMessage, status, TimeServiceHelper.now(), UserUtils.getUserId()});
        sqlBuilder.appendIn(" fid ", ids.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }


    /**
     * 修改导出文件记录
     *
     * @param exportFileId
     * @param url
     * @param status
     * @param errorMessage
     */
    public void updateExportFileStatus(String exportFileId, String url, String status, String errorMessage) {
        // Missing or unknown ids are only logged. The row is loaded whole and saved through the
        // ORM, so all the field changes below land in a single save.
        if (StringUtils.isNotEmpty(exportFileId)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if (!exists) {
                log.info("exportFileId:{}", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                String currentStatus = dynamicObject.getString("status");
                // 已超时的记录不再被失败、完成、部分完成覆盖
                if (ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(currentStatus)
                        && (ExportFileStatusEnum.EXPORT_FAIL.getIndex().equals(status)
                        || ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)
                        || ExportFileStatusEnum.PART_END.getIndex().equals(status))) {
                    log.info("updateExportFileStatus: skip overwriting EXPORT_TIMEOUT with {}, exportFileId={}", status, exportFileId);
                    return;
                }
                if (StringUtils.isNotBlank(url)) {
                    dynamicObject.set("url", url);
                }
                // The status write is skipped in one case only: the row is in the cancelling
                // status and the incoming status is finished. A finish that races with a cancel
                // request therefore does not mark the row done, and the progress of 100% is set
                // only when the finished status is actually written.
                if (!ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex().equalsIgnoreCase(dynamicObject.getString("status"))
                        || !ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
                    if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
                        dynamicObject.set("progress", "100%");
                    }
                    if (StringUtils.isNotBlank(status)) {
                        dynamicObject.set("status", status);
                    }
                }
                // The finish time is stamped for any terminal incoming status, even when the
                // status write above was skipped.
                if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status) || ExportFileStatusEnum.PART_END.getIndex().equals(status)
                        || ExportFileStatusEnum.EXPORT_FAIL.getIndex().equals(status) || ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex().equals(status)
                        || ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(status)) {
                    dynamicObject.set("finishtime", TimeServiceHelper.formatUserNow());
                }
                if (StringUtils.isNotBlank(errorMessage)) {
                    String errormsg = dynamicObject.getString("errormsg");
                    // New errors go in front of older ones, separated by a semicolon, and the
                    // joined text is cut to 2000 characters, so the oldest text is lost first.
                    // Example: stored "B" plus new "A" saves "A;B".
                    String message  = StringUtils.isBlank(errormsg)?errorMessage:errorMessage+";"+errormsg;
                    dynamicObject.set("errormsg", message.length() > 2000? message.substring(0, 2000): message);
                }
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

    /**
     * 更新导出进度
     *
     * @param exportFileId
     * @param progress
     */
    public void updateExportFileProgress(String exportFileId, String progress) {
        // Blank progress values are ignored, and so are rows already in the timeout status, which
        // keeps the final progress written by updateExportTimeoutStatus.
        if (StringUtils.isNotEmpty(exportFileId)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if (!exists) {
                log.info("exportFileId:{}", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if(dynamicObject != null && StringUtils.isNotBlank(progress)
                    // 如果已超时，不再更新进度（避免覆盖超时进度）
                    && !ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(dynamicObject.getString("status"))) {
                dynamicObject.set("progress", progress);
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

    /**
     * Returns null when there are no requests or no current queue id. Only the REPORT caller gets
     * a queued eb_exportfilelist row; other callers get a fresh global id instead. The model id is
     * taken from the first request.
     */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long timeout,
                                                                 POIExportCallerEnum caller) {
        if (!CollectionUtils.isEmpty(exportDataRequests) && !IDUtils.isEmptyLong(ReportExportDataController.currentQueueId)) {
            // 报表导出才生成导出记录，其他调用方使用全局ID
            Long exportFileInfo ;
            if(POIExportCallerEnum.REPORT == caller) {
                exportFileInfo = createExportLog(exportDataRequests, ReportExportDataController.currentQueueId,timeout);
            } else {
                exportFileInfo = GlobalIdUtil.genGlobalLongId();
            }
            return new ReportExportTaskRequest(
                    exportDataRequests.get(0).getModelId(),
                    exportFileInfo,
                    exportDataRequests);
        }
        return null;
    }

    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long timeout) {
        // Defaults the caller to REPORT, so this overload always goes through createExportLog when
        // its inputs are present.
        return  createReportExportTaskRequest(exportDataRequests, timeout,POIExportCallerEnum.REPORT);
    }
    

    /**
     * 新增导出日志 加锁保证排队顺序
     *
     * @param exportDataRequests
     * @param currentQueueId
     * @param timeout
     * @return
     */
    public Long createExportLog(List<ReportExportDataRequest> exportDataRequests, Long currentQueueId, long timeout) {
        // The lock is per queue id, so different queues assign positions independently. Within one
        // queue, reading the highest order and inserting the new row both happen under the lock,
        // so two concurrent calls cannot take the same position.
        try (DLock lock = DLock.create("eb/exportLogServiceUpdateQueue/" + currentQueueId)) {
            // 获取更新锁
            boolean lockResult = lock.tryLock(lockTryTime);
            if (!lockResult) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ExportLogService_002", "epm-eb-formplugin", new Object[0]));
            }
            QFilter qFilter = new QFilter("status", "=", ExportFileStatusEnum.QUEUE.getIndex());
            qFilter.and("queueid", "=", currentQueueId);
            // 查询当前最新排在哪里
            DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "order", qFilter.toArray(), "order desc");
            // The next position is the highest queued order plus one; for example, queued orders
            // 1, 2, 4 give 5. With no queued rows, order stays null and no order is set on the
            // message.
            Integer order = null;
            if (CollectionUtils.isNotEmpty(query)) {
                order = query.get(0).getInt("order") + 1;
            }
            ReportExportDataRequest reportExportDataRequest = exportDataRequests.get(0);
            // 移动端单位对比报表下 导出明细时 不创建导出日志 不做排队
            if ("eb_mobreportdetail".equals(reportExportDataRequest.getFormId())) {
                // This early return happens after the lock was taken and the queue queried; 0L
                // then becomes the task's export file id.
                return 0L;
            }
            //创建导出记录
            ExportLogMessage exportLogMessage = new ExportLogMessage();
            exportLogMessage.setModelId(reportExportDataRequest.getModelId());
            // The zip name takes precedence as the stored file name; the single file name is used
            // only when no zip name is given.
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(reportExportDataRequest.getZipName())){
                exportLogMessage.setFilename(reportExportDataRequest.getFileName());
            } else {
                exportLogMessage.setFilename(reportExportDataRequest.getZipName());
            }
            // Only the EXPORT_DATA and EXPORT_BY_ORG export types are logged as report exports;
            // every other type, null included, is logged as a template export.
            exportLogMessage.setExportLogTypeEnum(reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA||reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG? ExportLogMessage.ExportLogTypeEnum.report_export : ExportLogMessage.ExportLogTypeEnum.template_export);
            exportLogMessage.setQueueId(currentQueueId);
            exportLogMessage.setExportDataRequests(exportDataRequests);
            exportLogMessage.setTimeout(timeout);
            if (order != null) {
                exportLogMessage.setOrder(order);
            }
            // The id of the created row is returned and becomes the export file id of the task
            // request built in createReportExportTaskRequest.
            return exportLogMessage.create();

        }
    }

    /**
     * 查询当前导出日志列表
     *
     * @param modelId
     * @return
     */
    public DynamicObjectCollection queryCurrentUserExportLogList(Long modelId) {
        // Users whose list from MemberPermHelper.getLimitedModelListByUser contains the model see
        // every row of that model; everyone else sees only the rows they created. The selected
        // fields are the ones refreshExportLogList reads.
        QFilter qFilter = new QFilter("model", "=", modelId);
        //当前用户是管理员的情况下，取所有日志
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (!modelManage) {
            qFilter.and(new QFilter("creater", "=", UserUtils.getUserId()));
        }
        return QueryServiceHelper.query("eb_exportfilelist", "id, url, createdate, modifydate, status, timeout", new QFilter[]{qFilter});
    }

    /**
     * 清理超时或者下载失败的任务
     *
     * @param modelId
     */
    public void refreshExportLogList(Long modelId) {
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        DynamicObjectCollection query = queryCurrentUserExportLogList(modelId);
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        // Each row ends in one of three outcomes: deleted, marked failed, or left as is. A row is
        // deleted if it has a URL whose file is gone from the temp file cache, or if it was
        // created more than 12 hours ago.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Date now = TimeServiceHelper.now();
        List<Long> notExistsData = new ArrayList<>(query.size());
        Set<Long> timoutExportIds =new HashSet<>(16);
        for (DynamicObject dy : query) {
            String url = dy.getString("url");
            Date createdate = dy.getDate("createdate");
            Date modifydate = dy.getDate("modifydate");
            long id = dy.getLong("id");
            String status = dy.getString("status");
            long timeout = dy.getLong("timeout");
            // Rows with no stored timeout fall back to 1800000 ms, which is 30 minutes.
            if(IDUtils.isEmptyLong(timeout)){
                timeout = 1800000L;
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(url) && !tempFileCache.exists(url)) {
                notExistsData.add(dy.getLong("id"));
                continue;
            }
            // Rows without a creation date skip both the age check and the timeout check.
            if(createdate!=null){
                long offsetTime = now.getTime() - createdate.getTime();
                if (offsetTime > fileDeleteTimeout) {
                    //超出时间未下载的导出文件删除
                    notExistsData.add(id);
                    continue;
                }

                // Only exporting or cancelling rows can time out, measured from the last
                // modification rather than from creation. With a 30-minute timeout, a row last
                // modified 31 minutes ago is marked failed, while one modified 29 minutes ago is
                // left alone.
                if (ExportFileStatusEnum.EXPORT_ING.getIndex().equals(status)
                    || ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex().equals(status)) {
                    //导出中的 超过超时时间会变为失败
                    offsetTime = now.getTime() - modifydate.getTime();
                    if (offsetTime > timeout) {
                        timoutExportIds.add(id);
                    }
                }
            }
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(notExistsData)) {
            // The delete filters by id only, so listed rows are removed whatever their status.
            DeleteServiceHelper.delete("eb_exportfilelist", new QFilter[]{new QFilter("id", "in", notExistsData)});
        }

        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(timoutExportIds)){
            //超时的导出任务标记为失败
            log.info("--export refreshExportLogList update failed");
            // Timed-out rows get the failed status and a fixed message through
            // updateBatchExportLog, whose update has no status condition.
            ExportLogService.getInstance().updateBatchExportLog(timoutExportIds,
                    ResManager.loadKDString("服务器长时间无响应，此导出任务已终止。",
                            "ExportLogService_001","epm-eb-formplugin", new Object[0]),
                    ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        }
    }

    /**
     * Moves a row from queued to exporting. The status condition in the WHERE clause makes the
     * update change nothing for a row that was cancelled or otherwise left the queued status.
     * Unlike the other updates, it does not set the modifier.
     */
    public void updateExportLogToIng(Long exportLogId){
        String updateSql = "update t_eb_exportfilelist set fstatus = ?, fmodifydate = ?  where fid = ? and fstatus = ? ";
        Object[] paramArray = new Object[4];
        paramArray[0] = ExportFileStatusEnum.EXPORT_ING.getIndex();
        paramArray[1] = TimeServiceHelper.now();
        paramArray[2] = exportLogId;
        paramArray[3] = ExportFileStatusEnum.QUEUE.getIndex();
        DB.execute(DBRoute.of("epm"), updateSql, paramArray);
    }

    /**
     * Stores the background task id on the row; getCanCancelExportLogIds reads taskid back
     * together with the status. A null load result is ignored.
     */
    public void saveExportTask(Long exportFileId,Long taskId){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
        if (dynamicObject != null) {
            dynamicObject.set("taskid", taskId);
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * 超时后更新导出状态为超时，并保存可继续导出所需的参数
     *
     * @param exportFileId 导出日志ID
     * @param url 部分导出的文件URL
     * @param taskRequest 原始导出任务请求（包含未完成的列表），用于恢复继续导出
     */
    public void updateExportTimeoutStatus(String exportFileId, String url, ReportExportTaskRequest taskRequest) {
        // Sets the timeout status whatever the row's current status, and replaces the error
        // message instead of appending to it as updateExportFileStatus does.
        if (StringUtils.isNotEmpty(exportFileId)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if (!exists) {
                log.info("updateExportTimeoutStatus: exportFileId={} not exists", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                // 设置状态为超时
                dynamicObject.set("status", ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex());

                // 设置部分导出的URL（如果有）
                if (StringUtils.isNotBlank(url)) {
                    dynamicObject.set("url", url);
                }

                // 设置超时信息
                String timeoutMsg = ResManager.loadKDString("导出超时，未能全部导出，可下载已导出部分，也可继续导出剩余部分。",
                        "ExportLogService_003", "epm-eb-formplugin", new Object[0]);
                dynamicObject.set("errormsg", timeoutMsg);

                // 保存可继续导出所需的参数到 message 字段
                if (taskRequest != null && CollectionUtils.isNotEmpty(taskRequest.getExportDataRequests())) {
                    String jsonMessage = SerializationUtils.toJsonString(taskRequest);
                    dynamicObject.set("message", jsonMessage);
                }

                // 设置结束时间
                dynamicObject.set("finishtime", TimeServiceHelper.formatUserNow());

                // 计算并更新最终进度
                String progress;
                // Progress is the completed share of the original count using integer division; 7
                // of 20 gives 35%, and 2 of 3 gives 66%. With no original count, it reports 100%.
                if (taskRequest != null && taskRequest.getTotalOriginalCount() > 0) {
                    int percent = taskRequest.getAlreadyCompletedCount() * 100 / taskRequest.getTotalOriginalCount();
                    progress = percent + "%";
                } else {
                    progress = "100%";
                }
                dynamicObject.set("progress", progress);

                SaveServiceHelper.update(dynamicObject);
                log.info("updateExportTimeoutStatus: exportFileId={}, unfinishedCount={}, isNewBatchExport={}, masterExportTimeout={}",
                        exportFileId, 
                        taskRequest != null && taskRequest.getExportDataRequests() != null ? taskRequest.getExportDataRequests().size() : 0,
                        taskRequest != null && taskRequest.isNewBatchExport(),
                        taskRequest != null ? taskRequest.getMasterExportTimeout() : 0);
            }
        }
    }

    /**
     * 清除继续导出所需的参数（用于手动完成时）
     *
     * @param exportFileId 导出日志ID
     */
    public void clearContinueExportParams(String exportFileId) {
        // A blank message makes continueExport return null for this row, so it can no longer be
        // resumed.
        if (StringUtils.isNotEmpty(exportFileId)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if (!exists) {
                log.info("clearContinueExportParams: exportFileId={} not exists", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                // 清空 message 字段
                dynamicObject.set("message", "");
                SaveServiceHelper.update(dynamicObject);
                log.info("clearContinueExportParams: exportFileId={}", exportFileId);
            }
        }
    }

    /**
     * 更新部分导出的文件URL（用于手动完成时）
     *
     * @param exportFileId 导出日志ID
     * @param url 部分导出的文件URL
     */
    public void updateExportTimeoutUrl(String exportFileId, String url) {
        // A blank URL makes the method do nothing; status, message and progress are never changed
        // here.
        if (StringUtils.isNotEmpty(exportFileId) && StringUtils.isNotBlank(url)) {
            boolean exists = QueryServiceHelper.exists("eb_exportfilelist", exportFileId);
            if (!exists) {
                log.info("updateExportTimeoutUrl: exportFileId={} not exists", exportFileId);
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                dynamicObject.set("url", url);
                SaveServiceHelper.update(dynamicObject);
                log.info("updateExportTimeoutUrl: exportFileId={}", exportFileId);
            }
        }
    }

    /**
     * 继续导出超时的任务
     *
     * @param sourceExportLogId 原导出日志ID
     * @param timeout 新的超时时间
     * @param caller 调用者类型
     * @return ReportExportTaskRequest 新的导出任务请求
     */
    public ReportExportTaskRequest continueExport(Long sourceExportLogId, long timeout, POIExportCallerEnum caller) {
        // Every guard below logs and returns null, so the caller cannot tell which check failed.
        // Only a row in the timeout status with a parseable, non-empty saved request is resumed.
        if (IDUtils.isEmptyLong(sourceExportLogId)) {
            return null;
        }

        // 1. 加载原导出日志
        DynamicObject sourceLog = BusinessDataServiceHelper.loadSingle(String.valueOf(sourceExportLogId), "eb_exportfilelist");
        if (sourceLog == null) {
            log.info("continueExport: sourceExportLogId={} not found", sourceExportLogId);
            return null;
        }

        // 2. 检查状态是否为超时
        String status = sourceLog.getString("status");
        if (!ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(status)) {
            log.info("continueExport: sourceExportLogId={} status={} is not timeout", sourceExportLogId, status);
            return null;
        }

        // 3. 获取原任务的未完成列表
        String message = sourceLog.getString("message");
        if (StringUtils.isBlank(message)) {
            log.info("continueExport: sourceExportLogId={} has no unfinished requests", sourceExportLogId);
            return null;
        }

        // 4. 反序列化为 ReportExportTaskRequest（新格式）
        ReportExportTaskRequest savedRequest = SerializationUtils
                .fromJsonString(message, ReportExportTaskRequest.class);
        // A parse that returns null is handled here, but an exception thrown by fromJsonString is
        // not caught, unlike in clearExportLogCache.
        if (savedRequest == null) {
            log.info("continueExport: sourceExportLogId={} failed to parse ReportExportTaskRequest", sourceExportLogId);
            return null;
        }

        List<ReportExportDataRequest> unfinishedRequests = savedRequest.getExportDataRequests();
        if (CollectionUtils.isEmpty(unfinishedRequests)) {
            log.info("continueExport: sourceExportLogId={} unfinishedRequests is empty", sourceExportLogId);
            return null;
        }

        // 5. 创建新的导出任务请求（复用原日志ID）
        ReportExportTaskRequest newTaskRequest = new ReportExportTaskRequest(
                unfinishedRequests.get(0).getModelId(),
                sourceExportLogId,  // 复用原日志ID，不新建
                unfinishedRequests);

        // 6. 标记为继续导出，并保存原任务的超时配置
        newTaskRequest.setContinueExport(true);
        // The original run's limits and counters are copied, so the resumed run uses the same size
        // and timeout settings and counts progress on from the completed count rather than from
        // zero.
        newTaskRequest.setSourceExportLogId(sourceExportLogId);
        newTaskRequest.setNewBatchExport(savedRequest.isNewBatchExport());
        newTaskRequest.setMasterExportTimeout(savedRequest.getMasterExportTimeout());
        newTaskRequest.setExportTimeout(savedRequest.getExportTimeout());
        newTaskRequest.setMaxExportSize(savedRequest.getMaxExportSize());
        newTaskRequest.setMaxExportSheet(savedRequest.getMaxExportSheet());
        newTaskRequest.setMaxExportEntity(savedRequest.getMaxExportEntity());
        newTaskRequest.setTotalOriginalCount(savedRequest.getTotalOriginalCount());
        newTaskRequest.setAlreadyCompletedCount(savedRequest.getAlreadyCompletedCount());

        // 7. 计算继续导出前的进度（用于显示）
        String continueProgress = "0%";
        // Uses the same integer percentage as updateExportTimeoutStatus, so 7 of 20 completed
        // shows 35% while the row waits again; with no original count it shows 0%.
        if (savedRequest.getTotalOriginalCount() > 0) {
            int percent = savedRequest.getAlreadyCompletedCount() * 100 / savedRequest.getTotalOriginalCount();
            continueProgress = percent + "%";
        }

        // 8. 更新原日志状态为排队中，清空 message
        resetExportLogForContinue(sourceExportLogId, timeout, continueProgress);

        log.info("continueExport: sourceExportLogId={}, unfinishedCount={}, isNewBatchExport={}, masterExportTimeout={}, exportTimeout={}",
                sourceExportLogId, unfinishedRequests.size(), savedRequest.isNewBatchExport(), 
                savedRequest.getMasterExportTimeout(), savedRequest.getExportTimeout());
        // The reset has already run at this point, so the row is queued with a blank message even
        // if the caller never submits this request; the saved data then exists only in the
        // returned object.
        return newTaskRequest;
    }

    /**
     * 重置导出日志状态（用于继续导出）
     *
     * @param exportLogId 导出日志ID
     * @param timeout 新的超时时间
     * @param progress 当前进度
     */
    private void resetExportLogForContinue(Long exportLogId, long timeout, String progress) {
        // Puts the row back in the queued status with cleared error, finish time, message and URL
        // and the new timeout. The order column is not touched, so the row keeps its earlier
        // position value.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(String.valueOf(exportLogId), "eb_exportfilelist");
        if (dynamicObject != null) {
            dynamicObject.set("status", ExportFileStatusEnum.QUEUE.getIndex());  // 重置为排队中
            dynamicObject.set("errormsg", "");                                    // 清空错误信息
            dynamicObject.set("progress", progress);                              // 当前进度
            dynamicObject.set("finishtime", null);                                // 清空完成时间
            dynamicObject.set("message", "");                                     // 清空原 message
            dynamicObject.set("timeout", timeout);                                // 设置新的超时时间
            dynamicObject.set("url", "");                                         // 清空 URL（将生成新文件）
            SaveServiceHelper.update(dynamicObject);
            log.info("resetExportLogForContinue: exportLogId={}, progress={}", exportLogId, progress);
        }
    }
}

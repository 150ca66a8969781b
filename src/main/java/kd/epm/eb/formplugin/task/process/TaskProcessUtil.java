/*
 * Assembles budget task monitoring data and shapes it into trees and grid rows. Selected task
 * lists become a package map, packages expand into task and report-scheme infos, and those expand
 * into one TaskProcess per organization and template, keyed year → data type → version → org →
 * template. Each record then gets a report status, read directly from the report process table or
 * from a timed snapshot table guarded by a distributed lock, and can also get executor and watcher
 * ids. Tree builders count statuses per node and roll child counts up to parents. Other helpers
 * turn view members into platform tree nodes, write them into an entry grid with completion rates,
 * and search or walk those trees.
 */
package kd.epm.eb.formplugin.task.process;

import com.google.common.base.Stopwatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.task.process.pojo.LongCount;
import kd.epm.eb.formplugin.task.process.pojo.TaskInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskRemindTreeNode;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNode;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;

import org.jetbrains.annotations.NotNull;

/**
 * Every member is static, so callers pass the model, business model, org view and data maps in
 * explicitly on each call.
 */
public class TaskProcessUtil {

    /**
     * Parameter key read by BgParamUtils for the snapshot lifetime in minutes. An empty value
     * means 60, and zero or a negative number sends status loading down the direct, uncached
     * query.
     */
    public static final String TASK_MONITOR_CACHE_REFRESH_TIME = "TaskMonitorCacheRefreshTime";

    private static final Log log= LogFactory.getLog(TaskProcessUtil.class);

    private static final Date max_data = new Date(7260768000000L);

    /**
     * @param filterInfo            : can empty(null or not null)
     */
    public static List<TaskProcess> getRefTaskProcessInfo(Map<Long, TaskInfo> taskInfoMap,
                                                           Long modelId,
                                                           Long bizModelId,
                                                           TaskProcessFilterInfo filterInfo,
                                                           boolean loadExecutor,
                                                           boolean loadWatcher,
                                                           boolean isUseCache,
                                                           boolean isRefresh){

        // Records are gathered from two sources, task-instance rows and scheme-assignment rows,
        // and merged into one nested map. Their statuses are filled in, and then the map is
        // flattened into this list, which is sorted by package sequence and then task sequence. An
        // empty taskInfoMap returns an empty list but still writes the debug log below.
        List<TaskProcess> result = new LinkedList<>();
        if(taskInfoMap.size() > 0){
            LogHelper logHelper = new LogHelper("getRefTaskProcessInfo", log);

            // These five id sets start empty and are filled as a side effect by both select
            // methods. They are then reused as the IN filters of the status query, so they must be
            // collected before either fill method runs.
            Set<Long> tempIdSet = new HashSet<>(16);
            Set<Long> orgIdSet = new HashSet<>(16);

            Set<Long> dataTypeIdSet = new HashSet<>(16);
            Set<Long> periodIdSet = new HashSet<>(16);
            Set<Long> versionIdSet = new HashSet<>(16);

            // Holds records for concrete task instances, keyed by the package's year, data type
            // and version, then by org and template.
            Map<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> allTaskProcess = selTaskProcess(tempIdSet,
                    orgIdSet, dataTypeIdSet, periodIdSet, versionIdSet, modelId, bizModelId, filterInfo, taskInfoMap, logHelper);

            // Holds records for report-scheme assignments, with the same five-level nesting. The
            // range of each assignment row is expanded into the organizations it covers.
            Map<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> allSchemeProcess = selSchemeProcess(tempIdSet,
                    orgIdSet, dataTypeIdSet, periodIdSet, versionIdSet, modelId, bizModelId, filterInfo, taskInfoMap, logHelper);



            // Scheme records are merged into the task map, creating missing levels and appending
            // to existing lists. For example, if both maps hold year 1 → type 2 → version 3 → org
            // 4 → template 5, that leaf list ends up with the task records followed by the scheme
            // records.
            if(allTaskProcess == null && allSchemeProcess != null){
                allTaskProcess = allSchemeProcess;
            } else if(allTaskProcess != null && allSchemeProcess != null && !allSchemeProcess.isEmpty()){
                for(Map.Entry<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> entry:allSchemeProcess.entrySet()){
                    Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>> map1 = allTaskProcess.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
                    for(Map.Entry<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>> entry1:entry.getValue().entrySet()){
                        Map<Long, Map<Long, Map<Long,List<TaskProcess>>>> map2 = map1.computeIfAbsent(entry1.getKey(), k -> new HashMap<>(16));
                        for(Map.Entry<Long, Map<Long, Map<Long,List<TaskProcess>>>> entry2:entry1.getValue().entrySet()){
                            Map<Long, Map<Long,List<TaskProcess>>> map3 = map2.computeIfAbsent(entry2.getKey(), k -> new HashMap<>(16));
                            for(Map.Entry<Long, Map<Long,List<TaskProcess>>> entry3:entry2.getValue().entrySet()){
                                Map<Long,List<TaskProcess>> map4 = map3.computeIfAbsent(entry3.getKey(), k -> new HashMap<>(16));
                                for(Map.Entry<Long,List<TaskProcess>> entry4:entry3.getValue().entrySet()){
                                    map4.computeIfAbsent(entry4.getKey(), k -> new ArrayList<>(16)).addAll(entry4.getValue());
                                }
                            }
                        }
                    }
                }
            }

            if(allTaskProcess.size() > 0){
                Long orgViewId = getOrgViewId(taskInfoMap);

                // The cached path needs a real org view. getOrgViewId returns 0 when no package
                // carries one, and then the direct query is used.
                if(isUseCache && IDUtils.isNotNull(orgViewId)){


                    String cacheRefreshTime = BgParamUtils.loadStringParam(TASK_MONITOR_CACHE_REFRESH_TIME);

                    // For example, a parameter of "15" keeps a snapshot for 15 minutes before it
                    // is rebuilt, and a missing or empty parameter keeps it for 60.
                    int intCacheRefreshTime = StringUtils.isEmpty(cacheRefreshTime) ? 60 : Convert.toInt(cacheRefreshTime, 60);

                    if(intCacheRefreshTime <=0){
                        fillRptInfo2TaskProcess(tempIdSet, orgIdSet, dataTypeIdSet, periodIdSet, versionIdSet, modelId, allTaskProcess, logHelper);
                    } else {
                        fillRptInfo2TaskProcessNew(tempIdSet, orgIdSet, dataTypeIdSet, periodIdSet, versionIdSet, modelId, bizModelId,
                                orgViewId, allTaskProcess, logHelper, isRefresh, intCacheRefreshTime);
                    }
                } else {
                    fillRptInfo2TaskProcess(tempIdSet, orgIdSet, dataTypeIdSet, periodIdSet, versionIdSet, modelId, allTaskProcess, logHelper);
                }



                // The leaves are flattened in hash-map iteration order. That order has no meaning,
                // which is why the list is sorted further down.
                allTaskProcess.forEach((yId, dMap) -> {
                    dMap.forEach((dId, vMap) -> {
                        vMap.forEach((vId, oMap) -> {
                            oMap.forEach((oId, tMap) -> {
                                tMap.forEach((tId, tpList) -> {
                                    result.addAll(tpList);
                                });
                            });
                        });
                    });
                });

                logHelper.addInfoLog("collectTaskProcess");

                if(loadExecutor || loadWatcher){
                    // The ids are collected once and shared by both user lookups. A record whose
                    // id has no rows in a user table gets null from Map.get, not an empty list.
                    List<Object> taskProcessIds = result.stream().map(TaskProcess::getId).collect(Collectors.toList());

                    Map<Long, List<Long>> executorMap = null;
                    if(loadExecutor){
                        executorMap = getTaskExecutor(taskProcessIds);
                    }
                    logHelper.addInfoLog("readExecutor");

                    Map<Long, List<Long>> watcherMap = null;
                    if(loadWatcher){
                        watcherMap = getTaskWatcher(taskProcessIds);
                    }
                    logHelper.addInfoLog("readWatcher");

                    // These copies are effectively final, which the lambda below needs.
                    Map<Long, List<Long>> finalExecutorMap = executorMap;
                    Map<Long, List<Long>> finalWatcherMap = watcherMap;
                    result.forEach(taskProcess -> {
                        if(finalExecutorMap != null){
                            taskProcess.setExecUsersId(finalExecutorMap.get(taskProcess.getId()));
                        }
                        if(finalWatcherMap != null){
                            taskProcess.setWatchUsersId(finalWatcherMap.get(taskProcess.getId()));
                        }
                    });
                    logHelper.addInfoLog("fillExecutorAndWatcher");
                }

                // The primary key is the package tpSeq and the secondary key is the task seq.
                // List.sort is stable, so records that tie on both keep their flattened order.
                result.sort(((o1, o2) -> {
                    int tpSeq1 = o1.getTaskInfo().getTaskPackage().getTpSeq();
                    int tpSeq2 = o2.getTaskInfo().getTaskPackage().getTpSeq();

                    int seq1 = o1.getTaskInfo().getSeq();
                    int seq2 = o2.getTaskInfo().getSeq();

                    int result1 = Integer.compare(tpSeq1, tpSeq2);
                    if(result1 == 0){
                        result1 = Integer.compare(seq1, seq2);
                    }
                    return result1;
                }));
                logHelper.addInfoLog("sortTaskProcess");

            }
        }

        // The message is built inside a supplier, so the JSON serialization of the maps happens
        // only if the helper calls it.
        CommonServiceHelper.handleLogBySign(log, "allRefTaskProcessInfo", () -> {
            StringBuilder sb = new StringBuilder();
            sb.append("model:").append(modelId).append(',');
            sb.append("bizModelId:").append(bizModelId).append(',');
            sb.append("taskInfoMap:").append(SerializationUtils.toJsonString(taskInfoMap)).append(',');
            sb.append("filterInfo:").append(SerializationUtils.toJsonString(filterInfo)).append(',');
            sb.append("loadExecutor:").append(loadExecutor).append(',');
            sb.append("loadWatcher:").append(loadWatcher).append(',');
            return sb.toString();
        }, "TaskProcessUtil", "getRefTaskProcessInfo");
        return result;
    }

    private static void fillRptInfo2TaskProcess(Set<Long> tempIdSet,
                                                Set<Long> orgIdSet,
                                                Set<Long> dataTypeIdSet,
                                                Set<Long> periodIdSet,
                                                Set<Long> versionIdSet,
                                                Long modelId,
                                                Map<Long, Map<Long, Map<Long, Map<Long, Map<Long, List<TaskProcess>>>>>> allTaskProcess,
                                                LogHelper logHelper) {
        // Each axis is filtered on its own with IN, so the query can return rows for id
        // combinations that no record has. The nested lookup below just passes those rows over.
        // For example, periods {P1,P2} and orgs {O1,O2} also return a P2/O1 row even when only
        // P1/O1 and P2/O2 were collected.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fstatus,fentity,fdatatype,fperiod,fversion,ftemplate from t_eb_reportprocess where");
        sqlBuilder.append(" fmodel = ?", modelId);
        sqlBuilder.appendIn(" and fperiod", periodIdSet.toArray());
        sqlBuilder.appendIn(" and fdatatype", dataTypeIdSet.toArray());
        sqlBuilder.appendIn(" and fversion", versionIdSet.toArray());
        sqlBuilder.appendIn(" and ftemplate", tempIdSet.toArray());
        sqlBuilder.appendIn(" and fentity", orgIdSet.toArray());

        // These holders are reused across rows only to avoid new declarations. Each row sets them
        // again from the top level down.
        Map<Long, Map<Long, Map<Long, Map<Long, List<TaskProcess>>>>> dataTypeMap = null;
        Map<Long, Map<Long, Map<Long, List<TaskProcess>>>> versionMap = null;
        Map<Long, Map<Long, List<TaskProcess>>> orgMap = null;
        Map<Long, List<TaskProcess>> tempMap = null;

        int rptCount = 0;
        try(DataSet ds = DB.queryDataSet("getRefTaskProcessRptInfo", BgFormConstant.DBROUTE, sqlBuilder);){
            for(Row row : ds){
                rptCount++;
                String status = row.getString("fstatus");
                Long orgId = row.getLong("fentity");
                Long yearId = row.getLong("fperiod");
                Long tempId = row.getLong("ftemplate");
                Long dataTypeId = row.getLong("fdatatype");
                Long versionId = row.getLong("fversion");

                // A status is written to every record in the matching leaf, so task and scheme
                // records with the same key all get the same value. When several rows share a key,
                // the last row read wins.
                dataTypeMap = allTaskProcess.get(yearId);
                if(dataTypeMap != null){
                    versionMap = dataTypeMap.get(dataTypeId);
                    if(versionMap != null){
                        orgMap = versionMap.get(versionId);
                        if(orgMap != null){
                            tempMap = orgMap.get(orgId);
                            if(tempMap != null){
                                List<TaskProcess> taskProcessList = tempMap.get(tempId);

                                if(taskProcessList != null){
                                    for(TaskProcess taskProcess : taskProcessList){
                                        taskProcess.setStatus(status);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The count covers every row read, including rows that matched no record.
        logHelper.addInfoLog("rptProcessCount："+rptCount);

    }

    /**
     * Statuses come from the snapshot table rather than the report process table. Only one year,
     * data type and version combination is looked up: the first element each HashSet yields. With
     * a single package that is exact. Records under any other combination keep no status, and the
     * tree builders then skip them.
     */
    public static void fillRptInfo2TaskProcessNew(Set<Long> tempIdSet,
                                                  Set<Long> orgIdSet,
                                                  Set<Long> dataTypeIdSet,
                                                  Set<Long> periodIdSet,
                                                  Set<Long> versionIdSet,
                                                  Long modelId,
                                                  Long bizModelId,
                                                  Long orgViewId,
                                                  Map<Long, Map<Long, Map<Long, Map<Long, Map<Long, List<TaskProcess>>>>>> allTaskProcess,
                                                  LogHelper logHelper,
                                                  boolean isRefresh,
                                                  int intCacheRefreshTime
    ){

        // 只按第一个数据类型、期间、版本读取缓存
        if (dataTypeIdSet == null || dataTypeIdSet.isEmpty() || periodIdSet == null || periodIdSet.isEmpty() || versionIdSet == null || versionIdSet.isEmpty()) {
            // An empty set means neither select method found a record, so there is nothing to fill
            // and no snapshot is built.
            return;
        }

        // Returns the id of the snapshot header for this combination, creating or rebuilding its
        // entries first when needed.
        Long monitorid = fillTaskCache(modelId, bizModelId, orgViewId, dataTypeIdSet.iterator().next(), versionIdSet.iterator().next(), periodIdSet.iterator().next(), isRefresh, intCacheRefreshTime);


        Stopwatch started = Stopwatch.createStarted();
        log.info("fillRptInfo2TaskProcess-use-insert:" + started.elapsed(TimeUnit.MILLISECONDS));
        started.reset().start();

        // Snapshot entries are stored per organization and template only, because the header id
        // already fixes the model, business model, view, year, data type and version.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fstatus,forgid,ftemplateid from t_eb_taskmonitorentry where");
        sqlBuilder.append(" fid = ?", monitorid);
        sqlBuilder.appendIn(" and ftemplateid", tempIdSet.toArray());
        sqlBuilder.appendIn(" and forgid", orgIdSet.toArray());

        Map<Long, Map<Long, Map<Long, Map<Long, List<TaskProcess>>>>> dataTypeMap = null;
        Map<Long, Map<Long, Map<Long, List<TaskProcess>>>> versionMap = null;
        Map<Long, Map<Long, List<TaskProcess>>> orgMap = null;
        Map<Long, List<TaskProcess>> tempMap = null;

        int rptCount = 0;
        try(DataSet ds = DB.queryDataSet("getRefTaskProcessRptInfo", BgFormConstant.DBROUTE, sqlBuilder);){
            // These three keys are fixed for the whole loop. They must be the same first elements
            // that were passed to fillTaskCache, or the lookup would miss the rows of the snapshot
            // being read.
            Long yearId = periodIdSet.iterator().next();
            Long dataTypeId = dataTypeIdSet.iterator().next();
            Long versionId = versionIdSet.iterator().next();
            for(Row row : ds){
                rptCount++;
                String status = row.getString("fstatus");
                Long orgId = row.getLong("forgid");
                Long tempId = row.getLong("ftemplateid");

                dataTypeMap = allTaskProcess.get(yearId);
                if(dataTypeMap != null){
                    versionMap = dataTypeMap.get(dataTypeId);
                    if(versionMap != null){
                        orgMap = versionMap.get(versionId);
                        if(orgMap != null){
                            tempMap = orgMap.get(orgId);
                            if(tempMap != null){
                                List<TaskProcess> taskProcessList = tempMap.get(tempId);

                                if(taskProcessList != null){
                                    for(TaskProcess taskProcess : taskProcessList){
                                        taskProcess.setStatus(status);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        logHelper.addInfoLog("rptProcessCount："+rptCount);

        log.info("fillRptInfo2TaskProcess-use:" + started.elapsed(TimeUnit.MILLISECONDS));
    }

    @NotNull
    private static Long fillTaskCache(Long modelId, Long bizModel, Long orgViewId, Long dataTypeId, Long versionId, Long periodId, boolean isRefresh, int intCacheRefreshTime) {
        DLock lock = null;
        // The lock key joins all six ids, so builders of the same snapshot run one at a time while
        // other combinations proceed in parallel. tryLock waits up to 360000 ms, which is six
        // minutes, and a timeout raises a business exception asking the user to retry.
        String _lockMainKey = modelId +"_"+ bizModel +"_"+ orgViewId +"_"+ dataTypeId +"_"+ versionId +"_"+ periodId;
        boolean isLocked = false;

        ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber()).getId();

        try {
            lock = DLock.create(_lockMainKey);
            isLocked = lock.tryLock(360000L);
            if(!isLocked){
                throw new KDBizException(ResManager.loadKDString("正在初始化查询报表缓存，请稍候再试。", "TaskProcessUtil_1", "epm-eb-formplugin", new Object[0]));
            }
            // The snapshot work runs in its own new transaction, separate from any transaction of
            // the caller, and the distributed lock is held throughout.
            try (TXHandle tx = TX.requiresNew("eb/taskmonitor/txhandle");){
                Long monitorId = 0L;
                Long time = 0L;
                //查询该维度组合是否已有缓存记录
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid,fcreatetime from t_eb_taskmonitorcache where ");
                sql.append(" fmodelid = ?", modelId);
                sql.append(" and fbizmodelid = ?", bizModel);
                sql.append(" and forgviewid = ?", orgViewId);
                sql.append(" and fdatatypeid = ?", dataTypeId);
                sql.append(" and fversionid = ?", versionId);
                sql.append(" and fbudgetperiodid = ?", periodId);

                // Only the first header row is used, and it supplies both the id and the creation
                // time used for the age check.
                try(DataSet ds = DB.queryDataSet("getTaskMonitorCache", BgFormConstant.DBROUTE, sql);){
                    if(ds != null && ds.hasNext()){
                        Row row = ds.next();
                        monitorId = row.getLong("fid");
                        time = row.getTimestamp("fcreatetime").getTime();
                    }
                }

                boolean needupdate = true;//是否已存在数据
                // IDUtils.isNull treats the initial 0 as "no header". A new header is then
                // inserted, and a refresh is forced so its entries are filled at once.
                if(IDUtils.isNull(monitorId)){
                    needupdate = false;
                    isRefresh = true;

                    monitorId = ID.genLongId();
                    //主表
                    sql = new SqlBuilder();
                    sql.append("insert into t_eb_taskmonitorcache(fid, fcreatetime, fmodelid, fbizmodelid, forgviewid, fdatatypeid, fversionid, fbudgetperiodid) ");
                    sql.append("values(?,?,?,?,?,?,?,?)", monitorId, new Timestamp(System.currentTimeMillis()), modelId,
                            bizModel, orgViewId, dataTypeId, versionId, periodId);
                    DB.execute(BgFormConstant.DBROUTE, sql);
                } else {
                    // An existing header is rebuilt once it is older than the configured minutes.
                    // For example, with 60 the limit is 3,600,000 ms, so a header written 61
                    // minutes ago is refreshed and one written 59 minutes ago is read as is.
                    if(!isRefresh && System.currentTimeMillis() - time > intCacheRefreshTime * 60 * 1000){
                        isRefresh = true;
                    }
                }

                // A refresh moves the header time to now, deletes every entry under the header,
                // and copies the report process rows back in one INSERT ... SELECT. The copy
                // covers every org and template of the business model for this model, version,
                // data type and period, not just the requested ones, because filtering by org and
                // template happens when the snapshot is read.
                if(isRefresh){
                    if(needupdate) {
                        //修改主表数据时间
                        sql = new SqlBuilder();
                        sql.append("update t_eb_taskmonitorcache set fcreatetime = ? where fid = ?",
                                new Timestamp(System.currentTimeMillis()), monitorId);
                        DB.execute(BgFormConstant.DBROUTE, sql);
                    }

                    Stopwatch started = Stopwatch.createStarted();
                    //删除子表
                    SqlBuilder sql1 = new SqlBuilder();
                    sql1.append("delete from t_eb_taskmonitorentry where fid = ?", monitorId);
                    DB.execute(BgFormConstant.DBROUTE, sql1);
                    log.info("fillRptInfo2TaskProcess-use-delete:" + started.elapsed(TimeUnit.MILLISECONDS));
                    started.reset().start();

                    sql1 = new SqlBuilder();
                    sql1.append("insert into t_eb_taskmonitorentry(fid, fentryid, forgid," +
                            "ftemplateid,fstatus) select ?, fid, fentity, ftemplate, fstatus from t_eb_reportprocess where", monitorId);
                    sql1.append(" fmodel = ?", modelId);
                    sql1.append(" and fversion = ?", versionId);
                    sql1.append(" and fdatatype = ?", dataTypeId);
                    sql1.append(" and fperiod = ?", periodId);
                    sql1.append(" and ftemplate in(select fid from t_eb_template where fdatasetid in (select fid from t_eb_dataset where fmodel = ? and fbizmodelid = ?))", modelId, bizModel);


                    DB.execute(BgFormConstant.DBROUTE, sql1);
                    log.info("fillRptInfo2TaskProcess-use-insert:" + started.elapsed(TimeUnit.MILLISECONDS));

                }

                // The id is returned from inside the transaction block, so the TXHandle closes
                // before the finally block releases the lock.
                return monitorId;
            }
        } finally {
            // The lock is released only when it was actually acquired.
            if (lock != null) {
                if (isLocked) {
                    lock.unlock();
                    lock.close();
                }
            }
        }
    }

    private static Map<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> selSchemeProcess(Set<Long> tempIdSet, Set<Long> orgIdSet, Set<Long> dataTypeIdSet, Set<Long> periodIdSet, Set<Long> versionIdSet, Long modelId, Long bizModelId, TaskProcessFilterInfo filterInfo, Map<Long, TaskInfo> taskInfoMap, LogHelper logHelper) {

        // A null filter means no org restriction, while a non-null empty filter returns an empty
        // map further down.
        Set<Long> orgIdsFilter = filterInfo == null ? null : filterInfo.getOrgIds();

        Map<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> allTaskProcess = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        Long orgViewId = getOrgViewId(taskInfoMap);
        SqlBuilder sqlBuilder = new SqlBuilder();

        // Excluded organizations are loaded per scheme-org row id (a.fid = b.fid). A covered org
        // is dropped when it appears in the exclusion set of its own row.
        sqlBuilder.append("select a.fid,a.fentity from t_eb_temporgdelentity a, t_eb_templateorg b where a.fid = b.fid");
        sqlBuilder.appendIn(" and b.fschemeid", taskInfoMap.keySet().toArray());
        Map<Long,Set<Long>> deleteOrgIdsMap = new HashMap<>(16);
        try(DataSet ds = DB.queryDataSet("getExcludeOrgIds", BgFormConstant.DBROUTE, sqlBuilder);){
            for (Row row : ds) {
                Long orgId = row.getLong("fentity");
                Long id = row.getLong("fid");

                deleteOrgIdsMap.computeIfAbsent(id, k -> new HashSet<>(16)).add(orgId);
            }
        }

        // 处理组织过滤，包括向上级组织查询
        // 如果有组织过滤，则需要将指定组织的上级组织也加入到查询中，以便能找到继承的配置
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Ancestors of each filtered org are added to the query, because an assignment made on a
        // parent with a descendant range can cover the filtered org. For example, with filter {C}
        // and parent P assigned with a range covering C, the P row is fetched, expands to P and
        // its covered members, and the retainAll below keeps only C.
        Set<Long> expandedOrgIdsForQuery = null; // 用于SQL查询的扩展组织ID集合
        if (orgIdsFilter != null && !orgIdsFilter.isEmpty()) {
            expandedOrgIdsForQuery = new HashSet<>(orgIdsFilter); // 初始添加原始过滤组织
            for (Long filterOrgId : orgIdsFilter) {
                Member filterMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, filterOrgId);
                if (filterMember != null) {
                    // 使用 ModelCacheHelper 获取上级组织
                    List<Member> parents = modelCacheHelper.getParents(orgViewId, filterMember, false); // false 表示不包含自身
                    if (parents != null) {
                        for (Member parent : parents) {
                            expandedOrgIdsForQuery.add(parent.getId()); // 添加上级组织ID
                        }
                    }
                }
            }
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.fid,a.forgid,a.fschemeid,a.ftemplateid,a.forgrange from t_eb_templateorg a ");
        sb.append(" where ");
        sb.appendIn(" a.fschemeid", taskInfoMap.keySet().toArray());

        // 按组织过滤：SQL中包含上级组织，展开范围后再与过滤组织取交集
        if (orgIdsFilter != null) {
            if (orgIdsFilter.isEmpty()) {
                return allTaskProcess; // 如果过滤组织为空，则不返回任何内容
            }
            // 使用扩展的组织ID列表进行SQL查询，包含上级组织
            sb.appendIn(" and a.forgid", expandedOrgIdsForQuery.toArray());
        }

        int taskProcessCount = 0;
        Set<Long> thisOrgIds = new HashSet<>(16);
        try(DataSet ds = DB.queryDataSet("getRefSchemeProcessInfo", BgFormConstant.DBROUTE, sb);){
            for (Row row : ds) {

                Long orgId = row.getLong("forgid");

                Long id = row.getLong("fid");
                // Every row id seen so far is kept in a set, so a repeated fid is skipped wherever
                // it appears in the result, not only when it is adjacent.
                if (!ids.add(id)){  //跳过重复的记录
                    continue;
                }

                String range = row.getString("forgrange");
                thisOrgIds.clear();
                // An empty range, or the ONLY range, covers just the row's own org. Any other
                // range must parse as an int and is passed to getMember to expand the org into its
                // covered members. Exclusions are applied in both cases.
                if(StringUtils.isEmpty(range) || range.equals(RangeEnum.ONLY.getIndStr())){
                    if(deleteOrgIdsMap.get(id) == null || !deleteOrgIdsMap.get(id).contains(orgId)){
                        thisOrgIds.add(orgId);
                    }
                } else {
                    List<Member> mebmers = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId, Integer.parseInt(range));

                    if(mebmers != null){
                        for(Member member : mebmers){
                            if(deleteOrgIdsMap.get(id) == null || !deleteOrgIdsMap.get(id).contains(member.getId())){
                                thisOrgIds.add(member.getId());
                            }
                        }
                    }
                }

                if(orgIdsFilter != null){
                    thisOrgIds.retainAll(orgIdsFilter);
                }

                // One record is made per covered org. All of them carry the row's fid as their id,
                // so they share the executor and watcher lists looked up by that id.
                for(Long _orgId : thisOrgIds){

                    taskProcessCount++;

                    TaskProcess taskProcess = new TaskProcess();

                    // Records here are keyed by scheme id, which matches the scheme.id keys that
                    // getRefTaskInfo puts into the same map.
                    taskProcess.setTaskInfo(taskInfoMap.get(row.getLong("fschemeid")));

                    Long tempId = row.getLong("ftemplateid");

                    Long yearId = taskProcess.getTaskInfo().getTaskPackage().getYearId();
                    Long dataTypeId = taskProcess.getTaskInfo().getTaskPackage().getDataTypeId();
                    Long versionId = taskProcess.getTaskInfo().getTaskPackage().getVersionId();

                    taskProcess.setOrgId(_orgId);
                    taskProcess.setTempId(tempId);
                    taskProcess.setId(row.getLong("fid"));

                    tempIdSet.add(tempId);
                    orgIdSet.add(_orgId);
                    periodIdSet.add(yearId);
                    dataTypeIdSet.add(dataTypeId);
                    versionIdSet.add(versionId);


                    allTaskProcess.computeIfAbsent(yearId, key -> new HashMap<>(16))
                            .computeIfAbsent(dataTypeId, key -> new HashMap<>(16))
                            .computeIfAbsent(versionId, key -> new HashMap<>(16))
                            .computeIfAbsent(_orgId, key -> new HashMap<>(16))
                            .computeIfAbsent(tempId, key -> new LinkedList<>()).add(taskProcess);
                }
            }
        }

        //按任务信息去重
        for(Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>> dataTypeMap : allTaskProcess.values()){
            // Within each leaf list only the first record per TaskInfo id is kept, while records
            // with no TaskInfo or no id stay. For example, two assignment rows of one scheme that
            // both cover org O with template T leave a single record.
            for(Map<Long, Map<Long, Map<Long,List<TaskProcess>>>> versionMap : dataTypeMap.values()){
                for(Map<Long, Map<Long,List<TaskProcess>>> orgMap : versionMap.values()){
                    for(Map<Long,List<TaskProcess>> tempMap : orgMap.values()){
                        for (List<TaskProcess> processList : tempMap.values()) {
                            Set<Long> seenTaskInfoIds = new HashSet<>();
                            processList.removeIf(tp -> {
                                TaskInfo taskInfo = tp.getTaskInfo();
                                if (taskInfo != null && taskInfo.getId() != null) {
                                    return !seenTaskInfoIds.add(taskInfo.getId());
                                }
                                return false;
                            });
                        }
                    }
                }
            }
        }

        // The count is taken before the per-task dedup above, so it can exceed the number of
        // records returned.
        logHelper.addInfoLog("taskProcessCount："+taskProcessCount);


        return allTaskProcess;
    }

    private static Long getOrgViewId(Map<Long, TaskInfo> taskInfoMap) {
        // Returns the first nonzero org view found while iterating the map, or 0 when none is set.
        // HashMap order is arbitrary, so with several differing views the choice among them is not
        // defined.
        Long orgViewId = 0l;
        for(TaskInfo taskInfo : taskInfoMap.values()){
            if(taskInfo != null && taskInfo.getTaskPackage() != null){
                if(IDUtils.isNotNull(taskInfo.getTaskPackage().getOrgViewId())){
                    orgViewId = taskInfo.getTaskPackage().getOrgViewId();
                    break;
                }
            }
        }
        return orgViewId;
    }

    /**
     * Sel(获取) 具体(具有实例的)的任务
     */
    private static Map<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> selTaskProcess(Set<Long> tempIdSet,
                                                                                                           Set<Long> orgIdSet,
                                                                                                           Set<Long> dataTypeIdSet,
                                                                                                           Set<Long> periodIdSet,
                                                                                                           Set<Long> versionIdSet,
                                                                                                           Long modelId,
                                                                                                           Long bizModelId,
                                                                                                           TaskProcessFilterInfo filterInfo,
                                                                                                           Map<Long, TaskInfo> taskInfoMap,
                                                                                                           LogHelper logHelper) {
        // The filter works as in selSchemeProcess, but the query uses the org ids unchanged, since
        // each task process row already names its own org.
        Set<Long> orgIdsFilter = filterInfo == null ? null : filterInfo.getOrgIds();

        Map<Long, Map<Long, Map<Long, Map<Long, Map<Long,List<TaskProcess>>>>>> allTaskProcess = new HashMap<>(16);

        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.fid,a.forgid,a.ftaskid,a.ftemplateid from t_eb_taskprocess a ");
        sb.append(" where ");
        sb.appendIn(" a.ftaskid", taskInfoMap.keySet().toArray());

        if(orgIdsFilter != null){
            if(orgIdsFilter.isEmpty()){
                return allTaskProcess;
            }
            sb.appendIn(" and a.forgid", orgIdsFilter.toArray());
        }

        int taskProcessCount = 0;
        Long processId = null;
        try(DataSet ds = DB.queryDataSet("getRefTaskProcessInfo", BgFormConstant.DBROUTE, sb);){
            for (Row row : ds) {
                Long orgId = row.getLong("forgid");

                //跳过与上一行相同的记录
                Long id = row.getLong("fid");
                // Only a row whose fid equals the immediately preceding row's is skipped. Repeats
                // that are not adjacent each produce a record.
                if (processId != null && processId.equals(id)){
                    continue;
                }
                processId = id;

                taskProcessCount++;

                TaskProcess taskProcess = new TaskProcess();

                // Task-instance records look up their TaskInfo by task id, which matches the
                // eb_task id keys from getRefTaskInfo.
                taskProcess.setTaskInfo(taskInfoMap.get(row.getLong("ftaskid")));

                Long tempId = row.getLong("ftemplateid");

                Long yearId = taskProcess.getTaskInfo().getTaskPackage().getYearId();
                Long dataTypeId = taskProcess.getTaskInfo().getTaskPackage().getDataTypeId();
                Long versionId = taskProcess.getTaskInfo().getTaskPackage().getVersionId();

                taskProcess.setOrgId(orgId);
                taskProcess.setTempId(tempId);

                taskProcess.setId(row.getLong("fid"));

                tempIdSet.add(tempId);
                orgIdSet.add(orgId);
                periodIdSet.add(yearId);
                dataTypeIdSet.add(dataTypeId);
                versionIdSet.add(versionId);

                allTaskProcess.computeIfAbsent(yearId, key -> new HashMap<>(16))
                        .computeIfAbsent(dataTypeId, key -> new HashMap<>(16))
                        .computeIfAbsent(versionId, key -> new HashMap<>(16))
                        .computeIfAbsent(orgId, key -> new HashMap<>(16))
                        .computeIfAbsent(tempId, key -> new LinkedList<>()).add(taskProcess);
            }
        }

        logHelper.addInfoLog("taskProcessCount："+taskProcessCount);
        return allTaskProcess;
    }

    /**
     * Maps each record id to its executor user ids, read from the executor table's base data
     * column.
     */
    public static Map<Long,List<Long>> getTaskExecutor(List<Object> taskProcessIds){
        return getTaskRefUser(taskProcessIds, "t_eb_taskproces_executors", "fbasedataid");
    }

    /**
     * Maps each record id to its watcher user ids, read from the supervisor table.
     */
    public static Map<Long,List<Long>> getTaskWatcher(List<Object> taskProcessIds){
        return getTaskRefUser(taskProcessIds, "t_eb_taskprosupervisor", "fsupervisorid");
    }

    public static Map<Long,List<Long>> getTaskRefUser(List<Object> taskProcessIds, String table, String refUserKey){

        // The ids are sent in batches of 500,000 per query. For example, 1,200,000 ids give the
        // ranges [0,500000), [500000,1000000) and [1000000,1200000). Because the loop is do-while,
        // an empty list still issues one query with an empty IN list. Duplicate rows give
        // duplicate user ids in the lists.
        Map<Long,List<Long>> userMap = new HashMap<>(16);

        List<Object> tpIds;
        int endIndex = 0;
        do {   //分批查询
            int subIndex = endIndex;
            endIndex += 500_000;
            if(endIndex < taskProcessIds.size()){
                tpIds = taskProcessIds.subList(subIndex, endIndex);
            } else {
                tpIds = taskProcessIds.subList(subIndex, taskProcessIds.size());
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            // The table and column names come from the two wrappers above as fixed identifiers.
            // Only the id list is bound as parameters.
            sqlBuilder.append("select fid,").append(refUserKey).append(" from ").append(table).append(" where ");
            sqlBuilder.appendIn(" fid", tpIds);
            try(DataSet ds = DB.queryDataSet("getTaskRefUser", BgFormConstant.DBROUTE, sqlBuilder);){
                for (Row row : ds) {
                    userMap.computeIfAbsent(row.getLong("fid"), fid -> new LinkedList<>()).add(row.getLong(refUserKey));
                }
            }

        } while (endIndex < taskProcessIds.size());

        return userMap;
    }


    public static Map<Long, TaskInfo> getRefTaskInfo(Map<Long, TaskPackage> taskPackageMap,
                                                     TaskProcessFilterInfo filterInfo) {

        // Builds TaskInfo entries from two sources into one map keyed by id. The first is eb_task
        // rows under the packages that are not UNABLE. The second is eb_schemeassign rows whose
        // own id is a selected package id. A task filter, when given, restricts the task id in the
        // first query and scheme.id in the second.
        Map<Long, TaskInfo> result = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(taskPackageMap)){
            //查询具体任务集合
            Set<Long> taskFilterIds;

            if(filterInfo == null){
                taskFilterIds = null;
            } else {
                taskFilterIds = filterInfo.getTaskIds();
            }

            QFilter taskPackageFilter = new QFilter("tasklist","in", taskPackageMap.keySet());
            taskPackageFilter.and("isclosed","!=", SubTaskStatusEnum.UNABLE.getValue());
            if(taskFilterIds != null){
                taskPackageFilter.and("id","in", taskFilterIds);
            }

            try(DataSet dataSet = QueryServiceHelper.queryDataSet("getRefTaskInfo",
                    "eb_task",
                    "id,name,begintime,deadline,taskseq,tasklist,isclosed", taskPackageFilter.toArray(), null);){
                for(Row row : dataSet) {  //将符合要求的任务拷贝到结果集中
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.setName(row.getString("name"));
                    taskInfo.setId(row.getLong("id"));
                    taskInfo.setEndTime(row.getDate("deadline"));
                    taskInfo.setBeginTime(row.getDate("begintime"));
                    taskInfo.setTaskPackage(taskPackageMap.get(row.getLong("tasklist")));
                    taskInfo.setSeq(row.getInteger("taskseq"));
                    taskInfo.setSubTaskStatus(SubTaskStatusEnum.getEnumByValue(row.getString("isclosed")));
                    result.put(taskInfo.getId(), taskInfo);
                }
            }

            //查询报表分配集合
            QFilter schemeFilter = new QFilter("id","in", taskPackageMap.keySet());
            // 任务id
            if(taskFilterIds != null){
                schemeFilter.and("scheme.id","in", taskFilterIds);
            }
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("getRefSchemeInfo",
                    "eb_schemeassign",//报表任务分配表
                    "id,scheme.id,scheme.name", schemeFilter.toArray(), null);){
                for(Row row : dataSet) {  //将符合要求的任务拷贝到结果集中
                    // Scheme entries get no begin or end time. checkOverdue needs a non-null end
                    // time, so these records are never counted as overdue.
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.setName(row.getString("scheme.name"));
                    taskInfo.setId(row.getLong("scheme.id"));
                    taskInfo.setTaskPackage(taskPackageMap.get(row.getLong("id")));
                    taskInfo.setSeq(1);  //报表任务默认给1
                    taskInfo.setSubTaskStatus(SubTaskStatusEnum.ENABLE);
                    result.put(taskInfo.getId(), taskInfo);
                }
            }
        }


        return result;
    }

    public static Map<Long, TaskPackage> getSelTaskPackage(Collection<Long> selTaskListIds){
        // Ids are looked up first as task lists. Any ids not found there are then looked up as
        // scheme assignments, whose org view comes from the scheme and whose business model comes
        // from bizrange. Ids found in neither are left out of the result.
        Map<Long, TaskPackage> result = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(selTaskListIds)){
            List<Long> selectIds = new ArrayList<>(selTaskListIds);
            //查询选择任务集合
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("getSelTaskPackage",
                    "eb_tasklist",
                    "id,model,year,datatype,version,name,bizmodel,orgview,tpseq", new QFilter("id","in", selTaskListIds).toArray(), null);){
                for(Row row : dataSet) {  //将任务包信息添加到返回结果集中
                    TaskPackage taskPackage = new TaskPackage();
                    taskPackage.setName(row.getString("name"));
                    taskPackage.setVersionId(row.getLong("version"));
                    taskPackage.setId(row.getLong("id"));
                    taskPackage.setDataTypeId(row.getLong("datatype"));
                    taskPackage.setYearId(row.getLong("year"));
                    taskPackage.setOrgViewId(row.getLong("orgview"));
                    taskPackage.setBizModelId(row.getLong("bizmodel"));
                    taskPackage.setTpSeq(row.getInteger("tpseq"));

                    // A task list with no org view takes the default view that
                    // BgTaskDeployListService resolves for its model, business model and id.
                    if(ObjUtils.nullOrZero(taskPackage.getOrgViewId())){
                        Long defaultViewIdLong = BgTaskDeployListService.getInstance().getDefaultViewId(row.getLong("model"), taskPackage.getBizModelId(),taskPackage.getId()) ;
                        taskPackage.setOrgViewId(defaultViewIdLong);
                    }

                    result.put(taskPackage.getId(), taskPackage);
                    // getId returns a Long, so this calls remove(Object) and removes the id by
                    // value, not by index.
                    selectIds.remove(taskPackage.getId());
                }
            }

            if(CollectionUtils.isNotEmpty(selectIds)){   //剩余的按报表分配查询
                //查询选择任务集合
                try(DataSet dataSet = QueryServiceHelper.queryDataSet("getSelTaskPackage1",
                        "eb_schemeassign",
                        "id,model,year,datatype,version,name,bizrange,scheme.orgview.id", new QFilter("id","in", selectIds).toArray(), null);){
                    for(Row row : dataSet) {  //将任务包信息添加到返回结果集中
                        TaskPackage taskPackage = new TaskPackage();
                        taskPackage.setName(row.getString("name"));
                        taskPackage.setVersionId(row.getLong("version"));
                        taskPackage.setId(row.getLong("id"));
                        taskPackage.setDataTypeId(row.getLong("datatype"));
                        taskPackage.setYearId(row.getLong("year"));
                        taskPackage.setOrgViewId(row.getLong("scheme.orgview.id"));
                        taskPackage.setBizModelId(row.getLong("bizrange"));

                        result.put(taskPackage.getId(), taskPackage);
                        selectIds.remove(taskPackage.getId());
                    }
                }
            }
        }
        return result;
    }

    public static List<TaskProcess> getRefTaskProcessInfoByPackage(Map<Long, TaskPackage> taskPackageMap,
                                                                    Long modelId,
                                                                    Long bizModelId,
                                                                    TaskProcessFilterInfo filterInfo,
                                                                    boolean loadExecutor,
                                                                    boolean loadWatcher) {
        // Overload that reads report statuses directly, skipping the snapshot cache and never
        // forcing a refresh.
        return getRefTaskProcessInfoByPackage(taskPackageMap, modelId, bizModelId, filterInfo, loadExecutor, loadWatcher, false, false);
    }


    public static List<TaskProcess> getRefTaskProcessInfoByPackage(Map<Long, TaskPackage> taskPackageMap,
                                                                    Long modelId,
                                                                    Long bizModelId,
                                                                    TaskProcessFilterInfo filterInfo,
                                                                    boolean loadExecutor,
                                                                    boolean loadWatcher,
                                                                    boolean isUseCache,
                                                                    boolean isRefresh) {
        //获取公用处理
        return getRefTaskProcessInfo(getRefTaskInfo(taskPackageMap,filterInfo), modelId, bizModelId, filterInfo, loadExecutor, loadWatcher, isUseCache, isRefresh);
    }

    /**
     * @param isOnly true: 仅统计当前节点汇总数据信息，不累加子级
     */
    public static TreeNodeObj buildTaskTree(Collection<TaskProcess> taskProcessMap, Long modelId, Long bizModelId, Long orgViewId, boolean isOnly) {
        //指定节点0的根节点
        TreeNodeObj rootNode = getRootNode(orgViewId);

        // Builds package → org → task nodes, or package → org for scheme packages. Each node is
        // keyed by a level-prefixed string, so a repeated key reuses the existing node. Counts are
        // added only at the leaf each record reaches, and the roll-up at the end adds them into
        // the ancestors unless isOnly is set.
        Dimension entityCache = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
        if(taskProcessMap.size() > 0){
            Map<String, TreeNodeObj> allNodeMap = new HashMap<>();
            allNodeMap.put(buildNodeKey(null,0), rootNode);
            Date now = getNowDate();
            LongCount nodeIdCount = new LongCount(1L);

            // A null permission set means no restriction. Otherwise a record counts only when its
            // org is readable in this view.
            Set<Long> permEntityIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(),
                    modelId, bizModelId, orgViewId,
                    DimMembPermType.READ, true);

            for(TaskProcess taskProcess : taskProcessMap){
                //任务分配中有组织数据权限才统计
                if(permEntityIds != null && !permEntityIds.contains(taskProcess.getOrgId())){
                    continue;
                }

                if (!StringUtils.isNotEmpty(taskProcess.getStatus())){
                    //无状态，不统计
                    continue;
                }
                int defaultLevel;

                // Task-list packages get three levels, with task nodes under org nodes. Scheme
                // packages stop at the org level.
                if("eb_tasklist".equals(taskProcess.getTaskInfo().getTaskPackage().getFormId())){
                    defaultLevel = 3;
                } else {   //报表任务层级没有3级
                    defaultLevel = 2;
                }

                TreeNodeObj taskNode = loadTreeNode(taskProcess, entityCache, allNodeMap, defaultLevel, nodeIdCount, orgViewId);

                //填充状态数
                updateNodeInfo(taskNode, now, taskProcess);
            }
        }


        //报表分配下的组织节点挂到其上级组织节点下
        if(rootNode.getChildNodes() != null && !rootNode.getChildNodes().isEmpty()){

            // The org nodes under a scheme package are first created flat under the package. Here
            // an org node is moved under another org node of the same package when that node is
            // its direct parent in the view. For example, with A and B under package S and B's
            // parent A, B moves under A. If only B's grandparent is present, B stays where it is.
            Set<Long> schemeIds = new HashSet<>(16);

            //关联层级
            taskProcessMap.forEach(taskProcess1 -> {
                if(taskProcess1 != null && taskProcess1.getTaskInfo() != null
                        && taskProcess1.getTaskInfo().getTaskPackage() != null
                        && "eb_schemeassign".equals(taskProcess1.getTaskInfo().getTaskPackage().getFormId())){
                    schemeIds.add(taskProcess1.getTaskInfo().getTaskPackage().getId());
                }
            });

            for(TreeNodeObj pageNode : rootNode.getChildNodes()){

                if(schemeIds.contains(pageNode.getExtraId())){

                   if(pageNode.getChildNodes() == null || pageNode.getChildNodes().isEmpty()){
                       continue;
                   }

                    // The lookup map is built before any move, so a node already moved can still
                    // be found as a parent for another node.
                    Map<Long, TreeNodeObj> nodeMap = new HashMap<>(pageNode.getChildNodes().size());

                    pageNode.getChildNodes().forEach(node1 -> {
                        TreeNodeObj obj = nodeMap.put(node1.getExtraId(), node1);
                    });

                    //遍历组织节点，找到父节点则挂到父节点下
                    Iterator<TreeNodeObj> it = pageNode.getChildNodes().iterator();
                    while (it.hasNext()) {
                        TreeNodeObj node = it.next();
                        Long orgId = node.getExtraId();

                        //有可能是某个任务名称
                        if(IDUtils.isNull(orgId)){
                            continue;
                        }
                        Member member = entityCache.getMember(orgViewId, orgId);

                        if(member != null){
                            Long parentId = member.getParentId();
                            TreeNodeObj parentNode = nodeMap.get(parentId);

                            if(parentNode != null){
                                parentNode.addChildNode(node);

                                // Removing through the iterator detaches the node from the package
                                // without a ConcurrentModificationException. Moves happen before
                                // the roll-up, so the moved node's counts reach its new parent.
                                it.remove();
                            }

                        }

                    }

                }

            }
        }

        if(!isOnly){
            updateNodeInfo(rootNode, 1, false);
        }
        return rootNode;
    }

    /**
     * 分组后的
     */
    public static <T extends TreeNode> T buildOrgTree(Collection<Collection<TaskProcess>> allTaskProcessList,
                                                      Class<?> nodeClass,
                                                      Long orgViewId,
                                                      Long modelId) {
        //指定节点0的根节点
        TreeNode rootNode = getNodeByClass(nodeClass, 0L, "root");

        // The root has id 0 and the name "root". Each non-empty group gets one package node, whose
        // id and name come from its first record. When the view is not found, members are resolved
        // against the whole entity dimension. No roll-up runs when the outer collection is empty.
        if(allTaskProcessList.size() > 0){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension entityDim = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            AbstractTree view = entityDim.getView(orgViewId);
            if(view == null){
                view = entityDim;
            }

            Date now = getNowDate();

            for(Collection<TaskProcess> taskProcessList : allTaskProcessList){
                if(taskProcessList.size() > 0){

                    //同一组的TaskPackage应该是一样的
                    TaskPackage taskPackage = taskProcessList.iterator().next().getTaskInfo().getTaskPackage();
                    TreeNode taskPackageNode = getNodeByClass(nodeClass, taskPackage.getId(), taskPackage.getName());
                    rootNode.addChildNode(taskPackageNode);

                    buildOrgTree2(taskProcessList, taskPackageNode, view, now);

                 }

            }
            updateNodeInfo(rootNode, 1, false);
        }
        return (T)rootNode;
    }

    public static TreeNode getNodeByClass(Class<?> nodeClass, Long id, String name){
        try {
            // The class must have an accessible no-arg constructor, and any failure to create it
            // is rethrown unchecked.
            TreeNode node = (TreeNode) nodeClass.newInstance();
            node.setId(id);
            node.setName(name);
            return node;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void buildOrgTree2(Collection<TaskProcess> taskProcessMap, TreeNode rootNode, AbstractTree entityCache, Date now) {

        // Pass one creates one node per org that has a status and is found in the tree, and counts
        // each record into it. Pass two links every node under the first node it finds among its
        // ancestors' numbers, scanning the list from the end. A node with no such ancestor is
        // attached to rootNode, and a node whose member lookup fails in pass two is left
        // unattached.
        Map<Long, TreeNode> entityNodeMap = new HashMap<>(16);

        //构建组织对应树
        for(TaskProcess taskProcess : taskProcessMap){

            if(!StringUtils.isNotEmpty(taskProcess.getStatus())){
                //无状态，不统计
                continue;
            }

            TreeNode entityNode = entityNodeMap.get(taskProcess.getOrgId());

            if(entityNode == null){
                Member member = entityCache.getMember(taskProcess.getOrgId());
                if(member == null){
                    continue;
                }

                // Org nodes use the same class as the package node they hang under, so the
                // roll-up's instanceof checks treat both kinds of node alike.
                entityNode = getNodeByClass(rootNode.getClass(), member.getId(), member.getName());
                entityNodeMap.put(member.getId(), entityNode);
            }

            updateNodeInfo(entityNode, now, taskProcess);
        }

        //构建父子关系
        List<String> refParentNums = new ArrayList<>(16);

        entityNodeMap.forEach((orgId, node)->{
            Member member = entityCache.getMember(orgId);

            if(member != null){
                refParentNums.clear();
                CommonServiceHelper.changeLongNumToList(member.getLongNumber(), refParentNums, false);

                for(int i = refParentNums.size() - 1; i >= 0; i--){
                    Member parentMember = entityCache.getMember(refParentNums.get(i));
                    if(parentMember == null){
                        continue;
                    }

                    TreeNode parentNode = entityNodeMap.get(parentMember.getId());
                    if(parentNode != null){
                        //找到父节点
                        parentNode.addChildNode(node);
                        // The return leaves only this forEach callback, which skips the root
                        // attachment for this node once it has a parent.
                        return;
                    }
                }

                //无父节点
                rootNode.addChildNode(node);
            }
        });
    }

    /**
     * 未分组的
     */
    public static TreeNodeObj buildOrgTree(Collection<TaskProcess> taskProcessMap, Long orgViewId, Long modelId) {
        //指定节点0的根节点
        TreeNodeObj rootNode = (TreeNodeObj) buildOrgTree(Collections.singletonList(taskProcessMap), TreeNodeObj.class, orgViewId, modelId);

        // The records are built as one group and the single package node is then dropped by
        // lifting its children to the root. The root's totals already include that node's counts,
        // so they stay the same.
        if(rootNode.hasChild()){
            TreeNodeObj taskPackageNode = (TreeNodeObj) rootNode.getChildNodes().get(0);
            rootNode.setChildNodes(taskPackageNode.getChildNodes());
        }

        return rootNode;
    }

    public static void updateNodeInfo(TreeNode currentNode, int level, boolean sort) {
        // Sums the counters bottom-up: each child is updated before its counters are added, so
        // deeper totals reach the top in one call. When sort is true, the children of the level-1
        // root are packages ordered by tpSeq, level-2 children are orgs ordered by number with
        // null treated as "", and level-3 children are tasks ordered by seq with null treated as
        // 0. These match the sortObj values that loadTreeNode sets.
        if(currentNode.hasChild()){
            int nextLevel = level + 1;

            if(currentNode instanceof TreeNodeObj){
                TreeNodeObj cNode = (TreeNodeObj) currentNode;
                for(TreeNodeObj childNode : cNode.getChildNodes()){
                    updateNodeInfo(childNode, nextLevel, sort);
                    cNode.setOverdue(cNode.getOverdue() + childNode.getOverdue());
                    cNode.setAudited(cNode.getAudited() + childNode.getAudited());
                    cNode.setNotStart(cNode.getNotStart() + childNode.getNotStart());
                    cNode.setStarting(cNode.getStarting() + childNode.getStarting());
                    cNode.setSubmitted(cNode.getSubmitted() + childNode.getSubmitted());
                    cNode.setReadOnly(cNode.getReadOnly() + childNode.getReadOnly());
                    cNode.setInComplete(cNode.getInComplete() + childNode.getInComplete());
                }

                if(sort){
                    if(level == 1){
                        cNode.getChildNodes().sort(Comparator.comparingInt(o -> (int) o.getSortObj()));
                    } else if(level == 2){
                        cNode.getChildNodes().sort((o1, o2) -> {
                            String orgNumber1 = o1.getSortObj() == null ? "" : (String)o1.getSortObj();
                            String orgNumber2 = o2.getSortObj() == null ? "" : (String)o2.getSortObj();

                            return orgNumber1.compareTo(orgNumber2);
                        });
                    } else if(level == 3){
                        cNode.getChildNodes().sort((o1, o2) -> {
                            Integer taskSeq1;
                            if(o1.getSortObj() == null){
                                taskSeq1 = 0;
                            } else {
                                taskSeq1 = (Integer)o1.getSortObj();
                            }
                            Integer taskSeq2;
                            if(o2.getSortObj() == null){
                                taskSeq2 = 0;
                            } else {
                                taskSeq2 = (Integer)o2.getSortObj();
                            }
                            return taskSeq1.compareTo(taskSeq2);
                        });
                    }
                }
            } else if(currentNode instanceof TaskRemindTreeNode){
                // Remind nodes sum only their task counts and are never sorted.
                TaskRemindTreeNode cNode = (TaskRemindTreeNode) currentNode;
                for(TaskRemindTreeNode childNode : cNode.getChildren()){
                    updateNodeInfo(childNode, nextLevel, sort);
                    cNode.setTaskCount(cNode.getTaskCount() + childNode.getTaskCount());
                }
            }
        }
    }

    public static boolean checkMatchStatus(TaskProcess taskProcess, Date now, TaskStatus targetStatus) {
        // A null status matches nothing, ALL included. STARTTING accepts TEMPSAVE or UNSTARTED,
        // the same statuses that updateNodeInfo counts as starting.
        boolean match = false;
        String statusStr = taskProcess.getStatus();
        if(statusStr != null){
            switch (targetStatus){
                case ALL:
                    match = true;
                    break;
                case NOSTART:
                    match = BgTaskStateEnum.UNPREPARED.getNumber().equals(statusStr);
                    break;
                case STARTTING:
                    match = BgTaskStateEnum.TEMPSAVE.getNumber().equals(statusStr) || BgTaskStateEnum.UNSTARTED.getNumber().equals(statusStr);
                    break;
                case COMMITED:
                    match = BgTaskStateEnum.UNDERWAY.getNumber().equals(statusStr);
                    break;
                case AUDITED:
                    match = BgTaskStateEnum.COMPLETED.getNumber().equals(statusStr);
                    break;
                case INCOMPLETE:
                    match = BgTaskStateEnum.INCOMPLETE.getNumber().equals(statusStr);
                    break;
                case OVERDUE:
                    Date endTime = taskProcess.getTaskInfo().getEndTime(); //任务结束时间
                    match = checkOverdue(endTime, now, statusStr);
                    break;
                case READONLY:
                    match = BgTaskStateEnum.READONLY.getNumber().equals(statusStr);
                    break;
                default:
                    break;
            }
        }

        return match;
    }

    public static boolean checkOverdue(Date endTime, Date nowTime, String statusStr) {
        // Overdue means the deadline is strictly before now and the status is one of four
        // not-yet-submitted states. With now at today's midnight from getNowDate, a deadline of
        // yesterday 23:59 is overdue, but a deadline of today 10:00 is not. UNREAD can count as
        // overdue even though it falls in none of the status buckets.
        return endTime != null && endTime.compareTo(nowTime) < 0
                && (BgTaskStateEnum.UNREAD.getNumber().equals(statusStr) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(statusStr)
                || BgTaskStateEnum.UNSTARTED.getNumber().equals(statusStr) || BgTaskStateEnum.UNPREPARED.getNumber().equals(statusStr));
    }

    public static void updateNodeInfo(TreeNode treeNode, Date now, TaskProcess taskProcess) {
        // A TreeNodeObj gets at most one status bucket per record, and overdue is counted on top
        // of that, so one record can raise both notStart and overdue. A remind node counts only
        // open statuses, and each call overwrites its executor ids with those of the current
        // record.
        Date taskDeadline = taskProcess.getTaskInfo().getEndTime();
        String status = taskProcess.getStatus();

        if (treeNode instanceof TreeNodeObj){
            TreeNodeObj entityNode = (TreeNodeObj) treeNode;
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(status)){
                entityNode.setNotStart(entityNode.getNotStart() + 1);
            } else if(BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) || BgTaskStateEnum.UNSTARTED.getNumber().equals(status)){
                entityNode.setStarting(entityNode.getStarting() + 1);
            }else if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                entityNode.setSubmitted(entityNode.getSubmitted() + 1);
            } else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                entityNode.setAudited(entityNode.getAudited() + 1);
            } else if (BgTaskStateEnum.READONLY.getNumber().equals(status)){
                entityNode.setReadOnly(entityNode.getReadOnly() + 1);
            } else if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
                entityNode.setInComplete(entityNode.getInComplete() + 1);
            }
            if(checkOverdue(taskDeadline, now, status)){
                entityNode.setOverdue(entityNode.getOverdue() + 1);
            }
        } else if(treeNode instanceof TaskRemindTreeNode){
            TaskRemindTreeNode taskRemindTreeNode = (TaskRemindTreeNode) treeNode;

            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.UNSTARTED.getNumber().equals(status)
                    || BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                taskRemindTreeNode.setTaskCount(taskRemindTreeNode.getTaskCount() + 1);
            }

            taskRemindTreeNode.setExecutorIds(taskProcess.getExecUsersId());
        }
    }

    private static TreeNodeObj getRootNode(Long orgViewId) {
        // The root is named "root" and has id 0. setTaskParentIds relies on that zero id to stop
        // climbing.
        BasedataPojo nodeIdAndName = getNodeIdAndName(null, null, 0, orgViewId);
        return new TreeNodeObj(nodeIdAndName.getName(), nodeIdAndName.getId());
    }

    private static BasedataPojo getNodeIdAndName(TaskProcess taskProcess, Dimension entityCache, int level, Long orgViewId) {
        // Level 1 uses the package, level 2 the org with name and number from the view member, and
        // level 3 the task. An org missing from the view keeps the name "root" and no number. Any
        // other level, or a null record, gives the root values.
        String name = "root";
        Long id = 0L;
        String number = null;
        if(taskProcess != null){
            switch (level){
                case 1:
                    name = taskProcess.getTaskInfo().getTaskPackage().getName();
                    id = taskProcess.getTaskInfo().getTaskPackage().getId();
                    break;
                case 2:
                    Member member = entityCache.getMember(orgViewId, taskProcess.getOrgId());
                    if(member != null){
                        name = member.getName();
                        number = member.getNumber();
                    }
                    id = taskProcess.getOrgId();
                    break;
                case 3:
                    name = taskProcess.getTaskInfo().getName();
                    id = taskProcess.getTaskInfo().getId();
                    break;
            }
        }

        return new BasedataPojo(id, name, number);
    }

    public static Date getNowDate(){
        // Truncates server time to midnight in the JVM default time zone, so every overdue check
        // compares deadlines against the start of today.
        Date now = TimeServiceHelper.now();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        now = calendar.getTime();
        return now;
    }

    private static TreeNodeObj loadTreeNode(TaskProcess taskProcess, Dimension entityCache,
                                            Map<String, TreeNodeObj> allNodeMap, int level, LongCount nodeIdCount, Long orgViewId) {
        // Missing ancestors are created recursively, down to level 0, whose key "0_" buildTaskTree
        // seeds with the root; that seed ends the recursion. Node ids come from a shared counter
        // starting at 1, and the business id goes into extraId. For example, the first record
        // creates package node 1, org node 2 and task node 3.
        String nodeKey = buildNodeKey(taskProcess, level);
        TreeNodeObj targetNode = allNodeMap.get(nodeKey);
        if(targetNode == null){
            TreeNodeObj parentNode = loadTreeNode(taskProcess, entityCache, allNodeMap, level-1, nodeIdCount, orgViewId);

            BasedataPojo nodeIdAndName = getNodeIdAndName(taskProcess, entityCache, level, orgViewId);
            targetNode = new TreeNodeObj(nodeIdAndName.getName(), nodeIdCount.getCount());
            targetNode.setExtraId(nodeIdAndName.getId());
            nodeIdCount.addOne();

            // sortObj is the tpSeq for packages, the org number for orgs and the task seq for
            // tasks. updateNodeInfo casts these values when sorting by level.
            if(level == 3){
                targetNode.setBeginDate(taskProcess.getTaskInfo().getBeginTime());
                targetNode.setEndDate(taskProcess.getTaskInfo().getEndTime());
                targetNode.setSubTaskStatus(taskProcess.getTaskInfo().getSubTaskStatus());

                //保存任务序号，便于排序
                targetNode.setSortObj(taskProcess.getTaskInfo().getSeq());
            }else if(level == 2){
                //保存组织编码，便于排序
                targetNode.setSortObj(nodeIdAndName.getNumber());
            } else if(level == 1){
                //保存任务包序号，便于排序
                targetNode.setSortObj(taskProcess.getTaskInfo().getTaskPackage().getTpSeq());
            }

            parentNode.addChildNode(targetNode);
            allNodeMap.put(nodeKey, targetNode);
        }
        return targetNode;
    }

    private static String buildNodeKey(TaskProcess taskProcess, int level) {

        // Each key includes the package id, so the same org or task under two packages gets
        // separate nodes. Examples are "1_100", "2_100_200" and "3_100_200_300". With level 0 no
        // case matches, which gives "0_" for the root.
        StringBuilder sb = new StringBuilder();
        sb.append(level).append('_');
        if(taskProcess != null){
            switch (level){
                case 1:{
                    sb.append(taskProcess.getTaskInfo().getTaskPackage().getId());
                    break;
                }
                case 2:{
                    sb.append(taskProcess.getTaskInfo().getTaskPackage().getId()).append('_')
                            .append(taskProcess.getOrgId());
                    break;
                }
                case 3:{
                    sb.append(taskProcess.getTaskInfo().getTaskPackage().getId()).append('_')
                            .append(taskProcess.getOrgId()).append('_').append(taskProcess.getTaskInfo().getId());
                    break;
                }
            }
        }

        return sb.toString();
    }

    public static void fillMultiBaseData(DynamicObject newRow, String baseDataKey, Collection<Long> userIds, Map<Object, DynamicObject> refUserInfo) {
        // Adds one collection row per user id found in refUserInfo and skips unknown ids. A null
        // id collection leaves the row unchanged.
        if(userIds != null){
            DynamicObjectCollection executors = newRow.getDynamicObjectCollection(baseDataKey);
            for(Long userId : userIds){
                DynamicObject userObj = refUserInfo.get(userId);
                if(userObj != null){
                    DynamicObject userRow = executors.addNew();
                    userRow.set("fbasedataid", userObj);
                    userRow.set("fbasedataid_id", userObj.getLong("id"));
                }
            }
        }

    }

    public static void openMessageAndSet(Set<Long> userIds, IFormView formView) {

        // The receivers are passed as a JSON array of id strings in the custom parameter
        // "receivers" of a modal form.
        List<String> userIdStrList = new ArrayList<>(userIds.size());
        userIds.forEach(id -> userIdStrList.add(id.toString()));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_messageandset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(Boolean.TRUE);
        formShowParameter.setCustomParam("receivers", SerializationUtils.toJsonString(userIdStrList));
        formView.showForm(formShowParameter);
    }

    public static DynamicObject[] queryOrgMembers(Long modelId, Long orgViewId) {
        // Returns the enabled members of the given view, leaving out two membersource values,
        // ordered by level, dseq and number. A null result becomes an empty array.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("enable", "=", "1");

        String selectFields =  "id,name,number,parent,dseq,level,isleaf,memberid";
        qf.add("view", "=", orgViewId);
        qf.add("membersource" , "not in", new Object[] {"5","7"});
        DynamicObjectCollection orgColl = QueryServiceHelper.query("eb_viewmember",selectFields,qf.toArray(),"level,dseq,number");
        return orgColl != null ? orgColl.toArray(new DynamicObject[0]) : new DynamicObject[0];
    }

    public static List<Object[]> queryOrgMemberList(Long modelId, Long orgViewId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("enable", "=", "1");
        qf.add("view", "=", orgViewId);
        qf.add("membersource" , "not in", new Object[] {"5","7"});

        // Each element is [id, memberid, parent, name], the index layout that createOrgTreeNode
        // reads.
        List<Object[]> dynamicObjectList = new LinkedList<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrgMember",
                "eb_viewmember", "id,memberid,parent,name", qf.toArray(), "level,dseq,number");){
            if(dataSet != null){
                for(Row row : dataSet) {
                    dynamicObjectList.add(new Object[]{row.get("id"),row.get("memberid"),row.get("parent"),row.get("name")});
                }
            }
        }

        return dynamicObjectList;
    }

    public static Map<Long, TreeNodeObj> getEntityNodeMap(List<TaskProcess> taskProcessList, Long modelId, Long orgViewId) {
        return getEntityNodeMap(taskProcessList, modelId, orgViewId, false);
    }

    public static Map<Long, TreeNodeObj> getEntityNodeMap(List<TaskProcess> taskProcessList, Long modelId, Long orgViewId, boolean isOnly) {
        // Returns null, not an empty map, for an empty list. Org nodes are keyed by member id in
        // insertion order, and the first sighting of an org also creates zero-count nodes for its
        // ancestors, so the roll-up always has a parent to reach.
        if(CollectionUtils.isEmpty(taskProcessList)){
            return null;
        }

        Map<Long, TreeNodeObj> entityNodeMap = new LinkedHashMap<>(taskProcessList.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Date currDate = getNowDate();
        for(TaskProcess taskProcess : taskProcessList){
            if(!StringUtils.isNotEmpty(taskProcess.getStatus())){
                //无状态，不统计
                continue;
            }

            TreeNodeObj entityNode = entityNodeMap.get(taskProcess.getOrgId());

            if(entityNode == null){
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, taskProcess.getOrgId());
                if(member == null){
                    continue;
                }

                entityNode = new TreeNodeObj(member.getName(), member.getId());
                entityNode.setDesq(member.getSeq());
                entityNode.setLevel(member.getLevel());
                entityNodeMap.put(member.getId(), entityNode);

                //补充所有上级组织节点
                List<String> parentNums = new ArrayList<>(16);
                CommonServiceHelper.changeLongNumToList(member.getLongNumber(), parentNums, false);
                for(int i = parentNums.size() - 1; i >= 0; i--){
                    Member parentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, parentNums.get(i));
                    if(parentMember == null){
                        continue;
                    } else {
                        TreeNodeObj parentNode = entityNodeMap.get(parentMember.getId());
                        if(parentNode == null){
                            parentNode = new TreeNodeObj(parentMember.getName(), parentMember.getId());
                            parentNode.setDesq(parentMember.getSeq());
                            parentNode.setLevel(parentMember.getLevel());
                            entityNodeMap.put(parentMember.getId(), parentNode);
                        }
                    }
                }
            }

            //填充状态数
            updateNodeInfo(entityNode,  currDate, taskProcess);
        }

        if(!isOnly){
            sumTreeNodeCount( entityNodeMap, modelCacheHelper, orgViewId);
        }

        return entityNodeMap;
    }

    /**
     * First each node is linked under the first ancestor in the map, scanning from the end of its
     * ancestor list. Nodes are then ordered deepest level first and summed in that order, so a
     * child's total is complete before its parent reads it. For example, C (2) under B (1) under A
     * (0) is visited as C, B, A, giving B 3 and A 3.
     */
    private static void sumTreeNodeCount(Map<Long, TreeNodeObj> entityNodeMap, IModelCacheHelper modelCacheHelper, Long orgViewId) {
        List<String> orgParentNums = new ArrayList<>(16);
        for(Map.Entry<Long, TreeNodeObj> entry : entityNodeMap.entrySet()){
            Long orgId = entry.getKey();
            TreeNodeObj node = entry.getValue();
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
            orgParentNums.clear();
            CommonServiceHelper.changeLongNumToList(member.getLongNumber(), orgParentNums, false);
            for (int i = orgParentNums.size() - 1; i >= 0; i--) {
                Member parentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgParentNums.get(i));
                TreeNodeObj parentNode = entityNodeMap.get(parentMember.getId());
                if (parentNode != null) {
                    parentNode.addChildNode(node);
                    break;
                }
            }
        }

        //sort
        sort(entityNodeMap);

        //count
        for (TreeNodeObj node : entityNodeMap.values()) {
            if (node.hasChild()) {
                for (TreeNodeObj childNode : node.getChildNodes()) {
                    node.setOverdue(node.getOverdue() + childNode.getOverdue());
                    node.setAudited(node.getAudited() + childNode.getAudited());
                    node.setNotStart(node.getNotStart() + childNode.getNotStart());
                    node.setStarting(node.getStarting() + childNode.getStarting());
                    node.setSubmitted(node.getSubmitted() + childNode.getSubmitted());
                    node.setReadOnly(node.getReadOnly() + childNode.getReadOnly());
                    node.setInComplete(node.getInComplete() + childNode.getInComplete());
                }
            }
        }
    }

    private static void sort(Map<Long, TreeNodeObj> entityNodeMap) {
        // Orders by level descending, then desq descending, and rebuilds the LinkedHashMap in that
        // order. Clearing and reinserting is what changes the iteration order that
        // sumTreeNodeCount relies on.
        List<Map.Entry<Long,TreeNodeObj>> list = new ArrayList<>(entityNodeMap.entrySet());
        Collections.sort(list,((Comparator<Map.Entry>)(o1, o2) ->
                ((TreeNodeObj)o2.getValue()).getLevel() - ((TreeNodeObj)o1.getValue()).getLevel())
                .thenComparing((o1, o2) -> ((TreeNodeObj)o2.getValue()).getDesq() - ((TreeNodeObj)o1.getValue()).getDesq()));

        entityNodeMap.clear();
        for (Map.Entry<Long,TreeNodeObj> map : list){
            entityNodeMap.put(map.getKey(),map.getValue());
        }
    }

    public static kd.bos.entity.tree.TreeNode createOrgTreeNode(Object[] orgObjectArray, Long modelId, Long orgViewId,  boolean isBaseView) {
        kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode();

        // In the base view the row's own id and parent columns are used. Otherwise the member id
        // is used and the parent comes from the model cache, with "0" for a top-level member.
        if (isBaseView) {
            node.setId(ObjUtils.getString(orgObjectArray[0]));
            node.setParentid(ObjUtils.getString(orgObjectArray[2]));
        } else {
            Long memberId = ObjUtils.getLong(orgObjectArray[1]);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, memberId);
            Member parentMember = modelCacheHelper.getParent(orgViewId, orgMember);

            Long parentId = 0L;
            if (parentMember != null) {
                parentId = parentMember.getId();
            }

            node.setId(String.valueOf(memberId));
            node.setParentid(IDUtils.toString(parentId));
        }

        node.setText(ObjUtils.getString(orgObjectArray[3]));
        return node;
    }

    public static kd.bos.entity.tree.TreeNode buildOrgTreeNode(Map<String, kd.bos.entity.tree.TreeNode> orgTreeNodeMap, kd.bos.entity.tree.TreeNode root, Long modelId, Long orgViewId) {
        // Runs a single pass in map order. An empty parent id joins the root directly, and a
        // parent missing from the map is replaced by the nearest ancestor that is present. When no
        // ancestor is present, the node joins the root and its parentid is rewritten to the root
        // id.
        for (Map.Entry<String, kd.bos.entity.tree.TreeNode> entry : orgTreeNodeMap.entrySet()) {
            kd.bos.entity.tree.TreeNode node = entry.getValue();

            String parentId = node.getParentid();
            if (StringUtils.isEmpty(parentId)) {
                root.addChild(node);
                continue;
            }
            kd.bos.entity.tree.TreeNode parent = getParentNode(orgTreeNodeMap, node, modelId, orgViewId);
            if (parent == null) {
                node.setParentid(root.getId());
                root.addChild(node);
                continue;
            }

            List<kd.bos.entity.tree.TreeNode> children = parent.getChildren();
            if (children == null) {
                children = new ArrayList<>(10);
                parent.setChildren(children);
            }
            children.add(node);
        }
        return root;
    }

    private static kd.bos.entity.tree.TreeNode getParentNode(Map<String, kd.bos.entity.tree.TreeNode> orgTreeNodeMap, kd.bos.entity.tree.TreeNode node, Long modelId, Long orgViewId) {
        // When an ancestor stands in for the parent, node.parentid is rewritten to it, so the pid
        // written to the grid matches the tree.
        String parentId = node.getParentid();
        kd.bos.entity.tree.TreeNode parent = orgTreeNodeMap.get(parentId);
        if (parent == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, IDUtils.toLong(parentId));
            List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member, false);

            for (Member parentOrg : parentOrgList) {
                String parentOrgId = String.valueOf(parentOrg.getId());
                parent = orgTreeNodeMap.get(parentOrgId);
                if (parent != null) {
                    node.setParentid(parent.getId());
                    break;
                }
            }
        }

        return parent;
    }

    public static void insertNode2Entry(IDataModel dataModel, kd.bos.entity.tree.TreeNode orgTreeNode, int rows, Map<Long, TreeNodeObj> entityNodeMap) {
        // Rows are created up front, and the tree is then written in pre-order from row 0. The row
        // count must be at least the number of descendants of orgTreeNode, which is itself not
        // written.
        dataModel.batchCreateNewEntryRow("orgtreeentryentity", rows);
        fillChildren2Entry(dataModel, orgTreeNode, 0, entityNodeMap);
    }

    private static int fillChildren2Entry(IDataModel dataModel, kd.bos.entity.tree.TreeNode orgTreeNode, int row, Map<Long, TreeNodeObj> entityNodeMap) {
        // Returns the next free row. For example, root → A → A1 plus root → B fills row 0 with A,
        // row 1 with A1 and row 2 with B, and returns 3.
        List<kd.bos.entity.tree.TreeNode> children = orgTreeNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return row;
        }

        for (kd.bos.entity.tree.TreeNode child : children) {
            fillOrgData2Entry(dataModel, child, row, entityNodeMap);
            row++;
            row = fillChildren2Entry(dataModel, child, row, entityNodeMap);
        }
        return row;
    }


    private static void fillOrgData2Entry(IDataModel dataModel, kd.bos.entity.tree.TreeNode orgTreeNode, int row, Map<Long, TreeNodeObj> entityNodeMap) {

        Long id = IDUtils.toLong(orgTreeNode.getId());
        DynamicObject rowObj = dataModel.getEntryRowEntity("orgtreeentryentity", row);

        rowObj.set("pid", IDUtils.toLong(orgTreeNode.getParentid()));
        rowObj.set("id", id);
        rowObj.set("name", orgTreeNode.getText());

        if (CollectionUtils.isNotEmpty(orgTreeNode.getChildren())) {
            rowObj.set("isgroupnode", true);
        }

        // Counts are filled only for orgs that have a node. The finish rate is (readOnly +
        // audited) × 100 / all, rounded up to two decimals: all 3 and audited 1 gives 33.34%, and
        // all 0 gives 0.00%.
        TreeNodeObj entityNode = entityNodeMap.get(id);
        if (entityNode != null) {
            int allCount = entityNode.getAllCount();
            rowObj.set("all", allCount);
            rowObj.set("nostart", entityNode.getNotStart());
            rowObj.set("startting", entityNode.getStarting());
            rowObj.set("commited", entityNode.getSubmitted());
            rowObj.set("incomplete", entityNode.getInComplete());
            rowObj.set("audited", entityNode.getAudited());
            rowObj.set("overdue", entityNode.getOverdue());
            rowObj.set("readonly", entityNode.getReadOnly());

            BigDecimal cate = allCount == 0 ?
                    new BigDecimal("0.00"):
                    new BigDecimal((entityNode.getReadOnly() + entityNode.getAudited()) * 100)
                        .divide(new BigDecimal(allCount), 2, RoundingMode.UP);
            rowObj.set("finishrate", cate + "%");
        }
    }

    public static void setOrgChildIds(Long orgId, Set<Long> childIds, Map<Long, TreeNodeObj> entityNodeMap) {
        // Collects all descendants depth-first. Each child is looked up in the map again by its
        // own fid before descending, so the map must hold a node for every id.
        TreeNodeObj node = entityNodeMap.get(orgId);
        if (node != null && node.hasChild()) {
            List<TreeNodeObj> children = node.getChildNodes();
            for (TreeNodeObj childNode : children) {
                Long childId = childNode.getFid();
                childIds.add(childId);
                setOrgChildIds(childId, childIds, entityNodeMap);
            }
        }
    }

    public static List<Long> getOrgParentIds(Long modelId, Long orgViewId, Long orgId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        // Returns the ids of the members that getParents gives for the org, in that order.
        List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member,true);
        return parentOrgList.stream().map(m -> m.getId()).collect(Collectors.toList());
    }

    public static void setTaskParentIds(TreeNodeObj node, List<Long> parentIds) {
        // Climbs the parent chain, adding ids until it reaches a missing parent or one with a null
        // or zero id. In buildTaskTree that stops at the root, so a task node yields its org id
        // and then its package id.
        TreeNodeObj parent = node.getParentNode();
        if (parent == null) {
            return;
        }
        if (IDUtils.isNull(parent.getFid())) {
            return;
        }
        parentIds.add(parent.getFid());
        setTaskParentIds(parent, parentIds);
    }

    public static void setTaskSearchIds(TreeNodeObj node, Map<Long, TreeNodeObj> searchResult, String text) {
        // Matches substrings against lower-cased names without lower-casing text, so the caller
        // must pass lower-case text to get a case-insensitive match. Results are keyed by node id,
        // so a node is added once.
        List<TreeNodeObj> children = node.getChildNodes();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        for (TreeNodeObj child : children) {
            String name = child.getFname();
            if (StringUtils.isNotEmpty(name) && name.toLowerCase().contains(text)) {
                searchResult.put(child.getFid(), child);
            }

            setTaskSearchIds(child, searchResult, text);
        }
    }

    public static void setOrgSearchIds(kd.bos.entity.tree.TreeNode orgTreeNode, List<Long> searchResult, String text) {
        // Matches the same way as the task search, in pre-order, and skips ids already in the
        // list.
        List<kd.bos.entity.tree.TreeNode> children = orgTreeNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        for (kd.bos.entity.tree.TreeNode child : children) {
            Long id = IDUtils.toLong(child.getId());
            String name = child.getText();
            if (StringUtils.isNotEmpty(name) && name.toLowerCase().contains(text) && !searchResult.contains(id)) {
                searchResult.add(id);
            }

            setOrgSearchIds(child, searchResult, text);
        }
    }

}

package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.collection.DimMemberChecker;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
    private Map<String, List<ExpandRow>> expandRows;

    private Integer cellClickRow;

    private int baseLevel = 0;

    private Map<String, Object[]> pendingLoadMoreEntries = new LinkedHashMap<>(16);

    private Map<Integer, String> pseudoRowPathMap = new LinkedHashMap<>();

    // retrieve cached expand data map
    private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
        String analyseDataJson = getPageCache().getBigObject(expandKey);
        if (StringUtils.isNotEmpty(analyseDataJson)) {
            return ObjectSerialUtil.parseObject(analyseDataJson,
                    new TypeReference<Map<String,Object[]>>(){}, new Feature[0]);
        }
        return null;
    }

    // cache expand data map
    private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData,
                                            String expandKey) {
        getPageCache().putBigObject(expandKey,
                SerializationUtils.toJsonString(analyseExpandData));
        cacheExpandKeys(expandKey);
    }

    // cache current search data keys include page index
    private void cacheCurExpandKey(String expandKey) {
        putCache("curExpandKey", expandKey);
    }

    // retrieve current search data keys include page index
    private String getCurCachedExpandKey() {
        return getCache("curExpandKey", String.class);
    }

    private List<String> getExpandKeys(String curExpandKey, PathItem pathItem) {
        return getExpandKeys(curExpandKey, pathItem.getMemberList());
    }

    /**
     * A key is "!"-separated: a first token, then one token per path member, then the page index,
     * and "all_" as the first token means there are no member tokens. For page 1 only the key
     * itself is returned. Otherwise the keys of every page from 1 up to the index are rebuilt:
     * "all_!3" gives "all_!1", "all_!2", "all_!3", and with two members "x!m1!m2!2" gives
     * "x!m1!m2!1", "x!m1!m2!2".
     */
    private List<String> getExpandKeys(String curExpandKey, List<String> memberList) {
        String[] split = curExpandKey.split("!");
        boolean isDefaultPath = "all_".equals(split[0]);
        String pageIndex;
        if (isDefaultPath) {
            pageIndex = split[1];
        } else {
            pageIndex = split[memberList.size() + 1];
        }
        List<String> expandKeys = new ArrayList<>(16);
        int index = Integer.parseInt(pageIndex);
        if (index == 1) {
            expandKeys.add(curExpandKey);
        } else {
            StringBuilder expandKey = new StringBuilder();
            if (isDefaultPath) {
                expandKey.append(split[0]).append("!");
            } else {
                for (int j = 0; j < memberList.size() + 1; j++) {
                    expandKey.append(split[j]).append("!");
                }
            }

            StringBuilder tmp = new StringBuilder();
            for (int i = 1; i <= index; i++) {
                tmp.setLength(0);
                tmp.append(expandKey).append(i);
                expandKeys.add(tmp.toString());
            }
        }
        return expandKeys;
    }

    // cache query data keys
    private void cacheExpandKeys(String expandKey) {
        // Keys are appended with "&" without checking for duplicates, so caching the same key
        // twice lists it twice.
        String expandKeys = getCachedExpandKeys();
        if (StringUtils.isNotEmpty(expandKeys)) {
            expandKeys += "&" + expandKey;
        } else {
            expandKeys = expandKey;
        }
        putCache("expandKeys", expandKeys);
    }

    // retrieve query data keys
    private String getCachedExpandKeys() {
        return getCache("expandKeys", String.class);
    }

    // retrieve cached expand rows
    private List<ExpandRow> getCachedExpandRows() {
        if (expandRows == null) {
            // The map is read from the cache once per plugin instance. "baseRow" and "relRow"
            // share it.
            expandRows = (Map<String, List<ExpandRow>>)getBase64Cache("expandRows", ()->{
                return new HashMap<>(16);
            });
        }
        return expandRows.computeIfAbsent("baseRow", k->new ArrayList<>(16));
    }

    private void sortCachedRelExpandRows() {
        List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
        // This sorts in place by row, so the cached list itself is reordered.
        cachedRelExpandRows.sort(Comparator.comparing(ExpandRow::getRow));
    }

    private List<ExpandRow> getCachedRelExpandRows() {
        if (expandRows == null) {
            expandRows = (Map<String, List<ExpandRow>>)getBase64Cache("expandRows", ()->{
                return new HashMap<>(16);
            });
        }
        return expandRows.computeIfAbsent("relRow", k->new ArrayList<>(16));
    }

    // update row dims query param
    private void updateRowDims(Map<String, List<String>> queryParam,
                               AnalyseQueryParameter queryParameter,
                               List<Dataset> datasets,
                               boolean retainParent) {
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        // With retainParent false, queryNumbers is the caller's own list, so retainAll also
        // changes the list held in queryParam.
        for (Dimension rowDimension : rowDimensions) {
            String number = rowDimension.getNumber();
            List<String> options = queryParam.get(number);
            List<String> queryNumbers;
            if (retainParent) {
                queryNumbers = retainParents(options, number, queryParameter.getModelCacheHelper());
            } else {
                queryNumbers = options;
            }
            if (!queryParameter.isShowEmpty()) {
                Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(),
                        datasets, queryNumbers, number);
                queryNumbers.retainAll(existDataMembers);
            }
            queryParam.put(number, queryNumbers);
        }
        queryParameter.setQueryParam(queryParam);
    }

    private void updateRowDims(Map<String, List<String>> queryParam,
                               AnalyseQueryParameter queryParameter,
                               List<Dataset> datasets) {
        updateRowDims(queryParam, queryParameter, datasets, true);
    }

    // keep only the top-level nodes of the dimension member tree
    private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        // Only direct children of the tree root are kept. When there are none, an empty list is
        // returned, which leaves that dimension with no query members.
        TreeNode dimMemberTree = AnalyseBudgetQueryService.getInstance().getDimMemberTree(modelCacheHelper, dimKey, viewId, options);
        List<TreeNode> children = dimMemberTree.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            return children.stream().map(TreeNode::getText).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    // collect expand rows
    public void collectInsertRowKey(String expandKey,
                                    List<String> insertEntryValues,
                                    Set<String> dataKeys,
                                    DimMemberChecker checker,
                                    AnalyseQueryParameter queryParameter,
                                    String[] curRange,
                                    int dimSize) {
        // The top-level call starts at dimension 0 with a new range and counter.
        collectInsertRowKey(expandKey, insertEntryValues, dataKeys, checker, queryParameter, curRange, dimSize, new Counter());
    }

    /**
     * This walks the row dimensions depth first. curRange holds the member chosen at each level,
     * and a row key is produced only at the last dimension. The counter is shared by the whole
     * walk, so the limit in inline mode counts leaves across all branches. Once the sign is set,
     * every level breaks out.
     */
    private void collectInsertRowKey(String expandKey,
                                    List<String> insertEntryValues,
                                    Set<String> dataKeys,
                                    DimMemberChecker checker,
                                    AnalyseQueryParameter queryParameter,
                                    String[] curRange,
                                    int dimSize,
                                    Counter counter) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String dimKey = rowDimKeys.get(dimSize);

        IModelCacheHelper modelCache = queryParameter.getModelCacheHelper();
        Long viewId = modelCache.getViewByDataSetAndDimNumber(getDataSetId(), dimKey);
        List<String> memberList = queryParameter.getQueryParam().get(dimKey);

        boolean isMatch = false;
        if (curRange == null) {
            // curRange is allocated once and reused by all levels. Slots past dimSize can hold
            // members from an earlier branch, which is why the prefix is only ever built up to
            // dimSize.
            curRange = new String[rowDimKeys.size()];
        }
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        StringBuilder tmpRange = new StringBuilder();
        for (String memberNumber : memberList) {
            // skip members before the start row of the next page
            if (nextPageStartRowMembers != null && !isMatch && dimSize < nextPageStartRowMembers.length) {
                if (AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)
                        && !(nextPageStartRowMembers[dimSize]).equals(memberNumber)) {
                    continue;
                }
            }
            isMatch = true;

            if (queryParameter.isSkipStartRow()) {
                // The start row is skipped only once, at the last dimension. The flag is then
                // cleared so that later equal members are kept.
                if (dimSize == size && nextPageStartRowMembers != null && dimSize < nextPageStartRowMembers.length
                        && nextPageStartRowMembers[dimSize].equals(memberNumber)
                        && AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)) {
                    queryParameter.setSkipStartRow(false);
                    continue;
                }
            }
            curRange[dimSize] = memberNumber;

            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimKey, viewId, memberNumber);
            if (!existCurPreFixData(queryParameter, insertEntryValues, dataKeys, checker, curRange, tmpRange, dimSize, member)) {
                continue;
            }

            if (dimSize < size) {
                collectInsertRowKey(expandKey, insertEntryValues, dataKeys, checker, queryParameter, curRange, dimSize + 1, counter);
                // beyond entry limit, stop check next
                if (queryParameter.isSign()) {
                    break;
                }
            } else if (dimSize == size) {
                String tmpString = tmpRange.toString();
                if (!isInlineLoadMoreEnabled()) {
                    // next start row locate
                    if (insertEntryValues.size() == getExecAnalyseLimitCount()) {
                        cacheNextPageStartRow(tmpString);
                        increasePageIndex();
                        // beyond entry limit, stop check next
                        queryParameter.setSign(true);
                        break;
                    }
                    insertEntryValues.add(tmpString);
                    continue;
                }
                // In inline mode the first leaf past the limit records, per parent path, the index
                // of the last inserted row and the member to resume from. With a limit of 100 and
                // no earlier rows, the 101st leaf records {99, member}. Only the first overflow
                // per parent is kept, and a limit of 0 or less means no limit.
                String parentPath = buildParentPath(curRange, dimSize + 1);
                counter.addOne();
                int limit = getExecAnalyseLimitCount();
                if (limit > 0 && counter.getSize() > limit) {
                    Object[] existing = pendingLoadMoreEntries.get(parentPath);
                    if (existing == null) {
                        pendingLoadMoreEntries.put(parentPath,
                                new Object[]{insertEntryValues.size() - 1, memberNumber});
                    }
                    putCache("curQueryParam" + parentPath, queryParameter.getQueryParam());
                    queryParameter.setSign(true);
                    break;
                }
                insertEntryValues.add(tmpString);
            }
        }
    }

    // prefix validate data, end with leaf
    private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues, Set<String> dataKeys,
                                       DimMemberChecker checker, String[] curRange, StringBuilder tmpRange, int dimSize,
                                       kd.epm.eb.common.cache.impl.Member member) {
        // tmpRange is reused. It ends up as the "!"-joined members of levels 0..dimSize, and at
        // the last level this is the row key. The separator must match the one the checker was
        // built with.
        tmpRange.setLength(0);
        for (int i = 0; i <= dimSize; i++) {
            String memberNum = curRange[i];
            if (tmpRange.length() != 0) {
                tmpRange.append("!");
            }
            tmpRange.append(memberNum);
        }
        // locate insert row position
        if (insertEntryValues.size() == getExecAnalyseLimitCount() && !isInlineLoadMoreEnabled()) {
            return true;
        }
        // when empty rows are shown, every enabled member is kept
        if (queryParameter.isShowEmpty() && member != null && !member.isDisable()) {
            return true;
        }
        return checker.exist(curRange, dimSize + 1);
    }

    private void initRows(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
        LimiterLock limiter = null;
        try {
            // The limiter is held for the whole load and is released in finally, including on the
            // early returns.
            limiter = LimiterLock.acquire("LIMIT_REPORT_QUERY_EPM_EB", LimiterBizEnum.EXECUTION_ANALYSIS);

            boolean needReCache = false;
            String expandKey = getExpandKey(queryParameter, loadRowParameter);
            // Data is taken from the page cache for this key first, then from the parameter, and
            // only then queried afresh. Anything not read from the cache is written back after
            // rows are collected.
            Map<String, Object[]> curShowDataMap = getAnalyseExpandDataMap(expandKey);
            if (curShowDataMap == null) {
                curShowDataMap = loadRowParameter.getAnalyseDataMap();
                // cache expand data
                needReCache = true;
            }

            if (curShowDataMap == null) {
                List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(Long.valueOf(getDataSetId()))));
                // Selected members are kept as chosen, not reduced to top-level nodes; they are
                // only filtered by data when empty rows are hidden.
                updateRowDims(queryParameter.getQueryParam(), queryParameter, datasets, false);

                curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
            }
            // 是否达到最大行数
            int needToShowSize = curShowDataMap.size();
            log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: " + needToShowSize);
            // The size check comes before any rows are deleted, so a result that is too large
            // leaves the grid unchanged.
            if (checkReachMaxShowEntry(needToShowSize, loadRowParameter.getClearAll())) {
                return;
            }

            if (loadRowParameter.canClearAll()) {
                this.getModel().deleteEntryData("entryentity1");
            }

            List<String> insertEntryValues = new ArrayList<>(16);
            if (isInlineLoadMoreEnabled()) {
                // Pending load-more entries are per load. Without clearing them, rows from an
                // earlier load would be inserted again.
                pendingLoadMoreEntries.clear();
                pseudoRowPathMap.clear();
            }
            DimMemberChecker checker = DimMemberChecker.build(curShowDataMap.keySet(), "!");
            collectInsertRowKey(expandKey, insertEntryValues, curShowDataMap.keySet(), checker, queryParameter, null, 0);

            // cache current expand data
            if (needReCache) {
                cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
            }
            cacheCurExpandKey(expandKey);

            int insertSize = insertEntryValues.size();
            // reset page info if show all data
            if (isInlineLoadMoreEnabled() || insertSize < getExecAnalyseLimitCount() || !queryParameter.isSign()) {
                clearPageRowCache();
            }

            if (loadRowParameter.getClearAll() && queryParameter.isSign() && !isInlineLoadMoreEnabled()) {
                getView().showTipNotification(ResManager.loadResFormat("过滤条件范围过大，仅显示【%1】行数据。",
                        "ExecuteAnalyseReportPlugin_29",
                        "epm-eb-formplugin", new Object[]{Integer.valueOf(10000)}));
            }

            // no data need insert
            if (insertSize == 0) {
                if (!loadRowParameter.getClearAll()) {
                    getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                            "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }

            this.getModel().getDataEntity(true);
            // 暂停服务端属性更改记录
            this.getModel().beginInit();

            // 填充行
            String curMember;
            List<String> memberList = loadRowParameter.getMemberList();
            if (memberList != null) {
                curMember = memberList.get(loadRowParameter.getDimIndex());
            } else {
                curMember = getCache("expandMember", String.class, ()->"");
            }

            int[] newEntryRows;
            if (loadRowParameter.getSameDim()) {
                // With clearAll, the clicked row is deleted and new rows start at its position:
                // clicking row 5 deletes row 5 and inserts from 5. Otherwise rows go after the
                // last row inserted under the limit, and this defaults to inserting from row 1.
                int focusRow = cellClickRow == null ? 0 : cellClickRow;
                EntryProp entryProp = (EntryProp)getModel().getProperty("entryentity1");
                if (loadRowParameter.getClearAll()) {
                    getModel().deleteEntryRow("entryentity1", focusRow);
                    focusRow --;
                } else {
                    focusRow = getCache("insertMaxLimitRow", Integer.class, ()->0);

                    if (!loadRowParameter.getLoadMore()) {
                        // get cached expand focus row
                        Integer expandFocusRow = getCache("expandFocusRow", Integer.class, ()->0);
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", expandFocusRow);
                        baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), Integer.valueOf(0));
                    }
                }
                DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
                for (int i = 0; i < insertSize; i++) {
                    insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
                }

                newEntryRows = this.getModel().batchInsertEntryRow(entryProp, focusRow + 1, insertDynamics);
                try {
                    updateCachedExpandRows(focusRow + 1, newEntryRows, curMember, loadRowParameter);
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ResManager.loadKDString("加载数据失败，请联系管理员。", "", "", new Object[0]));
                }

                // When the limit was hit, the last inserted row is remembered so the next load
                // continues after it. The focus row is stored only the first time.
                if (queryParameter.isSign()) {
                    putCache("insertMaxLimitRow", newEntryRows[newEntryRows.length - 1]);
                    if (getCache("expandFocusRow", Integer.class) == null) {
                        putCache("expandFocusRow", focusRow + 1);
                    }
                    putCache("expandMember", curMember);
                } else {
                    removeCache("insertMaxLimitRow");
                }
            } else {
                newEntryRows = this.getModel().batchCreateNewEntryRow("entryentity1", insertSize);
                if (loadRowParameter.getExpand()) {
                    // A fresh expansion starts its row bookkeeping from row 0 after dropping the
                    // optimization caches.
                    removeExpandOptimizationCaches();
                    updateCachedExpandRows(0, newEntryRows, curMember, loadRowParameter);
                }
            }
            this.getModel().endInit();

            // Rows are filled in groups of up to 5000, and the latch counts groupSize + 1 groups.
            // For example, 12000 rows give groupSize 2 and a latch of 3, while 10000 rows give 2 -
            // 1 = 1 and a latch of 2. insertSize is never 0 here, so groupSize is at least 0.
            int groupSize = insertSize / 5000;
            int retainSize = insertSize % 5000;
            if (retainSize == 0) {
                groupSize--;
            }

            FillRowValueParameter fillRowValueParameter = fillParams(queryParameter, newEntryRows, insertEntryValues, curShowDataMap, loadRowParameter);
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
            ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(getView(), fillRowValueParameter,
                    countDownLatch, groupSize, baseLevel);

            Map<String, String[]> existingMap;
            Map<String, String[]> loadMoreNextStartMap;
            boolean isNotTimeOut;
            try {
                // The wait is at most 10 minutes. On timeout the view is still updated with
                // whatever was filled, and the timeout is only logged.
                isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }

            if (isInlineLoadMoreEnabled() && !pendingLoadMoreEntries.isEmpty()) {
                // This is merged into the existing map, so a parent path seen again takes the new
                // value: the member to resume from, plus the expand key it belongs to.
                existingMap = (Map<String, String[]>) getBase64Cache("loadMoreParentMap", () -> new LinkedHashMap<>(0));
                loadMoreNextStartMap = new LinkedHashMap<>(existingMap);
                for (Map.Entry<String, Object[]> e : pendingLoadMoreEntries.entrySet()) {
                    loadMoreNextStartMap.put(e.getKey(), new String[]{(String)e.getValue()[1], expandKey});
                }
                putBase64Cache("loadMoreParentMap", loadMoreNextStartMap);

                insertLoadMoreRows(newEntryRows, loadRowParameter.getSameDim(), expandKey);
            } else if (isInlineLoadMoreEnabled() && loadRowParameter.getLoadMore() || !isInlineLoadMoreEnabled()
                    || !loadRowParameter.getLoadMore()) {
            }

            getModel().updateCache();
            getView().updateView("entryentity1");

            setEntryGridColor(fillRowValueParameter);

            if (isInlineLoadMoreEnabled()) {
                setLoadMoreRowsStyle();
            }

            if (!isNotTimeOut) {
                log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
            }
        } finally {
            LimiterLock.release(limiter);
        }
    }
}

package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cost.TimeCountBuilder;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.spread.utils.ReportHelper;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
    private Map<String, List<ExpandRow>> expandRows;

    /**
     * 跳转到联查页面，默认联查行数据。
     */
    private void openQueryAnalysePage(String colMember, boolean needReplace) {
        MetricsTimer stats = new MetricsTimer();
        //打开联查页面
        EntryGrid entryGrid = getControl("entryentity1");
        int[] selectRows = entryGrid.getSelectRows();
        // Without a selected row there is nothing to query, so the method stops before building
        // parameters.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。", "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
            return;
        }
        Map<String, List<Long>> queryDimRange = getQueryDimRangeUseOfQueryExecuteRecord(selectRows);
        if (needReplace) {
            replaceDimRange(queryDimRange, colMember);
        }
        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord"; // 多表联查
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", this.getDataSetId());
        // The map is passed to the target form as a Base64 string, so that form must deserialize
        // it with the same utility.
        formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));

        List<String> showDimNumbers = computeShowDimNumbers();

        formShowParameter.setCustomParam("showDimNumbers", SerializationUtils.serializeToBase64(showDimNumbers));
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId()))
            formShowParameter.setCustomParam("newEbForm", "true");
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
        // 弹窗回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_relexecuterecord"));
        this.getView().showForm(formShowParameter);
        // Metrics are recorded only after the form is shown. Any failure here is swallowed so that
        // it cannot affect the query page.
        if (getCurScheme(null) != null) {
            try {
                EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(),
                        BizMetricsTypeEnum.EXEC_ANALYSE_QUERY, new BizMetricsLabel(String.valueOf(
                        getCurScheme(null).getLong("id")),
                        String.valueOf(getCurScheme(null).getLong("model.id"))), stats.cost());
            } catch (Exception ignored) {
            }
        }
    }

    private List<String> computeShowDimNumbers() {
        Long dataSetId = getDataSetId();
        Long modelId = getModelId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<kd.epm.eb.common.cache.impl.Dimension> datasetDimensions
                = new ArrayList<>(cacheHelper.getDimensionList(dataSetId));
        if (CommonUtils.hasBusinessModel(modelId)) {
            AnalyseBudgetQueryService svc = AnalyseBudgetQueryService.getInstance();
            List<String> ctrlDimNumbers = svc.getControlDimensions(modelId, dataSetId);
            Set<String> ctrlDimSet = new HashSet<>(ctrlDimNumbers);
            // For a business model, only system dimensions and control dimensions stay visible;
            // all other dataset dimensions are dropped.
            datasetDimensions.removeIf(d -> !SysDimensionEnum.include(d.getNumber(), true) && !ctrlDimSet.contains(d.getNumber()));
        }
        return datasetDimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (StringUtils.isNotEmpty(colMember)) {
            // Requires the scheme to have at least one column dimension; only the first one is
            // used.
            Dimension dimension = getSchemeDimension().getColDimensions().get(0);
            replaceFixMembers(modelCacheHelper, dimension.getNumber(), dimension.getViewId(), queryDimRange, colMember);
        } else {
            // Without a column member, the budget period range is replaced by the amount periods
            // cached during search.
            Set<String> amountRange = this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16));
            replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), 0L, queryDimRange, amountRange.toArray(new String[0]));
        }
    }

    /**
     * Member numbers not found in the cache are skipped, so the stored list can be empty. Any
     * existing range for dimKey is overwritten.
     */
    private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Long viewId, Map<String, List<Long>> queryDimRange, String... encodings) {
        List<Long> memberIds = new ArrayList<>(16);
        for (String memberNumber : encodings) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberNumber);
            if (member != null)
                memberIds.add(member.getId());
        }
        queryDimRange.put(dimKey, memberIds);
    }

    /**
     * Each row dimension's range is rebuilt only from the selected rows. Rows without the matching
     * property, or with an empty id, add nothing, and repeated members are kept.
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension dimension : rowDimensions) {
            String number = dimension.getNumber();
            // 默认全部删除，多余的都删除
            List<Long> memberIds = new ArrayList<>();
            for (int row : selectRows) {
                DynamicObject rowEntry = getModel().getEntryRowEntity("entryentity1", row);
                // Entry property keys use the lower-case dimension number.
                String key = "entryentity_" + number.toLowerCase();
                DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
                if (properties != null && properties.containsKey(key)) {
                    Long memberId = IDUtils.toLong(rowEntry.getString(key));
                    if (IDUtils.isNotEmptyLong(memberId))
                        memberIds.add(memberId);
                }
            }
            queryDimRange.put(number, memberIds);
        }
    }

    private void updateCurEntryEntityData(String unit) {
        if (unit == null) {
            return;
        }
        // Throws NumberFormatException if the unit is not an integer string.
        int toUnit = Integer.parseInt(unit);
        int curUnit = getUnit();
        if (toUnit == curUnit) {
            return;
        }
        // 获取数据
        int rowCount = getModel().getEntryRowCount("entryentity1");
        // Rows are handled in batches of 5000, and groupSize + 1 is the batch count. For example,
        // 12000 rows give 2 + 1 = 3 batches, and 10000 rows give 2 - 1 + 1 = 2 because there is no
        // remainder. 0 rows give a count of 0, so the await returns at once.
        int groupSize = rowCount / 5000;
        // 余数
        int retainSize = rowCount % 5000;
        if (retainSize == 0) {
            groupSize--;
        }
        List<String> rowDimKeys = getRowDimKeys();
        String curCachedExpandKey = getCurCachedExpandKey();

        if (StringUtils.isNotEmpty(curCachedExpandKey)) {
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                    this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    rowDimKeys, getPageIndex(), isShowEmpty());
            List<PathItem> pathItems = getPathItems();
            // getPathItems must return at least one item, or this index is -1.
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            PathItem parentPath = pathItem.getParentPath();
            Map<String, List<String>> curQueryParam = this.getCache("curQueryParam", HashMap.class,
                    () -> new HashMap<>(16));
            Map<String, Object[]> curShowDataMap = new HashMap<>(16);
            // A top-level path, or a path of exactly three items, uses the cached expand keys. Any
            // other path rebuilds the rows from the relational drill-down rows.
            if (parentPath == null || pathItems.size() == 3) {
                List<String> curExpandKeys = getExpandKeys(curCachedExpandKey, pathItem);
                String cachedExpandKeys = getCachedExpandKeys();
                String[] split = cachedExpandKeys.split("&");
                curExpandKeys.addAll(Arrays.asList(split));
                // 获取所有需要显示的行
                curExpandKeys.forEach(e -> {
                    Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
                    if (analyseExpandDataMap != null) {
                        curShowDataMap.putAll(analyseExpandDataMap);
                    }
                });
            } else {
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<String> tmp = new ArrayList<>(parentPath.getMemberList());
                String dimKey = parentPath.getDimKey();
                int index = rowDimKeys.indexOf(dimKey);
                List<String> members = new ArrayList<>(16);
                sortCachedRelExpandRows();
                for (ExpandRow expandRow : expandRows) {
                    getRelExpandedData(expandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                    addRelExpandInLoop(expandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
                }
                // The collected members replace this dimension's range in the cached current query
                // parameters before the query is built.
                curQueryParam.put(dimKey, members);
                // 获取非关联下钻的分录数据
                Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap("all_!1");
                if (analyseExpandDataMap != null) {
                    curShowDataMap.putAll(analyseExpandDataMap);
                }
            }
            // When there is nothing to convert, only the unit button style is updated.
            if (curShowDataMap.size() == 0) {
                ReportHelper.refreshBtnUnitStyle(toUnit, this.getView(), "btn_unit");
                return;
            }
            queryParameter.setQueryParam(curQueryParam);
            UpdateRowUnitParameter updateRowUnitParameter = fillParams(queryParameter, curShowDataMap, toUnit);
            // The await below ends once the latch reaches zero or after 10 minutes, whichever
            // comes first.
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
            ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(this.getView(), countDownLatch, updateRowUnitParameter, rowCount, groupSize);
            boolean isNotTimeOut;
            try {
                isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // The interrupt is rethrown as a business exception carrying only its message.
                throw new KDBizException(e.getMessage());
            }
            // A timeout is only logged; the grid below is still refreshed with whatever rows the
            // batches have written by then.
            if (!isNotTimeOut) {
                ExecuteAnalyseReportPlugin.log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
            }
            // 处理结果赋值
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
            getModel().updateEntryCache(entity);
            getView().updateView("entryentity1");
            // 设置背景颜色
            setEntryGridColor(null);
        }
        // Reached also when there is no cached expand key; in that case only the button style
        // changes and no rows are converted.
        ReportHelper.refreshBtnUnitStyle(toUnit, this.getView(), "btn_unit");
    }

    private void addRelExpandInLoop(ExpandRow expandRow, List<String>
            tmp, Map<String, Object[]> curShowDataMap, String dimKey, List<String> members, String
            curCachedExpandKey, int index) {
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();
        // Collectors.toMap throws on two rows with the same member, so the cached relational rows
        // must have unique members. The map is rebuilt on every recursive call.
        Map<String, ExpandRow> collect = relExpandRows.stream().collect(Collectors.toMap
                (ExpandRow::getMember, e -> e));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        // Only the direct children of the expanded member are taken. They are appended to members
        // depth-first, and a child that is itself expanded is recursed into immediately after it
        // is added.
        List<kd.epm.eb.common.cache.impl.Member> memberSort = modelCacheHelper.getMemberSort(dimKey, viewId, expandRow
                .getMember(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        List<String> memberList = memberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (String member : memberList) {
            members.add(member);
            ExpandRow relExpandRow = collect.get(member);
            if (relExpandRow != null) {
                getRelExpandedData(relExpandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                addRelExpandInLoop(relExpandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey,
                        index);
            }
        }
    }

    private void getRelExpandedData(ExpandRow expandRow, List<String>
            memberList, Map<String, Object[]> curShowDataMap, String curCachedExpandKey, int
                                            index) {
        String member = expandRow.getMember();
        // This writes into the shared tmp list, so every later key built in this recursion sees
        // the member set here. The call order in the loop therefore decides which key is built.
        memberList.set(index, member);
        // The key is the members joined by "!", then the changed index, then "!". For example,
        // members [A, B] with index 1 give "A!B!1!".
        String expandKey = String.join("!", memberList) + "!" + index + "!";
        List<String> curExpandKeys;

        if (curCachedExpandKey.startsWith(expandKey)) {
            // 可能存在已经在处于更下一层被折叠的情况，已经更新成员，需要重新获取当前需要关联下钻的成员实际包含的数据
            curExpandKeys = getExpandKeys(curCachedExpandKey, memberList);
        } else {
            curExpandKeys = new ArrayList<>(16);
            String cachedExpandKeys = getCachedExpandKeys();
            String[] split = cachedExpandKeys.split("&");
            String filterKey = null;
            // Of all cached keys that start with expandKey, only the lexicographically greatest
            // one is kept.
            for (String splitKey : split) {
                if (splitKey.startsWith(expandKey)) {
                    if (filterKey == null) {
                        filterKey = splitKey;
                    } else {
                        if (filterKey.compareTo(splitKey) < 0) {
                            filterKey = splitKey;
                        }
                    }
                }
            }
            if (filterKey != null) {
                curExpandKeys.add(filterKey);
            }
        }
        curExpandKeys.forEach(e -> {
            Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
            if (analyseExpandDataMap != null) {
                curShowDataMap.putAll(analyseExpandDataMap);
            }
        });
    }

    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // Throws if two column settings share an id.
        return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
        if (showType == null) {
            return false;
        }
        MemberShowType curShowType = getShowType();
        // False means the grid was left unchanged; true means every row was rewritten and the view
        // refreshed.
        if (showType == curShowType) {
            return false;
        }
        Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());
        int rowCount = getModel().getEntryRowCount("entryentity1");
        // Same batch arithmetic as the unit update: 5000 rows per batch, with groupSize lowered by
        // one when the row count divides evenly, so groupSize + 1 equals the number of batches.
        int groupSize = rowCount / 5000;
        // 余数
        int retainSize = rowCount % 5000;
        if (retainSize == 0) {
            groupSize--;
        }
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(this.getView(),
                ModelCacheContext.getOrCreate(getModelId()), countDownLatch, rowDimKeyMap,
                getSchemeDimension().getDimProperties(), curShowType, showType, rowCount, groupSize, 5000,
                getDataSetId());
        boolean isNotTimeOut;
        try {
            isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new KDBizException(e.getMessage());
        }
        // A timeout is only logged; the grid is still refreshed and the method still returns true.
        if (!isNotTimeOut) {
            ExecuteAnalyseReportPlugin.log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
        }
        // 处理结果赋值
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
        getModel().updateEntryCache(entity);
        getView().updateView("entryentity1");
        // 设置背景颜色
        setEntryGridColor(null);
        return true;
    }

    /**
     * 获取面板中所有F7的标识
     */
    private Set<String> getAllF7Keys() {
        Set<String> allF7Keys = new HashSet<>(16);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        allF7Keys.addAll(queryParam.keySet());
        return allF7Keys;
    }

    public void search(SearchEvent event) {
        // A true result from check means the query must not run.
        if (check(null)) {
            return;
        }
        long dataSetId = getDataSetId();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());
        List<String> errDimInput = new ArrayList<>(16);
        Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);
        // getQueryDimRange fills errDimInput with the numbers of invalid dimensions; any entry
        // stops the search before caches are touched.
        if (errDimInput.size() != 0) {
            this.getView().showTipNotification(ResManager.loadResFormat("维度“%1”不能为空或含有根成员或成员无权限，请重新选择。", "ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", String.join("、", errDimInput)));
            return;
        }

        putCache("baseQueryParam", queryParam);
        getAmountPeriods(queryParameter);
        putCache("maxMonthMap", queryParameter.getMaxMonthMap());
        // Old analysis data is cleared before the columns and rows are rebuilt, so no results from
        // the previous query remain.
        clearCacheAnalyseData();
        updateGridColumns();

        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        updateRowDims(queryParam, queryParameter, datasets);
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);

        Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);
        // Expand caches from earlier drill-downs are dropped after the new data is loaded and
        // before the rows are initialised.
        removeExpandOptimizationCaches();
        LoadRowParameter loadRowParameter = new LoadRowParameter(analyseDataMap, null, 0);
        initRows(queryParameter, loadRowParameter);
        updateDefaultPathPanel();
        if (queryParameter.isShowEmpty()) {
            doShowEmptyRow(true);
        }
        if (LogSignHelper.needLog("executeanalyse", "log")) {
            UpdateRecordHelper.addRecord("executeanalyse_log", TimeCountBuilder.getTimeCount().toString(), null, true);
        }

    }

    private boolean checkQueryParam(Map<String, List<String>> queryParam) {
        long product = 1;
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            List<String> value = entry.getValue();
            if (CollectionUtils.isNotEmpty(value)) {
                // Checks before multiplying, so the product of list sizes never has to exceed
                // Integer.MAX_VALUE. For example, with product 100000 and a list of 30000,
                // Integer.MAX_VALUE / 30000 is 71582, so it returns true instead of overflowing.
                if (product > Integer.MAX_VALUE / value.size()) {
                    return true;
                }
                product *= value.size();
            } else {
                // An empty member list for any dimension is rejected outright rather than being
                // treated as a factor of zero.
                throw new KDBizException("checkRange exist empty members!");
            }
        }
        return false;
    }
}

package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 执行分析报表表单插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 展开到路径中的指定成员
     *
     * @param pathItem 路径项
     */
    private void expandToSpecMember(PathItem pathItem) {
        // A path item with no parent path is the root.
        if (pathItem.getParentPath() == null) {
            //  根节点，无需展开
            return;
        }

        String dimKey = pathItem.getDimKey();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        List<String> rowDimKeys = getRowDimKeys();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        String controlKey = rowDimControlKeys.get(dimIndex);

        kd.epm.eb.common.cache.impl.Member dimensionMember = dimension.getMember(viewId, pathItem.getMember());
        // The long number is the ancestor chain joined by "!". After the parent's chain is
        // removed, what remains are the levels still to open, from the top down.
        List<String> members = dimensionMember == null ? new ArrayList<>(0) : Lists.newArrayList(dimensionMember.getLongNumber().split("!"));

        kd.epm.eb.common.cache.impl.Member parentMember = dimension.getMember(viewId, pathItem.getParentPath().getMember());
        List<String> parentMembers = parentMember == null ? new ArrayList<>(0) : Lists.newArrayList(parentMember.getLongNumber().split("!"));
        //  去掉父路径上已有的成员
        members.removeAll(parentMembers);

        int baseRow = 0;
        for (String member : members) {
            // If the parent member is not found in the dimension, every level is skipped and
            // nothing is expanded.
            if (parentMember == null) {
                continue;
            }
            // Each search starts from the row of the level just opened, so the levels must be
            // handled from the top down.
            baseRow = getRowIndex(parentMember, member, controlKey, baseRow);
            if (baseRow == -1) {
                //  没有找到
                return;
            }

            //  请求展开
            parentMember = dimension.getMember(viewId, member);
            expandOrShrinkRow(rowDimControlKeys, controlKey, baseRow, false);
        }
    }


    /**
     * 在分录中查找成员所在的行号，找不到返回 -1
     */
    private int getRowIndex(kd.epm.eb.common.cache.impl.Member parent, String member, String controlKey, int baseRow) {
        List<kd.epm.eb.common.cache.impl.Member> children = parent.getChildren();
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", baseRow + 1);
            if (entryRowEntity == null) {
                return -1;
            }

            Long memberId = ConvertUtils.toLong(entryRowEntity.getString(controlKey));
            if (memberId.equals(child.getId())) {
                baseRow++;
            }

            if ((child.getNumber().equals(member))) {
                //  找到
                break;
            }
        }

        return baseRow;
    }

    /**
     * 点击路径项，按该路径重新加载行
     */
    private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {
        String dimKey = pathItem.getDimKey();
        List<String> rowDimKeys = getRowDimKeys();
        Map<String, List<String>> queryParam = getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16));
        List<String> memberList = pathItem.getMemberList();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // Clearing all rows replaces the whole grid with the clicked path's result instead of
        // appending to it.
        loadRowParameter.setClearAll(true);
        loadRowParameter.setExpand(true);
        replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(), rowDimKeys, memberList, loadRowParameter, dimIndex);
        queryParameter.setQueryParam(queryParam);
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // Whenever BudgetPeriod is a row dimension, queryParam must hold a list for it, or
            // this loop fails on null.
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }
        // Load-more reads curQueryParam, so further pages continue from the clicked path.
        putCache("curQueryParam", queryParam);
        // 重置展开优化缓存
        removeExpandOptimizationCaches();
        initRows(queryParameter, loadRowParameter);
    }

    private void memberF7Select(String f7Key) {
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> panelKeyMapping = dynamicKeyMapping.getPanelKeyMapping();
        // Only keys mapped to a dimension panel open a member selector.
        if (panelKeyMapping == null || panelKeyMapping.get(f7Key) == null) {
            return;
        }

        Long bizModelId = getBizModelId();
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        String dimNumber = panelKeyMapping.get(f7Key);

        RangeF7Param param = new RangeF7Param();
        // The F7 key is the callback id, so the close handler knows which panel the selection
        // belongs to.
        param.setCloseCallBack(new CloseCallBack(this, f7Key));
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDataSetId());
        param.setEnableView(false);
        param.setNeedPermCheck(true);
        param.setCon_list(getDimMemberQueryFilter(dimNumber)); // 增加条件
        // Member properties are offered only for dimensions that sit on the rows.
        param.setOpenProperty(getRowDimKeys().contains(dimNumber));

        // 加上视图中的成员过滤
        List<QFilter> filters = new ArrayList<>();
        Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
        // A null set means the view places no limit on this dimension, so no number filter is
        // added.
        if (viewDimMembers != null) {
            filters.add(new QFilter("number", "in", viewDimMembers));
        }
        addSpecialQFilter(filters, dimNumber);
        param.setqFilters(filters);

        Long viewId = cacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        param.setSwitchViewBySelMem(false); // 查询分析，成员选择不根据成员切换视图。

        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, getView(), param);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (check(itemKey)) {
            return;
        }

        switch (itemKey) {
            case "btn_queryanalyse": {
                openQueryAnalysePage(null, false);
                break;
            }
            case "btn_savescheme": {
                viewSchemePage();
                break;
            }
            case "btn_enjoy": {
                selectShareUsers();
                break;
            }
            case "btn_shownumber0":
            case "btn_shownumber1":
            case "btn_shownumber2": {
                // The remaining suffix, "0" to "2", is the MemberShowType value.
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
                // The show type, button text and columns change only when the entry members were
                // updated.
                if (success) {
                    setShowType(showTypeNumber);
                    String show = executeAnalyseUtil.getMemberShowTypeShow(showTypeNumber);
                    if (show != null) {
                        updateBtnShow("btn_shownumber", show);
                    }
                    updateGridColumns();
                }
                break;
            }
            case "btn_showemptyrow":
                // Reloading happens only when the empty-row state actually changes.
                if (!isShowEmpty()) {
                    doShowEmptyRow(true);
                }
                break;
            case "btn_notshowemptyrow":
                if (isShowEmpty()) {
                    doShowEmptyRow(false);
                }
                break;
            case "exportall": {
                if (!existQueryData()) {
                    getView().showTipNotification(ResManager.loadKDString("未查询到数据。", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openExportDataSettingPage(false);
                break;
            }
            case "exportexcel": {
                EntryGrid control = getControl("entryentity1");
                int[] selectRows = control.getSelectRows();
                // Export by selection needs at least one selected row.
                if (selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExecuteAnalyseReportPlugin_33", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openExportDataSettingPage(true);
                break;
            }
            case "btn_unit0":
            case "btn_unit2":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8": {
                // The digits after "btn_unit" are the unit, e.g. "btn_unit4" gives "4". Existing
                // data is converted first, then the unit is stored and saved as the default.
                String unit = itemKey.replace("btn_unit", "");
                updateCurEntryEntityData(unit);
                setUnit(unit);
                saveDefaultUnit(Integer.parseInt(unit));
                break;
            }
            case "btn_loadmore": {
                List<PathItem> pathItems = getPathItems();
                // No path items means no query has been run yet.
                if (pathItems.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                String nextPageStartRow = getNextPageStartRow();
                // An empty next-page start row means every member has already been loaded.
                if (StringUtils.isEmpty(nextPageStartRow)) {
                    getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                try {
                    loadMoreRows(pathItems);
                } catch (Exception ex) {
                    // Any failure is rethrown as a business exception that carries only the
                    // message.
                    throw new KDBizException(ex.getMessage());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 显示空行业务处理
     */
    public void doShowEmptyRow(boolean showEmptyRow) {
        // The flag must be set first, because showEmptyRowStatusChange builds its query from
        // isShowEmpty().
        setShowEmpty(showEmptyRow);
        showEmptyRowStatusChange();
        updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(showEmptyRow));
        // 状态变化时重置查询优化缓存
        removeExpandOptimizationCaches();
    }

    private void openExportDataSettingPage(boolean isSelExport) {
        MemberShowType showType = getShowType();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_executeanalyse_export");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isSelExport", isSelExport);
        // pageShowType is null when no show type is set.
        formShowParameter.setCustomParam("pageShowType", showType != null ? showType.getValue() : null);
        // The chosen settings come back through the "exportDataSetting" callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportDataSetting"));
        getView().showForm(formShowParameter);
    }

    private void doExport(boolean isSelExport, MemberShowType memberShowType) {

        DynamicObject curScheme = getCurScheme(null);
        String schemeName = curScheme.getString("name");
        ExecuteAnalyseShowSetting showSetting = getShowSetting();
        // Export always queries from page 1 and does not include empty rows, whatever the page
        // shows.
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                getRowDimKeys(),
                1,
                false);
        preDealExportParameter(queryParameter);
        // The full initial query is exported, not the path currently drilled into.
        queryParameter.setQueryParam(getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(queryParameter,
                getSchemeDimension(),
                getCache("periodRange", HashMap.class, () -> new HashMap<>(16)),
                memberShowType,
                UnitEnum.getUnitEnumByUnit(getUnit()),
                showSetting.getMetricScale(),
                schemeName);

        // Column settings must be set before classifyAnalyseColType, which reads them from
        // queryParameter.
        queryParameter.setColSettings(getSchemeColSettings(null));
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        if (isSelExport) {
            exportParameter.setSelExport(true);
            exportParameter.setSelExportData(getSelExportData(queryParameter));
        }
        exportParameter.setShowTotal(needShowTotal());
        JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
        JobForm.dispatch(jobFormInfo, getView());
    }

    private List<Object[]> getSelExportData(AnalyseQueryParameter queryParameter) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> entryKeyMapping = getDynamicKeyMapping().getEntryKeyMapping();
        List<String> colKeyList = queryParameter.getColKeyList();
        DataEntityPropertyCollection properties = getModel().getEntryEntity("entryentity1").getDynamicObjectType().getProperties();
        EntryGrid entryGrid = getControl("entryentity1");
        int[] selectRows = entryGrid.getSelectRows();
        List<Object[]> selExportData = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity1", selectRow);
            // Placeholder rows for inline load-more are not data and are left out of the export.
            if (isInlineLoadMoreEnabled() && isLoadMoreRow(rowEntity, colKeyList.get(0))) {
                continue;
            }
            Object[] data = new Object[colKeyList.size()];
            for (int j = 0; j < colKeyList.size(); j++) {
                String colKey = colKeyList.get(j);
                // Columns missing from the entry stay null in the exported row.
                if (properties.containsKey(colKey)) {
                    String value = rowEntity.getString(colKey);
                    // Dimension cells that have display text are prefixed with spec_level_count
                    // and "_". For example, level count "2" and value "1001" give "2_1001".
                    if (instance.isDimensionCol(entryKeyMapping.get(colKey), modelCacheHelper)) {
                        String dimMemText = rowEntity.getString(colKey + "_text");
                        if (StringUtils.isNotEmpty(dimMemText)) {
                            String pre = rowEntity.getString("spec_level_count");
                            value = pre + "_" + value;
                        }
                    }
                    // Empty values stay null rather than becoming empty strings.
                    if (StringUtils.isNotEmpty(value)) {
                        data[j] = value;
                    }
                }
            }
            selExportData.add(data);
        }
        return selExportData;
    }

    private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter) {
        JobInfo jobInfo = new JobInfo();
        // The job runs in the requesting user's language, so the job name and the exported text
        // match the page.
        jobInfo.setRunByLang(Lang.get());
        String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32", "epm-eb-formplugin", new Object[]{exportParameter.getSchemeName()});
        jobInfo.setName(name);
        // This must name the export task class exactly, because the scheduler loads it by name.
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
        // A fresh id per dispatch keeps repeated exports as separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // 1000 * 60 * 30 = 1,800,000 ms, so the export job times out after 30 minutes.
        jobInfo.setTimeout(1000 * 60 * 30);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setParams(exportParameter.toMapValues());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setTimeout(20000);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 显示空行状态改变
     */
    private void showEmptyRowStatusChange() {
        // Cached page rows belong to the old empty-row setting and are cleared before the rebuild.
        clearPageRowCache();
        Map<String, List<String>> queryParam = getCache("baseQueryParam", HashMap.class, () -> new HashMap<>(16));
        // An empty base query means nothing has been queried yet, so there are no rows to rebuild.
        if (queryParam.size() == 0) {
            return;
        }
        long dataSetId = getDataSetId();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, getCache("amountPeriods", HashSet.class,
                () -> new HashSet<>(16)), getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                getRowDimKeys(), getPageIndex(), isShowEmpty());
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        updateRowDims(queryParam, queryParameter, datasets);
        // Both the initial and current query are reset to the base query, so later path clicks and
        // load-more use the rebuilt rows.
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);
        initRows(queryParameter, new LoadRowParameter());
        updateDefaultPathPanel();
    }

    private void loadMoreRows(List<PathItem> pathItems) {
        List<String> rowDimKeys = getRowDimKeys();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), getCache("amountPeriods", HashSet.class,
                () -> new HashSet<>(16)), getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                rowDimKeys, getPageIndex(), isShowEmpty());

        Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        queryParameter.setQueryParam(curQueryParam);
        List<String> memberList = null;
        int dimIndex = 0;
        String dimKey;
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }
        // With more than one path item, the last one sets the dimension and members. With only the
        // root item there is no member list, the dimension comes from the cached preExpandDim, and
        // dimIndex stays 0.
        if (pathItems.size() != 1) {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            dimKey = pathItem.getDimKey();
            memberList = pathItem.getMemberList();
            dimIndex = rowDimKeys.indexOf(dimKey);
        } else {
            dimKey = getCache("preExpandDim", String.class);
        }

        boolean sameDim = isSameDim(pathItems, dimKey);
        // When paging within the same dimension, the member being expanded last time replaces this
        // dimension's entry in the member list.
        if (sameDim && memberList != null) {
            // 同维度时，使用上一次正在展开的成员
            String expandMember = getCache("expandMember", String.class);
            if (StringUtils.isNotEmpty(expandMember)) {
                memberList.set(dimIndex, expandMember);
            }
        }
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // 加载更多时不清除已有行，都需要追加
        loadRowParameter.setClearAll(false);
        loadRowParameter.setSameDim(sameDim);
        loadRowParameter.setLoadMore(true);
        initRows(queryParameter, loadRowParameter);
    }

    private boolean existQueryData() {
        int rowCount = getModel().getEntryRowCount("entryentity1");
        // True only when the entry has at least one row.
        return rowCount == 0 ? false : true;
    }
}

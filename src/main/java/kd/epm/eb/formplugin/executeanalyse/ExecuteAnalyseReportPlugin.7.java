package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
    private Map<String, List<ExpandRow>> expandRows;
    private Integer cellClickRow;
    /**
     * Filled while account members are checked for data, and sent with the query as
     * except-accounts.
     */
    private Set<String> exceptAccounts = new HashSet<>(16);

    /**
     * 执行分析查询，返回分析数据
     *
     * @see AnalyseBudgetQueryService#getAnalyseData(AnalyseQueryParameter)
     */
    private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        AnalyseBudgetQueryService analyseBudgetQueryService = AnalyseBudgetQueryService.getInstance();
        SchemeDimension schemeDim = this.getSchemeDimension();
        preDealParameter(schemeDim, queryParameter);
        // 数据范围条件为必填，其他维度可根据查询数据是否存在，进行移除空维度。
        filterExistData(queryParameter.getQueryParam(), schemeDim.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
        filterExistData(queryParameter.getQueryParam(), schemeDim.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);
        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), datasets);
        filterRangeData(queryParameter, datasets);


        // Missing members only end the query when there are no reference periods as well. With
        // reference periods present, the query goes on.
        if (!analyseBudgetQueryService.isAllDimExistMember(queryParameter) && (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0)) {
            return new HashMap<>(16);
        }
        if (!analyseBudgetQueryService.filterPageDimPerm(queryParameter)) {
            analyseBudgetQueryService.filterColDimPerm(queryParameter, this.needShowTotal());
        }

        // The query stops when no column has permission or when filtering has emptied the column
        // member list.
        if (analyseBudgetQueryService.isAllColNotHasPerm("#", queryParameter) || ((List<String>) queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() == 0) {
            return new HashMap<>(16);
        }

        String lessQueryRangeTip = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_35", "epm-eb-formplugin", new Object[0]);
        // Only the member count per dimension is logged, not the members.
        log.info("existDataQueryParam:" + queryParameter.getQueryParam().entrySet().stream().map(e -> String.format("%s:%s", e.getKey(), e.getValue() != null ? e.getValue().size() : 0)).collect(Collectors.joining(";")));
        if (this.checkQueryParam(queryParameter.getQueryParam())) {
            this.getView().showTipNotification(lessQueryRangeTip);
            return new HashMap<>(16);
        }

        queryParameter.setExceptAccounts(this.exceptAccounts);
        List<Object[]> analyseData;
        String errMessage;
        try {
            analyseData = analyseBudgetQueryService.getAnalyseData(queryParameter);
        } catch (Exception ex) {
            errMessage = ex.getMessage();
            // Only an OLAP computing-context error, recognised by its message suffix, is turned
            // into the range-too-large tip. Any other failure keeps its own message. Every failure
            // is logged and rethrown as a business exception.
            if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
                errMessage = lessQueryRangeTip;
            }

            log.error(ex);
            throw new KDBizException(errMessage);
        }

        return analyseBudgetQueryService.convertMap(analyseData, queryParameter);
    }

    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        if (refPeriods == null) {
            return;
        }
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        // The filter works in place on the parameter's own list and keeps the original period
        // order.
        refPeriods.retainAll(existMembers);
    }

    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if (amountPeriods == null) {
            return;
        }

        // When reference amount periods are given, amount periods are left unfiltered.
        if (queryParameter.getReferAmountPeriods() != null && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }

        // The result replaces the amount periods on the parameter and is used from then on.
        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
        queryParameter.setAmountPeriods(existDataMember);
    }

    /**
     * 查询预处理
     */
    private void preDealParameter(SchemeDimension schemeDim, AnalyseQueryParameter queryParameter) {
        List<String> rowDimKeys = schemeDim.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDim.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDim.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        // Only the first column dimension becomes the column key, so at least one column dimension
        // is required.
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setNextPageStartRow(this.getNextPageStartRow());

        queryParameter.setPageIndex(this.getPageIndex());
        Map<String, String> curColKeyMap = this.getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);
        queryParameter.setSchemeId(this.getSchemeId());
        // The business model is resolved from the dataset id, so the dataset id must already be
        // set on the parameter.
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));
        queryParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
        queryParameter.setColSettings(this.getSchemeColSettings(null));
        AnalyseBudgetQueryService queryService = AnalyseBudgetQueryService.getInstance();
        // This step runs after the column keys, key list and column settings have been set on the
        // parameter.
        AnalyseColTypeGroup analyseColTypeGroup = queryService.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        queryParameter.setRowDimControlKeys(queryService.getRowDimControlKeys(rowDimKeys, curColKeyMap));
        // The form value is passed through unchanged and may be null.
        Boolean needSplit = (Boolean)(this.getValue("splitquery", null));
        queryParameter.setNeedSplit(needSplit);

        Boolean checkDimPerm = (Boolean)(this.getValue("checkdimperm", null));
        queryParameter.setCheckDimPerm(checkDimPerm);


        // 查询审批记录信息
        AnalyseBudgetQueryService.getInstance().queryAuditTrail(queryParameter);

        // 指标显示逻辑，查询时带上参数
        this.getMetricDisplay(queryParameter);


        AnalyseBudgetQueryService.getInstance().queryMemberPerms(queryParameter);

    }

    private void preDealExportParameter(AnalyseQueryParameter queryParameter) {
        queryParameter.setAppId(this.getBizAppId());
        queryParameter.setFormId(this.getView().getEntityId());

        Map<String, String> curColKeyMap = this.getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);
        queryParameter.setSchemeId(this.getSchemeId());
        queryParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
        Boolean needSplit = (Boolean)(this.getValue("splitquery", null));
        queryParameter.setNeedSplit(needSplit);

        Boolean checkDimPerm = (Boolean)(this.getValue("checkdimperm", null));
        queryParameter.setCheckDimPerm(checkDimPerm);
    }

    private String getNextPageStartRow() {
        String nextPageStartRow = this.getPageCache().get("nextPageStartRow");

        return nextPageStartRow;
    }

    private void cacheNextPageStartRow(String nextPageStartRow) {
        this.getPageCache().put("nextPageStartRow", nextPageStartRow);
    }


    private void increasePageIndex() {
        int index = this.getPageIndex();
        IPageCache pageCache = this.getPageCache();
        ++index;
        pageCache.put("pageIndex", String.valueOf(index));
    }

    private int getPageIndex() {
        // Defaults to 1 when nothing is cached, so the first increasePageIndex stores 2.
        int index = 1;
        String pageIndex = this.getPageCache().get("pageIndex");
        if (StringUtils.isNotEmpty(pageIndex)) {
            index = Integer.parseInt(pageIndex);
        }

        return index;
    }


    /**
     * 按是否存在数据过滤查询参数中各维度的成员
     *
     * @param queryParam        查询参数
     * @param pageDimensions    需要过滤的维度
     * @param modelCacheHelper
     * @param datasets
     */
    private void filterExistData(Map<String, List<String>> queryParam, List<Dimension> pageDimensions, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            // Dimensions in this list keep all their members even when they have no data.
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(number)) {
                continue;
            }

            // The member list is filtered in place through retainAll, so the query parameter
            // itself shrinks. It must be present and modifiable for every dimension checked here.
            List<String> memberList = queryParam.get(number);

            Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);

            memberList.retainAll(existMembers);
        }
    }

    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets, List<String> memberList, String number) {
        // An empty list returns at once, without a cube query. In that case the account dimension
        // does not refresh the except-accounts field, so it keeps its earlier value.
        if (memberList.isEmpty()) {
            return Collections.emptySet();
        }
        // 叶子成员汇总后统一查询是否存在数据，非叶子成员按其所有明细成员判断是否存在数据
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = Sets.newLinkedHashSet();
        Set<String> detailMembers = Sets.newLinkedHashSet();
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), number);

        for (String memberNumber : memberList) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(number, viewId, memberNumber);
            // Numbers not found under this view go into neither set, so the caller's retainAll
            // drops them.
            if (member == null) {
                continue;
            }

            // Leaf members are gathered and checked in one batch query after the loop.
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }

            // A non-leaf member is kept if any of its detail descendants has cube data. This costs
            // one query per non-leaf member.
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(number, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, number, collect)) {
                existDataMembers.add(memberNumber);
            }
        }

        if (!detailMembers.isEmpty()) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMemberByDetail(model, datasets, number, detailMembers));
        }

        // Only the account dimension adds these accounts. The field is replaced with accounts
        // derived from members that have data, then merged in so that retainAll keeps them. The
        // same set is later handed to the query as except-accounts.
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            // 科目维度补充特殊科目
            exceptAccounts = AnalyseBudgetQueryService.getInstance().getExceptAccounts(model.getId(), this.getBizModelId(), existDataMembers);
            existDataMembers.addAll(exceptAccounts);
        }
        return existDataMembers;
    }


    private List<PathItem> getPathItems() {
        String pathItems = (String) this.getPageCache().get("pathItems");
        // Path items are kept in the page cache as a Base64-serialized list. If none are cached,
        // an empty list is returned.
        if (pathItems != null) {
            return (List) SerializationUtils.deSerializeFromBase64(pathItems);
        } else {
            return new ArrayList<>(16);
        }
    }

    private void cachePathItems(List<PathItem> pathItems) {
        this.getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }

    private void updateDefaultPathPanel() {
        List<PathItem> pathItems = new ArrayList<>(16);
        pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    private void updatePathPanel_new(kd.epm.eb.common.cache.impl.Member member, String dimKey, List<String> memberList, String controlKey) {
        List<PathItem> pathItems = this.getPathItems();
        int size = pathItems.size();

        Member curMember = Member.loadFormCache(member);
        // With an empty path, only the default item is added and the clicked member is not
        // recorded.
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);

            // 已经存在的不再处理
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                return;
            }

            // After the default item, the member goes straight onto the main path.
            if (executeAnalyseUtil.isDefaultPathItem(lastPathItem.getKey())) {
                // 默认路径后直接添加到主路径中
                pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
            } else {
                List<String> rowDimKeys = this.getRowDimKeys();
                String lastDimKey = lastPathItem.getDimKey();
                int index = rowDimKeys.indexOf(lastDimKey);
                if (!lastDimKey.equals(dimKey)) {
                    // 切换到其他维度：先更新上一维度的路径，去掉重复的末尾节点，再添加当前成员到主路径
                    updateDimPathPanel(pathItems, lastDimKey, index, memberList);
                    // Switching dimensions can leave the last two items equal. The duplicate tail
                    // is dropped before the new main-path item is added.
                    lastPathItem = pathItems.get(pathItems.size() - 1);
                    if (lastPathItem.equals(pathItems.get(pathItems.size() - 2))) {
                        pathItems.remove(pathItems.size() - 1);
                    }
                    pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    updateDimPathPanel(pathItems, dimKey, index, memberList);
                }
            }
        }

        this.cachePathItems(pathItems);
        this.refreshPathPanel(pathItems);
    }


    private void updateDimPathPanel(List<PathItem> pathItems, String dimKey, int index, List<String> memberList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimKey);
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimKey, this.getCurColKeyMap());

        PathItem lastPathItem = pathItems.get(pathItems.size() - 1);
        // The member list holds one member per row dimension, in row-dimension order, so the index
        // picks this dimension's member.
        String memberNumber = memberList.get(index);//聚焦执行单元格的成员

        // With no recorded click, the first row is used to find the filter row.
        int focusRow = cellClickRow == null ? 0 : cellClickRow;


        kd.epm.eb.common.cache.impl.Member member0 = dimension.getMember(viewId, memberNumber);
        if (member0 == null) {
            return;
        }
        // The long number lists the ancestor chain down to the member itself, e.g. "A!B!C" gives
        // [A, B, C]. So contains() tests whether the path member is an ancestor of the focused
        // member.
        List<String> parentList = Arrays.asList(member0.getLongNumber().split("!"));


        // 默认的，聚焦新的成员到主线
        if (lastPathItem.isMainPath()) {
            // 聚焦一样的成员，无需处理
            if (memberNumber.equals(lastPathItem.getMember())) {
                return;
            }

            if (parentList.contains(lastPathItem.getMember())) {
                // 当前成员为主路径成员的子孙成员，作为主路径的下一层级添加到子路径
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(lastPathItem);

                pathItems.add(pathItem);
            } else {// 非 主路径上直系父子成员关系成员
                // 按聚焦行查找过滤行
                List<ExpandRow> expandRows = this.getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = this.getFilterRow(expandRows, relExpandRowMap, focusRow);
                // The last main-path item is replaced, not extended, because the focused member
                // does not descend from it.
                pathItems.remove(pathItems.size() - 1);
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), true));
                    return;
                }
                String _memberNum = filterRow.getMember();
                if (memberNumber.equals(_memberNum)) {
                    // 当前聚焦行添加到主路径
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    // 替换父成员所在行
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, _memberNum);

                    PathItem parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, _memberNum)), dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);
                    // 添加当前聚焦行到子路径
                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        } else {// 已经存在子路径
            if (memberNumber.equals(lastPathItem.getMember())) {
                return;
            }

            // A sub-path item without a parent is left as it is.
            PathItem parentPath = lastPathItem.getParentPath();
            if (parentPath == null) {
                return;
            }

            if (parentList.contains((parentPath.getMember()))) {
                // 当前成员为成员的子孙成员
                // 不更新主路径成员
                // 在子路径尾部 替换成员
                pathItems.remove(pathItems.size() - 1);
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);

                pathItems.add(pathItem);
            } else {// 非 主路径上直系父子成员关系成员
                // 子路径 尾部删除 2个成员
                pathItems.remove(pathItems.size() - 1);
                pathItems.remove(pathItems.size() - 1);

                // 聚焦前的行 和 当前聚焦行，添加到路径
                List<ExpandRow> expandRows = this.getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = this.getFilterRow(expandRows, relExpandRowMap, focusRow);
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), true));
                    return;
                }

                List<String> _memberList = new ArrayList<>(memberList);
                _memberList.set(index, filterRow.getMember());
                parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, filterRow.getMember())), dimKey, _memberList, controlKey, pathItems.size(), true);
                pathItems.add(parentPath);
                // 添加当前聚焦行到子路径
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            }
        }
    }

    /**
     * Every label except the last is clickable and blue. A ">>" separator with key "<label
     * key>_sign" comes before every label except the first, so three items give five controls.
     */
    private void refreshPathPanel(List<PathItem> pathItems) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("pathpanel");
        flexPanelAp.setId("pathpanel");

        int size = pathItems.size();
        for (int i = 0; i < size; i++) {
            PathItem pathItem = pathItems.get(i);
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathItem.getKey());
            labelAp.setName(new LocaleString(pathItem.getName()));
            if (i != size - 1) {
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
            }

            if (i != 0) {
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setName(new LocaleString(">>"));
                labelSignAp.setKey(labelAp.getKey() + "_sign");
                flexPanelAp.getItems().add(labelSignAp);
            }

            flexPanelAp.getItems().add(labelAp);
        }

        this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());

    }


    /**
     * 清除缓存
     */
    private void clearCacheAnalyseData() {
        this.clearExpandDataCache();
        this.clearPageRowCache();
    }

    private void clearExpandDataCache() {
        String cachedExpandKeys = this.getCachedExpandKeys();
        if (cachedExpandKeys == null) {
            return;
        }

        // Cached expand keys are stored as one string joined by "&". Each one names a big object
        // in the page cache.
        String[] cachedExpandKeyArray = cachedExpandKeys.split("&");

        for (String cachedExpandKey : cachedExpandKeyArray) {
            this.getPageCache().removeBigObject(cachedExpandKey);
        }

        // The key list is removed only after every big object it names has been removed.
        this.removeCache("expandKeys");

    }

    private void clearPageRowCache() {
        this.removeCache("nextPageStartRow");
        this.removeCache("pageIndex");
    }

}

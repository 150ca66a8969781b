package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.Reset;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private Integer cellClickRow;

    private int baseLevel = 0;


    /**
     * Keeps only the members whose id is an account member of this model in the given data set,
     * preserving their order. The list is changed in place.
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter qFilter1 = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter, qFilter1});
        if (members.size() == 0) {
            memberCache.clear();
        }
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        //得到一个新的链表
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        //清空
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo, Map<String, List<MemberCondition>> dimRanges) {
        String number = dimension.getNumber();
        setValue(filterInfo, "amountrange", true);
        dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(1L)));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // The serialized period member is taken once: it is removed from the page cache right
        // after it is read.
        String minPeriodMemberJson = getPageCache().get("minPeriodMember");
        getPageCache().remove("minPeriodMember");
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, dimension.getViewId(), minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        //根据最上层期间成员，获得最小期间成员
        String maxMemberNumber = maxMember.getNumber();
        // The lowest period's number is derived from the top member's number: its last two
        // characters are replaced with "01", so "P12" becomes "P01". A number shorter than two
        // characters makes substring throw, and a derived number missing from the cache raises the
        // error below.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, dimension.getViewId(), minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
        }
        setValue(filterInfo, "range_pre", minMember.getId());
        setValue(filterInfo, "range_after", maxMember.getId());
        dimRanges.put("range_pre", Collections.singletonList(new MemberCondition(minMember.getId())));
        dimRanges.put("range_after", Collections.singletonList(new MemberCondition(maxMember.getId())));
        // These page cache entries record the default range chosen above, so later steps can read
        // the range without the filter.
        getPageCache().put("needTotal", "true");
        getPageCache().put("needTotal_change", "true");
        getPageCache().put("range_pre_member", String.valueOf(minMember.getId()));
        getPageCache().put("range_after_member", String.valueOf(maxMember.getId()));

    }

    /**
     * Returns the member whose number sorts highest as a string, not by numeric value. On ties the
     * later member in the list wins, and an empty list returns null.
     */
    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if (retMember == null) {
                retMember = member;
                continue;
            }
            String number = retMember.getNumber();
            if (number.compareTo(member.getNumber()) <= 0) {
                retMember = member;
            }
        }
        return retMember;

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Query panel fields are built at runtime from the scheme dimensions and attached to this
        // view.
        Container container = (Container) getControl("querypanel");
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(null, getSchemeDimension());
        List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // If the check fails, every operation is cancelled here, not only Reset.
        if (check(null)) {
            args.setCancel(true);
            return;
        }
        Object source = args.getSource();
        // The standard Reset is cancelled and replaced: every F7 field is cleared except those
        // whose dimension is hidden with a fixed member in the show settings.
        if (source instanceof Reset) {
            args.setCancel(true);
            Set<String> allF7Keys = getAllF7Keys();
            Map<String, String> hideDimToMemNumMap = getShowSetting().getHideDimToMemNumMap();
            Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
            for (String f7Key : allF7Keys) {
                if (hideDimToMemNumMap == null || !hideDimToMemNumMap.containsKey(panelKeyMapping.get(f7Key))) {
                    this.getModel().setValue(f7Key, null);
                    getView().updateView(f7Key);
                }
            }
            getPageCache().remove("isReset");

        }
    }

    @Override
    public void registerListener(EventObject e) {
        ReportFilter reportFilter = getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);
        Set<String> allF7Keys = getAllF7Keys();
        // The range start and end fields get listeners too: text fields get click listeners, and
        // base data fields get an F7 select listener.
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        for (String f7Key : allF7Keys) {
            Control control = getControl(f7Key);
            if (control instanceof TextEdit) {
                this.addClickListeners(new String[]{f7Key});
            } else {
                if (control instanceof BasedataEdit) {
                    this.addF7SelectListener(this::beforeF7Select, new String[]{f7Key});
                }
            }
        }
        addItemClickListeners(new String[]{"toolbarap"});

        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity1");
        // isReset is set while a filter scheme loads and removed again by Reset in
        // beforeDoOperation.
        if (isFilterSchemeLoadOp()) {
            getPageCache().put("isReset", "true");

        }
        // Dynamic grid columns are rebuilt on every listener registration. Controls nested in
        // containers need the view set as well.
        EntryAp dynamicEntryAp = getEntryAp(getModelId(), null, getSchemeDimension(), getSchemeColSettings(null));
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> items = container.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
            }
        }
        entryGrid.addCellClickListener(new CellClickListener() {
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Clicks on field "0", clicks during a multi-row selection and clicks with row
                // index -1 are ignored.
                if ("0".equals(fieldKey)) {
                    return;
                }
                EntryGrid control = (EntryGrid) getView().getControl("entryentity1");
                int[] selectRows = control.getSelectRows();
                if (selectRows != null && selectRows.length > 1) {
                    return;
                }
                int rowIndex = cellClickEvent.getRow();
                if (rowIndex == -1) {
                    return;
                }
                //去掉 _text 后缀，得到对应的控件标识
                String controlKey = fieldKey.replace("_text", "");
                Map<String, String> colKeyMap = getCurColKeyMap();
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), colKeyMap);
                if (!rowDimControlKeys.contains(controlKey)) {
                    String colKey = colKeyMap.get(controlKey);
                    if (StringUtils.isNotEmpty(colKey)) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        // The column member is the control key with the "entryentity_" prefix and
                        // the "_" + colKey suffix removed: "entryentity_m1_c2" with colKey "c2"
                        // gives "m1". Both calls replace every occurrence, not only the ends.
                        String colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        if (preColType != null && ExecAnalyseConstant.canClickRows.contains(preColType)) {
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                } else {
                    //若启用了行内分页加载且点击的是伪行，则加载更多数据，否则执行+/-逻辑
                    if (isInlineLoadMoreEnabled()) {
                        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity1", rowIndex);
                        // 检查第一个维度列是否为伪行
                        String firstCtrlKey = CollectionUtils.isEmpty(rowDimControlKeys) ? null : rowDimControlKeys.get(0);
                        if (isLoadMoreRow(rowEntity, firstCtrlKey)) {
                            String parentPath = getPseudoRowParentPath(rowIndex, rowDimControlKeys, getRowDimKeys());
                            loadMoreRowsByParent(parentPath, rowIndex);
                            return;
                        }
                    }
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex, true);
                }
            }

            public void cellDoubleClick(CellClickEvent cellClickEvent) {
            }
        });
    }

    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex, boolean updatePath) {
        cellClickRow = rowIndex;
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", rowIndex);
        String showName = entryRowEntity.getString(controlKey + "_text").trim();
        int type = getExpandOrShrinkType(showName);//是加号还是减号，是要收起还是展开
        // The period set and max month map fall back to empty maps when nothing is cached yet.
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), (Set<String>) getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)), (Map<String, String>) getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)), getRowDimKeys(), getPageIndex(), isShowEmpty());
        List<String> rowDimKeys = getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, false);
        // An empty map is used when no query parameter has been cached yet.
        Map<String, List<String>> curQueryParam = (Map<String, List<String>>) getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        String dimKey = rowDimKeys.get(dimIndex);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        List<PathItem> pathItems = getPathItems();

        boolean isSameDim = isSameDim(pathItems, dimKey);//判断是否展开的是同一个维度

        // The path panel is updated before the leaf check below, so clicking a leaf or an unsigned
        // cell still moves the path. It needs a member at dimIndex; the first member list skips
        // members missing from the cache, so it can be shorter.
        if (updatePath && (isSameDim || type != 0) && memberList.size() > dimIndex) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberList.get(dimIndex));
            updatePathPanel_new(member, dimKey, memberList, controlKey);
        }
        // The list is rebuilt with the leaf check. An empty list means either a row dimension cell
        // is blank or the clicked member is a leaf, and in both cases no rows are reloaded.
        memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, true);
        if (memberList.size() == 0) {
            return;
        }
        if (type == 0) {
            return;
        }

        boolean isExpand = 1 == type;
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setExpand(isExpand);
        loadRowParameter.setSameDim(isSameDim);
        replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, loadRowParameter, dimIndex);
        putCache("curQueryParam", curQueryParam);
        queryParameter.setQueryParam(curQueryParam);
        if (isExpand && rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // This is never null here: replaceQueryParam has just put an entry for every row
            // dimension, and BudgetPeriod is one of them.
            List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, this.getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
            }
        }
        // For the same dimension, the clicked row's spec_level_count, or 0 if it is blank, becomes
        // the base level for the new rows. Otherwise the paged row cache is dropped before the
        // reload.
        if (isSameDim) {
            //展开同一个维度时，记录当前行的层级作为基准层级
            this.baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
        } else {
            this.clearPageRowCache();
        }
        // 展开的不是同一个维度时，移除可能存在的"加载更多"伪行
        if (!isSameDim) {
            removeLoadMoreRowIfExists();
        }
        this.initRows(queryParameter, loadRowParameter);
        // preExpandDim is recorded only for a same-dimension expand. isSameDim reads it when the
        // path holds a single item.
        if (isExpand && isSameDim) {
            this.putCache("preExpandDim", dimKey);
        }

    }

    /**
     * 清理展开相关的缓存。
     */
    private void removeExpandOptimizationCaches() {
        this.removeCache("preExpandDim");
        this.removeCache("expandRows");
        this.removeCache("insertMaxLimitRow");
        this.removeCache("expandMember");
        this.removeCache("expandFocusRow");
    }

    /**
     * Returns false for an empty path or an empty dimension key. With one path item it compares
     * against the cached preExpandDim, and treats no cached value as the same dimension. With more
     * items it compares against the last item's dimension.
     */
    private boolean isSameDim(List<PathItem> pathItems, String dimKey) {
        if (pathItems.size() != 0 && !StringUtils.isEmpty(dimKey)) {
            String _dimKey;
            if (pathItems.size() == 1) {
                _dimKey = (String) this.getCache("preExpandDim", String.class);
                if (StringUtils.isEmpty(_dimKey)) {
                    return true;
                }
            } else {
                PathItem pathItem = pathItems.get(pathItems.size() - 1);
                _dimKey = pathItem.getDimKey();
            }

            return dimKey.equals(_dimKey);
        } else {
            return false;
        }
    }

    /**
     * Each row dimension is narrowed to this row's member. Only the expanded dimension also gets
     * the member's direct children. memberList is read at the same index as rowDimKeys.
     */
    private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, List<String> memberList, LoadRowParameter loadRowParameter, int dimIndex) {
        for (int i = 0; i < rowDimKeys.size(); ++i) {
            String rowDimKey = (String) rowDimKeys.get(i);
            List<String> tmp = new ArrayList(16);
            String member = (String) memberList.get(i);
            tmp.add(member);
            if (dimIndex == i && loadRowParameter.getExpand()) {
                tmp.addAll(this.getDirectSortMember(modelCacheHelper, rowDimKey, member));
            }

            curQueryParam.put(rowDimKey, tmp);
        }

    }

    /**
     * A leading "+" means expand (1) and "-" means shrink (-1). Any other text gives 0, which
     * updates the path but loads no rows.
     */
    private int getExpandOrShrinkType(String showName) {
        int type = 0;
        if (showName.startsWith("+")) {
            type = 1;
        } else if (showName.startsWith("-")) {
            type = -1;
        }
        return type;
    }

    /**
     * Returns an empty list as soon as any row dimension cell in the row is blank. Members not
     * found in the cache are skipped. With checkLeaf set, a leaf in the clicked column also yields
     * an empty list.
     */
    private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, String controlKey, int rowIndex, boolean checkLeaf) {
        List<String> memberList = new ArrayList(16);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(getBizModelId());

        for (int i = 0; i < rowDimControlKeys.size(); ++i) {
            String rowDimControlKey = (String) rowDimControlKeys.get(i);
            Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return new ArrayList(16);
            }

            String dimKey = (String) rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, (Long) viewMap.get(dimKey), ConvertUtils.toLong(value));
            if (member != null) {

                if (controlKey.equals(rowDimControlKey) && checkLeaf && member.isLeaf()) {
                    return new ArrayList(16);
                }

                memberList.add(member.getNumber());
            }
        }

        return memberList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // Keys starting with "panel_" open member selection, and keys ending in "_path" are path
        // panel items. Other keys are ignored.
        if (controlKey.startsWith("panel_")) {
            this.memberF7Select(controlKey);
        } else if (controlKey.endsWith("_path")) {
            this.pathItemClick(controlKey);
        }

    }

    private void pathItemClick(String pathKey) {
        // The paged row cache is cleared before either branch reloads rows.
        this.clearPageRowCache();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(), (Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)), (Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)), this.getRowDimKeys(), this.getPageIndex(), this.isShowEmpty());
        // The default item restores the initial query and drops all expand caches, so the next
        // expand starts fresh.
        if (executeAnalyseUtil.isDefaultPathItem(pathKey)) {
            HashMap<String, List<String>> params = (HashMap<String, List<String>>) this.getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16));
            queryParameter.setQueryParam(params);
            LoadRowParameter loadRowParameter = new LoadRowParameter();
            this.removeExpandOptimizationCaches();
            this.initRows(queryParameter, loadRowParameter);
            this.putCache("curQueryParam", params);
            this.updateDefaultPathPanel();
        } else {
            List<PathItem> pathItems = this.getPathItems();
            int index = executeAnalyseUtil.getPathItemIndex(pathKey, pathItems);
            if (pathItems.size() > index + 1) {
                // subList(...).clear() removes every path item after the clicked one from the list
                // itself before it is refreshed and cached.
                pathItems.subList(index + 1, pathItems.size()).clear();
            }

            this.refreshPathPanel(pathItems);
            PathItem pathItem = (PathItem) pathItems.get(index);
            // The query is rebuilt from the item's parent path when it has one, then the view
            // expands back down to the clicked member.
            this.clickPathItem(queryParameter, pathItem.getParentPath() != null ? pathItem.getParentPath() : pathItem);
            this.cachePathItems(pathItems);
            this.expandToSpecMember(pathItem);
        }
    }

}

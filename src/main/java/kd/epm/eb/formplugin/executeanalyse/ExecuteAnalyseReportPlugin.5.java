package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.xk.XKMerge;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {
    private DynamicObject scheme = null;


    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
    private int baseLevel = 0;

    private Integer execAnalyseLimitCount = null;

    /**
     * Parent path to an array whose element 0 is the position, within the newly loaded rows, of
     * that parent's last child.
     */
    private Map<String, Object[]> pendingLoadMoreEntries = new LinkedHashMap<>(16);

    /**
     * Row index of each inserted pseudo row to the parent path it continues; "" stands for the top
     * level.
     */
    private Map<Integer, String> pseudoRowPathMap = new LinkedHashMap<>();

    /**
     * Read once per plugin instance. A missing value or a lookup failure is stored as -1, which
     * turns inline load-more off; 1000 is the fallback default.
     */
    private int getExecAnalyseLimitCount() {
        if (execAnalyseLimitCount == null) {
            try {
                execAnalyseLimitCount = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "exeanalyselimitsize", () -> 1000);
                if (execAnalyseLimitCount == null) {
                    execAnalyseLimitCount = -1;
                }
            } catch (Exception e) {
                log.warn(e);
                execAnalyseLimitCount = -1;
            }
        }
        return execAnalyseLimitCount;
    }

    private boolean isInlineLoadMoreEnabled() {
        // Only a positive limit enables the inline "load more" rows.
        return getExecAnalyseLimitCount() > 0;
    }


    private void insertLoadMoreRows(int[] newEntryRows, boolean isSameDim, String expandKey) {
        if (pendingLoadMoreEntries.isEmpty()) {
            return;
        }

        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), getCurColKeyMap());
        if (CollectionUtils.isEmpty(rowDimControlKeys)) {
            return;
        }
        String firstControlKey = rowDimControlKeys.get(0);
        String loadMoreText = ResManager.loadKDString("点击查看更多", "ExecuteAnalyseReportPlugin_loadmore", "epm-eb-formplugin", new Object[0]);

        EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity1");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        List<String> rowDimKeys = getRowDimKeys();

        // insert from the bottom up so earlier insertions do not shift later row indexes
        List<Map.Entry<String, Object[]>> entries = new ArrayList<>(this.pendingLoadMoreEntries.entrySet());
        // Descending by last-child index; together with the loop this makes each insert land below
        // rows that later inserts never touch.
        entries.sort((a, b) -> {
            int idxA = (int) a.getValue()[0];
            int idxB = (int) b.getValue()[0];
            return idxB - idxA;
        });

        for (Map.Entry<String, Object[]> entry : entries) {
            String parentPath = entry.getKey();
            int lastChildIndex = (int) entry.getValue()[0];

            // Entries whose child position falls outside the rows loaded in this pass are skipped.
            if (lastChildIndex < 0 || lastChildIndex >= newEntryRows.length) {
                continue;
            }
            int insertAfterRow = newEntryRows[lastChildIndex];

            DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
            insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));

            // Inserted directly below the parent's last loaded child.
            int[] pseudoRows = this.getModel().batchInsertEntryRow(entryProp, insertAfterRow + 1, insertDynamics);
            if (pseudoRows == null || pseudoRows.length == 0) {
                continue;
            }
            int pseudoRow = pseudoRows[0];

            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity1", pseudoRow);
            // An empty path means a top-level pseudo row with no fixed leading members. Otherwise
            // each "!"-separated member number fills one leading row-dimension column.
            if (!parentPath.isEmpty()) {
                String[] pathMembers = parentPath.split("!");
                for (int mi = 0; mi < pathMembers.length && mi < rowDimControlKeys.size(); mi++) {
                    String dimKey = rowDimKeys.get(mi);
                    kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), pathMembers[mi]);
                    if (member != null) {
                        rowEntity.set(rowDimControlKeys.get(mi), member.getId());
                    }
                }
            }

            DynamicObject prevRow = this.getModel().getEntryRowEntity("entryentity1", insertAfterRow);
            // Columns already set from the path are skipped; for path "A!B" copying starts at
            // column 2, and every deeper column takes the previous row's value.
            int startCopyIdx = parentPath.isEmpty() ? 0 : parentPath.split("!").length;
            for (int ci = startCopyIdx; ci < rowDimControlKeys.size(); ci++) {
                Object prevValue = prevRow.get(rowDimControlKeys.get(ci));
                if (prevValue != null) {
                    rowEntity.set(rowDimControlKeys.get(ci), prevValue);
                }
            }
            // The previous row's level is copied so the pseudo row indents like its siblings.
            String prevLevelStr = prevRow.getString("spec_level_count");
            if (prevLevelStr != null && !prevLevelStr.isEmpty()) {
                rowEntity.set("spec_level_count", prevLevelStr);
            }

            // keep the indentation of the previous row's text
            String prevText = prevRow.getString(firstControlKey + "_text");
            String indentPrefix = "";
            if (prevText != null) {
                // Counts leading spaces only, e.g. "    Cost" gives a four-space prefix.
                int nonSpaceIdx = 0;
                while (nonSpaceIdx < prevText.length() && prevText.charAt(nonSpaceIdx) == ' ') {
                    nonSpaceIdx++;
                }
                indentPrefix = prevText.substring(0, nonSpaceIdx);
            }
            rowEntity.set(firstControlKey + "_text", indentPrefix + loadMoreText);

            // Keyed by the row index returned by the insert, so a later click on that same index
            // resolves its parent path without reading the row's dimension columns.
            this.pseudoRowPathMap.put(pseudoRow, parentPath);
        }
    }

    /**
     * The stored path wins; otherwise the path is rebuilt from the row's dimension values.
     */
    private String getPseudoRowParentPath(int rowIndex, List<String> rowDimControlKeys, List<String> rowDimKeys) {
        String pathFromMap = this.pseudoRowPathMap.get(rowIndex);
        if (pathFromMap != null) {
            return pathFromMap;
        }
        return buildParentPathFromPseudoRow(rowIndex, rowDimControlKeys, rowDimKeys);
    }

    private String buildParentPathFromPseudoRow(int rowIndex, List<String> rowDimControlKeys, List<String> rowDimKeys) {
        int dimSize = rowDimKeys.size();
        if (dimSize <= 0) {
            return "";
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimSize; i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = getModel().getValue(rowDimControlKey, rowIndex);
            // Any empty column or unresolved member yields "" rather than a partial path, so
            // callers never get a path shorter than the row dimensions.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return "";
            }
            String dimKey = rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), ConvertUtils.toLong(value));
            if (member == null) {
                return "";
            }
            if (sb.length() > 0) {
                sb.append("!");
            }
            sb.append(member.getNumber());
        }
        return sb.toString();
    }

    private String buildParentPathFromRow(int rowIdx, List<String> rowDimKeys) {
        // With one row dimension or none there is no parent level, so the path is "".
        if (rowDimKeys.size() <= 1) {
            return "";
        }
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        StringBuilder sb = new StringBuilder();
        // The last row dimension is left out. An unresolved value still adds an empty segment, so
        // positions stay aligned, e.g. "E1!A1" or "!A1".
        for (int i = 0; i < rowDimKeys.size() - 1; i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = this.getModel().getValue(rowDimControlKey, rowIdx);
            String memberNumber = "";
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                String dimKey = rowDimKeys.get(i);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), ConvertUtils.toLong(value));
                if (member != null) {
                    memberNumber = member.getNumber();
                }
            }
            if (sb.length() > 0) {
                sb.append("!");
            }
            sb.append(memberNumber);
        }
        return sb.toString();
    }


    private boolean isLoadMoreRow(DynamicObject row, String firstControlKey) {
        if (row == null || firstControlKey == null) {
            return false;
        }
        String textField = row.getString(firstControlKey + "_text");
        if (textField == null) {
            return false;
        }
        String loadMoreText = ResManager.loadKDString("点击查看更多", "ExecuteAnalyseReportPlugin_loadmore", "epm-eb-formplugin", new Object[0]);
        // Trimming strips the indent prefix added on insert, so any row whose text is only the
        // localized label counts as a load-more row.
        return textField.trim().equals(loadMoreText);
    }

    private void setLoadMoreRowsStyle() {
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance()
                .getRowDimControlKeys(this.getRowDimKeys(), this.getCurColKeyMap());
        if (CollectionUtils.isEmpty(rowDimControlKeys)) {
            return;
        }
        String firstControlKey = rowDimControlKeys.get(0);
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        if (rowCount == 0) {
            return;
        }
        List<CellStyle> cellStyles = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity1", i);
            if (this.isLoadMoreRow(row, firstControlKey)) {
                CellStyle cellStyle = new CellStyle();
                // Only the first row-dimension text cell of each load-more row is colored.
                cellStyle.setForeColor("#0070c0");
                cellStyle.setRow(i);
                cellStyle.setFieldKey(firstControlKey + "_text");
                cellStyles.add(cellStyle);
            }
        }
        if (!cellStyles.isEmpty()) {
            EntryGrid entryGrid = this.getControl("entryentity1");
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Joins the first dimSize entries of curRange with "!"; curRange must hold at least dimSize
     * elements.
     */
    private String buildParentPath(String[] curRange, int dimSize) {
        if (dimSize == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimSize; i++) {
            if (sb.length() > 0) {
                sb.append("!");
            }
            sb.append(curRange[i]);
        }
        return sb.toString();
    }

    private void loadMoreRowsByParent(String parentPath, int pseudoRowIdx) {
        List<String> rowDimKeys = getRowDimKeys();
        if (CollectionUtils.isEmpty(rowDimKeys)) {
            return;
        }

        Map<String, String[]> loadMoreNextStartMap =
                getBase64Cache("loadMoreParentMap", () -> new LinkedHashMap<>(0));
        // A null parent path is looked up as the top-level key "". Element 0 is the next member to
        // start from and element 1 is the expand key; without a start member there is nothing more
        // to load.
        String[] mapValue = loadMoreNextStartMap.get(parentPath == null ? "" : parentPath);
        if (mapValue == null || mapValue.length < 2 || StringUtils.isEmpty(mapValue[0])) {
            return;
        }
        String nextStartMember = mapValue[0];
        String expandKeyFromMap = mapValue[1];

        String nextPageStartRow;
        if (StringUtils.isEmpty(parentPath)) {
            nextPageStartRow = nextStartMember;
        } else {
            // The start row is the full path down to the next member, e.g. parent "A!B" with next
            // member "C" gives "A!B!C".
            nextPageStartRow = parentPath + "!" + nextStartMember;
        }

        cacheNextPageStartRow(nextPageStartRow);

        List<String> rowDimControlKeysForLM =
                AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), getCurColKeyMap());
        String firstCtrlKeyForLM = CollectionUtils.isEmpty(rowDimControlKeysForLM) ? null : rowDimControlKeysForLM.get(0);
        // the base level is the level of the nearest row above the pseudo row that lies higher in the tree
        if (pseudoRowIdx >= 0) {
            DynamicObject pseudoRowEntity = getModel().getEntryRowEntity("entryentity1", pseudoRowIdx);
            // The scan walks upward for the nearest row with a smaller level. If none is found,
            // baseLevel keeps its previous value.
            int childLevel = Convert.toInt(pseudoRowEntity.getString("spec_level_count"), 0);
            for (int i = pseudoRowIdx - 1; i >= 0; i--) {
                DynamicObject row = getModel().getEntryRowEntity("entryentity1", i);
                int rowLevel = Convert.toInt(row.getString("spec_level_count"), 0);
                if (rowLevel < childLevel) {
                    baseLevel = rowLevel;
                    break;
                }
            }
        }
        // The pseudo row is deleted only after the level scan above, which reads that row's own
        // level before it disappears.
        if (pseudoRowIdx >= 0) {
            getModel().deleteEntryRow("entryentity1", pseudoRowIdx);
        }
        int pseudoRowIndex = pseudoRowIdx;
        // Records the row just above the removed pseudo row; a pseudo row at index 0 leaves any
        // earlier "insertMaxLimitRow" value in place.
        if (pseudoRowIndex > 0) {
            this.putCache("insertMaxLimitRow", pseudoRowIndex - 1);
        }
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                rowDimKeys, getPageIndex(), isShowEmpty());
        Map<String, List<String>> queryParam = getCache("curQueryParam" + parentPath, HashMap.class, () -> new HashMap<>(16));
        queryParameter.setQueryParam(queryParam);
        queryParameter.setNextPageStartRow(nextPageStartRow);

        // Only a top-level continuation asks the query to skip the start row itself.
        if (StringUtils.isEmpty(parentPath)) {
            queryParameter.setSkipStartRow(true);
        }

        // When budget period is a row dimension, the cached query's periods refill maxMonthMap
        // before the query runs.
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (bPeriods != null) {
                for (String bPeriod : bPeriods) {
                    maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
                }
            }
        }

        List<PathItem> pathItems = this.getPathItems();
        List<String> memberList = null;
        int dimIndex = 0;
        String dimKey = null;
        if (pathItems.size() > 1) {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            dimKey = pathItem.getDimKey();
            // The member list is copied so the expand-member replacement below does not change the
            // stored path item.
            memberList = pathItem.getMemberList() != null ? new ArrayList<>(pathItem.getMemberList()) : null;
            // indexOf gives -1 when the dimension is not a row dimension; the bounds check below
            // then skips the replacement.
            dimIndex = dimKey != null ? rowDimKeys.indexOf(dimKey) : 0;
        } else {
            dimKey = getCache("preExpandDim", String.class);
        }
        boolean sameDim = true;
        if (memberList != null && dimIndex >= 0 && dimIndex < memberList.size()) {
            String expandMember = getCache("expandMember", String.class);
            if (StringUtils.isNotEmpty(expandMember)) {
                memberList.set(dimIndex, expandMember);
            }
        }
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // Existing rows are kept and the new page is appended as a load-more pass.
        loadRowParameter.setClearAll(false);
        loadRowParameter.setSameDim(sameDim);
        loadRowParameter.setLoadMore(true);
        if (expandKeyFromMap != null) {
            loadRowParameter.setExpandKey(expandKeyFromMap);
        }

        this.initRows(queryParameter, loadRowParameter);
    }

    private void removeLoadMoreRowIfExists() {
        if (!isInlineLoadMoreEnabled()) {
            return;
        }

        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance()
                .getRowDimControlKeys(this.getRowDimKeys(), this.getCurColKeyMap());
        String firstControlKey = CollectionUtils.isEmpty(rowDimControlKeys) ? null : rowDimControlKeys.get(0);
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        if (rowCount == 0 || firstControlKey == null) {
            return;
        }
        // Deleting from the bottom up keeps the indexes of rows not yet visited valid.
        for (int i = rowCount - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity1", i);
            if (isLoadMoreRow(row, firstControlKey)) {
                this.getModel().deleteEntryRow("entryentity1", i);
            }
        }
    }

    private void viewSchemePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execanalysescheme");
        DynamicObject curScheme = this.getCurScheme(null);

        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");

        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");

        // Number and name are not copied; they are set below with a copy-index suffix so the copy
        // gets its own identity.
        DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);

        String number = curScheme.getString("number");
        String indexStr = executeAnalyseUtil.getCopyIndex(number, "eb_execschemeentity", getModelId());

        scheme_copy.set("number", number + indexStr);
        // The name comes from the scheme field, while the number comes from getCurScheme.
        scheme_copy.set("name", this.scheme.getString("name") + indexStr);
        // The copy is never marked preset, whatever the source scheme says.
        scheme_copy.set("ispreset", false);

        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));

        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
        formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64(schemeColSettings));
        formShowParameter.setCustomParam("busModel",  this.getDataSetId());
        formShowParameter.setCustomParam("model", getModelId());
        if(NewEbAppUtil.isNewEbApp(this.getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        this.addSpecialParam(formShowParameter);
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
        // Closing the scheme page calls back with the key "openSchemePage".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));

        this.getView().showForm(formShowParameter);
    }

}

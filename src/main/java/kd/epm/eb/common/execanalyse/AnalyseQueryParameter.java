/*
 * Mutable parameter object for one analysis query, passed by reference between the steps that
 * build and page the grid. It holds the model and dataset, the members queried per dimension, the
 * row, page and column keys with their settings, the paging state and the permission switches.
 * Getters return the stored collections themselves, so callers fill them in place; getDimMembers
 * and getQueryParam share one map. The model cache helper is looked up from the model id on each
 * call rather than kept.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 执行分析一次查询的参数：体系、数据集、各维度的查询成员、列、分页与权限设置
 */
public class AnalyseQueryParameter {

    /**
     * The model, the dataset and showEmpty are the only values that cannot change after
     * construction.
     */
    private final Long modelId;

    private final Long datasetId;

    private Set<String> amountPeriods;

    private Map<String, String> maxMonthMap;

    /**
     * Both constructors replace this initial list with the one passed in or a new one.
     */
    private List<String> rowDimKeys = new ArrayList<>(16);

    private List<String> pageDimKeys = new ArrayList<>(16);

    private int pageIndex = 1;

    /**
     * Fixed at construction; unlike the other flags it has no setter.
     */
    private final boolean showEmpty;

    /**
     * Dimension key to the member numbers queried for it; the export parameter copies it into a
     * HashMap before serializing, so any Map implementation works here.
     */
    private Map<String, List<String>> queryParam = new HashMap<>(16);

    private String colDimKey;

    private Map<String, String> colKeys = new HashMap<>(16);

    private List<String> colKeyList = new ArrayList<>(16);

    private List<SchemeColSetting> colSettings = new ArrayList<>(16);

    /**
     * Has no default, so getAnalyseColTypeGroup returns null until a group is set.
     */
    private AnalyseColTypeGroup analyseColTypeGroup;

    private List<String> rowDimControlKeys = new ArrayList<>(16);

    /**
     * Row members joined with "!", split apart again by getNextPageStartRowMembers.
     */
    private String nextPageStartRow;

    private boolean skipStartRow;

    private boolean sign;

    private Long schemeId;

    private Long bizModelId;

    /**
     * This flag and checkDimPerm are boxed and start null, so unboxing one that was never set
     * throws NullPointerException.
     */
    private Boolean needSplit;

    private Boolean checkDimPerm;

    private Set<String> exceptAccounts = new HashSet<>(16);

    private Map metricDisplay;

    private String appId;

    private String formId;

    /**
     * This list and referAmountPeriods have no setters; they start empty and are filled through
     * their getters.
     */
    private List<String> refPeriods = new ArrayList<>(16);

    private Set<String> referAmountPeriods = new HashSet<>(16);

    /**
     * Short form: empty amount periods, month map and row keys, starting at page 1.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, boolean showEmpty) {
        this(modelId, datasetId, new HashSet<>(16), new HashMap<>(16), new ArrayList<>(16), 1, showEmpty);
    }

    /**
     * The collections passed in are stored as given, not copied, so the caller and this object
     * share them.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, Set<String> amountPeriods, Map<String, String> maxMonthMap,
                                 List<String> rowDimKeys, int pageIndex, boolean showEmpty) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.amountPeriods = amountPeriods;
        this.maxMonthMap = maxMonthMap;
        this.rowDimKeys = rowDimKeys;
        this.pageIndex = pageIndex;
        this.showEmpty = showEmpty;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Looks up or creates the cache for modelId on each call; nothing is held in this object.
        return ModelCacheContext.getOrCreate(modelId);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * 各维度的查询成员
     */
    public Map<String, List<String>> getDimMembers() {
        // Alias of getQueryParam that returns the same map, not a copy; there is no separate
        // setter, so setQueryParam changes both.
        return queryParam;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    public void setColSettings(List<SchemeColSetting> colSettings) {
        this.colSettings = colSettings;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
    }

    /**
     * The members of the row the next page starts at, one a row dimension; null when there is no
     * next page.
     */
    public String[] getNextPageStartRowMembers() {
        // Null or empty means no next page; otherwise "A!B" gives {"A", "B"}. String.split drops
        // trailing empty strings, so "A!" gives just {"A"} and the array can be shorter than the
        // row keys.
        return nextPageStartRow == null || nextPageStartRow.isEmpty() ? null : nextPageStartRow.split("!");
    }

    public boolean isSkipStartRow() {
        return skipStartRow;
    }

    public void setSkipStartRow(boolean skipStartRow) {
        this.skipStartRow = skipStartRow;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Boolean getNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(Boolean needSplit) {
        this.needSplit = needSplit;
    }

    public Boolean getCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(Boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    public void setExceptAccounts(Set<String> exceptAccounts) {
        this.exceptAccounts = exceptAccounts;
    }

    public Map getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public Set<String> getReferAmountPeriods() {
        return referAmountPeriods;
    }
}

/*
 * Shared helpers for the execution analysis pages. They read an analysis scheme's output columns,
 * filter ranges and show settings from stored records and JSON, and save the current user's unit
 * for a report. They also build the dynamic query panel and grid columns, filling a key-to-number
 * map and an ordered key list that later code uses to find a column's dimension or output column.
 * The remaining helpers create and compare path items for members expanded in row dimension
 * columns. All methods work on their arguments or on stored data; the singleton holds no state.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 执行分析的公共处理：方案与栏目、查询面板和表格的动态元数据、路径、显示设置
 */
public class ExecuteAnalyseUtil {

    /**
     * Single shared instance; no fields change after construction.
     */
    private static final ExecuteAnalyseUtil INSTANCE = new ExecuteAnalyseUtil();

    /**
     * 默认路径（全部）的标识
     */
    private static final String DEFAULT_PATH_KEY = "all_path";

    /**
     * Prefix of every grid column key built here: row dimension columns and the data columns of
     * member and output-column pairs.
     */
    private static final String ENTRY_PREFIX = "entryentity_";

    /**
     * Prefix of the query panel fields; getControlKey maps these keys back to dimension numbers.
     */
    private static final String PANEL_PREFIX = "panel_";

    private ExecuteAnalyseUtil() {
    }

    public static ExecuteAnalyseUtil getInstance() {
        return INSTANCE;
    }

    // region 方案

    /**
     * The output columns of the scheme, from its entry colsetting (number, showname, isshow,
     * formula), in entry order.
     */
    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId) {
        // Returns an empty, modifiable list when the scheme or its colsetting entry is missing.
        List<SchemeColSetting> settings = new ArrayList<>(16);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
        if (scheme == null || scheme.getDynamicObjectCollection("colsetting") == null) {
            return settings;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("colsetting")) {
            settings.add(new SchemeColSetting(row.getLong("id"), row.getString("number"), row.getString("showname"),
                    !"false".equals(String.valueOf(row.get("isshow"))), row.getString("formula")));
        }
        return settings;
    }

    /**
     * A copy's suffix: "_1" for the first copy of a number, "_2" when "_1" is taken, and so on.
     */
    public String getCopyIndex(String number, String entityNumber, Long modelId) {
        // Collects every number of the entity within the model, then returns the first free
        // suffix. With A_1 and A_2 taken, "A" gives "_3"; with only A_2 taken, it gives "_1".
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(entityNumber, "number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            numbers.add(obj.getString("number"));
        }
        int index = 1;
        while (numbers.contains(number + "_" + index)) {
            index++;
        }
        return "_" + index;
    }

    /**
     * The member ranges saved with the scheme's filter (JSON: dimension → member conditions);
     * empty for no filter.
     */
    public Map<String, List<MemberCondition>> upgradeCurScheme(String schemeFilterJson) {
        // Null or empty JSON gives a new modifiable map instead of null.
        if (StringUtils.isEmpty(schemeFilterJson)) {
            return new HashMap<>(16);
        }
        Map<String, List<MemberCondition>> range = JSON.parseObject(schemeFilterJson,
                new TypeReference<Map<String, List<MemberCondition>>>() {
                });
        // A parse that yields null, such as the JSON text null, also gives an empty map.
        return range == null ? new HashMap<>(16) : range;
    }

    /**
     * The filter schemes saved for the analysis scheme: their content names it under "pkId".
     */
    public List<FilterScheme> filterSchemeByPkId(List<FilterScheme> filterSchemes, long pkId) {
        List<FilterScheme> result = new ArrayList<>(16);
        if (filterSchemes == null) {
            return result;
        }
        for (FilterScheme filterScheme : filterSchemes) {
            JSONObject content = parseContent(filterScheme);
            // Both sides are compared as strings, so a pkId stored as a number or as text both
            // match. Schemes with empty content or no pkId are skipped.
            if (content != null && String.valueOf(pkId).equals(content.getString("pkId"))) {
                result.add(filterScheme);
            }
        }
        return result;
    }

    /**
     * The member ranges a filter scheme saved under "queryRange".
     */
    public Map<String, List<MemberCondition>> getQueryRangeFromFilterScheme(FilterScheme filterScheme) {
        JSONObject content = parseContent(filterScheme);
        // A scheme with no content or no queryRange gives an empty map by way of upgradeCurScheme.
        return upgradeCurScheme(content == null ? null : content.getString("queryRange"));
    }

    private JSONObject parseContent(FilterScheme filterScheme) {
        String content = filterScheme.getFilterContent();
        // Null when the content is empty; the filter scheme itself must not be null.
        return StringUtils.isEmpty(content) ? null : JSON.parseObject(content);
    }

    /**
     * Properties shown beside row members that the model no longer has are dropped, and so are
     * those of dimensions the scheme no longer has.
     */
    public void dealNoExistPropertyObjs(SchemeDimension schemeDimension, Long modelId) {
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        // Dimensions are dropped first, so the property check below runs only for dimensions the
        // scheme still has. Both steps change the scheme's own collections, so they must be
        // modifiable.
        schemeDimension.getDimProperties().entrySet().removeIf(e -> schemeDimension.getDimension(e.getKey()) == null);
        schemeDimension.getDimProperties().values().forEach(ids -> ids.removeIf(id -> propCache.getProperty(id) == null));
    }

    /**
     * The dimensions budget control checks for the business model (eb_ctrldimension).
     */
    public List<Long> getControlDimension(Long bizModelId) {
        // The business model record supplies the model id that the control dimension query needs.
        // An unknown business model gives an empty list.
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "model", new QFilter[]{new QFilter("id", "=", bizModelId)});
        if (bizModel == null) {
            return new ArrayList<>(0);
        }
        DynamicObject ctrlDim = BgControlUtils.queryControlDimension(bizModel.getLong("model"), bizModelId);
        // A fresh list is returned in every case, so the caller may change it.
        return ctrlDim == null ? new ArrayList<>(0) : new ArrayList<>(BgControlUtils.getControlDimension(ctrlDim));
    }
    // endregion

    // region 显示设置

    /**
     * The show setting of the scheme, from its configjson (memberShowType, unit, metricScale,
     * showEmptyRow, showSqe, hideDims: dimension → member). The metric's precision wins over the
     * scheme's scale when the metric has one.
     */
    public ExecuteAnalyseShowSetting getExecuteAnalyseShowSetting(Long modelId, Long schemeId, String metricNumber) {
        // Any field the config does not set keeps the default from ExecuteAnalyseShowSetting.
        ExecuteAnalyseShowSetting setting = new ExecuteAnalyseShowSetting();
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_execschemeentity", "configjson", new QFilter[]{new QFilter("id", "=", schemeId)});
        String configJson = scheme == null ? null : scheme.getString("configjson");
        if (StringUtils.isNotEmpty(configJson)) {
            JSONObject config = JSON.parseObject(configJson);
            // An unknown or missing show type value leaves the default show type.
            MemberShowType showType = MemberShowType.getEnumByValue(config.getString("memberShowType"));
            if (showType != null) {
                setting.setMemberShowType(showType);
            }
            if (config.getInteger("unit") != null) {
                setting.setUnit(UnitEnum.getUnitEnumByUnit(config.getInteger("unit")));
            }
            if (config.getInteger("metricScale") != null) {
                setting.setMetricScale(config.getInteger("metricScale"));
            }
            // A missing flag counts as false.
            setting.setShowEmptyRow(Boolean.TRUE.equals(config.getBoolean("showEmptyRow")));
            setting.setShowSqe(Boolean.TRUE.equals(config.getBoolean("showSqe")));
            JSONObject hideDims = config.getJSONObject("hideDims");
            if (hideDims != null) {
                // Each hidden dimension's member is stored as text, whatever JSON type it had.
                hideDims.forEach((dim, member) -> setting.getHideDimToMemNumMap().put(dim, String.valueOf(member)));
            }
        }
        // The metric's decimal places replace the scheme's scale only when they are above zero.
        // With scheme scale 2, metric decimalnum 4 gives 4, while decimalnum 0 keeps 2.
        if (StringUtils.isNotEmpty(metricNumber)) {
            kd.epm.eb.common.cache.impl.Member metric = ModelCacheContext.getOrCreate(modelId).getMember("Metric", metricNumber);
            if (metric != null && metric.getDecimalnum() > 0) {
                setting.setMetricScale(metric.getDecimalnum());
            }
        }
        return setting;
    }

    /**
     * The show type the page holds under "showType"; names when none is set.
     */
    public MemberShowType getShowType(IFormView view) {
        MemberShowType showType = MemberShowType.getEnumByValue(view.getPageCache().get("showType"));
        // NAME is the fallback when the page cache holds no value or an unknown one.
        return showType == null ? MemberShowType.NAME : showType;
    }

    /**
     * Null for an unknown value. Every known type other than NUMBER and NUMBER_NAME gets the "show
     * name" text.
     */
    public String getMemberShowTypeShow(String showTypeNumber) {
        MemberShowType showType = MemberShowType.getEnumByValue(showTypeNumber);
        if (showType == null) {
            return null;
        }
        switch (showType) {
            case NUMBER:
                return ResManager.loadKDString("显示编码", "ExecuteAnalyseUtil_0", "epm-eb-business");
            case NUMBER_NAME:
                return ResManager.loadKDString("显示编码和名称", "ExecuteAnalyseUtil_1", "epm-eb-business");
            default:
                return ResManager.loadKDString("显示名称", "ExecuteAnalyseUtil_2", "epm-eb-business");
        }
    }

    public String getEmptyTypeShow(boolean showEmptyRow) {
        return showEmptyRow ? ResManager.loadKDString("显示空行", "ExecuteAnalyseUtil_4", "epm-eb-business")
                : ResManager.loadKDString("隐藏空行", "ExecuteAnalyseUtil_3", "epm-eb-business");
    }

    /**
     * The unit the current user chose for the report (eb_execanalyse_userunit); yuan when none.
     */
    public int getCurUserDefaultUnit(Long reportId) {
        // One saved unit is kept for each pair of current user and report.
        DynamicObject unit = QueryServiceHelper.queryOne("eb_execanalyse_userunit", "unit",
                new QFilter[]{new QFilter("user", "=", UserUtils.getUserId()), new QFilter("reportid", "=", reportId)});
        // YUAN is the default when nothing was saved.
        return unit == null ? UnitEnum.YUAN.getUnit() : unit.getInt("unit");
    }

    public void saveCurUserDefaultUnit(Long reportId, int unit) {
        // Load-or-create: an existing row for this user and report is updated, otherwise a new row
        // is created with both keys set.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("eb_execanalyse_userunit", "id,user,reportid,unit",
                new QFilter[]{new QFilter("user", "=", UserUtils.getUserId()), new QFilter("reportid", "=", reportId)});
        if (saved == null) {
            saved = BusinessDataServiceHelper.newDynamicObject("eb_execanalyse_userunit");
            saved.set("user", UserUtils.getUserId());
            saved.set("reportid", reportId);
        }
        saved.set("unit", unit);
        SaveServiceHelper.save(new DynamicObject[]{saved});
    }

    /**
     * Opens the eb_execanalysetip form as a modal page that receives tipInfo. The callback runs
     * when that page closes.
     */
    public void openTipPage(String tipInfo, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_execanalysetip");
        parameter.setCustomParam("tipInfo", tipInfo);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
    // endregion

    // region 动态控件

    /**
     * The panel key that the mapping gives the dimension; null when it has none.
     */
    public String getControlKey(String dimNumber, Map<String, String> panelKeyMapping) {
        // Reverse lookup in the key-to-dimension map filled by createPanelField. The first match
        // in the map's iteration order wins.
        for (Map.Entry<String, String> entry : panelKeyMapping.entrySet()) {
            if (entry.getValue().equals(dimNumber)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Matches on the exact dimension number and returns the first match, or null.
     */
    public Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        for (Dimension dimension : dimensions) {
            if (dimension.getNumber().equals(dimKey)) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * The query panel: a field a dimension of the scheme, page dimensions as base data, row and
     * column dimensions as text; the mapping, when given, learns each field's dimension.
     */
    public FlexPanelAp getFlexPanelAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension) {
        // Row and column dimensions are added first, then page dimensions, which fixes the field
        // order in the panel.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("querypanel");
        panelAp.setId("querypanel");
        List<Dimension> textDims = new ArrayList<>(schemeDimension.getRowDimensions());
        textDims.addAll(schemeDimension.getColDimensions());
        for (Dimension dimension : textDims) {
            panelAp.getItems().add(createPanelField(dimension, false, dynamicKeyMapping));
        }
        for (Dimension dimension : schemeDimension.getPageDimensions()) {
            panelAp.getItems().add(createPanelField(dimension, true, dynamicKeyMapping));
        }
        return panelAp;
    }

    private FieldAp createPanelField(Dimension dimension, boolean baseData, DynamicKeyMapping dynamicKeyMapping) {
        // The key is the prefix plus the lower-cased dimension number, so "Entity" becomes
        // "panel_entity".
        String key = PANEL_PREFIX + dimension.getNumber().toLowerCase();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(dimension.getName()));
        if (baseData) {
            BasedataField field = new BasedataField();
            // Page dimension fields pick members from the dimension's member model entity.
            field.setBaseEntityId(dimension.getMemberModel());
            field.setKey(key);
            fieldAp.setField(field);
        } else {
            TextField field = new TextField();
            field.setKey(key);
            fieldAp.setField(field);
        }
        if (dynamicKeyMapping != null) {
            // Each key is recorded against its dimension number here, which is what getControlKey
            // reads back.
            dynamicKeyMapping.getPanelKeyMapping().put(key, dimension.getNumber());
        }
        return fieldAp;
    }

    /**
     * A row dimension gives a member id column (hidden; the rows hold the member's id, which they
     * read back as an id) and its text column; each member property shown for it gives a text
     * column "rowdimprop_<id>".
     */
    public List<BaseColumn> createRowDimRelCols(Long modelId, Map<String, String> colKeyMap, List<String> colKeyList,
                                                SchemeDimension schemeDimension) {
        // For each row dimension, columns are added in this order: id column, "_text" column, then
        // property columns.
        List<BaseColumn> columns = new ArrayList<>(16);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        for (Dimension dimension : schemeDimension.getRowDimensions()) {
            String key = ENTRY_PREFIX + dimension.getNumber().toLowerCase();
            BaseColumn idColumn = new BaseColumn(key, dimension.getName(), FieldTypeEnum.TextField);
            idColumn.setVisible(false);
            columns.add(idColumn);
            columns.add(new BaseColumn(key + "_text", dimension.getName(), FieldTypeEnum.TextField));
            // Only the id column is registered in colKeyMap and colKeyList. The text and property
            // columns are not.
            colKeyMap.put(key, dimension.getNumber());
            colKeyList.add(key);
            List<Long> propIds = schemeDimension.getDimProperties().get(dimension.getNumber());
            if (propIds != null) {
                for (Long propId : propIds) {
                    // Properties that the model's property cache does not have get no column.
                    if (propCache.getProperty(propId) != null) {
                        columns.add(new BaseColumn("rowdimprop_" + propId, propCache.getProperty(propId).getName(), FieldTypeEnum.TextField));
                    }
                }
            }
        }
        return columns;
    }

    public BaseColumn createTextColumn(String key, String fieldKey, String name, boolean visible) {
        // The column is always a text column and its key is the key argument.
        BaseColumn column = new BaseColumn(key, name, FieldTypeEnum.TextField);
        column.setVisible(visible);
        return column;
    }

    /**
     * The data columns: a column a member of the column dimension and a shown output column,
     * keyed "entryentity_<member>_<column>"; the member key maps to the member number, the column
     * key to the output column's number.
     */
    public List<BaseColumn> convertSettingToCols(List<SchemeColSetting> schemeColSettings, Dimension dimension,
                                                 Map<String, String> colKeyMap, List<String> colKeyList, IFormView view) {
        List<BaseColumn> columns = new ArrayList<>(16);
        // One member's output columns are all added before the next member's.
        for (Member member : colMembers(dimension, view)) {
            // Dots become underscores and letters are lower-cased, so member "A.1" gets the key
            // "a_1".
            String memberKey = member.getNumber().replace(".", "_").toLowerCase();
            addColumn(colKeyMap, colKeyList, schemeColSettings, columns, memberKey, member.getNumber(), member.getName());
        }
        return columns;
    }

    private List<Member> colMembers(Dimension dimension, IFormView view) {
        // Without a model id among the form's parameters, the dimension's own members are used
        // unchanged.
        Object model = view == null ? null : view.getFormShowParameter().getCustomParam("model");
        if (IDUtils.isEmptyLong(model)) {
            return dimension.getMembers();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(model));
        List<Member> members = new ArrayList<>(16);
        Set<String> seen = new HashSet<>(16);
        for (Member member : dimension.getMembers()) {
            // Each member is expanded by its range in the model cache. The first occurrence of a
            // number is kept, so members shared by two ranges appear once, in first-seen order.
            for (kd.epm.eb.common.cache.impl.Member cached : modelCache.getMember(dimension.getNumber(), dimension.getViewId(),
                    member.getNumber(), member.getRange())) {
                if (seen.add(cached.getNumber())) {
                    members.add(Member.loadFormCache(cached));
                }
            }
        }
        return members;
    }

    /**
     * Adds a column a shown output column for one member (the range total when the member is
     * "amountrange"); the accumulated column itself is no data column.
     */
    public void addColumn(Map<String, String> colKeyMap, List<String> colKeyList, List<SchemeColSetting> schemeColSettings,
                          List<BaseColumn> columns, String memberKey, String memberNumber, String showName) {
        // The member key maps to the member number only when a number is given. The output column
        // keys are registered either way.
        if (memberNumber != null) {
            colKeyMap.put(memberKey, memberNumber);
        }
        for (SchemeColSetting setting : schemeColSettings) {
            // Hidden output columns are skipped, and so is AMOUNT_TOTAL, which never becomes a
            // data column.
            if (!Boolean.TRUE.equals(setting.getShow()) || AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(setting.getNumber())) {
                continue;
            }
            // The output column number is appended as it stands, so member key "a_1" and column
            // "bud" give "entryentity_a_1_bud".
            String colKey = ENTRY_PREFIX + memberKey + "_" + setting.getNumber();
            colKeyMap.put(colKey, setting.getNumber());
            colKeyList.add(colKey);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(setting.getNumber());
            // Text columns are BUD_ACT_RATE columns and columns with no preset type whose formula
            // contains "/". All others are number columns.
            boolean text = preColType == AnalysePreColType.BUD_ACT_RATE || (preColType == null && isRateFormula(setting));
            // The caption is "member name-output column show name".
            columns.add(new BaseColumn(colKey, showName + "-" + setting.getShowName(),
                    text ? FieldTypeEnum.TextField : FieldTypeEnum.NumberField));
        }
    }

    /**
     * Rate columns get "(%)" in their caption.
     */
    public void addCtrlTip(EntryAp entryAp, Map<String, String> colKeyMap) {
        for (ControlAp<?> item : entryAp.getItems()) {
            // The key is mapped to its output column number first, and only BUD_ACT_RATE columns
            // with a caption get the suffix.
            if (AnalysePreColType.getColByNumber(colKeyMap.get(item.getKey())) == AnalysePreColType.BUD_ACT_RATE && item.getName() != null) {
                item.setName(new LocaleString(item.getName().getLocaleValue() + "(%)"));
            }
        }
    }

    public void updateGridColumns(EntryAp entryAp, IFormView view, String entryKey) {
        // Replaces the grid's client metadata with the control built from entryAp.
        view.updateControlMetadata(entryKey, entryAp.createControl());
    }

    public void addThisViewToContainer(Container container, List<Control> controls, IFormView view) {
        // Each control is bound to the view and its model before it joins the container.
        for (Control control : controls) {
            control.setView(view);
            control.setModel(view.getModel());
            container.getItems().add(control);
        }
    }

    public void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> controls, IFormView view) {
        addThisViewToContainer(entryGrid, controls, view);
    }

    /**
     * A column without a preset type shows a rate when its formula divides.
     */
    public boolean isRateFormula(String colNumber, Map<Long, SchemeColSetting> settingMap) {
        // The first setting with the same number decides; no match gives false.
        for (SchemeColSetting setting : settingMap.values()) {
            if (setting.getNumber().equals(colNumber)) {
                return isRateFormula(setting);
            }
        }
        return false;
    }

    private boolean isRateFormula(SchemeColSetting setting) {
        // Any "/" in the formula counts as a division.
        return setting.getFormula() != null && setting.getFormula().contains("/");
    }
    // endregion

    // region 路径

    public PathItem createDefaultPathItem() {
        // The fixed "all_path" item is created as the main path, with no dimension, member or
        // member list.
        return new PathItem(DEFAULT_PATH_KEY, ResManager.loadKDString("全部", "ExecuteAnalyseUtil_5", "epm-eb-business"),
                null, null, null, true);
    }

    public boolean isDefaultPathItem(String pathKey) {
        return DEFAULT_PATH_KEY.equals(pathKey);
    }

    /**
     * A path item for a member expanded in a row dimension column; its key ends with "_path".
     */
    public PathItem createPathItem(Member member, String dimKey, List<String> memberList, String controlKey, int index, boolean mainPath) {
        // Control key "entryentity_org" with index 2 gives "entryentity_org_2_path". The member
        // list is copied, so later changes to the caller's list do not reach the item.
        String key = controlKey + "_" + index + "_path";
        return new PathItem(key, member == null ? null : member.getName(), dimKey, member == null ? null : member.getNumber(),
                memberList == null ? null : new ArrayList<>(memberList), mainPath);
    }

    public int getPathItemIndex(String pathKey, List<PathItem> pathItems) {
        // Returns the position of the first item with that key, or -1 when there is none.
        for (int i = 0; i < pathItems.size(); i++) {
            if (pathItems.get(i).getKey().equals(pathKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The item at the place already shows the member.
     */
    public boolean isPathItemEquals(PathItem pathItem, String memberNumber, int index) {
        // True only when the item holds the same member number and its key carries the same index:
        // for example member "M1" at index 2 against key "x_2_path".
        return pathItem != null && memberNumber != null && memberNumber.equals(pathItem.getMember())
                && pathItem.getKey().endsWith("_" + index + "_path");
    }

    /**
     * The later of two period numbers; a missing one gives the other.
     */
    public String comparePeriod(String period, String other) {
        if (period == null) {
            return other;
        }
        if (other == null) {
            return period;
        }
        // Plain String.compareTo comparison; equal values return the first argument.
        return period.compareTo(other) >= 0 ? period : other;
    }
    // endregion

    /**
     * 报表右键“联查执行跟踪”的下级菜单
     */
    public static List<Map<String, Object>> getSubMenus() {
        // One entry with the menu key relQueryExecuteRecord and its localized text.
        List<Map<String, Object>> subMenus = new ArrayList<>(1);
        Map<String, Object> record = new HashMap<>(2);
        record.put("name", "relQueryExecuteRecord");
        record.put("text", ResManager.loadKDString("执行记录", "ExecuteAnalyseUtil_SubMenu_1", "epm-eb-business"));
        subMenus.add(record);
        return subMenus;
    }
}

/*
 * Edits which member combinations of a dynamic template's row or column area are read-only or
 * hidden. On creation it reads the area flag, the per-part map of dimension to member scope, and
 * the saved settings from the form parameters and the parent page cache. It then builds one button
 * per part and fills a shared entry grid, relabelling the dim0..dim49 columns for the selected
 * part. The full settings list sits in settingPojoList and is serialized back to the page cache
 * after every edit; a grid row index always means a position in that list filtered by current part
 * and setting type and sorted by seq. Dimension cells open a member F7 whose callback stores the
 * picked members, and OK validates, drops empty rows and returns the Base64 list to the parent.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 动态模板行列,只读-隐藏-设置:子表单插件
 * <p>
 * 1. 页签为 Tab 控件：只读页签(TABPAGEAPREADONLY) / 隐藏页签(TABPAGEAPHIDE)
 * 2. Flex 容器中按行区/列区的 part 动态生成 ButtonAp 按钮（行/列共用一个子表）
 * 3. 根据模板行或列所在的区 part，生成动态维度列
 * 4. 增加行、删除行按钮
 * 5. 维度列点击单元格弹 f7 对话框
 * 6. 初始化默认状态：Flex中第一个按钮矩形、Tab选中只读控件页签、显示第一个按钮对应的数据
 */
public class DynamicTemplateMemberSettingPlugin extends AbstractFormPlugin implements DynamicTemplateConstant, CellClickListener, RowClickEventListener {

    /**
     * Used only for the two informational "no row selected" messages in handleRemoveRow and
     * handleDimCellClick.
     */
    private static final Log log = LogFactory.getLog(DynamicTemplateMemberSettingPlugin.class);

    /**
     * Key of the entry grid and its entity; each shown row stands for one setting pojo of the
     * current part and setting type.
     */
    private static final String ENTRY_ENTITY = "entity";
    /**
     * The Tab's two pages do not hold separate grids; switching pages only changes the setting
     * type used to filter the single shared grid.
     */
    private static final String TAB_AP = "tabap";
    private static final String TABPAGE_READONLY = "tabpageapreadonly";
    private static final String TABPAGE_HIDE = "tabpageaphide";
    private static final String FLEX_PANEL_PART = "flexpanelpart";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String LABEL_ADD_ROW = "labeladdrow";
    private static final String LABEL_REMOVE_ROW = "labelremoverow";

    /**
     * Optional row number field; refreshEntryData writes it only when hasField finds it on the
     * entity type.
     */
    private static final String ENTRY_SEQ_FIELD = "seq";
    /**
     * Used both as the custom-parameter name sent by the opening form and as the page-cache key
     * holding the resolved value, so later requests skip the parameter lookup.
     */
    private static final String PARAM_IS_ROW = "isRow";
    /**
     * Like PARAM_IS_ROW, this names both the Base64 custom parameter and the page-cache entry that
     * keeps the deserialized map.
     */
    private static final String PARAM_PART_DIM_MEM_MAP = "partDimMemMap";
    /**
     * Optional part number to preselect; when present it overrides the first-part default chosen
     * in initDefaultState.
     */
    private static final String PARAM_CURRENT_TAB = "currentTab";

    // 缓存模板模型 Key
    private static final String TEMPLATE_MODEL_KEY = "TemplateModel";

    // Flex 中动态添加按钮的前缀
    private static final String PART_BTN_PREFIX = "part_btn_";

    // 处理f7维度页面返回的action
    private static final String F7_ACTION_MEMBER = "member_f7";

    /**
     * Resolved lazily by getTemplateModel; the JSON it was parsed from is kept in this form's page
     * cache so a null field can be rebuilt.
     */
    private ITemplateModel templateModel;
    /**
     * Part number to dimension number to the member conditions that bound what may be picked for
     * that dimension in that part; the inner key order also fixes the dimension column order.
     */
    private Map<String, Map<String, List<MemberCondition>>> partDimMemMap;
    /**
     * All settings across every part and both setting types; the grid only ever shows a filtered,
     * seq-sorted view of it, and cacheAllSettings keeps it in step with the page cache.
     */
    private List<TemplateRowColReadOnlySettingPojo> settingPojoList;
    /**
     * Boolean wrapper so null means "not resolved yet"; isRow fills it from the page cache or the
     * form parameter.
     */
    private Boolean isRow;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册Tab页签选择事件
        Tab tab = this.getControl(TAB_AP);
        if (tab != null) {
            // Tab switches rebuild the grid through tabSelected.
            tab.addTabSelectListener(this::tabSelected);
        }

        // 给按钮添加点击监听
        addClickListeners(BTN_OK, BTN_CANCEL, LABEL_ADD_ROW, LABEL_REMOVE_ROW);

        // 给动态维度列添加点击监听（dim0~dim49）
        String[] dimColumns = new String[50];
        // All 50 possible dimension columns get listeners up front because which ones are visible
        // changes per part; this bound must match the 50-column loop in initDimColumns.
        for (int i = 0; i < 50; i++) {
            dimColumns[i] = "dim" + i;
        }
        addClickListeners(dimColumns);

        // 注册明细表行点击事件
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        if (entryGrid != null) {
            // Both row clicks and cell clicks record the clicked row in the page cache, which the
            // dimension-column branch of click, propertyChanged and the F7 callback read.
            entryGrid.addRowClickListener(this);
            entryGrid.addCellClickListener(this);
        }
    }

    /**
     * 单元格点击事件，记录当前选中行
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        // Stored as text under currentIndexRow; readers parse it back and treat a missing or
        // negative value as no row.
        int rowIndex = evt.getRow();
        this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
    }

    /**
     * 单元格双击事件
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // 不需要处理，click事件已经处理了维度列点击
    }

    /**
     * 明细行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Same bookkeeping as cellClick, so a plain row selection also targets later F7 edits and
        // clears.
        int row = evt.getRow();
        this.getPageCache().put("currentIndexRow", String.valueOf(row));
    }

    /**
     * 新建数据后初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The steps below depend on one another in order: the parameters must be cached before
        // buttons are built, initPartButtons writes part_numbers that initDefaultState reads, and
        // initDefaultState sets current_part and current_setting_type before refreshEntryData
        // filters by them.
        super.afterCreateNewData(e);

        // 1. 从父页面获取参数（isRow、partDimMemMap）
        initFromParams();

        // 2. 加载已保存的设置数据
        loadSettingPojoList();

        // 3. 动态创建Part按钮
        initPartButtons();

        // 4. 初始化默认状态：选中第一个按钮、只读页签、显示第一个按钮数据
        initDefaultState();

        // 5. 刷新明细数据
        refreshEntryData();
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by control key; part buttons and dimension columns are matched by prefix
        // because their keys are generated at runtime.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (BTN_OK.equals(key)) {
            handleBtnOk();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        } else if (LABEL_ADD_ROW.equals(key)) {
            handleAddRow();
        } else if (LABEL_REMOVE_ROW.equals(key)) {
            handleRemoveRow();
        } else if (Objects.nonNull(key) && key.startsWith(PART_BTN_PREFIX)) {
            handlePartBtnClick(key);
        } else if (Objects.nonNull(key) && key.startsWith("dim") && !key.equals("dim")) {
            // 动态维度列点击
            String currentIndexRow = this.getPageCache().get("currentIndexRow");
            // With no recorded row the click does nothing, so the F7 never opens without a target
            // row.
            int rowIndex = -1;
            if (StringUtils.isNotEmpty(currentIndexRow)) {
                rowIndex = Integer.parseInt(currentIndexRow);
            }
            if (rowIndex >= 0) {
                handleDimCellClick(key, rowIndex);
            }
        }
    }

    /**
     * 页签选择事件
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Maps the selected tab page to a setting type number in the page cache; a page other than
        // these two leaves the type unchanged, but the grid is still rebuilt.
        Tab tab = this.getControl(TAB_AP);
        String currentTabPage = tab.getCurrentTab();
        if (TABPAGE_READONLY.equals(currentTabPage)) {
            this.getPageCache().put("current_setting_type", MemberSettingTypeEnum.READONLY.getNumber());
        } else if (TABPAGE_HIDE.equals(currentTabPage)) {
            this.getPageCache().put("current_setting_type", MemberSettingTypeEnum.HIDDEN.getNumber());
        }
        refreshEntryData();
    }

    /**
     * When a dimension cell is emptied, the matching dimension key is removed from the row's
     * member map instead of being set to an empty list. If every dimension of a row is cleared
     * this way the map becomes empty, and handleBtnOk later drops that row rather than reporting
     * it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if (fieldName != null && fieldName.startsWith("dim") && !fieldName.equals("dim")) {
            // Only the first change set entry is examined.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || "".equals(newValue)) {
                //清空维度成员的
                Map<String, String> dimColumnMap = this.getDimColumnMap();
                // Reverse lookup in dim_column_map from column key to dimension number; for
                // example with {D1=dim0, D2=dim1}, clearing dim1 yields D2.
                String dimNumber = null;
                if (dimColumnMap != null) {
                    for (Map.Entry<String, String> entry : dimColumnMap.entrySet()) {
                        if (fieldName.equals(entry.getValue())) {
                            dimNumber = entry.getKey();
                            break;
                        }
                    }
                }
                if (StringUtils.isNotEmpty(dimNumber)) {
                    // 获取当前选中行
                    String currentIndexRowStr = this.getPageCache().get("currentIndexRow");
                    int rowIndex = -1;
                    if (StringUtils.isNotEmpty(currentIndexRowStr)) {
                        rowIndex = Integer.parseInt(currentIndexRowStr);
                    }
                    // Without a recorded row the clear is not mirrored into the settings.
                    if (rowIndex < 0) {
                        return;
                    }

                    // 获取当前过滤后的POJO列表
                    List<TemplateRowColReadOnlySettingPojo> pojoList = getSettingPojoList();
                    String currentPart = getCurrentPart();
                    MemberSettingTypeEnum currentType = getCurrentSettingType();
                    List<TemplateRowColReadOnlySettingPojo> filtered = filterPojos(pojoList, currentPart, currentType);
                    // Sorting by seq reproduces the row order that refreshEntryData used, so
                    // rowIndex picks the pojo shown on that grid row.
                    filtered.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

                    if (rowIndex < filtered.size()) {
                        TemplateRowColReadOnlySettingPojo pojo = filtered.get(rowIndex);
                        Map<String, List<MemberCondition>> infoMap = pojo.getReadOnlyInfoMap();
                        if (infoMap != null) {
                            // 移除该维度的所有成员条件
                            infoMap.remove(dimNumber);
                            // The filtered list holds the same objects as pojoList, so the map
                            // change is visible in the list passed to cacheAllSettings.
                            pojo.setReadOnlyInfoMap(infoMap);
                        }
                        // 回写所有设置数据
                        cacheAllSettings(pojoList);
                    }
                }
            }
        }
    }

    /**
     * 成员F7弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the member F7 opened in openMemberF7 uses this action id.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (F7_ACTION_MEMBER.equals(actionId)) {
            handleF7CallBack(evt);
        }
    }

    /**
     * 获取动态控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Part buttons exist only in metadata pushed by initPartButtons, so a server-side Button
        // is created on demand with this plugin as listener; that is what lets their clicks reach
        // click.
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (Objects.nonNull(ctrlKey) && ctrlKey.startsWith(PART_BTN_PREFIX)) {
            Button button = new Button();
            button.setKey(ctrlKey);
            button.setView(getView());
            button.addClickListener(this);
            e.setControl(button);
            return;
        }

    }

    // ==================== 初始化方法 ====================

    /**
     * 从父页面获取参数
     */
    private void initFromParams() {
        // Both getters are called for their side effect of resolving the values and storing them
        // in the page cache.
        isRow();
        getPartDimMemMap();
    }

    /**
     * 加载已保存的设置数据
     */
    private void loadSettingPojoList() {
        // Saved settings are read from the parent's page cache, preferring member_setting_map and
        // falling back to readonly_member_map.
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        String settingStr = parentPageCache.get("member_setting_map");
        if (StringUtils.isEmpty(settingStr)) {
            settingStr = parentPageCache.get("readonly_member_map");
        }

        if (StringUtils.isEmpty(settingStr)) {
            settingPojoList = new ArrayList<>(16);
        } else {
            // A failed or null deserialization result is replaced by an empty list below, so later
            // code never sees null.
            settingPojoList = SerializationUtils.deSerializeFromBase64(settingStr);
            if (settingPojoList == null) {
                settingPojoList = new ArrayList<>(16);
            }
            // 兼容旧数据
            for (TemplateRowColReadOnlySettingPojo pojo : settingPojoList) {
                // Entries without a type are treated as read-only, and a null member map is
                // replaced so later code can put into it without a null check.
                if (pojo.getSettingType() == null) {
                    pojo.setSettingType(MemberSettingTypeEnum.READONLY);
                }
                if (pojo.getReadOnlyInfoMap() == null) {
                    pojo.setReadOnlyInfoMap(new HashMap<>());
                }
            }
        }

        // 同步到PageCache
        cacheAllSettings(settingPojoList);
    }

    /**
     * 动态创建Part按钮
     * 从父页面获取所有part编号，查询part名称，创建按钮
     */
    private void initPartButtons() {
        // 首先尝试从父页面获取所有part的key
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        // Part numbers come from the parent cache as a JSON list, under a row or column key
        // depending on isRow.
        String allPartTabKeysStr = isRow() ? parentPageCache.get("all_row_part_keys") : parentPageCache.get("all_col_part_keys");

        List<String> partNumbers = null;

        if (Objects.nonNull(allPartTabKeysStr)) {
            // 从PageCache获取
            partNumbers = SerializationUtils.fromJsonString(allPartTabKeysStr, List.class);
        } else {
            partNumbers = null;
        }


        // When the parent gave no list, the part numbers follow the key iteration of
        // partDimMemMap; with neither source no buttons are created and part_numbers stays unset.
        if (partNumbers == null || partNumbers.isEmpty()) {
            // 如果父页面没有传递，则从partDimMemMap获取
            Map<String, Map<String, List<MemberCondition>>> partMap = getPartDimMemMap();
            if (MapUtils.isEmpty(partMap)) {
                return;
            }
            // Copying the keys gives a modifiable list independent of the map.
            partNumbers = new ArrayList<>(partMap.keySet());
            if (partNumbers.isEmpty()) {
                return;
            }
        }


        String areaType = isRow() ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber();
        // Part names are looked up for the template's parts in the current area, keyed by part
        // number.
        List<TemplatePartPojo> templatePartPojos = TemplateHelper.queryTemplatePartByTemplateId(this.getModelId(), this.getTemplateId(), areaType);
        Map<String, String> partNameMap = new HashMap<>(16);
        for (TemplatePartPojo pojo : templatePartPojos) {
            partNameMap.put(pojo.getNumber(), pojo.getName());
        }

        // Parts not found by the query fall back to this generic row-area or column-area label.
        String defaultPartName = isRow() ? ResManager.loadKDString("行区", "DynamicTemplateMemberSettingPlugin_2", "epm-eb-formplugin") : ResManager.loadKDString("列区", "DynamicTemplateMemberSettingPlugin_3", "epm-eb-formplugin");

        // A new panel with only the generated buttons is built and pushed with
        // updateControlMetadata, replacing the items of the flexpanelpart container.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(FLEX_PANEL_PART);

        for (String partNumber : partNumbers) {
            String partName = partNameMap.getOrDefault(partNumber, defaultPartName);
            // For example part number P1 gives key part_btn_P1, which handlePartBtnClick strips
            // back to P1.
            String btnKey = PART_BTN_PREFIX + partNumber;

            ButtonAp buttonAp = new ButtonAp();
            buttonAp.setKey(btnKey);
            buttonAp.setId(btnKey);
            buttonAp.setName(new LocaleString(partName));
            buttonAp.setStyle(getButtonStyle());
            flexPanelAp.getItems().add(buttonAp);
        }

        // The part list is cached after the metadata push; later code reads it through
        // getPartNumbers.
        this.getView().updateControlMetadata(FLEX_PANEL_PART, flexPanelAp.createControl());

        // 缓存partNumbers
        this.getPageCache().put("part_numbers", SerializationUtils.toJsonString(partNumbers));
    }

    /**
     * Margins shared by every generated part button.
     */
    private Style getButtonStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("3px");
        margin.setBottom("1px");
        style.setMargin(margin);
        return style;
    }

    /**
     * 初始化默认状态
     * 1. 选中第一个按钮（矩形边框）
     * 2. Tab选中只读控件页签
     * 3. 只读明细表显示当前按钮对应的部分的数据
     */
    private void initDefaultState() {
        // 设置默认设置类型为只读
        this.getPageCache().put("current_setting_type", MemberSettingTypeEnum.READONLY.getNumber());

        // 选中第一个按钮
        List<String> partNumbers = getPartNumbers();
        // The first part is the default selection whenever at least one part exists.
        if (!partNumbers.isEmpty()) {
            String firstPart = partNumbers.get(0);
            this.getPageCache().put("current_part", firstPart);
            highlightPartBtn(firstPart);
        }

        // 检查是否有从父页面传递过来的当前标签
        String currentTab = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CURRENT_TAB);
        // A currentTab parameter replaces the default part; highlightPartBtn then marks only the
        // button whose part number equals it.
        if (StringUtils.isNotEmpty(currentTab)) {
            this.getPageCache().put("current_part", currentTab);
            highlightPartBtn(currentTab);
        }

        // Tab选中只读页签
        Tab tab = this.getControl(TAB_AP);
        if (tab != null) {
            // The setting type was already set to read-only in the page cache above, so the
            // selected page and the filter agree.
            tab.selectTab(TABPAGE_READONLY);
        }
    }

    /**
     * 动态生成维度列（dim0~dim49）
     *
     * @param dimNumbers 当前part的维度编号列表
     */
    private void initDimColumns(List<String> dimNumbers) {
        // Dimensions are mapped to columns by position: for dimensions [D1, D2, D3] the map is
        // D1=dim0, D2=dim1, D3=dim2, those columns show the dimension names, and dim3..dim49 are
        // hidden.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        // 维度编号 -> 列标识（如 dim0, dim1）的映射
        Map<String, String> dimColumnMap = new LinkedHashMap<>(16);
        for (int i = 0; i < dimNumbers.size(); i++) {
            dimColumnMap.put(dimNumbers.get(i), "dim" + i);
        }

        // 遍历dim0~dim49列，设置可见性和标题
        for (int i = 0; i < 50; i++) {
            String colKey = "dim" + i;
            // A dimension that the model cache cannot find keeps whatever caption and visibility
            // its column had before.
            if (i < dimNumbers.size()) {
                String dimNumber = dimNumbers.get(i);
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                // The dimension's display name becomes the column caption.
                if (dimension != null) {
                    TextEdit textEdit = (TextEdit) this.getControl(colKey);
                    if (textEdit != null) {
                        textEdit.setCaption(new LocaleString(dimension.getName()));
                        textEdit.setVisible(null, true);
                    }
                }
            } else {
                // 隐藏列
                this.getView().setVisible(false, colKey);
            }
        }

        // 缓存维度列映射
        this.getPageCache().put("dim_column_map", SerializationUtils.toJsonString(dimColumnMap));
    }

    // ==================== 事件处理 ====================

    /**
     * 刷新明细表数据
     */
    private void refreshEntryData() {
        // Rebuilds the whole grid from the settings for the current part and setting type,
        // relabelling columns first so dim_column_map matches the part.
        String currentPart = getCurrentPart();
        MemberSettingTypeEnum currentType = getCurrentSettingType();

        // With no part at all the grid is left untouched.
        if (StringUtils.isEmpty(currentPart)) {
            return;
        }

        // 获取当前part的维度编号列表
        List<String> dimNumbers = getDimNumbersByPart(currentPart);

        // 动态生成维度列
        initDimColumns(dimNumbers);

        // 过滤出当前part和类型的数据
        List<TemplateRowColReadOnlySettingPojo> pojoList = getSettingPojoList();
        // Rows come from the cached full list, so every edit written through cacheAllSettings
        // shows up on the next rebuild.
        List<TemplateRowColReadOnlySettingPojo> filtered = filterPojos(pojoList, currentPart, currentType);
        // The seq order is the row order; every handler that turns a grid index into a pojo sorts
        // the same way.
        filtered.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

        // 清空并重新填充明细表
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        // The grid was already cleared, so an empty selection shows no rows.
        if (filtered.isEmpty()) {
            return;
        }

        // All rows are created first and then filled by index, so grid row i is filtered.get(i).
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, filtered.size());

        for (int rowIdx = 0; rowIdx < filtered.size(); rowIdx++) {
            TemplateRowColReadOnlySettingPojo pojo = filtered.get(rowIdx);

            // 设置序号
            if (hasField(ENTRY_SEQ_FIELD)) {
                // Seq is shown 1-based, for example rowIdx 0 is shown as 1.
                this.getModel().setValue(ENTRY_SEQ_FIELD, rowIdx + 1, rowIdx);
            }

            Map<String, List<MemberCondition>> infoMap = pojo.getReadOnlyInfoMap();
            // Rows with no member map stay blank apart from their number.
            if (MapUtils.isEmpty(infoMap)) {
                continue;
            }

            // 填充动态维度列值
            Map<String, String> dimColumnMap = getDimColumnMap();
            // dim_column_map was just written by initDimColumns, so this only skips when it cannot
            // be read back.
            if (dimColumnMap == null) {
                continue;
            }

            for (int colIdx = 0; colIdx < dimNumbers.size(); colIdx++) {
                String dimNumber = dimNumbers.get(colIdx);
                String colKey = dimColumnMap.get(dimNumber);
                // Dimensions without a mapped column are skipped.
                if (StringUtils.isEmpty(colKey)) {
                    continue;
                }

                List<MemberCondition> memberConditions = infoMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(memberConditions)) {
                    // Member names are joined with semicolons: [M1, M2] gives "M1;M2" once the
                    // trailing separator is removed below.
                    StringBuilder sb = new StringBuilder();
                    for (MemberCondition mc : memberConditions) {
                        sb.append(mc.getName()).append(";");
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    this.getModel().setValue(colKey, sb.toString(), rowIdx);
                }
            }

        }
        // Pushes the rebuilt rows to the client in one update.
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 确定按钮
     */
    private void handleBtnOk() {
        // This is the same list object held in settingPojoList, so the removal below also changes
        // the field.
        List<TemplateRowColReadOnlySettingPojo> allPojos = getSettingPojoList();

        // 先校验：不能存在并非空行但成员条件为空的行
        String emptyRowMsg = validateEmptyRows(allPojos);
        // One message is shown for the first failing row and the form stays open.
        if (emptyRowMsg != null) {
            this.getView().showTipNotification(emptyRowMsg);
            return;
        }

        // 过滤掉空行（readOnlyInfoMap 为空的行）
        allPojos.removeIf(p -> MapUtils.isEmpty(p.getReadOnlyInfoMap()));

        // Empty rows were already removed, so only rows with at least one dimension entry are
        // returned to the parent.
        String serialized = SerializationUtils.serializeToBase64(allPojos);
        // The parent receives the Base64 string, in the same form as the member_setting_map cache
        // value.
        this.getView().returnDataToParent(serialized);
        this.getView().close();
    }

    /**
     * 校验是否存在并非空行但成员条件数量为0的行
     * 规则：一行中如果所有维度的成员列表均为空（且readOnlyInfoMap非空），视为空行
     * 错误提示格式：【%s，第%d行请选择维度成员】
     *
     * @param allPojos 所有设置数据
     * @return 错误提示信息，无错误返回null
     */
    private String validateEmptyRows(List<TemplateRowColReadOnlySettingPojo> allPojos) {
        // 查询所有part名称
        String rowAreaType = TemplateAreaEnum.ROW.getNumber();
        // Validation covers every part in both areas, not only the part on screen, so names are
        // loaded for row and column parts alike.
        String colAreaType = TemplateAreaEnum.COL.getNumber();
        List<TemplatePartPojo> rowParts = TemplateHelper.queryTemplatePartByTemplateId(this.getModelId(), this.getTemplateId(), rowAreaType);
        List<TemplatePartPojo> colParts = TemplateHelper.queryTemplatePartByTemplateId(this.getModelId(), this.getTemplateId(), colAreaType);
        Map<String, String> partNameMap = new HashMap<>(16);
        // When a part number occurs in both areas, the column part's name is the one kept.
        for (TemplatePartPojo p : rowParts) {
            partNameMap.put(p.getNumber(), p.getName());
        }
        for (TemplatePartPojo p : colParts) {
            partNameMap.put(p.getNumber(), p.getName());
        }

        String defaultRowPartName = ResManager.loadKDString("行区", "DynamicTemplateMemberSettingPlugin_2", "epm-eb-formplugin");
        String defaultColPartName = ResManager.loadKDString("列区", "DynamicTemplateMemberSettingPlugin_3", "epm-eb-formplugin");

        for (TemplateRowColReadOnlySettingPojo pojo : allPojos) {
            Map<String, List<MemberCondition>> infoMap = pojo.getReadOnlyInfoMap();
            // Rows with a null or empty map are not reported here; handleBtnOk drops them
            // afterwards.
            if (MapUtils.isEmpty(infoMap)) {
                continue;
            }
            // 检查所有维度成员列表是否都为空
            boolean allEmpty = infoMap.values().stream().allMatch(list -> CollectionUtils.isEmpty(list));
            // A row is rejected when every dimension list is empty; for example a row just added
            // for [D1, D2] holds {D1=[], D2=[]} and fails until a member is chosen.
            if (allEmpty) {
                // 构建错误提示信息
                String partNumber = pojo.getPartNumber();
                String partName = partNameMap.get(partNumber);
                if (partName == null) {
                    partName = pojo.isRow() ? defaultRowPartName : defaultColPartName;
                }
                // Seq is 0-based, so seq 2 is reported as row 3, matching the numbering
                // refreshEntryData shows.
                int displaySeq = pojo.getSeq() + 1;
                String msgTemplate = ResManager.loadKDString("%s，第%d行请选择维度成员", "DynamicTemplateMemberSettingPlugin_4", "epm-eb-formplugin");
                return String.format(msgTemplate, partName, displaySeq);
            }
        }
        return null;
    }

    /**
     * 增加行
     */
    private void handleAddRow() {
        // Appends an empty row for the current part and setting type and selects it.
        String currentPart = getCurrentPart();
        MemberSettingTypeEnum currentType = getCurrentSettingType();

        if (StringUtils.isEmpty(currentPart) || currentType == null) {
            return;
        }

        List<TemplateRowColReadOnlySettingPojo> pojoList = getSettingPojoList();
        List<TemplateRowColReadOnlySettingPojo> filtered = filterPojos(pojoList, currentPart, currentType);

        // 计算新增行的序号
        int maxSeq = filtered.stream().mapToInt(TemplateRowColReadOnlySettingPojo::getSeq).max().orElse(-1);
        // The new seq is one past the highest in this part and type, or 0 when none exist; for
        // seqs [0, 1, 2] it is 3.
        int newSeq = maxSeq + 1;
        // The new pojo sorts last by seq, so its grid row index equals the old row count.
        int newRowIndex = filtered.size();

        // 创建新的设置数据对象
        TemplateRowColReadOnlySettingPojo newPojo = new TemplateRowColReadOnlySettingPojo();
        // Template, model, part, area flag, seq and setting type are what filterPojos and
        // validateEmptyRows later read from the row.
        newPojo.setTemplateId(this.getTemplateId());
        newPojo.setModelId(this.getModelId());
        newPojo.setPartNumber(currentPart);
        newPojo.setIsRow(this.isRow());
        newPojo.setSeq(newSeq);
        newPojo.setSettingType(currentType);

        // 初始化成员信息Map
        Map<String, List<MemberCondition>> infoMap = new HashMap<>(16);
        // Each dimension of the part starts with an empty list, which makes validateEmptyRows
        // reject the row until a member is picked.
        List<String> dimNumbers = getDimNumbersByPart(currentPart);
        for (String dimNumber : dimNumbers) {
            infoMap.put(dimNumber, new ArrayList<>());
        }
        newPojo.setReadOnlyInfoMap(infoMap);

        // 添加到列表并保存到PageCache
        pojoList.add(newPojo);
        // The row is persisted before the grid is rebuilt, since refreshEntryData reads through
        // getSettingPojoList.
        cacheAllSettings(pojoList);

        // 刷新明细表
        refreshEntryData();

        // 选中新增行
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        if (entryGrid != null) {
            // The selection and currentIndexRow are updated together so a following
            // dimension-column click targets the new row.
            entryGrid.selectRows(newRowIndex);
            this.getPageCache().put("currentIndexRow", String.valueOf(newRowIndex));
        }
    }

    /**
     * 删除行
     */
    private void handleRemoveRow() {
        // Selected grid indexes are translated to pojos through the same filter and seq sort used
        // to build the grid.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid != null ? entryGrid.getSelectRows() : null;

        // Nothing is removed when no row is selected.
        if (selectRows == null || selectRows.length == 0) {
            log.info("DynamicTemplateMemberSettingPlugin#handleRemoveRow: no row selected");
            return;
        }

        String currentPart = getCurrentPart();
        MemberSettingTypeEnum currentType = getCurrentSettingType();

        // 获取当前过滤后的数据列表
        List<TemplateRowColReadOnlySettingPojo> pojoList = getSettingPojoList();
        List<TemplateRowColReadOnlySettingPojo> filtered = filterPojos(pojoList, currentPart, currentType);
        filtered.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

        // 收集要删除的对象
        List<Integer> validIndexes = new ArrayList<>();
        // Indexes outside the filtered list are ignored.
        for (int idx : selectRows) {
            if (idx >= 0 && idx < filtered.size()) {
                validIndexes.add(idx);
            }
        }

        if (validIndexes.isEmpty()) {
            return;
        }

        // 记录删除前的第一个游标位置
        int minDeletedIndex = validIndexes.stream().mapToInt(Integer::intValue).min().orElse(0);

        // 按索引从大到小排序，逐个删除
        validIndexes.sort(Comparator.reverseOrder());
        // Pojos are taken from the unchanged filtered list and removed from the full list, so
        // every index still refers to the row shown on screen.
        for (int idx : validIndexes) {
            TemplateRowColReadOnlySettingPojo toRemove = filtered.get(idx);
            pojoList.remove(toRemove);
        }

        // 重新计算当前过滤后的列表
        List<TemplateRowColReadOnlySettingPojo> remaining = filterPojos(pojoList, currentPart, currentType);
        remaining.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

        // 重新排序seq
        for (int i = 0; i < remaining.size(); i++) {
            // Seqs are renumbered densely from 0, so handleAddRow's max+1 and the validation row
            // numbers stay in line with grid rows; for example seqs [0, 1, 2, 3] minus the row at
            // index 1 become [0, 1, 2].
            remaining.get(i).setSeq(i);
        }

        // 保存到PageCache（一次性序列化所有数据）
        cacheAllSettings(pojoList);

        // 刷新明细表
        refreshEntryData();

        // 选中删除前的第一个游标位置的行
        if (!remaining.isEmpty()) {
            // Selects the row before the first deleted one: deleting rows 2 and 4 selects row 1,
            // deleting row 0 selects row 0.
            int selectIndex = Math.max(0, minDeletedIndex - 1);
            if (entryGrid != null) {
                entryGrid.selectRows(selectIndex);
                this.getPageCache().put("currentIndexRow", String.valueOf(selectIndex));
            }
        } else {
            // With no rows left the recorded row is reset, so dimension clicks do nothing until a
            // row is added.
            this.getPageCache().put("currentIndexRow", "-1");
        }
    }

    /**
     * Part按钮点击
     */
    private void handlePartBtnClick(String btnKey) {
        // The setting type is kept when the part changes, so the grid shows the same type for the
        // new part.
        String partNumber = btnKey.substring(PART_BTN_PREFIX.length());
        this.getPageCache().put("current_part", partNumber);
        highlightPartBtn(partNumber);

        refreshEntryData();
    }

    /**
     * 维度列单元格点击
     */
    private void handleDimCellClick(String colKey, int rowIndex) {
        // 根据列标识找到维度编号
        Map<String, String> dimColumnMap = getDimColumnMap();
        // Without a column map (grid never built) there is no dimension to edit.
        if (dimColumnMap == null) {
            return;
        }

        String dimNumber = null;
        for (Map.Entry<String, String> entry : dimColumnMap.entrySet()) {
            if (colKey.equals(entry.getValue())) {
                dimNumber = entry.getKey();
                break;
            }
        }

        // A column that no dimension maps to, such as a hidden one, opens nothing.
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }

        if (rowIndex < 0) {
            log.info("DynamicTemplateMemberSettingPlugin#handleDimCellClick: no row selected");
            return;
        }

        // 弹出f7选择框
        openMemberF7(dimNumber, rowIndex);
    }

    /**
     * 弹出成员选择F7
     */
    private void openMemberF7(String dimNumber, int rowIndex) {
        // Builds a multi-select member F7 limited to the part's scope for this dimension, with the
        // row's current members preselected.
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // View id stays 0 unless the part's scope conditions for this dimension supply one.
        Long viewId = 0L;
        Long modelId = this.getModelId();
        String entityNumber = "";
        // Preselected member id mapped to its range index; LinkedHashMap keeps the stored order of
        // the conditions.
        Map<Long, Integer> selectIds = new LinkedHashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        // 获取当前part和设置类型下的已有数据
        String currentPart = getCurrentPart();
        MemberSettingTypeEnum currentType = getCurrentSettingType();
        List<TemplateRowColReadOnlySettingPojo> pojoList = getSettingPojoList();
        List<TemplateRowColReadOnlySettingPojo> filtered = filterPojos(pojoList, currentPart, currentType);
        filtered.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

        List<String> memberNumbers = new ArrayList<>();
        // 以当前part中该维度的成员范围作为可选成员的过滤条件
        Map<String, Map<String, List<MemberCondition>>> partMap = getPartDimMemMap();
        // The part's scope conditions for this dimension are expanded into member numbers that
        // restrict what the F7 offers, and the view id of the first condition is used for the
        // whole dialog.
        if (partMap.containsKey(currentPart)) {
            Map<String, List<MemberCondition>> dimMap = partMap.get(currentPart);
            if (dimMap.containsKey(dimNumber)) {
                List<MemberCondition> optConditions = dimMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(optConditions)) {
                    viewId = optConditions.get(0).getViewIdLong();
                    memberNumbers.addAll(TemplateRowColReadOnlyHelper.getMemberNumberByScopeAndProp(modelId, dimNumber, optConditions));
                }
            }
        }

        // Existing members of the target row are preselected only when the row index is inside the
        // filtered list.
        if (rowIndex < filtered.size()) {
            TemplateRowColReadOnlySettingPojo pojo = filtered.get(rowIndex);
            Map<String, List<MemberCondition>> infoMap = pojo.getReadOnlyInfoMap();
            if (MapUtils.isNotEmpty(infoMap) && infoMap.containsKey(dimNumber)) {
                List<MemberCondition> memberConditions = infoMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(memberConditions)) {
                    // 不是变量类型的成员，回显成员number通过modelcachehelper查出来成员的id，再用这些id回显
                    Set<String> memberNumberSet = memberConditions.stream().filter(mc1 -> !mc1.isVariable()).map(MemberCondition::getNumber).collect(Collectors.toSet());
                    // Non-variable members are stored by number, so their ids are resolved through
                    // the model cache under the same view before being preselected.
                    if (!memberNumberSet.isEmpty()) {
                        List<Member> members = modelCacheHelper.getMembers(dimNumber, viewId, memberNumberSet);
                        Map<String, Long> numberToIdMap = new HashMap<>(16);
                        members.forEach(m -> numberToIdMap.put(m.getNumber(), m.getId()));
                        for (MemberCondition mc : memberConditions) {
                            if (!mc.isVariable() && numberToIdMap.containsKey(mc.getNumber())) {
                                selectIds.put(numberToIdMap.get(mc.getNumber()), RangeEnum.ONLY.getIndex());
                            }
                        }
                    }
                    // 变量成员使用保存的id回显
                    for (MemberCondition mc : memberConditions) {
                        // Variable members are preselected by their stored id; those without an id
                        // are not preselected.
                        if (mc.isVariable() && mc.getId() != null) {
                            // 有ID的变量成员使用ID回显
                            selectIds.put(mc.getId(), RangeEnum.ONLY.getIndex());
                        }
                    }
                }
            }
        }


        // 构建过滤条件
        QFilter qFilter = new QFilter("number", "in", memberNumbers);

        // 创建F7参数
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        // The dimension's member model becomes the F7 entity number; an unknown dimension leaves
        // it empty.
        if (dimension != null) {
            entityNumber = dimension.getMemberModel();
        }
        // Multi-select F7 for this dimension, returning ListSelectedRow data that handleF7CallBack
        // expects.
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setEntityNumber(entityNumber);
        f7Param.setSelectIds(selectIds);
        // Root selection is disabled, all data is returned, at least one selection is required,
        // and permission checks are turned off.
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        f7Param.setMustSelected(true);
        f7Param.setVerifyPermission(false);
        f7Param.setEnableView(true);
        f7Param.setViewId(viewId);
        // When the template has a dataset, its id and the business model derived from it are
        // passed on to the F7.
        Long datasetID = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        if (datasetID != null) {
            f7Param.setDatasetId(datasetID);
            Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetID);
            f7Param.setBusModelId(busModelByDataSet);
        }
        // Restricts the F7 to the member numbers collected from the part's scope.
        f7Param.addCustomCommFilter(qFilter);
        // 需要显示变量成员（与单元格选择成员保持一致）
        f7Param.setShowVariable(true);
        // The range is locked to ONLY, matching the ONLY index used for preselection and by the
        // callback.
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f7Param.setCusRange(Lists.newArrayList(RangeEnum.ONLY.getIndStr()));
        f7Param.setDefRangeValue(RangeEnum.ONLY);
        f7Param.setLockRangeSelect(true);

        // 保存当前维度列信息到PageCache
        this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
        // The column key is rebuilt from its index, for example index 2 gives dim2, and the
        // callback maps it back to the dimension number.
        this.getPageCache().put("currentDimColumnKey", "dim" + getDimColumnIndex(dimNumber));

        // 打开F7
        NewF7Utils.F8 f8 = new NewF7Utils.F8();
        // The result arrives in closedCallBack under F7_ACTION_MEMBER.
        f8.open(this.getView(), f7Param, new CloseCallBack(this, F7_ACTION_MEMBER));
    }

    /**
     * Same key string that openMemberF7 writes.
     */
    private static final String CACHE_CURRENT_DIM_COLUMN_KEY = "currentDimColumnKey";

    /**
     * 成员F7回调
     */
    private void handleF7CallBack(ClosedCallBackEvent evt) {
        // Nothing is written when the dialog returns no data.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }

        String currentDimColumnKey = getPageCache().get(CACHE_CURRENT_DIM_COLUMN_KEY);

        Map<String, String> dimColumnMap = getDimColumnMap();
        // Target dimension and row are recovered from the page cache entries that openMemberF7
        // stored.
        if (dimColumnMap == null || StringUtils.isEmpty(currentDimColumnKey)) {
            return;
        }

        String dimNumber = null;
        for (Map.Entry<String, String> entry : dimColumnMap.entrySet()) {
            if (currentDimColumnKey.equals(entry.getValue())) {
                dimNumber = entry.getKey();
                break;
            }
        }

        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }

        String currentIndexRowStr = this.getPageCache().get("currentIndexRow");
        int rowIndex = -1;
        if (StringUtils.isNotEmpty(currentIndexRowStr)) {
            rowIndex = Integer.parseInt(currentIndexRowStr);
        }
        // A missing or negative row leaves both the grid and the settings unchanged.
        if (rowIndex < 0) {
            return;
        }

        // Only a ListSelectedRowCollection result is handled; any other return type is ignored.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
            StringBuilder sb = new StringBuilder();
            List<MemberCondition> conditions = new ArrayList<>(result.size());

            for (ListSelectedRow selectedRow : result) {
                Map<String, Object> dataMap = selectedRow.getDataMap();

                // 获取统一的only操作符
                String scopeIndString = RangeEnum.ONLY.getIndStr();

                // Missing names become empty strings, so display text keeps one slot per selected
                // member.
                String memberName = dataMap.get("name") != null ? String.valueOf(dataMap.get("name")) : "";
                // ListSelectedRow的number优先从dataMap中获取，其次用primaryKeyValue
                String memberNumber = dataMap.get("number") != null ? String.valueOf(dataMap.get("number")) : String.valueOf(selectedRow.getPrimaryKeyValue());
                // Names are joined with semicolons, like in refreshEntryData, and the final
                // separator is cut off below.
                sb.append(memberName).append(";");

                // Each selection becomes a condition with the ONLY operator and no fourth
                // constructor argument.
                MemberCondition mc = new MemberCondition(memberNumber, memberName, scopeIndString, null);

                // 设置成员ID：ListSelectedRow的primaryKeyValue就是成员ID
                Object pkv = selectedRow.getPrimaryKeyValue();
                // The primary key is stored as the member id, parsed from text when needed; a
                // non-numeric key leaves the id null, and openMemberF7 then cannot preselect a
                // variable member.
                if (pkv instanceof Long) {
                    mc.setId((Long) pkv);
                } else if (pkv != null) {
                    try {
                        mc.setId(Long.parseLong(String.valueOf(pkv)));
                    } catch (NumberFormatException e) {
                        // ID解析失败，保持null
                    }
                }

                // 设置视图ID
                mc.setViewIdLong((Long) dataMap.get("viewid"));

                // 根据type设置变量/属性标识
                String type = dataMap.get("type") != null ? String.valueOf(dataMap.get("type")) : "";
                // Var and SysVar types mark a variable member, which openMemberF7 preselects by
                // id, and Property marks a property; any other type stays a plain member
                // preselected by number.
                if (RangeF7PropertyCataEnum.Var.getIndex().equals(type) || RangeF7PropertyCataEnum.SysVar.getIndex().equals(type)) {
                    mc.setVariable(true);
                } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                    mc.setProp(true);
                }

                conditions.add(mc);
            }

            // An empty result yields empty display text.
            String displayText = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";

            // 更新明细表
            this.getModel().setValue(currentDimColumnKey, displayText, rowIndex);

            // 更新缓存中的数据
            String currentPart = getCurrentPart();
            // The grid cell is already updated; the pojo behind it is found again through the same
            // filter and seq sort.
            MemberSettingTypeEnum currentType = getCurrentSettingType();
            List<TemplateRowColReadOnlySettingPojo> pojoList = getSettingPojoList();
            List<TemplateRowColReadOnlySettingPojo> filtered = filterPojos(pojoList, currentPart, currentType);
            filtered.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));

            // The dimension's list is replaced wholesale by the new selection, and a missing
            // member map is created first.
            if (rowIndex < filtered.size()) {
                TemplateRowColReadOnlySettingPojo pojo = filtered.get(rowIndex);
                Map<String, List<MemberCondition>> infoMap = pojo.getReadOnlyInfoMap();
                if (infoMap == null) {
                    infoMap = new HashMap<>(16);
                    pojo.setReadOnlyInfoMap(infoMap);
                }
                infoMap.put(dimNumber, conditions);
                // 回写所有设置数据
                cacheAllSettings(pojoList);
            }
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 根据part和settingType筛选设置数据
     */
    private List<TemplateRowColReadOnlySettingPojo> filterPojos(List<TemplateRowColReadOnlySettingPojo> all, String partNumber, MemberSettingTypeEnum settingType) {
        // Returns a new list holding the same pojo objects, so edits to elements reach the full
        // list, while sorting the result leaves the full list's order alone.
        List<TemplateRowColReadOnlySettingPojo> result = new ArrayList<>();
        for (TemplateRowColReadOnlySettingPojo pojo : all) {
            // Matches on part number and on exact setting type identity.
            if (StringUtils.equals(pojo.getPartNumber(), partNumber) && settingType == pojo.getSettingType()) {
                result.add(pojo);
            }
        }
        return result;
    }


    /**
     * 按钮选中状态：当前part按钮为蓝色矩形边框，其他为默认样式
     */
    private void highlightPartBtn(String currentPartNumber) {
        // Every part button gets either the highlight or the default style, so exactly the button
        // whose part equals currentPartNumber is marked.
        List<String> partNumbers = getPartNumbers();
        for (String partNumber : partNumbers) {
            String btnKey = PART_BTN_PREFIX + partNumber;
            if (partNumber.equals(currentPartNumber)) {
                Map<String, Object> highlightStyle = getHighlightBtnStyle();
                this.getView().updateControlMetadata(btnKey, highlightStyle);
            } else {
                Map<String, Object> defaultStyle = getDefaultBtnStyle();
                this.getView().updateControlMetadata(btnKey, defaultStyle);
            }
        }
    }

    /**
     * 获取选中状态的按钮样式
     */
    private Map<String, Object> getHighlightBtnStyle() {
        // Style map sent through updateControlMetadata; one color is used for the fc entry and for
        // all four border entries r, l, t and b under s.b.
        Map<String, Object> style = new HashMap<>(2);
        style.put("fc", "#0e5fd8");
        String bStyle = "1px_solid_#0e5fd8";

        Map<String, Object> border = new HashMap<>(4);
        border.put("r", bStyle);
        border.put("l", bStyle);
        border.put("t", bStyle);
        border.put("b", bStyle);
        Map<String, Object> s = new HashMap<>(2);
        s.put("b", border);
        style.put("s", s);
        return style;
    }

    /**
     * 获取默认状态的按钮样式
     */
    private Map<String, Object> getDefaultBtnStyle() {
        // Sets fc back to black and s.b to null, removing the border that the highlight style
        // added.
        Map<String, Object> style = new HashMap<>(2);
        style.put("fc", "black");

        Map<String, Object> s = new HashMap<>(2);
        s.put("b", null);

        style.put("s", s);
        return style;
    }

    /**
     * 获取当前part编号
     */
    private String getCurrentPart() {
        // Falls back to the first part and stores it, so later calls return the same part; stays
        // null when there are no parts.
        String currentPart = this.getPageCache().get("current_part");
        if (StringUtils.isNotEmpty(currentPart)) {
            return currentPart;
        }

        List<String> partNumbers = getPartNumbers();
        if (!partNumbers.isEmpty()) {
            currentPart = partNumbers.get(0);
            this.getPageCache().put("current_part", currentPart);
        }

        return currentPart;
    }

    /**
     * 获取当前设置类型
     */
    private MemberSettingTypeEnum getCurrentSettingType() {
        // Defaults to read-only when no type has been stored yet.
        String typeStr = this.getPageCache().get("current_setting_type");
        if (StringUtils.isNotEmpty(typeStr)) {
            return MemberSettingTypeEnum.getByNumber(typeStr);
        }
        return MemberSettingTypeEnum.READONLY;
    }

    /**
     * 获取所有part编号列表
     */
    private List<String> getPartNumbers() {
        // Returns an empty list when part_numbers is missing or unreadable, so callers can check
        // isEmpty without a null test.
        String partNumbersStr = this.getPageCache().get("part_numbers");
        if (StringUtils.isNotEmpty(partNumbersStr)) {
            List<String> list = SerializationUtils.fromJsonString(partNumbersStr, List.class);
            if (list != null) {
                return list;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 获取某个part的维度编号列表
     */
    private List<String> getDimNumbersByPart(String partNumber) {
        // The order of the inner map's keys is the dimension column order; an unknown part gives
        // no columns.
        Map<String, Map<String, List<MemberCondition>>> partMap = getPartDimMemMap();
        if (partMap.containsKey(partNumber)) {
            Map<String, List<MemberCondition>> dimMap = partMap.get(partNumber);
            if (dimMap != null) {
                return new ArrayList<>(dimMap.keySet());
            }
        }
        return new ArrayList<>();
    }

    /**
     * 获取维度列映射（维度编号 -> 列标识）
     */
    private Map<String, String> getDimColumnMap() {
        // Returns null until initDimColumns has stored a map; every caller checks for that.
        String dimColumnMapStr = this.getPageCache().get("dim_column_map");
        if (StringUtils.isNotEmpty(dimColumnMapStr)) {
            return SerializationUtils.fromJsonString(dimColumnMapStr, Map.class);
        }
        return null;
    }

    /**
     * 获取维度在列映射中的索引
     */
    private int getDimColumnIndex(String dimNumber) {
        // For example dim3 gives 3; an unmapped dimension or a malformed key gives -1.
        Map<String, String> dimColumnMap = getDimColumnMap();
        if (dimColumnMap != null && dimColumnMap.containsKey(dimNumber)) {
            String colKey = dimColumnMap.get(dimNumber);
            // colKey 格式为 "dim0", "dim1" 等
            if (colKey != null && colKey.startsWith("dim")) {
                try {
                    return Integer.parseInt(colKey.substring("dim".length()));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * 保存所有设置数据到PageCache（包括原始键兼容）
     */
    private void cacheAllSettings(List<TemplateRowColReadOnlySettingPojo> pojoList) {
        // The same Base64 string is written under both keys in this form's page cache, and the
        // field is pointed at the given list so both stay in step.
        String serialized = SerializationUtils.serializeToBase64(pojoList);
        this.getPageCache().put("member_setting_map", serialized);
        this.getPageCache().put("readonly_member_map", serialized);
        settingPojoList = pojoList;
    }

    /**
     * 获取所有设置数据列表
     */
    private List<TemplateRowColReadOnlySettingPojo> getSettingPojoList() {
        // The field is used first; after that the current key member_setting_map is read, without
        // the legacy fallback used by loadSettingPojoList.
        if (settingPojoList != null) {
            return settingPojoList;
        }

        String settingStr = this.getPageCache().get("member_setting_map");
        if (StringUtils.isEmpty(settingStr)) {
            settingPojoList = new ArrayList<>(16);
        } else {
            settingPojoList = SerializationUtils.deSerializeFromBase64(settingStr);
            if (settingPojoList == null) {
                settingPojoList = new ArrayList<>(16);
            }
        }
        return settingPojoList;
    }

    /**
     * 获取partDimMemMap
     */
    private Map<String, Map<String, List<MemberCondition>>> getPartDimMemMap() {
        // Resolved in order from the field, this form's page cache, then the Base64 custom
        // parameter, ending with an empty LinkedHashMap; only the parameter path writes the result
        // back to the page cache.
        if (partDimMemMap != null) {
            return partDimMemMap;
        }

        String cachedStr = this.getPageCache().get(PARAM_PART_DIM_MEM_MAP);
        if (StringUtils.isNotEmpty(cachedStr)) {
            partDimMemMap = SerializationUtils.deSerializeFromBase64(cachedStr);
        }

        if (partDimMemMap == null) {
            partDimMemMap = new LinkedHashMap<>();
            String partDimMemMapStr = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PART_DIM_MEM_MAP);
            if (StringUtils.isNotEmpty(partDimMemMapStr)) {
                partDimMemMap = SerializationUtils.deSerializeFromBase64(partDimMemMapStr);
            }
            if (partDimMemMap == null) {
                partDimMemMap = new LinkedHashMap<>();
            }
            this.getPageCache().put(PARAM_PART_DIM_MEM_MAP, SerializationUtils.serializeToBase64(partDimMemMap));
        }
        return partDimMemMap;
    }

    /**
     * 获取模板模型
     */
    private ITemplateModel getTemplateModel() {
        // Resolution order is this form's page cache, the parent's page cache, then the custom
        // parameter; with none of them an empty FixTemplateModel is used.
        if (templateModel != null) {
            return templateModel;
        }

        String templateStr = this.getPageCache().get(TEMPLATE_MODEL_KEY);
        if (StringUtils.isEmpty(templateStr)) {
            IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
            templateStr = parentPageCache.get(TEMPLATE_MODEL_KEY);
        }
        if (StringUtils.isEmpty(templateStr)) {
            // 兜底从页面参数获取
            templateStr = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL_KEY);
        }

        if (StringUtils.isEmpty(templateStr)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(templateStr);
        }

        // Only a found string is cached, so an empty model is rebuilt and looked up again on each
        // new resolution.
        if (StringUtils.isNotEmpty(templateStr)) {
            this.getPageCache().put(TEMPLATE_MODEL_KEY, templateStr);
        }
        return templateModel;
    }

    private Long getTemplateId() {
        // Template and model ids are taken from the resolved template model, which can be the
        // empty fallback model.
        return getTemplateModel().getTemplateIdLong();
    }

    private Long getModelId() {
        return getTemplateModel().getModelId();
    }

    /**
     * The area flag defaults to the row area when no parameter is given, and is cached as text.
     */
    private boolean isRow() {
        if (isRow != null) {
            return isRow;
        }

        String isRowStr = this.getPageCache().get(PARAM_IS_ROW);
        if (StringUtils.isNotEmpty(isRowStr)) {
            isRow = Boolean.parseBoolean(isRowStr);
            return isRow;
        }

        isRow = (Boolean) this.getView().getFormShowParameter().getCustomParam(PARAM_IS_ROW);
        if (isRow == null) {
            isRow = Boolean.TRUE;
        }
        this.getPageCache().put(PARAM_IS_ROW, String.valueOf(isRow));
        return isRow;
    }

    /**
     * 判断是否有指定字段
     */
    private boolean hasField(String fieldKey) {
        // Any failure while inspecting the entity type counts as the field being absent.
        try {
            return this.getModel().getDataEntityType() != null
                    && this.getModel().getDataEntityType().findProperty(fieldKey) != null;
        } catch (Exception ex) {
            return false;
        }
    }

}

/*
 * Edits the float partitions of one template area in a dialog: each grid row is a partition with
 * its range, row count, detail-or-total type, member choice per dimension, sort rules and
 * total-row titles. When the dialog opens, the area setting becomes a BatchMembEntity whose member
 * rows, sort lists and format lists stay index-aligned with the grid; it is kept base64-serialized
 * in the page cache and rewritten after each change. Row events, picker and dialog callbacks and
 * property changes update the grid and the entity together, using the cached currentIndexRow as
 * their target. Confirm validates, writes the entity back into the area setting and its sheet, and
 * returns the result to the parent.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.ExcludeItemParam;
import kd.epm.eb.common.entity.memberF7.ExcludeParam;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.service.FixReportFloatRowSeqService;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.BatchMembEntity;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * Implements both grid listener interfaces so that the entry grid's cell clicks and row clicks
 * reach this plugin. Both record the clicked row in the page cache, and later callbacks read that
 * entry as their target row. The unchecked-cast suppression covers the many casts of deserialized
 * page-cache and callback data back to generic lists, sets and maps.
 */
@SuppressWarnings("unchecked")
public class BgFloatSettingPlugin extends AbstractFormPlugin implements CellClickListener, RowClickEventListener {

    /**
     * Custom-parameter key for the serialized BgTemplate base info. getTemplateModel applies it to
     * the template model it loads, and openRowSeq forwards it unchanged to the sequence dialog.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    /**
     * Key of the serialized template model. It is looked up first in the parent view's page cache
     * and then in this form's show parameter.
     */
    private static final String TEMPLATE_MODEL = "TemplateModel";
    /**
     * Page-cache key of the serialized area setting. afterCreateNewData writes it to this form's
     * own cache, while getAreaSetting reads it from the parent view's cache.
     */
    private static final String AREASETTING = "areaSetting";
    /**
     * Key of the entry grid. Each of its rows is one float partition, and grid row i pairs with
     * member row i of the BatchMembEntity.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Number of sheet rows the partition spans. propertyChanged keeps it consistent with the float
     * range in both directions.
     */
    private static final String FLOATSIZE = "floatsize";
    /**
     * Float range in spreadsheet notation such as "B5:D7". sync and propertyChanged act on it only
     * when it holds exactly one colon.
     */
    private static final String FLOATRANGE = "floatrange";
    /**
     * Partition type stored as a string: "0" is a detail partition and "1" a total partition. sync
     * turns anything other than "0" into type 1.
     */
    private static final String RANGETYPE = "rangetype";
    /**
     * Flag that is editable only on total partitions. loadEntry and afterAddRow force it to false
     * and disable it on detail rows.
     */
    private static final String FILTERTOPITEMS = "filtertopitems";
    /**
     * Column showing the readable sort description of a total row. Clicking it opens the sort
     * dialog for the row held in currentIndexRow.
     */
    private static final String TOTALROWSORTRULE = "totalrowsortrule";
    /**
     * Close-callback action ids that closedCallBack dispatches on. The float-row-sort and
     * total-row-set handlers also require the returned map's "callbackKey" to equal the same
     * string, so these two values must match what their dialogs put there.
     */
    private static final String TOTALROWSORTTULE_CALLBACK = "totalrowsortrule_callback";
    private static final String TOTALROWFORMAT_CALLBACK = "totalrowformat_callback";
    private static final String TOTALROWSEQ_CALLBACK = "totalrowseq_callback";
    private static final String FLOATROWSORT_CALLBACK = "floatRowSort";
    private static final String TOTALROWSET_CALLBACK = "totalRowSet";
    /**
     * Loaded lazily by getTemplateModel and reused afterwards. openRowSeq reads this field
     * directly, after getTemplateModel has filled it.
     */
    private ITemplateModel templateModel;
    /**
     * Area setting loaded lazily by getAreaSetting. On confirm, sync mutates this same object
     * (float infos, row sequence, sheet cells) before it is returned to the parent.
     */
    private IMultiAreaSetting area_Setting;

    /**
     * Query result of getRankDim, kept so that the dimension lookup runs at most once per plugin
     * instance.
     */
    private DynamicObjectCollection rowColDimObjs = null;
    /**
     * In-memory copy of the BatchMembEntity deserialized from the page cache. Changes to it reach
     * later reads only after cacheBatMembEntityModel rewrites the cache entry.
     */
    private BatchMembEntity entityModel = null;

    /**
     * Maps a dimension number to the key of the text column that shows its members, for example
     * the first dimension to "dim0". getFieldKeys fills it from the page cache.
     */
    private Map<String, String> fieldKeys = null;
    /**
     * Custom properties per member number, gathered by getMembersProperties. Entries accumulate so
     * that each member number is queried at most once; the dimension is not part of the key.
     */
    private Map<String, List<PropertyObj>> memberProperties = new LinkedHashMap<>(16);

    /**
     * 菜单的itemKey
     */
    private static final String ITEM_KEY = "itemKey";
    /**
     * 增加明细行行分区
     */
    private static final String ADDFLOATPARTITION = "addfloatpartition";
    /**
     * 设置序列号
     */
    private static final String SEQ_SETTING = "seqsetting";
    /**
     * 设置汇总行排序
     */
    private static final String TOTALROWSORT = "totalrowsort";
    /**
     * 设置汇总行标题
     */
    private static final String TOTALROWTITLE = "totalrowtitle";
    /**
     * 格式化
     */
    private static final String ROWFORMAT = "rowformat";

    /**
     * Upper bound that validate applies to a total partition's product of member counts over its
     * sort dimensions. A count equal to the bound is still allowed.
     */
    private static final Integer ALLOW_MAX_COUNT = 1000;

    private static final Log log = LogFactory.getLog(BgFloatSettingPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbaraprowpartion");
        this.addClickListeners("btn_confirm","btn_cancel");

        // The grid's cell and row click listeners are what record currentIndexRow. click relies on
        // that entry because its own event names only the control, not the row.
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRYENTITY);
        entryGrid.addCellClickListener(this);
        entryGrid.addRowClickListener(this);

        // Registers clicks on the dimension text columns dim0 to dim39, together with the
        // sort-rule and format columns. click then opens the matching picker or dialog for the row
        // stored as currentIndexRow. initRCMembEntry assigns the dimN keys by dimension position,
        // so the registered keys cover positions 0 to 39.
        this.addClickListeners(new String[] { "dim0", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6", "dim7", "dim8", "dim9",
                "dim10", "dim11", "dim12", "dim13", "dim14", "dim15", "dim16", "dim17",
                "dim18", "dim19", "dim20", "dim21", "dim22", "dim23", "dim24", "dim25",
                "dim26", "dim27", "dim28", "dim29","dim30","dim31","dim32","dim33",
                "dim34","dim35","dim36","dim37","dim38","dim39",
                TOTALROWSORTRULE, ROWFORMAT});
    }

    /**
     * Runs once when the dialog opens, with the area passed as custom parameter "area".
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        // The model id must be cached before anything else. getModelId reads it from the page
        // cache and returns 0 until it is there, and the dimension query, the cache lookups and
        // member resolution all use it.
        this.getPageCache().put("modelId", String.valueOf(this.getTemplateModel().getModelId()));

        // Order matters here: initRCMembEntry must cache the empty entity and the field keys
        // before loadEntry reads both back. Without an area parameter neither is cached, the grid
        // stays empty, and a later getBatMembEntityModel call throws.
        if (StringUtils.isNotEmpty(area)) {
            initRCMembEntry();//生成批量成员设置实体模型,其在不同界面间传递
            IMultiAreaSetting areaSetting = getTemplateModel().getAreaRangeByArea(area);
            // Keeps a serialized copy of the area setting in this form's own page cache.
            getPageCache().put(AREASETTING, SerializationUtils.serializeToBase64(areaSetting));

            List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
            loadEntry(floatInfos);
            // 序列号标题
            FixReportFloatRowSeqService.loadSeqMultiText(areaSetting, this.getView());
        }
    }

    /**
     * Fills the grid from the area's float infos, one row per info in list order. At the same
     * time, sync appends the matching member rows, sort lists and format lists to the cached
     * entity. A null or empty list leaves both the grid and the entity untouched.
     */
    private void loadEntry(List<FloatInfo> floatInfos) {
        if (floatInfos == null || floatInfos.isEmpty()) {
            return;
        }
        IDataModel dataModel = getModel();
        // All rows are created in one batch first, so every setValue below addresses an existing
        // index.
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, floatInfos.size());
        int fs = 0;
        // sync appends exactly one member row per float info, in the same order, so
        // memberRows.get(i) belongs to grid row i below.
        BatchMembEntity batchMembEntity = sync(getAreaSetting(), getBatMembEntityModel());
        String areaRange = getAreaSetting().getAreaRange();
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        // initRCMembEntry cached the field keys earlier. Holding them in the field lets
        // getFieldKeys skip the JSON parse on later calls.
        this.fieldKeys = this.getFieldKeys();

        // Existing total-title texts for this area. When the service returns null, they are
        // rebuilt from the format infos below.
        Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMultiText = FixReportTotalTitleService.getTitleMultiText(areaRange, this.getView());

        Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap = new HashMap<>(16);
        // 明细行的样式叠加不需要初始化
        for (int i = 0; i < floatInfos.size(); i++) {
            FloatInfo floatInfo = floatInfos.get(i);
            // The row count includes both ends: offsets 2 through 4 give a float size of 3.
            fs =  floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1;
            RowColDimMember[] members = memberRows.get(i);
            dataModel.setValue(FLOATSIZE, fs, i);
            String floatRange = FixTemplateProcessHelper.getFloatRange(getAreaSetting(), floatInfo);
            dataModel.setValue(FLOATRANGE, floatRange, i);
            dataModel.setValue(RANGETYPE, floatInfo.getRangeType(), i);
            // Only total partitions (type 1) may filter top items or carry sort and title
            // settings. Other types get the flag forced to false and those three cells disabled.
            // Total rows get the cells re-enabled explicitly, because enablement is set per row.
            if (floatInfo.getRangeType() != 1) {
                dataModel.setValue(FILTERTOPITEMS, false, i);
                this.getView().setEnable(false, i, FILTERTOPITEMS, TOTALROWSORTRULE, ROWFORMAT);
            } else {
                dataModel.setValue(FILTERTOPITEMS, floatInfo.isFilterTopItems(), i);
                this.getView().setEnable(true, i, FILTERTOPITEMS, TOTALROWSORTRULE, ROWFORMAT);
                dataModel.setValue(TOTALROWSORTRULE, getSortInfoName(floatInfo.getTotalRowSortInfos()), i);

                if (floatInfo.getTotalRowFormatInfos() != null && floatInfo.getTotalRowFormatInfos().size() > 0) {
                    String title = ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin", new Object[0]);
                    dataModel.setValue(ROWFORMAT, title, i);
                    // Without stored title texts, a pair of texts is derived for each format info
                    // whose suffix is non-empty: its suffix and its prefix, both in the current
                    // language. Each is tagged with the dimension number and the partition's row
                    // and column offsets, and collected under the area range in a set, so
                    // duplicates collapse.
                    if (titleMultiText == null) {
                        Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = titleMap.computeIfAbsent(areaRange, k -> new HashSet<>());
                        for (FixReportTotalTitleFormatDto totalRowFormatInfo : floatInfo.getTotalRowFormatInfos()) {
                            if (StringUtils.isNotEmpty(totalRowFormatInfo.getSuffix())) {
                                fixReportTotalTitleMuliTextDtos.add(new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.suffix.getCode(), totalRowFormatInfo.getSuffix(), Lang.get().toString(), totalRowFormatInfo.getDimNumber(), floatInfo.getRow_offset(), floatInfo.getCol_offset()));
                                fixReportTotalTitleMuliTextDtos.add(new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.prefix.getCode(), totalRowFormatInfo.getPrefix(), Lang.get().toString(), totalRowFormatInfo.getDimNumber(), floatInfo.getRow_offset(), floatInfo.getCol_offset()));
                            }
                        }
                    }
                }
            }

            // Writes a member description into the column of each dimension that has a member.
            // needTip is false, so opening the dialog never raises empty-range notifications.
            for (int j = 0; j < members.length; j++) {
                if (members[j] != null) {
                    dataModel.setValue(fieldKeys.get(dimensions.get(j).getNumber()), getMembShowInfo(members[j], null, i, dimensions.get(j).getNumber(), false), i);
                }
            }
        }
        // The rebuilt map is used only when the service returned nothing. Nothing is cached when
        // both maps are empty.
        if (titleMultiText == null && !titleMap.isEmpty()) {
            titleMultiText = titleMap;
        }

        if (titleMultiText != null && !titleMultiText.isEmpty()) {
            this.getPageCache().put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(titleMultiText));
        }
    }

    /**
     * Converts each float info's partition into a row of RowColDimMember slots ordered like the
     * entity's dimensions, and completes member ids and names from the model cache. It appends
     * that row together with its sort list and format list, then re-caches the entity. Returns
     * null without changes when the area, the entity or its dimension list is missing.
     */
    private BatchMembEntity sync(IMultiAreaSetting areaSetting, BatchMembEntity batchMembEntity) {
        if (areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()) {
            return null;
        }
        // Position of each dimension number in the entity. Partition entries are placed by
        // dimension through this map, not in the partition's own order.
        Map<String, Integer> dimIndex = new HashMap<>(16);
        for (int i = 0; i < batchMembEntity.getDimensions().size(); i++) {
            dimIndex.put(batchMembEntity.getDimensions().get(i).getNumber(), i);
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
        Member cacheMem = null;

        Map<String, Map<String, String>> varNumberNameMap = null;
        // Variable lookup for the model, passed to member completion so that variable members
        // resolve as well as plain members.
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", this.getTemplateModel().getModelId());

        for (int i = 0; i < floatInfos.size(); i++) {
            FloatInfo floatInfo = floatInfos.get(i);

            List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();


            RowColDimMember[] rowColDimMemberRow = new RowColDimMember[batchMembEntity.getDimensions().size()];

            for (int j = 0; j < rowColDimensionEntries.size(); j++) {
                IRowColDimensionEntry rowColDimensionEntry = rowColDimensionEntries.get(j);
                IDimension dimension = rowColDimensionEntry.getDimension();
                RowColDimMember member = new RowColDimMember();
                member.setFloat(rowColDimensionEntry.isFloat());
                member.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());
                // The dimension view is chosen by dimension number and the area's start cell, so
                // the same dimension can resolve against different views in different areas.
                Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(), dimension.getNumber(),areaSetting.getAreaRangeStart());
                member.setMembers(accomplishMemberInfo(modelCacheHelper, dimension.getNumber(), rowColDimensionEntry.getMembers(), varNumberNameMap, viewId));
                // The default parent is rebuilt from the cache only for quick-add entries that
                // still name a parent number.
                if (member.isQuickAddNew() && rowColDimensionEntry.getDefaultParentNum() != null && modelCacheHelper != null) { // 有可能置空了
                    cacheMem = modelCacheHelper.getMember(dimension.getNumber(), viewId, rowColDimensionEntry.getDefaultParentNum());
                    DefaultDimMember defaultDimMember = new DefaultDimMember(cacheMem.getId(), cacheMem.getName(), cacheMem.getNumber(), 10);
                    member.setDefaultParent(defaultDimMember);
                }

                // Slots for dimensions that the partition does not mention stay null, and validate
                // later reports such rows as incomplete.
                rowColDimMemberRow[dimIndex.get(rowColDimensionEntry.getDimension().getNumber())] = member;

            }

            batchMembEntity.getMemberRows().add(rowColDimMemberRow);
            List<FixReportSortDiminfoDto> sortInfos;
            // Type 0 partitions contribute their detail sort rules and all other types their total
            // sort rules. Both go into the same sort list slot.
            if (floatInfo.getRangeType() == 0) {
                sortInfos = floatInfo.getDetailRowSortInfos();
            }else {
                sortInfos = floatInfo.getTotalRowSortInfos();
            }
            // Empty lists stand in for missing rules. This way the sort list and the format list
            // grow by exactly one entry per member row and stay aligned with the grid indices.
            if (CollectionUtils.isEmpty(sortInfos)) {
                batchMembEntity.getSortInfoList().add(Collections.emptyList());
            }else {
                batchMembEntity.getSortInfoList().add(sortInfos);
            }
            List<FixReportTotalTitleFormatDto> totalRowFormatInfos = floatInfo.getTotalRowFormatInfos();
            if (CollectionUtils.isEmpty(totalRowFormatInfos)) {
                batchMembEntity.getTotalRowFormatList().add(Collections.emptyList());
            }else {
                batchMembEntity.getTotalRowFormatList().add(floatInfo.getTotalRowFormatInfos());

            }
        }

        cacheBatMembEntityModel(batchMembEntity);

        return batchMembEntity;

    }

    /**
     * Walks the dimensions in order, adding each one's property count to a running total. It
     * returns the dimension index plus that total at the first dimension where the sum reaches
     * posEnd, or at the last dimension otherwise. Example: with dimensions A, B, C, where A has
     * two properties, and posEnd 3, index 0 gives 2 and index 1 gives 1+2=3, which stops and
     * returns 3. An empty dimension list returns 0.
     */
    private int getfloatPosEnd(List<String> dimNums, Map<String, List<PropertyObj>> propertyMap, int posEnd){

        int floatPosEnd = 0;
        int propertyCount = 0;

        for(int  i = 0; i < dimNums.size(); i++){
            String dimNum = dimNums.get(i);
            if(propertyMap.get(dimNum) != null){
                propertyCount += propertyMap.get(dimNum).size();
            }
            floatPosEnd = i + propertyCount;
            if(floatPosEnd >= posEnd){
                break;
            }
        }

        return floatPosEnd;
    }




    /**
     * Writes the edited entity back into the area setting on confirm. It builds one FloatInfo per
     * member row from the grid row at the same index, and stamps member numbers or float markers
     * into the area sheet for every row of each partition. It collects property cells into the
     * caller's list and replaces the area's float infos. The float direction becomes 0 when at
     * least one partition was built and -1 otherwise, after which the float cell marks are
     * redrawn.
     */
    private IMultiAreaSetting sync(BatchMembEntity batchMembEntity, IMultiAreaSetting areaSetting, List<ECell> propertyCells) {//同步批量成员设置信息到区域信息中

        // A missing area or entity, or an entity without dimensions, returns the area unchanged,
        // so confirm still has something to return to the parent.
        if (areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()) {
            return areaSetting;
        }

        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();

        // The row sequence chosen in the sequence dialog is applied first, so it takes effect even
        // when the float direction check below returns early.
        String rowseqinfo = getPageCache().get("rowseqinfo");
        if (StringUtils.isNotEmpty(rowseqinfo)) {
            FixReportRowSeqDto fixReportRowSeqDto = (FixReportRowSeqDto)ObjectSerialUtil.deSerializedBytes(rowseqinfo);
            areaSetting.setRowSeq(fixReportRowSeqDto);
        }

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        // The start position is held as "x:y". Only its y part is used, as the base for the
        // relative row offsets.
        int startpos_y = Integer.parseInt(areaSetting.getStartPosition().split(":")[1]);
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<FloatInfo> floatInfos = new ArrayList<>(16);
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<String> dimNums = dimensions.stream().map(dimension1 -> dimension1.getNumber()).collect(Collectors.toList());
        ISheet sheet = areaSetting.getAreaSheet();
        // Column-direction floats (value 1) are not rebuilt here, and the area keeps its existing
        // float infos.
        if(areaSetting.getFloatOnWhere() == 1)
            return areaSetting;
        for (int i = 0; i < memberRows.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(i);
            List<FixReportSortDiminfoDto> sortInfos = batchMembEntity.getSortInfoList().get(i);
            List<FixReportTotalTitleFormatDto> formatInfos = batchMembEntity.getTotalRowFormatList().get(i);
            String[] floatRangeSplit = dynamicObject.getString(FLOATRANGE).split(":");
            // A range that does not split into exactly two cells produces no FloatInfo, so that
            // grid row is dropped from the result.
            if(floatRangeSplit.length == 2) {
                FloatInfo floatInfo = new FloatInfo();
                String floatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[0]);
                String floatPosEnd = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[1]);
                if(floatPosStart != null && floatPosEnd != null){
                    // Offsets are relative to the area start: with a start y of 3 and float cells
                    // at y 5 and 7, the partition gets row offsets 2 and 4.
                    int float_start_y = Integer.parseInt(floatPosStart.split(":")[1]);
                    int float_end_y = Integer.parseInt(floatPosEnd.split(":")[1]);
                    floatInfo.setRow_offset(float_start_y - startpos_y);
                    floatInfo.setRowEnd_offset(float_end_y - startpos_y);
                    floatInfo.setCol_offset(0);
                    // The last column offset counts the row dimensions minus one, plus their
                    // property columns: three row dimensions with two properties give 4.
                    int rowCount = areaSetting.getRowdims().size() - 1
                            + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());

                    floatInfo.setColEnd_offset(rowCount);

                    RowColPartition partition = new RowColPartition();
                    RowColDimMember[] rowMembs = memberRows.get(i);
                    RowColDimMember memb = null;
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                    String rangeType = "0";
                    // The type is read from the grid only when the grid has at least as many rows
                    // as the entity. Otherwise it defaults to detail.
                    if (entryentity.size() >= memberRows.size()) {
                        rangeType = dynamicObject.getString(RANGETYPE);
                    }
                    floatInfo.setRangeType("0".equals(rangeType)  ? 0 : 1);
                    floatInfo.setFilterTopItems(dynamicObject.getBoolean(FILTERTOPITEMS));
                    // Only the list that matches the type is kept and the other is set to null,
                    // mirroring how loadEntry picked the list.
                    if (floatInfo.getRangeType() == 0) {
                        floatInfo.setDetailRowSortInfos(sortInfos);
                        floatInfo.setTotalRowSortInfos(null);
                    }else{
                        floatInfo.setTotalRowSortInfos(sortInfos);
                        floatInfo.setDetailRowSortInfos(null);
                    }
                    floatInfo.setTotalRowFormatInfos(formatInfos);
                    for (int j = 0; j < rowMembs.length; j++) {
                        IDimension dimension = dimensions.get(j);
                        IRowColDimensionEntry dimensionEntry = new DefaultRowColDimensionEntry();
                        dimensionEntry.setDimension(dimension);
                        partition.addOneRowColDimensionEntry(dimensionEntry);
                        memb = rowMembs[j]; // 可能为空
                        Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                        // Resolves the sheet column of this dimension from the row headers. It
                        // also fills curDimPropIndexes with the columns of the dimension's
                        // properties, which setPropertyCells uses.
                        int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimension.getNumber(), curDimPropIndexes);
                        // A null slot means no members were chosen for this dimension. Confirm is
                        // aborted with a business error instead of writing an incomplete
                        // partition.
                        if (memb == null) {
                            throw new KDBizException(ResManager.loadKDString("固定成员不允许为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                        }

                        boolean isFloatMember = memb.isFloat();
                        IDimensionMember fixmemb = null;
                        if (isFloatMember) { // 是浮动成员 设置其单元单元格
                            dimensionEntry.setFloat(true);
                            dimensionEntry.setQuickAddNew(memb.isQuickAddNew());

                        }else if (memb.getMembers() != null && !memb.getMembers().isEmpty()) {
                            // A fixed slot is written to the sheet with its first member only.
                            fixmemb = memb.getMembers().get(0);
                        }

                        // Every sheet row of the partition, including both end offsets, gets the
                        // same treatment.
                        for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                            ECell cell = sheet.getECell(r, curDimIndex);
                            List<ECell> curPropertyCells = new ArrayList<>(16);
                            if (isFloatMember) { // 是浮动成员 设置其单元单元格
                                cell.setValue(null); // 避免其错误结果
                                cell.setFloatCell(true);
                                cell.clearAllUserObject();
                                // Float cells carry no member, so their property cells are only
                                // tagged with the dimension and property numbers and left without
                                // a value.
                                curPropertyCells = setPropertyCells(dimension.getNumber(), "", r, 0, true, propertyMap, curDimPropIndexes, sheet);
                            }else {
                                if (fixmemb == null) {
                                    throw new KDBizException(ResManager.loadKDString("固定成员不允许为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                                }
                                // The dimnumber, name and number user objects written here are
                                // what hasEntityMemberInAreaSheet later looks for.
                                cell.setValue(fixmemb.getNumber());
                                cell.setUserObject("dimnumber", dimension.getNumber());
                                cell.setUserObject("name", fixmemb.getName());
                                cell.setUserObject("number", fixmemb.getNumber());
                                String memNum = fixmemb == null ? "" : fixmemb.getNumber();
                                curPropertyCells = setPropertyCells(dimension.getNumber(), memNum, r, 0, true, propertyMap, curDimPropIndexes, sheet);

                            }

                            propertyCells.addAll(curPropertyCells);
                        }


                        // The partition entry keeps the full member list, even though only the
                        // first member went into the sheet.
                        dimensionEntry.setMembers(memb.getMembers());
                        if (dimensionEntry.isQuickAddNew() && memb.getDefaultParent() != null) {
                            dimensionEntry.setDefaultParentNum(memb.getDefaultParent().getNumber());
                        }
                    }
                    floatInfo.setPartition(partition);
                }
                floatInfos.add(floatInfo);
            }
        }

        // Float direction 0 marks row floats. A direction of -1 with a null list marks an area
        // without float partitions.
        if (floatInfos.size() > 0) {
            areaSetting.setFloatOnWhere(0);
            areaSetting.setFloatInfos(floatInfos);
        }else{
            areaSetting.setFloatOnWhere(-1);
            areaSetting.setFloatInfos(null);
        }

        // Clears all float marks and re-marks them from the new float infos, because partitions
        // may have moved or shrunk.
        updateSheetAfterFloatInfoChanged(areaSetting);


        return areaSetting;
    }

    // 浮动行属性 row + existsRow
    private List<ECell> setPropertyCells(String dimNum, String curMemNum, int startRow, int startCol, Boolean isRow,
                                         Map<String, List<PropertyObj>> propertyMap, Map<String, Integer> propPosMap, ISheet sheet) {
        // For each property of the dimension that has a known column, clears the property cell in
        // the given row (or in the given column when isRow is false). It fills in the first
        // property value name of the current member when the member has that property, tags the
        // cell through TemplateHelper, and returns the touched cells. Returns an empty list when
        // the dimension has no properties or no property positions are known.
        List<ECell> result = new ArrayList<>(6);
        if (propertyMap.get(dimNum) == null || propPosMap == null || propPosMap.isEmpty()) {
            return result;
        }
        // 当前维度的属性
        List<String> propertyNums = propertyMap.get(dimNum).stream().map(parm -> parm.getNumber()).collect(Collectors.toList());
        // 当前选中成员的属性
        Map<String, List<PropertyObj>> memPropertyMap = new HashMap<>(8);
        Map<String, PropertyObj> curMap = new HashMap<>(8);
        // An empty member number, as used for float slots, skips the property lookup, so every
        // cell is only tagged. getMembersProperties returns a list for every requested number, so
        // the get below does not yield null.
        if (!StringUtils.isEmpty(curMemNum)) {
            memPropertyMap = getMembersProperties(Collections.singletonList(curMemNum), dimNum);
            curMap = memPropertyMap.get(curMemNum).stream().collect(Collectors.toMap(key -> key.getNumber(), value -> value));
        }

        int pos = 0;

        for (String propertyNum : propertyNums) {
            String typeNum = propertyNum;
            String typeName = "";
            String curPropertyNum = "";

            // Properties that have no column in this area are skipped.
            Integer index = propPosMap.get(propertyNum);
            if (index == null) {
                continue;
            }
            ECell propertyCell;

            if (isRow) {// 行上
                propertyCell = sheet.getECell(startRow, index);
            }else {
                propertyCell = sheet.getECell(index, startCol);
            }

            propertyCell.setValue(null);
            // 当前成员含有先选中属性
            PropertyObj curPropertyObj = curMap.get(propertyNum);
            if (curPropertyObj != null) {
                if (curPropertyObj.getPropertyValueEntries() != null && curPropertyObj.getPropertyValueEntries().size() > 0) {
                    propertyCell.setValue(((PropertyMemObj) curPropertyObj.getPropertyValueEntries().get(0)).getName());
                }

                // When the member has the property, its number and name replace the defaults.
                // Otherwise the property number is used as the type and the name stays empty.
                typeNum = curPropertyObj.getNumber();
                typeName = curPropertyObj.getName();
            }

            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, curMemNum, typeNum, typeName, curPropertyNum);

            result.add(propertyCell);
            pos++;
        }
        return result;
    }

    /**
     * 浮动信息变化后，重新标记区域表格中的浮动单元格
     */
    private void updateSheetAfterFloatInfoChanged(IMultiAreaSetting areaSetting){

        if (areaSetting == null) {
            return;
        }
        // Every cell loses its float mark first, so cells of removed or shrunk partitions do not
        // stay marked.
        ISheet sheet = areaSetting.getAreaSheet();
        sheet.iteratorECells(e -> {e.setFloatCell(false);});

        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<String> rowDimNumers = areaSetting.getRowdims();

        Map<String, Integer> rowDimIndex = new HashMap<>(16);
        // Column positions come from the row headers, keyed by dimension number.
        rowDimIndex = TemplateHelper.getDimPosMap(areaSetting.getRowHeaders());

        List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
        // Column-direction areas (value 1) get no row marks. For row floats, each float
        // dimension's column is marked across the partition's rows, both ends included, and its
        // user objects are cleared because a float cell holds no fixed member.
        if (areaSetting.getFloatOnWhere() != 1 && floatInfos != null) {
            for (FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                if (rowColDimensionEntries != null) {
                    for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                        if (rowColDimensionEntry.isFloat()) {
                            int c = rowDimIndex.get(rowColDimensionEntry.getDimension().getNumber());
                            if (rowColDimensionEntry.isFloat()) {
                                for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                                    ECell cell = sheet.getECell(r, c);
                                    cell.setFloatCell(true);
                                    cell.clearAllUserObject();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills in missing ids and names on the given members in place and returns the same list.
     * Plain members and custom variables are matched by number against the model cache through the
     * variable-aware lookup. Property members are matched by long number, in the form
     * "propertyNumber!valueNumber", against the dimension's property values. Members that already
     * have both id and name are left as they are, and when no member lacks either, the list is
     * returned at once.
     */
    private List<IDimensionMember> accomplishMemberInfo(IModelCacheHelper modelCacheHelper, String dimension, List<IDimensionMember> dimensionMembers, Map<String, Map<String, String>> varNumberNameMap, Long viewId) {
        if (dimensionMembers == null || dimensionMembers.isEmpty()) {
            return dimensionMembers;
        }
        boolean needAccomplish = dimensionMembers.stream().filter(e -> null == e.getId() || null == e.getName()).findAny().isPresent();
        if (!needAccomplish) {
            return dimensionMembers;
        }
        // The caller may pass a null cache helper, in which case it is fetched for the current
        // model.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        List<String> numbers = new ArrayList<>(16);
        dimensionMembers.forEach(e -> numbers.add(e.getNumber()));
        List<Member> members = TemplateVarUtil.getMemberVar(modelCacheHelper, numbers, dimension, varNumberNameMap, viewId);

        // Property members are picked out before the loop below assigns the Member type to untyped
        // entries. So only members already typed as Property are completed from property values.
        List<IDimensionMember> dimensionProperties = dimensionMembers.stream().filter(member1 -> RangeF7PropertyCataEnum.Property.getIndex().equals(((DefaultDimMember) member1).getType())).collect(Collectors.toList());
        if (members != null) {
            Map<String, Member> numberMemVars = new HashMap<>(16);
            members.stream().forEach(m -> {
                Member member1 = numberMemVars.put(m.getNumber(), m);
            });

            for (Iterator it = dimensionMembers.iterator(); it.hasNext();) {
                DefaultDimMember member = (DefaultDimMember) it.next();
                // Untyped members are treated as plain members from here on.
                if(StringUtils.isEmpty(member.getType())){
                    member.setType(RangeF7PropertyCataEnum.Member.getIndex());
                }
                // Skips members that are already complete and numbers that the lookup did not
                // return.
                if ((null != member.getId() && null != member.getName()) || null == numberMemVars.get(member.getNumber())) {
                    continue;
                }
                // 成员和自定义变量从缓存成员补全id和名称
                if (RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType()) || RangeF7PropertyCataEnum.Var.getIndex().equals(member.getType())) {
                    member.setId(numberMemVars.get(member.getNumber()).getId());
                    member.setName(numberMemVars.get(member.getNumber()).getName());
                }
            }
        }

        if(dimensionProperties != null && dimensionProperties.size() > 0){
            Dimension dim = ModelCacheContext.getOrCreate(getModelId()).getDimension(dimension);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            Map<Long, CustomPropertyValue> propertyValues = memberPropCache.getPropertyValues(dimension);
            if (CollectionUtils.isNotEmpty(propertyValues)) {
                Map<String, CustomPropertyValue> propertyMems = new HashMap<>(propertyValues.size());
                // Only property values of this dimension enter the map. The key joins the property
                // number and the value number with "!", the same shape that closedCallBack writes
                // into long numbers.
                propertyValues.values().stream().filter(e -> e.getProp().getDimId().equals(dim.getId())).forEach(x -> {
                    CustomPropertyValue value = propertyMems.put(x.getProp().getNumber() + "!" + x.getNumber(), x);
                });

                for (Iterator it = dimensionProperties.iterator(); it.hasNext();) {
                    DefaultDimMember member = (DefaultDimMember) it.next();
                    if ((null != member.getId() && null != member.getName()) || (!propertyMems.containsKey(member.getLongNumber()))) {
                        continue;
                    }
                    if(RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                        member.setId(propertyMems.get(member.getLongNumber()).getId());
                        member.setName(propertyMems.get(member.getLongNumber()).getName());
                    }
                }
            }
        }
        return dimensionMembers;
    }

    /**
     * Returns the cached entity, deserializing it once from the "entitymodel" page-cache entry.
     * Throws when the entry is missing, which happens when the dialog was opened without an area.
     */
    private BatchMembEntity getBatMembEntityModel() {
        if (this.entityModel == null) {
            String cacheStr = this.getPageCache().get("entitymodel");
            if (cacheStr == null) {
                throw new KDBizException("get batch members entity model failed");
            }
            this.entityModel = (BatchMembEntity) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return this.entityModel;
    }


    /**
     * Keeps the entity aligned with the grid by appending an empty member row, and marks that the
     * parent must repaint. The toolbar item key remembered by beforeItemClick decides the new
     * row's type: "addfloatpartition" makes a detail row with filtering disabled, and any other
     * item key makes a total row.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        membsModel.addRow();
        cacheBatMembEntityModel(membsModel);
        getPageCache().put("needRepaint", "true");

        String itemKey = this.getPageCache().get(ITEM_KEY);
        boolean isDetail = ADDFLOATPARTITION.equals(itemKey);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Without a remembered item key, the new row's type and range are left as they are.
        if (rowDataEntities.length > 0 && StringUtils.isNotEmpty(itemKey)){

            RowDataEntity rowDataEntity = rowDataEntities[0];
            getModel().setValue(RANGETYPE, isDetail ? "0" : "1", rowDataEntity.getRowIndex());
            this.getView().setEnable(!isDetail, rowDataEntity.getRowIndex(), TOTALROWSORTRULE, ROWFORMAT);

            if (isDetail) {
                getModel().setValue(FILTERTOPITEMS, false, rowDataEntity.getRowIndex());
                this.getView().setEnable(false, rowDataEntity.getRowIndex(), FILTERTOPITEMS);
            }

            if (rowDataEntity.getRowIndex() > 0) {
                // Proposes a one-row range directly below the previous row's range, keeping its
                // columns: a previous "B5:D7" gives "B8:D8". Nothing is proposed when that range
                // lacks column letters or an end row number.
                Object value = getModel().getValue(FLOATRANGE, rowDataEntity.getRowIndex() - 1);
                String rangeType = (String) getModel().getValue(RANGETYPE, rowDataEntity.getRowIndex() - 1);
                if (value != null){
                    String rangeStr = (String) value;
                    String[] split = rangeStr.split(":");
                    if (split.length > 1){
                        String startChar = split[0].replaceAll("[^a-zA-Z]", "");
                        String endChar = split[1].replaceAll("[^a-zA-Z]", "");
                        String endNumber = split[1].replaceAll("[^0-9]", "");
                        if (StringUtils.isNotEmpty(startChar) && StringUtils.isNotEmpty(endChar) && StringUtils.isNotEmpty(endNumber)){
                            int endIndex = Integer.parseInt(endNumber);
                            StringBuilder sb = new StringBuilder(startChar);
                            sb.append(endIndex + 1).append(":")
                                    .append(endChar).append(endIndex + 1);
                            getModel().setValue(FLOATRANGE, sb.toString(), rowDataEntity.getRowIndex());

                        }
                    }
                }
            }
        }
        // The key is cleared so that a row added later without a toolbar click does not reuse the
        // old choice.
        this.getPageCache().remove(ITEM_KEY);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Title texts of the rows being deleted are removed here, while those rows still exist in
        // the model.
        int[] rowIndexs = e.getRowIndexs();

        //删除格式设置
        FixReportTotalTitleService.beforeDeleteEntity(this.getPageCache(), rowIndexs, this.getModel(), this.getAreaSetting());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        // Removes the same indexes from the entity's parallel lists, so later rows keep pairing
        // with their own member rows.
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        membsModel.delRows(e.getRowIndexs());
        cacheBatMembEntityModel(membsModel);

        // Tells the parent view which page is active and clears its selected row, because the row
        // it may have referred to is gone.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("pageid",this.getView().getPageId());
        pageCache.put("row",null);

        getPageCache().put("needRepaint", "true");
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        String entryName = e.getEntryProp().getName();
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        // Mirrors the grid's upward move in the entity, so member rows keep following their grid
        // rows.
        membsModel.moveRow(e.getRowIndexs(), true);
        cacheBatMembEntityModel(membsModel);
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        // Mirrors the grid's downward move in the entity, for the same reason as the upward move.
        membsModel.moveRow(e.getRowIndexs(), false);
        cacheBatMembEntityModel(membsModel);
    }

    /**
     * Queries the id, number, name, member model and sequence of the model's dimensions named in
     * the template's row/column dimension list, ordered by number, and keeps the result. Returns
     * null when the template lists no such dimensions, in which case initRCMembEntry builds
     * nothing.
     */
    private List<DynamicObject> getRankDim() {
        if (this.rowColDimObjs == null) {
            if (this.getTemplateModel().getRowcolDims() == null  || this.getTemplateModel().getRowcolDims().isEmpty()){
                return null;
            }
            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("model", "=", getModelId());
            QFilter fmodelid2 = new QFilter("number","in",this.getTemplateModel().getRowcolDims());

            QFilter[] filters = new QFilter[] {fmodelid, fmodelid2};
            rowColDimObjs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields, filters, "number");
        }

        return this.rowColDimObjs;
    }

    private void cacheBatMembEntityModel(BatchMembEntity entityModel) {
        // Rewrites the whole entity to the page cache. Handlers that change the entity call this
        // afterwards, so the next request sees the change.
        this.getPageCache().put("entitymodel", SerializationUtils.serializeToBase64(entityModel));
    }

    /**
     * Indexes the queried dimensions by number and builds the entity from them.
     */
    private void initRCMembEntry(){
        List<DynamicObject> rowColDimObjs = this.getRankDim();
        if (rowColDimObjs != null){
            Map<String, DynamicObject> dimObjsMap = new HashMap<>(16);
            rowColDimObjs.forEach(dimObj -> dimObjsMap.put(dimObj.getString("number"),dimObj));
            log.info("initRCMembEntry all number:{}", dimObjsMap.keySet().toString());
            initRCMembEntry(dimObjsMap);
        }

    }

    /**
     * Creates a fresh entity holding the dimensions of the float direction: the row dimensions,
     * unless the area floats by column (value 1). They are added in that list's order, skipping
     * numbers the query did not return. Each dimension gets the text column dimN by position,
     * captioned with its name and shown, and the number-to-key map is cached. The entity, still
     * without member rows, is cached even when no dimensions were found.
     */
    private void initRCMembEntry(Map<String, DynamicObject> dimObjs) {
        BatchMembEntity membsEntity = new BatchMembEntity();

        // 初始化浮动方向上的维度
        IMultiAreaSetting as = this.getAreaSetting();
        List<String> dims = null;
        if(as.getFloatOnWhere() != 1){
            dims = as.getRowdims();
        }else{
            dims = as.getColdims();
        }
        if(dims != null){
            log.info("dim row :{}", dims.toString());
            dims.forEach(d-> {

                    DynamicObject obj = dimObjs.get(d);

                    if(obj != null){
                        membsEntity.addDimension(
                                obj.getLong("id"),
                                obj.getString("number"),
                                obj.getString("name"),
                                obj.getInt("dseq"),
                                obj.getString("membermodel")
                                );
                    }
                });

            // Column index equals dimension index, which closedCallBack and click rely on when
            // they parse the number after "dim".
            Map<String, String> fieldKeys = new HashMap<>(16); // 维度-的控件key
            if (!membsEntity.getDimensions().isEmpty()) {
                int seq = 0;
                for(IDimension dim : membsEntity.getDimensions()){
                    log.info("add textEdit:{}","dim"+seq);
                    TextEdit textEdit = (TextEdit)getControl("dim"+(seq++));
                    textEdit.setCaption(new LocaleString((dim.getName())));
                    textEdit.setVisible(null, true);
                    fieldKeys.put(dim.getNumber(), textEdit.getKey());

                }
            }
            this.cacheFieldKeys(fieldKeys);
        }

        cacheBatMembEntityModel(membsEntity);
    }

    private void cacheFieldKeys(Map<String, String> fieldKeys) {
        this.getPageCache().put("fieldKeys", SerializationUtils.toJsonString(fieldKeys));
    }

    /**
     * Returns the field value when it is set, and otherwise parses the cached JSON map. Returns
     * null when nothing was cached.
     */
    private Map<String, String> getFieldKeys() {
        if (this.fieldKeys != null) {
            return this.fieldKeys;
        }
        String str_fieldKeys = this.getPageCache().get("fieldKeys");
        if (StringUtils.isNotEmpty(str_fieldKeys)) {
            return (Map<String,String>)SerializationUtils.fromJsonString(str_fieldKeys, Map.class);
        }

        return null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Remembers the clicked row, so that click and the dialog callbacks know which partition
        // they act on.
        int row = evt.getRow();
        this.getPageCache().put("currentIndexRow", String.valueOf(row));

    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

        // Records the clicked row for every column. The sort, format and dimension columns are
        // handled in click. A click on the float range publishes this page id and the row to the
        // parent view's page cache.
        String fieldKey = cellClickEvent.getFieldKey();
        int rowIndex = cellClickEvent.getRow();

        this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));


        if((fieldKey.equals(TOTALROWSORTRULE) || fieldKey.equals(ROWFORMAT)) || fieldKey.startsWith("dim") ){
            return;
        }

        if ("floatrange".equals(fieldKey)) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            pageCache.put("pageid",this.getView().getPageId());
            pageCache.put("row",String.valueOf(cellClickEvent.getRow()));
        }

    }

    /**
     * Lists the numbers of the dimensions whose slot in the given row holds a float member, in
     * dimension order. Callers treat an empty list as a row without float members and refuse to
     * open their dialog.
     */
    private List<String> getAreaFloatDimnumber(int rowIndex, BatchMembEntity batchMembEntity) {
        RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
        // 此处应只有行维度
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<String> dimNemberList = new ArrayList<>(dimensions.size());

        for (int i = 0; i < rowMembs.length; i++) {
            RowColDimMember rowMemb = rowMembs[i];
            // 浮动或者只有浮动成员才是选中状态
            if (rowMemb != null && rowMemb.isFloat()) {
                dimNemberList.add(dimensions.get(i).getNumber());
                continue;
            }
        }
        return dimNemberList;
    }

    /**
     * 设置汇总行标题
     */
    private void openRowFormat(List<String> dimNemberList, String floatRange, Set<FixReportTotalTitleMuliTextDto> titalMuliTextDtos, List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos) {
        // 弹出汇总行标题设置窗口
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the modal title dialog with the row's float dimensions, the model id, the area's
        // start and range, and the float range. The existing texts and formats are passed only
        // when there are any. The result comes back under the total-row format callback.
        formShowParameter.setFormId("eb_fixtemplate_rowformat");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWFORMAT_CALLBACK));
        formShowParameter.setShowTitle(true);

        formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNemberList));
        formShowParameter.setCustomParam("modelid", getModelId());
        if (titalMuliTextDtos != null && !titalMuliTextDtos.isEmpty()) {
            formShowParameter.setCustomParam("titalMuliTextDtos", SerializationUtils.serializeToBase64(titalMuliTextDtos));
        }
        if (CollectionUtils.isNotEmpty(fixReportTotalTitleFormatDtos)) {
            formShowParameter.setCustomParam("fixTotalRowFormat", ObjectSerialUtil.toByteSerialized(fixReportTotalTitleFormatDtos));
        }
        formShowParameter.setCustomParam("startPosition", getAreaSetting().getStartPosition());
        formShowParameter.setCustomParam("areaRange", getAreaSetting().getAreaRange());
        formShowParameter.setCustomParam("floatrange", floatRange);
        getView().showForm(formShowParameter);
    }

    /**
     * 打开序列号设置界面
     */
    private void openRowSeq() {

        // Asks in which direction the template's areas overlap. The sequence needs a free column
        // to the left of this area, so an area starting in the first column (index below 1) is
        // refused in both directions.
        String overlapOnAreas = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        IMultiAreaSetting areaSetting = getAreaSetting();
        int i = ExcelUtils.pos2X(areaSetting.getAreaRangeStart());
        if ("col".equals(overlapOnAreas)) {
            if (i < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }else if ("row".equals(overlapOnAreas)) {
            if (i < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // For row overlap, the areas are sorted and the area just before this one is found. If
            // that area's last column reaches the column directly left of this area, there is no
            // room. With this area starting at column index 3, a previous area ending at index 2
            // blocks it, while one ending at index 1 allows it.
            IMultiAreaSetting beforeAreaSetting = null;

            // Reads the field directly; it is already filled because getTemplateModel ran above.
            // Sorting reorders the template model's area list in place.
            FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());

            for (int i1 = 0; i1 < getTemplateModel().getAreaRanges().size(); i1++) {
                IMultiAreaSetting areaSetting1 = getTemplateModel().getAreaRanges().get(i1);
                if (areaSetting1.getAreaRange().equals(areaSetting.getAreaRange())) {
                    if (i1 > 0) {
                        beforeAreaSetting = getTemplateModel().getAreaRanges().get(i1 - 1);
                        break;
                    }
                }
            }
            if (beforeAreaSetting != null) {

                int i1 = ExcelUtils.pos2X(beforeAreaSetting.getAreaRange().split(":")[1]);
                if (i1 >= i - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }

        }
        // 弹出序列号设置窗口
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_rowseq");
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSEQ_CALLBACK));
        formShowParameter.setShowTitle(true);

        // The current sequence and its multilingual texts are passed so that the dialog opens with
        // them. Its result comes back through closeCallBackFloatRowSeq.
        String rowseqinfo = getPageCache().get("rowseqinfo");
        formShowParameter.setCustomParam("seqinfo", rowseqinfo);
        Object customParam = getPageCache().get("floatRowSeqInfoCache");
        formShowParameter.setCustomParam("floatRowSeqInfoCache", customParam);
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        formShowParameter.setCustomParam("arae", area);

        // The template model and the base info are forwarded exactly as this form received them.
        formShowParameter.setCustomParam(BgFloatSettingPlugin.TEMPLATE_MODEL, getView().getFormShowParameter().getCustomParam(BgFloatSettingPlugin.TEMPLATE_MODEL));
        formShowParameter.setCustomParam(BgFloatSettingPlugin.BGTEMPLATE_INFO, getView().getFormShowParameter().getCustomParam(BgFloatSettingPlugin.BGTEMPLATE_INFO));
        getView().showForm(formShowParameter);
    }


    /**
     * Opens the member range picker in float mode, with variables, properties and exclusions
     * enabled. The Entity dimension gets its own show parameter and the action id
     * floatEntitySelect, which makes closedCallBack and getMembShowInfo take the entity-specific
     * path. All other dimensions return under memberselect.
     */
    private void showMuliteF7View(RangeF7Param param, IDimension dimsion, Long viewId, List<String> useRange) {
        String actionId = "memberselect";
        if(SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber())){
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            actionId = "floatEntitySelect";
        }
        param.setPattern(F7PatternEnum.FLOAT);
        param.setIsNeedVar("isNeedVar");
        param.setOpenProperty(true);
        param.setShowExclude(true);
        param.setCloseCallBack(new CloseCallBack(this, actionId));

        if(useRange != null){
            param.setUserRange(useRange);
        }

        CustomF7utils.openCustomF7Range(this.getModelId(), dimsion.getNumber(), viewId, this.getView(), param );
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Dispatches returned dialog data by action id. The member branch, the sort branch and the
        // title handler take their row from currentIndexRow when it is set, and otherwise from the
        // grid's current row.
        String backKey = closedCallBackEvent.getActionId();

        if (backKey.equals("memberselect") || "floatEntitySelect".equals(backKey) ) {
            RowColDimMember backMemb = (RowColDimMember) closedCallBackEvent.getReturnData();

            // Null return data changes nothing. An empty selection, by contrast, clears the slot.
            if(backMemb == null){
                return ;
            }

            if(backMemb.getMembers().isEmpty()){
                backMemb = null;
            }

            // Selections above 5000 members are refused without touching the row.
            if (backMemb != null && backMemb.getMembers().size() > 5000 ) {
                this.getView().showTipNotification(ResManager.loadResFormat("最多仅支持选择%1条记录。", "BgFloatSettingPlugin_22", "epm-eb-formplugin",new Object[]{"5000"}));
                return;
            }
            if(backMemb != null ) {
                Set<Long> ids = new HashSet<>(8);
                // Property members get a long number of the form "propertyNumber!valueNumber",
                // built from their ids through queryProInfo. This is the key that
                // accomplishMemberInfo and getMembShowInfo match on.
                backMemb.getMembers().stream().filter(x->RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e ->ids.add(e.getId()));
                Map<Long, String> longStringMap = queryProInfo(ids);
                if (!longStringMap.isEmpty()) {
                    backMemb.getMembers().stream().filter(x->RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> e.setLongNumber(longStringMap.get(e.getId()) + "!" + e.getNumber()));
                }
            }

            String fieldKey = getPageCache().get("currentEntityField");

            IDataModel dataModel = getModel();


            String cuurrentIndexRow = getPageCache().get("currentIndexRow");

            int rowIndex =  dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) rowIndex = Integer.parseInt(cuurrentIndexRow);

            BatchMembEntity membersModel = this.getBatMembEntityModel();
            // The clicked column key "dimN" gives the dimension index N, relying on the
            // position-based keys from initRCMembEntry.
            int fieldIndex = Integer.parseInt(fieldKey.substring(3));
            IDimension iDimension = membersModel.getDimensions().get(fieldIndex);
            // currentIndexRow is still present while the cell is written, and propertyChanged
            // reads it for dim columns. It is removed only at the end of this branch.
            dataModel.setValue(fieldKey, getMembShowInfo(backMemb, backKey,  rowIndex, iDimension.getNumber(),true), rowIndex);
            RowColDimMember oldMemb = membersModel.getMemberRows().get(rowIndex)[fieldIndex];
            // A repaint is needed when a slot is set for the first time, cleared, or switched
            // between float and fixed. Changing members within the same kind does not set the flag
            // here.
            if(oldMemb == null
                    || backMemb == null
                    || backMemb.isFloat() != oldMemb.isFloat()){ // 重绘浮动区

                this.getPageCache().put("needRepaint","true");
            }
            membersModel.getMemberRows().get(rowIndex)[fieldIndex] = backMemb; // 更新记录
            // After a float member is chosen, fixed slots of the same row that hold more than one
            // member are cleared.
            checkFloatInfo(rowIndex);
            cacheBatMembEntityModel(membersModel);
            this.getPageCache().remove("currentIndexRow");

        }else if(backKey.equals(TOTALROWSORTTULE_CALLBACK)){
            // The sort dialog returns either the string "reset" or the new list of rules. Null
            // leaves the row as it was, but the cell is still refreshed and the entity re-cached.
            Object returnData = closedCallBackEvent.getReturnData();
            String cuurrentIndexRow = getPageCache().get("currentIndexRow");
            IDataModel dataModel = getModel();
            int rowIndex =  dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) rowIndex = Integer.parseInt(cuurrentIndexRow);
            BatchMembEntity membersModel = this.getBatMembEntityModel();
            if(returnData != null){
                if ("reset".equals(returnData)) {
                    // "reset" from the sort dialog replaces the rules with an empty list and
                    // blanks the display.
                    membersModel.getSortInfoList().set(rowIndex, new ArrayList<>());
                    getModel().setValue(TOTALROWSORTRULE, "", rowIndex);
                    // 清空
                }else {
                    List<FixReportSortDiminfoDto> temp = (List<FixReportSortDiminfoDto>)returnData;
                    membersModel.getSortInfoList().set(rowIndex, temp);
                    getModel().setValue(TOTALROWSORTRULE, getSortInfoName(temp), rowIndex);
                }
            }
            this.getView().updateView(TOTALROWSORTRULE, rowIndex);

            cacheBatMembEntityModel(membersModel);
            this.getPageCache().remove("currentIndexRow");

        }else if (TOTALROWFORMAT_CALLBACK.equals(backKey)) {//汇总行标题
           closeCallBackTotalRowTitle(closedCallBackEvent);
        }else if (TOTALROWSEQ_CALLBACK.equals(backKey)) {
            closeCallBackFloatRowSeq(closedCallBackEvent);
        }else if (FLOATROWSORT_CALLBACK.equals(backKey)) {
            handleFloatRowSortCallback(closedCallBackEvent);
        }else if (TOTALROWSET_CALLBACK.equals(backKey)) {
            handleTotalRowSetCallback(closedCallBackEvent);
        }

    }

    /**
     * Stores the sequence settings returned by the sequence dialog. The sequence object is cached
     * as "rowseqinfo", which sync applies to the area on confirm and openRowSeq passes back the
     * next time. Multilingual texts are cached only when the set is non-empty, so an empty result
     * keeps the previous texts.
     */
    private void closeCallBackFloatRowSeq(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof Map) {
           Map<String,Object> result = (Map<String,Object>)returnData;
            if (result != null) {
                FixReportRowSeqDto  seqDto = (FixReportRowSeqDto) result.get("seqInfo");

                if (seqDto != null) {
                    String seqDtoStr = ObjectSerialUtil.toByteSerialized(seqDto);
                    getPageCache().put("rowseqinfo", seqDtoStr);
                }
                Object muliInfo = result.get("muliInfo");
                if (muliInfo instanceof Set) {
                    Set<FixReportRowSeqMuliTextDto> muliInfoSet = (Set<FixReportRowSeqMuliTextDto>)muliInfo;
                    if (CollectionUtils.isNotEmpty(muliInfoSet)) {
                        this.getPageCache().put("floatRowSeqInfoCache", SerializationUtils.serializeToBase64(muliInfoSet));
                    }
                }
            }
        }
    }

    /**
     * 设置汇总行标题
     */
    private void closeCallBackTotalRowTitle(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String cuurrentIndexRow = getPageCache().get("currentIndexRow");
        IDataModel dataModel = getModel();
        int rowIndex =  dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        if (StringUtils.isNotEmpty(cuurrentIndexRow)) rowIndex = Integer.parseInt(cuurrentIndexRow);
        BatchMembEntity membersModel = this.getBatMembEntityModel();

        if (returnData != null) {
            if ("reset".equals(returnData)) {
                // "reset" replaces the row's format infos with an empty list and removes the row's
                // title texts.
                membersModel.getTotalRowFormatList().set(rowIndex, new ArrayList<>());
                getModel().setValue(ROWFORMAT, "", rowIndex);

                FixReportTotalTitleService.beforeDeleteEntity(this.getPageCache(), new int[]{rowIndex}, this.getModel(), this.getAreaSetting());
            }else {
                // A map result carries "formatInfo", the format list for the row, and "muliInfo",
                // the title texts. Each is applied only when present, and casting errors are
                // logged instead of aborting the update.
                Map<String,Object> temp = (Map<String,Object>)returnData;
                Object formatInfo = temp.get("formatInfo");
                if (formatInfo != null) {
                    try {
                        List<FixReportTotalTitleFormatDto> formatDtoList = (List<FixReportTotalTitleFormatDto>)formatInfo;
                        membersModel.getTotalRowFormatList().set(rowIndex, formatDtoList);
                        String title = ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin", new Object[0]);
                        getModel().setValue(ROWFORMAT, CollectionUtils.isEmpty(temp) ? "" : title, rowIndex);
                    }catch (Exception e) {
                        log.error("closeCallBackTotalRowTitle", e);
                    }

                }
                Object muliInfo = temp.get("muliInfo");
                if (muliInfo != null) {
                    try {
                        Set<FixReportTotalTitleMuliTextDto> formatDtoList = (Set<FixReportTotalTitleMuliTextDto>)muliInfo;
                        if (CollectionUtils.isEmpty(formatDtoList)) {//标题多语言为空时，去掉关联及改变标识, 多语言标题不存在假如格式
                            FixReportTotalTitleService.beforeDeleteEntity(this.getPageCache(), new int[]{rowIndex}, this.getModel(), this.getAreaSetting());
                        }else {
                            // Texts are kept per area range. When this area already has texts, the
                            // new set is passed to the service along with the row instead of being
                            // written here. Otherwise it becomes the area's entry and the cache is
                            // rewritten.
                            Map<String, Set<FixReportTotalTitleMuliTextDto>> muliInfoMap = new HashMap<>(16);
                            String s = this.getPageCache().get("floatTotalTitleInfoCache");
                            if (StringUtils.isNotEmpty(s)) {
                                muliInfoMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>)SerializationUtils.deSerializeFromBase64(s);
                            }
                            Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = muliInfoMap.get(this.getAreaSetting().getAreaRange());
                            if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {//存在旧数据，清除掉
                                FixReportTotalTitleService.beforeDeleteEntity(this.getPageCache(), new int[]{rowIndex}, this.getModel(), this.getAreaSetting(), formatDtoList);
                            }else {
                                muliInfoMap.put(this.getAreaSetting().getAreaRange(), formatDtoList);
                                this.getPageCache().put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(muliInfoMap));
                            }
                        }

                    }catch (Exception e) {
                        log.error("closeCallBackTotalRowTitle", e);
                    }

                }


            }
        }

        // The cell is refreshed and the entity re-cached in every case, including null return
        // data.
        this.getView().updateView(ROWFORMAT, rowIndex);

        cacheBatMembEntityModel(membersModel);
        this.getPageCache().remove("currentIndexRow");
    }

    /**
     * Accepts only a map whose callbackKey matches, then stores the returned rules as the sort
     * list of the partition index that the dialog echoed back. No grid cell is updated here; only
     * the entity changes.
     */
    private void handleFloatRowSortCallback(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }

        Map<String, Object> result = (Map<String, Object>) returnData;
        if (!FLOATROWSORT_CALLBACK.equals(result.get("callbackKey"))) {
            return;
        }

        // The index comes from the dialog, which received it from openFloatRowSet, so it does not
        // depend on currentIndexRow.
        int partitionIndex = (Integer) result.get("partitionIndex");
        List<FixReportSortDiminfoDto> sortRules = (List<FixReportSortDiminfoDto>) result.get("sortRules");

        BatchMembEntity membersModel = this.getBatMembEntityModel();
        membersModel.getSortInfoList().set(partitionIndex, sortRules);
        cacheBatMembEntityModel(membersModel);
        this.getPageCache().remove("currentIndexRow");
    }

    /**
     * Applies the result of the combined total-row dialog. Sort rules and formats replace the
     * partition's entries in the entity. The filter flag goes to the grid and, when the index
     * exists, to the area's float info. A non-empty base64 affix set replaces this area's title
     * texts in the cache. The sort description, title indicator and filter cells are then
     * rewritten and refreshed.
     */
    private void handleTotalRowSetCallback(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }

        Map<String, Object> result = (Map<String, Object>) returnData;
        if (!TOTALROWSET_CALLBACK.equals(result.get("callbackKey"))) {
            return;
        }

        int partitionIndex = (Integer) result.get("partitionIndex");
        List<FixReportSortDiminfoDto> sortRules = (List<FixReportSortDiminfoDto>) result.get("sortRules");
        List<FixReportTotalTitleFormatDto> formatInfo = (List<FixReportTotalTitleFormatDto>) result.get("formatInfo");
        Object affixInfoObj = result.get("affixInfo");
        // The flag is unboxed directly, so the dialog must always return it.
        boolean filterTopItems = (boolean) result.get("filterTopItems");

        BatchMembEntity membersModel = this.getBatMembEntityModel();
        membersModel.getSortInfoList().set(partitionIndex, sortRules);
        membersModel.getTotalRowFormatList().set(partitionIndex, formatInfo);
        IMultiAreaSetting areaSetting = getAreaSetting();
        List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
        if (floatInfos != null && partitionIndex < floatInfos.size()) {
            FloatInfo floatInfo = floatInfos.get(partitionIndex);
            floatInfo.setFilterTopItems(filterTopItems);
        }
        getModel().setValue(FILTERTOPITEMS, filterTopItems, partitionIndex);
        if (affixInfoObj instanceof String && StringUtils.isNotEmpty((String) affixInfoObj)) {
            Map<String, Set<FixReportTotalTitleMuliTextDto>> muliInfoMap = new HashMap<>(16);
            String s = this.getPageCache().get("floatTotalTitleInfoCache");
            if (StringUtils.isNotEmpty(s)) {
                muliInfoMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(s);
            }
            Set<FixReportTotalTitleMuliTextDto> newMuliInfo = (Set<FixReportTotalTitleMuliTextDto>) SerializationUtils.deSerializeFromBase64((String) affixInfoObj);
            muliInfoMap.put(areaSetting.getAreaRange(), newMuliInfo);
            this.getPageCache().put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(muliInfoMap));
        }
        getModel().setValue(TOTALROWSORTRULE, getSortInfoName(sortRules), partitionIndex);
        // The indicator reads as set only when the returned format list is non-empty.
        String titleIndicator = CollectionUtils.isEmpty(formatInfo) ? "" :
                ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin", new Object[0]);
        getModel().setValue(ROWFORMAT, titleIndicator, partitionIndex);
        this.getView().updateView(TOTALROWSORTRULE, partitionIndex);
        this.getView().updateView(ROWFORMAT, partitionIndex);
        this.getView().updateView(FILTERTOPITEMS, partitionIndex);
        cacheBatMembEntityModel(membersModel);
        this.getPageCache().remove("currentIndexRow");
    }

    /**
     * Maps each property value id to its property's number, using the model's property cache.
     */
    private Map<Long, String> queryProInfo(Set<Long> ids) {
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(this.getModelId());
        List<CustomPropertyValue> propertyValues = propCache.getPropertyValue(ids);
        Map<Long, String> longStringMap = new HashMap<>(propertyValues.size());
        propertyValues.forEach(x->{
            String s = longStringMap.put(x.getId(), x.getProp().getNumber());
        });
        return longStringMap;
    }


    /**
     * Scans the member rows for a float slot in the given row and, when one is found, clears that
     * row's multi-member fixed slots. The inner break ends the scan of a row once a float slot is
     * found, but other rows are still scanned.
     */
    private void checkFloatInfo(int rowIndex) {
        BatchMembEntity membersModel = this.getBatMembEntityModel();
        boolean hasFloat = false;
        boolean rowHasFloat = false;

        int index = 0;
        for (RowColDimMember[] rowMembs : membersModel.getMemberRows()) {
            for (RowColDimMember memb : rowMembs) {
                if (memb != null && memb.isFloat()) {
                    hasFloat = true;
                    if (index == rowIndex) {// 当前行有浮动成员
                        rowHasFloat = true;
                        break;
                    }
                }
            }
            index++;
        }
        if (rowHasFloat) {
            clearFixMembsAfterSelFloat(membersModel.getMemberRows().get(rowIndex), rowIndex);
        }

    }

    private void clearFixMembsAfterSelFloat(RowColDimMember[] membs, int rowIndex) {//对于当前设置了浮动成员的行，去除其固定成员的设置
        for (int i = 0; i < membs.length; i++) {
            // Single-member fixed slots survive. Only fixed slots with more than one member lose
            // their members, and the matching grid cell dimN is emptied.
            if (membs[i] != null && !membs[i].isFloat() && membs[i].getMembers().size() > 1) {
                membs[i].setMembers(null);

                getModel().setValue("dim" + i, null, rowIndex);

            }
        }
    }

    /**
     * Builds the text shown in a dimension cell: a float or fixed prefix, followed by the member
     * names separated by commas. Each name is preceded by a removal marker when excluded and
     * followed by its range name unless the range is ONLY. Returns an empty string, after a
     * notification when needTip is set, when the selection resolves to nothing. A null member also
     * gives an empty string.
     */
    private String getMembShowInfo(RowColDimMember member, String backKey, int rowIndex, String dimnumber, boolean needTip) {
        StringBuilder sb = new StringBuilder();
        if (member != null) {
            if (member.isFloat()) {
                sb.append(ResManager.loadKDString("浮动成员：", "BgFloatSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
            }else {
                sb.append(ResManager.loadKDString("固定成员：", "BgFloatSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Entity picks are described through keyed entries that collapse duplicates while
            // keeping pick order: members as number_!scope, properties as longNumber#scope, and
            // variables and system variables as number_@name. Each key is split again to find
            // where its name comes from.
            if("floatEntitySelect".equals(backKey)){
                String fieldKey = getPageCache().get("currentEntityField");
                int dimIndex  = Integer.parseInt(fieldKey.substring(3));
                BatchMembEntity batchMembEntity = getBatMembEntityModel();
                IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
                Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(),getAreaSetting().getAreaRangeStart());
                if (!member.getMembers().isEmpty()) {
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                    Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
                    Map<String, Integer> valueMap = new LinkedHashMap<>(16);
                    Map<String, Boolean> excludeMap = new HashMap<>(16);
                    member.getMembers().forEach(memb ->{
                        if(RangeF7PropertyCataEnum.Member.getIndex().equals(memb.getType())){
                            valueMap.put(memb.getNumber()+"_!"+memb.getScope(), memb.getScope());
                        }
                        if(RangeF7PropertyCataEnum.Property.getIndex().equals(memb.getType())){
                            valueMap.put(memb.getLongNumber()+"#"+memb.getScope(), memb.getScope());
                        }

                        if(RangeF7PropertyCataEnum.Var.getIndex().equals(memb.getType())  || RangeF7PropertyCataEnum.SysVar.getIndex().equals(memb.getType())   ){
                            valueMap.put(memb.getNumber()+"_@"+memb.getName(), memb.getScope());
                        }
                        // Exclusion is recorded per number, so the marker is added to every entry
                        // whose first key part equals an excluded number.
                        if(((DefaultDimMember)memb).getIsExclude()){
                            excludeMap.put(memb.getNumber(), ((DefaultDimMember)memb).getIsExclude() );
                        }



                    });
                    if(valueMap.size() <= 0){
                        if(needTip) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择。", "BgTemplateListPlugin_47", "epm-eb-formplugin", new Object[0]));
                        }
                        return "";
                    }
                    for (Map.Entry<String, Integer> next : valueMap.entrySet()) {
                        String key = next.getKey();
                        String[] s = new String[0];
                        boolean isProperty = false;
                        boolean isVar = false;
                        if(key.contains("_!")){
                            s = key.split("_!");
                        }else if(key.contains("#")){
                            s = key.split("#");
                            isProperty = true;
                        }else if(key.contains("_@")){
                            s = key.split("_@");
                            isVar = true;
                        }
                        // Keys that do not split into exactly two parts are skipped.
                        if (s.length != 2) {
                            continue;
                        }
                        Integer value = next.getValue();
                        Boolean orDefault = excludeMap.getOrDefault(s[0], false);
                        if(orDefault){
                            sb.append(ResManager.loadKDString("(移除)", "BgFloatSettingPlugin_23", "epm-eb-formplugin"));
                        }
                        if(isProperty){
                            for (IDimensionMember memberMember : member.getMembers()) {
                                if(memberMember.getLongNumber()!=null && memberMember.getLongNumber().equals(s[0])){
                                    sb.append(memberMember.getName());
                                }
                            }
                        }else if(isVar){
                            sb.append(s[1]);
                        }else{
                            // Plain entity members are named from the Entity dimension in the
                            // area's view. An unknown number adds no name, but its range name and
                            // comma are still appended.
                            Member dimensionMember = dimension.getMember(viewId, s[0]);
                            if(dimensionMember != null)
                                sb.append(dimensionMember.getName());

                        }

                        RangeEnum rangeEnum = RangeEnum.getRangeByVal(value);
                        if (rangeEnum != RangeEnum.ONLY) {

                            sb.append(rangeEnum.getName());
                        }
                        sb.append(",");
                    }
                    // The trailing comma is dropped, so members A and B give "A,B" after the
                    // prefix.
                    if(sb.lastIndexOf(",") == sb.length() -1){
                        sb.deleteCharAt(sb.length()-1);
                    }

                }
            }else {
                if (member.getMembers().isEmpty()) {
                    if(needTip) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择。", "BgTemplateListPlugin_47", "epm-eb-formplugin", new Object[0]));
                    }
                    return "";
                }

                // Other dimensions use the stored names. An empty name is looked up in any view of
                // the business model, and the number @SYS_CUR falls back to the localized
                // current-member label.
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                Long bizModel = this.getTemplateModel().getTemplateBaseInfo().getBizModel();
                member.getMembers().forEach(memb -> {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(memb.getScope());
                    String name = memb.getName();
                    if(StringUtils.isEmpty(name)){
                        Member memberByAnyView = orCreate.getMemberByAnyView(bizModel,dimnumber,memb.getNumber());
                        if(memberByAnyView!=null){
                            name = memberByAnyView.getName();
                        }
                        if(StringUtils.isEmpty(name) && "@SYS_CUR".equals(memb.getNumber())) name =  ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1",
                                "epm-eb-business",new Object[0]);
                    }
                    if (((DefaultDimMember) memb).getIsExclude()) {
                        sb.append(ResManager.loadKDString("(移除)", "BgFloatSettingPlugin_23", "epm-eb-formplugin"));
                    }

                    sb.append(name);
                    if (rangeEnum != RangeEnum.ONLY) {
                        sb.append(rangeEnum.getName());
                    }
                    sb.append(",");
                });
                if (sb.lastIndexOf(",") == sb.length() - 1) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
    /**
     * Holds the single property whose change event propertyChanged skips. Before writing float
     * range or float size from the other field, the handler sets this to the field it is about to
     * write, so that the write does not start the reverse update.
     */
    private Set<String> ignoreChangeProperties = null;




    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps float range and float size consistent with each other, and clears entity entries
        // when dimension, sort or format cells are emptied. The dimension, sort and format
        // branches act only when currentIndexRow is known, and they use it, not the changed row,
        // as the target.
        String propKey = e.getProperty().getName();
        if (ignoreChangeProperties != null && ignoreChangeProperties.contains(propKey)) {
            return;
        }
        String currentIndexRow = getPageCache().get("currentIndexRow");
        int index = -1;
        if (StringUtils.isNotEmpty(currentIndexRow)) index = Integer.parseInt(currentIndexRow);
        if (propKey.equals(FLOATRANGE)){

            String newValue = (String)e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if(newValue != null && StringUtils.isNotEmpty(newValue)){
                String[] floatrangeSplit = newValue.split(":");
                if(floatrangeSplit.length == 2){
                    Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
                    Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);
                    // The grid seq field is 1-based, so the row index is seq minus 1. The size is
                    // the inclusive row span: "B5:D7" gives 3.
                    int rowIndex = dynamicObject.getInt("seq") - 1;
                    ignoreChangeProperties = Collections.singleton(FLOATSIZE);
                    getModel().setValue(FLOATSIZE, String.valueOf(endPoint.y - startPoint.y + 1), rowIndex);

                    // The old and the new range are passed to the title service together with the
                    // area setting.
                    FixReportTotalTitleService.floatRangeChange(getPageCache(), (String)e.getChangeSet()[0].getOldValue(), newValue, this.getAreaSetting());
                }
                getPageCache().put("needRepaint","true");
            }



        }else if(propKey.equals(FLOATSIZE)){
            Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if(newValue != null) {
                String floatrange = dynamicObject.getString(FLOATRANGE);
                if ( StringUtils.isNotEmpty(floatrange)){
                    String[] floatrangeSplit = floatrange.split(":");
                    if(floatrangeSplit.length == 2) {
                        Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
                        Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);

                        ignoreChangeProperties = Collections.singleton(FLOATRANGE);
                        // The end cell keeps its column and moves to the start row plus the size
                        // minus one: with "B5:D7" and a size of 4, the new end row is 8.
                        String newFloatRange = floatrangeSplit[0] + ":" + ExcelUtils.xy2Pos(endPoint.x,startPoint.y + (newValue - 1));
                        getModel().setValue(FLOATRANGE, newFloatRange, dynamicObject.getInt("seq") - 1);

                        FixReportTotalTitleService.floatRangeChange(getPageCache(),floatrange, newFloatRange, this.getAreaSetting());
                    }
                    getPageCache().put("needRepaint","true");
                }

            }

        }else if(propKey.startsWith("dim")){

            if (index == -1) return;
            // Only emptying a dimension cell clears its slot. Non-empty values come from the
            // picker callback, which stores the member itself.
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == "") {
                //获取当前行
                BatchMembEntity membersModel = this.getBatMembEntityModel();
                int fieldIndex = Integer.parseInt(propKey.substring(3));
                membersModel.getMemberRows().get(index)[fieldIndex] = null;
                cacheBatMembEntityModel(membersModel);
            }

        }else if (propKey.equals(TOTALROWSORTRULE)){//排序规则
            if (index == -1) return;
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == "") {
               BatchMembEntity membersModel = this.getBatMembEntityModel();
                // An emptied sort cell sets the slot to null instead of removing it, so the list
                // stays aligned with the grid.
                membersModel.getSortInfoList().set(index, null);
                cacheBatMembEntityModel(membersModel);
            }

        }else if (propKey.equals(ROWFORMAT)) {//行式样标题
            if (index == -1) return;
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == "") {
                BatchMembEntity membersModel = this.getBatMembEntityModel();
                // An emptied title cell nulls the row's format slot and removes the row's title
                // texts through the service.
                membersModel.getTotalRowFormatList().set(index, null);

                FixReportTotalTitleService.beforeDeleteEntity(this.getPageCache(), new int[]{index}, this.getModel(), this.getAreaSetting());
                cacheBatMembEntityModel(membersModel);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Routes toolbar items. The total sort, total title, detail settings and total settings
        // items each require exactly one selected grid row of the matching type ("1" for the total
        // items, "0" for detail settings). Each stores that row as currentIndexRow for its
        // callback and opens its dialog.
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        if (SEQ_SETTING.equals(itemKey)) {//序列号设置
            openRowSeq();
        }else if (TOTALROWSORT.equals(itemKey) || TOTALROWTITLE.equals(itemKey)) {
            if (entryGrid == null){
                return;
            }

            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的汇总行。","BgFloatSettingPlugin_20", "epm-eb-formplugin"));
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请单选汇总行进行操作。","BgFloatSettingPlugin_19", "epm-eb-formplugin"));
                return;
            }
            int rowIndex = selectRows[0];
            String rangetype = (String) getModel().getValue(RANGETYPE, rowIndex);
            if(!"1".equals(rangetype)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇总行进行操作。","BgFloatSettingPlugin_21", "epm-eb-formplugin"));
                return;
            }

            getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
            if (TOTALROWTITLE.equals(itemKey)) {

                openTotalRowTitle(rowIndex);
            }else if(TOTALROWSORT.equals(itemKey)){
                openTotalSort(rowIndex);
            }
        } else if ("floatrowset".equals(itemKey)) {
            if (entryGrid == null) {
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的明细行。", "BgFloatSettingPlugin_27", "epm-eb-formplugin"));
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请单选明细行进行操作。", "BgFloatSettingPlugin_28", "epm-eb-formplugin"));
                return;
            }
            int rowIndex = selectRows[0];
            String rangetype = (String) getModel().getValue(RANGETYPE, rowIndex);
            if (!"0".equals(rangetype)) {
                this.getView().showTipNotification(ResManager.loadKDString("明细行设置仅适用于明细行分区。", "BgFloatSettingPlugin_25", "epm-eb-formplugin"));
                return;
            }

            getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
            openFloatRowSet(rowIndex);
        } else if ("totalrowset".equals(itemKey)) {
            if (entryGrid == null) {
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的汇总行。", "BgFloatSettingPlugin_20", "epm-eb-formplugin"));
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请单选汇总行进行操作。", "BgFloatSettingPlugin_19", "epm-eb-formplugin"));
                return;
            }
            int rowIndex = selectRows[0];
            String rangetype = (String) getModel().getValue(RANGETYPE, rowIndex);
            if (!"1".equals(rangetype)) {
                this.getView().showTipNotification(ResManager.loadKDString("汇总行设置仅适用于汇总行分区。", "BgFloatSettingPlugin_26", "epm-eb-formplugin"));
                return;
            }

            getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
            openTotalRowSet(rowIndex);
        }

    }

    /**
     * Opens the modal sort dialog for a total row, passing the row's float dimensions and existing
     * rules. Rows without float members get a notification instead. Non-total rows are ignored
     * silently, since click can reach here without itemClick's type check.
     */
    private void openTotalSort(int rowIndex) {
        // 只有当行分区为“汇总行分区”时，可以设置
        String rangeType = (String) getModel().getValue(RANGETYPE, rowIndex);
        if (!"1".equals(rangeType)) {
            return;
        }

        BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
        //判断是否浮动类型以及是否有设置浮动成员
        List<String> dimNemberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);

        if (CollectionUtils.isNotEmpty(dimNemberList)) {
            // 弹出汇总行排序窗口
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_fixtemplate_rowsort");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSORTTULE_CALLBACK));
            formShowParameter.setShowTitle(true);

            formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNemberList));
            formShowParameter.setCustomParam("modelid", getModelId());
            // 设置排序规则并打开界面
            List<FixReportSortDiminfoDto> fixReportSortDiminfoDtos = batchMembEntity.getSortInfoList().get(rowIndex);
            if (CollectionUtils.isNotEmpty(fixReportSortDiminfoDtos)) {
                formShowParameter.setCustomParam("sortInfo", ObjectSerialUtil.toByteSerialized(fixReportSortDiminfoDtos));
            }
            getView().showForm(formShowParameter);
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。", "BgFloatSettingPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * 设置汇总行标题
     */
    private void openTotalRowTitle(int rowIndex) {
        // Applies the same checks as openTotalSort. The dialog additionally receives the row's
        // float range, the title texts the service finds for that range, and the row's current
        // formats.
        String rangeType = (String) getModel().getValue(RANGETYPE, rowIndex);
        if (!"1".equals(rangeType)) {
            return;
        }

        BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
        //判断是否浮动类型以及是否有设置浮动成员
        List<String> dimNemberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if (CollectionUtils.isNotEmpty(dimNemberList)) {
            String floatRange = (String)getModel().getValue(FLOATRANGE, rowIndex);
            Set<FixReportTotalTitleMuliTextDto> titleInfo = FixReportTotalTitleService.getFixReportTotalTitleMuliTextDtos(floatRange, getPageCache(), this.getAreaSetting());
            List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos = batchMembEntity.getTotalRowFormatList().get(rowIndex);
            openRowFormat(dimNemberList, floatRange, titleInfo, fixReportTotalTitleFormatDtos);
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。", "BgFloatSettingPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * 设置明细行排序
     */
    private void openFloatRowSet(int rowIndex) {
        // Opens the detail settings dialog with the row index as partitionIndex, which
        // handleFloatRowSortCallback uses instead of currentIndexRow.
        BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
        List<String> dimNumberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if (CollectionUtils.isEmpty(dimNumberList)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。", "BgFloatSettingPlugin_4", "epm-eb-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_floatset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, FLOATROWSORT_CALLBACK));
        formShowParameter.setShowTitle(true);

        formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNumberList));
        formShowParameter.setCustomParam("modelid", getModelId());
        formShowParameter.setCustomParam("partitionIndex", rowIndex);

        List<FixReportSortDiminfoDto> sortRules = batchMembEntity.getSortInfoList().get(rowIndex);
        if (CollectionUtils.isNotEmpty(sortRules)) {
            formShowParameter.setCustomParam("sortRules", ObjectSerialUtil.toByteSerialized(sortRules));
        }

        getView().showForm(formShowParameter);
    }

    /**
     * 设置汇总行
     */
    private void openTotalRowSet(int rowIndex) {
        // Opens the combined total-row dialog with everything it edits: sort rules, formats, this
        // area's title texts in base64, the filter flag, the float range and the area position.
        // The float dimensions are passed twice, once as the sort dimensions and once as the
        // format dimensions.
        BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
        List<String> dimNumberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if (CollectionUtils.isEmpty(dimNumberList)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。", "BgFloatSettingPlugin_4", "epm-eb-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_totalset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSET_CALLBACK));
        formShowParameter.setShowTitle(true);

        formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNumberList));
        formShowParameter.setCustomParam("modelid", getModelId());
        formShowParameter.setCustomParam("partitionIndex", rowIndex);
        List<FixReportSortDiminfoDto> sortRules = batchMembEntity.getSortInfoList().get(rowIndex);
        if (CollectionUtils.isNotEmpty(sortRules)) {
            formShowParameter.setCustomParam("sortRules", ObjectSerialUtil.toByteSerialized(sortRules));
        }
        List<FixReportTotalTitleFormatDto> formatList = batchMembEntity.getTotalRowFormatList().get(rowIndex);
        if (CollectionUtils.isNotEmpty(formatList)) {
            formShowParameter.setCustomParam("formatInfo", ObjectSerialUtil.toByteSerialized(formatList));
        }
        String titleCache = this.getPageCache().get("floatTotalTitleInfoCache");
        if (StringUtils.isNotEmpty(titleCache)) {
            Map<String, Set<FixReportTotalTitleMuliTextDto>> muliInfoMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>)SerializationUtils.deSerializeFromBase64(titleCache);
            Set<FixReportTotalTitleMuliTextDto> muliTextDtos = muliInfoMap.get(this.getAreaSetting().getAreaRange());
            if (CollectionUtils.isNotEmpty(muliTextDtos)) {
                formShowParameter.setCustomParam("affixInfo", SerializationUtils.serializeToBase64(muliTextDtos));
            }
        }
        formShowParameter.setCustomParam("formatDimNumbers", SerializationUtils.toJsonString(dimNumberList));
        IMultiAreaSetting areaSetting = getAreaSetting();

        formShowParameter.setCustomParam("filterTopItems", getModel().getValue(FILTERTOPITEMS, rowIndex));
        formShowParameter.setCustomParam("floatrange", getModel().getValue(FLOATRANGE, rowIndex));
        formShowParameter.setCustomParam("startPosition", areaSetting.getStartPosition());
        formShowParameter.setCustomParam("areaRange",areaSetting.getAreaRange());
        getView().showForm(formShowParameter);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Handles the confirm button and clicks on the sort, format and dimension columns. The
        // column actions need a known currentIndexRow and do nothing when it is -1.
        String clickKey = ((Control) evt.getSource()).getKey();

        String currentIndexRow = getPageCache().get("currentIndexRow");
        int index = -1;
        if (StringUtils.isNotEmpty(currentIndexRow)) index = Integer.parseInt(currentIndexRow);

        if(clickKey.equals("btn_confirm")) {
            if (!validate()) {
                return;
            }

            IMultiAreaSetting areaSetting = getAreaSetting();

            // On confirm, the area's range is captured before sync, because sync rewrites the area
            // setting in place.
            String oldAreaRange = areaSetting.getAreaRange();

            // The parent receives one base64-serialized map: the rewritten area, its range before
            // the change, the property cells that sync touched, the repaint flag as cached (null
            // when nothing required a repaint), and both title-text caches.
            Map<String, Object> backData = new HashMap<>(16);

            List<ECell> propertyCells = new ArrayList<>(16);
            IMultiAreaSetting newArea = sync(getBatMembEntityModel(), areaSetting, propertyCells);

            backData.put("newAreaSet",newArea);

            backData.put("oldAreaRange", oldAreaRange);
            backData.put("propertyCells",propertyCells);
            backData.put("needRepaint",this.getPageCache().get("needRepaint"));
            String value = this.getPageCache().get("floatTotalTitleInfoCache");
            backData.put("floatTotalTitleInfoCache", value);
            backData.put("floatRowSeqInfoCache", this.getPageCache().get("floatRowSeqInfoCache"));
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
            this.getView().close();
        }else if (clickKey.equals(TOTALROWSORTRULE) && index != -1){//设置排序规则;
            openTotalSort(index);
        }else if(ROWFORMAT.equals(clickKey) && index != -1) {
            openTotalRowTitle(index);

        }else if(clickKey.startsWith("dim") && index != -1){
            RangeF7Param param = new RangeF7Param();

            int dimIndex  = Integer.parseInt(clickKey.substring(3, clickKey.length() ));
            BatchMembEntity batchMembEntity = getBatMembEntityModel();

            // Out-of-range dimension or row indexes end the click without opening anything.
            if (batchMembEntity == null || batchMembEntity.getDimensions() == null
                    || dimIndex < 0 || dimIndex >= batchMembEntity.getDimensions().size()
                    || index < 0 || index >= batchMembEntity.getMemberRows().size()
            ) {
                return;
            }

            IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
            RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(index);
            RowColDimMember member = rowMembs[dimIndex];
            // The picker may switch the slot to float unless the slot already holds a fixed
            // member.
            param.setCheckFloat(true);
            if (member != null && !member.isFloat()) {
                param.setCheckFloat(false);
            }
            Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(),getAreaSetting().getAreaRangeStart());
            if (member != null ) {
                List<IDimensionMember> members = member.getMembers();
                if(CollectionUtils.isNotEmpty(members)) {
                    Set<Long> excludeIds = new HashSet<>(16);
                    IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
                    // Members whose number equals the dimension number are re-resolved in the
                    // area's view, so their id and number match that view. Excluded members are
                    // sent to the picker as exclusion ids.
                    for (IDimensionMember iDimensionMember : members) {
                        if (iDimensionMember.getNumber().equals(dimsion.getNumber())) {
                            Member memberByAnyView = iModelCacheHelper.getMember(dimsion.getNumber(), viewId, iDimensionMember.getNumber());
                            if (memberByAnyView != null) {
                                iDimensionMember.setNumber(memberByAnyView.getNumber());
                                iDimensionMember.setId(memberByAnyView.getId());
                            }
                        }
                        if (((DefaultDimMember) iDimensionMember).getIsExclude()) {
                            excludeIds.add(iDimensionMember.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(excludeIds)) {
                        param.setExcludeMemberIds(excludeIds);
                    }
                }
                param.setMemberInfo(SerializationUtils.serializeToBase64(member));
            }
            param.setBizModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
            if (SysDimensionEnum.Account.getNumber().equals(dimsion.getNumber())) {
                Long dataSet = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
                // For Account with a dataset set, the picker is limited to members of that dataset
                // or of dataset 0.
                if (dataSet != null && dataSet != 0L) {
                    List<QFilter> qFilters = new ArrayList<>(16);
                    QFilter qFilter = new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0));
                    qFilters.add(qFilter);
                    param.setqFilters(qFilters);
                    param.setDatasetId(dataSet);
                }
            }
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimsion.getNumber())) {
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("number", "!=", "BudgetOccupation"));
                param.setQueryDecompose(true);
            }

            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            String rangeType = "0";
            if (entryentity.size() >= index) {
                DynamicObject dynamicObject = (DynamicObject)entryentity.get(index);
                rangeType = dynamicObject.getString(RANGETYPE);
            }
            // closedCallBack parses this key to find the dimension column, for example "dim0" for
            // the first dimension.
            getPageCache().put("currentEntityField", clickKey); // “dim0”
            List<String> filterDims = this.getTemplateModel().getFilterDims();
            // System variables are offered only for the Entity dimension, and only when Entity is
            // not one of the template's filter dimensions.
            param.setNeedSysVar(SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber()) && (!CollectionUtils.isNotEmpty(filterDims) || !filterDims.contains(SysDimensionEnum.Entity.getNumber())));
            param.setEnableView(false);

            ExcludeItemParam varExcludeItemParam = new ExcludeItemParam().setNotEnableTypeString("E");
            param.setExcludeParam(new ExcludeParam().setExcludeItemParamList(Lists.newArrayList(varExcludeItemParam)));

            // Detail rows allow only the member itself, direct sub-details excluding the member,
            // and all details. Total rows allow every non-level range except the ancestor ranges,
            // all-detail-including and direct-sub-detail-excluding.
            if ("0".equals(rangeType)) {
                List<String> useRange = new ArrayList<>();
                useRange.add(RangeEnum.ONLY.getIndex() + "");
                useRange.add(RangeEnum.DIRECTSUB_DETAIL_EXCLUDE.getIndex() + "");
                useRange.add(RangeEnum.ALL_DETAIL.getIndex() + "");
                showMuliteF7View(param, dimsion, viewId, useRange);
            }else{
                List<String> useRange = Arrays.stream(RangeEnum.valuesByNoLevel()).map(r -> String.valueOf(r.getIndex())).collect(Collectors.toList());

                useRange.removeIf(item -> item.equals(String.valueOf(RangeEnum.ALL_DETAIL_INCLUDE.getIndex()))
                        || item.equals(String.valueOf(RangeEnum.ANCESTOR.getIndex()))
                        || item.equals(String.valueOf(RangeEnum.ANCESTOR_EXCLUDE.getIndex())));

                useRange.removeIf(item -> item.equals(String.valueOf(RangeEnum.DIRECTSUB_DETAIL_EXCLUDE.getIndex())));

                showMuliteF7View(param, dimsion, viewId, useRange);
            }
        }
    }

    /**
     * Checks the grid and the entity before confirm, shows the first problem as a notification,
     * and returns false. Ranges must be well-formed, lie inside the area's valid float range, and
     * not overlap pairwise. Each total row needs members in every slot, no properties in fixed
     * slots, at least one float slot and a bounded sort-dimension combination count. Each detail
     * row needs more than one float row, complete slots, no fixed properties and at least one
     * float slot. Finally, Entity may not mix system variables with members or custom variables.
     */
    private boolean validate() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> floatRanges = new ArrayList<>(16);
        IMultiAreaSetting areaRange = getAreaSetting();
        Map<String, List<PropertyObj>> propertysMap = areaRange.getDimPropertys();
        String validFloatRange = FixTemplateProcessHelper.getValidFloatRange(areaRange, propertysMap);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject)dynamicObjects.get(i);
                String floatRange = dynamicObject.getString(FLOATRANGE);

                // 区域规范
                if (!FixTemplateProcessHelper.validateArea(floatRange) || !SpreadAreaUtil.isInArea(floatRange, validFloatRange)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域。", "BgFloatSettingPlugin_3", "epm-eb-formplugin", new Object[]{validFloatRange}));
                    return false;
                }
                floatRanges.add(floatRange);

            }

            // Every pair is compared once, and the first overlapping pair found is reported.
            if (floatRanges.size() > 1) {
                for (int i = 0; i < floatRanges.size(); i++) {
                    for (int j = i+1; j < floatRanges.size(); j++) {
                        if(ExcelUtils.isOverlap(floatRanges.get(i), floatRanges.get(j))){
                            this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1与%2存在重叠的区域。", "BgFloatSettingPlugin_5", "epm-eb-formplugin", new Object[]{floatRanges.get(i), floatRanges.get(j)}));
                            return false;
                        }
                    }
                }
            }


        }

        BatchMembEntity batchMembEntity = getBatMembEntityModel();

        if ( batchMembEntity != null) {
            List<RowColDimMember[]> rowColDimMembers = batchMembEntity.getMemberRows();
            List<List<FixReportSortDiminfoDto>> sortInfoList = batchMembEntity.getSortInfoList();
            if (rowColDimMembers != null && rowColDimMembers.size() > 0) {
                // 判断维度成员是否为空，以及汇总行的明细组合和成员组合数量
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                List<String> largeMaxCountRangeList = new ArrayList<>(entryentity.size());
                for (int i = 0; i < rowColDimMembers.size(); i++) {
                    DynamicObject dynamicObject_i = (DynamicObject)entryentity.get(i);
                    String rangetype = dynamicObject_i.getString(RANGETYPE); // “0” => 浮动
                    // Row numbers in the messages are 1-based, hence i + 1.
                    if ("1".equals(rangetype)) {
                        RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);

                        List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(sortInfoList) && sortInfoList.size() >= i) {
                            sortDiminfoDtos = sortInfoList.get(i);
                        }
                        Set<String> sortDimNumbers = new HashSet<>(16);
                        if (CollectionUtils.isNotEmpty(sortDiminfoDtos)) {
                            for (FixReportSortDiminfoDto sortDiminfoDto : sortDiminfoDtos) {
                                sortDimNumbers.add(sortDiminfoDto.getDimnumber());
                            }
                        }

                        boolean isEmpty = false;
                        boolean hasFloat = false;
                        boolean isError = false;
                        int i2 = 0;
                        boolean fixMemberIsProperty = false;
                        List<Boolean> leafColFlag = new ArrayList<>(rowColDimMember.length);
                        // Starts at 1 and is multiplied by each sort dimension's expanded member
                        // count. Two sort dimensions expanding to 40 and 30 members give 1200,
                        // which exceeds the limit.
                        Integer totalCount = 1; // 汇总次数
                        for (int i1 = 0; i1 < rowColDimMember.length; i1++) {
                            RowColDimMember colDimMember = rowColDimMember[i1];
                            if (colDimMember == null || colDimMember.getMembers() == null || colDimMember.getMembers().size() == 0) {
                                isEmpty = true;
                                break;
                            }
                            List<IDimensionMember> members = colDimMember.getMembers();
                            if (colDimMember != null && !colDimMember.isFloat()) {
                                IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
                                // 不是浮动设置具体值不能是123!aa格式
                                if (iDimensionMember != null) {
                                    fixMemberIsProperty = true;
                                    break;
                                }

                            }

                            if (colDimMember != null && colDimMember.isFloat()) {
                                hasFloat = true;
                            }


                            // 若指定的成员范围导致汇总行返回结果集总和超过1000,则管控。
                            IDimension dimsion = batchMembEntity.getDimensions().get(i1);
                            Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(),getAreaSetting().getAreaRangeStart());

                            boolean oneDimHasLeaf = false;
                            Integer oneDimMentersCount = 0;
                            for (IDimensionMember member : members) {
                                if (member == null) {
                                    isEmpty = true;
                                    break;
                                }
                                // Excluded members neither count toward the combination total nor
                                // decide whether the dimension has a leaf.
                                boolean isExclude = ((DefaultDimMember)member).getIsExclude();
                                if(isExclude){
                                    continue;
                                }

                                // Each member is expanded by its scope in the area's view, and the
                                // counts of all expansions are added up for this dimension.
                                List<Member> member2 = modelCache.getMember(dimsion.getNumber(), viewId, member.getNumber(), member.getScope());
                                oneDimMentersCount = oneDimMentersCount + member2.size();
                                if (member2 != null && member2.size() > 0) {
                                    Member result = member2.stream().filter(x -> x.isLeaf()).findAny().orElse(null);
                                    if (result != null) {
                                        oneDimHasLeaf = true;
                                    }
                                } else if (member2 == null && !member.getNumber().startsWith("@")) {
                                    //查出来的成员为空，且不是变量成员，则此行异常
                                    isError = true;
                                    i2 = i1;
                                }
                            }
                            if (sortDimNumbers.contains(dimsion.getNumber())) {
                                // 与汇总行有关联的推算总行数
                                totalCount = totalCount * oneDimMentersCount;
                            }

                            if (isEmpty || isError) {
                                break;
                            }
                            leafColFlag.add(oneDimHasLeaf);
                        }

                        // 维度成员设置不完整
                        if (isEmpty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。", "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }
                        if (fixMemberIsProperty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不支持自定义属性，请重新选择。", "BgFloatSettingPlugin_15", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }
                        if (isError) {
                            // 范围无有效成员
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行，第%2列所选范围无有效成员，请修改设置。", "BgFloatSettingPlugin_12", "epm-eb-formplugin", new Object[]{i + 1, i2 + 1}));
                            return false;
                        }
                        // The stream yields false when some dimension had no leaf and true when
                        // all had one. So the row is rejected only when every checked dimension's
                        // expansion contains a leaf.
                        if (leafColFlag.size() > 0 && leafColFlag.stream().filter(x -> x == false).findAny().orElse(true)) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行包含明细维度组合，请修改设置。", "BgFloatSettingPlugin_11", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }


                        if (!hasFloat) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：请设置至少一个浮动成员。", "BgFloatSettingPlugin_8", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }

                        // Rows above the limit are collected instead of being reported at once, so
                        // one notification lists all of them after the loop.
                        if (totalCount > ALLOW_MAX_COUNT) {
                            largeMaxCountRangeList.add(dynamicObject_i.getString(FLOATRANGE));
                        }

                    } else {// 明细区域
                        // Detail partitions must span at least two rows.
                        if (dynamicObject_i.getInt(FLOATSIZE) <= 1) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行浮动类型为明细区域，浮动行数设置应大于1行。", "BgFloatSettingPlugin_16", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }


                        RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                        boolean hasFloat = false;
                        boolean fixMemberIsProperty = false;
                        for (RowColDimMember m : rowColDimMember) {
                            if (m != null && (m.getMembers() == null || m.getMembers().size() == 0)) {
                                this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。", "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i + 1}));
                                return false;
                            }
                            if (m != null && !m.isFloat()) {
                                List<IDimensionMember> members = m.getMembers();
                                IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
                                // 不是浮动设置具体值不能是123!aa格式
                                if (iDimensionMember != null) {
                                    fixMemberIsProperty = true;
                                    break;
                                }

                            }

                            if (m != null && m.isFloat()) {
                                hasFloat = true;
                            } else if (null == m) {
                                this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。", "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i + 1}));
                                return false;
                            }
                        }

                        if (fixMemberIsProperty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不支持自定义属性，请重新选择。", "BgFloatSettingPlugin_15", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }
                        if (!hasFloat) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：请设置至少一个浮动成员。", "BgFloatSettingPlugin_8", "epm-eb-formplugin", new Object[]{i + 1}));
                            return false;
                        }

                    }

                }

                // All oversized ranges are joined with ";" into one notification.
                if (CollectionUtils.isNotEmpty(largeMaxCountRangeList)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1汇总行的汇总维度成员排列组合超过1000条，为应用体验和性能考虑系统作了限制，请检查设置是否有误，如确实需要建议分设多个汇总行。", "BgFloatSettingPlugin_17", "epm-eb-formplugin", new Object[]{String.join(";", largeMaxCountRangeList)}));
                    return false;
                }
            }
        }

        // 验证浮动成员是否存在系统变量和成员或自定义变量同时出现在同一区域的问题
        boolean hasSysVarAndMemberb = checkHasSysVarAndMember(batchMembEntity);
        if(hasSysVarAndMemberb){
            this.getView().showTipNotification(ResManager.loadKDString("同一数据区域系统变量与成员或自定义变量不能同时存在。", "BgFloatSettingPlugin_24", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 检查批量设置中同一数据区域的组织维度上是否存在系统变量与成员或自定义变量同时设置的情况
     * @return true:存在同一个数据区域系统变量与成员同时存在情况
     */
    private boolean checkHasSysVarAndMember(BatchMembEntity batchMembEntity){
        if (batchMembEntity == null || batchMembEntity.getDimensions() == null || batchMembEntity.getMemberRows() == null) {
            return false;
        }

        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();

        // Finds the Entity dimension's position; without it there is nothing to check.
        int entityDimIndex = -1;
        for (int i = 0; i < dimensions.size(); i++) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimensions.get(i).getNumber())) {
                entityDimIndex = i;
                break;
            }
        }

        if (entityDimIndex == -1) {
            return false;
        }

        boolean hasSysVar = false;
        boolean hasCustomVar = false;
        boolean hasNormalMember = false;

        // Flags are gathered over all rows of the area. A system variable in one row and a plain
        // member in another row therefore still count as a conflict.
        for (int rowIndex = 0; rowIndex < memberRows.size(); rowIndex++) {
            RowColDimMember[] rowMembs = memberRows.get(rowIndex);
            if (rowMembs == null || entityDimIndex >= rowMembs.length) {
                continue;
            }

            RowColDimMember entityMember = rowMembs[entityDimIndex];
            if (entityMember == null || entityMember.getMembers() == null || entityMember.getMembers().isEmpty()) {
                continue;
            }

            List<IDimensionMember> members = entityMember.getMembers();

            if (!hasSysVar) {
                hasSysVar = members.stream().anyMatch(m ->
                        RangeF7PropertyCataEnum.SysVar.getIndex().equals(((DefaultDimMember) m).getType()));
            }

            if (!hasCustomVar) {
                hasCustomVar = members.stream().anyMatch(m ->
                        RangeF7PropertyCataEnum.Var.getIndex().equals(((DefaultDimMember) m).getType()));
            }

            if (!hasNormalMember) {
                hasNormalMember = members.stream().anyMatch(m -> {
                    String type = ((DefaultDimMember) m).getType();
                    return RangeF7PropertyCataEnum.Member.getIndex().equals(type);
                });
            }

        }
        if ((hasSysVar && hasNormalMember) || (hasSysVar && hasCustomVar)) {
            return true;
        }
        // When no row picked a plain Entity member, fixed Entity members already written in the
        // area sheet count as well.
        if (!hasNormalMember) {
            hasNormalMember = hasEntityMemberInAreaSheet();
        }
        if (hasSysVar && hasNormalMember){
            return true;
        }

        return false;
    }

    /**
     * 检查当前数据区域的sheet上是否存在维度为组织、且已设置成员的cell
     * @return true:存在Entity维度已设置成员的cell
     */
    private boolean hasEntityMemberInAreaSheet() {
        // Looks for a cell tagged with the Entity dimension and a non-empty member number, which
        // are the user objects that sync writes for fixed members.
        IMultiAreaSetting areaSetting = getAreaSetting();
        if (areaSetting == null) {
            return false;
        }

        ISheet sheet = areaSetting.getAreaSheet();
        if (sheet == null) {
            return false;
        }

        List<List<ECell>> table = sheet.getTable();
        if (table == null || table.isEmpty()) {
            return false;
        }

        for (int i = 0; i < table.size(); i++) {
            List<ECell> row = table.get(i);
            if (row == null || row.isEmpty()) {
                continue;
            }

            for (int j = 0; j < row.size(); j++) {
                ECell cell = row.get(j);
                if (cell == null || !cell.hasUserObject()) {
                    continue;
                }

                Object dimNumberObj = cell.getUserObject("dimnumber");
                if (dimNumberObj == null) {
                    continue;
                }

                String dimNumber = dimNumberObj.toString();
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {

                    Object numberObj = cell.getUserObject("number");
                    if (numberObj != null && StringUtils.isNotEmpty(numberObj.toString())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Loads the template model once. The parent view's cache wins over this form's show parameter,
     * and an empty template yields a new FixTemplateModel. The base info from the show parameter
     * is then set on whichever model was loaded.
     */
    private ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }

        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        }else {
            templateModel = (ITemplateModel)FixtemplateSerializerUtil.read(template);
        }

        String baseinfo = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            this.templateModel.setTemplateBaseInfo((BgTemplate)ObjectSerialUtil.deSerializedBytes(baseinfo));
        }

        return this.templateModel;
    }

    /**
     * Loads the area setting once, preferring the serialized copy in the parent view's cache.
     * Otherwise the area parameter is looked up in the template model. Failing that, an area
     * matches when the parameter starts with the area's start cell and the parameter's end cell
     * starts with the letters of the area's end cell, so "B3:F10" matches an area "B3:F12". Throws
     * when nothing matches.
     */
    private IMultiAreaSetting getAreaSetting() {
        if (area_Setting != null) {
            return area_Setting;
        }

        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String as = pageCache.get(AREASETTING);
        if (StringUtils.isEmpty(as)) {
            String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
            area_Setting = this.getTemplateModel().getAreaRangeByArea(area);
            if (area_Setting == null) {

                List<IMultiAreaSetting> areaRanges = this.getTemplateModel().getAreaRanges();
                for (IMultiAreaSetting areaRange : areaRanges) {
                    String areaRange1 = areaRange.getAreaRange();
                    String[] split = areaRange1.split(":");
                    if (StringUtils.isNotEmpty(area) && area.startsWith(split[0])) {
                        String endChar = split[1].replaceAll("[^a-zA-Z]", "");
                        String[] split1 = area.split(":");
                        if (split1.length > 1) {
                            if (split1[1].startsWith(endChar)) {
                                area_Setting = areaRange;
                                break;
                            }

                        }

                    }
                }

            }
        }else {
            area_Setting = (IMultiAreaSetting)ObjectSerialUtil.deSerializedBytes(as);
        }

        if (area_Setting == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一个区域范围。","FixTemplateProcess_31", "epm-eb-formplugin",new Object[0]));
        }
        return area_Setting;
    }

    @Override
    public Long getModelId() {
        // Returns the id cached by afterCreateNewData, or 0 before it has been cached.
        String cacheStr = getPageCache().get("modelId");
        if (cacheStr == null) {
            return 0L;
        }
        return Long.valueOf(cacheStr);
    }


    private Map<String, List<PropertyObj>> getAllMemberProperties() {
        return memberProperties;
    }

    /**
     * Queries custom properties only for member numbers that are not cached yet and adds the
     * results to memberProperties. Returns an entry for every requested number, with an empty list
     * for numbers the query did not return.
     */
    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum) {
        Map<String, List<PropertyObj>> allPropertys = getAllMemberProperties();
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(new ArrayList<String>(copyMemNums), getModelId(), dimNum);
            allPropertys.putAll(memEntitys);
        }

        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                result.put(memNum, new ArrayList<>(1));
            }
        }
        return result;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // After a new-entry operation, the parent's cache receives this page id and the index of
        // the last row, which is the row just added.
        if("newentry".equals(evt.getOperateKey())){
            int cnt = getModel().getEntryRowCount(ENTRYENTITY);
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            pageCache.put("pageid",this.getView().getPageId());
            pageCache.put("row",String.valueOf(cnt-1));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Remembers the clicked toolbar item so that afterAddRow can tell which add button created
        // the row.
        this.getPageCache().put(ITEM_KEY, itemKey);

    }

    /**
     * 汇总行排序维度设置的显示名称
     */
    private String getSortInfoName(List<FixReportSortDiminfoDto> sortInfoList){
        // Each rule becomes one localized sentence with the dimension name, the level order, the
        // sort field and the order within a level, and the sentences are joined with ";". A value
        // of "0" means ascending for both orders and number for the sort field; any other value
        // means descending or name.
        if (CollectionUtils.isEmpty(sortInfoList)) {
            return "";
        }

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        String sortUP = ResManager.loadKDString("升序", "BgFloatSettingPlugin_9", "epm-eb-formplugin");
        String sortDown = ResManager.loadKDString("降序", "BgFloatSettingPlugin_10", "epm-eb-formplugin");
        String byName = ResManager.loadKDString("名称", "ExportTemplatePlugin_4", "epm-eb-formplugin");
        String byNumber = ResManager.loadKDString("编码", "ExportTemplatePlugin_3", "epm-eb-formplugin");

        List<String> showList = new ArrayList<>(sortInfoList.size());

        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfoList) {
            Dimension dimension = orCreate.getDimension(fixReportSortDiminfoDto.getDimnumber());
            String levelsort = fixReportSortDiminfoDto.getLevelCombo().equals("0")? sortUP : sortDown;
            String sortBy = fixReportSortDiminfoDto.getSortOrder().equals("0")? sortUP : sortDown;
            String orderBy = fixReportSortDiminfoDto.getOrderBy().equals("0")? byNumber : byName;

            String result = ResManager.loadResFormat("%1$s维度层级%2$s，层级内%3$s%4$s", "BgFloatSettingPlugin_6", "epm-eb-formplugin", new Object[]{dimension.getName(), levelsort, orderBy, sortBy});
            showList.add(result);
        }

        return String.join(";", showList);
    }

}

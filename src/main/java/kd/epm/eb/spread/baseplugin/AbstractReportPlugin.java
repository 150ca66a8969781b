/*
 * Base form plugin that builds a report grid from a template. It expands row and column members
 * per partition, fixes page, viewpoint and hidden dimensions plus the current entity, runs one
 * cube query, and places values below and to the right of the headers. Alternatively a subclass
 * can supply a spread manager through setEbSpreadManager; it is cached in the page cache, its
 * first sheet is shown, and lock and then style controllers run on it. rowMembers, colMembers,
 * rowDims, colDims and sheet persist after a build, so writeHeaders, handleFilterHidden and
 * getCellMember can map grid positions back to members. cellClick events record the selection in
 * spreadSelector.
 */
package kd.epm.eb.spread.baseplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 报表插件基类：按模板展开行列成员，以页面维、视点维、隐藏维及当前组织为固定成员，
 * 从多维库取数，生成报表表格并交给表格控件显示。
 */
public abstract class AbstractReportPlugin extends AbstractFormPlugin {

    private ITemplateModel templateModel;
    private Long processId;
    private Long taskProcessId;
    private String processType;
    /**
     * Page dimension number to the chosen member id. The setter replaces null with an empty map,
     * so getPageMembers never reads a null map.
     */
    private Map<String, Long> defaultDimMember = new HashMap<>(16);
    private String currentEntityNumber;
    private String currentEntityLongNumber;
    private String currentEntityViewId;
    private List<Map<String, List<MemberCondition>>> filterMemberMap;
    private Object sysCurVarMemberMap;
    protected static final Log log = LogFactory.getLog(AbstractReportPlugin.class);
    protected SpreadContainer spreadContainer;
    /** 最近一次锁定单元格的上下文 */
    protected SpreadLockContext spreadLockContext;
    private SpreadLockContext spreadStyleControlContext;
    protected IEbSpreadManager spreadManager;
    private boolean modified;
    private kd.epm.eb.ebSpread.domain.view.SpreadSelector spreadSelector;
    /** 是否从多维库取数 */
    protected boolean refreshData = true;

    /** 展开后的行、列：每行（列）为维度 → 成员 */
    protected final List<Map<String, Member>> rowMembers = new ArrayList<>(16);
    /**
     * Column c of the value area corresponds to sheet column rowDims.size()+c, just as row r of
     * rowMembers sits at getTopRows()+colDims.size()+r.
     */
    protected final List<Map<String, Member>> colMembers = new ArrayList<>(16);
    protected final List<String> rowDims = new ArrayList<>(2);
    protected final List<String> colDims = new ArrayList<>(2);
    protected ISheet sheet;
    /**
     * Absolute sheet row indices, header rows included, which are handed to the spread control as
     * they are.
     */
    protected final List<Integer> hiddenRows = new ArrayList<>(16);
    protected final List<Integer> hiddenCols = new ArrayList<>(16);
    private MemberDisplayTypeEnum rowDisplayType = MemberDisplayTypeEnum.NAME;
    private MemberDisplayTypeEnum colDisplayType = MemberDisplayTypeEnum.NAME;

    /** 报表上方留出的行数（标题等），表头从其下开始 */
    protected int getTopRows() {
        // Every layout offset adds this value, so an override moves headers, values, hiding and
        // selection mapping together.
        return 0;
    }

    /** 为报表表格建表格管理（固定或动态）；默认沿用已设置的表格管理 */
    protected IEbSpreadManager createSpreadManager(ISheet sheet, RangeModel dataArea) {
        // The default returns the current field unchanged, so buildReport keeps whatever manager
        // was already set.
        return spreadManager;
    }

    /** 页面上的表格控件：标识由子类给出 */
    @Override
    public void initialize() {
        super.initialize();
        // The default getSpreadKey reads the key from the container itself, so this condition
        // holds only when a subclass overrides getSpreadKey.
        if (spreadContainer == null && getSpreadKey() != null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        buildReport();
    }

    public IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
    }

    /**
     * 展开行列、取数并生成表格
     */
    protected void buildReport() {
        // Runs the whole build: expand rows and columns, gather members, query, fill values, write
        // headers, create the manager, then show the sheet.
        IModelCacheHelper modelCache = getModelCacheHelper();
        ITemplateModel templateModel = getTemplateModel();
        Map<String, Long> views = templateModel.getDimensionView();
        // Cleared first so that rebuilding replaces the layout instead of appending to it.
        rowDims.clear();
        colDims.clear();
        rowMembers.clear();
        colMembers.clear();
        IPartitionSetting partitions = templateModel.getPartitionSetting();
        expand(modelCache, views, templateModel.getAreaRangeEntry().getRowdimensions(),
                partitions == null ? null : partitions.getRowPartition(), rowDims, rowMembers);
        expand(modelCache, views, templateModel.getAreaRangeEntry().getColdimensions(),
                partitions == null ? null : partitions.getColPartition(), colDims, colMembers);
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(16);
        // Fixed members become one-element sets. Row or column members of the same dimension are
        // added to those sets later, which makes them larger than one element.
        getFixedMembers().forEach((dim, number) -> memberInfo.put(dim, new HashSet<>(Set.of(number))));
        addMembers(memberInfo, rowMembers);
        addMembers(memberInfo, colMembers);
        Map<Map<String, String>, Object> values = new HashMap<>(64);
        // No query is made when refreshing is off or either axis is empty; the headers are still
        // written.
        if (refreshData && !rowMembers.isEmpty() && !colMembers.isEmpty()) {
            Map<String, Long> viewMap = new HashMap<>(views);
            // The current entity view replaces the template's view for the entity dimension.
            viewMap.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(currentEntityViewId));
            QueryRequest request = new QueryRequest(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getDatasetID(),
                    viewMap, memberInfo, null);
            for (BGCell cell : OlapCommService.getInstance().queryList(request)) {
                // Values are keyed by each cell's full member map, so a lookup succeeds only when
                // a key names exactly the same dimensions and members.
                values.put(cell.getMemberMap(), cell.getValue());
            }
        }
        sheet = new Sheet(templateModel.getTemplateBaseInfo().getName());
        // Values start below the title rows and one header row per column dimension, and to the
        // right of one header column per row dimension. With no title rows, two column dimensions
        // and one row dimension, the first value goes to row 2, column 1.
        int headRows = getTopRows() + colDims.size();
        int headCols = rowDims.size();
        for (int r = 0; r < rowMembers.size(); r++) {
            for (int c = 0; c < colMembers.size(); c++) {
                Map<String, String> key = new HashMap<>(16);
                // Only dimensions with exactly one member are fixed; the row and then the column
                // members fill in the rest. With {Entity:{E1}, Account:{A1,A2}, Period:{P1}}, the
                // row A2 and column P1 give the key {Entity:E1, Account:A2, Period:P1}.
                memberInfo.forEach((dim, numbers) -> {
                    if (numbers.size() == 1) {
                        key.put(dim, numbers.iterator().next());
                    }
                });
                rowMembers.get(r).forEach((dim, m) -> key.put(dim, m.getNumber()));
                colMembers.get(c).forEach((dim, m) -> key.put(dim, m.getNumber()));
                Object value = values.get(key);
                if (value != null) {
                    // Values that are not BigDecimal are converted from their string form.
                    sheet.setValue(headRows + r, headCols + c, value instanceof BigDecimal ? value : new BigDecimal(value.toString()));
                }
            }
        }
        writeHeaders();
        // Ends are inclusive, x is columns and y is rows; with an empty axis the end falls one
        // before the start.
        RangeModel dataArea = new RangeModel();
        dataArea.setX_start(headCols);
        dataArea.setX_end(headCols + colMembers.size() - 1);
        dataArea.setY_start(headRows);
        dataArea.setY_end(headRows + rowMembers.size() - 1);
        spreadManager = createSpreadManager(sheet, dataArea);
        showSheet();
    }

    /**
     * 按当前模板重新生成并显示报表，之后调用 afterRefreshSpread
     */
    public void refreshSpread() {
        // Subclasses may build a manager in initSpreadManager. If none exists, the sheet is
        // generated from the template instead. afterRefreshSpread runs in both cases.
        initSpreadManager();
        if (spreadManager == null) {
            buildReport();
        } else {
            rebuildSpreadReportView();
            rebuildPageView();
        }
        afterRefreshSpread();
    }

    /** 子类按模板建表格管理（如模板设计器）；未建时按行列成员生成表格 */
    protected void initSpreadManager() {
    }

    protected void rebuildSpreadReportView() {
    }

    protected void rebuildPageView() {
    }

    /** 报表刷新之后（子类在此重设行列成员的显示等） */
    public void afterRefreshSpread() {
    }

    /**
     * Appends to any set that already exists, so the fixed members come first. LinkedHashSet keeps
     * first-seen order and drops duplicates.
     */
    private static void addMembers(Map<String, Set<String>> memberInfo, List<Map<String, Member>> lines) {
        for (Map<String, Member> line : lines) {
            line.forEach((dim, m) -> memberInfo.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(m.getNumber()));
        }
    }

    /**
     * 行（列）维：每个分区的成员按范围展开后做笛卡尔积，各分区依次排下
     */
    public static void expand(IModelCacheHelper modelCache, Map<String, Long> views, List<IDimension> dimensions,
                               List<RowColPartition> partitions, List<String> dims, List<Map<String, Member>> lines) {
        // Dimension numbers are recorded even when there are no partitions. Within a partition,
        // the members of each entry, expanded by scope, are crossed with the lines so far; an
        // entry that expands to no members leaves the partition without lines. For example,
        // Account:[A1,A2] crossed with Version:[V1] gives 2 lines. The partitions are then listed
        // one after another.
        dimensions.forEach(dimension -> dims.add(dimension.getNumber()));
        if (dims.isEmpty() || partitions == null) {
            return;
        }
        for (RowColPartition partition : partitions) {
            if (partition.getRowColDimensionEntries().isEmpty()) {
                continue;
            }
            List<Map<String, Member>> partLines = new ArrayList<>(16);
            partLines.add(new LinkedHashMap<>());
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                String dim = entry.getDimension().getNumber();
                List<Member> members = new ArrayList<>(16);
                for (IDimensionMember member : entry.getMembers()) {
                    members.addAll(modelCache.getMemberSort(dim, views.get(dim), member.getNumber(), member.getScope()));
                }
                List<Map<String, Member>> next = new ArrayList<>(partLines.size() * Math.max(members.size(), 1));
                for (Map<String, Member> line : partLines) {
                    for (Member member : members) {
                        Map<String, Member> copy = new LinkedHashMap<>(line);
                        copy.put(dim, member);
                        next.add(copy);
                    }
                }
                partLines = next;
            }
            lines.addAll(partLines);
        }
    }

    /**
     * 固定成员：视点维、隐藏维、页面维（默认成员，否则模板的第一个成员）及当前组织
     */
    protected Map<String, String> getFixedMembers() {
        // Later puts win: a hidden dimension overrides a viewpoint, a page member overrides both,
        // and the current entity overrides everything.
        Map<String, String> fixed = new LinkedHashMap<>(16);
        List<IViewPointDimensionEntry> points = new ArrayList<>(getTemplateModel().getViewpointmembentry());
        points.addAll(getTemplateModel().getHidedimentry());
        for (IViewPointDimensionEntry point : points) {
            fixed.put(point.getDimension().getNumber(), point.getMember().getNumber());
        }
        fixed.putAll(getPageMembers());
        if (currentEntityNumber != null) {
            fixed.put(SysDimensionEnum.Entity.getNumber(), currentEntityNumber);
        }
        return fixed;
    }

    /**
     * 页面维的当前成员编码
     */
    public Map<String, String> getPageMembers() {
        // The default member id is looked up in the template's view for that dimension. When it is
        // missing or not found, the template's first member is used, and a page dimension with
        // neither is left out.
        Map<String, String> members = new LinkedHashMap<>(8);
        IModelCacheHelper modelCache = getModelCacheHelper();
        for (IPageDimensionEntry entry : getTemplateModel().getPagemembentry()) {
            String dim = entry.getDimension().getNumber();
            Long memberId = defaultDimMember.get(dim);
            Member member = memberId == null ? null : modelCache.getMember(dim, getTemplateModel().getDimensionView().get(dim), memberId);
            if (member != null) {
                members.put(dim, member.getNumber());
            } else if (!entry.getMembers().isEmpty()) {
                members.put(dim, entry.getMembers().get(0).getNumber());
            }
        }
        return members;
    }

    /**
     * Column headers fill rows top to top+colDims-1, starting at the first value column. Row
     * headers fill columns 0 to rowDims-1, starting at the first value row. The top-left block is
     * left empty.
     */
    private void writeHeaders() {
        int top = getTopRows();
        int headRows = top + colDims.size();
        int headCols = rowDims.size();
        for (int c = 0; c < colMembers.size(); c++) {
            for (int i = 0; i < colDims.size(); i++) {
                sheet.setValue(top + i, headCols + c, label(colMembers.get(c).get(colDims.get(i)), colDisplayType));
            }
        }
        for (int r = 0; r < rowMembers.size(); r++) {
            for (int j = 0; j < rowDims.size(); j++) {
                sheet.setValue(headRows + r, j, label(rowMembers.get(r).get(rowDims.get(j)), rowDisplayType));
            }
        }
    }

    /**
     * Combined forms join name and number with one space; any other type shows the name.
     */
    private static String label(Member member, MemberDisplayTypeEnum type) {
        switch (type) {
            case NUMBER:
                return member.getNumber();
            case NAMEANDNUMBER:
                return member.getName() + " " + member.getNumber();
            case NUMBERANDNAME:
                return member.getNumber() + " " + member.getName();
            case LONGNUMBER:
                return member.getLongNumber();
            default:
                return member.getName();
        }
    }

    /**
     * Does nothing until a spread container exists.
     */
    protected void showSheet() {
        if (spreadContainer != null) {
            spreadContainer.showSheet(sheet, hiddenRows, hiddenCols);
        }
    }

    /**
     * 按显示方式（MemberDisplayTypeEnum 的序号）重写行列成员的显示
     */
    public void buildSpreadRowColDimension(int displayType, Map<String, List<PropertyObj>> propertyMap) {
        // An unknown index yields null, which the overload below turns into NAME.
        MemberDisplayTypeEnum type = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(displayType);
        buildSpreadRowColDimension(type, type, propertyMap);
    }

    /**
     * Only the header cells are rewritten; values and hidden rows stay as they are.
     */
    public void buildSpreadRowColDimension(MemberDisplayTypeEnum rowType, MemberDisplayTypeEnum colType, Map<String, List<PropertyObj>> propertyMap) {
        rowDisplayType = rowType == null ? MemberDisplayTypeEnum.NAME : rowType;
        colDisplayType = colType == null ? MemberDisplayTypeEnum.NAME : colType;
        if (sheet != null) {
            writeHeaders();
            showSheet();
        }
    }

    /**
     * 筛选：行上某维成员不在该维的筛选成员中时隐藏该行
     */
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filters) {
        // Hiding is recomputed only when filters are given; with null or empty filters the earlier
        // hidden rows stay. A row is hidden when, for any filter dimension the row has, its member
        // number is not among that dimension's conditions. With a filter of {Account:[A1]}, the A2
        // row is hidden, while rows without an Account member are unaffected. Columns are never
        // hidden here.
        if (filters == null || filters.isEmpty() || sheet == null) {
            return;
        }
        hiddenRows.clear();
        int headRows = getTopRows() + colDims.size();
        for (int r = 0; r < rowMembers.size(); r++) {
            for (Map<String, List<MemberCondition>> filter : filters) {
                for (Map.Entry<String, List<MemberCondition>> dimFilter : filter.entrySet()) {
                    Member member = rowMembers.get(r).get(dimFilter.getKey());
                    if (member != null && dimFilter.getValue() != null && dimFilter.getValue().stream()
                            .noneMatch(condition -> member.getNumber().equals(condition.getNumber()))
                            && !hiddenRows.contains(headRows + r)) {
                        hiddenRows.add(headRows + r);
                    }
                }
            }
        }
        showSheet();
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember == null ? new HashMap<>(16) : defaultDimMember;
    }

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public void setCurrentEntityNumber(String currentEntityNumber) {
        this.currentEntityNumber = currentEntityNumber;
    }

    public void setCurrentEntityLongNumber(String currentEntityLongNumber) {
        this.currentEntityLongNumber = currentEntityLongNumber;
    }

    public String getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(String currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        this.filterMemberMap = filterMemberMap;
    }

    public void setSysCurVarMemberMap(Object sysCurVarMemberMap) {
        this.sysCurVarMemberMap = sysCurVarMemberMap;
    }

    public SpreadContainer getspreadContainer() {
        return spreadContainer;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public void setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    /** 表格管理：本次请求未设置时，取页面缓存中记下的（见 cacheSpreadManager） */
    public IEbSpreadManager getSpreadManager() {
        // The page cache is consulted only when the field is null, and the deserialized manager is
        // then kept in the field for the rest of the request.
        String cached = spreadManager == null && getPageCache() != null ? getPageCache().get("spreadManager") : null;
        if (cached != null) {
            spreadManager = kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cached);
        }
        return spreadManager;
    }

    /** 业务规则展示面板 */
    public static final String BIZ_RULE_PANEL = "bizrulepanel";

    /**
     * 业务规则展示面板的显示：handleVisible 时按 hiddenBoolean 隐藏或显示。
     */
    public void changeSplRuleStatus(boolean hiddenBoolean, boolean handleVisible) {
        if (handleVisible) {
            // When handleVisible is false, the panel is left as it is.
            getView().setVisible(!hiddenBoolean, BIZ_RULE_PANEL);
        }
    }

    /**
     * 页面维 F7 字段 → 维度编码（字段为 f7_ 加小写的维度编码）
     */
    public Map<String, String> getDimMapping() {
        // The keys follow page-dimension order, with the number lowercased in the default locale:
        // dimension ABC maps from f7_abc.
        Map<String, String> mapping = new LinkedHashMap<>(8);
        for (IPageDimensionEntry entry : getTemplateModel().getPagemembentry()) {
            String dim = entry.getDimension().getNumber();
            mapping.put("f7_" + dim.toLowerCase(), dim);
        }
        return mapping;
    }

    /**
     * 当前选中单元格的成员：固定成员，加上选区所在行列的成员
     */
    public Map<String, String> getCellMember() {
        // Only the start cell of the selection counts. CellReference gives 0-based indices, and
        // the header offsets are subtracted. With no title rows, one column dimension and one row
        // dimension, B3 gives row 2-1=1 and column 1-1=0. An index outside an axis adds nothing
        // for that axis, so a header cell yields only the other axis.
        Map<String, String> members = new LinkedHashMap<>(getFixedMembers());
        if (spreadSelector != null && sheet != null) {
            org.apache.poi.ss.util.CellReference ref = new org.apache.poi.ss.util.CellReference(spreadSelector.getStartPosition());
            int row = ref.getRow() - getTopRows() - colDims.size();
            int col = ref.getCol() - rowDims.size();
            if (row >= 0 && row < rowMembers.size()) {
                rowMembers.get(row).forEach((dim, m) -> members.put(dim, m.getNumber()));
            }
            if (col >= 0 && col < colMembers.size()) {
                colMembers.get(col).forEach((dim, m) -> members.put(dim, m.getNumber()));
            }
        }
        return members;
    }

    /**
     * 页面维成员组合的键：维度:成员，按维度编码排序，以 | 分隔
     */
    public String getPageMembersKey() {
        // The TreeMap sorts by dimension number, so the key does not depend on template order:
        // {B:b1, A:a1} becomes "A:a1|B:b1".
        return new java.util.TreeMap<>(getPageMembers()).entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue()).collect(java.util.stream.Collectors.joining("|"));
    }

    /**
     * 报表附注（eb_reportattachment）的主键；没有时为 null
     */
    public Object getAttachementPk(Long modelId, Long processId, String membersKey, String type) {
        // The filter uses the process, members key and type; queryOne returns null when no row
        // matches.
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_reportattachment", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("reportprocess", "=", processId),
                        new kd.bos.orm.query.QFilter("memberskey", "=", membersKey), new kd.bos.orm.query.QFilter("type", "=", type)});
        return row == null ? null : row.get("id");
    }

    /**
     * 能否编辑附注：报表未提交、暂存或打回时为 1，否则为 0
     */
    public int canEditAttachement(Long reportProcessId) {
        kd.bos.dataentity.entity.DynamicObject process = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", reportProcessId)});
        String status = process == null ? null : process.getString("status");
        // A missing process, or any status other than the three listed, gives 0.
        return "1".equals(status) || "2".equals(status) || "5".equals(status) ? 1 : 0;
    }

    /**
     * 右键菜单加上预测：typeIndex 为 1 时为已显示预测的“隐藏预测”
     */
    public void adddPredictMenu(int typeIndex) {
        // Any typeIndex other than 1 gives the plain predict label.
        if (spreadContainer != null) {
            spreadContainer.addContextMenuItems("predict", typeIndex == 1
                    ? kd.bos.dataentity.resource.ResManager.loadKDString("隐藏预测", "AbstractReportPlugin_1", "epm-eb-spread")
                    : kd.bos.dataentity.resource.ResManager.loadKDString("预测", "AbstractReportPlugin_0", "epm-eb-spread"),
                    new kd.epm.eb.spread.command.style.ContextMenuWorkArea().setViewport(true));
        }
    }

    /** 表格中的数据被修改而未保存 */
    public boolean isModified() {
        return modified;
    }

    public kd.epm.eb.ebSpread.domain.view.SpreadSelector getSpreadSelector() {
        return spreadSelector;
    }

    /**
     * 设置表格管理：记入页面缓存，并把其表格交给表格控件（锁定、样式随之处理）
     */
    public void setEbSpreadManager(IEbSpreadManager spreadManager) {
        // The manager is cached before the display work, so later requests can restore it through
        // getSpreadManager.
        this.spreadManager = spreadManager;
        cacheSpreadManager();
        invokeWorkOperations();
    }

    /** 表格管理记入页面缓存 */
    protected void cacheSpreadManager() {
        // Stored as Base64 under "spreadManager", the same key that getSpreadManager reads.
        if (spreadManager != null && getPageCache() != null) {
            getPageCache().put("spreadManager", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(spreadManager));
        }
    }

    /** 一次交互的表格指令结束：表格控件的指令随发随送，没有攒下的指令 */
    protected void endSpreadProxy() {
    }

    /**
     * 表格显示的工作：显示表格，锁定单元格，处理样式
     */
    protected void invokeWorkOperations() {
        // Returns early when there is no first sheet. Otherwise the sheet field becomes that
        // sheet, the lock controllers run, and then the styles are applied. Locks must come first
        // so that the new style context can take the lock context's template style.
        if (spreadManager == null || spreadManager.getEbook() == null || spreadManager.getEbook().getSheet(0) == null) {
            return;
        }
        beforeSetSpreadJson();
        sheet = spreadManager.getEbook().getSheet(0);
        showSheet();
        List<ISpreadLockControl> lockControls = new ArrayList<>(4);
        resolveSpreadLockController(lockControls);
        lockCells(lockControls);
        beforeResolveStyles();
        List<ISpreadStyleControl> styleControls = new ArrayList<>(4);
        resolveSpreadStyleController(styleControls);
        spreadStyleControlContext = new SpreadLockContext(spreadManager, getTemplateModel());
        if (spreadLockContext != null) {
            spreadStyleControlContext.setTemplateStylePojo(spreadLockContext.getTemplateStylePojo());
        }
        styleControls.forEach(control -> control.control(spreadStyleControlContext));
        afterResolveStyles();
    }

    /** 锁定单元格的控制器 */
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
    }

    /** 样式的控制器 */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
    }

    protected SpreadLockContext getSpreadContext() {
        return new SpreadLockContext(getSpreadManager(), getTemplateModel());
    }

    /** 各控制器在上下文中记下要锁定的单元格，交给表格控件锁定 */
    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        // The context is stored in spreadLockContext before the controllers run. The spread
        // control is called only when some cell is to be locked.
        SpreadLockContext context = getSpreadContext();
        spreadLockContext = context;
        systemLockControllers.forEach(control -> control.control(context));
        if (spreadContainer != null && !context.getLockCells().isEmpty()) {
            spreadContainer.lockCells(context.getLockCells());
        }
        return context;
    }

    public SpreadLockContext getSpreadStyleControlContext() {
        return spreadStyleControlContext;
    }

    protected void beforeSetSpreadJson() {
    }

    protected void beforeResolveStyles() {
    }

    protected void afterResolveStyles() {
    }

    /** 表格单元格的值被修改 */
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // Any edit sets the flag, and nothing in this class clears it.
        modified = true;
    }

    /**
     * 按显示方式（MemberDisplayTypeEnum 的序号）写成员单元格的值：名称取 memName，编码取单元格的 number；
     * 长编码显示时记下维度
     */
    protected void setCellValueByDisplayType(int displayType, ECell cell, String memName, List<String> longDisplayDimNums) {
        // Falls back to memName when the cell has no number. For long numbers, the member is
        // looked up by dimension and number, its number is shown when the lookup fails, and each
        // dimension is recorded only once.
        Object number = cell.getUserObject("number");
        String num = number == null ? memName : number.toString();
        MemberDisplayTypeEnum type = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(displayType);
        switch (type == null ? MemberDisplayTypeEnum.NAME : type) {
            case NUMBER:
                cell.setValue(num);
                break;
            case NAMEANDNUMBER:
                cell.setValue(memName + " " + num);
                break;
            case NUMBERANDNAME:
                cell.setValue(num + " " + memName);
                break;
            case LONGNUMBER:
                Object dim = cell.getUserObject("dimnumber");
                Member member = dim == null ? null : getModelCacheHelper().getMember(dim.toString(), num);
                cell.setValue(member == null ? num : member.getLongNumber());
                if (dim != null && !longDisplayDimNums.contains(dim.toString())) {
                    longDisplayDimNums.add(dim.toString());
                }
                break;
            default:
                cell.setValue(memName);
        }
    }

    /**
     * 已布局的模板要含数据集的全部维度（页、视点、隐藏、行、列中任一处），缺少的维度列出后报错
     */
    public static void checkDimensionisAll(ITemplateModel templateModel) {
        // Returns silently when the layout, model or dataset info is missing. Otherwise every
        // template dimension is compared with the dataset's dimensions: if the dataset has A, B
        // and C and the template has A and C, the error lists B.
        if (templateModel == null || templateModel.getPartitionSetting() == null || templateModel.getTemplateBaseInfo() == null) {
            return;
        }
        Set<String> dims = new HashSet<>(16);
        templateModel.getPagemembentry().forEach(entry -> dims.add(entry.getDimension().getNumber()));
        templateModel.getViewpointmembentry().forEach(entry -> dims.add(entry.getDimension().getNumber()));
        if (templateModel.getHidedimentry() != null) {
            templateModel.getHidedimentry().forEach(entry -> dims.add(entry.getDimension().getNumber()));
        }
        dims.addAll(templateModel.getRowcolDims());
        List<String> missing = new ArrayList<>(2);
        for (kd.epm.eb.common.cache.impl.Dimension dimension : ModelCacheContext.getOrCreate(templateModel.getModelId())
                .getDimensionList(templateModel.getTemplateBaseInfo().getDatasetID())) {
            if (!dims.contains(dimension.getNumber())) {
                missing.add(dimension.getNumber());
            }
        }
        if (!missing.isEmpty()) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadResFormat(
                    "模板缺少维度：%s，请在模板中补上。", "AbstractReportPlugin_2", "epm-eb-spread", String.join(",", missing)));
        }
    }

    /** 表格控件的标识 */
    public String getSpreadKey() {
        // Null until a container is set.
        return spreadContainer == null ? null : spreadContainer.getKey();
    }

    /** 点选单元格 */
    public void cellClick(SpreadSelector selector) {
    }

    /**
     * 表格控件的事件：cellClick（参数 startPosition、endPosition，如 B3、D5）记下选区，再交给 cellClick
     */
    @Override
    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
        // Handles only cellClick events for this plugin's own spread, replacing the selector
        // before the cellClick hook runs.
        super.customEvent(e);
        if (e.getKey() != null && e.getKey().equals(getSpreadKey()) && "cellClick".equals(e.getEventName())) {
            com.alibaba.fastjson.JSONObject args = com.alibaba.fastjson.JSON.parseObject(e.getEventArgs());
            spreadSelector = new SpreadSelector(args.getString("startPosition"), args.getString("endPosition"));
            cellClick(spreadSelector);
        }
    }

    /**
     * 按表格类型（SpreadTypeEnum 的序号）记入页面缓存；模板引用了变量时，连同体系变量（维度 → 变量编码 → 名称）
     */
    protected void setCacheVar(ITemplateModel templateModel, int spreadType) {
        // spreadType is always cached; the variable map is cached only when the template's quoted
        // members call for it.
        getPageCache().put("spreadType", String.valueOf(spreadType));
        if ("1".equals(TemplateVarCommonUtil.getVarbaseforeb(templateModel.retrieveQuoteMembers()))) {
            getPageCache().put("templateVarMap", com.alibaba.fastjson.JSON.toJSONString(
                    TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", templateModel.getModelId())));
        }
    }

    /**
     * 行维表头按成员级次缩进：每列以该列最浅的级次为 0，记在单元格的 indent 上
     */
    protected void dealCellsIndent(IEbSpreadManager ebSpreadManager) {
        // Scans the row-header columns over the value rows. In each column, levels are made
        // relative to the shallowest member, so levels 3, 4 and 5 become indents 0, 1 and 2. Cells
        // without a number, without a dimension, or whose member is not found are left untouched.
        if (ebSpreadManager == null || ebSpreadManager.getEbook().getSheet(0) == null) {
            return;
        }
        ISheet ebSheet = ebSpreadManager.getEbook().getSheet(0);
        IModelCacheHelper modelCache = getModelCacheHelper();
        for (int col = ebSheet.getDimColStart(); col < ebSheet.getValueAreaColStart(); col++) {
            Map<ECell, Integer> levels = new LinkedHashMap<>(16);
            for (int row = ebSheet.getValueAreaRowStart(); row < ebSheet.getRealMaxRows(); row++) {
                ECell cell = ebSheet.getECellNotAdd(row, col);
                if (cell == null || cell.getUserObject("number") == null || cell.getUserObject("dimnumber") == null) {
                    continue;
                }
                Member member = modelCache.getMember(cell.getUserObject("dimnumber").toString(), cell.getUserObject("number").toString());
                if (member != null) {
                    levels.put(cell, member.getLevel());
                }
            }
            int min = levels.values().stream().min(Integer::compare).orElse(0);
            levels.forEach((cell, level) -> cell.setUserObject("indent", level - min));
        }
    }

    /**
     * 表头左上角的标题：行维（及其成员属性）的名称写在列维表头的最后一行，列维的名称写在行维表头的最后一列
     */
    protected void setTitleDimName(ITemplateModel templateModel, Map<String, List<PropertyObj>> propertyMap) {
        // Row dimension names go across the row just above the value area, starting at the first
        // dimension column, and each is followed by its property names. For example, dimensions
        // [A,B] where A has two properties give A, pA1, pA2, B. Column dimension names go down the
        // column just left of the value area. A side is skipped when the value area starts at
        // index 0.
        if (spreadManager == null || spreadManager.getEbook().getSheet(0) == null) {
            return;
        }
        ISheet ebSheet = spreadManager.getEbook().getSheet(0);
        int titleRow = ebSheet.getValueAreaRowStart() - 1;
        int titleCol = ebSheet.getValueAreaColStart() - 1;
        Map<String, String> names = new HashMap<>(8);
        templateModel.getAreaRangeEntry().getRowdimensions().forEach(d -> names.put(d.getNumber(), d.getName()));
        templateModel.getAreaRangeEntry().getColdimensions().forEach(d -> names.put(d.getNumber(), d.getName()));
        if (titleRow >= 0) {
            int col = ebSheet.getDimColStart();
            for (String dim : spreadManager.getRowpartitionDims()) {
                ebSheet.setValue(titleRow, col++, names.get(dim));
                for (PropertyObj property : propertyMap == null ? List.<PropertyObj>of() : propertyMap.getOrDefault(dim, List.of())) {
                    ebSheet.setValue(titleRow, col++, property.getName());
                }
            }
        }
        if (titleCol >= 0) {
            int row = ebSheet.getDimRowStart();
            for (String dim : spreadManager.getColpartitionDims()) {
                ebSheet.setValue(row++, titleCol, names.get(dim));
            }
        }
    }
}

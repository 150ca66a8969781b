package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    // region 全局变量
    // 当前方案对象缓存
    private DynamicObject scheme = null;
    // 行列页选择的维度
    private SchemeDimension schemeDimension = null;
    // 多浮动列相关映射，缓存浮动列标识和维度标识、预算实际率浮动列标识和对应的维度
    private DynamicKeyMapping dynamicKeyMapping = null;
    // 栏目信息
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    // 工具类
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    // endregion

    // region 核心生命流程


    // 获取列维度期间下介于最小与最大编码之间的明细期间
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {

        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions());
        // The range query needs a period dimension among the column dimensions. It fails if the
        // period dimension is only on rows or pages.
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("期间维度获取失败。",
                                                             "ExecuteAnalyseReportPlugin_14",
                                                             "epm-eb-formplugin", new Object[]{}));
        }

        Set<String> periods = new HashSet<>(16);
        List<Member> members = dimension.getMembers();
        members.forEach(e -> {

            // Each selected column period member is expanded to all its detail members with no
            // view (null). The set removes duplicates when selected members overlap.
            List<kd.epm.eb.common.cache.impl.Member> detailMembers =
                    modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                                               null, e.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            // Comparison is on the number strings and both bounds are strict, so minNumber and
            // maxNumber themselves are never returned. With bounds "M03" and "M06", "M04" and
            // "M05" are kept but "M03" and "M06" are not.
            detailMembers.stream()
                    .filter(k -> k.getNumber().compareTo(minNumber) > 0 && k.getNumber().compareTo(maxNumber) < 0)
                    .forEach(k -> periods.add(k.getNumber()));

        });
        return periods;
    }

    /**
     * @description 更新分录列
     */
    private void updateGridColumns() {
        // 获取当前运算的方案信息
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // 缓存浮动列标识和维度标识，用于在返回数据包后填充数据使用，并返回多浮动映射数据
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 获取所有行的输出列定义
        EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), schemeColSettings);
        // 更新分录列
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
        // 缓存数据结构，动态键-维度、预算实际率动态键-维度映射
        cacheDimKeyToMap(dynamicKeyMapping);
    }

    /**
     * @description F7选择事件
     * @param event 事件参数
     * @return void
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 判断是否需要终止
        if (check(null)) {
            // The F7 is cancelled before any member lookup when check reports that the page cannot
            // continue.
            event.setCancel(true);
            return;
        }
        // 控件key
        String controlKey = event.getProperty().getName();
        // 获取维度隐藏键和实际维度标识的映射
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 获取动态隐藏键和实际维度标识的映射关系
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        // 获取维度标识
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false, isAfterRange = false;
        // The two range fields are not in the panel key mapping, so they are handled as the budget
        // period dimension.
        if (dimKey == null
                && (controlKey.equals("range_pre") || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();

            if ("range_pre".equals(controlKey)) {
                isPreRange = true;
                // The "range_pre" choices are bounded by the value already picked in
                // "range_after". If nothing is picked, afterRange stays null.
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }
        }
        // Controls that are neither mapped dimensions nor the two range fields open with default
        // behaviour.
        if (dimKey == null) {
            return;
        }
        // 模型标识
        Long modelId = getModelId();
        // 业务模型
        Long bizModelId = getBizModelId();
        // 模型缓存
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Object source = event.getSource();
        if (source instanceof BasedataEdit) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimKey),
                                                            ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(getDataSetId());
            // 维度是否可选根节点
            f7Param.setCanSelectRoot(!dimension.isPreset());
            // 设置视图
            f7Param.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey));
            f7Param.setSwitchViewBySelMem(false);
            // 审计追踪维度设置显示分解
            if ("AuditTrail".equals(dimKey)) {
                f7Param.setHideDecompose(false);
            }
            // Range fields get the period-range filter in addition to the view and special-member
            // filters added below.
            if (isPreRange || isAfterRange) {
                f7Param.addCustomCommFilter(getPreRangeQFilter(afterRange, isPreRange));
            }
            List<QFilter> cusFilters = new ArrayList<>();
            // 获取视图下出数的成员
            Set<String> viewDimMembers = getViewDimMembers(dimKey, bizModelId);
            // A null set means the scheme shows all members, so no number filter is added.
            if (viewDimMembers != null) {
                cusFilters.add(new QFilter("number", "in", viewDimMembers));
            }
            addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /**
     * This overload chooses the bound. The (String, long) overload below builds the actual filter.
     */
    private QFilter getPreRangeQFilter(String afterRange, boolean isPreRange) {
        Long modelId = getModelId();
        QFilter rangeQFilter;
        if (isPreRange) {
            rangeQFilter = getPreRangeQFilter(afterRange, modelId.longValue());
        } else {
            // The "range_after" choices are bounded by the single-year maximum member. Without one
            // there is nothing to bound against, so this throws.
            String singleYearMaxMember = getSingleYearMaxMember(null);
            if (singleYearMaxMember == null) {
                throw new KDBizException("error");
            }
            rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId.longValue());
        }
        return rangeQFilter;
    }

    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        // 按页面缓存的特殊成员限制该维度的可选范围
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        // Dimensions without special members keep their full range.
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    /**
     * 返回需要进行过滤的成员
     *
     * @return <维度, 需要过滤的成员>
     */
    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = getPageCache().get("specialMemberMap");
        // Both a missing entry and an empty map return null, so addSpecialQFilter adds nothing.
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        Map<String, List<String>> specialMemberMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);
        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }

    /**
     * 获取数据集ID
     */
    protected long getDataSetId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        // The dataset id comes from the show parameter "dataset" and is passed to the member F7.
        return ConvertUtils.toLong(dataset);
    }

    /**
     * 预算前期
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        // View id 0 is passed, and all detail members under afterRange are used to find the
        // maximum.
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, Long.valueOf(0L), afterRange,
                                                                                      RangeEnum.ALL_DETAIL.getIndex());
        // 获取最大成员
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        // Without a maximum member no range can be built, so the F7 is stopped with an error
        // instead of opening unfiltered.
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。",
                                                             "ExecuteAnalyseReportPlugin_6",
                                                             "epm-eb-formplugin", new Object[]{}));
        }
        String maxMemberNumber = maxMember.getNumber();
        // The lower bound is the maximum number with its last two characters replaced by "01". For
        // example, "X12" gives "X01", and the filter becomes "X01" <= number <= "X12". A number
        // shorter than two characters makes substring throw.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }

    /**
     * 获取视图下的成员
     */
    private Set<String> getViewDimMembers(String dimKey, Long bizModelId) {
        // A linked set keeps members in the order the scheme entries expand them.
        Set<String> numberSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = getSchemeDimension();
        replaceEmptyDimensionMembers(schemeDimension);
        // 获取维度对象
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        // A dimension that is in none of row, column or page returns an empty set, not null. The
        // caller then still adds an "in" filter.
        if (dimension == null) {
            return numberSet;
        }
        //默认显示全部成员 不处理
        if (isAllMember(dimension, modelCacheHelper)) {
            return null;
        }
        Set<String> excludeNumbers = new HashSet<>(16);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            boolean isExclude = member.isExclude();
            if (isExclude) {
                excludeNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            memberList.forEach(e -> numberSet.add(e.getNumber()));
        }
        // Exclusions are removed only after every entry is expanded. A member that one entry
        // includes and another excludes is therefore dropped, whatever the entry order.
        numberSet.removeIf(excludeNumbers::contains);
        return numberSet;
    }

    /**
     * An empty member list counts as all members. Otherwise there must be exactly one member, and
     * it must be the root of the dimension's view. If no root is found, the result is false.
     */
    private boolean isAllMember(Dimension dimension, IModelCacheHelper modelCacheHelper) {
        List<Member> members = dimension.getMembers();
        if (CollectionUtils.isEmpty(members)) {
            return true;
        }
        if (members.size() == 1) {
            Member member = members.get(0);
            kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), dimension.getViewId());
            if (rootMember != null) {
                // For the budget period, only the plain ALL range counts as all members. Other
                // dimensions also accept ALL_EXCLUDE.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    return StringUtils.equals(member.getNumber(), rootMember.getNumber())
                            && RangeEnum.ALL.getIndex() == member.getRange();
                }
                return StringUtils.equals(member.getNumber(), rootMember.getNumber())
                        && (RangeEnum.ALL.getIndex() == member.getRange() || RangeEnum.ALL_EXCLUDE.getIndex() == member.getRange());
            }
        }
        return false;
    }

    /**
     * Search order is row, then column, then page. The first match wins.
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    /**
     * 获取指定维度
     */
    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        return executeAnalyseUtil.getDimension(dimensions, dimKey);
    }

    /**
     * 获取当前方案对象
     *
     * @return Scheme
     */
    public DynamicObject getCurScheme(FormShowParameter formShowParameter) {
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        // The scheme is loaded once per plugin instance. When it is read from the database, it is
        // written back into the show parameter as Base64, so later requests deserialize it instead
        // of querying again.
        if (scheme == null) {
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                // 获取当前方案
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");

                formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(scheme));
            }

        }
        return scheme;
    }


    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取当前方案
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * @param curScheme 方案对象
     * @description 获取指定方案的分析维度设置
     * @return SchemeDimension
     */
    private SchemeDimension getSchemeDimension(DynamicObject curScheme) {
        // 当前方案的分析维度设置
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(
                curScheme.getString("memberjson"));
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员信息获取失败。",
                                                             "ExecuteAnalyseReportPlugin_15",
                                                             "epm-eb-formplugin", new Object[]{}));
        }
        IModelCacheHelper modelCacheHelper =
                ModelCacheContext.getOrCreate(Long.valueOf(curScheme.getLong("model.id")));
        // 方案对应的业务模型
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(curScheme.getLong("bizmodel.id"));
        // Each dimension's view id is set from the scheme's business model. isAllMember and
        // getViewDimMembers read this view id later.
        schemeDimension.getRowDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getColDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getPageDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        return schemeDimension;
    }

    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {
        // Unlike getSchemeDimension, this method never writes the page cache. Callers that need
        // the result kept must go through cacheSchemeDimension.
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                schemeDimension = getSchemeDimension(curScheme);
                addNewCustomDim(schemeDimension, curScheme, formShowParameter);
            }
        }
        return schemeDimension;
    }

    public SchemeDimension getSchemeDimension() {
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                // The freshly built dimensions, including added custom dimensions, are cached so
                // later requests skip rebuilding them.
                schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return schemeDimension;
    }

    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        // The field and the page cache are updated together so both return the same object on this
        // request.
        this.putBase64Cache("schemeDimension", schemeDimension);
    }

    /**
     * @description 获取方案输出栏目
     */
    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {
        // The list is filled only while empty. If the scheme has no column settings, the cache and
        // the database are read again on every call.
        if (schemeColSettings.size() == 0) {
            List<SchemeColSetting> schemeColSettingCache = (List) getBase64Cache("schemeColSettings", () -> new ArrayList<>(0));
            if (CollectionUtils.isNotEmpty(schemeColSettingCache)) {
                schemeColSettings.addAll(schemeColSettingCache);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                // When there is no current scheme, settings are requested for id 0.
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(Long.valueOf(schemeId)));

                // Without a view there is no page cache to write to, so the settings are kept only
                // in the field.
                if (getView() != null) {
                    this.putBase64Cache("schemeColSettings", schemeColSettings);
                }
            }
        }
        return schemeColSettings;
    }

    /**
     * @description 获取模型id
     * @param formShowParameter 弹框入参
     * @return Long
     */
    public Long getModelId(FormShowParameter formShowParameter) {
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    /**
     * @description 获取模型id
     * @return Long
     */
    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // The exact "entryentity1" key is tested before the "entryentity_" prefix. Keep this order
        // if the checks are rearranged.
        if (controlKey.equals("entryentity1")) {
            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) {
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) {
            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {
            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            // Path labels send their clicks to this plugin through HyperLinkClickListener.
            label.addClickListener(this);
            e.setControl(label);
        }else if (ExecAnalyseConstant.FIX_ROWS.contains(controlKey)){
            EntryGrid grid = getControl("entryentity1");
            // 设置控件属性
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
        }
    }

    /**
     * @description 分录单据体列初始化
     * @return void
     */
    private void initEntityItemControl(OnGetControlArgs e) {
        // 控件key
        String controlKey = e.getKey();
        // 分录对象
        EntryGrid grid = getControl("entryentity1");
        // 判断是否为文本列
        if (controlKey.endsWith("_text")) {
            // 设置控件属性
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
            return;
        }
        // 获取缓存的动态键与浮动列的映射关系
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 获取动态键和维度标识的映射信息
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        // 获取动态键对应的标识
        String dimNumber = colKeys.get(controlKey);
        // Every other entry column must have a dimension mapping. A missing one means the grid and
        // the cached mapping disagree.
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败。",
                                                             "ExecuteAnalyseReportPlugin_16",
                                                             "epm-eb-formplugin", new Object[]{}));
        }
        // 获取所有筛选维度
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        // 判断当前标识是否属于行分割的维度
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            // 设置控件属性
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
        } else {
            // 文本类型的控件
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            // Budget-actual rate columns, and non-preset columns whose formula is a rate, are
            // shown as text. All other value columns are numeric.
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (preColType == null // 非预置列
                            && executeAnalyseUtil.isRateFormula(dimNumber, getSchemeColSettingMap()))) { // 判断是否为比率公式
                // 设置控件属性
                ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
            } else {// 设置控件属性
                ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.NumberField);
            }
        }
    }

    /**
     * @description 初始化查询条件
     */
    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl == null) {
            return;
        }
        Container entryGrid = (Container) entryControl;
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // Fields are added only while the panel is empty, so repeated onGetControl calls do not
        // add the query fields again.
        if (entryGrid.getItems()
                .isEmpty()) {
            FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
            List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
            executeAnalyseUtil.addThisViewToContainer(entryGrid, fieldEdits, getView());
        }
    }

}

package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private SchemeDimension schemeDimension = null;

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * Returns the single budget period implied by the current period filter, as "year" or
     * "year.period". It returns null when there are no conditions, when the filtered members span
     * more than one year prefix, when no member remains, or when the control value is neither a
     * String nor a DynamicObject.
     */
    private String getSingleYearMaxMember(List<MemberCondition> memberConditions) {
        final Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        String controlKey = executeAnalyseUtil.getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        // A null argument means the conditions are read from the panel's BudgetPeriod filter; an
        // empty list is treated the same as no filter.
        if (memberConditions == null) {
            memberConditions = this.getDimMemberQueryFilter(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (CollectionUtils.isEmpty(memberConditions)) {
            return null;
        }
        String yearNumber;
        String periodNumber;
        String budgetPeriodNumber;
        Object memberObj = this.getModel().getValue(controlKey);
        if (memberObj instanceof String) {
            yearNumber = null;
            periodNumber = null;
            List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = this.getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, SysDimensionEnum.BudgetPeriod.getNumber(), bizModelId);

            for (kd.epm.eb.common.cache.impl.Member member : finalFilterMembers) {
                String number = member.getNumber();
                // The dot is escaped because split takes a regex, and an unescaped "." would match
                // every character.
                String[] split = number.split("\\.");
                if (yearNumber == null) {
                    yearNumber = split[0];
                    if (split.length > 1) {
                        periodNumber = split[1];
                    }
                } else if (!yearNumber.equals(split[0])) {
                    return null;
                } else {
                    // A year-only member drops any period found so far, so the result falls back
                    // to the bare year unless a later member sets a period again.
                    if (split.length == 1) {
                        periodNumber = null;
                        continue;
                    }
                    if (split.length > 1) {
                        periodNumber = executeAnalyseUtil.comparePeriod(periodNumber, split[1]);
                    }
                }
            }
            if (periodNumber == null) {
                budgetPeriodNumber = yearNumber;
            } else {
                budgetPeriodNumber = yearNumber + "." + periodNumber;
            }
            return budgetPeriodNumber;
        } else if (memberObj instanceof DynamicObject) {
            String value = ((DynamicObject) memberObj).getString("number");
            return value;
        }

        return null;
    }

    /**
     * 获取当前列中 预算期间维度
     */
    private Dimension getPeriodDimension(List<Dimension> colDimensions) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return this.getDimension(colDimensions, periodNumber);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.dealQueryString();
        // 超链接点击事件
        EntryGrid entryGrid = this.getControl("entryentity1");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Only a query string that splits into exactly two parts around "&ac=" is acted on. On
     * "search", pending column members and total flags are promoted to the live cache keys. An
     * empty pending total flag clears "needTotal" rather than leaving the old value.
     */
    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        if ("search".equals(split[1])) {
            //查询过的参数变化，应该取出来赋值，并重置标识位需要查询的参数
            String colMembers_change = pageCache.getBigObject("colMembers_change");
            // An empty pending value keeps the previous "colMembers" unchanged.
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.putBigObject("colMembers", colMembers_change);
            }
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }
        } else if ("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * This is true only when the action part after "&ac=" is exactly "reset".
     */
    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return false;
        }
        return "reset".equals(split[1]);
    }

    @Override
    public String getBizAppId() {
        return getBizAppId4WF(false);
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        // 消息中心跳转时返回BGRP的appId
        return getAppIdFromMsgCentral4BGRP(appId, modelId);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * The caption is written only under the zh_CN language key.
     */
    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    /**
     * 新增自定义维度
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, DynamicObject curScheme, FormShowParameter formShowParameter) {
        long dataset = curScheme.getLong("bizmodel.id");
        long modelId = curScheme.getLong("model.id");
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(dataset);
        // 控制规则维
        Long bizModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dataset);
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);
        boolean isFullBudget = CommonUtils.hasBusinessModel(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            // 非全面预算时，仅添加控制规则维
            if (isFullBudget || controlDimension.contains(dimensionId)) {
            } else {
                continue;
            }
            if (checkContain(schemeDimension.getRowDimensions(), dimensionId)
                    || checkContain(schemeDimension.getColDimensions(), dimensionId)
                    || checkContain(pageDimensions, dimensionId)) {
                continue;
            }

            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            pageDimensions.add(dimension);

            String number = dimension.getNumber();
            Member member = Member.loadFormCache(
                    modelCacheHelper.getRootMember(number, dimension.getViewId()));
            // At this point the dimension is already in the page list, so the exception leaves it
            // there without members.
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin"));
            }
            member.setRange(RangeEnum.ALL.getIndex());
            List<Member> members = Collections.singletonList(member);
            dimension.setMembers(members);
        }

        boolean newEbForm = (formShowParameter != null && "true".equals(formShowParameter.getCustomParam("newEbForm"))) || NewEbAppUtil.isNewEbForm(this.getView());
        if (!newEbForm) {
            return;
        }

        // Only the first InternalCompany page dimension is removed.
        Dimension dimension = null;
        for (Dimension pageDimension : pageDimensions) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(pageDimension.getNumber())) {
                dimension = pageDimension;
                break;
            }
        }
        if (dimension != null) {
            pageDimensions.remove(dimension);
        }
    }

    /**
     * An empty list or a null id counts as not contained.
     */
    private boolean checkContain(List<Dimension> dimensions, Long dimensionId) {
        if (dimensions.size() == 0 || dimensionId == null) {
            return false;
        }

        for (Dimension dimension : dimensions) {
            if (dimension.getId().equals(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This builds a display string such as "Name_RangeName;Name2". Conditions whose property or
     * member cannot be resolved are skipped, and the range suffix is left off for ONLY or an
     * unknown range. Empty input gives "".
     */
    private String memberConditionToString(List<MemberCondition> conditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimNumber) {

        if (CollectionUtils.isEmpty(conditions)) {
            return "";
        }
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimNumber);

        List<String> list = new ArrayList<>(conditions.size());
        for (MemberCondition condition : conditions) {
            StringBuilder showItemValue = new StringBuilder();
            if (condition.isProp()) {
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(IDUtils.toLong(condition.getId()));
                if (propertyValue == null) {
                    continue;
                }
                showItemValue.append(propertyValue.getName());
            } else {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, IDUtils.toLong(condition.getId()));

                if (member == null) {
                    continue;
                }
                showItemValue.append(member.getName());
            }

            RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());
            if (rangeEnum != null && !(RangeEnum.ONLY == rangeEnum)) {
                showItemValue.append("_").append(rangeEnum.getName());
            }
            if (showItemValue.length() > 0) {
                list.add(showItemValue.toString());
            }

        }

        return StringUtils.join(list.toArray(), ";");

    }

    /**
     * This reads the default of the "showlevel" field on the report metadata, falling back to
     * false.
     */
    private boolean isShowLevel() {
        return (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_execanalysereport", "showlevel", () -> {
            return false;
        });
    }


    /**
     * Opens the balance detail form for a clicked control-balance cell. The query map is filled in
     * order: column member, then page members, then row members. A later put for the same
     * dimension overwrites an earlier one.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // 获取点击的字段
        String fieldName = hyperLinkClickEvent.getFieldName();
        Map<String, String> colKeyMap = this.getCurColKeyMap();
        String colKey = colKeyMap.get(fieldName);

        // Clicks on any column other than the control-balance column are ignored.
        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
        if (AnalysePreColType.CONTROL_BALANCE != preColType) {
            return;
        }
        if (StringUtils.isEmpty(colKey)) {
            return;
        }
        // 获取列key
        String colMember = fieldName.replace("entryentity_", "");
        colMember = colMember.replace("_" + colKey, "");
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String member = null;
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions == null || colDimensions.size() == 0) {
            return;
        }
        // Only the first column dimension is used to place the clicked column's member.
        Dimension dimension = colDimensions.get(0);

        if (StringUtils.isNotEmpty(colMember)) {
            // The amount-range column takes its period from the "range_after" panel value instead
            // of the column key.
            if ("amountrange".equals(colMember)) {
                member = this.getMinOrMaxPeriodNumber(this.getModel().getValue("range_after"), modelCacheHelper, false);
            } else {
                // 判断当前列维信息的预算期间标识
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    // 获取当前维度上的最大预算期间
                    member = this.getMinOrMaxPeriodNumber(colKeyMap.get(colMember), modelCacheHelper, false);
                } else {
                    member = colKeyMap.get(colMember);
                }
            }
        }

        if (StringUtils.isEmpty(member)) {
            return;
        }

        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(dimension.getNumber(), member);

        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            String controlKey = executeAnalyseUtil.getControlKey(number, queryParam);
            // 维度成员编码
            String memberNumber = (String) this.getValue(controlKey, "number");
            // A page period is only written when a non-empty period number results. Other page
            // dimensions are written even when their number is null.
            if ("BudgetPeriod".equals(number)) {
                String maxPeriodNumber = this.getMinOrMaxPeriodNumber(memberNumber, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(number, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(number, memberNumber);
            }
        }

        long dataSetId = this.getDataSetId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
        List<String> rowDimKeys = this.getRowDimKeys();
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, this.getCurColKeyMap());
        // Row keys and their control keys are paired by index, so both lists must be in the same
        // order, with rowDimKeys at least as long.
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String dimKey = rowDimKeys.get(i);
            String rowDimControlKey = rowDimControlKeys.get(i);
            String rowMemberIdStr = entryRowEntity.getString(rowDimControlKey);
            Long rowMemberId = ConvertUtils.toLong(rowMemberIdStr);
            kd.epm.eb.common.cache.impl.Member rowMember = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), rowMemberId);
            // Row members that cannot be resolved in the business model's view are left out, which
            // keeps any page or column value for that dimension.
            if (rowMember == null) {
                continue;
            }
            if ("BudgetPeriod".equals(dimKey)) {
                String maxPeriodNumber = this.getMinOrMaxPeriodNumber(rowMember, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(dimKey, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(dimKey, rowMember.getNumber());
            }
        }

        log.info("dimMemberMap: " + SerializationUtils.toJsonString(dimMemberMap));
        // A single member map is queried with the MONTH setting type, so only the first returned
        // balance is shown.
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(modelId, Lists.newArrayList(dimMemberMap), Lists.newArrayList(BgControlSettingTypeEnum.MONTH.getNumber()), true, true, bizModelId);
        if (balances == null || balances.size() == 0) {
            return;
        }

        IBudgetBalance balance = balances.iterator().next();
        Map<String, Object> params = new HashMap<>(16);
        Collection<Dimension> userDefineDims = balance.getBizModel().getUserDefinedDimensions();
        String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);

        List<String> controlDimensions = AnalyseBudgetQueryService.getInstance().getControlDimensions(modelId, bizModelId, dataSetId);
        // Every control dimension is mapped to the balance member of the first column dimension.
        // The map is passed Base64-serialized as "memberData".
        Map<String, Member> map = new HashMap<>(controlDimensions.size());
        for (String controlDimension : controlDimensions) {
            map.put(controlDimension, balance.getMember(this.isBudget(balance), dimension.getNumber()));
        }
        params.put("memberData", SerializationUtils.serializeToBase64(map));

        // The user-defined dimension member string is added to the balance map before it is
        // serialized for the detail form.
        Map<String, Object> toMaps = balance.toMap();
        toMaps.put("definedDimMem", memberString);
        log.info("balances: " + SerializationUtils.toJsonString(toMaps));
        params.put("budgetBalance", SerializationUtils.serializeToBase64(toMaps));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * The balance counts as a budget one when the actual long number of both the entity and the
     * account contains the budget long number. For example, "A!B" is contained in "A!B!C".
     */
    private boolean isBudget(IBudgetBalance bgBalance) {
        Member bgEntity = bgBalance.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member acEntity = bgBalance.getMember(false, SysDimensionEnum.Entity.getNumber());

        Member bgAccount = bgBalance.getMember(true, SysDimensionEnum.Account.getNumber());
        Member acAccount = bgBalance.getMember(false, SysDimensionEnum.Account.getNumber());
        // 实际成员长编码包含预算成员长编码时视为预算
        if (acEntity.getLongNumber().contains(bgEntity.getLongNumber()) && acAccount.getLongNumber().contains(bgAccount.getLongNumber())) {
            return true;
        }
        return false;
    }
}

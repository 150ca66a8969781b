/*
 * Finds approved adjustment bills whose head, budget-period or detail rows match the dimension
 * members in memInfoMap, and returns them as SourceDocItem rows. The work has two steps. First, a
 * SQL query built by hand over the bill, detail and optional period tables collects up to 100
 * distinct bill ids. Second, an ORM query loads the display fields of those bills, newest first,
 * and converts each one. Member numbers become ids through the model cache, using the view that
 * viewMap gives for each dimension. A blank or unresolved member adds no condition, so the filter
 * widens instead of failing.
 */
package kd.epm.eb.formplugin.datatrace.handler.sourcedoc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.AdjustBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;

/**
 * 调整单 SourceDocHandler.
 * <p>
 * 负责调整单的筛选查询以及返回对象。
 * 根据当前维度成员组合条件，通过 SQL JOIN 查询审批通过的调整单。
 * 调整单主表条件：fmodel（模型ID）、fbizmodelid（业务模型ID）、fbillstatus，以及 fversion、fdatatype、
 * fchangetype、fcurrency 等维度。
 * 调整单分录表条件：fentity、faccount、fmetric、finternalcompany 等基础维度，
 * 以及自定义维度字段（"f" + 维度 key）。
 * 预算周期存储在子表 t_eb_adjustbill_bp 中。
 */
public class AdjustDocHandler implements ISourceDocHandler {

    /** 调整单主表维度字段映射：[表字段名, 维度 number] */
    private static final String[][] HEAD_DIM_MAPPINGS = {
            {"fversion", SysDimensionEnum.Version.getNumber()},
            {"fdatatype", SysDimensionEnum.DataType.getNumber()},
            {"fchangetype", SysDimensionEnum.ChangeType.getNumber()},
            {"fcurrency", SysDimensionEnum.Currency.getNumber()}
    };

    /** 调整单分录表维度字段映射：[表字段名, 维度 number] */
    private static final String[][] ENTRY_DIM_MAPPINGS = {
            {"fentity", SysDimensionEnum.Entity.getNumber()},
            {"faccount", SysDimensionEnum.Account.getNumber()},
            {"fmetric", SysDimensionEnum.Metric.getNumber()},
    };

    /**
     * Resolves the business model from the dataset id and passes everything on. viewMap may be
     * null, because getMemberId checks for that before reading it.
     */
    @Override
    public List<SourceDocItem> querySourceDocs(DataTraceBaseInfo baseInfo, long datasetId,
                                               Map<String, String> memInfoMap) {
        Long modelId = baseInfo.getModelId();
        // This id filters bill.fbizmodelid and also selects which custom dimensions can add detail
        // conditions.
        Long bizModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        Map<String, Long> viewMap = baseInfo.getViewMap();
        return queryBillsBySql(modelId, bizModelId, datasetId, memInfoMap, viewMap);
    }

    /**
     * 基于 SQL JOIN 查询调整单
     * 先按维度条件查出单据ID（applydate desc，top 100），再查询单据详情
     */
    private List<SourceDocItem> queryBillsBySql(Long modelId, Long bizModelId, Long datasetId,
                                                Map<String, String> memInfoMap,
                                                Map<String, Long> viewMap) {
        // 获取模型缓存（用于维度 number→id 转换）
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // First step: matching bill ids only, capped at 100.
        Set<Long> billIds = queryBillIdsBySql(modelId, bizModelId, datasetId, memInfoMap, modelCache, viewMap);
        // An empty id set returns at once, so the detail query never runs with an empty IN list.
        if (CollectionUtils.isEmpty(billIds)) {
            return new ArrayList<>(0);
        }

        // 第二步：用 ID 集合查询单据详细信息
        return queryBillDetails(billIds);
    }

    /**
     * 第一步：通过 SQL JOIN 查询命中记录的 ID 集合
     */
    private Set<Long> queryBillIdsBySql(Long modelId, Long bizModelId, Long datasetId,
                                                  Map<String, String> memInfoMap,
                                                  IModelCacheHelper modelCache,
                                                  Map<String, Long> viewMap) {
        // The inner DISTINCT collapses the rows produced by the detail join, so a bill with five
        // matching detail lines counts once. The outer query then keeps the 100 rows with the
        // latest apply dates.
        final SqlBuilder sql = new SqlBuilder();

        // SELECT top 100 t.fid FROM (SELECT DISTINCT bill.fid, bill.fapplydate FROM ...) t ORDER BY t.fapplydate DESC
        sql.append("select top 100 t.fid from (", new Object[0]);
        // fapplydate is selected inside the subquery only so that the outer ORDER BY can refer to
        // it as t.fapplydate.
        sql.append("select distinct bill.fid, bill.fapplydate from t_eb_adjustbill bill", new Object[0]);
        // 分录表 JOIN + 必要的子表 JOIN（根据 memInfoMap 是否含对应维度决定）
        sql.append(" inner join t_eb_adjdetail detail on detail.fid = bill.fid", new Object[0]);
        // periodNumber is read once and used twice: here it decides whether alias bp is joined,
        // and appendPeriodSql references bp under the same non-empty check.
        String periodNumber = memInfoMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (StringUtils.isNotEmpty(periodNumber)) {
            sql.append(" inner join t_eb_adjustbill_bp bp on bp.fid = bill.fid", new Object[0]);
        }

        // 主表固定条件
        sql.append(" where bill.fmodel = ?", new Object[]{modelId});
        sql.append(" and bill.fbizmodelid = ?", new Object[]{bizModelId});
        // Only bills in the PASS state are traced; bills in every other state are excluded here.
        sql.append(" and bill.fbillstatus = ?", new Object[]{AdjustBillStateEnum.PASS.getShortNumber()});

        // 主表维度条件
        appendHeadDimSql(sql, memInfoMap, modelCache, viewMap);

        // 预算周期条件
        appendPeriodSql(sql, periodNumber, modelCache, viewMap);

        // 分录表基础维度条件
        appendEntryDimSql(sql, memInfoMap, modelCache, viewMap);

        // 自定义维度条件
        appendCustomDimSql(sql, modelId, bizModelId, datasetId, memInfoMap, modelCache, viewMap);

        // This ordering decides which 100 bills survive the cap. It does not decide the final
        // order, because the ids land in a HashSet.
        sql.append(") t order by t.fapplydate desc", new Object[0]);

        // 执行 SQL，只取 fid
        final Set<Long> billIds = new HashSet<>(16);
        // try-with-resources closes the DataSet after the loop. The HashSet drops the SQL row
        // order, and queryBillDetails sorts again by applydate.
        try (DataSet dataSet = DB.queryDataSet("queryAdjustBillForDataTrace", BgBaseConstant.epm, sql)) {
            for (Row row : dataSet) {
                billIds.add(row.getLong("fid"));
            }
        }
        return billIds;
    }

    /**
     * 追加主表维度 SQL 条件
     */
    private void appendHeadDimSql(SqlBuilder sql, Map<String, String> memInfoMap,
                                  IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // Example: if the Version number in memInfoMap resolves to member id 1001, the SQL gains "
        // and bill.fversion = ?" bound to 1001. A dimension absent from the map adds nothing.
        for (String[] mapping : HEAD_DIM_MAPPINGS) {
            String fieldName = mapping[0];
            String dimNumber = mapping[1];
            String memberNumber = memInfoMap.get(dimNumber);
            if (StringUtils.isNotEmpty(memberNumber)) {
                Long memberId = getMemberId(modelCache, dimNumber, memberNumber, viewMap);
                // An unknown member number is skipped instead of forcing zero matches, so the
                // search becomes broader.
                if (memberId != null) {
                    sql.append(" and bill.", new Object[0]).append(fieldName, new Object[0])
                            .append(" = ?", new Object[]{memberId});
                }
            }
        }
    }

    /**
     * 追加预算周期条件（子表 t_eb_adjustbill_bp）
     */
    private void appendPeriodSql(SqlBuilder sql, String periodNumber,
                                 IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        if (StringUtils.isNotEmpty(periodNumber)) {
            // If the period number does not resolve, the bp join still stands without a condition,
            // so any bill with at least one period row can match.
            Long periodId = getMemberId(modelCache, SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber, viewMap);
            if (periodId != null) {
                sql.append(" and bp.fbasedataid = ?", new Object[]{periodId});
            }
        }
    }

    /**
     * 追加分录表基础维度 SQL 条件
     */
    private void appendEntryDimSql(SqlBuilder sql, Map<String, String> memInfoMap,
                                   IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // This works like the head loop, but the columns are on the detail alias, so a bill
        // matches when at least one of its detail lines meets every condition.
        for (String[] mapping : ENTRY_DIM_MAPPINGS) {
            String fieldName = mapping[0];
            String dimNumber = mapping[1];
            String memberNumber = memInfoMap.get(dimNumber);
            if (StringUtils.isNotEmpty(memberNumber)) {
                Long memberId = getMemberId(modelCache, dimNumber, memberNumber, viewMap);
                if (memberId != null) {
                    sql.append(" and detail.", new Object[0]).append(fieldName, new Object[0])
                            .append(" = ?", new Object[]{memberId});
                }
            }
        }

        // 内部公司条件
        String icNumber = memInfoMap.get(SysDimensionEnum.InternalCompany.getNumber());
        // The member is looked up before the ICNone check, so both branches below can use the
        // result.
        if (StringUtils.isNotEmpty(icNumber)) {
            Long icMemberId = getMemberId(modelCache, SysDimensionEnum.InternalCompany.getNumber(), icNumber, viewMap);
            // Example: if ICNone resolves to id 55, the SQL gets "(detail.finternalcompany = 55 or
            // detail.finternalcompany = 0)". If it does not resolve, only 0 is matched. For any
            // other number that does not resolve, no condition is added.
            if ("ICNone".equals(icNumber)) {
                // ICNone 时同时匹配该成员ID与 0
                if (icMemberId != null) {
                    sql.append(" and (detail.finternalcompany = ?", new Object[]{icMemberId});
                    sql.append(" or detail.finternalcompany = ?)", new Object[]{0L});
                } else {
                    sql.append(" and detail.finternalcompany = ?", new Object[]{0L});
                }
            } else if (icMemberId != null) {
                sql.append(" and detail.finternalcompany = ?", new Object[]{icMemberId});
            }
        }
    }

    /**
     * 追加自定义维度 SQL 条件（字段名为 "f" + 维度 key）
     */
    private void appendCustomDimSql(SqlBuilder sql, Long modelId, Long bizModelId, Long datasetId,
                                    Map<String, String> memInfoMap,
                                    IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // 取业务模型下的自定义维度，再按数据集筛选
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        // Custom dimensions of the business model are narrowed to those of the dataset. Each key
        // names a detail column, and each Dimension number is the key used to look up memInfoMap
        // and the member cache.
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
            String dimKey = entry.getKey();
            Dimension dimension = entry.getValue();
            String memberNumber = memInfoMap.get(dimension.getNumber());
            if (StringUtils.isNotEmpty(memberNumber)) {
                Long memberId = getMemberId(modelCache, dimension.getNumber(), memberNumber, viewMap);
                if (memberId != null) {
                    // The column name "f" + dimKey is concatenated into the SQL text; only the
                    // member id is bound as a parameter. For example, key "x" filters detail.fx.
                    sql.append(" and detail.", new Object[0]).append("f" + dimKey, new Object[0])
                            .append(" = ?", new Object[]{memberId});
                }
            }
        }
    }

    /**
     * 按维度和成员编码从模型缓存取成员，返回其ID；未找到返回 null。
     */
    private Long getMemberId(IModelCacheHelper modelCache, String dimNumber, String memberNumber,
                             Map<String, Long> viewMap) {
        // viewId is null when viewMap is null or has no entry for the dimension, and that null
        // goes straight to getMember.
        Long viewId = viewMap != null ? viewMap.get(dimNumber) : null;
        Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
        if (member != null) {
            return member.getId();
        }
        return null;
    }

    /**
     * 通过单据ID集合查询单据详细信息
     */
    private List<SourceDocItem> queryBillDetails(Set<Long> billIds) {
        // Sorting by applydate desc restores the newest-first order that the HashSet of ids lost.
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObjectCollection bills = QueryServiceHelper.query("bgm_adjustbill",
                "id,billno,billtype,billstatus,applier.name,applydate",
                filter.toArray(), "applydate desc");
        if (CollectionUtils.isEmpty(bills)) {
            return new ArrayList<>(0);
        }
        // 转换为 SourceDocItem（保持排序）
        return convertBills(bills);
    }

    /**
     * 将 DynamicObjectCollection 转换为 SourceDocItem 列表
     */
    private List<SourceDocItem> convertBills(DynamicObjectCollection bills) {
        // The list is presized and filled in collection order, so the applydate sort carries
        // through to the caller.
        List<SourceDocItem> result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            result.add(convertToSourceDocItem(bill));
        }
        return result;
    }

    /**
     * DynamicObject 转 SourceDocItem
     */
    private SourceDocItem convertToSourceDocItem(DynamicObject bill) {
        SourceDocItem item = new SourceDocItem();
        // The id is passed on as a string because SourceDocItem takes string ids.
        item.setId(bill.getString("id"));
        item.setDocTypeNum(resolveDocTypeNum(bill.getString("billtype")));
        item.setDocType(resolveDocTypeName(bill.getString("billtype")));
        item.setDocCode(bill.getString("billno"));
        item.setStatus(resolveStatusName(bill.getString("billstatus")));
        item.setApplicant(bill.getString("applier.name"));
        // A null apply date stays null; any other date is parsed and formatted with
        // DateTimeUtils.DEFAULT_FORMAT.
        item.setDate(bill.getDate("applydate") != null ?
                    DateTimeUtils.format(DateTimeUtils.parse(bill.getDate("applydate")), DateTimeUtils.DEFAULT_FORMAT) : null);
        return item;
    }

    /**
     * 解析单据类型标识
     */
    private String resolveDocTypeNum(String billTypeCode) {
        // Only the ADJPST code maps to bgm_adjpstbill. Every other code, including null, maps to
        // bgm_adjustbill.
        if (AdjustBillTypeEnum.ADJPST.getCode().equals(billTypeCode)) {
            return "bgm_adjpstbill";
        }
        return "bgm_adjustbill";
    }

    /**
     * 解析单据类型名称
     */
    private String resolveDocTypeName(String billTypeCode) {
        // An unrecognised or null code comes back unchanged, so the type column shows the raw code
        // instead of a name.
        for (AdjustBillTypeEnum type : AdjustBillTypeEnum.values()) {
            if (type.getCode().equals(billTypeCode)) {
                return type.getName().loadKDString();
            }
        }
        return billTypeCode;
    }

    /**
     * 解析审批状态名称
     */
    private String resolveStatusName(String statusCode) {
        // This matches on the short state number, the same form used for the PASS filter. An
        // unknown status code is returned as is.
        for (AdjustBillStateEnum state : AdjustBillStateEnum.values()) {
            if (state.getShortNumber().equals(statusCode)) {
                return state.getName();
            }
        }
        return statusCode;
    }
}

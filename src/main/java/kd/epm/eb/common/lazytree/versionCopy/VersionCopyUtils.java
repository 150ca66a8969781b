/*
 * Turns a version copy scheme into a list of copy conditions, writes them into the range entry for
 * display, and splits a copy job into pages by data volume. A non-empty condition JSON wins
 * outright. Otherwise the list is built in a fixed order: source version, target version, the
 * audit trail pair, then period and data type. Each later step sees what the earlier ones added.
 * On the paging side, getPageDimInfo picks the paging dimension and counts cells per member, and
 * getDistinctPageList packs those counts into pages capped by getConfigDataCnt.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 版本复制方案的条件：从方案读出（条件 JSON，旧方案为版本、审计追溯、期间与数据类型字段），显示到分录，
 * 以及复制时按数据量分页
 */
public class VersionCopyUtils {

    private VersionCopyUtils() {
    }

    /** 方案的条件：条件 JSON；没有时取方案上的版本、审计追溯、期间与数据类型 */
    public static List<VersionCopyConditionDto> buildVersionCopyConditionDtos(DynamicObject scheme, IModelCacheHelper modelCache, String dimJson) {
        if (StringUtils.isNotEmpty(dimJson)) {
            // The parsed JSON is returned as is, so the scheme's version, audit trail, period and
            // data type fields are not read on this path.
            return SerializationUtils.fromJsonStringToList(dimJson, VersionCopyConditionDto.class);
        }
        List<VersionCopyConditionDto> dtos = new ArrayList<>(16);
        setVersionToConditionList(scheme, "srcversion", CopyConditionTypeEnum.SRC, dtos);
        setVersionToConditionList(scheme, "tarversion", CopyConditionTypeEnum.TAR, dtos);
        setAuditTrailValue(scheme, dtos);
        // Runs last because it skips any dimension that already has a condition in dtos.
        setPeriodAndDateTypeConditionList(scheme, dtos, modelCache);
        return dtos;
    }

    /**
     * Every member becomes one condition with RangeEnum.ONLY, which buildConditionName shows as
     * the bare name. Every condition built here uses view 0.
     */
    private static VersionCopyConditionDto newDto(String dimNumber, CopyConditionTypeEnum type, List<DynamicObject> members) {
        VersionCopyConditionDto dto = new VersionCopyConditionDto();
        dto.setDimNumber(dimNumber);
        dto.setType(type.getCode());
        dto.setViewId(0L);
        for (DynamicObject member : members) {
            dto.getConditions().add(new MemberCondition(member.getLong("id"), member.getString("number"),
                    member.getString("name"), member.getString("longnumber"), RangeEnum.ONLY.getIndStr()));
        }
        return dto;
    }

    /**
     * Gathers the non-null values of field across the rows of entry entryKey. If the scheme's type
     * has no such entry, the result is an empty list rather than an error.
     */
    private static List<DynamicObject> entryMembers(DynamicObject scheme, String entryKey, String field) {
        List<DynamicObject> members = new ArrayList<>(16);
        if (scheme.getDataEntityType().getProperties().containsKey(entryKey)) {
            for (DynamicObject row : scheme.getDynamicObjectCollection(entryKey)) {
                if (row.getDynamicObject(field) != null) {
                    members.add(row.getDynamicObject(field));
                }
            }
        }
        return members;
    }

    /** 方案版本字段（srcversion、tarversion）的版本作为差异维度的源或目标条件 */
    public static void setVersionToConditionList(DynamicObject scheme, String versionField, CopyConditionTypeEnum type,
                                                 List<VersionCopyConditionDto> dtos) {
        // A scheme type without this field, or an empty field, adds nothing to dtos.
        DynamicObject version = scheme.getDataEntityType().getProperties().containsKey(versionField)
                ? scheme.getDynamicObject(versionField) : null;
        if (version != null) {
            List<DynamicObject> members = new ArrayList<>(1);
            members.add(version);
            dtos.add(newDto(SysDimensionEnum.Version.getNumber(), type, members));
        }
    }

    /** 方案的源、目标审计追溯（分录 ent_srctrial、ent_tartrial）作为差异维度的条件 */
    public static void setAuditTrailValue(DynamicObject scheme, List<VersionCopyConditionDto> dtos) {
        List<DynamicObject> src = entryMembers(scheme, "ent_srctrial", "srctrial");
        List<DynamicObject> tar = entryMembers(scheme, "ent_tartrial", "tartrial");
        // Both sides must have members. If either side is empty, no audit trail condition is added
        // at all.
        if (!src.isEmpty() && !tar.isEmpty()) {
            dtos.add(newDto(SysDimensionEnum.AuditTrail.getNumber(), CopyConditionTypeEnum.SRC, src));
            dtos.add(newDto(SysDimensionEnum.AuditTrail.getNumber(), CopyConditionTypeEnum.TAR, tar));
        }
    }

    /** 方案的期间与数据类型（分录 ent_period、ent_datatype）作为普通条件，已有该维度条件时不加 */
    public static void setPeriodAndDateTypeConditionList(DynamicObject scheme, List<VersionCopyConditionDto> dtos, IModelCacheHelper modelCache) {
        String[][] entries = {{SysDimensionEnum.BudgetPeriod.getNumber(), "ent_period", "period"},
                {SysDimensionEnum.DataType.getNumber(), "ent_datatype", "datatype"}};
        for (String[] entry : entries) {
            // Any existing condition on this dimension, of any type, makes the scheme entry
            // irrelevant.
            if (dtos.stream().noneMatch(x -> entry[0].equals(x.getDimNumber()))) {
                List<DynamicObject> members = entryMembers(scheme, entry[1], entry[2]);
                // The dimension must also exist in the model cache, so a model without it gets no
                // condition.
                if (!members.isEmpty() && modelCache.getDimension(entry[0]) != null) {
                    dtos.add(newDto(entry[0], CopyConditionTypeEnum.NORMAL, members));
                }
            }
        }
    }

    /** 普通条件填入复制范围分录（从 index 行起）：维度、视图与成员 */
    public static void buildNormalConditon(IModelCacheHelper modelCache, int index, List<VersionCopyConditionDto> dtos, IDataModel model) {
        // Each dto maps to one row, starting at index, index+1 and so on.
        for (VersionCopyConditionDto dto : dtos) {
            Dimension dimension = modelCache.getDimension(dto.getDimNumber());
            if (dimension != null) {
                model.setValue("dim", dimension.getId(), index);
                model.setValue("dimview", dto.getViewId(), index);
                List<String> names = new ArrayList<>(16);
                buildConditionName(modelCache, dimension, dto.getConditions(), names, dto.getViewId());
                // Names are joined with semicolons. For example, two conditions named A and B show
                // as "A;B".
                model.setValue("member", String.join(";", names), index);
            }
            // Advances even when the dimension is missing from the cache, so that dto's row is
            // left unset and the mapping to rows stays one-to-one.
            index++;
        }
    }

    /** 条件的显示名：成员名称，范围不是本身时后接范围名称 */
    public static void buildConditionName(IModelCacheHelper modelCache, Dimension dimension, List<MemberCondition> conditions,
                                          List<String> names, Long viewId) {
        // Null conditions add no names.
        if (conditions == null) {
            return;
        }
        for (MemberCondition condition : conditions) {
            RangeEnum range = RangeEnum.getRangeByVal(condition.getRange());
            String name = getMemberConditionName(dimension, viewId, condition);
            // An unknown range or ONLY gives the bare name. Any other range name is appended
            // directly after the member name.
            names.add(range == null || range == RangeEnum.ONLY ? name : name + range.getName());
        }
    }

    /** 条件成员的名称：视图（或成员树）中的成员，不在其中时为条件记下的名称 */
    public static String getMemberConditionName(Dimension dimension, Long viewId, MemberCondition condition) {
        // A null viewId is looked up as view 0. A null number skips the lookup and falls through
        // to the stored name.
        Member member = condition.getNumber() == null ? null : dimension.getMember(viewId == null ? 0L : viewId, condition.getNumber());
        // Prefers the current member name from the dimension; the name stored in the condition is
        // used only when the member is not found.
        return member != null ? member.getName() : condition.getName();
    }

    /** 新方案编码：差异维度编码加时间，与已有方案不重复 */
    public static String getOnlyNumber(String diffDimNumber, List<VersionCopyConditionDto> dtos) {
        // The timestamp has second resolution, so two calls within one second share a base. In
        // that case the loop tries B, B_1, B_2 and so on until eb_versioncopyscheme has no scheme
        // with that schemenum.
        String base = diffDimNumber + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String number = base;
        for (int i = 1; QueryServiceHelper.exists("eb_versioncopyscheme", new QFilter("schemenum", "=", number).toArray()); i++) {
            number = base + "_" + i;
        }
        return number;
    }

    /** 一次复制的单元格数上限（参数 VERSION_COPY_DATA_CNT） */
    public static Long getConfigDataCnt() {
        // Loads the int parameter with 100000 as the default and 1 and Integer.MAX_VALUE as
        // bounds, then widens it to long.
        return (long) BgParamUtils.loadIntParam("VERSION_COPY_DATA_CNT", 100000, 1, Integer.MAX_VALUE);
    }

    /**
     * 分页维度与其各成员上的数据量：取范围内成员最多的维度，数据量为范围内落在该成员上的单元格数（无数据的成员不列出）
     */
    public static Pair<String, List<Pair<String, Long>>> getPageDimInfo(Map<String, Set<String>> filterMap, String cubeNumber,
                                                                        IModelCacheHelper modelCache) {
        // Entity is used when filterMap is empty.
        String pageDim = SysDimensionEnum.Entity.getNumber();
        int most = -1;
        for (Map.Entry<String, Set<String>> entry : filterMap.entrySet()) {
            // The strict greater-than keeps the first dimension met on ties, in the map's
            // iteration order.
            if (entry.getValue().size() > most) {
                most = entry.getValue().size();
                pageDim = entry.getKey();
            }
        }
        Map<String, String[]> filters = new LinkedHashMap<>(filterMap.size());
        filterMap.forEach((dim, members) -> filters.put(dim, members.toArray(new String[0])));
        Map<String, Long> counts = new LinkedHashMap<>(16);
        // try-with-resources closes the connection even if select fails.
        try (OlapConnection connection = new OlapConnection(cubeNumber)) {
            for (OlapConnection.Cell cell : connection.select(filters)) {
                // Counts cells per member of pageDim. Only members with at least one cell get an
                // entry, and LinkedHashMap keeps first-seen order, which becomes the page order
                // later.
                counts.merge(cell.getMember(pageDim), 1L, Long::sum);
            }
        }
        List<Pair<String, Long>> list = new ArrayList<>(counts.size());
        counts.forEach((member, count) -> list.add(Pair.of(member, count)));
        return Pair.of(pageDim, list);
    }

    /** 按数据量把分页维度的成员分成若干页，每页的数据量不超过上限（单个成员超过上限时自成一页） */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> distinctCountList, Long dataCnt) {
        List<List<String>> pages = new ArrayList<>(16);
        List<String> page = new ArrayList<>(16);
        long sum = 0;
        for (Pair<String, Long> pair : distinctCountList) {
            // A page is closed before an item that would push it past dataCnt, but never while it
            // is empty, so an oversized member stands alone. For example, counts 60, 30, 50, 120,
            // 10 with dataCnt 100 give the pages [60, 30], [50], [120], [10]. dataCnt is unboxed
            // here, so it must not be null.
            if (!page.isEmpty() && sum + pair.getRight() > dataCnt) {
                pages.add(page);
                page = new ArrayList<>(16);
                sum = 0;
            }
            page.add(pair.getLeft());
            sum += pair.getRight();
        }
        // Flushes the last open page. Empty input yields an empty list.
        if (!page.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }
}

/*
 * Defines the budget template model that the spread and export code read: base info, page,
 * viewpoint and hidden dimension entries, the data area, per-dimension views, partition settings
 * and styles. Implementations supply the getters and setters, and the default methods derive views
 * from them. The retrieveQuote methods walk page members, viewpoint members and the row and column
 * partitions to list every member the template refers to. retrieveQuoteMembersWithChildren builds
 * on both retrieveQuoteMembersWithChildrenByArea and retrieveQuoteMembersWithScope, then widens
 * partition members through the model cache. Derived getters carry @JsonIgnore so that Jackson
 * does not treat them as stored properties.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 预算模板：基本信息、页面维、视点维、隐藏维、数据区域及各维度使用的视图
 */
public interface ITemplateModel {

    BgTemplate getTemplateBaseInfo();

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    Long getModelId();

    void setModelId(Long modelId);

    List<IPageDimensionEntry> getPagemembentry();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    List<IViewPointDimensionEntry> getHidedimentry();

    IAreaRangeEntry getAreaRangeEntry();

    /** 维度编码 → 视图 id（可修改） */
    Map<String, Long> getDimensionView();

    /** 同 getDimensionView */
    Map<String, Long> getDimemsionViews();

    /** 动态模板的分区设置；新模板尚未设置时为 null */
    IPartitionSetting getPartitionSetting();

    void setPartitionSetting(IPartitionSetting partitionSetting);

    /** 成员选择时不参与的维度 */
    List<String> getFilterDims();

    void setFilterDims(List<String> filterDims);

    /** 隐藏的维度（编号） */
    List<String> getHideDimStringList();

    void setHideDimStringList(List<String> hideDimStringList);

    /** 成员取系统当前变量的维度（编号） */
    List<String> getSysCurVarDims();

    void setSysCurVarDims(List<String> sysCurVarDims);

    /** 单元格公式：单元格位置 → 公式设置 */
    Map<String, Map<String, String>> getFormulaMap();

    StyleInfo getStyleInfo();

    void setStyleInfo(StyleInfo styleInfo);

    List<MetricCellStyleInfo> getMetricCellStyleInfo();

    void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo);

    /**
     * Appends to the list that getPagemembentry returns, so an implementation must return a live,
     * modifiable list. TemplateModel does.
     */
    default void addPagemembentry(IPageDimensionEntry entry) {
        getPagemembentry().add(entry);
    }

    default void addViewpointmembentry(IViewPointDimensionEntry entry) {
        getViewpointmembentry().add(entry);
    }

    /** 固定模板的数据区域；动态模板没有 */
    default List<IMultiAreaSetting> getAreaRanges() {
        // Returns a fresh empty list on each call, so adding to it changes nothing in the model.
        return new ArrayList<>();
    }

    /** 范围为 area（如 "B3:F10"）的数据区域；没有时为 null */
    default IMultiAreaSetting getAreaRangeByArea(String area) {
        // Matches by exact, case-sensitive string equality and returns the first match. With the
        // default getAreaRanges this always returns null.
        for (IMultiAreaSetting areaSetting : getAreaRanges()) {
            if (areaSetting.getAreaRange() != null && areaSetting.getAreaRange().equals(area)) {
                return areaSetting;
            }
        }
        return null;
    }

    /** 行维与列维的编码 */
    @JsonIgnore
    default List<String> getRowcolDims() {
        List<String> dims = new ArrayList<>();
        IAreaRangeEntry area = getAreaRangeEntry();
        if (area != null) {
            // Row dimensions come before column dimensions, and a dimension on both axes appears
            // twice. With no area the list is empty.
            area.getRowdimensions().forEach(dim -> dims.add(dim.getNumber()));
            area.getColdimensions().forEach(dim -> dims.add(dim.getNumber()));
        }
        return dims;
    }

    /** 模板 id，即基本信息的 id；没有基本信息时为 null */
    @JsonIgnore
    default Long getTemplateIdLong() {
        // Null when there is no base info; a base info whose id was never set gives 0.
        return getTemplateBaseInfo() == null ? null : getTemplateBaseInfo().getId();
    }

    /**
     * 模板引用的成员：页面维、视点维的成员，及数据区域行列分区上的成员。页面维给了变量取值（varValueMap，维度 → 变量 → 成员）
     * 或系统变量取值（sysVarValueMap）时以取值代替。
     */
    default TemplateMemberModel retrieveQuoteMembersWithChildrenByArea(Long modelId, MemberPropCache memberPropCache,
                                                                       Map<String, Map<String, String>> varValueMap,
                                                                       Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap) {
        TemplateMemberModel model = new TemplateMemberModel();
        // Each page dimension maps to its members in order, with duplicates dropped. For example,
        // member '@v' of dimension 'Entity' with varValueMap {Entity: {@v: E01}} becomes E01,
        // while members with no mapping keep their own number.
        if (getPagemembentry() != null) {
            for (IPageDimensionEntry entry : getPagemembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                Set<String> members = new LinkedHashSet<>(4);
                for (IDimensionMember member : entry.getMembers()) {
                    Map<String, String> vars = varValueMap == null ? null : varValueMap.get(dimNumber);
                    members.add(vars != null && vars.containsKey(member.getNumber()) ? vars.get(member.getNumber()) : member.getNumber());
                }
                // A system variable value for the dimension overrides all of its members. For
                // example, sysVarValueMap {Entity: E02} leaves just {E02}.
                if (sysVarValueMap != null && sysVarValueMap.containsKey(dimNumber)) {
                    members.clear();
                    members.add(sysVarValueMap.get(dimNumber));
                }
                // put replaces any earlier value, so if two page entries share a dimension, only
                // the later entry's members remain.
                model.getPageMember().put(dimNumber, members);
            }
        }
        if (getViewpointmembentry() != null) {
            for (IViewPointDimensionEntry entry : getViewpointmembentry()) {
                // computeIfAbsent merges viewpoint entries on the same dimension into one ordered
                // set, unlike the page entries above.
                model.getViewMember().computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(2)).add(entry.getMember().getNumber());
            }
        }
        IAreaRangeEntry area = getAreaRangeEntry();
        // Only one AreaMemberRel is added per call. Its members come from the partition setting,
        // not from the area entry itself, so it is empty when there is no partition setting.
        if (area != null) {
            TemplateMemberModel.AreaMemberRel rel = new TemplateMemberModel.AreaMemberRel();
            List<RowColPartition> rowCols = new ArrayList<>(8);
            IPartitionSetting partitions = getPartitionSetting();
            if (partitions != null && partitions.getRowPartition() != null) {
                rowCols.addAll(partitions.getRowPartition());
            }
            if (partitions != null && partitions.getColPartition() != null) {
                rowCols.addAll(partitions.getColPartition());
            }
            // Row partitions are read before column partitions, so a dimension's set lists its row
            // members first.
            for (RowColPartition partition : rowCols) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    Set<String> members = rel.getRowColMember().computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(4));
                    entry.getMembers().forEach(member -> members.add(member.getNumber()));
                }
            }
            model.getAreaMemberRelList().add(rel);
        }
        return model;
    }

    /** 模板引用的成员编码（维度 → 成员）：页面维、视点维及数据区域行列分区上的成员 */
    default Map<String, Collection<String>> retrieveQuoteMembers() {
        // With a null model id no model cache is used and no variable is replaced, so partition
        // members are listed by their own numbers without expansion.
        return retrieveQuoteMembersWithChildren(getModelId(), null, null, null, null);
    }

    /**
     * 模板引用的成员编码（维度 → 成员），页面维取变量或系统变量的取值（见 retrieveQuoteMembersWithChildrenByArea）；
     * 行列分区上的成员按其范围展开到下级（变量与取不到的成员只取编码本身）。
     */
    default Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, MemberPropCache memberPropCache,
                                                                           Map<String, Map<String, String>> varValueMap,
                                                                           Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap) {
        TemplateMemberModel model = retrieveQuoteMembersWithChildrenByArea(modelId, memberPropCache, varValueMap, sysVarValueMap, sysVarViewMap);
        Map<String, Collection<String>> quotes = new LinkedHashMap<>(16);
        // Page and viewpoint members are merged per dimension into ordered sets, so a member
        // present in both is listed once.
        model.getPageMember().forEach((dim, members) -> quotes.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).addAll(members));
        model.getViewMember().forEach((dim, members) -> quotes.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).addAll(members));
        // The model cache is consulted only when a model id is given.
        IModelCacheHelper modelCache = modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
        retrieveQuoteMembersWithScope().forEach((dim, members) -> {
            Collection<String> numbers = quotes.computeIfAbsent(dim, k -> new LinkedHashSet<>(4));
            for (Member member : members) {
                // Excluded members and members without a number are left out entirely.
                if (member.isExclude() || member.getNumber() == null) {
                    continue;
                }
                // Numbers starting with '@' are not looked up. The lookup uses the member's range
                // and the dimension's view from getDimemsionViews, which is null when the
                // dimension has no view.
                List<kd.epm.eb.common.cache.impl.Member> scoped = modelCache == null || member.getNumber().startsWith("@") ? null
                        : modelCache.getMember(dim, getDimemsionViews() == null ? null : getDimemsionViews().get(dim), member.getNumber(), member.getRange());
                // If the lookup finds nothing, the number itself is kept; otherwise the found
                // members replace it. For example, if getMember returns A1, A11 and A12 for A1,
                // those three are added.
                if (scoped == null || scoped.isEmpty()) {
                    numbers.add(member.getNumber());
                } else {
                    scoped.forEach(m -> numbers.add(m.getNumber()));
                }
            }
        });
        return quotes;
    }

    /** 数据区域行列分区上引用的成员（维度 → 成员，带范围与是否排除） */
    default Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
        Map<String, Collection<Member>> quotes = new LinkedHashMap<>(16);
        IPartitionSetting partitions = getPartitionSetting();
        // With no partition setting, as on a new template, the result is an empty map.
        if (partitions == null) {
            return quotes;
        }
        List<RowColPartition> rowCols = new ArrayList<>(8);
        if (partitions.getRowPartition() != null) {
            rowCols.addAll(partitions.getRowPartition());
        }
        if (partitions.getColPartition() != null) {
            rowCols.addAll(partitions.getColPartition());
        }
        for (RowColPartition partition : rowCols) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                IDimension dim = entry.getDimension();
                // A new Dimension is built for each entry and shared by that entry's members.
                Dimension dimension = new Dimension(dim.getId(), dim.getName(), dim.getNumber());
                // Members are collected in a list, so a member named on several partitions appears
                // once per occurrence.
                Collection<Member> members = quotes.computeIfAbsent(dim.getNumber(), k -> new ArrayList<>(4));
                for (IDimensionMember dimMember : entry.getMembers()) {
                    Member member = new Member(dimMember.getId(), dimMember.getName(), dimMember.getNumber());
                    // Scope and exclusion are copied over so that retrieveQuoteMembersWithChildren
                    // can expand or skip the member.
                    member.setRange(dimMember.getScope());
                    member.setExclude(dimMember.getIsExclude());
                    member.setDimension(dimension);
                    members.add(member);
                }
            }
        }
        return quotes;
    }
}

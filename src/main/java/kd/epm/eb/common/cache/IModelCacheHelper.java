/*
 * Read-only view of one model's structure: dimensions by code or id, members by code or id within
 * a view, member ranges and hierarchies, views per business model or dataset, and dataset lookups.
 * Most member lookups come in pairs, one keyed by member code and one by member id, and many take
 * a view id that selects the tree to search. DimMembPermHelper obtains an instance from
 * ModelCacheContext, and DataLockService reads the model id through getModelobj.
 */
package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存：一个体系的维度、成员、视图、业务模型与数据集。
 * 视图 id 为 null 或 0 时按维度的成员树取成员。
 */
public interface IModelCacheHelper {

    /**
     * Its getId() supplies the model id, as DataLockService uses it when deleting lock rules.
     */
    Model getModelobj();

    /**
     * DimMembPermHelper treats a null result as an unknown dimension code.
     */
    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimId);

    /** 体系的全部维度，按顺序号。 */
    List<Dimension> getDimensionList();

    /** 数据集使用的维度。 */
    List<Dimension> getDimensionList(Long datasetId);

    /**
     * Dataset counterpart of getDimensionList(Long), keyed by dimension code.
     */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    /** 按编码取维度（编码 → 维度），不存在的编码略过。 */
    Map<String, Dimension> getDimensionMap(String[] dimNumbers);

    /**
     * Codes of the dimensions a dataset uses.
     */
    String[] getDimensionNums(Long datasetId);

    /**
     * Dimensions used by a business model.
     */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /**
     * Looks up a single member in a view by code; the next overload takes the id instead.
     */
    Member getMember(String dimNumber, Long viewId, String memberNumber);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** 以成员为基点按范围（RangeEnum 的值）取成员。 */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range);

    /** 以成员（按 id）为基点按范围取成员；成员不在视图中时为空。 */
    List<Member> getMember(String dimNumber, Long viewId, Long memberId, int range);

    /** 成员树或任一视图中的成员。 */
    Member getMember(String dimNumber, Long memberId);

    /**
     * Code counterpart of getMember(dimNumber, memberId), taking no view.
     */
    Member getMember(String dimNumber, String memberNumber);

    /**
     * Takes the same arguments as the range lookup by code, and returns the result sorted.
     */
    List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range);

    /** 视图（或成员树）的全部成员。 */
    List<Member> getMembers(Long viewId, String dimNumber);

    /** 按 id（数字）或编码（文本）取成员，取不到的略过。 */
    List<Member> getMembers(String dimNumber, Long viewId, Collection<?> idsOrNumbers);

    /** 各视图中编码在给定集合内的成员；视图为空时取成员树。 */
    List<Member> getMembersByViews(Dimension dimension, List<Long> viewIds, Set<String> memberNumbers);

    /**
     * Root of the view's tree, or of the member tree.
     */
    Member getRootMember(String dimNumber, Long viewId);

    /**
     * Direct parent of a member within a view.
     */
    Member getParent(Long viewId, Member member);

    /** 所有上级，由近及远。 */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** 同一上级下的成员。 */
    List<Member> getBrother(Long viewId, Member member, boolean includeSelf);

    /** 所有下级，先序。 */
    List<Member> getAllChildrenSort(Member member, boolean includeSelf);

    /** 所有明细下级。 */
    List<Member> getDetailChildren(Member member);

    Member getMemberByVid(String dimNumber, Long viewId, Long memberId);

    /**
     * 期间成员按年偏移：FY2024.Q1 偏移 1 年为 FY2025.Q1，FY2024 为 FY2025；yearPeriod 为“.”后的期间。
     * 不是 FY 开头的编码或偏移后的成员不存在时为 null。
     */
    Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String memberNumber, int yearOffset, String yearPeriod);

    /** 分析成员所在的视图：分析视图中有该成员时为分析视图，否则为成员自己的视图。 */
    Long getAnalyzeMemberViewId(Long analyzeViewId, Member member);

    /** 在业务模型的视图中取成员，取不到时按成员树。 */
    Member getMemberByAnyView(Long busModelId, String dimNumber, String memberNumber);

    /**
     * Id counterpart of the business-model lookup above.
     */
    Member getMemberByAnyView(Long busModelId, String dimNumber, Long memberId);

    /**
     * These variants take no business model and search by code or by id.
     */
    Member getMemberByAnyView(String dimNumber, String memberNumber);

    Member getMemberByAnyView(String dimNumber, Long memberId);

    /**
     * Range form of the business-model lookup, where range takes a RangeEnum value as elsewhere.
     */
    List<Member> getMemberByAnyView(String dimNumber, Long busModelId, String memberNumber, int range);

    /**
     * Dataset by id; the next two methods read the dataset's number and its business model.
     */
    Dataset getDataSet(Long datasetId);

    String getDataSetNumberByDataSet(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    /** 业务模型中维度所用的视图，没有时为 0。 */
    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);

    /**
     * Dataset counterpart of getViewByBusModelAndDimNumber.
     */
    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /** 维度编码到视图 id，只含有视图的维度。 */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** 维度编码到视图 id，含全部维度，无视图的为 0。 */
    Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId);

    /** 维度编码到其视图组中的视图。 */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId);

    /**
     * Returns one dimension's entry of getViewGroupViewsByBusModel.
     */
    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long busModelId, String dimNumber);

    /**
     * Dataset counterparts of the view-group lookups.
     */
    Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId);

    List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /**
     * 期间成员编码 → 所属年度（根下一级）成员编码
     */
    Map<String, String> getBpMemberYearMap();
}

/*
 * Reads one model's whole structure from the entity store into linked in-memory objects and
 * answers lookups over it. Every public query first calls load, which runs once per instance. It
 * reads the model, then its dimensions in seq order with their member trees, then views with their
 * members and view group defaults, and last the business model view entries and datasets; each
 * step relies on maps filled by the earlier ones. Lookups resolve a view id to a tree through
 * Dimension.getTree, where 0 means the member tree, and business model entries decide which view
 * each dimension uses.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 体系缓存的实现：第一次取用时读出整个体系。
 * <ul>
 * <li>epm_model：体系；epm_dimension：维度（membermodel 为成员树实体）</li>
 * <li>成员树实体：成员（parent、longnumber、dseq、dataset、datatype、isagg ...）；自定义维度按 dimension 过滤</li>
 * <li>eb_dimensionview：视图（dimension、viewgroup）；eb_viewmember：视图成员（view、memberid、parent）</li>
 * <li>eb_dimensionview_group：视图组（defaultview）</li>
 * <li>eb_businessmodel：业务模型，分录 viewentry（dimension、view、viewgroup）；eb_dataset：数据集（businessmodel）</li>
 * </ul>
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private static final String ENTITY_MODEL = "epm_model";
    private static final String ENTITY_DIMENSION = "epm_dimension";
    private static final String ENTITY_VIEW = "eb_dimensionview";
    private static final String ENTITY_VIEW_MEMBER = "eb_viewmember";
    private static final String ENTITY_VIEW_GROUP = "eb_dimensionview_group";
    private static final String ENTITY_BUSINESS_MODEL = "eb_businessmodel";
    private static final String ENTITY_DATASET = "eb_dataset";
    private static final String USER_DEFINED_TREE = "epm_userdefinedmembertree";

    private final Long modelId;
    /**
     * A non-null value marks the cache as loaded; load assigns it before it reads any dimensions.
     */
    private Model model;
    private final Map<String, Dimension> dimNumberMap = new LinkedHashMap<>(16);
    private final Map<Long, Dimension> dimIdMap = new HashMap<>(16);
    /**
     * Maps each view group id to its default view id; the business model view lookups read it.
     */
    private final Map<Long, Long> viewGroupDefault = new HashMap<>(16);
    /** 业务模型 id 到各分录：维度 id、视图 id、视图组 id。 */
    private final Map<Long, List<long[]>> busModelEntries = new HashMap<>(16);
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>(16);

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * Every child entity is read with model = modelId, so rows of other models never enter the
     * cache.
     */
    private QFilter[] modelFilter() {
        return new QFilter[]{new QFilter("model", "=", modelId)};
    }

    /**
     * Synchronized so that concurrent first queries load only once. The lock is reentrant, and
     * model is set before the later steps run. The load calls made from getDimensionListByBusModel
     * and getViewsByBusModel during loading therefore return at once.
     */
    private synchronized void load() {
        if (model != null) {
            return;
        }
        DynamicObject[] models = BusinessDataServiceHelper.load(ENTITY_MODEL, "id,number,name,shownumber,reporttype,version",
                new QFilter[]{new QFilter("id", "=", modelId)});
        // When no model row exists, a bare Model holding only the id is used, so later queries
        // still get a non-null model without a name or number.
        model = models.length > 0 ? Model.of(models[0]) : new Model(modelId, null, null);
        List<Dimension> dims = new ArrayList<>(16);
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_DIMENSION,
                "id,number,name,shortnumber,membermodel,issysdimension,dseq,hasweight", modelFilter())) {
            Dimension dim = new Dimension(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
            dim.setShortNumber(obj.getString("shortnumber"));
            String memberModel = obj.getString("membermodel");
            dim.setMemberModel(memberModel == null || memberModel.isEmpty() ? null : memberModel);
            // A dimension counts as preset when the row flags it or when its number matches a
            // system dimension, even if the flag is off.
            dim.setPreset(obj.getBoolean("issysdimension") || SysDimensionEnum.getEnumByNumber(dim.getNumber()) != null);
            dim.setSeq(obj.getLong("dseq"));
            dim.setWeight(obj.getBoolean("hasweight"));
            dims.add(dim);
        }
        // Sorting first makes dimNumberMap and the model's dimension map iterate in ascending seq,
        // which getDimensionList and Model.getDimensions pass on unchanged.
        dims.sort(Comparator.comparingLong(Dimension::getSeq));
        for (Dimension dim : dims) {
            dimNumberMap.put(dim.getNumber(), dim);
            dimIdMap.put(dim.getId(), dim);
            model.getDimensions().put(dim.getId(), dim);
            // Members must be loaded for every dimension before loadViews runs, because it looks
            // up base members by number or id.
            loadMembers(dim);
        }
        loadViews();
        // Business models come last because resolving dataset views reads the view group defaults
        // filled by loadViews.
        loadBusinessModels();
    }

    private void loadMembers(Dimension dim) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        // The user-defined member tree entity holds members of several dimensions, so it is also
        // filtered by dimension id; other tree entities are filtered by model alone.
        if (USER_DEFINED_TREE.equals(dim.getMemberModel())) {
            filters.add(new QFilter("dimension", "=", dim.getId()));
        }
        Map<Member, Long> parentIds = new HashMap<>(16);
        for (DynamicObject obj : BusinessDataServiceHelper.load(dim.getMemberModel(),
                "id,number,name,parent,longnumber,level,dseq,shownumber,dataset,datatype,isagg,noleafstorage,decimalnum,enable,membersource",
                filters.toArray(new QFilter[0]))) {
            Member member = toMember(new Member(), obj, dim);
            member.setId(obj.getLong("id"));
            dim.addMember(member);
            // Parent ids are collected here rather than linked, because a parent row may arrive
            // after its child; link resolves them once every member is indexed.
            parentIds.put(member, obj.getLong("parent"));
        }
        dim.link(parentIds);
    }

    /**
     * Fills only the attributes shared by member rows and view member rows; the caller sets the
     * id, which is derived differently for the two.
     */
    private static Member toMember(Member member, DynamicObject obj, Dimension dim) {
        member.setNumber(obj.getString("number"));
        member.setName(obj.getString("name"));
        member.setDimension(dim);
        member.setLongNumber(obj.getString("longnumber"));
        member.setShowNumber(obj.getString("shownumber"));
        member.setLevel(obj.getInt("level"));
        member.setSeq(obj.getInt("dseq"));
        member.setSource(obj.getString("membersource"));
        // Only the string '0' disables a member; null or any other value leaves it enabled.
        member.setDisable("0".equals(obj.getString("enable")));
        long datasetId = obj.getLong("dataset");
        // A dataset id of 0 is stored as null, so members without a dataset have a single
        // representation.
        member.setDatasetId(datasetId == 0L ? null : datasetId);
        String datatype = obj.getString("datatype");
        if (datatype != null) {
            member.setDatatype(datatype);
            // The data type is also copied into properties under the key datatype, so property
            // lookups see it.
            member.getProperties().put("datatype", datatype);
        }
        member.setAgg(obj.getBoolean("isagg"));
        member.setNoLeafStorage(obj.getBoolean("noleafstorage"));
        // Checked with get first, so the default of 2 stays when the column is empty.
        if (obj.get("decimalnum") != null) {
            member.setDecimalnum(obj.getInt("decimalnum"));
        }
        return member;
    }

    private void loadViews() {
        Map<Long, View> views = new HashMap<>(16);
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_VIEW, "id,number,name,dimension,viewgroup,source", modelFilter())) {
            Dimension dim = dimIdMap.get(obj.getLong("dimension"));
            // Views of dimensions outside this model are skipped, and so are their members below.
            if (dim == null) {
                continue;
            }
            View view = new View(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
            view.setDimensionId(dim.getId());
            view.setViewGroupId(obj.getLong("viewgroup"));
            view.setSource(obj.getString("source"));
            dim.addView(view);
            views.put(view.getId(), view);
        }
        Map<View, Map<Member, Long>> parentIds = new HashMap<>(16);
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_VIEW_MEMBER,
                "id,memberid,number,name,parent,view,level,dseq,longnumber,shownumber,dataset,datatype,isagg,noleafstorage,decimalnum,enable,membersource", modelFilter())) {
            View view = views.get(obj.getLong("view"));
            if (view == null) {
                continue;
            }
            Dimension dim = dimIdMap.get(view.getDimensionId());
            Member member = toMember(new ViewMember(), obj, dim);
            // A memberid of 0 falls back to the view member's own id. Example: row id 55 with
            // memberid 10 gives id 10 and viewMemberId 55. Row id 56 with memberid 0 gives id 56
            // and viewMemberId 56.
            long memberId = obj.getLong("memberid");
            member.setId(memberId == 0L ? obj.getLong("id") : memberId);
            member.setViewMemberId(obj.getLong("id"));
            member.setViewId(view.getId());
            // 未升级的视图成员只记了成员 id：编码、名称与长编码取自维度成员
            Member base = member.getNumber() == null ? dim.getStructOfMember(memberId) : dim.getStructOfMember(member.getNumber());
            if (base == null && member.getNumber() == null) {
                // 维度成员已不存在：升级时也不动它，不放进视图
                continue;
            }
            if (base != null && member.getNumber() == null) {
                member.setNumber(base.getNumber());
                member.setName(base.getName());
                member.setLongNumber(base.getLongNumber());
            }
            // When a base member exists, dataset, data type, aggregation and non-leaf storage
            // always come from it, replacing the view row's own values.
            if (base != null) {
                member.setDatasetId(base.getDatasetId());
                member.setDatatype(base.getDatatype());
                member.setAgg(base.hasAgg());
                member.setNoLeafStorage(base.isNoLeafStorage());
            }
            view.addMember(member);
            // Parent ids are grouped per view, so each view links only its own members.
            parentIds.computeIfAbsent(view, k -> new HashMap<>(16)).put(member, obj.getLong("parent"));
        }
        for (View view : views.values()) {
            // A view with no members still gets link called with an empty map, which leaves it
            // with no roots.
            view.link(parentIds.getOrDefault(view, new HashMap<>(0)));
        }
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_VIEW_GROUP, "id,defaultview", modelFilter())) {
            viewGroupDefault.put(obj.getLong("id"), obj.getLong("defaultview"));
        }
    }

    private void loadBusinessModels() {
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_BUSINESS_MODEL, "id,viewentry", modelFilter())) {
            List<long[]> entries = new ArrayList<>(16);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection("viewentry");
            if (rows != null) {
                for (DynamicObject row : rows) {
                    // Each entry is stored as {dimension id, view id, view group id}. A 0 in the
                    // view slot makes getViewsByBusModel fall back to the group's default view.
                    entries.add(new long[]{row.getLong("dimension"), row.getLong("view"), row.getLong("viewgroup")});
                }
            }
            // A business model without a viewentry collection maps to an empty list, which later
            // counts as using every dimension.
            busModelEntries.put(obj.getLong("id"), entries);
        }
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_DATASET, "id,number,name,businessmodel", modelFilter())) {
            Dataset dataset = Dataset.of(obj);
            // A dataset whose business model has no entries gets every model dimension.
            for (Dimension dim : getDimensionListByBusModel(dataset.getBusModelId())) {
                dataset.addDimension(dim);
            }
            dataset.addViewIds(getViewsByBusModel(dataset.getBusModelId()));
            datasets.put(dataset.getId(), dataset);
        }
    }

    @Override
    public Model getModelobj() {
        load();
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        load();
        return dimNumber == null ? null : dimNumberMap.get(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimId) {
        load();
        return dimId == null ? null : dimIdMap.get(dimId);
    }

    @Override
    public List<Dimension> getDimensionList() {
        load();
        return new ArrayList<>(dimNumberMap.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // A null or unknown dataset id yields all model dimensions, not an empty list.
        return dataset == null ? getDimensionList() : new ArrayList<>(dataset.getDimensions());
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dim : getDimensionList(datasetId)) {
            map.put(dim.getNumber(), dim);
        }
        return map;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(String[] dimNumbers) {
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        // Unknown numbers are left out, and the map keeps the order of the given array.
        for (String dimNumber : dimNumbers) {
            Dimension dim = getDimension(dimNumber);
            if (dim != null) {
                map.put(dimNumber, dim);
            }
        }
        return map;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    /** 业务模型分录中的维度；没有分录时为体系全部维度。 */
    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        load();
        // A null or unknown business model id is handled the same way as one with no entries.
        List<long[]> entries = busModelId == null ? null : busModelEntries.get(busModelId);
        if (entries == null || entries.isEmpty()) {
            return getDimensionList();
        }
        List<Dimension> list = new ArrayList<>(entries.size());
        for (long[] entry : entries) {
            Dimension dim = dimIdMap.get(entry[0]);
            // An entry that repeats a dimension adds it only once, and the final sort restores seq
            // order whatever the entry order was.
            if (dim != null && !list.contains(dim)) {
                list.add(dim);
            }
        }
        list.sort(Comparator.comparingLong(Dimension::getSeq));
        return list;
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range) {
        Dimension dim = getDimension(dimNumber);
        // The range is applied in the view's tree, so ranges such as ALL or DIRECTSUB follow the
        // view's own hierarchy, not the member tree's.
        return dim == null ? new ArrayList<>(0) : dim.getTree(viewId).getMember(memberNumber, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, Long memberId, int range) {
        Member member = getMember(dimNumber, viewId, memberId);
        // The id is turned into a number and resolved again by number in the same tree. If two
        // members share that number, the range starts from the one indexed under it.
        return member == null ? new ArrayList<>(0) : getMember(dimNumber, viewId, member.getNumber(), range);
    }

    @Override
    public Member getMember(String dimNumber, Long memberId) {
        // Searches the member tree first, then each view, and returns the first match.
        return getMemberByAnyView(dimNumber, memberId);
    }

    @Override
    public Member getMember(String dimNumber, String memberNumber) {
        return getMemberByAnyView(dimNumber, memberNumber);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range) {
        // Same result as getMember with a range, which already comes in pre-order.
        return getMember(dimNumber, viewId, memberNumber, range);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension dim = getDimension(dimNumber);
        // Pre-order of the chosen tree; a null view id selects the member tree.
        return dim == null ? new ArrayList<>(0) : dim.getTree(viewId).getAllMemberSort();
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Collection<?> idsOrNumbers) {
        List<Member> list = new ArrayList<>(16);
        Dimension dim = getDimension(dimNumber);
        if (dim == null || idsOrNumbers == null) {
            return list;
        }
        AbstractTree tree = dim.getTree(viewId);
        for (Object key : idsOrNumbers) {
            // Numeric keys of any type match by id through longValue; any other non-null key
            // matches by its string form as a member number. Example: Integer 10 finds id 10,
            // while the string '10' looks for number '10'.
            Member member = key instanceof Number ? tree.getMember(((Number) key).longValue())
                    : key == null ? null : tree.getMember(key.toString());
            if (member != null) {
                list.add(member);
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembersByViews(Dimension dimension, List<Long> viewIds, Set<String> memberNumbers) {
        List<Member> list = new ArrayList<>(16);
        if (dimension == null || memberNumbers == null) {
            return list;
        }
        // Null or empty view ids mean the member tree only.
        List<Long> views = viewIds == null || viewIds.isEmpty() ? java.util.Collections.singletonList(0L) : viewIds;
        for (Long viewId : views) {
            for (Member member : dimension.getTree(viewId).getMemberByNumbers(memberNumbers)) {
                // When a number exists in several views, the member from the first listed view is
                // kept.
                if (list.stream().noneMatch(m -> m.getNumber().equals(member.getNumber()))) {
                    list.add(member);
                }
            }
        }
        return list;
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Dimension dim = getDimension(dimNumber);
        // Only the first top-level member is returned; any others are ignored here.
        return dim == null ? null : dim.getTree(viewId).getRoot();
    }

    @Override
    public Member getParent(Long viewId, Member member) {
        if (member == null) {
            return null;
        }
        Member self = locate(viewId, member);
        return self == null ? null : self.getParent();
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(4);
        Member self = member == null ? null : locate(viewId, member);
        if (self == null) {
            return list;
        }
        if (includeSelf) {
            list.add(self);
        }
        for (Member parent = self.getParent(); parent != null; parent = parent.getParent()) {
            list.add(parent);
        }
        return list;
    }

    @Override
    public List<Member> getBrother(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(8);
        Member self = member == null ? null : locate(viewId, member);
        if (self == null) {
            return list;
        }
        // A top-level member is treated as having no siblings, even when the tree has several
        // roots.
        if (self.getParent() == null) {
            list.add(self);
        } else {
            list.addAll(self.getParent().getChildren());
        }
        if (!includeSelf) {
            // Removes the located instance, which is the same object found among its parent's
            // children.
            list.remove(self);
        }
        return list;
    }

    @Override
    public List<Member> getAllChildrenSort(Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(16);
        if (member == null) {
            return list;
        }
        if (includeSelf) {
            list.add(member);
        }
        // Works on the given object as it is, without locating it in a view. A member from another
        // tree yields that tree's descendants, and a deserialized one yields none.
        list.addAll(member.getAllMembers());
        return list;
    }

    @Override
    public List<Member> getDetailChildren(Member member) {
        List<Member> list = new ArrayList<>(16);
        if (member != null) {
            // The member itself is never included, even when it is a leaf.
            member.getAllMembers().stream().filter(Member::isLeaf).forEach(list::add);
        }
        return list;
    }

    /** 成员在给定视图（或成员树）中的对象。 */
    private Member locate(Long viewId, Member member) {
        // Resolves by number through a fresh lookup of the dimension. If the member has no
        // dimension, or this model has no dimension with its number, the given object is returned
        // unchanged. A number missing from the chosen tree gives null.
        Dimension dim = member.getDimension();
        if (dim == null) {
            return member;
        }
        Dimension current = getDimension(dim.getNumber());
        return current == null ? member : current.getTree(viewId).getMember(member.getNumber());
    }

    @Override
    public Member getMemberByVid(String dimNumber, Long viewId, Long memberId) {
        return getMember(dimNumber, viewId, memberId);
    }

    @Override
    public Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String memberNumber, int yearOffset, String yearPeriod) {
        // Only numbers that start with FY are handled, and the digits up to the first dot are the
        // year. Example: 'FY10.Q1' with offset -1 and yearPeriod 'Q4' gives 'FY9.Q4'. 'FY10' with
        // offset 2 gives 'FY12' and ignores yearPeriod.
        if (memberNumber == null || !memberNumber.startsWith("FY")) {
            return null;
        }
        int dot = memberNumber.indexOf('.');
        String yearText = memberNumber.substring(2, dot < 0 ? memberNumber.length() : dot);
        int year;
        try {
            year = Integer.parseInt(yearText);
        } catch (NumberFormatException e) {
            // Non-numeric text after FY, as in 'FY.Q1', returns null instead of throwing.
            return null;
        }
        String target = "FY" + (year + yearOffset) + (dot < 0 ? "" : "." + yearPeriod);
        return getMember(dimNumber, viewId, target);
    }

    @Override
    public Long getAnalyzeMemberViewId(Long analyzeViewId, Member member) {
        Dimension dim = member.getDimension();
        Dimension current = dim == null ? null : getDimension(dim.getNumber());
        // The analysis view is returned only when it belongs to the member's dimension and
        // contains a member with the same number. Otherwise the member's own view id is returned,
        // which is 0 for the member tree.
        if (current != null && IDUtils.isNotEmptyLong(analyzeViewId) && current.getView(analyzeViewId) != null
                && current.getView(analyzeViewId).getMember(member.getNumber()) != null) {
            return analyzeViewId;
        }
        return member.getViewId();
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String memberNumber) {
        // A business model with no view for this dimension yields view 0, so both lookups reach
        // the member tree.
        Member member = getMember(dimNumber, getViewByBusModelAndDimNumber(busModelId, dimNumber), memberNumber);
        return member != null ? member : getMember(dimNumber, 0L, memberNumber);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, Long memberId) {
        Member member = getMember(dimNumber, getViewByBusModelAndDimNumber(busModelId, dimNumber), memberId);
        return member != null ? member : getMember(dimNumber, 0L, memberId);
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String memberNumber) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        Member member = dim.getStructOfMember(memberNumber);
        // Views are tried in the order they were added to the dimension; getViewList builds a
        // fresh copy of the id list on every pass.
        for (int i = 0; member == null && i < dim.getViewList().size(); i++) {
            member = dim.getMember(dim.getViewList().get(i), memberNumber);
        }
        return member;
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        Member member = dim.getMember(0L, memberId);
        for (int i = 0; member == null && i < dim.getViewList().size(); i++) {
            member = dim.getMember(dim.getViewList().get(i), memberId);
        }
        return member;
    }

    @Override
    public List<Member> getMemberByAnyView(String dimNumber, Long busModelId, String memberNumber, int range) {
        Long viewId = getViewByBusModelAndDimNumber(busModelId, dimNumber);
        List<Member> list = getMember(dimNumber, viewId, memberNumber, range);
        // The fallback runs when the view lacks the member or the range yields nothing, as with
        // DIRECTSUB_EXCLUDE on a leaf.
        return list.isEmpty() ? getMember(dimNumber, 0L, memberNumber, range) : list;
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        load();
        return datasetId == null ? null : datasets.get(datasetId);
    }

    @Override
    public String getDataSetNumberByDataSet(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        return dataset == null ? null : dataset.getNumber();
    }

    /** 数据集所属的业务模型，数据集不存在时为 0。 */
    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // The callers below pass this result on directly as a business model id, so an unknown
        // dataset is looked up as business model 0.
        return dataset == null ? 0L : dataset.getBusModelId();
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        Long viewId = getViewsByBusModel(busModelId).get(dimNumber);
        // 0 means the dimension has no view here, and getTree reads 0 as the member tree.
        return viewId == null ? 0L : viewId;
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    /** 分录指定的视图；只指定视图组时取视图组的默认视图。 */
    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        load();
        Map<String, Long> map = new LinkedHashMap<>(16);
        List<long[]> entries = busModelId == null ? null : busModelEntries.get(busModelId);
        if (entries == null) {
            return map;
        }
        for (long[] entry : entries) {
            Dimension dim = dimIdMap.get(entry[0]);
            // An explicit view wins; otherwise the group's default is used, or 0 if the group is
            // unknown. Entries whose view comes out as 0 are left out, and a later entry for the
            // same dimension overwrites an earlier one.
            long viewId = entry[1] != 0L ? entry[1] : viewGroupDefault.getOrDefault(entry[2], 0L);
            if (dim != null && viewId != 0L) {
                map.put(dim.getNumber(), viewId);
            }
        }
        return map;
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        Map<String, Long> views = getViewsByBusModel(busModelId);
        Map<String, Long> map = new LinkedHashMap<>(16);
        for (Dimension dim : getDimensionListByBusModel(busModelId)) {
            // Every dimension the business model uses appears, with 0 where no view is set. With
            // no entries this covers all model dimensions.
            map.put(dim.getNumber(), views.getOrDefault(dim.getNumber(), 0L));
        }
        return map;
    }

    /** 分录视图组中的全部视图（默认视图在前）；只指定视图时为该视图。 */
    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId) {
        load();
        Map<String, List<Long>> map = new LinkedHashMap<>(16);
        List<long[]> entries = busModelId == null ? null : busModelEntries.get(busModelId);
        if (entries == null) {
            return map;
        }
        for (long[] entry : entries) {
            Dimension dim = dimIdMap.get(entry[0]);
            if (dim == null) {
                continue;
            }
            List<Long> viewIds = new ArrayList<>(4);
            // Order is the explicit view, then the group's default view, then the group's
            // remaining views in the dimension's view order. Example: entry {d, 0, g}, with
            // default v2 and views v1 and v2 in g and v3 elsewhere, gives [v2, v1].
            if (entry[1] != 0L) {
                viewIds.add(entry[1]);
            }
            if (entry[2] != 0L) {
                Long defaultView = viewGroupDefault.get(entry[2]);
                if (defaultView != null && defaultView != 0L && !viewIds.contains(defaultView)) {
                    viewIds.add(defaultView);
                }
                for (Long viewId : dim.getViewList()) {
                    if (entry[2] == dim.getView(viewId).getViewGroupId() && !viewIds.contains(viewId)) {
                        viewIds.add(viewId);
                    }
                }
            }
            // Dimensions that end up with no view are left out of the map.
            if (!viewIds.isEmpty()) {
                map.put(dim.getNumber(), viewIds);
            }
        }
        return map;
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        return getViewGroupViewsByBusModel(busModelId).getOrDefault(dimNumber, new ArrayList<>(0));
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        return getViewGroupViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewGroupViewsByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    @Override
    public Map<String, String> getBpMemberYearMap() {
        Map<String, String> map = new HashMap<>(64);
        // Reads the budget period member tree, because a null view id selects it.
        for (Member member : getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber())) {
            Member year = member;
            // Climbs until the parent is a top-level member, so each member maps to its ancestor
            // just below the top. That ancestor maps to itself, and so does a top-level member.
            // Example: root > FY10 > FY10.Q1 maps both FY10.Q1 and FY10 to FY10.
            while (year.getParent() != null && year.getParent().getParent() != null) {
                year = year.getParent();
            }
            map.put(member.getNumber(), year.getNumber());
        }
        return map;
    }
}

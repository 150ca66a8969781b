/*
 * Works out which dimension members a user holds a given permission on, using both
 * single-dimension records and dimension-combination records. The member getters go through
 * getPermMembers, which returns null for an unrestricted user or dimension. Otherwise it expands
 * each qualifying record by its range in the view's tree. The checker builders gather grants as
 * dimension-to-member-id maps and pass them to DimMemberPermChecker together with the dimension
 * groups and an all-permission flag. getPermChecker reads its records through readMemberPerm,
 * which streams them to a consumer. Records with business model 0 always count alongside those of
 * the given business model.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 维度成员的数据权限（读取）。
 * 权限记录 eb_dimmembperm：model、bizmodel（0 为所有业务模型）、user、dimension、member、range（RangeEnum 的值，空为仅本身），
 * 以及各权限类型的勾选（read、write、manager、give，写权限含读）。
 * 返回 null 表示不受限：用户是体系管理员，或该维度在体系中没有任何权限记录（维度不受控）。
 */
public class DimMembPermHelper {

    /**
     * Single-dimension permission entity, shared by the member getters and readMemberPerm.
     */
    private static final String ENTITY_PERM = "eb_dimmembperm";

    private DimMembPermHelper() {
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, boolean withParents) {
        // READ also accepts rows that have only write checked, through hasPerm.
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, withParents);
    }

    /** 当前用户有该权限的成员 id；withParents 为真时含其上级（用于成员树的路径）。 */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                           DimMembPermType permType, boolean withParents) {
        List<Member> members = getPermMembers(UserUtils.getUserId(), dimNumber, modelId, bizModelId, viewId, permType, withParents);
        // Null means unrestricted and is passed on as null. An empty set instead means restricted
        // with no member allowed, so callers must not treat the two alike.
        if (members == null) {
            return null;
        }
        // The members' first-granted order is lost in this set.
        Set<Long> ids = new HashSet<>(members.size());
        members.forEach(m -> ids.add(m.getId()));
        return ids;
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permType, boolean withParents) {
        return getPermMembNumbers(UserUtils.getUserId(), dimNumber, modelId, bizModelId, viewId, permType, withParents);
    }

    public static Set<String> getPermMembNumbers(Long userId, String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permType, boolean withParents) {
        // Works like the current-user overload but for any user, and null again means
        // unrestricted.
        List<Member> members = getPermMembers(userId, dimNumber, modelId, bizModelId, viewId, permType, withParents);
        if (members == null) {
            return null;
        }
        Set<String> numbers = new HashSet<>(members.size());
        members.forEach(m -> numbers.add(m.getNumber()));
        return numbers;
    }

    /** 受成员权限控制的维度：体系参数“权限控制维度”（参数设置 eb_paramsetting 中编号 eb_permparamemp002 的 permdim，逗号分隔的维度编码）。 */
    public static Set<String> getViewControlDimensions(Long modelId) {
        // Never returns null: a missing setting row or a missing permdim key gives an empty set.
        Set<String> numbers = new HashSet<>(8);
        DynamicObject row = QueryServiceHelper.queryOne("eb_paramsetting", "value",
                new QFilter("model", "=", modelId).and("number", "=", "eb_permparamemp002").toArray());
        // The setting value is JSON, and getString returns null when permdim is absent.
        String permDims = row == null ? null : JSON.parseObject(row.getString("value")).getString("permdim");
        if (permDims != null) {
            // Codes are trimmed and blanks are dropped, so " Entity, ,Account" gives {Entity,
            // Account}.
            for (String number : permDims.split(",")) {
                if (!number.trim().isEmpty()) {
                    numbers.add(number.trim());
                }
            }
        }
        return numbers;
    }

    private static List<Member> getPermMembers(Long userId, String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                               DimMembPermType permType, boolean withParents) {
        // This check runs first, so an administrator causes no queries.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            // An unknown dimension code is treated as unrestricted.
            return null;
        }
        QFilter dimFilter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimension.getId()));
        // Looks for any record of this dimension in the model, for any user or business model.
        // Once one exists the dimension is controlled, and a user with no qualifying record gets
        // an empty result.
        if (!QueryServiceHelper.exists(ENTITY_PERM, dimFilter.toArray())) {
            return null;
        }
        List<Long> bizModelIds = new ArrayList<>(2);
        // Business model 0 holds records that apply to every business model. bizModelId 42 gives
        // in (0, 42), and an id that IDUtils reports as empty gives in (0).
        bizModelIds.add(0L);
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            bizModelIds.add(bizModelId);
        }
        QFilter filter = dimFilter.and(new QFilter("user", "=", userId)).and(new QFilter("bizmodel", "in", bizModelIds));
        AbstractTree tree = dimension.getTree(viewId);
        // Records may overlap, so the linked set keeps each member once, in the order it was first
        // granted.
        Set<Member> result = new java.util.LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_PERM, "member,range,read,write,manager,give", filter.toArray())) {
            if (!hasPerm(row, permType)) {
                continue;
            }
            Member member = tree.getMember(row.getLong("member"));
            // Records for members that are not in this view's tree are skipped.
            if (member == null) {
                continue;
            }
            RangeEnum range = RangeEnum.getRangeByVal(row.getString("range"));
            // A blank or unknown range falls back to RangeEnum.ONLY, which means the member alone.
            result.addAll(AbstractTree.getRangeMembers(member, range == null ? RangeEnum.ONLY : range));
        }
        if (withParents) {
            // Iterates a copy because parents are added to the set during the loop. Each chain is
            // walked up to the root, and parents already present are absorbed by the set.
            for (Member member : new ArrayList<>(result)) {
                for (Member parent = member.getParent(); parent != null; parent = parent.getParent()) {
                    result.add(parent);
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static boolean hasPerm(DynamicObject row, DimMembPermType permType) {
        // READ is also met by the write flag, while every other type needs its own flag. A row
        // with read false and write true passes READ and WRITE but not MANAGER.
        switch (permType) {
            case READ:
                return row.getBoolean(DimMembPermType.READ.getNumber()) || row.getBoolean(DimMembPermType.WRITE.getNumber());
            default:
                return row.getBoolean(permType.getNumber());
        }
    }

    /**
     * 体系中设了组合权限的维度组合（eb_dimgroupperm：model、dims 逗号分隔的维度编码、user、members 维度→成员 id 的 JSON）
     */
    public static List<kd.epm.eb.common.permission.pojo.PermDimGroup> getPermDimGroupWithData(Long modelId, Long datasetId) {
        Set<String> seen = new java.util.LinkedHashSet<>(4);
        // Collects the distinct dims strings across all users of the model, in first-seen order.
        for (DynamicObject row : QueryServiceHelper.query("eb_dimgroupperm", "dims", new QFilter("model", "=", modelId).toArray())) {
            seen.add(row.getString("dims"));
        }
        List<kd.epm.eb.common.permission.pojo.PermDimGroup> groups = new ArrayList<>(seen.size());
        for (String dims : seen) {
            // Each group is the list of codes obtained by splitting its dims string on commas.
            groups.add(new kd.epm.eb.common.permission.pojo.PermDimGroup(java.util.Arrays.asList(dims.split(","))));
        }
        return groups;
    }

    /**
     * 当前用户的组合读权限；体系管理员有全部权限
     */
    @SuppressWarnings("unchecked")
    public static kd.epm.eb.common.permission.membPerm.DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        Long userId = UserUtils.getUserId();
        List<kd.epm.eb.common.permission.pojo.PermDimGroup> groups = getPermDimGroupWithData(modelId, datasetId);
        // If there is no group at all, or the user is an administrator, every combination is
        // allowed. Grants are read in either case.
        boolean allPerm = groups.isEmpty() || MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
        List<java.util.Map<String, Long>> grants = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimgroupperm", "members",
                new QFilter("model", "=", modelId).and(new QFilter("user", "=", userId)).toArray())) {
            // members is a JSON object of dimension code to member id. Each id goes through
            // toString, so numbers and numeric strings both parse: {Entity:"101", Account:205}
            // gives {Entity=101, Account=205}.
            java.util.Map<String, Object> members = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(row.getString("members"), java.util.Map.class);
            java.util.Map<String, Long> grant = new java.util.HashMap<>(4);
            members.forEach((dim, id) -> grant.put(dim, Long.valueOf(id.toString())));
            grants.add(grant);
        }
        return new kd.epm.eb.common.permission.membPerm.DimMemberPermChecker(allPerm, groups, grants);
    }

    /**
     * 用户对这些维度（一个维度或一个维度组合）的某种权限的组合校验器；checkRoot 时体系管理员有全部权限
     */
    public static kd.epm.eb.common.permission.membPerm.DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums,
                                                                                          boolean checkRoot, Long userId, DimMembPermType permType) {
        // Each record reported by readMemberPerm becomes one dimension-to-member-id map.
        List<java.util.Map<String, Long>> grants = new ArrayList<>(16);
        // withRange is true, so a single-dimension record that covers a range yields one grant per
        // member. The list becomes a set, and the set's size picks the single-dimension path or
        // the combination path.
        boolean allPerm = readMemberPerm(modelId, bizModelId, new HashSet<>(dimNums), userId, java.util.Collections.singletonList(permType),
                true, checkRoot, null, info -> {
                    java.util.Map<String, Long> grant = new java.util.HashMap<>(4);
                    info.getMemberGroup().forEach((dim, item) -> grant.put(dim, item.getMemberId()));
                    grants.add(grant);
                });
        // The requested dimensions form the checker's only group.
        return new kd.epm.eb.common.permission.membPerm.DimMemberPermChecker(allPerm,
                java.util.Collections.singletonList(new kd.epm.eb.common.permission.pojo.PermDimGroup(dimNums)), grants);
    }

    /**
     * 逐条读出用户对这些维度（一个维度为 eb_dimmembperm，多个为维度组合 eb_dimgroupperm）持有任一给定权限的记录；
     * withRange 时单维度记录按范围展开为各成员，viewId 不为空时只取该视图的记录。
     * checkRoot 且用户是体系管理员时不读记录，返回 true（全部权限）
     */
    @SuppressWarnings("unchecked")
    public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Long userId, List<DimMembPermType> permTypes,
                                         boolean withRange, boolean checkRoot, Long viewId,
                                         java.util.function.Consumer<kd.epm.eb.common.permission.membPerm.MemberPermInfo> consumer) {
        // Without checkRoot, even an administrator's records are read.
        if (checkRoot && MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Long> bizModelIds = new ArrayList<>(2);
        bizModelIds.add(0L);
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            bizModelIds.add(bizModelId);
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("user", "=", userId)).and(new QFilter("bizmodel", "in", bizModelIds));
        if (viewId != null) {
            filter.and(new QFilter("view", "=", viewId));
        }
        if (dimNums.size() == 1) {
            String dimNum = dimNums.iterator().next();
            Dimension dimension = modelCache.getDimension(dimNum);
            if (dimension == null) {
                // An unknown dimension code returns false without calling the consumer.
                return false;
            }
            filter.and(new QFilter("dimension", "=", dimension.getId()));
            // Rows come in seq order, so the consumer sees the records in that order.
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_PERM, "member,view,range,ismember,seq,read,write,manager,give,datapermextends", filter.toArray(), "seq")) {
                // A row is kept when it carries any of the requested types, judged by hasPerm's
                // rules.
                if (permTypes.stream().noneMatch(type -> hasPerm(row, type))) {
                    continue;
                }
                // Any ismember value other than "0" counts as a member record, and "0" rows are
                // never expanded.
                boolean isMember = !"0".equals(row.getString("ismember"));
                // A stored view of 0 is passed to getTree as a null view.
                Member member = isMember && withRange ? dimension.getTree(row.getLong("view") == 0L ? null : row.getLong("view")).getMember(row.getLong("member")) : null;
                RangeEnum range = RangeEnum.getRangeByVal(row.getString("range"));
                // This is null when the row is not expanded or when the member is not in the
                // view's tree. The record is then reported once, with its stored member id and its
                // isMember flag.
                List<Member> members = member == null ? null : AbstractTree.getRangeMembers(member, range == null ? RangeEnum.ONLY : range);
                if (members == null) {
                    consumer.accept(new kd.epm.eb.common.permission.membPerm.MemberPermInfo(java.util.Collections.singletonMap(dimNum,
                            new kd.epm.eb.common.permission.membPerm.MemberItem(isMember, row.getLong("member"), row.getLong("view"), row.getInt("seq")))));
                } else {
                    // Expanded rows report each member separately, with isMember true and the
                    // row's view and seq. A range giving three members calls the consumer three
                    // times.
                    members.forEach(m -> consumer.accept(new kd.epm.eb.common.permission.membPerm.MemberPermInfo(java.util.Collections.singletonMap(dimNum,
                            new kd.epm.eb.common.permission.membPerm.MemberItem(true, m.getId(), row.getLong("view"), row.getInt("seq"))))));
                }
            }
            // Here false means the reported records decide the result, rather than an
            // all-permission flag.
            return false;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dimgroupperm", "dims,members,seq,read,write,manager,give,datapermextends", filter.toArray(), "seq")) {
            // The row's dims are compared as a set, so "Account,Entity" matches {Entity, Account}.
            // Rows for other combinations, or without a requested type, are skipped.
            if (!new HashSet<>(java.util.Arrays.asList(row.getString("dims").split(","))).equals(dimNums)
                    || permTypes.stream().noneMatch(type -> hasPerm(row, type))) {
                continue;
            }
            java.util.Map<String, Object> members = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(row.getString("members"), java.util.Map.class);
            java.util.Map<String, kd.epm.eb.common.permission.membPerm.MemberItem> group = new java.util.LinkedHashMap<>(4);
            // Combination items are always member records with view 0, and seq is taken from the
            // row.
            members.forEach((dim, id) -> group.put(dim, new kd.epm.eb.common.permission.membPerm.MemberItem(true, Long.valueOf(id.toString()), 0L, row.getInt("seq"))));
            consumer.accept(new kd.epm.eb.common.permission.membPerm.MemberPermInfo(group));
        }
        return false;
    }
}

/*
 * Holds one tree of Member objects, indexed by number and by id, and turns a flat set of added
 * members into linked parent and child lists. Callers add every member with addMember, then call
 * link once with each member's parent id. link orders siblings, marks leaves and numbers members
 * in pre-order. Lookups and range queries then walk the linked children, so their results follow
 * sibling order, while getAllMembers keeps the insertion order of the number map.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员树：维度的成员树或一个视图的成员树。成员按编码与 id 索引，下级按顺序号排列。
 */
public abstract class AbstractTree extends BaseCache {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by member number. A later member with the same number replaces the earlier one but
     * keeps the earlier key's position, which is the order getAllMembers returns.
     */
    private final Map<String, Member> numberMap = new LinkedHashMap<>(16);
    /**
     * Keyed by member id and, for view members, also by view member id, so link and
     * getMember(Long) accept either kind of id.
     */
    private final Map<Long, Member> idMap = new HashMap<>(16);
    /**
     * Top-level members in sibling order; each link call rebuilds this list.
     */
    private final List<Member> roots = new ArrayList<>(1);

    protected AbstractTree() {
    }

    protected AbstractTree(Long id, String number, String name) {
        super(id, number, name);
    }

    /** 加入成员；之后由 link 按上级 id 连成树。 */
    public void addMember(Member member) {
        numberMap.put(member.getNumber(), member);
        idMap.put(member.getId(), member);
        // For a member outside any view this id equals the member id, so the call does nothing.
        // putIfAbsent also stops a view member id from displacing a member already stored under
        // that id.
        if (member.getViewMemberOrMemberId() != null) {
            idMap.putIfAbsent(member.getViewMemberOrMemberId(), member);
        }
    }

    /** 按上级 id 连成树，同级按顺序号、编码排列。上级 id 可为成员 id 或视图成员 id。 */
    public void link(Map<Member, Long> parentIds) {
        roots.clear();
        // All members are sorted before linking, so children reach each parent already in
        // seq-then-number order and no per-parent sort is needed. Example: seq 2 'B', seq 1 'C'
        // and seq 1 'A' become A, C, B.
        Comparator<Member> order = Comparator.comparingInt(Member::getSeq).thenComparing(Member::getNumber);
        List<Member> all = new ArrayList<>(numberMap.values());
        all.sort(order);
        for (Member member : all) {
            // parentIds is keyed by the Member object itself. Neither Member nor BaseCache
            // overrides equals or hashCode, so the map must hold the same instances that were
            // passed to addMember.
            Long parentId = parentIds.get(member);
            Member parent = parentId == null || parentId == 0L ? null : idMap.get(parentId);
            // A missing, zero or unknown parent id, or a member that names itself as parent, makes
            // the member a root instead of dropping it.
            if (parent == null || parent == member) {
                roots.add(member);
            } else {
                parent.addChild(member);
            }
        }
        // Leaf flags are set only after every link exists, because a member's children may be
        // attached after the member itself was visited.
        for (Member member : all) {
            member.setLeaf(member.getChildren().isEmpty());
        }
        // The global sequence runs in pre-order across all roots: root 0, its first child 1, that
        // child's subtree next, then the root's next child.
        List<Member> sorted = getAllMemberSort();
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).setGlobalSeq(i);
        }
    }

    public Member getMember(String number) {
        return number == null ? null : numberMap.get(number);
    }

    public Member getMember(Long id) {
        return id == null ? null : idMap.get(id);
    }

    public Map<String, Member> getAllMemberMap() {
        return Collections.unmodifiableMap(numberMap);
    }

    /** 根成员（第一个顶级成员）。 */
    public Member getRoot() {
        // Any further top-level members are reachable only through getRootMember.
        return roots.isEmpty() ? null : roots.get(0);
    }

    /** 顶级成员。 */
    public List<Member> getRootMember() {
        return new ArrayList<>(roots);
    }

    /** 全部成员，按加入顺序。 */
    public List<Member> getAllMembers() {
        return new ArrayList<>(numberMap.values());
    }

    /** 全部成员，按树的先序（上级在前，同级按顺序号）。 */
    public List<Member> getAllMemberSort() {
        List<Member> list = new ArrayList<>(numberMap.size());
        for (Member root : roots) {
            list.add(root);
            list.addAll(root.getAllMembers());
        }
        return list;
    }

    public List<Member> getLeafMembers() {
        List<Member> list = new ArrayList<>(16);
        for (Member member : getAllMemberSort()) {
            if (member.isLeaf()) {
                list.add(member);
            }
        }
        return list;
    }

    /** 按编码取成员，编码不存在的略过。 */
    public List<Member> getMemberByNumbers(Collection<String> numbers) {
        List<Member> list = new ArrayList<>(numbers == null ? 0 : numbers.size());
        if (numbers != null) {
            for (String number : numbers) {
                Member member = numberMap.get(number);
                if (member != null) {
                    list.add(member);
                }
            }
        }
        return list;
    }

    /** 所有上级，由近及远，不含自己。 */
    public List<Member> getParents(String number) {
        List<Member> list = new ArrayList<>(4);
        Member member = getMember(number);
        Member parent = member == null ? null : member.getParent();
        while (parent != null) {
            list.add(parent);
            parent = parent.getParent();
        }
        return list;
    }

    /** 以编码为基点按范围取成员，按树的先序。 */
    public List<Member> getMember(String number, int range) {
        Member member = getMember(number);
        if (member == null) {
            return new ArrayList<>(0);
        }
        return getRangeMembers(member, RangeEnum.getRangeByVal(range));
    }

    /** 以成员为基点按范围取成员；范围未知时只取自己。 */
    public static List<Member> getRangeMembers(Member member, RangeEnum range) {
        List<Member> list = new ArrayList<>(16);
        if (range == null) {
            list.add(member);
            return list;
        }
        switch (range) {
            case DIRECTSUB:
                list.add(member);
                list.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                list.addAll(member.getChildren());
                break;
            case ALL:
            case LEVEL:
                list.add(member);
                list.addAll(member.getAllMembers());
                break;
            case ALL_EXCLUDE:
            case LEVEL_EXCLUDE:
                list.addAll(member.getAllMembers());
                break;
            case ALL_DETAIL:
                // Detail ranges leave out the base member itself. Only ALL_DETAIL_INCLUDE adds it,
                // and only when it is a leaf.
                member.getAllMembers().stream().filter(Member::isLeaf).forEach(list::add);
                break;
            case ALL_NOTDETAIL:
                member.getAllMembers().stream().filter(m -> !m.isLeaf()).forEach(list::add);
                break;
            case ALL_DETAIL_INCLUDE:
                if (member.isLeaf()) {
                    list.add(member);
                }
                member.getAllMembers().stream().filter(Member::isLeaf).forEach(list::add);
                break;
            case DIRECTSUB_DETAIL_EXCLUDE:
                member.getChildren().stream().filter(Member::isLeaf).forEach(list::add);
                break;
            case DIRECTSUB_NODETAIL:
                list.add(member);
                member.getChildren().stream().filter(m -> !m.isLeaf()).forEach(list::add);
                break;
            case DIRECTSUB_NODETAIL_EXCLUDE:
                member.getChildren().stream().filter(m -> !m.isLeaf()).forEach(list::add);
                break;
            case ANCESTOR:
            case ANCESTOR_EXCLUDE:
                Member parent = member.getParent();
                while (parent != null) {
                    // Inserting at index 0 while climbing gives root-first order. For A > B > C
                    // with base C, ANCESTOR yields [A, B, C] and ANCESTOR_EXCLUDE yields [A, B].
                    list.add(0, parent);
                    parent = parent.getParent();
                }
                if (range == RangeEnum.ANCESTOR) {
                    list.add(member);
                }
                break;
            default:
                list.add(member);
                break;
        }
        return list;
    }
}

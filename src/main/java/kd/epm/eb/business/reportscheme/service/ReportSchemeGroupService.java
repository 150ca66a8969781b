/*
 * Static helpers over the report scheme groups of a model. Groups form a tree through parent, and
 * a parent of 0 marks a root. The helpers query groups, build parent-to-children maps, walk
 * descendants, reorder a group by swapping seq with a neighbor, move schemes between groups, and
 * delete a subtree while rehoming its schemes to the deleted group's parent. They also look up the
 * assignment records of schemes in a set of groups.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报表方案分组（eb_rptscheme_group：体系、上级、序号）：查询、排序、删除，方案（eb_rptscheme.group）的移动，
 * 分组下方案的分配记录（eb_schemeassign）
 */
public class ReportSchemeGroupService {
    private static final String GROUP = "eb_rptscheme_group";
    private static final String GROUP_FIELDS = "id,number,name,parent,seq";

    private ReportSchemeGroupService() {
    }

    /** 体系的全部分组，按序号 */
    public static DynamicObjectCollection queryGroups(Long modelId) {
        // Ordered by seq, so the helpers below that keep query order also keep seq order.
        return QueryServiceHelper.query(GROUP, GROUP_FIELDS, new QFilter("model", "=", modelId).toArray(), "seq");
    }

    /** 没有上级的分组 */
    public static DynamicObject findRoot(DynamicObjectCollection groups) {
        // Returns the first group with parent 0 in the order given, or null when there is none.
        for (DynamicObject group : groups) {
            if (group.getLong("parent") == 0L) {
                return group;
            }
        }
        return null;
    }

    /** 上级 id（文本）到下级分组的映射，下级保持查询顺序 */
    public static Map<String, List<DynamicObject>> buildParentMap(DynamicObjectCollection groups) {
        Map<String, List<DynamicObject>> parentMap = new HashMap<>(16);
        for (DynamicObject group : groups) {
            if (group.getLong("parent") != 0L) {
                // Keys are the parent id as text from getString, so lookups must use the string
                // form, such as "1001", not a Long.
                parentMap.computeIfAbsent(group.getString("parent"), k -> new ArrayList<>(4)).add(group);
            }
        }
        return parentMap;
    }

    /** 由父子映射收集分组的全部下级 */
    public static void collectFromMap(Long groupId, Map<Long, List<Long>> childMap, Set<Long> groupIds) {
        List<Long> children = childMap.get(groupId);
        if (children == null) {
            return;
        }
        for (Long child : children) {
            // A group already in the set is not descended again, so a repeated or cyclic parent
            // link ends the walk instead of looping.
            if (groupIds.add(child)) {
                collectFromMap(child, childMap, groupIds);
            }
        }
    }

    /** 查出体系的分组后收集分组的全部下级 */
    public static void collectChildIdsInMemory(Long groupId, Long modelId, Set<Long> groupIds) {
        Map<Long, List<Long>> childMap = new HashMap<>(16);
        for (DynamicObject group : queryGroups(modelId)) {
            // Roots are stored under key 0, and every group is keyed by its own parent.
            childMap.computeIfAbsent(group.getLong("parent"), k -> new ArrayList<>(4)).add(group.getLong("id"));
        }
        collectFromMap(groupId, childMap, groupIds);
    }

    /** 与同级的上一个（或下一个）分组交换序号；已在最前（或最后）时为 false */
    public static boolean moveGroup(Long groupId, boolean isUpMove) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, GROUP);
        // A missing group gives false, and nothing is saved.
        if (group == null) {
            return false;
        }
        // Siblings are the groups with the same model and parent, ordered by seq.
        DynamicObject[] siblings = BusinessDataServiceHelper.load(GROUP, GROUP_FIELDS,
                new QFilter("model", "=", group.getLong("model.id"))
                        .and("parent", "=", group.getLong("parent.id")).toArray(), "seq");
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i].getLong("id") != groupId) {
                continue;
            }
            // Moving up targets index i-1 and moving down targets i+1; the first group cannot move
            // up and the last cannot move down.
            int other = isUpMove ? i - 1 : i + 1;
            if (other < 0 || other >= siblings.length) {
                return false;
            }
            int seq = siblings[i].getInt("seq");
            siblings[i].set("seq", siblings[other].getInt("seq"));
            siblings[other].set("seq", seq);
            // When both groups had the same seq the swap changes nothing, so the moved group is
            // shifted by one; for example, with both at 3, moving up leaves the moved group at 2
            // and its neighbor at 3.
            if (siblings[i].getInt("seq") == seq) {
                siblings[i].set("seq", isUpMove ? seq - 1 : seq + 1);
            }
            // Only the two groups whose seq changed are saved.
            SaveServiceHelper.save(new DynamicObject[]{siblings[i], siblings[other]});
            return true;
        }
        return false;
    }

    /** 方案移到分组 */
    public static void moveSchemes(Set<Long> schemeIds, Long groupId) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("eb_rptscheme", "id,group",
                new QFilter("id", "in", schemeIds).toArray());
        for (DynamicObject scheme : schemes) {
            // groupId is stored without checking that such a group exists.
            scheme.set("group", groupId);
        }
        SaveServiceHelper.save(schemes);
    }

    /** 删除分组及其下级；其下的方案移到被删分组的直接上级 */
    public static void deleteGroupWithChildren(Long groupId) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, GROUP);
        if (group == null) {
            return;
        }
        // The set starts with the group itself so that its own schemes are moved as well.
        Set<Long> groupIds = new java.util.HashSet<>(16);
        groupIds.add(groupId);
        collectChildIdsInMemory(groupId, group.getLong("model.id"), groupIds);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("eb_rptscheme", "id,group",
                new QFilter("group", "in", groupIds).toArray());
        for (DynamicObject scheme : schemes) {
            // Schemes in deeper groups also go to the top deleted group's parent, not to their own
            // group's parent; for example, deleting A under P with child B moves B's schemes to P.
            scheme.set("group", group.getLong("parent.id"));
        }
        // Schemes are rehomed and saved before the groups are deleted.
        SaveServiceHelper.save(schemes);
        DeleteServiceHelper.delete(GROUP, new QFilter("id", "in", groupIds).toArray());
    }

    /** 分组下方案的默认分配记录 */
    public static DynamicObject getDefaultAssignByGroup(Set<Long> groupIds, Long modelId) {
        // queryOne returns a single row even if several schemes in the groups have a default
        // assignment; defaultassign is compared with "1".
        return QueryServiceHelper.queryOne("eb_schemeassign", "id,scheme,year,datatype,version",
                assignFilter(groupIds, modelId).and("defaultassign", "=", "1").toArray());
    }

    /** 分组下方案最新的分配记录 */
    public static DynamicObject getNewestAssignByGroup(Set<Long> groupIds, Long modelId) {
        DynamicObjectCollection assigns = QueryServiceHelper.query("eb_schemeassign", "id,scheme,year,datatype,version",
                assignFilter(groupIds, modelId).toArray(), "createdate desc,id desc", 1);
        return assigns.isEmpty() ? null : assigns.get(0);
    }

    private static QFilter assignFilter(Set<Long> groupIds, Long modelId) {
        // Assignment records are matched through their scheme's model and group.
        return new QFilter("scheme.model", "=", modelId).and("scheme.group", "in", groupIds);
    }
}

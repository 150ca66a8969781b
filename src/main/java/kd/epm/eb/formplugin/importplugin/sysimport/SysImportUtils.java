/*
 * Builds the left and right trees of a base-data sync page as TreeNodeData objects. Source trees
 * come from accounts, expense items or the groups of a user-defined source, and the target tree
 * comes from dimension members. Every node is made by createNode, so later code can read id,
 * parentid, number and name from the node's data map through data(). Account and expense-item
 * children load lazily through getByAllChild, while member trees load all at once and are then
 * trimmed by wrap. The query objects are shared singletons and keep no state between calls.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.compress.CompressParams;

/**
 * 同步基础资料页面的树数据：来源基础资料（会计科目、费用项目、自定义来源的分组）与目标维度成员
 */
public class SysImportUtils {

    public static final AccountQuery ACCOUNT = new AccountQuery();
    public static final ExpenseItemQuery EXPENSE_ITEM = new ExpenseItemQuery();
    public static final MemberQuery MEMBER = new MemberQuery();
    public static final UserDefinedQuery USERDEFINED = new UserDefinedQuery();

    private SysImportUtils() {
    }

    /** 已移到右侧的来源节点（id 或编码），存于页面缓存 */
    @SuppressWarnings("unchecked")
    public static Set<String> getCacheMoveNodeData(String cacheKey, IFormView view) {
        // A missing cache entry yields a new empty set, which is not written back to the page
        // cache.
        String cache = view.getPageCache().get(cacheKey);
        return cache == null ? new HashSet<>(16) : (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
    }

    public static TreeNode createNode(String id, String parentId, String number, String name) {
        // The display text joins number and name with a space, for example "1001 Cash", so the raw
        // fields are also stored in the data map.
        TreeNode node = new TreeNode(parentId, id, number + " " + name);
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", id);
        data.put("parentid", parentId);
        data.put("number", number);
        data.put("name", name);
        node.setData(data);
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(TreeNode node) {
        // The cast holds only for nodes whose data is a map, such as those built by createNode.
        return (Map<String, Object>) node.getData();
    }

    /** 基础资料按 parent 组成的树：查询全部节点，或某节点的下级 */
    public static class BaseDataQuery {
        private final String entityNumber;
        /**
         * This string is appended right after "parent" in the select list, so it must be empty or
         * begin with a comma, as in ",accounttype".
         */
        private final String fields;
        /** 下级查询是否只取启用的记录，与全部节点的查询一致 */
        boolean enableOnly;

        BaseDataQuery(String entityNumber, String fields) {
            this.entityNumber = entityNumber;
            this.fields = fields;
        }

        /** 全部节点，没有上级的节点挂到 topParent 给出的节点下 */
        TreeNodeData query(QFilter[] filters, Function<DynamicObject, String> topParent) {
            TreeNodeData result = new TreeNodeData();
            // A parent of 0 marks a top-level record, and topParent picks the node id it hangs
            // under.
            for (DynamicObject obj : QueryServiceHelper.query(entityNumber, "id,number,name,parent" + fields, filters, "number")) {
                long parent = obj.getLong("parent");
                // For example, an account with parent 0 and accounttype 5 gets the parent id
                // "type5".
                TreeNode node = createNode(obj.getString("id"), parent == 0L ? topParent.apply(obj) : String.valueOf(parent),
                        obj.getString("number"), obj.getString("name"));
                result.getAllNodeMap().put(node.getId(), node);
            }
            return result;
        }

        /** 节点的下级，allLevel 时逐级带出全部下级 */
        TreeNodeData getByAllChild(TreeNode parent, boolean allLevel) {
            TreeNodeData result = new TreeNodeData();
            // The parent id must parse as a long, so an account type node such as "type5" cannot
            // be passed here.
            QFilter filter = new QFilter("parent", "=", Long.valueOf(parent.getId()));
            if (enableOnly) {
                filter = filter.and(new QFilter("enable", "=", "1"));
            }
            // Only the base fields are selected here, without the extra fields used by query.
            for (DynamicObject obj : QueryServiceHelper.query(entityNumber, "id,number,name,parent",
                    filter.toArray(), "number")) {
                TreeNode node = createNode(obj.getString("id"), parent.getId(), obj.getString("number"), obj.getString("name"));
                if (allLevel) {
                    // The recursion runs one query per node and goes as deep as the tree.
                    List<TreeNode> children = getByAllChild(node, true).getChildren();
                    // A leaf keeps null children rather than an empty list, so cut leaves it
                    // alone.
                    node.setChildren(children.isEmpty() ? null : children);
                }
                result.getChildren().add(node);
            }
            return result;
        }

        public CompressParams getCompressParams(String dimNumber) {
            return new CompressParams(entityNumber, "id,number,name,parent" + fields, dimNumber);
        }
    }

    /** 会计科目：根下为科目类型（isType 为 1），其下为科目 */
    public static class AccountQuery extends BaseDataQuery {
        AccountQuery() {
            super(AccountSystemInportTypeEnum.ACCOUNT_SUBJECTS.getBaseDataKey(), ",accounttype");
            // Child lookups also filter on enable, so they show the same records as queryAccount.
            enableOnly = true;
        }

        public TreeNodeData queryAccount(AccountSystemInportTypeEnum typeEnum, Long accountTableId) {
            QFBuilder builder = new QFBuilder();
            builder.add("accounttable", "=", accountTableId);
            builder.add("enable", "=", "1");
            TreeNodeData result = query(builder.toArray(), obj -> "type" + obj.getLong("accounttype"));
            // Type nodes sit under "0", and their "type" + id ids match the parent ids that
            // topParent gave to top-level accounts.
            for (DynamicObject type : QueryServiceHelper.query(typeEnum.getTypeBaseDataKey(), "id,number,name", null, "number")) {
                TreeNode node = createNode("type" + type.getLong("id"), "0", type.getString("number"), type.getString("name"));
                data(node).put("isType", "1");
                result.getAllNodeMap().put(node.getId(), node);
            }
            return result;
        }

        public TreeNodeData getAccountByAllChild(TreeNode parent, boolean allLevel) {
            return getByAllChild(parent, allLevel);
        }
    }

    /** 费用项目：按上级成树，顶层在根下 */
    public static class ExpenseItemQuery extends BaseDataQuery {
        ExpenseItemQuery() {
            super(AccountSystemInportTypeEnum.COST_ITEMS.getBaseDataKey(), "");
            enableOnly = true;
        }

        public TreeNodeData queryExpenseItem(AccountSystemInportTypeEnum typeEnum) {
            // Every top-level expense item hangs directly under the root "0".
            return query(new QFilter("enable", "=", "1").toArray(), obj -> "0");
        }

        public TreeNodeData getExpenseItemByAllChild(TreeNode parent, boolean allLevel) {
            return getByAllChild(parent, allLevel);
        }
    }

    /** 自定义来源的分组（左树） */
    public static class UserDefinedQuery {
        public TreeNodeData queryBaseData(DefinedImpSourceEnum source, TreeNode parent, boolean hasAll, boolean hasSelfByAll, int maxLevel) {
            TreeNodeData result = new TreeNodeData();
            // Without a group entity the children stay empty, but wrap still runs and can still
            // return the parent itself.
            if (source.getGroupEntityNum() != null) {
                // A fresh query object has enableOnly false, so disabled groups are listed too.
                result.getChildren().addAll(new BaseDataQuery(source.getGroupEntityNum(), "")
                        .getByAllChild(parent, hasAll).getChildren());
            }
            return MEMBER.wrap(result, parent, hasAll, hasSelfByAll, maxLevel);
        }
    }

    /** 目标维度的成员树：成员实体按体系、维度（及数据集）过滤 */
    public static class MemberQuery {
        public TreeNodeData queryMember(Long modelId, Long dimId, Long datasetId, String memberEntity, boolean includeDisable,
                                        TreeNode parent, boolean hasAll, boolean hasSelfByAll, int maxLevel) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("dimension", "=", dimId);
            TreeNodeData result = new TreeNodeData();
            Map<String, List<TreeNode>> byParent = new HashMap<>(16);
            for (DynamicObject obj : QueryServiceHelper.query(memberEntity, "id,number,name,parent,longnumber,level,dseq,dataset,enable",
                    builder.toArray(), "dseq,number")) {
                long dataset = obj.getLong("dataset");
                // Dataset 0 counts as shared by every dataset. With datasetId 7, members with
                // dataset 0 or 7 are kept and those with 8 are dropped.
                if ((!includeDisable && "0".equals(obj.getString("enable"))) || (datasetId != null && dataset != 0L && dataset != datasetId)) {
                    continue;
                }
                TreeNode node = createNode(obj.getString("id"), String.valueOf(obj.getLong("parent")), obj.getString("number"), obj.getString("name"));
                node.setLongNumber(obj.getString("longnumber"));
                data(node).put("longnumber", obj.getString("longnumber"));
                data(node).put("level", obj.getInt("level"));
                data(node).put("dseq", obj.getInt("dseq"));
                data(node).put("isNew", "0");
                result.getAllNodeMap().put(node.getId(), node);
                // Members are grouped by parent id, and top members fall under "0".
                byParent.computeIfAbsent(node.getParentid(), k -> new ArrayList<>(16)).add(node);
            }
            for (TreeNode node : result.getAllNodeMap().values()) {
                // A member with no entry in byParent gets null children, which marks it as a leaf.
                // A member whose parent was filtered out is never reachable from the root.
                node.setChildren(byParent.get(node.getId()));
            }
            // A null parent means the root, whose members have parent "0".
            List<TreeNode> children = byParent.get(parent == null ? "0" : parent.getId());
            if (children != null) {
                result.getChildren().addAll(children);
            }
            return wrap(result, parent, hasAll, hasSelfByAll, maxLevel);
        }

        /** 只要直接下级时去掉更下级（保留可展开标记）；hasSelfByAll 时结果为节点本身；maxLevel 大于 0 时截到该层 */
        TreeNodeData wrap(TreeNodeData result, TreeNode parent, boolean hasAll, boolean hasSelfByAll, int maxLevel) {
            for (TreeNode child : result.getChildren()) {
                // Without hasAll the depth limit is 1, which empties the grandchild lists but
                // keeps them non-null so the node can still expand. With hasAll and maxLevel 0
                // nothing is cut.
                cut(child, hasAll ? maxLevel : 1, 1);
            }
            // The new node stands in for the parent and takes the current children as its own, so
            // the result has a single top node.
            if (hasAll && hasSelfByAll && parent != null) {
                TreeNode self = createNode(parent.getId(), parent.getParentid(), String.valueOf(data(parent).get("number")),
                        String.valueOf(data(parent).get("name")));
                // The self node shares the parent's data map itself, not a copy.
                self.setData(parent.getData());
                self.setChildren(new ArrayList<>(result.getChildren()));
                result.getChildren().clear();
                result.getChildren().add(self);
            }
            return result;
        }

        private void cut(TreeNode node, int maxLevel, int level) {
            if (node.getChildren() == null) {
                return;
            }
            // With maxLevel 2, a level-1 node keeps its children, and each level-2 node gets an
            // empty list.
            if (maxLevel > 0 && level >= maxLevel) {
                node.setChildren(new ArrayList<>(0));
                return;
            }
            node.getChildren().forEach(child -> cut(child, maxLevel, level + 1));
        }
    }
}

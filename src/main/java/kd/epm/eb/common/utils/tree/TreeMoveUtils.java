/*
 * Decides which selected source-tree nodes may be copied into a target dimension. A caller fills a
 * MoveParam, gets a Move and calls beforeMoveCheck once. The check loads the numbers and names
 * already present in the target entity and the target tree. It then walks the selected nodes with
 * their descendants and files each one under exactly one of four results, which the getters return
 * afterwards.
 */
package kd.epm.eb.common.utils.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.CompressParams;

/**
 * 左树节点移到右树（目标维度）前的检查：编码合法、目标中不重复（verifyName 时名称也不重复）
 */
public class TreeMoveUtils {

    /**
     * Reserved words are compared after lower-casing, so "All" and "NULL" are rejected as well.
     */
    private static final Set<String> RESERVED = new HashSet<>(java.util.Arrays.asList("all", "none", "null", "other"));

    private TreeMoveUtils() {
    }

    /** 一次移动的参数 */
    public static class MoveParam {
        public boolean isExpenseItem;
        public boolean isAccount;
        public String SOURCE_ENTITY_NUMBER;
        public String TARGET_ENTITY_NUMBER;
        public QFilter[] TARGET_FILTERS;
        public Long TARGET_VIEW_ID;
        /** 连同下级一起移动 */
        public Boolean includeChildren = Boolean.FALSE;
        /** 连同下级移动时带出全部层级（否则只到直接下级） */
        public boolean includeAllChildren = true;
        /** 来源树的根节点可否移动 */
        public boolean isCanMoveRoot;
        public Long datasetId;
        public CompressParams compressParams;
        public List<TreeNode> sourceNodes;
        /** 正在取下级的来源节点 */
        public TreeNode currentNode;
        public String SOURCE_TREE_KEY;
        public String SOURCE_TREE_CACHE_KEY;
        public String SOURCE_SELECTED_CACHE_KEY;
        public TreeNode sourceRoot;
        /** 移动后给来源节点着色 */
        public boolean showMoveColor = true;
        /** 目标树（已有的及新加的节点参与编码、名称查重） */
        public TreeNode targetRoot;
        public boolean verifyName;

        public boolean hasVerifyName() {
            return verifyName;
        }
    }

    public static class Move {
        private final MoveParam moveParam;
        /**
         * Maps node id to number in the order the nodes were checked; results accumulate across
         * calls, so use a fresh Move for each check.
         */
        private final Map<String, String> canMoveIds = new LinkedHashMap<>(16);
        private final Set<String> illegalSelectIds = new HashSet<>(16);
        private final Set<String> existNumbers = new HashSet<>(16);
        private final Set<String> existNames = new HashSet<>(16);

        private Move(MoveParam moveParam) {
            this.moveParam = moveParam;
        }

        public static Move get(IFormView view, IDataModel model, MoveParam moveParam) {
            return new Move(moveParam);
        }

        /**
         * 逐个（含下级）检查来源节点，可移动的记入 canMoveIds（id 到编码）；有可移动的节点时为 true
         */
        public boolean beforeMoveCheck() {
            Set<String> numbers = new HashSet<>(16);
            Set<String> names = new HashSet<>(16);
            if (moveParam.TARGET_ENTITY_NUMBER != null) {
                // Target numbers are lower-cased, so the duplicate check ignores case; names are
                // kept as they are and compared case-sensitively.
                for (DynamicObject obj : QueryServiceHelper.query(moveParam.TARGET_ENTITY_NUMBER, "number,name", moveParam.TARGET_FILTERS)) {
                    numbers.add(obj.getString("number").toLowerCase(Locale.ROOT));
                    names.add(obj.getString("name"));
                }
            }
            // Nodes in the target tree count as taken too, even when the entity query above found
            // no row for them.
            collect(moveParam.targetRoot, numbers, names);
            List<TreeNode> nodes = new ArrayList<>(16);
            // The walk is pre-order: each selected node, then its descendants. A node selected
            // together with its ancestor is checked twice, and the second visit never adds it to
            // canMoveIds again.
            flatten(moveParam.sourceNodes, nodes);
            for (TreeNode node : nodes) {
                String number = (String) TreeNodeUtils.getNodeProperties("number", node);
                String name = (String) TreeNodeUtils.getNodeProperties("name", node);
                boolean root = moveParam.sourceRoot != null && moveParam.sourceRoot.getId().equals(node.getId());
                // Checks run in a fixed order, and a node is filed under the first one it fails.
                // An unmovable root, an account whose isType is "1", or an illegal number goes to
                // illegalSelectIds before any duplicate check runs.
                if ((root && !moveParam.isCanMoveRoot) || (moveParam.isAccount && "1".equals(TreeNodeUtils.getNodeProperties("isType", node)))
                        || !isLegalNumber(number)) {
                    illegalSelectIds.add(node.getId());
                } else if (numbers.contains(number.toLowerCase(Locale.ROOT))) {
                    // A number already in the target, or accepted earlier in this pass, counts as
                    // a duplicate regardless of case, so "a01" collides with "A01".
                    existNumbers.add(number);
                } else if (moveParam.hasVerifyName() && names.contains(name)) {
                    // Names are checked only when verifyName is set; otherwise nodes with the same
                    // name pass.
                    existNames.add(name);
                } else {
                    canMoveIds.put(node.getId(), number);
                    // Recording the accepted number and name makes later selected nodes with the
                    // same values fail, so of two selected "A01" nodes only the first can be
                    // moved.
                    numbers.add(number.toLowerCase(Locale.ROOT));
                    names.add(name);
                }
            }
            return !canMoveIds.isEmpty();
        }

        private static void collect(TreeNode node, Set<String> numbers, Set<String> names) {
            if (node == null) {
                return;
            }
            // Nodes without a number property add nothing to the sets, but their children are
            // still visited.
            Object number = TreeNodeUtils.getNodeProperties("number", node);
            if (number != null) {
                numbers.add(number.toString().toLowerCase(Locale.ROOT));
                names.add((String) TreeNodeUtils.getNodeProperties("name", node));
            }
            if (node.getChildren() != null) {
                node.getChildren().forEach(child -> collect(child, numbers, names));
            }
        }

        private static void flatten(List<TreeNode> nodes, List<TreeNode> result) {
            if (nodes != null) {
                for (TreeNode node : nodes) {
                    result.add(node);
                    flatten(node.getChildren(), result);
                }
            }
        }

        /** 编码规则：允许的字符，不以点、下划线、减号开头，两个点之间有字符，不以 ._inv 结尾，不是保留字 */
        static boolean isLegalNumber(String number) {
            // Examples: "_A01" fails on its first character, "A..B" on the double dot, "A01._inv"
            // on its ending, and "Other" as a reserved word. The ending test is case-sensitive, so
            // "A01._INV" passes it.
            return NumberCheckUtils.checkNumber(number) && ".-_".indexOf(number.charAt(0)) < 0 && !number.contains("..")
                    && !number.endsWith("._inv") && !RESERVED.contains(number.toLowerCase(Locale.ROOT));
        }

        public MoveParam getMoveParam() {
            return moveParam;
        }

        public Map<String, String> getCanMoveIds() {
            return canMoveIds;
        }

        public Set<String> getIllegalSelectIds() {
            return illegalSelectIds;
        }

        public Set<String> getExistNumbers() {
            return existNumbers;
        }

        public Set<String> getExistNames() {
            return existNames;
        }
    }
}

/*
 * Supplies a form's left organization tree: it builds the root from the organization query, caches
 * the whole tree in the page cache as compressed arrays, and restores it there for expanding all
 * nodes and for searching. getLeftRoot and genTreeNode turn organization rows into nodes, and
 * expandleftNextLevel hangs children on them from a parent-id map. cacheLeftRoot must run before
 * getCacheLeftRoot, spreadAll or search, which all read the tree stored under the leftTree key.
 * search passes this object to TreeSearchUtil as the ITreeSearchVirtual, whose startSearch and
 * selectNode do the matching and focusing, and the implementing form supplies getFormView.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.org.utils.OrgTreeUtils;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 组织树，缓存左树数据
 *
 */
public interface AssignOrg extends ITreeSearchVirtual {

    /**
     * 左树标识
     */
    String left_tree_key = "treeleft";
    /**
     * Page-cache key under which cacheLeftRoot stores the serialized tree; left_tree_key is the
     * key of the tree control itself.
     */
    String leftTree = "lefttree";

    /**
     * These three keys go into TreeSearchParam together with the two tree keys, so each form keeps
     * its search state apart.
     */
    String LList = "llist";
    String LFocus = "lfocus";
    String LOldNodeCache = "loldnode";

    IFormView getFormView();

    default void search(SearchEnterEvent evt) {
        // The static flag is true only while searchMember runs; it is shared by every caller of
        // TreeSearchUtil.
        TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
        TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache);
        // 组织树需要节点压缩
        treeSearchParam.setNodeCompress(true);
        // The text is lower-cased and trimmed, so an entry of "  ABC " searches for "abc".
        TreeSearchUtil.searchMember(evt.getText().toLowerCase().trim(), getFormView(), getFormView().getPageCache(),
                treeSearchParam, true, this
        );

        TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
    }

    /**
     * 左树获取 组织树根节点
     *
     * @return TreeNode
     */
    default TreeNode getLeftRoot() {
        // Queries organizations with an empty parent id; only the first row returned becomes the
        // root.
        DynamicObjectCollection root = OrgTreeUtils.getSubOrgByParentId("", "15", null, "level", false);
        //取返回结果的第一个组织作为根节点
        TreeNode rootNode;
        // With no organization found, a placeholder root with id "-1", empty parent and the
        // localized "All" text is used.
        if (CollectionUtils.isEmpty(root)) {
            LocaleString text = new LocaleString(ResManager.loadKDString("全部", "ControlProcessAssignOrgPlugin_7", "epm-eb-formplugin", new Object[0]));
            rootNode = new TreeNode("", "-1", text.getLocaleValue());
        } else {
            DynamicObject orgObj = root.get(0);
            rootNode = genTreeNode(orgObj);
            // The parent id is cleared so the node acts as the top of the tree, and it starts
            // opened.
            rootNode.setParentid("");
            rootNode.setIsOpened(true);
        }
        return rootNode;
    }

    /**
     * 缓存左树
     *
     * @param rootleft 左树全节点
     */
    default void cacheLeftRoot(TreeNode rootleft) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            stats.addInfo("begin-toArray.");
            // Flattens the tree into object arrays that keep the name field, which makes the
            // cached value smaller than the node objects.
            List<Object[]> arrays = Node2Array.get().toArray(rootleft, new String[]{"name"}, new String[]{"name"});
            stats.add("end-toArray.size=" + arrays.size());
            F7TreeUtils.cacheData(getFormView().getPageCache(), leftTree, SerializationUtils.toJsonString(arrays), stats);
        } catch (KDException e) {
            // A cache-size overflow becomes a message asking the user to select fewer tasks or
            // organizations.
            if (e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。",
                        "BgTaskExecutePlugin_100", "epm-eb-formplugin", new Object[0]));
            }
        } catch (Throwable e) {
            // Any other failure is rethrown as a business exception carrying the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 从页面缓存获取左树根节点
     *
     * @return TreeNode
     */
    default TreeNode getCacheLeftRoot() {
        // Throws instead of returning null when nothing is cached, so callers get an exception on
        // a missing tree.
        if (StringUtils.isNotEmpty(getFormView().getPageCache().get(leftTree))) {
            String treeNodeCache = getFormView().getPageCache().get(leftTree);
            // F7TreeUtils.getCacheData turns the stored value back into the JSON written by
            // cacheLeftRoot.
            String _treeNodeCache = F7TreeUtils.getCacheData(treeNodeCache, new LogStats(""));
            List nodes = SerializationUtils.fromJsonStringToList(_treeNodeCache, Object[].class);
            return Node2Array.get().fromArray(nodes);
        }
        throw new KDBizException(ResManager.loadKDString("获取左树节点数据失败。", "AssignOrg_0", "epm-eb-formplugin", new Object[0]));
    }

    default TreeNode genTreeNode(DynamicObject orgObj) {
        TreeNode rootleft = new TreeNode();
        // The node id comes from the org field; the data map repeats name, number and id for later
        // lookups.
        Long leftRootId = orgObj.getLong("org");
        rootleft.setId(leftRootId.toString());
        rootleft.setLongNumber(orgObj.getString("longNumber"));
        rootleft.setText(orgObj.getString("name"));
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", orgObj.getString("name"));
        data.put("number", orgObj.getString("longnumber"));
        data.put("id", orgObj.getString("org"));
        rootleft.setData(data);
        return rootleft;
    }

    /**
     * 构建根节点的下级 层次结构树
     * 逐层构建
     * expandleftNextLevel  里面为递归
     *
     * @param parentNode      上层父节点
     * @param childrenDataMap 下级查询Map
     * @return 父节点的副本，仅含其直接下级
     */
    default TreeNode expandleftNextLevel(TreeNode parentNode, Map<String, List<TreeNode>> childrenDataMap) {
        // The copy is taken before children are added. With map {A:[B,C], B:[D]}, A gets B and C,
        // B gets D through recursion, and the returned copy of A holds only copies of B and C.
        TreeNode secondLevelNode = treeNodeClone(parentNode);
        //查询下级组织
        List<TreeNode> treeNodes = childrenDataMap.get(parentNode.getId());
        if (treeNodes != null) {
            // Children are appended to any existing ones, so expanding the same node twice adds
            // them twice.
            parentNode.addChildren(treeNodes);
        }
        if (parentNode.getChildren() != null) {
            //子组织为空时置为null
            if (parentNode.getChildren().size() == 0) {
                // An empty list is set to null because spreadChild and treeNodeClone treat a null
                // children list as a leaf.
                parentNode.setChildren(null);
            } else {
                for (TreeNode child : parentNode.getChildren()) {
                    expandleftNextLevel(child, childrenDataMap);
                }
            }
        }
        //逐层返回
        if (treeNodes != null) {
            for (TreeNode treeNode : treeNodes) {
                //复制下级节点，挂到副本上
                TreeNode copyTreeNode = treeNodeClone(treeNode);
                secondLevelNode.addChild(copyTreeNode);
            }
        }
        return secondLevelNode;
    }

    default void spreadAll() {
        long limitSize = LimiterLock.getPageLimitSize();
        // A page limit below 20,000,000 forbids expanding everything; the notification shows the
        // limit value.
        if (IDUtils.isNotNull(limitSize) && limitSize < 20000000) {
            getFormView().showTipNotification(
                    ResManager.loadKDString("系统已开启页面限流参数，参数值%1$s，不允许展开所有节点，请逐一展开。", "AssignOrg_1", "epm-eb-formplugin", limitSize));
            return;
        }
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = getFormView().getControl(left_tree_key);
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            // Opens every node that has children; the tree control is then cleared and refilled
            // with the opened tree.
            spreadChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    default void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        //递归展开子节点
        leftRoot.getChildren().forEach(treeNode -> {
            if (treeNode.getChildren() != null) {
                treeNode.setIsOpened(true);
                spreadChild(treeNode, treeleft);
            }
        });
    }

    default TreeNode treeNodeClone(TreeNode treeNode) {
        // Children are not copied; the clone gets an empty list only when the original has
        // children, so it keeps its non-leaf shape.
        TreeNode tree = new TreeNode(treeNode.getParentid(), treeNode.getId(), treeNode.getText(), treeNode.isLeaf(), treeNode.getData());
        tree.setColor(treeNode.getColor());
        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            tree.setChildren(new ArrayList<>());
        }
        return tree;
    }

    default List<TreeNode> treeNodesClone(List<TreeNode> treeNodes) {
        // Null or empty input gives a new empty list; otherwise each node is cloned without its
        // children.
        List<TreeNode> copyNodes = new ArrayList<>(treeNodes == null ? 0 : treeNodes.size());
        if (treeNodes != null && !treeNodes.isEmpty()) {
            for (TreeNode treeNode : treeNodes) {
                copyNodes.add(treeNodeClone(treeNode));
            }
            return copyNodes;
        }
        return new ArrayList<>();
    }

    /**
     * 递归搜索控件关键字
     */
    @Override
    default List<TreeNode> startSearch(TreeNode node, String text, boolean isQueryNumber) {
        // Collects the nodes under node that isMatch accepts for the text; isQueryNumber is passed
        // through to the match.
        List<TreeNode> treeNodes = TreeSearchUtil.seekChildrenIf(
                node, p -> TreeSearchUtil.isMatch(p, text, isQueryNumber));
        return treeNodes;
    }

    @Override
    default void selectNode(TreeNode fnode, TreeView tree, TreeNode root) {
        // Gets the ancestor nodes of fnode, which are added to the control before any expand call.
        List<TreeNode> treeNodes = TreeSearchUtil.allParentTreeNodes(fnode.getId(), tree, root);
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(treeNodes)) {
            tree.addNodes(treeNodes);
            // Walks the list from last to first, expanding and focusing each, so focus ends on the
            // first element.
            for (int i = treeNodes.size() - 1; i >= 0; i--) {
                TreeNode treeNode = treeNodes.get(i);
                tree.expand(treeNode.getId());
                tree.focusNode(treeNode);
            }
        }
    }

}

/*
 * Runs a two-tree transfer page, with a source tree on the left and the dimension's members on the
 * right. Both trees are kept as Base64-serialized TreeNode roots in the page cache, because this
 * class has no instance fields and every event must read, change and re-cache them. A move clones
 * the chosen left nodes, lets TreeMoveUtils.Move check them, attaches the accepted ones under the
 * focused right node as new nodes flagged isNew, and greys their left sources while recording the
 * moved ids and numbers. Backing out undoes this for one focused new node or resets both trees.
 * Confirm hands the compressed right root to DimMemberSysImportTask; taskSaveData writes the new
 * nodes depth first and leaves a count that closedCallBack uses to reload.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.CompressParams;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.common.utils.tree.TreeSearchUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberSysImportTask;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.limit.MemberLimitUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 同步基础资料到维度成员：左树为来源，右树为维度成员；选中的左树节点（可连同下级）移到右树焦点节点下，
 * 确定后在后台任务（DimMemberSysImportTask）中把右树新加的节点保存为成员（有目标视图时同时保存视图成员）。
 */
public abstract class DimSysImportBasePlugin extends AbstractFormPlugin implements TreeNodeQueryListener, SearchEnterListener {

    protected static final Log log = LogFactory.getLog(DimSysImportBasePlugin.class);

    protected static final String LEFT_TREE = "treeleft";
    protected static final String RIGHT_TREE = "treeright";
    private static final String CACHE_LEFT_ROOT = "cache_left_root";
    private static final String CACHE_RIGHT_ROOT = "cache_right_root";
    /**
     * Base64-serialized sets of the moved left node ids and numbers. goRight adds to them,
     * selectBack removes from them, and allBack and a completed save drop them.
     */
    private static final String CACHE_MOVE_NODE_IDS = "CACHE_MOVE_NODE_IDS";
    private static final String CACHE_MOVE_NODE_NUMBER = "CACHE_MOVE_NODE_NUMBER";
    /**
     * search appends true or false to this key, so each tree keeps its own last hit, which is
     * handed back to TreeSearchUtils as lastNodeId on that tree's next search.
     */
    private static final String CACHE_SEARCH_NODE_ID = "CACHE_SEARCH_NODE_ID_";
    /**
     * Written by taskSaveData and read once by closedCallBack; its presence is what marks a
     * finished save.
     */
    private static final String CACHE_SAVED_COUNT = "CACHE_SAVED_COUNT";
    private static final String SAVE_CALLBACK = "sysimport_save";
    /**
     * Grey marks left nodes that were already moved and nodes whose number already exists on the
     * other side; blue marks unsaved nodes on the right.
     */
    private static final String MOVED_COLOR = "#999999";
    private static final String NEW_COLOR = "blue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both trees lazy-load through queryTreeNodeChildren, which tells them apart by control
        // key.
        getLeftTree().addTreeNodeQueryListener(this);
        getRightTree().addTreeNodeQueryListener(this);
        addClickListeners(new String[]{"selectgoright", "allgoright", "selectback", "allback", "baritemconfirm", "collapseall"});
        for (String key : new String[]{"searchleft", "searchright"}) {
            Search search = getControl(key);
            // A form that lacks one of the search controls is tolerated; only the controls that
            // are found get the enter listener.
            if (search != null) {
                search.addEnterListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The order matters. The ids go to the page cache first because getDimId falls back to it,
        // and the right tree is built before the left so that the left can be skipped when
        // initLeftTreeQuery is false.
        cacheParams();
        initRightTree();
        if (initLeftTreeQuery()) {
            initLeftTree();
        }
    }

    /** 打开参数存入页面缓存 */
    protected void cacheParams() {
        // getDimId reads this cached dimensionId when the show parameter no longer carries it.
        getPageCache().put(MODEL, String.valueOf(getModelId()));
        getPageCache().put("dimensionId", String.valueOf(getDimId()));
    }

    /** 打开页面时就查询左树；子类可等某个字段取值后再查 */
    protected boolean initLeftTreeQuery() {
        // Returning false leaves the left tree empty at open, and makes queryTreeNodeChildren
        // reload left children on every expand without caching them.
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control) evt.getSource()).getKey()) {
            case "selectgoright":
                selectGoRight();
                break;
            case "allgoright":
                allGoRight();
                break;
            case "selectback":
                selectBack();
                break;
            case "allback":
                allBack();
                break;
            case "collapseall":
                collapseAll();
                break;
            case "baritemconfirm":
                confirm();
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- 树

    protected void initLeftTree() {
        TreeView leftTree = getLeftTree();
        // Clearing first lets allBack and the post-save reload call this again without doubling
        // nodes; the root is cached so later events work on this same tree.
        leftTree.deleteAllNodes();
        TreeNode root = getLeftRoot();
        leftTree.addNode(root);
        leftTree.expand(root.getId());
        cacheLeftRoot(root);
    }

    protected abstract TreeNode getLeftRoot();

    protected void initRightTree() {
        TreeView rightTree = getRightTree();
        rightTree.deleteAllNodes();
        TreeNode root = getRightRoot();
        rightTree.addNode(root);
        rightTree.expand(root.getId());
        // Focusing the root makes it the default parent for goRight until the user focuses another
        // node.
        rightTree.focusNode(root);
        cacheRightRoot(root);
    }

    /** 维度的根成员及其下级；有目标视图时为视图的成员树 */
    protected TreeNode getRightRoot() {
        // With a target view, the right tree is the view's member tree, built by MemberLimitUtils
        // with its limit count.
        if (getTargetViewId() != null) {
            return MemberLimitUtils.buildLimitRootTreeNode(getIModelCacheHelper(), getDimNumber(), getTargetViewId(), MemberLimitUtils.getLimitCountInteger());
        }
        // queryMember returns a holder whose children are the root members. Only the first one is
        // used, and a dimension with none stops the page with an error.
        List<TreeNode> roots = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(), getMemberKey(), false,
                null, true, false, 0).getChildren();
        if (roots.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("维度没有根成员。", "DimSysImportBasePlugin_3", "epm-eb-formplugin"));
        }
        return roots.get(0);
    }

    /** 节点按上级 id 连成树，已移到右侧的节点（id 或编码）着色；sort 时下级按编码排序 */
    protected void buildTree(Map<String, TreeNode> allNode, Set<String> moveIds, Set<String> moveNumbers, boolean sort) {
        for (TreeNode node : allNode.values()) {
            // Each node is linked to its parent from the same map. A node whose parent is missing
            // or is the node itself stays unlinked, so no node becomes its own child.
            TreeNode parent = node.getParentid() == null ? null : allNode.get(node.getParentid());
            if (parent != null && parent != node) {
                parent.addChild(node);
            }
            // A node is greyed when either its id or its number is among the moved ones, so it
            // matches on either key.
            if (moveIds.contains(node.getId()) || moveNumbers.contains(TreeNodeUtils.getNodeProperties("number", node))) {
                node.setColor(MOVED_COLOR);
            }
        }
        if (sort) {
            for (TreeNode node : allNode.values()) {
                if (node.getChildren() != null) {
                    // Children sort by the text of their number. A missing number sorts as the
                    // string null, and digits compare as text, so 10 comes before 9.
                    node.getChildren().sort(Comparator.comparing(n -> String.valueOf(TreeNodeUtils.getNodeProperties("number", n))));
                }
            }
        }
    }

    /** root 下编码已在 compareRoot 中的节点着色；update 时刷新树控件 */
    protected void initTreeColor(TreeView treeView, TreeNode root, TreeNode compareRoot, boolean update) {
        if (root == null || compareRoot == null) {
            return;
        }
        // First gathers every number in compareRoot, root included, then greys each node below
        // root (root itself excluded) whose number is in that set. Example: a compareRoot holding
        // A and B, and a root with children A and C, where C has child B, greys A and B.
        List<TreeNode> nodes = new ArrayList<>(16);
        collect(Collections.singletonList(compareRoot), nodes);
        Set<Object> numbers = new java.util.HashSet<>(16);
        nodes.forEach(node -> numbers.add(TreeNodeUtils.getNodeProperties("number", node)));
        nodes.clear();
        collect(root.getChildren(), nodes);
        nodes.stream().filter(node -> numbers.contains(TreeNodeUtils.getNodeProperties("number", node))).forEach(node -> node.setColor(MOVED_COLOR));
        if (update) {
            treeView.updateNode(root);
        }
    }

    /**
     * A pre-order, depth-first walk that appends each node before its descendants. Null child
     * lists are skipped, and the recursion depth equals the tree depth.
     */
    private static void collect(List<TreeNode> nodes, List<TreeNode> result) {
        if (nodes != null) {
            for (TreeNode node : nodes) {
                result.add(node);
                collect(node.getChildren(), result);
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        boolean left = LEFT_TREE.equals(((Control) evt.getSource()).getKey());
        TreeNode root = left ? getCacheLeftRoot() : getCacheRightRoot();
        // The node is looked up in the cached root, not in the control; an id missing from the
        // cache ends the event with no change.
        TreeNode node = root == null ? null : root.getTreeNode((String) evt.getNodeId());
        if (node == null) {
            return;
        }
        // Reads as (children empty but not null) or (left tree not queried at open). An empty list
        // marks children not yet loaded while null marks none, so a node found childless is not
        // queried again unless the left tree reloads on every expand.
        if (node.getChildren() != null && node.getChildren().isEmpty() || left && !initLeftTreeQuery()) {
            List<TreeNode> children = stepLoadChildren(node, left, false, false);
            // Empty results are stored as null so the node counts as loaded; non-empty ones go
            // into a new ArrayList.
            node.setChildren(children == null || children.isEmpty() ? null : new ArrayList<>(children));
            if (left) {
                // When the left tree is not queried at open, the loaded children are not cached,
                // which matches the reload on every expand.
                if (initLeftTreeQuery()) {
                    cacheLeftRoot(root);
                }
            } else {
                cacheRightRoot(root);
            }
        }
        TreeView treeView = left ? getLeftTree() : getRightTree();
        // updateNode sends the children to the client before expand opens the node.
        treeView.updateNode(node);
        treeView.expand(node.getId());
    }

    /** 展开节点时的下级：左树（target）取缓存树的下级，右树查成员 */
    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
        // target is true when queryTreeNodeChildren serves the left tree. Children then come from
        // the matching node of the cached left root, or from expendNode itself when there is no
        // match, and are cloned. For the right tree, members under expendNode are queried instead.
        if (target) {
            TreeNode cached = getCacheLeftRoot().getTreeNode(expendNode.getId());
            return TreeNodeUtils.cloneNode(TreeNodeUtils.getChildren(cached == null ? expendNode : cached, hasSelfByAll));
        }
        return SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(), getMemberKey(), false, expendNode,
                hasAll, hasSelfByAll, 0).getChildren();
    }

    protected void collapseAll() {
        TreeView leftTree = getLeftTree();
        TreeNode root = getCacheLeftRoot();
        // Rebuilds the left control from the cached root with only the root expanded. The cached
        // children stay, so later expands show them without a query.
        leftTree.deleteAllNodes();
        leftTree.addNode(root);
        leftTree.expand(root.getId());
    }

    // ---------------------------------------------------------------- 移动

    protected TreeMoveUtils.MoveParam getMoveParam() {
        // Collects what TreeMoveUtils.Move needs: both cached roots, the left cache keys, and the
        // target member entity filtered to this model and dimension. sourceNodes is left null, so
        // selectGoRight fills it from the left focus.
        TreeMoveUtils.MoveParam moveParam = new TreeMoveUtils.MoveParam();
        moveParam.SOURCE_TREE_KEY = LEFT_TREE;
        moveParam.SOURCE_TREE_CACHE_KEY = CACHE_LEFT_ROOT;
        moveParam.SOURCE_SELECTED_CACHE_KEY = CACHE_MOVE_NODE_IDS;
        moveParam.sourceRoot = getCacheLeftRoot();
        moveParam.targetRoot = getCacheRightRoot();
        moveParam.TARGET_ENTITY_NUMBER = getTreeModelType();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.and("dimension", "=", getDimId());
        moveParam.TARGET_FILTERS = builder.toArray();
        moveParam.TARGET_VIEW_ID = getTargetViewId();
        moveParam.datasetId = getDatasetId();
        moveParam.compressParams = getCompressParams();
        return moveParam;
    }

    /** 全部移到右侧：来源根下的节点连同下级 */
    protected void setMoveAllParams(TreeMoveUtils.MoveParam moveParam) {
        // includeChildren makes goRight attach each source's children. The sources are the root's
        // direct children; the root itself is not moved.
        moveParam.includeChildren = Boolean.TRUE;
        moveParam.sourceNodes = getAllGoRightBySelectNodes(getCacheLeftRoot());
    }

    protected List<TreeNode> getAllGoRightBySelectNodes(TreeNode root) {
        // Returns the root's own child list, or a fresh empty list when there is no root or it has
        // no children.
        return root == null || root.getChildren() == null ? new ArrayList<>(0) : root.getChildren();
    }

    protected CompressParams getCompressParams() {
        return null;
    }

    /** 移动节点（currentNode）的下级，取自来源树 */
    protected List<TreeNode> querySourceChildren(TreeMoveUtils.MoveParam moveParam) {
        // Needs currentNode to be set, as goRight does before calling. It returns clones of that
        // node's children in the source tree, each with its own subtree, or an empty list when the
        // node or its children are absent.
        TreeNode node = moveParam.sourceRoot == null ? null : moveParam.sourceRoot.getTreeNode(moveParam.currentNode.getId());
        return node == null || node.getChildren() == null ? new ArrayList<>(0) : TreeNodeUtils.cloneNode(node.getChildren());
    }

    protected void selectGoRight() {
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        // Only one node, the left focus, is moved; a subclass that preloads sourceNodes in
        // getMoveParam skips this step.
        if (moveParam.sourceNodes == null) {
            String focusId = getLeftTree().getTreeState().getFocusNodeId();
            TreeNode focus = focusId == null || moveParam.sourceRoot == null ? null : moveParam.sourceRoot.getTreeNode(focusId);
            if (focus == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "DimSysImportBasePlugin_0", "epm-eb-formplugin"));
                return;
            }
            moveParam.sourceNodes = Collections.singletonList(focus);
        }
        TreeMoveUtils.Move move = goRight(moveParam);
        // Here the notice appears only when nothing could move, while allGoRight always offers it;
        // showNotice stays silent anyway when no node was rejected.
        if (move.getCanMoveIds().isEmpty()) {
            showNotice(move);
        }
    }

    protected void allGoRight() {
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        setMoveAllParams(moveParam);
        showNotice(goRight(moveParam));
    }

    private void showNotice(TreeMoveUtils.Move move) {
        // Shown only when the check rejected an illegal selection or found an existing number or
        // name.
        if (!move.getIllegalSelectIds().isEmpty() || !move.getExistNumbers().isEmpty() || !move.getExistNames().isEmpty()) {
            getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin"),
                    getNoticeMessage(move.getMoveParam().hasVerifyName()), MessageTypes.Default);
        }
    }

    /** 检查后把可移动的节点（新节点）加到右树焦点节点下，来源节点着色 */
    private TreeMoveUtils.Move goRight(TreeMoveUtils.MoveParam moveParam) {
        List<TreeNode> sources = new ArrayList<>(moveParam.sourceNodes.size());
        for (TreeNode source : moveParam.sourceNodes) {
            // Sources are cloned, so setting children here leaves moveParam.sourceRoot, which is
            // re-cached below, unchanged. With includeChildren but not includeAllChildren,
            // grandchildren are cut: source A with child B and grandchild C moves as A with B
            // only.
            TreeNode clone = TreeNodeUtils.getBaseClone(source);
            if (Boolean.TRUE.equals(moveParam.includeChildren)) {
                moveParam.currentNode = source;
                List<TreeNode> children = querySourceChildren(moveParam);
                if (!moveParam.includeAllChildren) {
                    children.forEach(child -> child.setChildren(null));
                }
                clone.setChildren(children.isEmpty() ? null : children);
            }
            sources.add(clone);
        }
        // The clones replace sourceNodes before Move.get, so the check sees exactly what will be
        // added.
        moveParam.sourceNodes = sources;
        TreeMoveUtils.Move move = TreeMoveUtils.Move.get(getView(), getModel(), moveParam);
        // A failed pre-check returns at once, leaving both trees and caches untouched.
        if (!move.beforeMoveCheck()) {
            return move;
        }
        TreeNode rightRoot = moveParam.targetRoot;
        String focusId = getRightTree().getTreeState().getFocusNodeId();
        // The drop target is the right focus if it is in the cached tree, otherwise the root.
        TreeNode target = focusId == null ? null : rightRoot.getTreeNode(focusId);
        if (target == null) {
            target = rightRoot;
        }
        // A child list must exist before toNewNodes counts it for dseq and addChildren appends to
        // it.
        if (target.getChildren() == null) {
            target.setChildren(new ArrayList<>(16));
        }
        List<TreeNode> added = toNewNodes(sources, target, move.getCanMoveIds());
        target.addChildren(added);
        // The right root is cached before the control update, so the next event reads the added
        // nodes.
        cacheRightRoot(rightRoot);
        getRightTree().updateNode(target);
        getRightTree().expand(target.getId());
        if (moveParam.showMoveColor && moveParam.sourceRoot != null) {
            Set<String> ids = SysImportUtils.getCacheMoveNodeData(CACHE_MOVE_NODE_IDS, getView());
            Set<String> numbers = SysImportUtils.getCacheMoveNodeData(CACHE_MOVE_NODE_NUMBER, getView());
            // canMoveIds maps each source id to its number; every accepted source is recorded in
            // both sets and greyed in the left tree.
            move.getCanMoveIds().forEach((id, number) -> {
                ids.add(id);
                numbers.add(number);
                TreeNode source = moveParam.sourceRoot.getTreeNode(id);
                if (source != null) {
                    source.setColor(MOVED_COLOR);
                }
            });
            cacheMoveNodes(ids, numbers);
            cacheLeftRoot(moveParam.sourceRoot);
            getLeftTree().updateNode(moveParam.sourceRoot);
        }
        return move;
    }

    private List<TreeNode> toNewNodes(List<TreeNode> sources, TreeNode parent, Map<String, String> canMoveIds) {
        List<TreeNode> result = new ArrayList<>(16);
        if (sources == null) {
            return result;
        }
        Object parentLevel = TreeNodeUtils.getNodeProperties("level", parent);
        Object parentLongNumber = TreeNodeUtils.getNodeProperties("longnumber", parent);
        // dseq continues after the parent's existing children. Example: a parent at level 2 with
        // longnumber A!B and three children, plus source number C, gives longnumber A!B!C, level 3
        // and dseq 4. A parent without a numeric level counts as level 1, and one without a
        // longnumber gives the bare number.
        int dseq = parent.getChildren() == null ? 0 : parent.getChildren().size();
        for (TreeNode source : sources) {
            // A source missing from canMoveIds is skipped together with its whole subtree.
            if (!canMoveIds.containsKey(source.getId())) {
                continue;
            }
            String number = String.valueOf(TreeNodeUtils.getNodeProperties("number", source));
            // The new node keeps the source id, so selectBack can find the left source by the
            // right node's id.
            TreeNode node = new TreeNode(parent.getId(), source.getId(), source.getText());
            Map<String, Object> data = new HashMap<>(16);
            data.put("id", source.getId());
            data.put("parentid", parent.getId());
            data.put("number", number);
            data.put("name", TreeNodeUtils.getNodeProperties("name", source));
            data.put("longnumber", parentLongNumber == null ? number : parentLongNumber + "!" + number);
            data.put("level", (parentLevel instanceof Number ? ((Number) parentLevel).intValue() : 1) + 1);
            data.put("dseq", ++dseq);
            // isNew set to 1 marks an unsaved node; isNewNode, selectBack, confirm and
            // saveChildren all test it.
            data.put("isNew", "1");
            node.setData(data);
            node.setColor(NEW_COLOR);
            // Children are converted with this node as their parent, so their dseq restarts at 1
            // and their level and longnumber build on this node's.
            List<TreeNode> children = toNewNodes(source.getChildren(), node, canMoveIds);
            node.setChildren(children.isEmpty() ? null : children);
            result.add(node);
        }
        return result;
    }

    /** 撤回右树焦点上的新节点（连同其下级） */
    protected void selectBack() {
        String focusId = getRightTree().getTreeState().getFocusNodeId();
        TreeNode rightRoot = getCacheRightRoot();
        TreeNode node = focusId == null ? null : rightRoot.getTreeNode(focusId);
        if (node == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin"));
            return;
        }
        // Members that already exist cannot be removed here; cantMoveBack only shows a tip.
        if (!isNewNode(node)) {
            cantMoveBack(node);
            return;
        }
        // New nodes are only ever added under a node of this tree, so the parent is found by
        // parentid.
        TreeNode parent = rightRoot.getTreeNode(node.getParentid());
        parent.deleteChildNode(node.getId());
        TreeNodeUtils.checkChildren(parent);
        cacheRightRoot(rightRoot);
        Set<String> ids = SysImportUtils.getCacheMoveNodeData(CACHE_MOVE_NODE_IDS, getView());
        Set<String> numbers = SysImportUtils.getCacheMoveNodeData(CACHE_MOVE_NODE_NUMBER, getView());
        TreeNode leftRoot = getCacheLeftRoot();
        List<TreeNode> removed = new ArrayList<>(16);
        // The node and all its descendants are released: their ids and numbers leave the moved
        // sets, and their left sources lose the grey colour.
        collect(Collections.singletonList(node), removed);
        for (TreeNode back : removed) {
            ids.remove(back.getId());
            numbers.remove(TreeNodeUtils.getNodeProperties("number", back));
            TreeNode source = leftRoot == null ? null : leftRoot.getTreeNode(back.getId());
            if (source != null) {
                source.setColor(null);
            }
        }
        cacheMoveNodes(ids, numbers);
        if (leftRoot != null) {
            cacheLeftRoot(leftRoot);
            getLeftTree().updateNode(leftRoot);
        }
        getRightTree().updateNode(parent);
        // Focusing the parent makes it the next target for goRight or selectBack.
        getRightTree().focusNode(parent);
    }

    protected void allBack() {
        // Drops the moved sets and rebuilds both trees from source, so every unsaved node and
        // every grey mark disappears.
        getPageCache().remove(CACHE_MOVE_NODE_IDS);
        getPageCache().remove(CACHE_MOVE_NODE_NUMBER);
        initRightTree();
        initLeftTree();
    }

    protected void cantMoveBack(TreeNode node) {
        getView().showTipNotification(getBackSlipMsg());
    }

    protected boolean isNewNode(TreeNode node) {
        return node != null && "1".equals(TreeNodeUtils.getNodeProperties("isNew", node));
    }

    private void cacheMoveNodes(Set<String> ids, Set<String> numbers) {
        getPageCache().put(CACHE_MOVE_NODE_IDS, SerializationUtils.serializeToBase64(ids));
        getPageCache().put(CACHE_MOVE_NODE_NUMBER, SerializationUtils.serializeToBase64(numbers));
    }

    // ---------------------------------------------------------------- 查找

    @Override
    public void search(SearchEnterEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Reads as (neither search control) or (no text) or (blank text); any of these ends the
        // search quietly.
        if (!"searchleft".equals(key) && !"searchright".equals(key) || evt.getText() == null || evt.getText().trim().isEmpty()) {
            return;
        }
        boolean left = "searchleft".equals(key);
        TreeSearchUtils.TreeSearchData searchData = getSearchData(evt.getText().trim(), left);
        setOtherFilter(searchData, left ? "left" : "right");
        TreeNode hit = TreeSearchUtils.search(searchData);
        if (hit == null) {
            getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"));
            return;
        }
        (left ? getLeftTree() : getRightTree()).focusNode(hit);
        // The hit id is stored per tree and handed back as lastNodeId on that tree's next search.
        getPageCache().put(CACHE_SEARCH_NODE_ID + left, hit.getId());
    }

    /** 右树在成员实体中查找，左树在树中查找；命中后展开其上级 */
    protected TreeSearchUtils.TreeSearchData getSearchData(String searchText, boolean leftTree) {
        TreeSearchUtils.TreeSearchData searchData = new TreeSearchUtils.TreeSearchData();
        searchData.searchText = searchText;
        searchData.root = leftTree ? getCacheLeftRoot() : getCacheRightRoot();
        searchData.searchTree = leftTree;
        searchData.lastNodeId = getPageCache().get(CACHE_SEARCH_NODE_ID + leftTree);
        searchData.entityNumber = getMemberKey();
        searchData.filter.add("model", "=", getModelId());
        searchData.filter.add("dimension", "=", getDimId());
        TreeView treeView = leftTree ? getLeftTree() : getRightTree();
        // The consumer expands the hit's parent on the tree being searched, so the focused hit is
        // visible.
        searchData.consumer = node -> treeView.expand(node.getParentid());
        return searchData;
    }

    /** 右树查找只找当前数据集的成员 */
    protected void setOtherFilter(TreeSearchUtils.TreeSearchData treeSearchData, String viewType) {
        // Only the right tree is narrowed, and only when the page was opened with a dataset id.
        if (!"left".equals(viewType) && getDatasetId() != null) {
            treeSearchData.filter.add("dataset", "=", getDatasetId());
        }
    }

    // ---------------------------------------------------------------- 保存

    /** 右树有新节点时在后台任务中保存 */
    protected void confirm() {
        TreeNode rightRoot = getCacheRightRoot();
        List<TreeNode> nodes = new ArrayList<>(16);
        collect(Collections.singletonList(rightRoot), nodes);
        // The whole right tree, root included, is scanned; without a new node no job starts.
        if (nodes.stream().noneMatch(this::isNewNode)) {
            getView().showTipNotification(ResManager.loadKDString("没有需要保存的成员。", "DimSysImportBasePlugin_4", "epm-eb-formplugin"));
            return;
        }
        // The job cannot be stopped. Its parameters name this page and plugin class for the task
        // and carry the right root, gzip-compressed to Base64, and closing the job calls
        // closedCallBack with SAVE_CALLBACK.
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setJobTitle(ResManager.loadKDString("正在保存成员，请稍候。", "DimSysImportBasePlugin_5", "epm-eb-formplugin"))
                .setTaskClassName(DimMemberSysImportTask.class.getName())
                .addCustomParams(AbstractViewPluginTask.TASK_PARAM, SerializationUtils.serializeToBase64(
                        new ViewPluginTaskParam(getView().getPageId(), getClass().getName())))
                .addCustomParams("targetRoot", NewGzipUtils.compressToBase64(rightRoot))
                .showForm(getView(), new CloseCallBack(this, SAVE_CALLBACK));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (!SAVE_CALLBACK.equals(event.getActionId())) {
            return;
        }
        // The task's return data goes to ViewPluginTaskHelper before the count is read.
        ViewPluginTaskHelper.callBack(event.getReturnData(), getView());
        String count = getPageCache().get(CACHE_SAVED_COUNT);
        // The count is removed as soon as it is read, so a later close does not report it again;
        // without a count the trees stay as they are.
        getPageCache().remove(CACHE_SAVED_COUNT);
        if (count != null) {
            getPageCache().remove(CACHE_MOVE_NODE_IDS);
            getPageCache().remove(CACHE_MOVE_NODE_NUMBER);
            initRightTree();
            initLeftTree();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功，共 %s 个成员。", "DimSysImportBasePlugin_6",
                    "epm-eb-formplugin", count));
        }
    }

    /**
     * 后台任务中保存右树的新节点（保存数记入页面缓存）：成员实体（上级为已有成员或先保存的新成员），有目标视图时再存视图成员
     */
    public void taskSaveData(TreeNode targetRoot) {
        // The root's member id comes from its memberid property or its id, and its view member id
        // from its id. Example: an existing root with new child A, which holds new child B, marks
        // the root not leaf, saves A and then B, and stores 2.
        int count = saveChildren(targetRoot, memberIdOf(targetRoot), IDUtils.toLong(targetRoot.getId()));
        getPageCache().put(CACHE_SAVED_COUNT, String.valueOf(count));
    }

    private Long memberIdOf(TreeNode node) {
        Object memberId = TreeNodeUtils.getNodeProperties("memberid", node);
        // Prefers the node's memberid property and falls back to the node id.
        return IDUtils.toLong(memberId == null ? node.getId() : memberId.toString());
    }

    private int saveChildren(TreeNode parent, Long parentMemberId, Long parentViewMemberId) {
        if (parent.getChildren() == null) {
            return 0;
        }
        int count = 0;
        Long viewId = getTargetViewId();
        // Only an existing parent that gains new children is flipped to not leaf, in the member
        // entity and, with a target view, in eb_viewmember; a new parent gets the right flag when
        // it is saved.
        if (!isNewNode(parent) && parent.getChildren().stream().anyMatch(this::isNewNode)) {
            markNotLeaf(getTreeModelType(), parentMemberId);
            if (viewId != null) {
                markNotLeaf("eb_viewmember", parentViewMemberId);
            }
        }
        for (TreeNode node : parent.getChildren()) {
            if (!isNewNode(node)) {
                // Existing nodes are not saved but are still walked, since new nodes can sit
                // deeper under them.
                count += saveChildren(node, memberIdOf(node), IDUtils.toLong(node.getId()));
                continue;
            }
            boolean leaf = node.getChildren() == null || node.getChildren().isEmpty();
            DynamicObject member = newMember(getTreeModelType(), node, parentMemberId, leaf);
            setMemberOtherInfo(member);
            // The member is saved before its view member and its children, because its generated
            // id becomes their member id or parent.
            SaveServiceHelper.save(member);
            Long viewMemberId = null;
            if (viewId != null) {
                DimensionViewMember viewMemberInfo = new DimensionViewMember(member.getLong("id"), parentViewMemberId);
                // The hook may change the view member info before its parent id, member id and
                // aggoprt are copied onto eb_viewmember.
                setMemberSpecialInfo(viewMemberInfo);
                DynamicObject viewMember = newMember("eb_viewmember", node, viewMemberInfo.getParentId(), leaf);
                viewMember.set("view", viewId);
                viewMember.set("memberid", viewMemberInfo.getMemberId());
                viewMember.set("aggoprt", viewMemberInfo.getAggoprt());
                SaveServiceHelper.save(viewMember);
                viewMemberId = viewMember.getLong("id");
            }
            // Each saved node counts once, plus everything saved below it.
            count += 1 + saveChildren(node, member.getLong("id"), viewMemberId);
        }
        return count;
    }

    private void markNotLeaf(String entity, Long id) {
        if (id == null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        // Saves only when the record is still a leaf, so repeated calls write nothing.
        if (obj.getBoolean("isleaf")) {
            obj.set("isleaf", false);
            SaveServiceHelper.save(obj);
        }
    }

    private DynamicObject newMember(String entity, TreeNode node, Long parentId, boolean leaf) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        // Position fields come from the node data that toNewNodes built; enable is the string 1
        // and the creator is the current user.
        member.set("model", getModelId());
        member.set("dimension", getDimId());
        member.set("number", TreeNodeUtils.getNodeProperties("number", node));
        member.set("name", TreeNodeUtils.getNodeProperties("name", node));
        member.set("parent", parentId);
        member.set("longnumber", TreeNodeUtils.getNodeProperties("longnumber", node));
        member.set("level", TreeNodeUtils.getNodeProperties("level", node));
        member.set("dseq", TreeNodeUtils.getNodeProperties("dseq", node));
        member.set("isleaf", leaf);
        member.set("enable", "1");
        member.set("creator", getUserId());
        return member;
    }

    /** 成员实体的其他默认值 */
    protected void setMemberOtherInfo(DynamicObject treeMem) {
    }

    /** 视图成员的其他取值 */
    protected void setMemberSpecialInfo(DimensionViewMember dimensionViewMember) {
    }

    // ---------------------------------------------------------------- 参数与缓存

    public TreeView getLeftTree() {
        return getView().getControl(LEFT_TREE);
    }

    public TreeView getRightTree() {
        return getView().getControl(RIGHT_TREE);
    }

    protected void cacheLeftRoot(TreeNode root) {
        // Every change to a tree must be re-cached, because each read below deserializes a fresh
        // copy and edits to it are otherwise lost.
        getPageCache().put(CACHE_LEFT_ROOT, SerializationUtils.serializeToBase64(root));
    }

    protected void cacheRightRoot(TreeNode root) {
        getPageCache().put(CACHE_RIGHT_ROOT, SerializationUtils.serializeToBase64(root));
    }

    protected TreeNode getCacheLeftRoot() {
        // Returns null when the key was never written, for example before the left tree is first
        // built.
        String cache = getPageCache().get(CACHE_LEFT_ROOT);
        return cache == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(cache);
    }

    protected TreeNode getCacheRightRoot() {
        String cache = getPageCache().get(CACHE_RIGHT_ROOT);
        return cache == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(cache);
    }

    protected Long getDimId() {
        Object dimId = getView().getFormShowParameter().getCustomParam("dimensionId");
        // The show parameter wins; the page cache value written by cacheParams is the fallback.
        return IDUtils.toLong(dimId == null ? getPageCache().get("dimensionId") : dimId);
    }

    protected String getDimNumber() {
        return getIModelCacheHelper().getDimension(getDimId()).getNumber();
    }

    protected Long getDatasetId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("datasetId"));
    }

    protected Long getViewId() {
        // Reads viewId from the page cache, a key this class never writes.
        return IDUtils.toLong(getPageCache().get("viewId"));
    }

    /** 新成员同时加入的视图，没有时为 null */
    protected Long getTargetViewId() {
        // Null here turns off every view-member branch, so getRightRoot, getMoveParam and
        // saveChildren then work on members only.
        return null;
    }

    /** 目标成员实体 */
    protected String getMemberKey() {
        // Used as the entity for member queries and for right-tree search.
        return getTreeModelType();
    }

    protected abstract String getTreeModelType();

    protected boolean isEB() {
        return ModelUtil.isEbModel(getModelId());
    }

    protected boolean isBgmd() {
        return CommonUtils.isBgmdModel(getModelId());
    }

    protected String getBackSlipMsg() {
        // The tip that cantMoveBack shows when the focused right node is not new.
        return ResManager.loadKDString("已经跳过已保存的成员。如需清除已保存的成员，请在成员列表中删除。", "DimSysImportBasePlugin_7", "epm-eb-formplugin");
    }

    protected String getNoticeMessage(boolean verifyName) {
        StringBuilder str = new StringBuilder();
        str.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "DimSysImportBasePlugin_8", "epm-eb-formplugin")).append('\n')
                .append(ResManager.loadKDString("2、左侧编码存在非法字符，如惊叹号等；", "DimSysImportBasePlugin_9", "epm-eb-formplugin")).append('\n')
                .append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "DimSysImportBasePlugin_10", "epm-eb-formplugin")).append('\n')
                .append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；", "DimSysImportBasePlugin_11", "epm-eb-formplugin")).append('\n')
                .append(ResManager.loadKDString("5、左侧编码以._inv结尾；", "DimSysImportBasePlugin_12", "epm-eb-formplugin")).append('\n')
                .append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'。", "DimSysImportBasePlugin_13", "epm-eb-formplugin"));
        // Item 7, on name clashes, appears only when the move verified names.
        if (verifyName) {
            str.append('\n').append(ResManager.loadKDString("7、右侧名称已存在。", "DimSysImportBasePlugin_40", "epm-eb-formplugin"));
        }
        return str.toString();
    }
}

/*
 * Lets the user choose which organizations belong to a control process, or to a control version
 * when opened from one of two parent pages. The left tree shows the organization structure,
 * fetched in one query, grouped by parent id and coloured from assignment numbers that
 * initLeftTree caches first. The right tree holds the chosen organizations as a flat list under a
 * root with id -1, and the move buttons copy nodes into it or remove them from it. Each right-tree
 * change is stored back to the page cache with cacheRightRoot, because confirm reads the chosen
 * ids from that cache. On confirm, the process path replaces the eb_bgcontrolprocessorg rows, and
 * the version path returns unsaved eb_controlversionorg objects to the parent page.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.AssignOrg;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;

import org.apache.commons.lang3.StringUtils;

public class ControlProcessAssignOrgPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, TreeNodeQueryListener, AssignOrg {
    /**
     * Key of the right TreeView control; treeNodeClick compares the clicked tree's key against it.
     */
    private static final String right_tree_key = "treeright";
    /**
     * Page cache key under which cacheRightRoot stores the right root as JSON. Methods that
     * declare a local TreeView named rightTree hide this field only inside their own body.
     */
    public static final String rightTree = "righttree";
    /**
     * Depth limit passed to getTreeNode when a node is looked up by id in the cached trees.
     */
    protected static final int MAXLEVEL = 20;
    /**
     * These three keys hold the same strings that the right-tree search calls pass as literals.
     */
    protected static final String RList = "rlist";
    protected static final String RFocus = "rfocus";
    protected static final String ROldNodeCache = "roldnode";

    /**
     * Filled lazily by getRightCheckNodeIds; dealTree1 keeps only subtrees that contain one of
     * these ids.
     */
    private List<String> rightTreeCheckedNodeIds;
    /**
     * Page cache key for the organization numbers already assigned to the current process or
     * version; assignAllNumbers below holds the numbers assigned to any process.
     */
    private String assignNumbers = "assignNumbers";
    private String assignAllNumbers = "assignAllNumbers";
    /**
     * Gathers every node that createNode greys out and disables, in creation order.
     */
    private List<TreeNode> checkNodes = new ArrayList<>(16);

    private static final Log log = LogFactory.getLog(ControlProcessAssignOrgPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        TreeView treeright = (TreeView) this.getView().getControl("treeright");
        treeleft.addTreeNodeCheckListener(this);
        treeleft.addTreeNodeQueryListener(this);
        treeleft.addTreeNodeClickListener(this);
        treeright.addTreeNodeClickListener(this);
    }

    @Override
    public IFormView getFormView() {
        return this.getView();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The source field is filled in afterCreateNewData and is read-only for the user.
        this.getView().setEnable(Boolean.FALSE, new String[]{"source"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{"btngo", "btnallgo", "btnback", "btnallback"});
        this.addClickListeners(new String[]{"allchoose", "allclear", "allexpand", "allshrink"});
        this.addClickListeners(new String[]{"baritemconfirm", "baritemcancel"});
        this.addClickListeners(new String[]{"searchbefore", "searchnext", "searchbefore1", "searchnext1"});
        // Held in final locals so the anonymous right-tree search listener can use them after this
        // method returns.
        IPageCache pageCache = this.getPageCache();
        final IFormView view = this.getView();

        Search sl = (Search) this.getControl("searchapleft");
        sl.addEnterListener(this::search);

        Search sr = (Search) this.getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The search text is lower-cased and trimmed before it is matched against the
                // right tree through the right-tree cache keys.
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
                        new TreeSearchUtil.TreeSearchParam("treeright", rightTree, "rlist", "rfocus", "roldnode"));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The right tree is built before the left one. initLeftTree must cache the assignment
        // numbers before it builds the nodes, because createNode colours nodes from that cache.
        this.getModel().setValue("source", OrgViewTypeEnum.IS_ORGUNIT.getName());

        //初始化右侧的树
        initRightTree();
        //初始化左侧的树
        initLeftTree();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches on the key of the clicked control. Keys without a case are ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btngo":      //移动到右边
                singleMoveRight();
                break;
            case "btnallgo":  //全部移动到右边
                allMoveRight();
                break;
            case "btnback":  //回退
                singleMoveLeft();
                break;
            case "btnallback":  //全部回退
                allMoveLeft();
                break;
            case "baritemconfirm":
                // The version path only hands the result back to the parent page, while the
                // process path writes to the database itself.
                if (isControlVersionPage()) {
                    baritemconfirmByVersion();
                } else {
                    baritemconfirm();
                }
                break;
            case "allexpand":
                spreadAll();
                break;
            case "allshrink":
                collapseAll();
                break;
            case "allchoose":
                // getChildren includes the root and skips red nodes, so organizations assigned to
                // another process are left unchecked, as the tip says.
                TreeNode leftRoot = this.getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
                List<TreeNode> nodeList = getChildren(leftRoot, new ArrayList<>(16));
                treeleft.checkNodes(nodeList);
                this.getView().showTipNotification(ResManager.loadKDString("已跳过已分配的组织。", "ControlProcessAssignOrgPlugin_0", "epm-eb-formplugin", new Object[0]));
                break;
            case "allclear":
                leftRoot = this.getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                treeleft = (TreeView) this.getView().getControl("treeleft");
                // Collects the same non-red ids as allchoose, so red nodes are not touched by the
                // uncheck either.
                List<String> nodeIds = getChildrenString(leftRoot, new ArrayList<>(16));
                treeleft.uncheckNodes(nodeIds);
                break;
            case "searchbefore1":
                // The static flag is set only for the length of this left-tree search call and is
                // cleared right afterwards. Node compression is turned on for both left-tree
                // directions.
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
                TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam("treeleft", "lefttree", "llist", "lfocus", "loldnode", TreeSearchUtil.SearchBtnStatus.LEFT);
                treeSearchParam.setNodeCompress(true);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam);
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
                break;
            case "searchnext1":
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
                treeSearchParam = new TreeSearchUtil.TreeSearchParam("treeleft", "lefttree", "llist", "lfocus", "loldnode", TreeSearchUtil.SearchBtnStatus.RIGHT);
                treeSearchParam.setNodeCompress(true);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam);
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
                break;
            case "searchbefore":
                // Moves the search focus backwards or forwards through the right tree's matches,
                // using the same cache keys as the right search box.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("treeright", rightTree,
                                "rlist", "rfocus", "roldnode", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("treeright", rightTree,
                                "rlist", "rfocus", "roldnode", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    /**
     * Builds one eb_controlversionorg object per id in the cached right tree and returns them,
     * with an id-to-name map, to the parent page without saving them. controlversionid is set only
     * when the form parameter is present.
     */
    private void baritemconfirmByVersion() {
        // 右树节点
        Set<Long> choosedOrgIds = getRightTreeNodeIds();
        Map<Long, String> rightTreeNodeIdAndName = getRightTreeNodeIdAndName();

        // 嵌入的版本id
        Long controlversionid = IDUtils.toLong(this.getFormCustomParam("controlversionid"));

        // In edit mode the rows already stored for this version are deleted first, so the parent
        // page can store the returned set in their place. On a new version nothing is deleted.
        if (isEdit()) {
            // 修改录入界面，先删除旧数据
            DeleteServiceHelper.delete(
                    "eb_controlversionorg",
                    new QFilter[]{
                            new QFilter("controlversionid", "=", controlversionid)
                    }
            );

            writeLog("delete",
                    new MultiLangEnumBridge("删除", "ControlProcessAssignOrgPlugin_1", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("删除成功", "ControlProcessAssignOrgPlugin_2", "epm-eb-formplugin"));
        }

        // Each object carries only orgrange and, when known, controlversionid. An empty right tree
        // returns an empty list.
        List<DynamicObject> savez = new ArrayList<>(16);
        choosedOrgIds.forEach(id -> {
            DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_controlversionorg");
            save.set("orgrange", id);
            if (controlversionid != null) {
                save.set("controlversionid", controlversionid);
            }
            savez.add(save);
        });

        // The parent page reads the objects under "dny" and the right-tree id-to-name map under
        // "idAndName".
        Map<String, Object> map = new HashMap<>(16);
        map.put("dny", savez);
        map.put("idAndName", rightTreeNodeIdAndName);
        this.getView().returnDataToParent(map);

        getView().close();
    }

    /**
     * Any non-null value counts as edit mode, including a value such as "false".
     */
    private boolean isEdit() {
        Object isEdit = this.getFormCustomParam("isEdit");
        if (isEdit != null) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the stored assignment: every eb_bgcontrolprocessorg row of this settingid is
     * deleted, then one row is saved per id in the cached right tree.
     */
    private void baritemconfirm() {
        // 右树节点
        Set<Long> choosedOrgIds = getRightTreeNodeIds();
        // 控制处理id
        Object settingid = this.getFormCustomParam("settingid");
        // Deletion comes before saving, so ids kept on the right are stored again and ids removed
        // from it are gone. With an empty right tree the process ends up with no organizations.
        DeleteServiceHelper.delete("eb_bgcontrolprocessorg",
                new QFilter[]{
                        new QFilter("controlprocess", "=", settingid)
                });
        writeLog("delete",
                new MultiLangEnumBridge("删除", "ControlProcessAssignOrgPlugin_1", "epm-eb-formplugin"),
                new MultiLangEnumBridge("删除成功", "ControlProcessAssignOrgPlugin_2", "epm-eb-formplugin"));

        List<DynamicObject> savez = new ArrayList<>(16);
        choosedOrgIds.forEach(id -> {
            DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolprocessorg");
            save.set("org", id);
            save.set("controlprocess", settingid);
            savez.add(save);
        });
        // Saves all rows in one call. For example, right-tree ids {10, 11} with settingid 5 give
        // two rows, org 10 and org 11, each with controlprocess 5.
        SaveServiceHelper.save(savez.toArray(new DynamicObject[]{}));
        writeLog("save",
                new MultiLangEnumBridge("保存", "ControlProcessAssignOrgPlugin_3", "epm-eb-formplugin"),
                new MultiLangEnumBridge("保存成功", "ControlProcessAssignOrgPlugin_4", "epm-eb-formplugin"));
        // Called after the save so later reads of the control process see the new organization
        // set.
        CacheServiceHelper.updateProcessByControl();

        this.getView().close();
    }

    // 从右侧树删除 treeright
    private void singleMoveLeft() {
        /**
         * 1、获取右树对应的check节点
         * 2、判断是否存在已check的，如果不存在则弹出提示信息
         * 3、从右树缓存中修改后，更新右树
         * 4、更新checked到左侧树，更新左侧树状态
         */
        TreeView rightTree = this.getView().getControl("treeright");
        // Uses the checked nodes of the right tree, not the selected one. An empty list stops here
        // with a tip.
        List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds();
        if (checkOrgIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择右侧的一个节点。", "ControlProcessAssignOrgPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode rightTreeNode = getCacheRightRoot();

        // 从右树中删除 找到checkOrgIds
        checkOrgIds.forEach(orgId -> rightTreeNode.deleteChildNode(orgId));
        // The control is cleared and rebuilt from the edited cached root, so the displayed tree
        // and the cached one stay the same.
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        // Without this call getRightTreeNodeIds would still return the removed ids, and confirm
        // would save them.
        this.cacheRightRoot(rightTreeNode);

        TreeView leftTree = (TreeView) getControl("treeleft");
        TreeNode leftRoot = this.getCacheLeftRoot();
        // The ids removed from the right tree are passed to TreeUtils with the left tree and its
        // cached root, and the left root is cached again afterwards.
        TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);

        this.cacheLeftRoot(leftRoot);
    }

    /**
     * Right-tree nodes carry no colour, so getChildren collects every one of them, including the
     * root id -1, and all of them are passed to the left tree.
     */
    private void allMoveLeft() {
        TreeView rightTree = this.getView().getControl("treeright");

        TreeNode rightTreeNode = this.getCacheRightRoot();
        List<TreeNode> children = getChildren(rightTreeNode, new ArrayList<>(16));
        List<String> checkOrgIds = new ArrayList<>(children.size());
        children.forEach(child -> {
            checkOrgIds.add(child.getId());
        });
        // Dropping the children list empties the right tree but keeps the root.
        rightTreeNode.setChildren(null);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        this.cacheRightRoot(rightTreeNode);

        TreeView leftTree = (TreeView) getControl("treeleft");
        TreeNode leftRoot = this.getCacheLeftRoot();
        TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);

        this.cacheLeftRoot(leftRoot);
    }

    /**
     * Copies the nodes selected in the left tree to the right tree, skipping ids already on the
     * right and ids already stored elsewhere.
     */
    private void singleMoveRight() {
        TreeView leftTree = this.getView().getControl("treeleft");
        TreeView rightTree = this.getView().getControl("treeright");
        TreeNode leftTreeRoot = getCacheLeftRoot();

        TreeNode rightTreeRoot = getCacheRightRoot();
        Set<Long> rightTreeNodeIds = getRightTreeNodeIds();

        // Uses the selected node ids of the left tree, not the checked ones.
        List<Long> selectIds = IDUtils.toLongs(leftTree.getTreeState().getSelectedNodeId());
        Set<Long> hasSelect = new HashSet<>(16);
        // An id is skipped if it is already stored. On the normal page the check covers every
        // other control process. On a version page it covers only this version.
        if (!isControlVersionPage()) {
            Object settingid = this.getFormCustomParam("settingid");
            QFilter orgFilter = new QFilter("org", "in", selectIds);
            if (settingid != null) {
                orgFilter = orgFilter.and(new QFilter("controlprocess", "!=", settingid));
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "queryAssign", "eb_bgcontrolprocessorg", "org"
                    , orgFilter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    hasSelect.add(next.getLong("org"));
                }
            }
        } else {
            Long controlVersionId = IDUtils.toLong(this.getFormCustomParam("controlversionid"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "queryAssign", "eb_controlversionorg", "orgrange"
                    ,
                    new QFilter[]{
                            new QFilter("orgrange", "in", selectIds)
                                    .and(
                                            "controlversionid", "=", controlVersionId
                                    )
                    }
                    , null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    hasSelect.add(next.getLong("orgrange"));
                }
            }
        }
        // The union of the ids already on the right and the ids found by the query; any selected
        // id in it is skipped.
        Set<Long> rightTreeExistNodeIds = new HashSet<>(16);
        // 已添加的、原有的
        rightTreeExistNodeIds.addAll(rightTreeNodeIds);
        // 存在的
        rightTreeExistNodeIds.addAll(hasSelect);

        // Example: selected {1,2,3}, right tree {1}, query finds {2}; only node 3 is looked up in
        // the cached left root within MAXLEVEL levels and added as a flat child of the right root.
        selectIds.forEach(selectId -> {
            if (!rightTreeExistNodeIds.contains(selectId)) {
                TreeNode node = leftTreeRoot.getTreeNode(selectId.toString(), MAXLEVEL);
                rightTreeRoot.addChild(copyTreeNode(node));
            }
        });
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        this.cacheRightRoot(rightTreeRoot);
    }

    /**
     * Unlike the single move, no database check is made. Every non-red left node replaces the
     * current right children, and the tree is then rebuilt and cached.
     */
    private void allMoveRight() {
        TreeView rightTree = this.getView().getControl("treeright");
        final TreeNode leftTreeRoot = this.getCacheLeftRoot();
        final TreeNode rightTreeRoot = getCacheRightRoot();
        rightTreeRoot.setChildren(null);

        //直接整树复制
        copyWholeTree(leftTreeRoot, rightTreeRoot);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        this.cacheRightRoot(rightTreeRoot);
    }

    //直接整树复制
    public void copyWholeTree(TreeNode fromTree, TreeNode toTree) {
        List<TreeNode> childs = fromTree.getChildren();
        if (childs != null) {
            for (TreeNode child : childs) {
                TreeNode copyChild = copyTreeNode(child);
                if (copyChild != null) {
                    toTree.addChild(copyChild);
                }
                copyWholeTree(child, toTree);
            }
        }
    }

    /**
     * Reads a custom parameter from the form's show parameter; null when the key was not passed.
     */
    public Object getInfoFromFormParam(String key) {
        FormShowParameter formParam = getView().getFormShowParameter();
        return formParam.getCustomParam(key);
    }

    // 初始化左侧组织
    private void initLeftTree() {

        // Caches the assignment numbers, then builds the left tree from the organization structure
        // and shows the root with its next level expanded.
        TreeView leftTree = (TreeView) this.getControl("treeleft");
        // 获取根
        TreeNode root = this.getLeftRoot();

        // The version path caches only the numbers of this version and never sets the all-numbers
        // key. getCacheAllAssignNumbers then returns null, and createNode colours no node.
        if (!isControlVersionPage()) {
            //分配方案所有组织编码
            Set<String> numbers = queryAssignFormDB(null);
            // Called with null, queryAssignFormDB matches rows of every process; with the
            // settingid it matches rows of the current process only.
            this.cacheAllAssignNumbers(numbers);
            //控制处理中的分配方案组织编码
            Set<String> number = queryAssignFormDB(getFormCustomParam("settingid"));
            this.cacheAssignNumbers(number);
        } else {
            Set<String> number = queryOrg(
                    IDUtils.toLong(getFormCustomParam("controlversionid"))
            );
            this.cacheAssignNumbers(number);
        }

        // getOrgChildrenTreeDataEB reads the two number sets from the page cache, so the caching
        // above must come first. If there is no root, the tree stays empty.
        if (root != null) {
            // 初始化有第二层
            Map<String, List<TreeNode>> orgChildrenTreeDataEB = getOrgChildrenTreeDataEB("15");
            TreeNode secondNode = expandleftNextLevel(root, orgChildrenTreeDataEB);
            this.cacheLeftRoot(root);
            leftTree.addNode(secondNode);
            leftTree.expand(secondNode.getId());
        }
    }

    /**
     * Returns the numbers of the organizations stored for the given version. A null id gives an
     * empty set without a query.
     */
    private Set<String> queryOrg(Long controlversionid) {
        Set<String> strings = new HashSet<>(16);
        if (controlversionid != null) {
            QFilter qFilter = new QFilter("controlversionid", "=", controlversionid);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("querydataset", "eb_controlversionorg", "orgrange.number"
                    , qFilter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    strings.add(next.getString("orgrange.number"));
                }
            }
        }
        return strings;
    }

    /**
     * Builds the right root with id -1 and fills it with the stored organizations of the current
     * process or version, then caches and shows it.
     */
    private void initRightTree() {
        TreeView rightTree = (TreeView) this.getControl("treeright");
        // 获取根
        TreeNode root = getRigthRoot();

        if (isControlVersionPage()) {
            // A new version has no stored rows, so the right tree starts empty. In edit mode the
            // version id parameter is cast to String and parsed.
            if (isEdit()) {
                // 版本录入页面，版本id有进行修改状态下给予初始值
                expandrightNextlevelByVersion(root,
                        Long.parseLong(
                                (String) this.getFormCustomParam("controlversionid")
                        )
                );
            }
        } else {
            // 给右树根节点添加第二节点
            expandrightNextlevel(root, (Long) this.getFormCustomParam("settingid"));
        }

        this.cacheRightRoot(root);
        rightTree.addNode(root);
        rightTree.expand(root.getId());
    }

    /**
     * True only when parentPage is eb_controlversion or eb_bgmcontroldimension; any other value,
     * or none, is the control-process page.
     */
    private boolean isControlVersionPage() {
        if (!"eb_controlversion".equals(getView().getFormShowParameter().getCustomParam("parentPage"))
                && !"eb_bgmcontroldimension".equals(getView().getFormShowParameter().getCustomParam("parentPage"))
        ) {
            return false;
        }
        return true;
    }

    /**
     * Without a version id no filter is added, and every eb_controlversionorg row becomes a child.
     * Each child is a flat node with the organization id, a "number name" text and data holding
     * name and number.
     */
    private void expandrightNextlevelByVersion(TreeNode root, Long controlversionid) {
        QFBuilder qfBuilder = new QFBuilder();
        if (controlversionid != null) {
            qfBuilder.add(
                    new QFilter("controlversionid", "=", controlversionid)
            );
        }
        DynamicObjectCollection result = QueryServiceHelper.query("eb_controlversionorg",
                "id,orgrange.name,orgrange.number,orgrange.id",
                qfBuilder.toArray());
        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject dynamicObject : result) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("name", dynamicObject.getString("orgrange.name"));
            data.put("number", dynamicObject.getString("orgrange.number"));
            children.add(
                    new TreeNode(
                            root.getId(),
                            dynamicObject.getString("orgrange.id"),
                            dynamicObject.getString("orgrange.number") + " " + dynamicObject.getString("orgrange.name"),
                            data)
            );
        }
        root.setChildren(children);
    }

    private void expandrightNextlevel(TreeNode root, Long settingid) {
        // The 1=1 filter matches every row, so a null settingid loads the organizations of all
        // processes.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (settingid != null) {
            qFilter = new QFilter("controlprocess", "=", settingid);
        }
        DynamicObjectCollection result = QueryServiceHelper.query("eb_bgcontrolprocessorg",
                "org.id,org.number,org.name",
                qFilter.toArray());

        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject dynamicObject : result) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("name", dynamicObject.getString("org.name"));
            data.put("number", dynamicObject.getString("org.number"));
            // Children use the organization id as node id, so the right-tree ids match the
            // left-tree ids that the move methods compare against.
            children.add(new TreeNode(root.getId(), dynamicObject.getString("org.id"),
                    dynamicObject.getString("org.number") + " " + dynamicObject.getString("org.name"), data));
        }
        root.setChildren(children);
    }

    /**
     * 获取组织缓存数据
     *
     * @return Map<parentId, List<orgdatas>>
     */
    private Map<String, List<TreeNode>> getOrgChildrenTreeDataEB(String ovType) {
        //分配方案所有组织编码
        Set<String> allNumbers = this.getCacheAllAssignNumbers();
        //控制处理中的组织编码
        Set<String> numbers = this.getCacheAssignNumbers();

        // Maps each parent id to its child nodes in query order; queryTreeNodeChildren and the
        // left-tree expansion look children up through the parent relation.
        Map<String, List<TreeNode>> orgHashMap = new HashMap<>(16);
        Set<String> idset = new HashSet<>(16);
        ORM ormOV = ORM.create();
        QFilter f2 = new QFilter("view.treetype", "=", ovType);
        QFilter f4 = new QFilter("org.enable", "=", "1");
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null",null);
        freezeFilter.or(freezeFilter1);

        String selectFields = "org.id,org.name,org.number,org.fcomment,parent.id,isleaf,longNumber,level,isfreeze";
        // Reads the organization-structure rows of the given tree type for enabled organizations,
        // sorted by level, then sortcode, then longnumber.
        try (DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure", selectFields, new QFilter[]{f2, f4, freezeFilter}, "level,sortcode,longnumber")) {
            // A null DataSet gives an empty map.
            if (ds == null) {
                return orgHashMap;
            }
            Iterator iter = ds.iterator();

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String id = row.getString("org.id");
                // An organization id seen before is skipped, so only its first row in the sort
                // order, and therefore its first parent, is used.
                if (!idset.contains(id)) {
                    idset.add(id);
                    String parentid = row.getString("parent.id");
                    String number = row.getString("longNumber");
                    String orgNumber = row.getString("org.number");
                    String name = row.getString("org.name");
                    TreeNode orgLeft = createNode(id, parentid, number, orgNumber, name, allNumbers, numbers);

                    // Parent lists are created on first use; the map key is the parent id as text.
                    List<TreeNode> treeNodeList = orgHashMap.get(parentid);
                    if (treeNodeList == null) {
                        treeNodeList = new ArrayList<>(16);
                        orgHashMap.put(parentid, treeNodeList);
                    }
                    treeNodeList.add(orgLeft);
                }
            }
        }

        return orgHashMap;
    }

    /**
     * Example: all numbers {A,B} and this process's numbers {A}. A becomes grey (#999999),
     * disabled but checkable, and is added to checkNodes; B becomes red; C, assigned nowhere,
     * keeps the default look. With null sets no node is coloured.
     */
    private TreeNode createNode(String id, String parentid, String number, String orgNumber, String name, Set<String> allNumbers, Set<String> numbers) {
        TreeNode orgLeft = new TreeNode();
        boolean checkNodeFlag = false;//是否disable并checked
        orgLeft.setId(id);
        orgLeft.setLongNumber(number);
        Map<String, String> data = new HashMap<>(16);
        data.put("name", name);
        data.put("number", orgNumber);
        orgLeft.setData(data);
        orgLeft.setText(orgNumber + " " + name);
        if (allNumbers != null && allNumbers.contains(orgNumber)) {
            //已经过分配
            //控制分配处理中存在且是过分配组织（走禁用逻辑），其他（走 红色逻辑），经过分配就变红色
            if (numbers != null && numbers.contains(orgNumber)) {
                //控制处理中存在的组织置灰
                data.put("color", "#999999");
                orgLeft.setColor("#999999");
                orgLeft.setDisabled(true);
                orgLeft.setCheckable(true);
                checkNodeFlag = true;
            } else {
                data.put("color", "red");
                orgLeft.setColor("red");
            }
        }
        orgLeft.setParentid(parentid);
        if (checkNodeFlag) {
            checkNodes.add(orgLeft);
        }
        return orgLeft;
    }

    /**
     * The right root has id -1, which cacheRightRoot drops from the cached id set; its children
     * hold the chosen organizations.
     */
    protected TreeNode getRigthRoot() {
        TreeNode rightTreeNode = new TreeNode();

        rightTreeNode.setId("-1");
        rightTreeNode.setText(ResManager.loadKDString("已分配组织", "ControlProcessAssignOrgPlugin_8", "epm-eb-formplugin", new Object[0]));
        return rightTreeNode;
    }

    //查询方案中的所有组织
    private Set<String> queryAssignFormDB(Object settingid) {

        // Rows whose controlprocess reads 0 are left out of the result; all other matches add
        // their organization number, with duplicates merged by the set.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (settingid != null) {
            qFilter = new QFilter("controlprocess", "=", settingid);
        }
        Set<String> strings = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("querydataset", "eb_bgcontrolprocessorg", "org.number,controlprocess"
                , qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long controlprocess = next.getLong("controlprocess");
                if (controlprocess != 0) {
                    strings.add(next.getString("org.number"));
                }
            }
        }
        return strings;
    }

    private void cacheAllAssignNumbers(Set<String> numbers) {
        this.getPageCache().put(this.assignAllNumbers, SerializationUtils.toJsonString(numbers));
    }

    /**
     * Returns null when nothing is cached. An empty set cached as JSON is a non-empty string, so
     * it comes back as an empty set, not null.
     */
    protected Set<String> getCacheAllAssignNumbers() {
        if (StringUtils.isNotEmpty(this.getPageCache().get(this.assignAllNumbers))) {
            Set<String> assignnumbers = SerializationUtils.fromJsonString(this.getPageCache().get(this.assignAllNumbers), Set.class);
            return assignnumbers;
        }
        return null;
    }

    private void cacheAssignNumbers(Set<String> numbers) {
        this.getPageCache().put(this.assignNumbers, SerializationUtils.toJsonString(numbers));
    }

    /**
     * Like getCacheAllAssignNumbers, but for the numbers of the current process or version.
     */
    protected Set<String> getCacheAssignNumbers() {
        if (StringUtils.isNotEmpty(this.getPageCache().get(this.assignNumbers))) {
            Set<String> assignnumbers = SerializationUtils.fromJsonString(this.getPageCache().get(this.assignNumbers), Set.class);
            return assignnumbers;
        }
        return null;
    }

    // 缓存右树信息
    protected void cacheRightRoot(TreeNode rootRight) {
        // Walks the nodes that TreeSearchUtil queues from the root. Each child gets its parent id
        // reset to the node that holds it, so nodes copied from the left tree point at the right
        // root.
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
        Set<String> nodeIds = new HashSet<>();
        Set<String> nodeNames = new HashSet<>(16);
        Map<Long, String> IdandNumber = new HashMap<>(16);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    // 同步子节点的父节点id
                    child.setParentid(node.getId());

                    // Every node id must parse as a long, or Long.valueOf below throws
                    // NumberFormatException. The map stores each id with the name from the node's
                    // data.
                    nodeIds.add(child.getId());
                    nodeNames.add((String) ((Map<String, Object>) child.getData()).get("name"));
                    IdandNumber.put(Long.valueOf(child.getId()), (String) ((Map<String, Object>) child.getData()).get("name"));
                }
            }
        }
        // 移除根节点
        nodeIds.remove(rootRight.getId());
        // Stores the tree as JSON and the id-to-name map, the name set and the id set in
        // serialized form under separate keys; the getters below read these.
        this.getPageCache().put(rightTree, SerializationUtils.toJsonString(rootRight));
        this.getPageCache().put("rightTreeNodeIdAndName", ObjectSerialUtil.toByteSerialized(IdandNumber));
        this.getPageCache().put("rightTreeNodeNames", ObjectSerialUtil.toByteSerialized(nodeNames));
        this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
    }

    /**
     * Returns an empty map when the id-to-name key has not been cached yet.
     */
    private Map<Long, String> getRightTreeNodeIdAndName() {
        Map<Long, String> nodeIdAndName = new HashMap<>(16);
        String nodeIdsStr = this.getPageCache().get("rightTreeNodeIdAndName");
        if (nodeIdsStr == null) {
            this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIdAndName));
        } else {
            nodeIdAndName = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
        }
        return nodeIdAndName;
    }

    /**
     * When the key is absent, an empty set is cached and returned. Otherwise the cached ids are
     * converted to longs.
     */
    private Set<Long> getRightTreeNodeIds() {
        Set<Long> nodeIds;
        String nodeIdsStr = this.getPageCache().get("rigthTreeNodeIds");
        if (nodeIdsStr == null) {
            nodeIds = new HashSet<>(16);
            this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
        } else {
            nodeIds = (Set<Long>) IDUtils.$toLongs(ObjectSerialUtil.deSerializedBytes(nodeIdsStr));
        }
        return nodeIds;
    }

    protected TreeNode getCacheRightRoot() {
        // Deserializes the JSON stored by cacheRightRoot. Changes to the returned tree show only
        // after cacheRightRoot is called again.
        TreeNode rightRoot = SerializationUtils.fromJsonString(this.getPageCache().get(rightTree), TreeNode.class);
        return rightRoot;
    }

    /**
     * 递归收集节点自身及其所有子孙中非红色的节点
     *
     * @param treeNode  起始节点
     * @param treeNodes 收集结果
     * @return 收集结果
     */
    public List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Pre-order walk that adds the node before its children. A red node is left out, but its
        // descendants are still visited; for example red A with child B yields [B].
        if (!"red".equals(treeNode.getColor())) {
            treeNodes.add(treeNode);
        }

        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            for (TreeNode node : treeNode.getChildren()) {
                getChildren(node, treeNodes);
            }
        }
        return treeNodes;
    }

    public List<String> getChildrenString(TreeNode treeNode, List<String> treeNodes) {
        // Same walk as getChildren, collecting node ids instead of nodes.
        if (!"red".equals(treeNode.getColor())) {
            treeNodes.add(treeNode.getId());
        }

        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            for (TreeNode node : treeNode.getChildren()) {
                getChildrenString(node, treeNodes);
            }
        }
        return treeNodes;
    }

    /**
     * Marks every node below the cached left root that has children as closed, then rebuilds the
     * control from that root. The root itself stays open, and nothing is cached again.
     */
    protected void collapseAll() {
        // 获取根
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        final TreeView treeleft = (TreeView) this.getView().getControl("treeleft");

        if (leftRoot.getChildren() != null) {
            collapseChild(leftRoot,treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    /**
     * Only nodes with a non-null children list are closed and visited further; leaves are left as
     * they are.
     */
    protected void collapseChild(TreeNode leftRoot,TreeView treeleft){
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    collapseChild(t,treeleft);
                }
            }
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // Only clicks in the right tree are recorded, under the cache key leftTree_focus_nodeid;
        // left-tree clicks change nothing here.
        TreeView root = (TreeView) evt.getSource();
        String rootKey = root.getKey();
        String nodeId = (String) evt.getNodeId();
        if (rootKey.equals(right_tree_key)) {
            getPageCache().put("leftTree_focus_nodeid", nodeId);
        }
    }

    /**
     * The copy carries only id, text and data, with no colour and no children. Red nodes give
     * null, so copyWholeTree skips them.
     */
    private TreeNode copyTreeNode(TreeNode node) {
        TreeNode newNode = new TreeNode();
        if ("red".equals(node.getColor())) {
            return null;
        }
        newNode.setId(node.getId());
        newNode.setText(node.getText());
        newNode.setData(node.getData());
        return newNode;
    }

    /**
     * Prunes, in place, each subtree with no node in rightTreeCheckedNodeIds. Returns true when
     * the node is listed or keeps a child. Example: unlisted A with listed leaf B and unlisted
     * leaf C loses C, keeps B and returns true; with both removed, its children become null and
     * the result is A's own status.
     */
    public boolean dealTree1(TreeNode node) {
        boolean haveCheck = true;
        List<TreeNode> childs = node.getChildren();
        boolean isCheck = checkNodeOfLeftIsChecked(node);
        if (childs == null) {
            haveCheck = isCheck;
        } else {
            for (ListIterator<TreeNode> iterator = childs.listIterator(); iterator.hasNext(); ) {
                TreeNode childNode = iterator.next();
                if (!dealTree1(childNode)) {
                    iterator.remove();
                }
            }

            if (childs.size() == 0) {
                node.setChildren(null);
                haveCheck = isCheck;
            }
        }
        return haveCheck;
    }


    /**
     * Creates the list on first call, so callers never get null.
     */
    public List<String> getRightCheckNodeIds() {
        if (rightTreeCheckedNodeIds == null) {
            rightTreeCheckedNodeIds = new ArrayList<>(16);
        }
        return rightTreeCheckedNodeIds;
    }

    /**
     * True when the node's id is in rightTreeCheckedNodeIds.
     */
    public boolean checkNodeOfLeftIsChecked(TreeNode node) {
        String nodeId = node.getId();
        List<String> checkIds = getRightCheckNodeIds();
        return checkIds.contains(nodeId);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent tce) {
        // The checked node is looked up in the cached left root within MAXLEVEL levels.
        TreeNode cacheLeftRoot = this.getCacheLeftRoot();
        TreeNode treeNode = cacheLeftRoot.getTreeNode((String) tce.getNodeId(), MAXLEVEL);
        // A red node is unchecked again with a tip. A yellow node is unchecked only when the
        // cached right tree already holds its id. Any other node keeps its check.
        if ("red".equals(treeNode.getColor())) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织已分配方案，请先取消分配。", "ControlProcessAssignOrgPlugin_9", "epm-eb-formplugin", new Object[0]));
            TreeView treeView = (TreeView) this.getControl("treeleft");
            treeView.uncheckNode((String) tce.getNodeId());
        } else if ("yellow".equals(treeNode.getColor())) {
            TreeNode cacheRightRoot = this.getCacheRightRoot();
            if (cacheRightRoot != null && (cacheRightRoot.getTreeNode((String) tce.getNodeId(), MAXLEVEL)) != null) {
                this.getView().showTipNotification(ResManager.loadKDString("已跳过右树存在节点。", "ControlProcessAssignOrgPlugin_10", "epm-eb-formplugin", new Object[0]));
                TreeView treeView = (TreeView) this.getControl("treeleft");
                treeView.uncheckNode((String) tce.getNodeId());
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Lazy load: when a left node is expanded, clones of its cached children are added to the
        // control. It does nothing when no left root is cached, the event has no node id, or the
        // node is not found.
        TreeNode root = this.getCacheLeftRoot();
        if (root == null || treeNodeEvent.getNodeId() == null) {
            return;
        }
        String nodeId = (String) treeNodeEvent.getNodeId();
        // This lookup passes no depth limit, unlike the lookups that use MAXLEVEL.
        TreeNode treeLevelNode = root.getTreeNode(nodeId);
        if (treeLevelNode == null) {
            return;
        }
        TreeView treeview = (TreeView) getControl("treeleft");
        treeview.addNodes(treeNodesClone(treeLevelNode.getChildren()));
        treeview.expand(nodeId);
    }
}

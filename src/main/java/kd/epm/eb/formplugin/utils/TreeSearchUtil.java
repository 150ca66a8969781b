/*
 * Searches a tree control by text, using the node structure cached in the page cache, and adds
 * helpers that flatten, index and expand the tree. searchMember rebuilds the root from the cached
 * tree, in plain or compressed form. It then collects matching nodes in depth-first pre-order and
 * focuses the first one. It stores the gzipped match list and a focus index of "0" under keys
 * named by a TreeSearchParam. getLeftOrRight reads those entries back to move the focus one match
 * backward or forward, so it depends on an earlier successful search with the same param. An
 * optional ITreeSearchVirtual can replace both the matching and the node selection.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;

import org.jetbrains.annotations.NotNull;

public class TreeSearchUtil {
    public static final Log log = LogFactory.getLog(TreeSearchUtil.class);
    //TreeSearch 查询-输入框
    public static final String SEARCHCONTROL = "searchap";
    //树查找结果：上一个
    public static final String SEARCH_BEFORE = "searchbefore";
    //树查找结果：下一个
    public static final String SEARCH_NEXT = "searchnext";

    /**
     * Upper bound on ancestor hops in expand and allParentTreeNodes, so ancestors more than 20
     * levels above the start are never reached and the walk always ends.
     */
    public static final int MAX_lEVEL = 20;

    /**
     * Default control key and page-cache keys that TreeSearchParam's shorter constructors fill in.
     */
    public static final String TREE_KEY = "treeviewap";
    public static final String FOCUS = "focus";
    public static final String RESULT_LIST = "resultList";
    public static final String TREE_CACHE_NAME = "treeCacheName";
    public static final String OLD_NODE_CACHE_NAME = "oldNodeCacheName";
    public static boolean CONTROL_SET_ORG_FLAG = false;

    /**
     * Names the tree control and the page-cache keys that one search session uses. Two searches on
     * one form can keep separate state by passing different suffixes. A suffix is appended to the
     * result-list, focus and old-node keys, but never to the tree cache name.
     */
    public static class TreeSearchParam {
        private String treeKey;
        private String treeCacheName;
        private String resultList;
        private String focus;
        private String oldNodeCacheName;
        private boolean skipRoot;
        /**
         * Direction in which getLeftOrRight moves; it defaults to LEFT, so a param built without a
         * status steps backward.
         */
        private SearchBtnStatus status = SearchBtnStatus.LEFT;

        public TreeSearchParam() {
            this(TREE_KEY, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }

        @Deprecated
        public TreeSearchParam(String treeKey) {
            this(treeKey, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }

        public TreeSearchParam(String treeKey, String treeCacheName) {
            this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }

        public TreeSearchParam(String treeKey, SearchBtnStatus status) {
            this(treeKey, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
        }

        /**
         * For example, suffix "2" yields the keys resultList2, focus2 and oldNodeCacheName2.
         */
        public TreeSearchParam(String treeKey, String treeCacheName, String suffix) {
            this(treeKey, treeCacheName, RESULT_LIST + suffix, FOCUS + suffix, OLD_NODE_CACHE_NAME + suffix);
        }

        public TreeSearchParam(String treeKey, String treeCacheName, String suffix, SearchBtnStatus status) {
            this(treeKey, treeCacheName, RESULT_LIST + suffix, FOCUS + suffix, OLD_NODE_CACHE_NAME + suffix, status);
        }

        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, SearchBtnStatus status) {
            this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
        }

        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName , String resultList, String focus, String oldNodeCacheName) {
            this.treeKey = treeKey;
            this.treeCacheName = treeCacheName;
            this.resultList = resultList;
            this.focus = focus;
            this.oldNodeCacheName = oldNodeCacheName;
        }

        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName ,String resultList, String focus, String oldNodeCacheName, SearchBtnStatus status) {
            this(treeKey, treeCacheName, resultList, focus, oldNodeCacheName);
            this.status = status;
        }

        public String getTreeKey() {
            return treeKey;
        }

        public SearchBtnStatus getStatus() {
            return status;
        }

        public String getTreeCacheName() {
            return treeCacheName;
        }

        public String getResultList() {
            return resultList;
        }

        public String getFocus() {
            return focus;
        }

        public boolean isSkipRoot() {
            return skipRoot;
        }

        //  树根节点排除在搜索外
        public void setSkipRoot(boolean skipRoot) {
            this.skipRoot = skipRoot;
        }

        public String getOldNodeCacheName() {
            return oldNodeCacheName;
        }

        /**
         * When true, the tree cache is read as a compressed node-array payload through
         * getCompressTreeNode instead of F7TreeUtils' plain reader, so set it to match how the
         * tree was stored.
         */
        private boolean nodeCompress = false;

        /**
         * 树缓存是否按压缩方式存储
         * @param nodeCompress
         */
        public void setNodeCompress(boolean nodeCompress) {
            this.nodeCompress = nodeCompress;
        }

        protected boolean isNodeCompress() {
            return this.nodeCompress;
        }
    }

    public static enum SearchBtnStatus {
        LEFT,
        RIGHT
    }

    /**
     * 逐级展开节点的上级节点
     *
     * @param parentid
     */
    public static void expand(String parentid, TreeView treeView, TreeNode root) {
        if(root==null||treeView==null||StringUtils.isEmpty(parentid)) return;
        Map<String, TreeNode> outRefMap = new HashMap<>(16);

        // Building the index costs a full traversal on every call, and when an id appears twice
        // the node visited last wins.
        getNode2Map(root, outRefMap);
        for (int i = 0; i < MAX_lEVEL; i++) {
            TreeNode treeNode = outRefMap.get(parentid);
            if (treeNode == null) break;
            treeView.expand(treeNode.getId());

            parentid = treeNode.getParentid();
            if (StringUtils.isEmpty(parentid) || parentid.equals(root.getId()))
                break;
        }
    }

    /**
     * 树控件获取所有父节点信息
     *
     * @param parentid
     * @param treeView
     * @param root
     * @return
     */
    public static List<TreeNode> allParentTreeNodes(String parentid, TreeView treeView, TreeNode root) {
        // Returns null for missing inputs but an empty list when parentid is not in the tree. The
        // list starts at the given node, runs upward nearest-first, and excludes the root for the
        // same reason as expand.
        if(root==null||treeView==null||StringUtils.isEmpty(parentid)) return null;
        Map<String, TreeNode> outRefMap = new HashMap<>(16);

        getNode2Map(root, outRefMap);
        List<TreeNode> treeNodeList = new ArrayList<>(16);

        for (int i = 0; i < MAX_lEVEL; i++) {
            TreeNode treeNode = outRefMap.get(parentid);
            if (treeNode == null) break;
            treeNodeList.add(treeNode);
            parentid = treeNode.getParentid();
            if (StringUtils.isEmpty(parentid) || parentid.equals(root.getId()))
                break;
        }
        return treeNodeList;
    }

    /**
     * 用户输入查询
     *
     * @param text
     * @param view
     * @param pageCache
     * @param param
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param) {
        searchMember(text, view, pageCache, param, false);
    }

    /**
     * 根据名称或编码查询
     *
     * @param text
     * @param view
     * @param pageCache
     * @param param
     * @param isQueryNumber
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param, boolean isQueryNumber) {
        searchMember(text, view, pageCache, param, isQueryNumber, null);
    }

    public static List<TreeNode> searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param, boolean isQueryNumber, 
                                              ITreeSearchVirtual searchUtils) {
        // Null or empty text sets the plain result-list entry to null and prompts the user to
        // enter something, instead of searching.
        if (text != null && !"".equals(text)) {
            String treeCache = pageCache.get(param.getTreeCacheName());
            // Without a cached tree there is nothing to search, so the user is told no data exists
            // and null is returned.
            if (treeCache == null) {
                view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
                return null;
            }

            TreeNode root ;
            if (param.isNodeCompress()) {
                //压缩方式获取树
                root = getCompressTreeNode(treeCache);
            } else {
                root = getTreeNode(treeCache);
            }
            // A custom searcher must return a mutable list, because the root may be removed from
            // it just below.
            List<TreeNode> nodes = searchUtils != null ? searchUtils.startSearch(root, text, isQueryNumber) :
                    seekChildrenIf(root, p -> isMatch(p, text, isQueryNumber));
            // With the default search, pre-order puts the root first whenever it matches, so
            // checking index 0 is enough to drop it when skipRoot is set.
            if (!nodes.isEmpty() && param.isSkipRoot() && nodes.get(0).equals(root)){
                nodes.remove(0);
            }
            // On a hit, the first match is focused, the matches are stored gzipped under the
            // result-list key, and the focus index is reset to 0 for later stepping.
            if (!nodes.isEmpty()) {
                selectNode(nodes.get(0), getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName(), searchUtils);
                putCacheNodes(pageCache, param.getResultList(), nodes);
                pageCache.put(param.getFocus(), "0");
            } else {
                // On no hit, the node cached under the old-node key has its color cleared and is
                // redrawn, then every search key for this param is removed.
                TreeNode old = F7TreeUtils.getCacheTreeNodeData(pageCache,param.getOldNodeCacheName());
                if (old != null) {
                    old.setColor("");
                    ((TreeView)view.getControl(param.getTreeKey())).updateNode(old);
                }

                clearSearchPageCache(pageCache, param);
                view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
            }
            return nodes;
        } else {
            pageCache.put(param.getResultList(), null);
            view.showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TreeSearchUtil_0", "epm-eb-formplugin", new Object[0]));
            return null;
        }
    }

    /**
     * Stores the matches as a compressed string in big-object storage, or null when nodes is null;
     * getNodesByCache decompresses the same key.
     */
    public static void putCacheNodes(@NotNull IPageCache pageCache, @NotNull String pageCacheKey, List<TreeNode> nodes){
        if(null==nodes){
            putSearchCache(pageCache, pageCacheKey, null);
        }else{
            putSearchCache(pageCache, pageCacheKey,NewGzipUtils.compress(TreeNodeUtils.getBaseClone(nodes)));
        }
    }

    public static List<TreeNode> getNodesByCache(@NotNull IPageCache pageCache,@NotNull String pageCacheKey){
        return getNodesByCache(pageCache,pageCacheKey,null);
    }

    /**
     * 判断是否匹配
     *
     * @param node
     * @param text
     * @param isQueryNumber
     * @return
     */
    public static boolean isMatch(TreeNode node, String text, boolean isQueryNumber){
        if(node==null) return false;
        if(StringUtils.isEmpty(text)) return true;
        boolean isMatch = node.getText().toLowerCase().contains(text.toLowerCase());
        if(!isMatch&&isQueryNumber) {
            String number =getNumber(node);
            isMatch= number!=null&&number.toLowerCase().contains(text.toLowerCase());
        }
        return isMatch;
    }

    public static String getSearchCache(@NotNull IPageCache pageCache,@NotNull String pageCacheKey){
        return pageCache.getBigObject(pageCacheKey);
    }

    public static void putSearchCache(@NotNull IPageCache pageCache,@NotNull String pageCacheKey,String cacheData){
        pageCache.putBigObject(pageCacheKey,cacheData);
    }

    /**
     * Returns null when nothing is cached under the key, and also shows a not-found tip if a view
     * is given.
     */
    public static List<TreeNode> getNodesByCache(@NotNull IPageCache pageCache,@NotNull String pageCacheKey,IFormView formView){
        List<TreeNode> nodes = null;
        String cacheData = getSearchCache(pageCache,pageCacheKey);
        if(StringUtils.isNotEmpty(cacheData)){
            // The cast assumes the key was written by putCacheNodes as a compressed list of nodes.
            nodes = (List<TreeNode>)NewGzipUtils.unCompress(cacheData);
        }else if(formView!=null){
            formView.showTipNotification(ResManager.loadKDString("未找到匹配项。",
                    "TreeSearchUtil_4", "epm-eb-formplugin", new Object[]{}));
        }
        return nodes;
    }

    /**
     * 获取树节点编码
     *
     * @param node
     * @return
     */
    private static String getNumber(TreeNode node){
        if(node.getData() instanceof Map) {
            Object obj =((Map)node.getData()).get("number");
            if(obj instanceof String) return (String)obj;
        }
        return null;
    }

    /**
     * Removes both the plain and the big-object entries under the result-list key, because the
     * empty-text branch writes the plain one and putCacheNodes writes the big one.
     */
    public static void clearSearchPageCache(IPageCache cache, TreeSearchParam param) {
        cache.remove(param.getResultList());
        cache.removeBigObject(param.getResultList());
        cache.remove(param.getFocus());
        cache.remove(param.getOldNodeCacheName());
    }

    private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root,IPageCache pageCache, String oldNodeCacheName) {
        selectNode(fnode, tree, root, pageCache, oldNodeCacheName, null);
    }

    /**
     * The default path focuses a base clone of the match and expands its ancestors so it becomes
     * visible. A custom searcher takes over both steps, and nothing happens when the node or tree
     * is null.
     */
    private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root, IPageCache pageCache,
                                   String oldNodeCacheName, ITreeSearchVirtual searchUtils) {
        if (fnode != null && tree != null) {
            if (searchUtils == null) {
                tree.focusNode(TreeNodeUtils.getBaseClone(fnode));
                expand(fnode.getParentid(), tree, root);
            } else {
                searchUtils.selectNode(fnode, tree, root);
            }
        }
    }

    /**
     * 向右或向左跳转
     *
     * @param pageCache
     */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, TreeSearchParam param) {
        getLeftOrRight(pageCache, view, param, null);
    }

    public static List<TreeNode> getLeftOrRight(IPageCache pageCache, IFormView view, TreeSearchParam param,
                                                ITreeSearchVirtual searchUtils) {
        List<TreeNode> rowList = getNodesByCache(pageCache, param.getResultList(), view);
        if (rowList == null) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配项。",
                    "TreeSearchUtil_4", "epm-eb-formplugin", new Object[]{}));
            return null;
        }
        // The focus entry must hold an integer written by searchMember or an earlier step; if it
        // was removed, Integer.parseInt throws NumberFormatException.
        int rowCount = Integer.parseInt(pageCache.get(param.getFocus()));
        // LEFT stops at index 0 and RIGHT stops at size minus 1, each with a tip and with the
        // stored focus unchanged; otherwise the index moves by one. For example, with 3 matches
        // and focus 2, RIGHT shows the last-record tip while LEFT moves to 1.
        if (SearchBtnStatus.LEFT == param.getStatus()) {
            if (0 == rowCount) {
                view.showTipNotification(ResManager.loadKDString("当前" + "选中" + "的是" + "第一条" + "记录。",
                        "TreeSearchUtil_2", "epm-eb-formplugin", new Object[]{}));
                return null;
            }
            rowCount--;
        } else {
            // This is reached with a non-RIGHT status only when the status is null, and it returns
            // null without a tip.
            if (SearchBtnStatus.RIGHT != param.getStatus()) {return null;}
            if (rowList.size() - 1 == rowCount) {
                view.showTipNotification(ResManager.loadKDString("当前" + "选中" + "的是" + "最后一条" + "记录。",
                        "TreeSearchUtil_3", "epm-eb-formplugin", new Object[]{}));
                return null;
            }
            rowCount++;
        }

        //更新focus
        pageCache.put(param.getFocus(), String.valueOf(rowCount));
        TreeNode focusNode = rowList.get(rowCount);

        // The tree is rebuilt from the cache on every step so the ancestors of the newly focused
        // match can be expanded.
        TreeNode root;
        if (param.isNodeCompress()) {
            root = getCompressTreeNode(pageCache.get(param.getTreeCacheName()));
        } else {
            root = getTreeNode(pageCache.get(param.getTreeCacheName()));
        }
        selectNode(focusNode, getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName(), searchUtils);
        return rowList;
    }

    private static TreeNode getTreeNode(String treeNodeCache){
        return F7TreeUtils.getCacheTreeNodeData(treeNodeCache);
    }

    /**
     * 按压缩的方式获取树
     */
    private static TreeNode getCompressTreeNode(String treeNodeCache) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            String _treeNodeCache = F7TreeUtils.getCacheData(treeNodeCache, stats);
            List<Object[]> nodes = SerializationUtils.fromJsonStringToList(_treeNodeCache, Object[].class);
            return Node2Array.get().fromArray(nodes);
        } finally {
            log.info(stats.toString());
        }
    }

    private static TreeView getControl(IFormView view, String treeKey){
        return ((TreeView)view.getControl(treeKey));
    }

    /**
     * 寻找匹配树结构
     *
     * @param root
     * @param p
     * @return
     */
    public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {
        if (root == null) return new ArrayList<>(1);
        // The Recorder carries one accumulator list through every recursive call, so all levels
        // append to the same result.
        Recorder<List<TreeNode>> r = new Recorder(new ArrayList<>(16));
        if (p.test(root)) {
            ((List<TreeNode>)r.getRecord()).add(root);
        }
        if (root.getChildren() != null) cycleSeekNodes(root, p, r);
        return (List<TreeNode>)r.getRecord();
    }

    /**
     * 遍历寻找匹配
     *
     * @param node
     * @param p
     * @param r
     */
    private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            if (p.test(t)) {
                ((List<TreeNode>)r.getRecord()).add(t);
            }
            if (t.getChildren() != null) cycleSeekNodes(t, p, r);
        });
    }

    /**
     * 把树的所有节点按id放入map
     *
     * @param root
     * @param outRefMap
     */
    public static void getNode2Map(TreeNode root, Map<String,TreeNode> outRefMap) {
        outRefMap.put(root.getId(), root);
        if(null!=root.getChildren()) {
            for (TreeNode treeNode : root.getChildren()) {
                getNode2Map(treeNode, outRefMap);
            }
        }
    }

    /**
     * 按一维数组获取所有的节点
     *
     * @param root
     * @return
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        Recorder<List<TreeNode>> r = new Recorder(new ArrayList<>(16));
        ((List<TreeNode>)r.getRecord()).add(root);
        if (root.getChildren() != null) addChildren2List(root, r);
        return (List<TreeNode>)r.getRecord();
    }

    private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            ((List<TreeNode>)r.getRecord()).add(t);
            if (t.getChildren() != null) {
                addChildren2List(t, r);
            }
        });
    }

    /**
     * 按层次顺序获取所有的节点
     *
     * @param root
     * @return
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            result.add(node);
            List<TreeNode> children = node.getChildren();
            if(children!= null) {
                for (TreeNode child : children) {
                    queue.add(child);
                }
            }
        }
        return result;
    }
}

/*
 * Builds the left tree for the plugin's current tab. It queries eb_dataset or eb_templateentity,
 * filtered by the plugin's model and the selected business model and ordered by number, and hangs
 * the nodes under root id 0. The serialized tree and root id are cached per tab, the TreeView's
 * nodes are replaced, and the cached focus node is restored. clearTreeCache drops both tabs' focus
 * and root keys, so the next refresh focuses the root.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * 业务规则列表左侧的树：页签 data 为业务模型下的数据集（树 bizrulecatalogdata），页签 depend 为业务模型下的报表分析模板，
 * 按其数据集分组（树 bizrulecatalogdepend）；根节点 id 为 0。树同时存入页面缓存供树搜索使用。
 */
public class BizRuleGroupListTree2 {

    private static final String ROOT_ID = "0";
    /**
     * Cache key for the data tab's tree; the depend tab uses TreeSearchUtil.TREE_CACHE_NAME
     * instead.
     */
    private static final String DATA_TREE_CACHE = "treelistdata1";

    private final BizRuleGroupList2 plugin;
    private final IDataModel dataModel;

    private BizRuleGroupListTree2(BizRuleGroupList2 plugin, IDataModel dataModel) {
        this.plugin = plugin;
        this.dataModel = dataModel;
    }

    public static BizRuleGroupListTree2 getInstance(BizRuleGroupList2 plugin, IDataModel dataModel) {
        return new BizRuleGroupListTree2(plugin, dataModel);
    }

    /** 重建当前页签的树，并聚焦缓存中的焦点节点（没有时为根节点） */
    public void refreshTree() {
        String tab = plugin.getTab();
        // Without an active tab nothing is rebuilt and the tree keeps its current nodes.
        if (tab == null) {
            return;
        }
        boolean data = "data".equals(tab);
        Long bizModelId = BizRuleGroupListCommon2.getBizModelId(dataModel);
        TreeNode root = new TreeNode("", ROOT_ID, data ? ResManager.loadKDString("全部数据集", "BizRuleGroupListTree2_0", "epm-eb-formplugin")
                : ResManager.loadKDString("全部分析模板", "BizRuleGroupListTree2_1", "epm-eb-formplugin"));
        root.setIsOpened(true);
        List<TreeNode> children = new ArrayList<>(16);
        String entity = data ? "eb_dataset" : "eb_templateentity";
        // Datasets carry businessmodel directly, while templates are matched through their
        // dataset's businessmodel.
        QFilter filter = new QFilter("model", "=", plugin.getModelId())
                .and(data ? "businessmodel" : "dataset.businessmodel", "=", bizModelId);
        Map<String, TreeNode> datasetNodes = new LinkedHashMap<>(16);
        // Template queries also fetch the dataset id and name to build the group nodes. Results
        // come ordered by number, so templates keep number order inside a dataset, and dataset
        // nodes appear in the order of their first template.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name" + (data ? "" : ",dataset,dataset.name"), filter.toArray(), "number")) {
            if (data) {
                children.add(new TreeNode(ROOT_ID, row.getString("id"), row.getString("name")));
                continue;
            }
            // 分析模板挂在其数据集节点下：父节点为根的节点按根处理，不过滤规则
            TreeNode datasetNode = datasetNodes.computeIfAbsent(row.getString("dataset"), id -> new TreeNode(ROOT_ID, id, row.getString("dataset.name")));
            // The dataset id is the group key, so all templates of one dataset share a single
            // group node created by computeIfAbsent.
            datasetNode.addChild(new TreeNode(datasetNode.getId(), row.getString("id"), row.getString("name")));
        }
        // In the data tab datasetNodes stays empty and this adds nothing.
        children.addAll(datasetNodes.values());
        root.setChildren(children);
        IPageCache pageCache = plugin.getPageCache();
        pageCache.put(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", tab), ROOT_ID);
        // Each tab caches under its own key, so rebuilding one tab does not overwrite the other
        // tab's cached tree.
        pageCache.put(data ? DATA_TREE_CACHE : TreeSearchUtil.TREE_CACHE_NAME, SerializationUtils.toJsonString(root));

        TreeView treeView = plugin.getControl(BizRuleGroupListCommon2.getControlNameFromTab("bizrulecatalog", tab));
        treeView.deleteAllNodes();
        treeView.addNode(root);
        // A cached focus id that is absent from the rebuilt tree, for example after the business
        // model changes, falls back to the root.
        String focusId = pageCache.get(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", tab));
        TreeNode focus = focusId == null ? null : treeView.findNode(focusId);
        treeView.focusNode(focus == null ? root : focus);
    }

    /** 清除两个页签的焦点与根节点缓存 */
    public void clearTreeCache() {
        IPageCache pageCache = plugin.getPageCache();
        for (String tab : new String[]{"data", "depend"}) {
            pageCache.remove(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", tab));
            pageCache.remove(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", tab));
        }
    }
}

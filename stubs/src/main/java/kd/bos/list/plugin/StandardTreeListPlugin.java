// Stand-in for the host platform's base of tree list plug-ins: a list with a tree of groups beside it.
// When the list is bound, the plug-ins filter the tree (buildTreeListFilter); then the tree view "treeview"
// shows the list entity's rows by parent, in the order that the query parameter "order" names.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeListModel treeListModel = new TreeListModel();
        buildTreeListFilter(new BuildTreeListFilterEvent(treeListModel));
        Control control = getView().getControl("treeview");
        if (!(control instanceof TreeView) || getView().getEntityId() == null || getView().getEntityId().isEmpty()) {
            return;
        }
        Object order = treeListModel.getQueryParas().get("order");
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(getView().getEntityId(), "id,name,parent", null,
                order == null ? null : order.toString())) {
            nodes.add(new TreeNode(row.getString("parent"), row.getString("id"), row.getString("name")));
        }
        ((TreeView) control).deleteAllNodes();
        ((TreeView) control).addNodes(nodes);
    }
}

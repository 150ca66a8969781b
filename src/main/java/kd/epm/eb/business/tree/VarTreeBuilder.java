/*
 * Builds the variables branch of the member selector tree. The root holds the dimension's
 * eb_periodvariable records, ordered by number and labelled "number name", followed by the
 * current-member system variable when allowed. get wraps the F7 parameter. buildTree returns the
 * root and, when given a TreeView, also replaces that control's nodes with it.
 */
package kd.epm.eb.business.tree;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 成员选择控件的变量树：维度的变量（eb_periodvariable），需要时再加系统变量“当前成员”
 * （页面缓存 treeNeedSysVar 为 false 时本次不加）
 */
public class VarTreeBuilder {

    private final MemberF7Parameter f7Param;

    private VarTreeBuilder(MemberF7Parameter f7Param) {
        this.f7Param = f7Param;
    }

    public static VarTreeBuilder get(MemberF7Parameter f7Param) {
        return new VarTreeBuilder(f7Param);
    }

    public TreeNode buildTree(TreeView treeView, IPageCache pageCache) {
        TreeNode root = new TreeNode("", String.valueOf(F7Constant.VAR_TYPE_ID), ResManager.loadKDString("变量", "VarTreeBuilder_0", "epm-eb-business"));
        root.setChildren(new ArrayList<>(8));
        QFilter filter = new QFilter("model", "=", f7Param.getModelId()).and(new QFilter("dimension", "=", f7Param.getDimensionId()));
        for (DynamicObject variable : QueryServiceHelper.query("eb_periodvariable", "id,number,name", filter.toArray(), "number")) {
            // Each child uses the variable id as its node id and the root's id as its parent.
            root.addChild(new TreeNode(root.getId(), variable.getString("id"), variable.getString("number") + " " + variable.getString("name")));
        }
        // Both conditions must hold: the parameter must ask for system variables, and the page
        // cache must not hold the exact text "false" under treeNeedSysVar. An absent key therefore
        // allows the node.
        if (f7Param.isShowSysVar() && !"false".equals(pageCache.get("treeNeedSysVar"))) {
            root.addChild(new TreeNode(root.getId(), String.valueOf(F7Constant.ENTITY_SYSTEM_VAR_ID),
                    ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1", "epm-eb-business")));
        }
        // A null view is allowed, in which case the tree is only returned. Existing nodes are
        // removed first, so repeated calls leave a single root in the control.
        if (treeView != null) {
            treeView.deleteAllNodes();
            treeView.addNode(root);
        }
        return root;
    }
}

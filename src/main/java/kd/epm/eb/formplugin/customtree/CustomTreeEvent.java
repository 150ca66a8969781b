/*
 * Sends commands to the custom tree control as a two-entry map of method and data. Rebuild carries
 * a whole TreeModel and findNode carries a node id. One stateless instance is shared by all
 * callers.
 */
package kd.epm.eb.formplugin.customtree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.customtree.model.TreeModel;

/**
 * 向表单的自定义树控件（customtreeap）发送指令：重建整棵树、定位节点
 */
public class CustomTreeEvent {
    public static final String CONTROL_KEY = "customtreeap";
    private static final CustomTreeEvent INSTANCE = new CustomTreeEvent();

    public static CustomTreeEvent getInstance() {
        return INSTANCE;
    }

    public void sendRebuild(IFormView view, TreeModel treeModel) {
        send(view, "rebuild", treeModel);
    }

    public void sendFindNode(IFormView view, String nodeId) {
        send(view, "findNode", nodeId);
    }

    private void send(IFormView view, String method, Object data) {
        // The form must contain a control keyed customtreeap for the command to reach the tree.
        CustomControl control = view.getControl(CONTROL_KEY);
        Map<String, Object> command = new HashMap<>(2);
        command.put("method", method);
        command.put("data", data);
        control.setData(command);
    }
}

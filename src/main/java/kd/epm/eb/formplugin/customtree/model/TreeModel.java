/*
 * Pairs the top-level node list with its config; CustomTreeEvent.sendRebuild passes it as the data
 * of a rebuild command. Both fields are null until set.
 */
package kd.epm.eb.formplugin.customtree.model;

import java.util.List;

/**
 * 发给自定义树控件的整棵树：节点与配置
 */
public class TreeModel {
    private List<Node> data;
    private TreeConfig config;

    public List<Node> getData() {
        return data;
    }

    public void setData(List<Node> data) {
        this.data = data;
    }

    public TreeConfig getConfig() {
        return config;
    }

    public void setConfig(TreeConfig config) {
        this.config = config;
    }
}

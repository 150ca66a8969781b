/*
 * Bean pairing an icon type and path with the list of operations offered.
 */
package kd.epm.eb.formplugin.customtree.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点标签：图标及其可用操作
 */
public class NodeTag {

    private String iconType;
    private String iconPath;
    /**
     * Starts as an empty list so addOp works at once; setOps replaces it with the caller's own
     * list, and after a null setOps, addOp throws.
     */
    private List<NodeOp> ops = new ArrayList<>(4);

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public List<NodeOp> getOps() {
        return ops;
    }

    public void setOps(List<NodeOp> ops) {
        this.ops = ops;
    }

    public void addOp(NodeOp op) {
        this.ops.add(op);
    }
}

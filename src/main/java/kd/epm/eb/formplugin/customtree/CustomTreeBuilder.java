/*
 * Static factory helpers for a custom tree. They create nodes tagged with one of the strings
 * "root", "group", "dir" or "leaf", NodeTag descriptors holding icon settings, maps keyed by those
 * same strings, and NodeOp operations that carry an icon and a placement of "main" or "more".
 * Because the node tag strings match the keys that buildDefaultTagMap uses, a node's tag can be
 * used to look up its descriptor in such a map.
 */
package kd.epm.eb.formplugin.customtree;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeOp;
import kd.epm.eb.formplugin.customtree.model.NodeTag;

public class CustomTreeBuilder {

    /**
     * 若要自定义图标类型和路径，需调用方自行实现
     */
    public static NodeTag createRootNodeTag() {
        NodeTag rootTag = new NodeTag();
        rootTag.setIconType(CustomTreeConstants.IconType.IMG.getType());
        rootTag.setIconPath("folder");
        return rootTag;
    }

    /**
     * 若要自定义图标类型和路径，需调用方自行实现
     */
    public static NodeTag createGroupNodeTag() {
        // Group tags get the same image icon type and "folder" path as root tags; only leaf tags
        // differ, using "report".
        NodeTag rootTag = new NodeTag();
        rootTag.setIconType(CustomTreeConstants.IconType.IMG.getType());
        rootTag.setIconPath("folder");
        return rootTag;
    }

    /**
     * 若要自定义图标类型和路径，需调用方自行实现
     */
    public static NodeTag createLeafNodeTag() {
        NodeTag rootTag = new NodeTag();
        rootTag.setIconType(CustomTreeConstants.IconType.IMG.getType());
        rootTag.setIconPath("report");
        return rootTag;
    }

    /**
     * Returns a NodeTag with no icon type or path set, for callers that fill it themselves.
     */
    public static NodeTag createSimpleTag() {
        return new NodeTag();
    }

    public static Node createRootNode(String id, String pid, String label) {
        // Root nodes are always created as non-leaf, whatever their children.
        return createNode(id, pid, label, "root", false);
    }

    public static Node createGroupNode(String id, String pid, String label, boolean isLeaf) {
        return createNode(id, pid, label, "group", isLeaf);
    }

    public static Node createDirNode(String id, String pid, String label, boolean isLeaf) {
        // This builds the Node directly rather than through createNode, but the result matches
        // createNode(id, pid, label, "dir", isLeaf).
        return new Node(id, pid, label, "dir", isLeaf);
    }

    public static Node createLeafNode(String id, String pid, String label) {
        // Leaf nodes are always flagged as leaf, so the caller cannot override it.
        return createNode(id, pid, label, "leaf", true);
    }

    public static Node createNode(String id, String pid, String label, String tag, boolean leaf) {
        return new Node(id, pid, label, tag, leaf);
    }

    public static Map<String, NodeTag> buildDefaultTagMap(NodeTag rootTag, NodeTag groupTag) {
        // ImmutableMap.of throws NullPointerException for a null tag and returns a map that cannot
        // be modified. The larger overloads add the "leaf" key, and then the "dir" key, to the
        // same layout.
        return ImmutableMap.of("root", rootTag, "group", groupTag);
    }

    public static Map<String, NodeTag> buildDefaultTagMap(NodeTag rootTag, NodeTag groupTag, NodeTag leafTag) {
        return ImmutableMap.of("root", rootTag, "group", groupTag, "leaf", leafTag);
    }

    public static Map<String, NodeTag> buildDefaultTagMap(NodeTag rootTag, NodeTag groupTag, NodeTag leafTag, NodeTag dirTag) {
        return ImmutableMap.of("root", rootTag, "group", groupTag, "leaf", leafTag, "dir", dirTag);
    }

    public static NodeOp groupAddOp(String name, String method) {
        // groupAddOp, leafAddOp and groupEditOp place their operation in "main"; editOp, delOp and
        // createOp place theirs in "more". Icon strings are passed through unchanged.
        return new NodeOp(name, method, "el-icon-folder-add", "main");
    }

    public static NodeOp leafAddOp(String name, String method) {
        return new NodeOp(name, method, "el-icon-document-add", "main");
    }

    public static NodeOp groupEditOp(String name, String method) {
        return new NodeOp(name, method, "el-icon-edit-outline", "main");
    }

    public static NodeOp editOp(String name, String method) {
        return new NodeOp(name, method, "el-icon-edit-outline", "more");
    }

    public static NodeOp delOp(String name, String method) {
        return new NodeOp(name, method, "el-icon-delete", "more");
    }

    /**
     * The caller chooses the icon, but the placement is always "more".
     */
    public static NodeOp createOp(String name, String method, String icon) {
        return new NodeOp(name, method, icon, "more");
    }

}

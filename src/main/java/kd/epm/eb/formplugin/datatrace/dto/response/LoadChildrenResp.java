/*
 * Serializable response bean with no logic: a parent member string, a list of TreeNode and paging
 * fields, all stored as given.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.formplugin.datatrace.dto.shared.TreeNode;

/**
 * 加载子节点响应Resp。
 */
public class LoadChildrenResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String parentMemNum;
    /**
     * The response serializes only if TreeNode and the list implementation are serializable.
     */
    private List<TreeNode> nodes;
    /**
     * hasMore defaults to false and total to 0; nothing here derives either from nodes.
     */
    private boolean hasMore;
    private int total;

    public String getParentMemNum() { return parentMemNum; }
    public void setParentMemNum(String parentMemNum) { this.parentMemNum = parentMemNum; }

    public List<TreeNode> getNodes() { return nodes; }
    public void setNodes(List<TreeNode> nodes) { this.nodes = nodes; }

    public boolean isHasMore() { return hasMore; }
    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
}

/*
 * A graph vertex for one rule. Equality and hashing use only the rule id, so the number and name
 * are display data that graph lookups ignore.
 */
package kd.epm.eb.business.bizrule.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * 规则关系图的节点：一条规则，以规则id区分。
 */
public class GraphNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long nodeId;
    private final String nodeNumber;
    /**
     * Not final, yet it is set only by the three-argument constructor; the two-argument
     * constructor leaves it null.
     */
    private String nodeName;

    public GraphNode(Long nodeId, String nodeNumber) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this(nodeId, nodeNumber);
        this.nodeName = nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two nodes with the same id but different numbers or names are equal and occupy a single
        // graph vertex.
        return obj instanceof GraphNode && Objects.equals(nodeId, ((GraphNode) obj).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        // Prints just the rule number, which may be null.
        return nodeNumber;
    }
}

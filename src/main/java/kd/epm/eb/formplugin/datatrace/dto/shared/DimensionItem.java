/*
 * Serializable pair of a dimension and one of its members, each given by number and name, plus a
 * leaf flag.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 维度项共享DTO。
 */
public class DimensionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNum;
    private String dimName;
    private String memNum;
    private String memName;
    /**
     * Primitive, so it defaults to false; the accessors isLeaf/setLeaf make bean tools see a
     * property named leaf.
     */
    private boolean isLeaf;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getDimName() { return dimName; }
    public void setDimName(String dimName) { this.dimName = dimName; }

    public String getMemNum() { return memNum; }
    public void setMemNum(String memNum) { this.memNum = memNum; }

    public String getMemName() { return memName; }
    public void setMemName(String memName) { this.memName = memName; }

    public boolean isLeaf() { return isLeaf; }
    public void setLeaf(boolean leaf) { isLeaf = leaf; }
}

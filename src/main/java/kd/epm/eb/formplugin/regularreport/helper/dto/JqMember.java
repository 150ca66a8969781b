/*
 * Mutable bean holding one member's id, number, name, longNumber, level, leaf flag, parentId and
 * dseq, with no validation and no logic linking the fields to each other.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

/**
 * 监管报送：成员或视图节点
 */
public class JqMember {
    private long id;
    private String number;
    private String name;
    private String longNumber;
    private int level;
    /**
     * Nothing ties isLeaf, level and parentId together: the setters accept any values, so keeping
     * them consistent is up to the code that fills the object.
     */
    private boolean isLeaf;
    /**
     * Primitive, so a member whose parent was never set reads 0 here.
     */
    private long parentId;
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}

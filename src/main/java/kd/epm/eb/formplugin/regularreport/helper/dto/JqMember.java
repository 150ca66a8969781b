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
    private boolean isLeaf;
    private long parentId;
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}

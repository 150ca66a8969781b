/*
 * Mutable serializable holder for one selected member: id, number, name, a leaf flag and a
 * BasedataPojo reference, each with a plain getter and a void setter.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 成员映射中选中的一个成员：id、编码、名称、是否叶子，科目时带上创建组织
 */
public class MemberMapF7ValPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Primitive boolean, so it defaults to false and can never be null, unlike the boxed flags in
     * the other carriers.
     */
    private boolean leaf;
    /**
     * Null unless setRefObj is called.
     */
    private BasedataPojo refObj;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public BasedataPojo getRefObj() {
        return refObj;
    }

    public void setRefObj(BasedataPojo refObj) {
        this.refObj = refObj;
    }
}

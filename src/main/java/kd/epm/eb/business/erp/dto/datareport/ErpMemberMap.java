/*
 * Serializable entry shared by data-range members and snapshot dimensions. Which fields matter
 * depends on the use, and none is required.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;

/**
 * 数据范围中的一个成员（id、编码、范围、所在视图），或快照表中的一个维度（id、编码、上报方与接收方的名称、显示与否）
 */
public class ErpMemberMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ErpLocaleString name;
    /** 接收方的名称 */
    private ErpLocaleString mainname;
    /**
     * Range code. parseMemberShow adds no range text when it is null or equals RangeEnum.ONLY's
     * index; any other value appends the range name in parentheses.
     */
    private Integer scope;
    /**
     * View id passed to the model cache member lookup, together with the dimension code and the
     * member number.
     */
    private Long viewid;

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

    public ErpLocaleString getName() {
        return name;
    }

    public void setName(ErpLocaleString name) {
        this.name = name;
    }

    public ErpLocaleString getMainname() {
        return mainname;
    }

    public void setMainname(ErpLocaleString mainname) {
        this.mainname = mainname;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Long getViewid() {
        return viewid;
    }

    public void setViewid(Long viewid) {
        this.viewid = viewid;
    }
}

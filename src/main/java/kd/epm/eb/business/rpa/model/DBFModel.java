/*
 * Serializable holder of one audit remark on a report cell, pairing the key of the cell's member
 * combination with its remark text.
 */
package kd.epm.eb.business.rpa.model;

import java.io.Serializable;

/**
 * 报表审核说明的一条：单元格的成员组合及说明
 */
public class DBFModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String membersKey;
    private String remark;

    public String getMembersKey() {
        return membersKey;
    }

    public void setMembersKey(String membersKey) {
        this.membersKey = membersKey;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

/*
 * Holds a plain serializable bean for one cell adjustment, which AdjustRecordCacheHelper stores in
 * lists under a string key.
 */
package kd.epm.eb.common.adjrecord;

import java.io.Serializable;

/**
 * 报表调整中未保存的一个单元格：成员组合与新旧值
 */
public class AdjustSaveDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportProcessId;
    /**
     * A key for the cell's member combination. The code here neither builds nor parses it.
     */
    private String membersKey;
    /**
     * Typed as Object so any cell value type can be held. Old and new values are kept as given.
     */
    private Object oldValue;
    private Object newValue;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public String getMembersKey() {
        return membersKey;
    }

    public void setMembersKey(String membersKey) {
        this.membersKey = membersKey;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}

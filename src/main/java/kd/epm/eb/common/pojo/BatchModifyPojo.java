/*
 * Mutable holder for a batch edit: the ids of the rows to change and a key string. Both stay null
 * until they are set.
 */
package kd.epm.eb.common.pojo;

import java.util.Set;

/**
 * 批量修改：要修改的数据 id，以及关闭批量修改界面的按钮
 */
public class BatchModifyPojo {

    private Set<Long> idLongSet;
    private String keyString;

    public Set<Long> getIdLongSet() {
        return idLongSet;
    }

    public void setIdLongSet(Set<Long> idLongSet) {
        this.idLongSet = idLongSet;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }
}

/*
 * Read-only view over one received data row. It reads the named fields from the wrapped
 * DynamicObject on each call, caches nothing, and holds the object as passed.
 */
package kd.epm.eb.common.orm.erp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 接收数据（eb_receive_data）的一行
 */
public class EbReceiveData {

    private final DynamicObject data;

    public EbReceiveData(DynamicObject data) {
        this.data = data;
    }

    public Long getOriginbizidLong() {
        return data.getLong("originbizid");
    }

    public String getOrigindatanameString() {
        return data.getString("origindataname");
    }

    public String getOrigindatanumberString() {
        return data.getString("origindatanumber");
    }

    public Long getOriginseqLong() {
        return data.getLong("originseq");
    }
}

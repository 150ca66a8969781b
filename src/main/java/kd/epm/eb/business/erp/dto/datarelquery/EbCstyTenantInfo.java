/*
 * Immutable record of the tenant and account that hold an ERP data source. It is serializable so
 * it can travel inside query parameters such as ErpDataRelQueryReportParam.
 */
package kd.epm.eb.business.erp.dto.datarelquery;

import java.io.Serializable;

/**
 * ERP 数据来源所在的租户与账套：self 为真时来源就在当前租户。
 */
public class EbCstyTenantInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tenantCode;
    private final String accountId;
    private final boolean self;

    public EbCstyTenantInfo(String tenantCode, String accountId, boolean self) {
        this.tenantCode = tenantCode;
        this.accountId = accountId;
        this.self = self;
    }

    public String getTenantCode() { return tenantCode; }

    public String getAccountId() { return accountId; }

    public boolean isSelf() { return self; }

    @Override
    public String toString() {
        // Joins tenant and account with a slash and appends "(self)" only when self is true, for
        // example T/A(self).
        return tenantCode + "/" + accountId + (self ? "(self)" : "");
    }
}

/*
 * Reads the model's receive scheme to decide whether data came from this tenant or another, and
 * builds the parameters for opening a page in that tenant. It also checks for the ERP source
 * measure on an OLAP connection, or adds it.
 */
package kd.epm.eb.business.erp.datarelquery;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.datarelquery.EbCstyTenantInfo;

/**
 * ERP 数据关联查询：体系的 ERP 数据接收方案（eb_erpreceivescheme：model、tenantcode、accountid）
 * 说明数据从哪个租户、账套接收而来。
 */
public class ErpRelQueryReportHelper {

    private static final String SCHEME = "eb_erpreceivescheme";

    /** 记录数据来自 ERP 哪张单据的度量 */
    private static final String ERP_SOURCE_METRIC = "erpsource";

    private ErpRelQueryReportHelper() {
    }

    public static boolean existErpDataReceiveScheme(Long modelId) {
        // True when any scheme row exists for the model.
        return QueryServiceHelper.exists(SCHEME, new QFilter("model", "=", modelId).toArray());
    }

    /**
     * 数据的来源租户与账套；方案未写租户或写的是当前租户时为当前租户。
     */
    public static EbCstyTenantInfo getTenAccountInfo(Long modelId, Long datasetId, Map<String, String> memInfoMap) {
        // Only one scheme row for the model is read.
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "tenantcode,accountid",
                new QFilter("model", "=", modelId).toArray());
        String currentTenant = RequestContext.get().getTenantId();
        String currentAccount = RequestContext.get().getAccountId();
        // No scheme means the data is local, so the current tenant and account are returned with
        // the self flag set.
        if (scheme == null) {
            return new EbCstyTenantInfo(currentTenant, currentAccount, true);
        }
        String tenantCode = scheme.getString("tenantcode");
        String accountId = scheme.getString("accountid");
        // An empty tenantcode, or one equal to the current tenant id, gives the current tenant and
        // account and ignores the scheme's accountid. Any other code gives that tenant with the
        // scheme's accountid.
        boolean self = tenantCode == null || tenantCode.isEmpty() || tenantCode.equals(currentTenant);
        return new EbCstyTenantInfo(self ? currentTenant : tenantCode, self ? currentAccount : accountId, self);
    }

    /**
     * 在另一个租户中打开页面的参数：跨租户门户页，带上目标租户和账套。
     */
    public static FormShowParameter getTenantShowParameter(String tenantCode, String accountId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_crosstenant_page");
        param.setCustomParam("tenantCode", tenantCode);
        param.setCustomParam("accountId", accountId);
        return param;
    }

    /**
     * 立方体是否已有 ERP 来源度量
     */
    public static boolean existErpSourceMetric(OlapConnection olapConn) {
        // Matches the exact name erpsource.
        return olapConn.getMeasureNames().contains(ERP_SOURCE_METRIC);
    }

    /**
     * 在数据集的立方体上建 ERP 来源度量
     */
    public static void createErpSourceMetric(OlapConnection olapConn, String cubeNumber) {
        olapConn.addMeasure(ERP_SOURCE_METRIC);
    }
}

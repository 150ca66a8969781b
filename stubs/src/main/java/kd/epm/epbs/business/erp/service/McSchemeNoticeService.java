// Stand-in for the maker's planning base library: scheme notices, read from the store (epbs_mc_scheme_notice).
package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

public class McSchemeNoticeService {

    private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

    public static McSchemeNoticeService getInstance() {
        return INSTANCE;
    }

    public McSchemeNoticeBean get(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_mc_scheme_notice",
                "id, status, scheme, batchid, tenantinfo, srcmodel, tarmodel, tarbizmodel", new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        McSchemeNoticeBean bean = new McSchemeNoticeBean();
        bean.setId(row.getLong("id"));
        bean.setStatus(row.getString("status"));
        bean.setSchemeId(row.getLong("scheme"));
        bean.setBatchId(row.getString("batchid"));
        bean.setTenantinfo(row.getString("tenantinfo"));
        bean.setSrcModelId(row.getLong("srcmodel"));
        bean.setTarModelId(row.getLong("tarmodel"));
        bean.setTarBizModelId(row.getLong("tarbizmodel"));
        return bean;
    }

    public void updateStatus(Long id, String status) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "epbs_mc_scheme_notice");
        if (row != null) {
            row.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}

// Stand-in for the maker's ERP reporting library: received batches, read from the entity store (eb_mc_recscheme: config, as the receive snapshot list reads it).
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;

public class McRecSchemeService {
    private static final McRecSchemeService INSTANCE = new McRecSchemeService();

    public static McRecSchemeService getInstance() {
        return INSTANCE;
    }

    /** The batch; a batch that is not stored has no configuration. */
    public McRecSchemeBean get(Long batchId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_mc_recscheme", "id,config", new QFilter("id", "=", batchId).toArray());
        McRecSchemeBean bean = new McRecSchemeBean();
        bean.setId(batchId);
        bean.setConfig(row == null ? null : row.getString("config"));
        return bean;
    }
}

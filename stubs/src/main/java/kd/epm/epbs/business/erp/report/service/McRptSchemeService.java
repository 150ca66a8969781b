// Stand-in for the maker's ERP reporting library: data-report schemes, read from the entity store
// (epbs_mc_rptscheme: model, bizmodel, targetmodel, targetbizmodel).
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;

public class McRptSchemeService {
    private static final McRptSchemeService INSTANCE = new McRptSchemeService();

    public static McRptSchemeService getInstance() {
        return INSTANCE;
    }

    /** The scheme, or null when there is none with this id. */
    public McRptSchemeBean query(Long schemeId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_mc_rptscheme", "model,bizmodel,targetmodel,targetbizmodel",
                new QFilter("id", "=", schemeId).toArray());
        if (row == null) {
            return null;
        }
        McRptSchemeBean bean = new McRptSchemeBean();
        bean.setModelId(row.getLong("model"));
        bean.setBizModelId(row.getLong("bizmodel"));
        bean.setTargetModelId(row.getLong("targetmodel"));
        bean.setTargetBizModelId(row.getLong("targetbizmodel"));
        return bean;
    }
}

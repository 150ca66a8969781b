// Stand-in for the maker's planning base library: the objects a distribution scheme sends, by strategy, kept in
// the store (epbs_mc_disschemedetail: scheme, strategy, entitynumber, bizid).
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

public class McDisSchemeDetailService {

    private static final String ENTITY = "epbs_mc_disschemedetail";
    private static final McDisSchemeDetailService INSTANCE = new McDisSchemeDetailService();

    public static McDisSchemeDetailService getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces what the scheme sends under the strategy with the given list.
     */
    public void saveNewList(Long schemeId, String strategy, List<McDisSchemeDetailSaveBean> beans) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("scheme", "=", schemeId), new QFilter("strategy", "=", strategy)});
        List<DynamicObject> rows = new ArrayList<>(beans.size());
        for (McDisSchemeDetailSaveBean bean : beans) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("scheme", schemeId);
            row.set("strategy", strategy);
            row.set("entitynumber", bean.getEntityNumber());
            row.set("bizid", bean.getBizId());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public List<McDisSchemeDetailSaveBean> queryList(Long schemeId) {
        List<McDisSchemeDetailSaveBean> beans = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entitynumber, bizid", new QFilter[]{new QFilter("scheme", "=", schemeId)})) {
            beans.add(new McDisSchemeDetailSaveBean(row.getString("entitynumber"), row.getLong("bizid")));
        }
        return beans;
    }
}

// Stand-in for the maker's planning base library: the objects of distributed batches waiting to be received,
// from the store (epbs_mc_todolist: tenant, batchid, strategy, entitynumber, bizid, biznumber, data).
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpMcToDoListHepler {

    private static final String ENTITY = "epbs_mc_todolist";
    private static final String FIELDS = "id, entitynumber, bizid, biznumber, data";

    public static Set<Long> queryMcToDoIdSet(McSchemeNoticeBean notice) {
        Set<Long> ids = new LinkedHashSet<>();
        QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("batchid", "=", notice.getBatchId()),
                new QFilter("tenant", "=", notice.getTenantinfo())}, "id").forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    public static List<McToDoListBean> queryMcToDoList(String tenant, String batchId, String strategy, String entityNumber) {
        return toBeans(QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("tenant", "=", tenant),
                new QFilter("batchid", "=", batchId), new QFilter("strategy", "=", strategy),
                new QFilter("entitynumber", "=", entityNumber)}, "id"));
    }

    public static List<McToDoListBean> queryMcToDoList(Collection<Long> ids) {
        return toBeans(QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)}, "id"));
    }

    private static List<McToDoListBean> toBeans(Collection<DynamicObject> rows) {
        List<McToDoListBean> beans = new ArrayList<>(rows.size());
        rows.forEach(row -> beans.add(new McToDoListBean(row)));
        return beans;
    }
}

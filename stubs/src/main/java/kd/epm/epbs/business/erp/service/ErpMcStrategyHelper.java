// Stand-in for the maker's planning base library: the distribution strategies of a model, from the store
// (epbs_mc_strategy: model, number, parent; a master strategy has no parent).
package kd.epm.epbs.business.erp.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

public class ErpMcStrategyHelper {

    public static Map<String, McStrategyBean> getMasterBeans(Long modelId) {
        Map<String, McStrategyBean> beans = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_mc_strategy", "number, parent",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (row.get("parent") == null || row.getLong("parent") == 0L) {
                beans.put(row.getString("number"), new McStrategyBean(row.getString("number")));
            }
        }
        return beans;
    }
}

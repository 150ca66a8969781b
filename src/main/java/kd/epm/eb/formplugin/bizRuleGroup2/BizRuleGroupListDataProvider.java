/*
 * Extends the standard list page fetch. After the parent returns a page, it collects the nonzero
 * rulebatch ids and loads the id and number of those eb_rulebatch records in one query limited to
 * the current model. It then writes each number into the row's rulebatch_number.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.base.ObjUtils;

/**
 * 业务规则列表的数据：每条规则补上所属规则执行方案的编码（rulebatch_number），供超链接打开方案
 */
public class BizRuleGroupListDataProvider extends ListDataProvider {

    private final Long modelId;

    /** 体系与业务模型：列表的规则已按二者过滤，方案按体系取 */
    public BizRuleGroupListDataProvider(Long modelId, Long bizModelId) {
        this.modelId = modelId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        Set<Long> batchIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            // Null and zero rulebatch values are left out, so rows without a batch add nothing to
            // the query.
            if (ObjUtils.notNullOrZero(ObjUtils.getLong(row.get("rulebatch")))) {
                batchIds.add(ObjUtils.getLong(row.get("rulebatch")));
            }
        }
        Map<Long, String> batchNumbers = new HashMap<>(16);
        // With no batch ids the query is skipped, and every row then gets null.
        if (!batchIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", batchIds).and("model", "=", modelId);
            for (DynamicObject batch : QueryServiceHelper.query("eb_rulebatch", "id,number", filter.toArray())) {
                batchNumbers.put(batch.getLong("id"), batch.getString("number"));
            }
        }
        for (DynamicObject row : rows) {
            // Rows whose batch is missing, zero, or outside the current model get null.
            row.set("rulebatch_number", batchNumbers.get(ObjUtils.getLong(row.get("rulebatch"))));
        }
        return rows;
    }
}

/*
 * Reads which allocation schemes reference given objects, for one model, strategy and dimension.
 */
package kd.epm.eb.business.erp.quote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分配方案对对象的引用（eb_erp_disschemequote：model、strategy、dimension、targetid、scheme）
 */
public class ErpDisSchemeQuote {

    /**
     * 被引用的对象 id 到引用它的分配方案 id；没有引用时为空
     */
    public static Map<Long, Set<Long>> queryQuote(Long modelId, String strategy, Long dimensionId, Set<Long> ids) {
        // All four conditions must hold: same model, strategy and dimension, with targetid among
        // ids.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("strategy", "=", strategy))
                .and(new QFilter("dimension", "=", dimensionId)).and(new QFilter("targetid", "in", ids));
        Map<Long, Set<Long>> quotes = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_erp_disschemequote", "targetid,scheme",
                new QFilter[]{filter})) {
            // Schemes are grouped per target id. Ids with no reference are simply absent, so an
            // empty map means nothing is referenced.
            quotes.computeIfAbsent(row.getLong("targetid"), k -> new HashSet<>()).add(row.getLong("scheme"));
        }
        return quotes;
    }
}

/*
 * Decides whether objects are under ERP control by looking for their rows in the mapping entity,
 * and hides the control column in lists of models that have no mappings. Every check is a fresh
 * query, and nothing is cached.
 */
package kd.epm.eb.business.erp.receive;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ERP 映射关系（eb_erp_mappingrelation：model、entitynumber、targetid、targetbiznumber）：
 * 由 ERP 接收而来的对象受 ERP 管控，不能在本系统中修改、移动或删除
 */
public class ErpMappingRelationService {

    private static final String ENTITY = "eb_erp_mappingrelation";
    private static final String CONTROL_COLUMN = "iserpcontrol";
    private static final ErpMappingRelationService INSTANCE = new ErpMappingRelationService();

    public static ErpMappingRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * 列表选中的行中是否有受 ERP 管控的
     */
    public boolean checkBatchErpControl(BillList billList) {
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        // With no selected rows there is nothing to check, so no query is made.
        if (ids == null || ids.length == 0) {
            return false;
        }
        // Matches on targetid alone, with no model or entity condition, so any mapping row with
        // that id counts.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("targetid", "in", Arrays.asList(ids))});
    }

    public boolean checkSingleErpControl(Long id) {
        // A null id returns false without querying.
        return id != null && QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("targetid", "=", id)});
    }

    /**
     * 体系没有 ERP 映射时，列表不显示“ERP 管控”列
     */
    public void setErpControlColumnVisible(Long modelId, BeforeCreateListColumnsArgs args) {
        // Any mapping row for the model keeps the column. Only when none exists is the column
        // removed by its field key.
        if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelId)})) {
            return;
        }
        args.getListColumns().removeIf(column -> CONTROL_COLUMN.equals(column.getListFieldKey()));
    }

    /**
     * 受 ERP 管控的对象编码；numbers 不为空时只在其中找
     */
    public Set<String> getControlledNumbers(String entityNumber, Long modelId, Collection<String> numbers) {
        QFilter filter = new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber);
        // A null collection means no number filter, which returns every controlled number of that
        // entity in the model.
        if (numbers != null) {
            filter.and("targetbiznumber", "in", numbers);
        }
        Set<String> controlled = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "targetbiznumber", filter.toArray())) {
            controlled.add(row.getString("targetbiznumber"));
        }
        return controlled;
    }

    /**
     * ids 中受 ERP 管控的，保持原顺序
     */
    public Set<Long> getControlledIds(Long modelId, String entityNumber, Collection<Long> ids) {
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "targetid", new QFilter("model", "=", modelId)
                .and("entitynumber", "=", entityNumber).and("targetid", "in", ids).toArray())) {
            found.add(row.getLong("targetid"));
        }
        // Starting from ids and keeping only the ones found preserves the caller's order, drops
        // duplicates, and drops uncontrolled ids.
        Set<Long> controlled = new LinkedHashSet<>(ids);
        controlled.retainAll(found);
        return controlled;
    }

    /** 这些对象中受 ERP 管控的 */
    public Set<Long> getControlledIds(Long modelId, String entityNumber, Set<Long> ids) {
        // A Set argument resolves to this overload at compile time. The result is a HashSet with
        // no defined order.
        Set<Long> controlled = new HashSet<>(16);
        QueryServiceHelper.query(ENTITY, "targetid", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("entitynumber", "=", entityNumber), new QFilter("targetid", "in", ids)})
                .forEach(row -> controlled.add(row.getLong("targetid")));
        return controlled;
    }
}

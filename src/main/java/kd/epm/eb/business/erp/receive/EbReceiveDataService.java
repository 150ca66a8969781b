/*
 * Eagerly created singleton that reads and deletes a batch's receive-data rows, filtered by batch
 * id and tenant. getTenantString supplies the tenant when the notice carries none.
 */
package kd.epm.eb.business.erp.receive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 一个批次接收到的对象（eb_receive_data：batchid、tenant、entitynumber）
 */
public class EbReceiveDataService {

    private static final EbReceiveDataService INSTANCE = new EbReceiveDataService();

    private EbReceiveDataService() {
    }

    public static EbReceiveDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 批次中某实体的接收数据，按源顺序号排列
     */
    public DynamicObjectCollection queryDynamicObjectCollection(String batchId, String tenant, String entityNumber, String fields) {
        // The fields argument is passed straight through as the selected field list.
        QFBuilder builder = new QFBuilder("batchid", "=", batchId);
        builder.add("tenant", "=", tenant);
        builder.add("entitynumber", "=", entityNumber);
        // Results are ordered by originseq, so callers see rows in source order.
        return QueryServiceHelper.query("eb_receive_data", fields, builder.toArray(), "originseq");
    }

    public List<EbReceiveData> queryEbReceiveDataList(String batchId, String tenant, String entityNumber, String fields) {
        List<EbReceiveData> list = new ArrayList<>(16);
        // Runs the same query and wraps each row in an EbReceiveData, keeping the order.
        queryDynamicObjectCollection(batchId, tenant, entityNumber, fields).forEach(row -> list.add(new EbReceiveData(row)));
        return list;
    }

    /**
     * 通知所带的租户信息即接收数据的租户；没有时为当前租户
     */
    public String getTenantString(String tenantinfo) {
        // Null or empty input falls back to the tenant id of the current request context.
        return StringUtils.isEmpty(tenantinfo) ? RequestContext.get().getTenantId() : tenantinfo;
    }

    /**
     * 删除批次的全部接收数据
     */
    public void deleteReceiveData(String batchId, String tenant) {
        QFBuilder builder = new QFBuilder("batchid", "=", batchId);
        builder.add("tenant", "=", tenant);
        // Deletes every row of the batch for that tenant, whatever its entity or status.
        DeleteServiceHelper.delete("eb_receive_data", builder.toArray());
    }
}

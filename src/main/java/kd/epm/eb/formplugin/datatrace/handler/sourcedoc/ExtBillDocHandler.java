/*
 * Collects trace documents from every extension service that DataTraceExtHelper loads, passing
 * each one the model id, dataset id and the untouched member map. All services' results are
 * appended into one list in service order. A service that throws is logged and skipped, so the
 * others still contribute. Each returned bill is copied field for field into a SourceDocItem with
 * no reformatting.
 */
package kd.epm.eb.formplugin.datatrace.handler.sourcedoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceExtHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.sdk.epm.eb.ext.IDataGatherSourceBill;
import kd.sdk.epm.eb.pojo.ExtSourceBill;

/**
 * 外部单据 SourceDocHandler.
 * <p>
 * 通过 SPI 扩展接口（{@link IDataGatherSourceBill}）查询外部业务系统的溯源单据。
 * 外部单据的查询条件、存储位置、关联关系完全由外部系统自行定义；
 * 本 Handler 仅负责透传 memInfoMap，并将 ExtSourceBill 的结果转为 SourceDocItem 列表。
 */
public class ExtBillDocHandler implements ISourceDocHandler {
    /**
     * Used only to record exceptions from extension services.
     */
    private static final Log log = LogFactory.getLog(ExtBillDocHandler.class);

    @Override
    public List<SourceDocItem> querySourceDocs(DataTraceBaseInfo baseInfo, long datasetId,
                                               Map<String, String> memInfoMap) {
        Long modelId = baseInfo.getModelId();
        List<SourceDocItem>  result = new ArrayList<>(16);
        // The services are loaded again on every call; if none are found, the result is an empty
        // list.
        List<IDataGatherSourceBill> extServices = DataTraceExtHelper.loadServices();
        for (IDataGatherSourceBill service : extServices) {
            // Each service is wrapped separately, so a failure keeps the items already added and
            // moves on to the next service.
            try {
                List<ExtSourceBill> extBills = service.queryExtBills(modelId, datasetId, memInfoMap);
                // A null or empty list from a service adds nothing.
                if (CollectionUtils.isNotEmpty(extBills)) {
                    for (ExtSourceBill extItem : extBills) {
                        result.add(convertToSourceDocItem(extItem));
                    }
                }
            } catch (Exception e) {
                // 保证容错，避免单个扩展抛异常影响主要链路
                log.error("ExtBillDocHandler: failed to query ext bills from SPI implementation", e);
            }
        }
        return result;
    }

    /**
     * ExtSourceBill 转 SourceDocItem
     * <p>
     * 字段映射：
     * getId()             → id
     * getPageNum()        → docTypeNum
     * getPageName()       → docType
     * getBillNo()         → docCode
     * getApplier()        → applicant
     * getDate()           → date
     * getBillStatus()     → status
     */
    private SourceDocItem convertToSourceDocItem(ExtSourceBill extItem) {
        // Unlike the adjustment handler, the date and status are copied verbatim, so their format
        // is whatever the extension supplies.
        SourceDocItem item = new SourceDocItem();
        item.setId(extItem.getId());
        item.setDocTypeNum(extItem.getPageNum());
        item.setDocType(extItem.getPageName());
        item.setDocCode(extItem.getBillNo());
        item.setApplicant(extItem.getApplier());
        item.setDate(extItem.getDate());
        item.setStatus(extItem.getBillStatus());
        return item;
    }
}

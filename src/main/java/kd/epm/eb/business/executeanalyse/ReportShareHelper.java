/*
 * Records report shares and notifies the receivers. sendMessageToReceivers creates a share record
 * for each receiver, then a message that points at it, and returns both ids keyed by receiver.
 * saveReportShare takes that returned map afterwards and fills the shared content into each share
 * record by its id. checkSingleEnjoyed looks through the share records for the current user.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 报表分享：分享记录（eb_reportshare）及通知接收人的消息（eb_sharemessage）
 */
public class ReportShareHelper {

    private ReportShareHelper() {
    }

    /**
     * Each receiver gets a share record of the report and a message about it; the result maps
     * the receiver to the message id and the share id.
     */
    public static Map<Long, Pair<Long, Long>> sendMessageToReceivers(List<Long> receivers, Long reportId, String reportType,
                                                                     Long modelId, long datasetId, boolean newEbForm) {
        // Keys follow the order of the receiver list. A receiver listed twice gets two share
        // records and two messages, but only the last pair stays in the map.
        Map<Long, Pair<Long, Long>> result = new LinkedHashMap<>(receivers.size());
        for (Long receiver : receivers) {
            DynamicObject share = BusinessDataServiceHelper.newDynamicObject("eb_reportshare");
            share.set("user", receiver);
            share.set("sharer", UserUtils.getUserId());
            share.set("reportid", reportId);
            share.set("reporttype", reportType);
            share.set("model", modelId);
            share.set("dataset", datasetId);
            share.set("neweb", newEbForm);
            // The share must be saved before the message is built, because the message stores the
            // share's primary key.
            SaveServiceHelper.save(new DynamicObject[]{share});
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("eb_sharemessage");
            message.set("receiver", receiver);
            message.set("share", share.getPkValue());
            message.set("content", ResManager.loadKDString("有报表分享给你。", "ReportShareHelper_0", "epm-eb-business"));
            SaveServiceHelper.save(new DynamicObject[]{message});
            // Left is the message id and right is the share id; saveReportShare reads only the
            // right one.
            result.put(receiver, Pair.of((Long) message.getPkValue(), (Long) share.getPkValue()));
        }
        return result;
    }

    /**
     * Saves what was shared, the query range and the unit, on each share record.
     */
    public static void saveReportShare(Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId, Long modelId, String shareCache,
                                       String dataJson, int unit) {
        // Only the share ids are used, so receivers and message ids are ignored. A share id that
        // no longer loads is skipped.
        for (Pair<Long, Long> pair : userIdToPairMsgIdShareId.values()) {
            DynamicObject share = BusinessDataServiceHelper.loadSingle(pair.getRight(), "eb_reportshare");
            if (share != null) {
                share.set("sharecache", shareCache);
                share.set("data", dataJson);
                share.set("unit", unit);
                SaveServiceHelper.save(new DynamicObject[]{share});
            }
        }
    }

    /**
     * The report is shared with the current user.
     */
    public static boolean checkSingleEnjoyed(Long reportId) {
        // True when at least one share record of this report names the current user as receiver,
        // whoever shared it.
        return QueryServiceHelper.exists("eb_reportshare",
                new QFilter[]{new QFilter("reportid", "=", reportId), new QFilter("user", "=", UserUtils.getUserId())});
    }
}

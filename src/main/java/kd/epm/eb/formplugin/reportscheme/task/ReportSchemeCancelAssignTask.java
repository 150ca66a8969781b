/*
 * Background task that cancels scheme assignments. Its parameters arrive Base64-serialized, and
 * the selected rows are resolved by index from the serialized record list before the cancellation
 * call. Progress is reported as complete only after the service returns.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;

/**
 * 报表方案列表的取消下达：参数 records 为可取消的下达记录，toDeleteRows 为它们在 assignRecordList（右侧下达记录分录）中的行
 */
public class ReportSchemeCancelAssignTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<Long> records = SerializationUtils.deSerializeFromBase64((String) params.get("records"));
        if (records == null || records.isEmpty()) {
            // Nothing to cancel, so the task ends without reporting progress.
            return;
        }
        List<Integer> toDeleteRows = SerializationUtils.deSerializeFromBase64((String) params.get("toDeleteRows"));
        DynamicObjectCollection assignRecordList = SerializationUtils.deSerializeFromBase64((String) params.get("assignRecordList"));
        List<DynamicObject> rows = new ArrayList<>(toDeleteRows.size());
        for (Integer row : toDeleteRows) {
            // Each index must be valid in assignRecordList, since the rows are picked by position.
            rows.add(assignRecordList.get(row));
        }
        // modelId is read directly as a Long rather than deserialized.
        ReportSchemeAssignService.getInstance().cancelAssign((Long) params.get("modelId"), rows, records);
        feedbackProgress(100);
    }
}

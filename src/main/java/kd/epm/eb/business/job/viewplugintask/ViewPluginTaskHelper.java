/*
 * Reads the result of a finished background task when its progress form closes. The close event's
 * return data carries the TaskInfo as JSON under taskinfo. A failure with a description is shown
 * on the page, and the task's data string is decoded into a map.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

/**
 * 后台任务结束后回到页面：任务失败时提示错误，返回任务反馈的自定义数据
 */
public class ViewPluginTaskHelper {

    private ViewPluginTaskHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> callBack(Object returnData, IFormView view) {
        // Any other return data, or return data without taskinfo, yields an empty map and shows no
        // notification.
        if (!(returnData instanceof Map) || ((Map<String, Object>) returnData).get("taskinfo") == null) {
            return Collections.emptyMap();
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString((String) ((Map<String, Object>) returnData).get("taskinfo"), TaskInfo.class);
        if ("FAILED".equals(taskInfo.getStatus()) && taskInfo.getDesc() != null) {
            view.showErrorNotification(taskInfo.getDesc());
        }
        if (taskInfo.getData() == null || taskInfo.getData().isEmpty()) {
            return Collections.emptyMap();
        }
        return SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
    }

    /**
     * showAsyncForm 的默认回调时处理并返回 true
     */
    public static boolean defaultAsyncCallBack(ClosedCallBackEvent event, IFormView view) {
        // Other action ids return false so the plugin can handle its own callbacks. The decoded
        // data is dropped here.
        if (!IViewPluginAsyncTask.DEFAULT_ASYNC_CLOSE_CALLBACK.equals(event.getActionId())) {
            return false;
        }
        callBack(event.getReturnData(), view);
        return true;
    }
}

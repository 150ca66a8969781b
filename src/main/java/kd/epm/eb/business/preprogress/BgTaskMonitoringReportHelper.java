/*
 * Holds the column keys of the task monitoring report and decides from the model's report-process
 * count whether the report loads asynchronously.
 */
package kd.epm.eb.business.preprogress;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;

/**
 * 任务监控报表：组织页签与任务页签的列（名称、合计、各状态数、完成率；任务页签的列以 1 结尾），及是否异步加载
 */
public class BgTaskMonitoringReportHelper {

    public static final List<String> org_propertyList = Collections.unmodifiableList(Arrays.asList(
            "name", "all", "nostart", "startting", "commited", "incomplete", "audited", "overdue", "readonly", "finishrate"));

    /**
     * Derived from the org list so the two stay aligned: "name" becomes "name1" and "finishrate"
     * becomes "finishrate1".
     */
    public static final List<String> task_propertyList = Collections.unmodifiableList(
            org_propertyList.stream().map(key -> key + "1").collect(Collectors.toList()));

    /** 体系的报表实例多于此数时异步加载 */
    private static final int ASYNC_PROCESS_COUNT = 10000;

    private BgTaskMonitoringReportHelper() {
    }

    public static boolean needAsyncBoolean(Long modelId) {
        try (DataSet ds = DB.queryDataSet("needAsyncBoolean", BgFormConstant.DBROUTE,
                "select count(fid) fcount from t_eb_reportprocess where fmodel = ?", new Object[]{modelId})) {
            // Counts the model's t_eb_reportprocess rows. Exactly 10000 still loads synchronously,
            // 10001 goes async, and an empty result set returns false.
            return ds.hasNext() && ds.next().getInteger("fcount") > ASYNC_PROCESS_COUNT;
        }
    }
}

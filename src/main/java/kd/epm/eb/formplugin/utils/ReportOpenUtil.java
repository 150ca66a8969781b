/*
 * Opens report processing views by handing the caller's form view and report data to the
 * business-layer ReportOpenUtils. It also checks, with one database query, whether the current
 * user is a supervisor or executor of a task process for an organization. The four shorter
 * openReoprt overloads fill their missing arguments with null and chain down to the five-argument
 * form. That form adds one further null argument before delegating. The role check collects
 * supervisor and executor ids and compares them with the user id from the request context.
 */
package kd.epm.eb.formplugin.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.report.relquery.ReportOpenUtils;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表处理工具类
 */
public class ReportOpenUtil {

    private static Log log = LogFactory.getLog(ReportOpenUtil.class);

    /**
     * Opens with no dimension-member map and no open-source parameter; like every overload here it
     * ends in the five-argument form.
     */
    public static String openReoprt(IFormView view, ReportProcessPojo pojo) {
        return openReoprt(view, pojo, null, null);
    }

    public static String openReoprt(IFormView view, ReportProcessPojo pojo,String openSourceParam) {
        return openReoprt(view, pojo, null,openSourceParam);
    }

    public static String openReoprt(IFormView view, ReportProcessPojo pojo, Map<String,String> dimensionAndMemberNumberMap) {
        return openReoprt(view, pojo, dimensionAndMemberNumberMap,null);
    }

    /**
     * 打开报表
     */
    public static String openReoprt(IFormView view, ReportProcessPojo pojo,
                                 Map<String,String> dimensionAndMemberNumberMap,
                                 String openSourceParam) {
        return openReoprt(view, pojo, dimensionAndMemberNumberMap, openSourceParam, null);
    }

    /**
     * Single exit point of all openReoprt overloads: passes every argument through to
     * ReportOpenUtils, adds a final argument fixed to null, and returns that call's string
     * unchanged.
     */
    public static String openReoprt(IFormView view, ReportProcessPojo pojo,
                                 Map<String,String> dimensionAndMemberNumberMap,
                                 String openSourceParam, String floatRows) {
        return ReportOpenUtils.openReoprt(view, pojo, dimensionAndMemberNumberMap, openSourceParam, floatRows, null);
    }

    /**
     * Reads the current user from the thread's request context and converts it to Long, so it can
     * be compared with the Long ids collected from the task process tables.
     */
    private static Long getUserId() {
        RequestContext requestContext = RequestContext.getOrCreate();
        Long userId = IDUtils.toLong(requestContext.getUserId());
        return userId;
    }

    /**
     * 新开工作台，打开报表-任务办理
     *
     * @param view
     * @param pojo
     * @param dimensionAndMemberNumberMap
     * @return
     */
    public static String openReoprtOnWorkBench(IFormView view,
                                                ReportProcessPojo pojo,
                                                Map<String, String> dimensionAndMemberNumberMap) {
        return ReportOpenUtils.openReoprtOnWorkBench(view, pojo, dimensionAndMemberNumberMap);
    }

    /**
     * 判断当前用户是否是任务流程的监督人（role 为 supervisor）或执行人
     */
    public static boolean checkDispatchUserByRole(Long processId,Long entityId, String role) {
        // Both sets are filled by the query handler below and read after it returns, which is why
        // they are declared outside the lambda.
        Set<Long> executeSet = new HashSet<>(16);
        Set<Long> supervisorSet = new HashSet<>(16);
        // The left joins keep a process row even when it has no supervisor or executor rows, and
        // each joined row yields one supervisor id and one executor id. The placeholders bind
        // processId to ftaskid and entityId to forgid.
        StringBuilder stringBuilder = new StringBuilder("select  ts.fsupervisorid,te.fbasedataid from t_eb_taskprocess tp left join t_eb_taskprosupervisor ts on ts.fid = tp.fid  left join \n" +
                "t_eb_taskproces_executors te on tp .fid  = te.fid where tp.ftaskid = ? and tp.forgid = ? ") ;
        // Runs against the epm route, and the handler scans every row before any membership test.
        DB.query(DBRoute.of("epm"), stringBuilder.toString(),
                new Object[]{processId,entityId}, rs-> {
                    while (rs.next()) {
                        supervisorSet.add(rs.getLong("fsupervisorid"));
                        executeSet.add(rs.getLong("fbasedataid"));
                    }
                    if("supervisor".equals(role)) {
                        return supervisorSet.contains(getUserId());
                    }
                    return executeSet.contains(getUserId());
                });
        // Any role other than the exact string supervisor, including null, is tested against the
        // executor set.
        if("supervisor".equals(role)) {
            return supervisorSet.contains(getUserId());
        }
        return executeSet.contains(getUserId());
    }


}

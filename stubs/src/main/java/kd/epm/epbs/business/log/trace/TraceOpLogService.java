// Stand-in for the maker's trace log service: fills each entry's trace message with its operator.
package kd.epm.epbs.business.log.trace;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

public class TraceOpLogService {
    private static final TraceOpLogService INSTANCE = new TraceOpLogService();

    private TraceOpLogService() {
    }

    public static TraceOpLogService getInstance() {
        return INSTANCE;
    }

    /**
     * Adds each entry's operator to userIds and sets its trace message to "operator: target", the
     * operator named from userNames when given, else from bos_user.
     */
    public void fillTracemsg(List<TransactionTraceInfo> infos, List<Long> userIds, Map<Long, String> userNames) {
        for (TransactionTraceInfo info : infos) {
            Long userId = info.getOpLog().getOpUserId();
            if (userId != null && !userIds.contains(userId)) {
                userIds.add(userId);
            }
            String userName = userNames != null ? userNames.get(userId) : null;
            if (userName == null && userId != null) {
                DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", userId).toArray());
                userName = user != null ? user.getString("name") : String.valueOf(userId);
            }
            info.setTraceMsg(userName + ": " + info.getOpLog().getOptarget());
        }
    }
}

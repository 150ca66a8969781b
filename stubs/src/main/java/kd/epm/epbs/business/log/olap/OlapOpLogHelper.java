// Stand-in for the maker's OLAP operation log library: logs are rows of entity epbs_olapoplog
// (model, cube, dimmembers as JSON dimension -> member, optype, optarget, opuser, createtime).
package kd.epm.epbs.business.log.olap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OlapOpLogHelper {

    private OlapOpLogHelper() {
    }

    /**
     * The newest logs of the cube written at or after deadlineTime ("yyyy-MM-dd HH:mm:ss") whose
     * dimension members include every member of memInfoMap, at most top of them.
     */
    public static OlapTraceResult queryTransactionTraceInfo(Long modelId, String cubeNumber, Map<String, String> memInfoMap,
                                                            String deadlineTime, int top, String opType) {
        Date deadline;
        try {
            deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(deadlineTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad deadline time: " + deadlineTime, e);
        }
        QFilter filter = new QFilter("model", "=", modelId).and("cube", "=", cubeNumber)
                .and("createtime", ">=", deadline);
        if (opType != null && !opType.isEmpty()) {
            filter.and("optype", "=", opType);
        }
        List<TransactionTraceInfo> infos = new ArrayList<>(top);
        for (DynamicObject row : QueryServiceHelper.query("epbs_olapoplog",
                "optype,optarget,opuser,createtime,dimmembers", filter.toArray(), "createtime desc")) {
            Map<String, String> dims = JSON.parseObject(row.getString("dimmembers"), new TypeReference<Map<String, String>>() { });
            if (dims == null || !dims.entrySet().containsAll(memInfoMap.entrySet())) {
                continue;
            }
            OlapOpLog log = new OlapOpLog();
            log.setOptype(row.getString("optype"));
            log.setOptarget(row.getString("optarget"));
            log.setOpUserId(row.getLong("opuser"));
            log.setCreateTime(row.getDate("createtime"));
            log.setDimMembers(dims);
            infos.add(new TransactionTraceInfo(log));
            if (infos.size() >= top) {
                break;
            }
        }
        return new OlapTraceResult(infos);
    }
}

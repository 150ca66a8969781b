/*
 * Only a non-null traceInfo is handed to OlapTraceServiceHelper. A null leaves any trace that was
 * set earlier on the thread in place.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;

/**
 * 多维命令的追踪信息：给定时作为当前线程这次写入所属的业务单据，审计时记入操作日志
 */
public class ShrekIdCodeUtils {

    private ShrekIdCodeUtils() {
    }

    public static void setTraceInfo(CommandInfo command, String traceInfo) {
        if (traceInfo != null) {
            OlapTraceServiceHelper.setTraceOpInfo(traceInfo);
        }
    }
}

/*
 * Singleton that records a business metric by writing one info log line with the app number, type,
 * label and cost in milliseconds. Nothing is aggregated or stored.
 */
package kd.epm.eb.common.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标：按应用、类型与标签记录一次业务的耗时
 */
public class EBMetricsService {

    private static final EBMetricsService INSTANCE = new EBMetricsService();

    private static final Log log = LogFactory.getLog(EBMetricsService.class);

    private EBMetricsService() {
    }

    public static EBMetricsService getInstance() {
        return INSTANCE;
    }

    public void bizMetrics(String appNumber, BizMetricsTypeEnum type, BizMetricsLabel label, long cost) {
        log.info("metrics " + appNumber + " " + type + " " + label + " " + cost + "ms");
    }
}

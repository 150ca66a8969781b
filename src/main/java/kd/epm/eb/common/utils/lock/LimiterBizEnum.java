/*
 * Business kinds passed to LimiterLock.acquire together with the limiter key.
 */
package kd.epm.eb.common.utils.lock;

/**
 * 受并发数限制的业务
 */
public enum LimiterBizEnum {
    TEMPLATE_OPEN,
    EXECUTION_ANALYSIS
}

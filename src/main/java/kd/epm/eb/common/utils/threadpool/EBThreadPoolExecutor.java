/*
 * A ThreadPoolExecutor that adds no behavior: pool sizes, keep-alive and queue come straight from
 * the constructor arguments, and the standard executor's default rejection policy applies.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 预算业务的线程池：在后台线程中执行耗时的数据处理（版本复制、滚动初始化）
 */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}

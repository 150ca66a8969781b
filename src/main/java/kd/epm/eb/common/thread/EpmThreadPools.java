/*
 * Provides three process-wide executors created once when the class loads. The general pool grows
 * as needed, and the two export pools are capped at 4 threads each. All threads are daemons, so
 * none of them keeps the JVM alive.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共线程池
 */
public class EpmThreadPools {

    /** 通用后台任务 */
    public static final ExecutorService CommPools = Executors.newCachedThreadPool(daemon("epm-comm"));

    /** 报表导出消息的消费 */
    public static final ExecutorService exportConsumerThreadPool = Executors.newFixedThreadPool(4, daemon("epm-export"));

    /** 报表导出的执行，导出消息的消费者在此等待其结束或超时 */
    public static final ExecutorService exportConsumerExecuteThreadPool = Executors.newFixedThreadPool(4, daemon("epm-export-exec"));

    /**
     * A private constructor blocks instances; only the static pools are used.
     */
    private EpmThreadPools() {
    }

    /**
     * Every thread from one factory gets the same name, such as "epm-export", so threads of one
     * pool can't be told apart by name. setDaemon must run before the thread starts, which is why
     * it is set here.
     */
    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}

/*
 * Holds one process-wide asynchronous Guava event bus, backed by a single worker thread. The class
 * is initialized on the first asyncPost call, which creates the pool and registers the rule
 * listener; events then queue and run one at a time in posting order.
 */
package kd.epm.eb.common.eventbus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventBusListener;

/**
 * 进程内事件总线。事件在后台线程上交给订阅了该事件类型的监听器。
 * 该线程不是守护线程，空闲一秒后结束：程序在投递的事件处理完之后才退出。
 */
public class EventBusUtil {

    /**
     * One thread with an unbounded queue means events never run in parallel and posts are never
     * rejected, however many are queued.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> new Thread(r, "epm-eb-eventbus"));

    private static final EventBus ASYNC_BUS = new AsyncEventBus("epm-eb", EXECUTOR);

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
        // Registering in the static block guarantees the listener is subscribed before the first
        // event can be posted.
        ASYNC_BUS.register(RuleEventBusListener.getInstance());
    }

    private EventBusUtil() {
    }

    public static void asyncPost(Object event) {
        // Returns at once. Exceptions thrown by subscribers go to the bus's exception handler and
        // are not thrown back to the caller.
        ASYNC_BUS.post(event);
    }
}

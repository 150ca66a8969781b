package kd.epm.eb.common.eventbus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventBusListener;

/**
 * 进程内事件总线。事件在后台线程上交给订阅了该事件类型的监听器。
 */
public class EventBusUtil {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "epm-eb-eventbus");
        thread.setDaemon(true);
        return thread;
    });

    private static final EventBus ASYNC_BUS = new AsyncEventBus("epm-eb", EXECUTOR);

    static {
        ASYNC_BUS.register(RuleEventBusListener.getInstance());
    }

    private EventBusUtil() {
    }

    public static void asyncPost(Object event) {
        ASYNC_BUS.post(event);
    }
}

/*
 * Per-thread SaveDataContext store. A value stays on the thread until it is replaced, and get
 * returns null if none was set.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程写多维库的上下文
 */
public class OlapContext {
    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    private OlapContext() {
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }
}

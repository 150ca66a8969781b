// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable e);

    void error(String msg, Object... args);

    void error(Throwable e);
}

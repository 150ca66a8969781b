// Stand-in for the host platform's time service: the clock of this machine.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        return java.sql.Date.valueOf(java.time.LocalDate.now());
    }

    /**
     * The stub uses a fixed pattern and the JVM's default time zone, while the platform formats
     * the time by the current user's settings.
     */
    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}

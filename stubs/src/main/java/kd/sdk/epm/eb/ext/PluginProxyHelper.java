// Stand-in for the maker's SDK extension-point proxy: calls the plug-ins deployed for an extension point.
// No extension is deployed here, so a point has no plug-ins and a call gives no results.
package kd.sdk.epm.eb.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class PluginProxyHelper<T> {

    private PluginProxyHelper() {
    }

    public static <T> PluginProxyHelper<T> init(Class<T> type, String point) {
        return new PluginProxyHelper<>();
    }

    /** The results of the point's plug-ins, one a plug-in. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }

    /** Runs the call on each of the point's plug-ins. */
    public void runReplace(Consumer<T> call) {
    }
}

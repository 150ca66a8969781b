// Stand-in for the host platform's OLAP select: the dimensions to group by, within the filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps dimension names once each, in first-added order.
 */
public class SelectCommandInfo extends CommandInfo {
    private final List<String> dims = new ArrayList<>();

    public void addDims(String... dimensions) {
        for (String d : dimensions) {
            if (!dims.contains(d)) {
                dims.add(d);
            }
        }
    }

    public List<String> getDims() {
        return dims;
    }
}

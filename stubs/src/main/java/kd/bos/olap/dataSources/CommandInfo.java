// Stand-in for the host platform's OLAP command: member filters by dimension number, and measures.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CommandInfo {
    private final Map<String, String[]> filters = new LinkedHashMap<>();
    private final List<String> measures = new ArrayList<>();

    public void addFilter(String dimension, String... members) {
        filters.put(dimension, members);
    }

    public Map<String, String[]> getFilters() {
        return filters;
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public List<String> getMeasures() {
        return measures;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        filters.forEach((d, m) -> sb.append(d).append('=').append(Arrays.toString(m)).append(' '));
        return sb.append('}').toString();
    }
}

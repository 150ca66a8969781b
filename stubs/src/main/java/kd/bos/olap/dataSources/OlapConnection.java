// Stand-in for the host platform's OLAP connection: an in-memory cube whose cells are addressed by
// member numbers (dimension number -> member number) and hold measure values.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapConnection implements AutoCloseable {
    private static final Map<String, List<Cell>> CUBES = new ConcurrentHashMap<>();
    private static final Map<String, java.util.Set<String>> MEASURES = new ConcurrentHashMap<>();

    private final String cubeName;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    /** Empties every cube. */
    public static void resetAll() {
        CUBES.clear();
        MEASURES.clear();
    }

    /** Declares a measure of the cube. */
    public void addMeasure(String measure) {
        MEASURES.computeIfAbsent(cubeName, k -> ConcurrentHashMap.newKeySet()).add(measure);
    }

    /** The measures the cube declares or that one of its cells holds. */
    public java.util.Set<String> getMeasureNames() {
        java.util.Set<String> names = new java.util.LinkedHashSet<>(MEASURES.getOrDefault(cubeName, Collections.emptySet()));
        synchronized (cube()) {
            cube().forEach(c -> names.addAll(c.measures.keySet()));
        }
        return names;
    }

    public String getCubeName() {
        return cubeName;
    }

    private List<Cell> cube() {
        return CUBES.computeIfAbsent(cubeName, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Sets a measure of the cell at these members; a cell is made when there is none. */
    public void save(Map<String, String> members, String measure, Object value) {
        synchronized (cube()) {
            for (Cell c : cube()) {
                if (c.members.equals(members)) {
                    c.measures.put(measure, value);
                    return;
                }
            }
            Cell c = new Cell(new LinkedHashMap<>(members));
            c.measures.put(measure, value);
            cube().add(c);
        }
    }

    /** The cells whose member of each filtered dimension is one of the filter's members. */
    public List<Cell> select(Map<String, String[]> filters) {
        List<Cell> found = new ArrayList<>();
        synchronized (cube()) {
            for (Cell c : cube()) {
                if (c.matches(filters)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    public int delete(Map<String, String[]> filters) {
        synchronized (cube()) {
            int before = cube().size();
            cube().removeIf(c -> c.matches(filters));
            return before - cube().size();
        }
    }

    /** The dimension that holds a member number in this cube, or null. */
    public String dimensionOf(String member, String preferred) {
        String found = null;
        synchronized (cube()) {
            for (Cell c : cube()) {
                if (preferred != null && member.equals(c.members.get(preferred))) {
                    return preferred;
                }
                for (Map.Entry<String, String> e : c.members.entrySet()) {
                    if (found == null && member.equals(e.getValue())) {
                        found = e.getKey();
                    }
                }
            }
        }
        return found;
    }

    /**
     * The close does nothing in this stub, and the cube's cells stay in the static map afterwards,
     * shared by every connection with the same cube name; the platform's connection releases its
     * link to the OLAP server.
     */
    @Override
    public void close() {
    }

    /** One cell: its members and measure values. */
    public static class Cell {
        private final Map<String, String> members;
        private final Map<String, Object> measures = new LinkedHashMap<>();

        Cell(Map<String, String> members) {
            this.members = members;
        }

        public Map<String, String> getMembers() {
            return Collections.unmodifiableMap(members);
        }

        public String getMember(String dimension) {
            return members.get(dimension);
        }

        public Object getMeasure(String name) {
            return measures.get(name);
        }

        public Map<String, Object> getMeasures() {
            return Collections.unmodifiableMap(measures);
        }

        boolean matches(Map<String, String[]> filters) {
            for (Map.Entry<String, String[]> f : filters.entrySet()) {
                if (!Arrays.asList(f.getValue()).contains(members.get(f.getKey()))) {
                    return false;
                }
            }
            return true;
        }
    }

    static BigDecimal add(Object sum, Object value) {
        BigDecimal a = sum == null ? BigDecimal.ZERO : new BigDecimal(sum.toString());
        return value == null ? a : a.add(new BigDecimal(value.toString()));
    }
}

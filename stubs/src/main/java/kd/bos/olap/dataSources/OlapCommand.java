// Stand-in for the host platform's OLAP command runner, over the in-memory cube of its connection.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OlapCommand {
    private static final Pattern VALUE = Pattern.compile("\\s*value\\('([^']*)'\\)\\s*");

    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    /**
     * Runs each expression "A,B = null", which clears the cells within the filters at A and B, or
     * "A,B = value('C,D')" (a member may name its dimension: "Version@V1"): every cell within the filters whose members are C and D
     * gives its measure to the cell at the same members with A and B in their place.
     */
    public void executeCompute() {
        ComputingCommandInfo computing = (ComputingCommandInfo) command;
        for (FelLambdaExpressionItem item : computing.getExpressionItems()) {
            if ("null".equals(item.getExpression().trim())) {
                Map<String, String[]> scope = new LinkedHashMap<>(computing.getFilters());
                byDimension(item.getExpressLeft(), computing.getMainDimName()).forEach((d, member) -> scope.put(d, new String[]{member}));
                connection.delete(scope);
                continue;
            }
            Matcher m = VALUE.matcher(item.getExpression());
            if (!m.matches()) {
                // Only two expression forms are handled in this stub, "null" and a single
                // value('...') call; any other expression, such as one with arithmetic, throws
                // here, while the platform's engine evaluates fuller expressions.
                throw new OlapServerRuntimeException("unsupported expression: " + item.getExpression());
            }
            Map<String, String> sources = byDimension(m.group(1), computing.getMainDimName());
            Map<String, String> targets = byDimension(item.getExpressLeft(), computing.getMainDimName());
            Map<String, String[]> scope = new LinkedHashMap<>(computing.getFilters());
            sources.forEach((d, member) -> scope.put(d, new String[]{member}));
            List<Object[]> writes = new ArrayList<>();
            for (OlapConnection.Cell cell : connection.select(scope)) {
                Map<String, String> address = new LinkedHashMap<>(cell.getMembers());
                address.putAll(targets);
                for (Map.Entry<String, Object> mea : cell.getMeasures().entrySet()) {
                    if (computing.getMainMeaName() == null || computing.getMainMeaName().equals(mea.getKey())) {
                        writes.add(new Object[]{address, mea.getKey(), mea.getValue()});
                    }
                }
            }
            for (Object[] w : writes) {
                @SuppressWarnings("unchecked")
                Map<String, String> address = (Map<String, String>) w[0];
                connection.save(address, (String) w[1], w[2]);
            }
        }
    }

    /** Rows of the selected dimensions' members and the measures summed over the cells within the filters. */
    public List<Object[]> executeSelect() {
        SelectCommandInfo select = (SelectCommandInfo) command;
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        int dims = select.getDims().size();
        List<String> measures = select.getMeasures();
        for (OlapConnection.Cell cell : connection.select(select.getFilters())) {
            List<String> key = new ArrayList<>();
            for (String d : select.getDims()) {
                key.add(cell.getMember(d));
            }
            Object[] row = groups.computeIfAbsent(key, k -> {
                Object[] r = new Object[dims + measures.size()];
                for (int i = 0; i < dims; i++) {
                    r[i] = k.get(i);
                }
                return r;
            });
            for (int i = 0; i < measures.size(); i++) {
                row[dims + i] = OlapConnection.add(row[dims + i], cell.getMeasure(measures.get(i)));
            }
        }
        return new ArrayList<>(groups.values());
    }

    private Map<String, String> byDimension(String members, String mainDim) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String member : members.split(",")) {
            String number = member.trim();
            if (number.isEmpty()) {
                continue;
            }
            int at = number.indexOf('@');
            if (at > 0) {
                map.put(number.substring(0, at), number.substring(at + 1));
                continue;
            }
            String dim = connection.dimensionOf(number, mainDim);
            map.put(dim == null ? mainDim : dim, number);
        }
        return map;
    }
}

/*
 * Singleton that works on one cube per call, through an OlapConnection opened and closed inside
 * each method. The range maps each dimension to the member numbers to match and is turned into
 * filter arrays. read copies matching cells into in-memory rows before the connection closes, and
 * distinctIncludeDynamic builds on read to collect unique member combinations.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;

/**
 * 预算数据在多维库（每个数据集一个立方体）中的读、删与成员组合去重；范围为维度到成员编码的映射
 */
public class BgmdShrekDao {

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the range's iteration order and copies each member set to an array; an empty range
     * gives an empty filter map.
     */
    private static Map<String, String[]> filters(Map<String, Set<String>> range) {
        Map<String, String[]> filters = new LinkedHashMap<>(range.size());
        range.forEach((dim, members) -> filters.put(dim, members.toArray(new String[0])));
        return filters;
    }

    /** 删除范围内的数据，返回删除的单元格数 */
    public int delete(Model model, String cubeNumber, Map<String, Set<String>> range) {
        try (OlapConnection connection = new OlapConnection(cubeNumber)) {
            return connection.delete(filters(range));
        }
    }

    /** 读范围内的单元格：所列维度的成员与金额；option 的上限不报错时最多读这么多 */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> range, List<String> dims,
                               OlapReadOption option) {
        List<Object[]> rows = new ArrayList<>();
        try (OlapConnection connection = new OlapConnection(cubeNumber)) {
            for (OlapConnection.Cell cell : connection.select(filters(range))) {
                // The cap applies only when an option is given, its over-limit error is off and
                // its limit is positive. The check runs before a row is added, so a limit of 2
                // stops at the third cell with 2 rows.
                if (option != null && !option.isDataOverLimitThrowErr() && option.getFetchOlapDataLimit() > 0
                        && rows.size() >= option.getFetchOlapDataLimit()) {
                    break;
                }
                // Each row holds the requested dimensions' members in dims order, with the money
                // measure in the last slot.
                Object[] row = new Object[dims.size() + 1];
                for (int i = 0; i < dims.size(); i++) {
                    row[i] = cell.getMember(dims.get(i));
                }
                row[dims.size()] = cell.getMeasure(FacTabFieldDefEnum.FIELD_MONEY.getField());
                rows.add(row);
            }
        }
        return new BgmdOlapReader(rows);
    }

    /** 范围内有数据的成员组合（所列维度），不重复 */
    public List<String[]> distinctIncludeDynamic(Model model, String cubeNumber, List<String> dims, Map<String, Set<String>> range) {
        // The LinkedHashSet of lists drops repeated combinations by element equality and keeps
        // first-seen order. Passing a null option means read applies no row cap.
        Set<List<String>> distinct = new LinkedHashSet<>();
        try (BgmdOlapReader reader = read(model, cubeNumber, range, dims, null)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                List<String> members = new ArrayList<>(dims.size());
                for (int i = 0; i < dims.size(); i++) {
                    members.add((String) row[i]);
                }
                distinct.add(members);
            }
        }
        List<String[]> result = new ArrayList<>(distinct.size());
        distinct.forEach(members -> result.add(members.toArray(new String[0])));
        return result;
    }
}

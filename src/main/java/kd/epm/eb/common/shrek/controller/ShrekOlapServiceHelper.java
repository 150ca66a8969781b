package kd.epm.eb.common.shrek.controller;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 多维数据库的数据存在判断：每个数据集一个立方体，名称为体系编码与数据集编码
 */
public class ShrekOlapServiceHelper {

    private ShrekOlapServiceHelper() {
    }

    /**
     * Any of the datasets' cubes holds a cell at one of the members.
     */
    public static boolean existCubeData(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        return !getExistDataMember(model, datasets, dimNumber, members).isEmpty();
    }

    /**
     * The members that some cell of the datasets' cubes stands at.
     */
    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        Set<String> exist = new LinkedHashSet<>(16);
        if (members == null || members.isEmpty()) {
            return exist;
        }
        Map<String, String[]> filters = new LinkedHashMap<>(1);
        filters.put(dimNumber, members.toArray(new String[0]));
        for (Dataset dataset : datasets) {
            try (OlapConnection connection = new OlapConnection(model.getNumber() + "_" + dataset.getNumber())) {
                for (OlapConnection.Cell cell : connection.select(filters)) {
                    exist.add(cell.getMember(dimNumber));
                }
            }
        }
        return exist;
    }

    /**
     * The same for detail members, which cells stand at directly.
     */
    public static Set<String> getExistDataMemberByDetail(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        return getExistDataMember(model, datasets, dimNumber, members);
    }
}

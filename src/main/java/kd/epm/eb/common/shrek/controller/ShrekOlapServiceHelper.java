/*
 * Works on one in-memory cube per dataset and does every read, delete and rewrite through a
 * short-lived OlapConnection that try-with-resources closes. Most methods name the cube by joining
 * the model number, "_" and the dataset number, while deleteData takes its name from AlgoCalcUtils
 * by dataset id. The existence checks select cells filtered by one dimension. addCubeDimension and
 * updateDimension select every cell with an empty filter map, which the code treats as no
 * restriction, and then delete or rewrite them. updateCube repeats updateDimension for each
 * dimension of the model. Those deletions happen only when the ShrekConfig flag allows them.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * 多维数据库的数据存在判断与维度同步：每个数据集一个立方体，名称为体系编码与数据集编码
 */
public class ShrekOlapServiceHelper {

    /**
     * Only static methods, so instances are never needed.
     */
    private ShrekOlapServiceHelper() {
    }

    /** 数据集立方体的连接 */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        // For example, model "M1" and dataset "DS2" give the cube "M1_DS2". The caller owns the
        // returned connection and must close it.
        return new OlapConnection(model.getNumber() + "_" + dataset.getNumber());
    }

    /** 查询数据集立方体；内存立方体只存录入的数据，没有动态计算的成员 */
    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset, SelectCommandInfo select, LogStats stats) {
        // The rows are fully read into a list before the connection closes, so the returned reader
        // stays usable after it closes.
        try (OlapConnection connection = getConnection(model, dataset)) {
            List<Object[]> rows = new OlapCommand(connection, select).executeSelect();
            stats.addInfo("select-rows=" + rows.size());
            return new ShrekOlapReader(rows);
        }
    }

    /** 删除数据集立方体中范围内的某度量成员的数据 */
    public static void deleteData(Long modelId, Long datasetId, Map<String, Set<String>> range, String metricNumber) {
        Map<String, String[]> filters = new LinkedHashMap<>(range.size() + 1);
        // Each dimension of the range becomes an "any of these members" condition.
        range.forEach((dim, members) -> filters.put(dim, members.toArray(new String[0])));
        // This is put last, so a Metric entry already in range is replaced by the single
        // metricNumber. An empty range leaves only the metric condition.
        filters.put(SysDimensionEnum.Metric.getNumber(), new String[]{metricNumber});
        try (OlapConnection connection = new OlapConnection(AlgoCalcUtils.getCubeNumber(datasetId))) {
            connection.delete(filters);
        }
    }

    /**
     * Any of the datasets' cubes holds a cell at one of the members.
     */
    public static boolean existCubeData(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        // Null or empty members give false. Every dataset is still queried after a first hit.
        return !getExistDataMember(model, datasets, dimNumber, members).isEmpty();
    }

    /**
     * The members that some cell of the datasets' cubes stands at.
     */
    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        Set<String> exist = new LinkedHashSet<>(16);
        // Returns before any cube is opened, so no query runs for an empty request.
        if (members == null || members.isEmpty()) {
            return exist;
        }
        Map<String, String[]> filters = new LinkedHashMap<>(1);
        // One filter map is built once and reused for every dataset's cube.
        filters.put(dimNumber, members.toArray(new String[0]));
        for (Dataset dataset : datasets) {
            try (OlapConnection connection = new OlapConnection(model.getNumber() + "_" + dataset.getNumber())) {
                for (OlapConnection.Cell cell : connection.select(filters)) {
                    // The set keeps the first-found order across datasets and lists each member
                    // once, even when many cells or several cubes hold it.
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
        // Gives the same result as getExistDataMember, because the filter matches cells at the
        // given members themselves.
        return getExistDataMember(model, datasets, dimNumber, members);
    }

    /**
     * Dimension changes must be carried into the model's cubes when some dataset cube of the model holds data.
     */
    public static boolean needDMLOlap(DynamicObject model) {
        // A null model never needs the cubes changed.
        if (model == null) {
            return false;
        }
        // Queries the dataset numbers of the model and returns at the first cube that has any
        // cell, so the remaining cubes are not opened.
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "number", new QFilter("model", "=", model.getLong("id")).toArray())) {
            try (OlapConnection connection = new OlapConnection(model.getString("number") + "_" + dataset.getString("number"))) {
                if (!connection.select(new LinkedHashMap<>(0)).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds dimensions to the dataset's cube: every cell stands at each new dimension's "None" member.
     */
    public static void addCubeDimension(Model model, Dataset dataset, List<Long> dimIds, IModelCacheHelper modelCache, ShrekConfig config) {
        try (OlapConnection connection = new OlapConnection(model.getNumber() + "_" + dataset.getNumber())) {
            // Every cell is read before the delete below, because once they are deleted the old
            // cells can no longer be read. If a save fails afterwards, the cells deleted here are
            // not put back.
            List<OlapConnection.Cell> cells = connection.select(new LinkedHashMap<>(0));
            connection.delete(new LinkedHashMap<>(0));
            for (OlapConnection.Cell cell : cells) {
                // A copy, so the cell's own member map is never changed.
                Map<String, String> members = new LinkedHashMap<>(cell.getMembers());
                for (Long dimId : dimIds) {
                    Dimension dimension = modelCache.getDimension(dimId);
                    // A cell that already has a member of this dimension keeps it. Only missing
                    // dimensions get the dimension's None member.
                    members.putIfAbsent(dimension.getNumber(), dimension.getNoneNumber());
                }
                // Each measure is written as its own save at the widened member combination.
                cell.getMeasures().forEach((measure, value) -> connection.save(members, measure, value));
            }
        }
    }

    /**
     * Carries a dimension's members into the datasets' cubes: with delOlapMember, the cells of members (of the
     * given ones, or of any when null) that the dimension no longer holds are deleted.
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, Set<String> members, ShrekConfig config) {
        // With the flag off, nothing is read or deleted at all.
        if (!config.isDelOlapMember()) {
            return;
        }
        // The model cache decides whether a member still exists. A dimension missing from the
        // cache counts every matching member as gone.
        Dimension dimension = ModelCacheContext.getOrCreate(model.getId()).getDimension(dimNumber);
        for (Dataset dataset : datasets) {
            try (OlapConnection connection = new OlapConnection(model.getNumber() + "_" + dataset.getNumber())) {
                Set<String> gone = new LinkedHashSet<>(16);
                for (OlapConnection.Cell cell : connection.select(new LinkedHashMap<>(0))) {
                    String member = cell.getMember(dimNumber);
                    // For example, with members {A, B}, cells at A, B and C, and a dimension that
                    // still holds only A, the gone set is {B}. C is skipped because it is outside
                    // the given set.
                    if (member != null && (members == null || members.contains(member))
                            && (dimension == null || dimension.getStructOfMember(member) == null)) {
                        gone.add(member);
                    }
                }
                // The members are collected first and then removed with one delete per cube. No
                // delete runs when nothing is gone.
                if (!gone.isEmpty()) {
                    Map<String, String[]> filters = new LinkedHashMap<>(1);
                    filters.put(dimNumber, gone.toArray(new String[0]));
                    connection.delete(filters);
                }
            }
        }
    }

    /** The dataset's cube exists once it holds cells. */
    public static boolean existCube(Model model, Dataset dataset) {
        // A cube with no cells reads as not existing, even right after it was created.
        try (OlapConnection connection = new OlapConnection(model.getNumber() + "_" + dataset.getNumber())) {
            return !connection.select(new LinkedHashMap<>(0)).isEmpty();
        }
    }

    /** Carries every dimension's members into the dataset's cube (see updateDimension). */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        // A null member set makes every member of each dimension a candidate. Each call checks the
        // config again, so with the flag off this changes nothing.
        for (Dimension dimension : modelCache.getDimensionList()) {
            updateDimension(model, Collections.singletonList(dataset), dimension.getNumber(), null, config);
        }
    }

    /** The in-memory cube is made by its first cell, so a new cube starts empty. */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
    }
}

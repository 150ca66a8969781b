/*
 * Turns one offset entry into flat data rows, reads the current cube values at those coordinates,
 * and writes back the old value plus or minus the entry amount. Callers run the steps in order.
 * convertOlapData comes first and also fills the caller's viewMap. handleOlapData then takes the
 * same rows and viewMap and snapshots the original values, grouped by dataset id. saveOlap comes
 * last and writes from that snapshot. A row is a string map: every key except datasetId and value
 * is a dimension number mapped to a member number. The class keeps no state, and one shared
 * instance is used.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * 抵销分录在多维库中的数据：分录转为数据行（各维度成员编码，另有 datasetId 与 value），读出这些位置的原值，
 * 以原值加上（或删除分录时减去）分录金额写回
 */
public class OffsetEntryService {

    /**
     * Reserved row keys. members() strips them to get the coordinate, so no dimension number may
     * equal either of them.
     */
    public static final String DATASET_ID = "datasetId";
    public static final String VALUE = "value";
    private static final OffsetEntryService INSTANCE = new OffsetEntryService();

    public static OffsetEntryService getInstance() {
        return INSTANCE;
    }

    /** 分录的数据行；viewMap 得到分录业务模型各维度的视图 */
    public List<Map<String, String>> convertOlapData(Long entryId, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // The entry's business model is dereferenced directly on the next line, so it must be set.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(entryId, "eb_offsetentry");
        // viewMap is an out-parameter. It gets the business model's view for each dimension, so
        // handleOlapData can resolve members in the same views. Keys already present are
        // overwritten.
        viewMap.putAll(modelCache.getViewsByBusModel(entry.getDynamicObject("busmodel").getLong("id")));
        List<Map<String, String>> dataList = new ArrayList<>(16);
        for (BgData data : OffsetHelper.getBgDataFromOffsetEntryObjects(Collections.singletonList(entry), modelCache)) {
            // The row keeps the iteration order of the BgData member map, followed by the two
            // reserved keys.
            Map<String, String> row = new LinkedHashMap<>(data.getMemberMap());
            row.put(DATASET_ID, String.valueOf(data.getDatasetId()));
            // toPlainString gives a decimal string without exponent, e.g. 1000 rather than 1E+3,
            // and saveOlap parses it back into a BigDecimal.
            row.put(VALUE, data.getValue().toPlainString());
            dataList.add(row);
        }
        return dataList;
    }

    /**
     * Returns a copy of the row without the reserved keys and leaves the input row untouched. The
     * result serves both as the OLAP filter and as the key that saveOlap matches against the
     * BGCell member maps.
     */
    private static Map<String, String> members(Map<String, String> row) {
        Map<String, String> members = new LinkedHashMap<>(row);
        members.remove(DATASET_ID);
        members.remove(VALUE);
        return members;
    }

    /**
     * 数据行所在位置的原值，按数据集分组。成员不在业务模型视图中的行略过；isAdd 为 false（撤销分录）时，
     * 多维库中没有数据的位置也略过，为 true 时按 0 计。
     */
    public Map<Long, List<BGCell>> handleOlapData(List<Map<String, String>> dataList, IModelCacheHelper modelCache,
                                                  Map<String, Long> viewMap, boolean isAdd) {
        Map<Long, List<BGCell>> original = new LinkedHashMap<>(4);
        for (Map<String, String> row : dataList) {
            Map<String, String> members = members(row);
            // A row is skipped if any member is null or is not found in its dimension's view. A
            // dimension missing from viewMap is looked up with view 0.
            if (members.entrySet().stream().anyMatch(e -> e.getValue() == null
                    || modelCache.getMember(e.getKey(), viewMap.getOrDefault(e.getKey(), 0L), e.getValue()) == null)) {
                continue;
            }
            Long datasetId = Long.valueOf(row.get(DATASET_ID));
            Map<String, String[]> filters = new LinkedHashMap<>(members.size());
            // Each dimension filters on exactly one member, so the select targets a single
            // coordinate.
            members.forEach((dim, member) -> filters.put(dim, new String[]{member}));
            // Each row opens its own connection on its dataset's cube, and try-with-resources
            // closes it.
            try (OlapConnection connection = new OlapConnection(AlgoCalcUtils.getCubeNumber(datasetId))) {
                List<OlapConnection.Cell> cells = connection.select(filters);
                // For a delete (isAdd false), a coordinate with no stored cell gets no BGCell, so
                // saveOlap later skips it and never writes minus the amount into an empty cell.
                // For an add, the same coordinate is recorded with 0.
                if (!cells.isEmpty() || isAdd) {
                    // Only the money measure of the first returned cell is used.
                    Object value = cells.isEmpty() ? BigDecimal.ZERO : cells.get(0).getMeasure(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    // Cells are grouped by dataset id, with datasets in first-seen order.
                    original.computeIfAbsent(datasetId, k -> new ArrayList<>(16)).add(new BGCell(members, value));
                }
            }
        }
        return original;
    }

    /** 原值加上数据行的金额写回；opType 为 deleteOffsetEntry 时减去。没有原值的行不写。 */
    public void saveOlap(List<Map<String, String>> dataList, IModelCacheHelper modelCache, Map<Long, List<BGCell>> originalData,
                         String opType) {
        // Any other opType, including null, adds the amount.
        boolean subtract = "deleteOffsetEntry".equals(opType);
        for (Map<String, String> row : dataList) {
            Long datasetId = Long.valueOf(row.get(DATASET_ID));
            Map<String, String> members = members(row);
            // The original cell is the first one in the row's dataset whose member map equals the
            // row's coordinate.
            BGCell cell = originalData.getOrDefault(datasetId, Collections.emptyList()).stream()
                    .filter(c -> c.getMemberMap().equals(members)).findFirst().orElse(null);
            // Rows that handleOlapData skipped have no cell here and are not written.
            if (cell == null) {
                continue;
            }
            // The stored measure may be of any type, so its string form is parsed; null counts as
            // 0. Example: old 100 and amount 30 give 130 on add and 70 on delete.
            BigDecimal old = cell.getValue() == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(cell.getValue()));
            BigDecimal amount = new BigDecimal(row.get(VALUE));
            // An absolute value is saved, not a delta, so the result depends on the snapshot from
            // handleOlapData still matching the cube.
            try (OlapConnection connection = new OlapConnection(AlgoCalcUtils.getCubeNumber(datasetId))) {
                connection.save(members, FacTabFieldDefEnum.FIELD_MONEY.getField(), subtract ? old.subtract(amount) : old.add(amount));
            }
        }
    }
}

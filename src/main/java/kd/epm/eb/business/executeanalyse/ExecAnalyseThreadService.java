/*
 * Writes member and figure cells into the analysis grid's form model, one group of rows at a time.
 * After each group it counts down a caller-supplied CountDownLatch, so a waiting caller can track
 * progress. The three public methods cover three cases: filling newly inserted rows, rewriting
 * figures in a new unit, and rewriting member text in a new show type. The first two share
 * fillValues, which converts numbers to the unit and the scale. Rows are matched to their figures
 * through a row key, which joins the row's member numbers with "!".
 */
package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 执行分析表格的批量填值：按 5000 行一组处理，每组处理完计数一次
 */
public class ExecAnalyseThreadService {

    /**
     * Single shared instance; the class holds no mutable state, so all callers share it.
     */
    private static final ExecAnalyseThreadService INSTANCE = new ExecAnalyseThreadService();

    /**
     * Rows per group: group 0 covers rows 0–4999, group 1 covers rows 5000–9999, and so on.
     */
    private static final int GROUP_ROWS = 5000;

    private static final String ENTRY_KEY = "entryentity1";

    private ExecAnalyseThreadService() {
    }

    public static ExecAnalyseThreadService getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the new rows: the members of each row key in the row dimension columns (id and shown
     * text, with the level), then the values of the data columns in the unit; negative balances
     * are marked red.
     */
    public void createFillRowValueProcessThread(IFormView view, FillRowValueParameter parameter, CountDownLatch latch,
                                                int groupSize, int baseLevel) {
        IDataModel model = view.getModel();
        IModelCacheHelper modelCache = parameter.getModelCacheHelper();
        // A null list of row dimension keys behaves as empty, so no member columns are filled and
        // the level stays baseLevel.
        List<String> rowDimKeys = parameter.getRowDimKeys() == null ? new ArrayList<>(0) : parameter.getRowDimKeys();
        List<String> rowControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, parameter.getColKeys());
        int[] rows = parameter.getNewEntryRows();
        // Groups run from 0 through groupSize inclusive, so the latch receives groupSize + 1
        // countdowns in all.
        for (int group = 0; group <= groupSize; group++) {
            // The upper bound stops at rows.length. With 12000 rows, group 2 covers indexes
            // 10000–11999, and any later group runs no rows but still counts down.
            for (int i = group * GROUP_ROWS; i < Math.min(rows.length, (group + 1) * GROUP_ROWS); i++) {
                // The insert keys and getNewEntryRows are matched by position: key i describes
                // grid row rows[i].
                String rowKey = parameter.getInsertEntryKeys().get(i);
                // A key such as "a!b" gives one member number per row dimension, in order.
                // String.split drops trailing empty parts.
                String[] members = rowKey.split("!");
                int level = baseLevel;
                // Stops at the shorter of the key's parts and the row control columns, so extra
                // parts on either side are ignored.
                for (int d = 0; d < members.length && d < rowControlKeys.size(); d++) {
                    // The member is looked up by number in dimension d with no view. A member not
                    // found leaves both of its columns untouched.
                    Member member = modelCache.getMember(rowDimKeys.get(d), null, members[d]);
                    if (member != null) {
                        // The control column holds the member id, which is what the refresh
                        // methods read back. The "_text" column holds the shown text.
                        model.setValue(rowControlKeys.get(d), member.getId(), rows[i]);
                        model.setValue(rowControlKeys.get(d) + "_text", showText(member, parameter.getShowType()), rows[i]);
                        // The level is the highest of baseLevel and the members' levels: baseLevel
                        // 1 with member levels 2 and 3 gives 3.
                        level = Math.max(level, member.getLevel());
                    }
                }
                // Stored as text in spec_level_count.
                model.setValue("spec_level_count", String.valueOf(level), rows[i]);
                // The figures are keyed by the same "!" row key. A key with no figures makes
                // fillValues return without change.
                Object[] values = parameter.getAnalyseDataMap().get(rowKey);
                // The red-column map is passed on, so negative figures in this row are recorded in
                // it.
                fillValues(model, rows[i], values, parameter.getColKeyList(), rowControlKeys, parameter.getUnit(),
                        parameter.getMetricScale(), parameter.getRedRolCols());
            }
            // Counts down after every group, including an empty one.
            latch.countDown();
        }
    }

    /**
     * Shows every row's values again in the new unit.
     */
    public void createUpdateRowUnitProcessThread(IFormView view, CountDownLatch latch, UpdateRowUnitParameter parameter,
                                                 int rowCount, int groupSize) {
        IDataModel model = view.getModel();
        // Each row's key is rebuilt from the member ids already stored in its row control columns,
        // because figures are looked up by row key.
        List<String> rowControlKeys = parameter.getRowControlKeys();
        for (int group = 0; group <= groupSize; group++) {
            for (int row = group * GROUP_ROWS; row < Math.min(rowCount, (group + 1) * GROUP_ROWS); row++) {
                StringBuilder rowKey = new StringBuilder();
                for (String controlKey : rowControlKeys) {
                    // getColKeys maps a control key to its dimension number, and the cell's stored
                    // id is read back as a long.
                    Member member = parameter.getModelCacheHelper().getMember(parameter.getColKeys().get(controlKey), null,
                            IDUtils.toLong(model.getValue(controlKey, row)));
                    if (member != null) {
                        // Member numbers are joined with "!" to match the keys of
                        // getAnalyseDataMap. A member not found is left out, so the key is
                        // shorter.
                        rowKey.append(rowKey.length() == 0 ? "" : "!").append(member.getNumber());
                    }
                }
                // Passing null for the red-column map means no negatives are recorded during a
                // unit change.
                fillValues(model, row, parameter.getAnalyseDataMap().get(rowKey.toString()), parameter.getColKeyList(),
                        rowControlKeys, parameter.getUnit(), parameter.getMetricScale(), null);
            }
            latch.countDown();
        }
    }

    /**
     * Shows every row member again in the new way (number, name or both).
     */
    public void createUpdateRowShowTypeProcessThread(IFormView view, IModelCacheHelper modelCache, CountDownLatch latch,
                                                     Map<String, String> rowDimKeyMap, Map<String, List<Long>> dimProperties,
                                                     MemberShowType curShowType, MemberShowType showType, int rowCount,
                                                     int groupSize, int groupRows, long dataSetId) {
        IDataModel model = view.getModel();
        for (int group = 0; group <= groupSize; group++) {
            // Groups here use the caller's groupRows instead of GROUP_ROWS, and run from 0 through
            // groupSize inclusive.
            for (int row = group * groupRows; row < Math.min(rowCount, (group + 1) * groupRows); row++) {
                for (Map.Entry<String, String> entry : rowDimKeyMap.entrySet()) {
                    // rowDimKeyMap maps a dimension number to its control key. The view is looked
                    // up again for every row and dimension.
                    Long viewId = modelCache.getViewByDataSetAndDimNumber(dataSetId, entry.getKey());
                    Member member = modelCache.getMember(entry.getKey(), viewId, IDUtils.toLong(model.getValue(entry.getValue(), row)));
                    if (member != null) {
                        // Only the "_text" column changes; the stored member id stays as it is.
                        model.setValue(entry.getValue() + "_text", showText(member, showType), row);
                    }
                }
            }
            latch.countDown();
        }
    }

    /**
     * NUMBER gives the number alone, and NUMBER_NAME gives "number name", joined by one space. Any
     * other value, including null, gives the name.
     */
    private static String showText(Member member, MemberShowType showType) {
        if (showType == MemberShowType.NUMBER) {
            return member.getNumber();
        }
        if (showType == MemberShowType.NUMBER_NAME) {
            return member.getNumber() + " " + member.getName();
        }
        return member.getName();
    }

    /**
     * The data columns of a row in the unit; the row dimension columns keep their members. The figures are BigDecimal
     * as computed, whole numbers (Integer, Long) as read back from the cached JSON.
     */
    private static void fillValues(IDataModel model, int row, Object[] values, List<String> colKeyList,
                                   List<String> rowControlKeys, int unit, int scale, Map<Integer, List<String>> redCols) {
        // Rows with no figures are left unchanged.
        if (values == null) {
            return;
        }
        UnitEnum unitEnum = UnitEnum.getUnitEnumByUnit(unit);
        // Values and column keys are matched by position, and the shorter of the two bounds the
        // loop.
        for (int c = 0; c < values.length && c < colKeyList.size(); c++) {
            Object value = values[c];
            // Row dimension columns hold members, not figures, so they are never overwritten here.
            if (rowControlKeys.contains(colKeyList.get(c))) {
                continue;
            }
            if (value instanceof Number) {
                // Going through toString accepts BigDecimal, Integer and Long alike. The value is
                // converted to the unit, then rounded HALF_UP to the scale: 2.345 at scale 2 gives
                // 2.35, and -2.345 gives -2.35.
                BigDecimal amount = unitEnum.convert(new BigDecimal(value.toString())).setScale(scale, RoundingMode.HALF_UP);
                // The sign is tested after rounding, so -0.004 at scale 2 becomes 0.00, has signum
                // 0 and is not marked.
                if (redCols != null && amount.signum() < 0) {
                    // Each row gets its own column list, created on the first negative column.
                    redCols.computeIfAbsent(row, k -> new ArrayList<>(4)).add(colKeyList.get(c));
                }
                value = amount;
            }
            // Values that are not numbers, such as text or null, are written as they are.
            model.setValue(colKeyList.get(c), value, row);
        }
    }
}

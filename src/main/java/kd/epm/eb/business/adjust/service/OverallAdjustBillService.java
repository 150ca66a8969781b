/*
 * Reads each bill row's amount from every dataset cube of the business model through an OLAP
 * connection, and gets balances from budget control. Row indexes are the positions in
 * bill.getRowMembers(), which keeps the cube results, the comparison items and the balances in
 * line with each other.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 整体调整单的数据：各行成员组合在业务模型各数据集立方体中的金额（数据类型 Budget，实际时为 Actual，度量 money），
 * 可用余额按行的成员组合从预算控制取
 */
public class OverallAdjustBillService implements IAdjustBillService {

    /**
     * The measure field whose values are summed for each row.
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill bill) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(bill.getModel().getId());
        String dataType = bill.isActual() ? "Actual" : "Budget";
        Map<String, List<Pair<Integer, BigDecimal>>> result = new LinkedHashMap<>(4);
        // Each dataset of the business model gives one cube and one result entry.
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "number",
                new QFilter("businessmodel", "=", bill.getBizModel().getId()).toArray())) {
            // The cube name is the model number, an underscore and the dataset number: model "M1"
            // with dataset "DS" gives "M1_DS".
            String cube = modelCache.getModelobj().getNumber() + "_" + dataset.getString("number");
            List<Pair<Integer, BigDecimal>> rows = new ArrayList<>(bill.getRowMembers().size());
            // try-with-resources closes each cube's connection before the next dataset is opened.
            try (OlapConnection connection = new OlapConnection(cube)) {
                for (int i = 0; i < bill.getRowMembers().size(); i++) {
                    Map<String, String[]> filters = new LinkedHashMap<>(8);
                    // Each member becomes a single-value filter on its dimension.
                    bill.getRowMembers().get(i).forEach((dim, member) -> filters.put(dim, new String[]{member}));
                    // Because put replaces an existing key, DataType is always Budget or Actual,
                    // even if the row already had a DataType member.
                    filters.put(SysDimensionEnum.DataType.getNumber(), new String[]{dataType});
                    // A row that matches no cells gets zero, not null.
                    BigDecimal amount = BigDecimal.ZERO;
                    for (OlapConnection.Cell cell : connection.select(filters)) {
                        Object value = cell.getMeasure(MEASURE);
                        // Non-numeric measure values are skipped; numbers are rebuilt from their
                        // text and added up, so two cells of 10 and 2.5 give 12.5.
                        if (value instanceof Number) {
                            amount = amount.add(new BigDecimal(value.toString()));
                        }
                    }
                    // Every row is listed for every cube, including rows that matched nothing.
                    rows.add(new Pair<>(i, amount));
                }
            }
            result.put(cube, rows);
        }
        return result;
    }

    @Override
    public List<CompareDataPojo> getCompareDataList(AdjustBill bill) {
        // The index matches the row's position, the same index that getRowBudgetData pairs with
        // each amount.
        List<CompareDataPojo> list = new ArrayList<>(bill.getRowMembers().size());
        for (int i = 0; i < bill.getRowMembers().size(); i++) {
            list.add(new CompareDataPojo(i, bill.getRowMembers().get(i)));
        }
        return list;
    }

    @Override
    public Collection<IBudgetBalance> queryBudgetBalance(AdjustBill bill, List<CompareDataPojo> compareDataPojoList) {
        // The member maps are passed in the list's order with the month control setting type; the
        // two true flags are passed as they stand.
        return new BgControlCallerImpl().queryBalance(bill.getModel().getId(),
                compareDataPojoList.stream().map(CompareDataPojo::getMembers).collect(Collectors.toList()),
                List.of(BgControlSettingTypeEnum.MONTH.getNumber()), true, true, bill.getBizModel().getId());
    }
}

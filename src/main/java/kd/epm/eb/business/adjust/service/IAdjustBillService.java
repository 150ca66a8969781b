/*
 * Reads the data an adjustment bill needs: amounts per cube and row, one comparison item per row,
 * and the budget balances for those items.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 调整单的数据服务：各行的预算数（或实际数）、比对数据与可用余额
 */
public interface IAdjustBillService {

    /** 按立方体分组的各行金额：行号与金额 */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill bill);

    /**
     * One item per bill row, carrying the row's index and its member map.
     */
    List<CompareDataPojo> getCompareDataList(AdjustBill bill);

    /**
     * Balances for the given items, normally the ones getCompareDataList returned.
     */
    Collection<IBudgetBalance> queryBudgetBalance(AdjustBill bill, List<CompareDataPojo> compareDataPojoList);
}

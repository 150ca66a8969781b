/*
 * Refreshes the figures on each detail row of an overall adjustment bill on mobile before the bill
 * opens. Bills whose status is PASS or DISCARD are skipped. The bill is converted to an
 * AdjustBill, and the OVERALL adjust-bill service returns per-row budget values, which are written
 * as budgetdata and finaldata. If the inherited isShowBudgetBalance flag is set, budgetbalance is
 * then filled in one of two ways: from control-dimension balances, or as budget minus actual when
 * the model and business model have no control dimension. Each phase catches and logs its own
 * exceptions, so a failure never stops the bill from opening.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * @Description 整体调整 移动端
 */
public class OverallAdjustMobBillPlugin extends AbstractAdjustMobBillPlugin {

    @Override
    public String getPeriodName() {
        return "budgetperiod";
    }

    @Override
    public String getFlexPanelApId() {
        return "flexpanelap_detail";
    }

    @Override
    public void updateDataBeforeOpen(DynamicObject adjustBill) {
        String billStateStr = adjustBill.getString("billstatus");
        // Bills in these two states keep their stored figures untouched.
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStateStr)
                || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStateStr)) {
            return;
        }

        DynamicObjectCollection entityRows = adjustBill.getDynamicObjectCollection("adjdetailentity");

        // Both phases reuse this converted bill and the same service instance, and results are
        // written back into adjustBill's detail rows.
        AdjustBill biddingCurBill = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);

        IAdjustBillService billService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        try {
            Map<String, List<Pair<Integer, BigDecimal>>> queryRowBalance = billService.getRowBudgetData(biddingCurBill);
            for (List<Pair<Integer, BigDecimal>> rowValueList : queryRowBalance.values()) {
                for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                    // The pair key is used as a position in adjdetailentity, so the service's row
                    // numbers must follow the same order as those rows.
                    DynamicObject entityObj = entityRows.get(rowValue.getKey());
                    BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                    BigDecimal budgetData = rowValue.getValue();
                    entityObj.set("budgetdata", budgetData);
                    // For example, a budget of 1000 with an adjustment of -200 gives finaldata
                    // 800.
                    entityObj.set("finaldata", budgetData.add(adjustData));
                }
            }
        } catch (Exception ex) {
            // Only the exception's text is logged. Rows updated before the failure keep their new
            // values, and the balance phase still runs.
            log.error("Overall#queryBudgetData error: " + ex);
        }

        // When balances are hidden, only the budget and final figures are refreshed.
        if (!isShowBudgetBalance) {
            return;
        }

        try {
            Long modelId = biddingCurBill.getModel().getId();
            Long bizModelId = biddingCurBill.getBizModel().getId();

            QFilter modelQF = new QFilter("model", QCP.equals, modelId);
            QFilter bizModelQF = new QFilter("businessmodel", QCP.equals, bizModelId);
            // Whether control-dimension rows exist for this model and business model decides where
            // the balance comes from.
            boolean isExistControlDim = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});

            if (isExistControlDim) {
                // The mapping flag and the custom dimensions are passed to isDimMemberSame to
                // decide which balance belongs to which detail row.
                boolean isNewAdjustMapping = ControlParamsSettingUtil.isNewAdjustMapping(modelId, bizModelId);
                DynamicInfoCollection customDims = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);

                List<CompareDataPojo> compareDataPojoList = billService.getCompareDataList(biddingCurBill);
                Collection<IBudgetBalance> iBudgetBalances = billService.queryBudgetBalance(biddingCurBill, compareDataPojoList);
                for (IBudgetBalance budgetBalance : iBudgetBalances) {

                    for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                        // Every balance is checked against every compare row, so a row matched by
                        // several balances ends with the last match's value.
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims, isNewAdjustMapping)) {
                            BigDecimal balance = budgetBalance.getBalance();
                            // A missing balance is shown as zero rather than left empty.
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }

                            // getRow gives the detail row's position in adjdetailentity, the same
                            // indexing as in the budget phase.
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());

                            entityObj.set("budgetbalance", balance);
                        }
                    }
                }
            } else {
                // The converted bill is flagged actual before the same getRowBudgetData call is
                // made a second time.
                biddingCurBill.setActual(true);
                Map<String, List<Pair<Integer, BigDecimal>>> queryRowActual = billService.getRowBudgetData(biddingCurBill);
                for (List<Pair<Integer, BigDecimal>> rowValueList : queryRowActual.values()) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        DynamicObject entityObj = entityRows.get(rowValue.getKey());
                        BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                        // The budgetdata read here is the value refreshed above if the first phase
                        // succeeded. For example, budget 1000 minus actual 350 gives a
                        // budgetbalance of 650.
                        entityObj.set("budgetbalance", budgetData.subtract(rowValue.getValue()));
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Overall#queryBalanceData error: " + ex);
        }
    }

    @Override
    public void showData(DynamicObject adjustBill) {
        // Adds nothing; display is handled entirely by the parent class.
        super.showData(adjustBill);
    }

}

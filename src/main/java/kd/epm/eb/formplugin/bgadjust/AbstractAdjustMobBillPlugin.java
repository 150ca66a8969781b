/*
 * Base for mobile adjustment-bill views. When new data is created, it reads the showbalance flag
 * and loads the bill by pkId. The subclass then fills derived row values through
 * updateDataBeforeOpen, and showData copies the rows into the form entry. Subclasses supply the
 * period field name and the key of the detail panel that is made visible.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 调整单的移动端界面：打开时读出调整单（界面参数 pkId，实体 eb_adjustbill），先由子类补算各行数据，再显示到界面分录 adjdetailentity；
 * 界面参数 showbalance 为 false 时不显示可用余额
 */
public abstract class AbstractAdjustMobBillPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(AbstractAdjustMobBillPlugin.class);

    protected boolean isShowBudgetBalance = true;

    /** 分录上期间的字段 */
    public abstract String getPeriodName();

    /** 显示明细的面板 */
    public abstract String getFlexPanelApId();

    /** 显示前补算各行数据 */
    public abstract void updateDataBeforeOpen(DynamicObject adjustBill);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object showBalance = getView().getFormShowParameter().getCustomParam("showbalance");
        // Any value other than the text false keeps the balance visible, including a missing
        // parameter, since String.valueOf(null) gives "null".
        isShowBudgetBalance = !"false".equals(String.valueOf(showBalance));
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("pkId"), "eb_adjustbill");
        // When no bill matches pkId, the subclass hook is not called and no rows are shown.
        if (adjustBill == null) {
            return;
        }
        // The subclass must finish filling values on the loaded bill before showData copies them,
        // so this order matters.
        updateDataBeforeOpen(adjustBill);
        showData(adjustBill);
    }

    /** 各行的期间、调整数、预算数、调整后数与可用余额显示到界面分录 */
    public void showData(DynamicObject adjustBill) {
        // Clearing first means a repeated showData call replaces the rows instead of appending to
        // them.
        getModel().deleteEntryData("adjdetailentity");
        for (DynamicObject row : adjustBill.getDynamicObjectCollection("adjdetailentity")) {
            int index = getModel().createNewEntryRow("adjdetailentity");
            // The period key comes from the subclass; the other four keys are read from the bill
            // row and written to the form entry under the same name.
            for (String field : new String[]{getPeriodName(), "adjustdata", "budgetdata", "finaldata", "budgetbalance"}) {
                getModel().setValue(field, row.get(field), index);
            }
        }
        getView().setVisible(isShowBudgetBalance, "budgetbalance");
        getView().setVisible(true, getFlexPanelApId());
    }
}

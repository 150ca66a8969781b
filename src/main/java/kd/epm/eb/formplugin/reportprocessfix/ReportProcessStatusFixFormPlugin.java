/*
 * Lets the user pick approval bills in the "approvebills" field and, on "btn_ok", has
 * ReportProcessStatusFixHelper realign the linked report-process statuses. The F7 picker is
 * limited by the same eligibility filter that the helper applies, and the helper's result chooses
 * between a success notice and a "nothing to fix" tip.
 */
package kd.epm.eb.formplugin.reportprocessfix;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ReportProcessStatusFixFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        this.addF7SelectListener(this, "approvebills");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceKey = (Control)evt.getSource();
        if ("btn_ok".equals(sourceKey.getKey())) {
            doClick();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("approvebills".equals(name)) {
            // The filter is added only for the approvebills field; other F7 fields open
            // unfiltered.
            event.addCustomQFilter(getApproveBillFilter());
        }
    }

    /**
     * Protected so a subclass can change the filter, the action or the id collection.
     */
    protected QFilter getApproveBillFilter() {
        return ReportProcessStatusFixHelper.getFixApproveBillFilter();
    }

    protected void doClick() {
        // False covers both no eligible bill and eligible bills whose processes already have
        // matching statuses.
        boolean fixed = ReportProcessStatusFixHelper.fixReportProcessStatus(getApproveBillIds());
        if (fixed) {
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功。",
                    "ReportProcessStatusFixFormPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前审批单不需要修复报表实例状态。",
                    "ReportProcessStatusFixFormPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    protected Set<Long> getApproveBillIds() {
        DynamicObjectCollection approveBills = (DynamicObjectCollection)this.getModel().getValue("approvebills");
        // Each selected row holds the picked bill id under "fbasedataid_id". The set drops
        // duplicates, and an empty selection gives an empty set.
        Set<Long> approveBillIds = new HashSet(approveBills.size());
        for (DynamicObject approveBill : approveBills) {
            approveBillIds.add(approveBill.getLong("fbasedataid_id"));
        }
        return approveBillIds;
    }
}

/*
 * Drives the eb_reportprocessstatusfix form as user 1. The user picks approval bills through the
 * approvebills F7 and presses btn_ok. The plugin then rewrites the eb_reportprocess rows tied to
 * those bills so that they match the bill. Notifications are read by index, so index 0 is the
 * first message the view raised.
 */
package kd.epm.eb.formplugin.reportprocessfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ReportProcessStatusFixFormPluginTest {
    private FormView view;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("reportprocessfix/bills.json");
        RequestContext.get().setCurrUserId(1L);
        view = (FormView) FormRuntime.open("eb_reportprocessstatusfix");
    }

    @Test
    void alignsTheProcessesOfTheBillsOrgRangeWithTheBillStatus() {
        // Worked result for bills 401 and 402: process 701 gets status "4", submit user 7, submit
        // entity 101 and approvebill 401. Process 702 ends at status "3", and process 703 keeps
        // approvebill 0.
        FormRuntime.f7Select(view, "approvebills", new ListSelectedRowCollection(
                Arrays.asList(new ListSelectedRow(401L), new ListSelectedRow(402L))));
        FormRuntime.click(view, "btn_ok");

        assertEquals("success: 修复成功。", view.getNotifications().get(0));
        DynamicObject fixed = process(701L);
        assertEquals("4", fixed.getString("status"));
        assertEquals(7L, fixed.getLong("submituser"));
        assertEquals(101L, fixed.getLong("submitentity"));
        assertEquals(401L, fixed.getLong("approvebill"));
        assertEquals("3", process(702L).getString("status"));
        assertEquals(0L, process(703L).getLong("approvebill"));
    }

    @Test
    void draftBillsAreNotOfferedAndNeedNoFix() {
        // With no bill chosen, btn_ok answers with the tip that no fix is needed.
        FormRuntime.click(view, "btn_ok");
        assertEquals("tip: 当前审批单不需要修复报表实例状态。", view.getNotifications().get(0));

        FormRuntime.f7(view, "approvebills");
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        // The F7 list leaves out bill statuses A and F and keeps splitbilltype 0. The whole
        // QFilter string is compared, so any change in the order or form of the filters breaks
        // this check.
        assertEquals("[(billstatus != A and (billstatus != F) and (splitbilltype = 0))]",
                f7.getListFilterParameter().getQFilters().toString());

        // Bill 402 on its own also needs no fix, and its tip is the second notification.
        FormRuntime.setValue(view, "approvebills", Arrays.asList(402L));
        FormRuntime.click(view, "btn_ok");

        assertEquals("tip: 当前审批单不需要修复报表实例状态。", view.getNotifications().get(1));
    }

    private static DynamicObject process(long id) {
        // Queries only the four fields the assertions read.
        return QueryServiceHelper.queryOne("eb_reportprocess", "status,submituser,submitentity,approvebill",
                new QFilter("id", "=", id).toArray());
    }
}

/*
 * Opens eb_rejectbilllist over control/rejectbills.json as two users: the proposer, user 2, sees
 * only the bills that user proposed, while user 1 sees all. Clicking a bill number opens
 * eb_bgapplybill with caption 申报驳回单 and ApplyRejectBillPlugin. The form is editable for the open
 * bill and read-only for the completed one.
 */
package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class RejectBillListPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/rejectbills.json");
    }

    private static FormView open(long userId) {
        RequestContext.get().setCurrUserId(userId);
        return (FormView) FormRuntime.open("eb_rejectbilllist");
    }

    private static List<Object> numbers(FormView view) {
        // The first column of each shown row is the bill number.
        return ((BillList) view.getControl("billlistap")).getShownRows().stream().map(row -> row.get(0)).collect(Collectors.toList());
    }

    @Test
    void proposerSeesOwnBillsAndOpensTheRejectBillEditable() {
        FormView view = open(2L);
        assertEquals(List.of("RJ-001"), numbers(view));
        // Row 0 is RJ-001, the only bill user 2 sees.
        FormRuntime.hyperLinkClick(view, "billlistap", "billnumber", 0);
        FormShowParameter bill = view.getShownForms().get(0);
        assertEquals("eb_bgapplybill", bill.getFormId());
        assertEquals("申报驳回单", bill.getCaption());
        assertEquals(List.of("kd.epm.eb.formplugin.applybill.ApplyRejectBillPlugin"), bill.getCustPlugins());
        assertEquals(OperationStatus.EDIT, bill.getStatus());
    }

    @Test
    void managerSeesEveryBillAndACompletedOneOpensReadOnly() {
        FormView view = open(1L);
        assertEquals(List.of("RJ-001", "RJ-002"), numbers(view));
        // Row 1 is RJ-002, the completed bill.
        FormRuntime.hyperLinkClick(view, "billlistap", "billnumber", 1);
        assertEquals(OperationStatus.VIEW, view.getShownForms().get(0).getStatus());
    }
}

/*
 * Tests the ERP data report range form for scheme 90. The member F7 for each dimension offers only
 * ERP-controlled members of the controlled view. OK is refused until a period is chosen. The
 * confirmed range comes back as a config string that ErpDataReportServiceHelper.parseConfig reads.
 * The pick helper fakes an F7 round trip by clicking the field and closing the child with the
 * matching action key.
 */
package kd.epm.eb.formplugin.erp.datareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;

class ErpDataReportRangePluginTest {

    /**
     * Builds a one-member F7 result. The name equals the number, and viewId and range say which
     * view the member comes from and how much of its subtree is chosen.
     */
    private static List<Member> picked(Long id, String number, Long viewId, int range) {
        Member member = new Member(id, number, number);
        member.setViewId(viewId);
        member.setRange(range);
        return Collections.singletonList(member);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_erpdatareportrange");
        parameter.setCustomParam("schemeId", 90L);
        return (FormView) FormRuntime.open(parameter);
    }

    /**
     * The field key is the lowercase dimension number. The close action key is
     * "afterMemberF7Select_" plus the dimension number as given.
     */
    private static void pick(FormView view, String dimNumber, List<Member> members) {
        FormRuntime.click(view, dimNumber.toLowerCase());
        FormRuntime.closeChild(view, "afterMemberF7Select_" + dimNumber, members);
    }

    @Test
    void onlyErpMappedMembersArePickableAndTheRangeIsReturnedParsed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/datareport.json");
        FormView view = open();

        FormRuntime.click(view, "entity");
        // The entity F7 is bound to view 60, and E02 is passed as a disabled number.
        MemberF7Parameter f8 = view.getShownForms().get(0).getCustomParam("f7Param");
        assertEquals(60L, f8.getViewId());
        assertEquals(Collections.singleton("E02"), f8.getDisableNumbers());

        // The field shows the stored name of member 62 rather than the number passed in, followed
        // by the range name in parentheses.
        FormRuntime.closeChild(view, "afterMemberF7Select_Entity", picked(62L, "Entity", 60L, RangeEnum.ALL.getIndex()));
        assertEquals("All orgs(" + RangeEnum.ALL.getName() + ")", view.getModel().getValue("entity"));
        // With only the entity chosen, OK gives the period prompt and the form stays open.
        FormRuntime.click(view, "btnok");
        assertTrue(view.getNotifications().contains("tip: 请选择期间。"), view.getNotifications().toString());
        assertFalse(view.isClosed());

        // Period, version and data type are each picked as a single member (ONLY) with no view.
        pick(view, "BudgetPeriod", picked(1011L, "FY2026", null, RangeEnum.ONLY.getIndex()));
        pick(view, "Version", picked(1021L, "V1", null, RangeEnum.ONLY.getIndex()));
        pick(view, "DataType", picked(1031L, "Budget", null, RangeEnum.ONLY.getIndex()));
        FormRuntime.click(view, "btnok");

        assertTrue(view.isClosed());
        ErpDataReportConfig config = ErpDataReportServiceHelper.parseConfig((String) view.getReturnData());
        // The ALL range on member Entity is expanded into the member followed by E01 and E02; the
        // single-member picks stay as one number.
        assertEquals(List.of("Entity", "E01", "E02"), config.getMembers().get("Entity"));
        assertEquals(List.of("FY2026"), config.getMembers().get("BudgetPeriod"));
        // Main model 20 is taken from the seeded scheme.
        assertEquals(20L, config.getMainModelId());
        assertTrue(config.getDimensions().containsKey("Entity"));
    }

    @Test
    void theMemberPickerOpensWhenNoViewIsControlled() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/datareport.json");
        // Deleting mapping relation 80 removes the controlled view, so the F7 gets an empty view
        // id set instead of a bound view.
        DeleteServiceHelper.delete("eb_erp_mappingrelation", new Object[]{80L});
        FormView view = open();

        FormRuntime.click(view, "entity");
        MemberF7Parameter f8 = view.getShownForms().get(0).getCustomParam("f7Param");
        assertTrue(f8.getViewIds().isEmpty());
    }
}

/*
 * Drives two steps of the ERP receive wizard as forms. openStep builds a notice for batch B1 and
 * target model 70 and wraps it in a ReceiveSchemeContext with tenant t1. It passes that context as
 * JSON in the schemeContext parameter of the form chosen by ReceiveWizardFactory. Each test reads
 * the entry rows the step loaded, edits them through FormRuntime, and checks the plugin's validate
 * and storeData results. storeData both returns the mapping in the context and saves it to
 * eb_receive_data.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.formplugin.erp.wizard.receive.IReceiveWizard;
import kd.epm.eb.formplugin.erp.wizard.receive.ReceiveWizardFactory;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

class ErpReceiveMemberPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/receive.json");
        // Runs each test as user 1.
        RequestContext.get().setCurrUserId(1L);
    }

    /** Opens the form of a receive wizard step on batch B1 of the receiving model 70. */
    static FormView openStep(int index) {
        // Defaults the notice's tenant info to the same tenant the context carries.
        return openStep(index, "t1");
    }

    /** As above, for a notice carrying the given tenant info; the context holds the converted tenant t1. */
    static FormView openStep(int index, String tenantinfo) {
        McSchemeNoticeBean notice = new McSchemeNoticeBean();
        notice.setBatchId("B1");
        notice.setTenantinfo(tenantinfo);
        notice.setTarModelId(70L);
        ReceiveSchemeContext context = new ReceiveSchemeContext();
        context.setMcSchemeNoticeBean(notice);
        context.setTenant("t1");
        // The index picks the wizard, whose form id is the form opened below; in these tests 1 is
        // the view step and 2 the member step.
        IReceiveWizard wizard = ReceiveWizardFactory.createWizard(index);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(wizard.getFormId());
        parameter.setCustomParam("schemeContext", JSON.toJSONString(context));
        // Cast to FormView so the tests can reach the plugins and the notifications.
        return (FormView) FormRuntime.open(parameter);
    }

    @Test
    void receivedMembersAreMappedToMembersOfTheReceivingModelAndStored() {
        FormView view = openStep(2);
        // The step's plugin is the first one registered on the form.
        ErpReceiveMemberPlugin plugin = (ErpReceiveMemberPlugin) view.getPlugins().get(0);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(2, rows.size());
        assertEquals("Sales dept", rows.get(0).getString("receivename"));
        EntryGrid grid = view.getControl("treeentryentity");
        // Row 0 is locked, while row 1 is editable and flagged as needing to be added.
        assertTrue(grid.isRowLocked(0));
        assertFalse(grid.isRowLocked(1));
        assertEquals("需新增", grid.packageData(1, "tips"));

        // Validation fails while row 2's member E09 has no receiving member, and it reports that
        // in a tip.
        assertFalse(plugin.validate(null));
        assertTrue(view.getNotifications().contains("tip: 第2行的成员“E09”未选择接收成员。"), view.getNotifications().toString());

        // An unknown number, E77, is refused with a tip; E02 then fills the row's name from the
        // receiving model and lets validation pass.
        FormRuntime.setValue(view, "receivenumber", "E77", 1);
        assertTrue(view.getNotifications().contains("tip: 接收模型中不存在成员“E77”。"), view.getNotifications().toString());
        FormRuntime.setValue(view, "receivenumber", "E02", 1);
        assertEquals("Plant", rows.get(1).getString("receivename"));
        assertTrue(plugin.validate(null));

        // storeData returns the member mapping 602 → 73 in the context and saves the same 73 on
        // record 82.
        ReceiveSchemeContext stored = plugin.storeData(null);
        assertEquals(73L, stored.getMapping("eb_viewmember", 602L));
        assertEquals(73L, BusinessDataServiceHelper.loadSingle(82L, "eb_receive_data").getLong("mappingrelation"));
    }

    @Test
    void theViewStepOffersEachReceivingViewToOneRowOfADimensionAndRefusesAViewNeedingOne() {
        FormView view = openStep(1);
        ErpReceiveViewPlugin plugin = (ErpReceiveViewPlugin) view.getPlugins().get(0);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("Entity", rows.get(0).getString("receivedimnumber"));
        assertTrue(plugin.validate(null));
        // Setting tips to "3" makes the row require a receiving view, so validation fails until
        // V02 is chosen, which sets receiveid to 75.
        rows.get(0).set("tips", "3");
        assertFalse(plugin.validate(null));
        assertTrue(view.getNotifications().contains("tip: 第1行的视图“SV1”未选择接收视图。"), view.getNotifications().toString());
        FormRuntime.setValue(view, "receivenumber", "V02", 0);
        assertEquals(75L, rows.get(0).getLong("receiveid"));
        assertTrue(plugin.validate(null));
        // The view mapping 701 → 75 is returned and also saved on record 83.
        assertEquals(75L, plugin.storeData(null).getMapping("eb_dimensionview", 701L));
        assertEquals(75L, BusinessDataServiceHelper.loadSingle(83L, "eb_receive_data").getLong("mappingrelation"));
    }

    @Test
    void aNoticeWithoutTenantInfoShowsTheDataReceivedUnderTheContextTenant() {
        // With no tenant info on the notice, both steps load the same row counts as with t1, the
        // context's tenant.
        assertEquals(2, openStep(2, null).getModel().getEntryEntity("treeentryentity").size());
        assertEquals(1, openStep(1, null).getModel().getEntryEntity("entryentity").size());
    }
}

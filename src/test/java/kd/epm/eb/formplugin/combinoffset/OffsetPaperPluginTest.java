/*
 * Tests the offset paper list for model 10 and business model 30, checking both the listed offset
 * entries and the cube data they feed. open passes the two ids as custom params. offsets reads
 * every cell of offset organisation C01offsetentry in cube M01_DS01 into an account-to-amount map.
 * Recalculation rebuilds those amounts from all entries, deletion takes an entry's amounts out,
 * and system-generated entries cannot be modified.
 */
package kd.epm.eb.formplugin.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OffsetPaperPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("combinoffset/offsets.json");
        RequestContext.get().setCurrUserId(1L);
    }

    /** Data trace opens the offset paper of a model and business model. */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_offsetpaper");
        parameter.setCustomParam("KEY_MODEL_ID", 10L);
        parameter.setCustomParam("KEY_BUSMODEL_ID", 30L);
        return (FormView) FormRuntime.open(parameter);
    }

    /** The offset organisation's cells: account to amount. */
    private static Map<String, Double> offsets() {
        // A later cell with the same account overwrites an earlier one, so the map holds one
        // amount per account.
        Map<String, Double> cells = new TreeMap<>();
        for (OlapConnection.Cell cell : new OlapConnection("M01_DS01").select(Map.of("Entity", new String[]{"C01offsetentry"}))) {
            // The measure goes through its string form so any numeric type becomes a Double, e.g.
            // 130 becomes 130.0 to match the expected maps.
            cells.put(cell.getMember("Account"), Double.valueOf(String.valueOf(cell.getMeasure("money"))));
        }
        return cells;
    }

    @Test
    void recalculationRebuildsTheOffsetDataFromTheEntries() {
        FormView view = open();
        BillList list = (BillList) view.getControl("billlistap");
        // OE001 is the first of the two seeded entries shown.
        assertEquals("OE001", list.getShownRows().get(0).get(0));
        assertEquals(2, list.getShownRows().size());

        FormRuntime.itemClick(view, "toolbarap", "recalculate");
        // Recalculation runs only after the confirm dialog answers Yes.
        FormRuntime.confirm(view, "recalculate", MessageBoxResult.Yes);
        assertTrue(view.getNotifications().contains("success: 重计算成功。"), view.getNotifications().toString());
        // The rebuilt totals are A01 130 and A02 -100, and entry 75 now points at offset
        // organisation C01offsetentry.
        assertEquals(Map.of("A01", 130.0, "A02", -100.0), offsets());
        assertEquals("C01offsetentry", BusinessDataServiceHelper.loadSingle(75L, "eb_offsetentry").getString("offsetorg.number"));
    }

    @Test
    void deletingAnEntryTakesItsAmountsOutOfTheOffsetData() {
        // Writes 130 to A01 first, giving the deletion an amount to take from; the key names every
        // dimension of the cell.
        new OlapConnection("M01_DS01").save(Map.of("Entity", "C01offsetentry", "Account", "A01", "Version", "V1",
                "BudgetPeriod", "P1", "Metric", "Money", "Channel", "Online"), "money", 130);
        FormView view = open();
        FormRuntime.selectRows(view, "billlistap", 0);
        FormRuntime.itemClick(view, "toolbarap", "delete");
        FormRuntime.confirm(view, "deleteOffsetEntry", MessageBoxResult.Yes);
        assertTrue(view.getNotifications().contains("success: 删除成功。"), view.getNotifications().toString());
        // Deleting the first entry takes A01 from 130 down to 30 and leaves A02 at 0.0.
        assertEquals(Map.of("A01", 30.0, "A02", 0.0), offsets());
        // Entry 70 is gone from the store, and the list now shows one row.
        assertNull(BusinessDataServiceHelper.loadSingle(70L, "eb_offsetentry"));
        assertEquals(1, ((BillList) view.getControl("billlistap")).getShownRows().size());
    }

    @Test
    void systemGeneratedEntriesCannotBeModified() {
        FormView view = open();
        // Row 1 is the system-generated entry; modify is refused with a tip and no form opens.
        FormRuntime.selectRows(view, "billlistap", 1);
        FormRuntime.itemClick(view, "toolbarap", "modify");
        assertTrue(view.getNotifications().contains("tip: 不允许修改系统生成数据。"), view.getNotifications().toString());
        assertTrue(view.getShownForms().isEmpty());
    }
}

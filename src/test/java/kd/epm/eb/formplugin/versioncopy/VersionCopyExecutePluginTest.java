/*
 * Runs version copy scheme 40 from the eb_executeversioncopy form and checks the cube data it
 * leaves behind. The copy runs on a worker thread. awaitRecord therefore polls the execute record
 * until its status leaves "0", and cells reads one version's data back from the M01_DS01 cube. The
 * tests cover a plain copy into V2, a copy over existing target data that waits for the user's
 * confirmation, and a target range locked so the copy is refused. seed sets current user 1 on
 * every run.
 */
package kd.epm.eb.formplugin.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VersionCopyExecutePluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("versioncopy/model.json");
        // The current user is set after the seed is loaded, on the shared request context.
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_executeversioncopy");
        parameter.setCustomParam("pkid", 40L);
        return (FormView) FormRuntime.open(parameter);
    }

    /** The cells of a version: entity/account/period to amount. */
    private static Map<String, Double> cells(String version) {
        // The TreeMap only sorts the keys for readable failure output, since Map.equals ignores
        // the map type. Each key also ends with the DataType member, for example
        // E01/A01/P1/Budget.
        Map<String, Double> cells = new TreeMap<>();
        // Only Version is filtered, so every cell of that version is returned.
        for (OlapConnection.Cell cell : new OlapConnection("M01_DS01").select(Map.of("Version", new String[]{version}))) {
            cells.put(cell.getMember("Entity") + "/" + cell.getMember("Account") + "/" + cell.getMember("BudgetPeriod")
                    + "/" + cell.getMember("DataType"), ((Number) cell.getMeasure("money")).doubleValue());
        }
        return cells;
    }

    /** The copy runs on a worker thread: the execute record ends it. */
    private static DynamicObject awaitRecord() throws InterruptedException {
        // Polls up to 200 × 50 ms, about 10 s. The query has no filter and returns the first
        // record, so each test expects at most one.
        for (int i = 0; i < 200; i++) {
            DynamicObject record = QueryServiceHelper.queryOne("eb_versioncopyrecord", "status,msg,schemenum", null);
            if (record != null && !"0".equals(record.getString("status"))) {
                return record;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the copy did not end");
    }

    @Test
    void copiesTheSourceVersionIntoTheTargetWithinTheSchemeRange() throws InterruptedException {
        FormView view = open();
        assertEquals("VC01", view.getModel().getValue("schemenum"));
        FormRuntime.click(view, "execute");

        DynamicObject record = awaitRecord();
        // Status "1" is the success the tests expect, and msg is passed as the failure text.
        assertEquals("1", record.getString("status"), record.getString("msg"));
        assertEquals("VC01", record.getString("schemenum"));
        // V2 holds only these two cells, copied from the source within the scheme's range.
        assertEquals(Map.of("E01/A01/P1/Budget", 100.0, "E01/A02/P2/Budget", 50.0), cells("V2"));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(40L, "eb_versioncopyscheme");
        // The scheme's billstatus is polled separately, for up to 100 × 50 ms, because it may be
        // updated after the record.
        for (int i = 0; i < 100 && scheme.getInt("billstatus") != 1; i++) {
            Thread.sleep(50);
            scheme = BusinessDataServiceHelper.loadSingle(40L, "eb_versioncopyscheme");
        }
        assertEquals(1, scheme.getInt("billstatus"));
        assertEquals("Plan to forecast", scheme.getString("schemename"));
        assertEquals("eb_copyprogress", view.getShownForms().get(0).getFormId());
    }

    @Test
    void existingTargetDataIsClearedAfterTheUserConfirms() throws InterruptedException {
        OlapConnection cube = new OlapConnection("M01_DS01");
        // V2 starts with E01/A01/P1 = 5 and E01/A02/P1 = 9. After the copy E01/A02/P1 is gone, so
        // the old data is cleared, not merged.
        cube.save(Map.of("Entity", "E01", "Account", "A01", "Version", "V2", "DataType", "Budget", "BudgetPeriod", "P1",
                "AuditTrail", "T1"), "money", 5);
        cube.save(Map.of("Entity", "E01", "Account", "A02", "Version", "V2", "DataType", "Budget", "BudgetPeriod", "P1",
                "AuditTrail", "T1"), "money", 9);
        FormView view = open();
        FormRuntime.click(view, "execute");
        // Before the confirmation there is no execute record, so the copy has not started.
        assertTrue(QueryServiceHelper.query("eb_versioncopyrecord", "id", null).isEmpty());

        FormRuntime.confirm(view, "copy_comfirm", MessageBoxResult.Yes);
        assertEquals("1", awaitRecord().getString("status"));
        assertEquals(Map.of("E01/A01/P1/Budget", 100.0, "E01/A02/P2/Budget", 50.0), cells("V2"));
    }

    @Test
    void aLockedTargetRangeRefusesTheCopy() {
        // The lock covers version V2 and entity E01 for model 10 and business model 30, which is
        // the copy's target range.
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("eb_bgmddatalock");
        lock.set("model", 10L);
        lock.set("businessmodel", 30L);
        lock.set("lockrange", "{\"Version\": [\"V2\"], \"Entity\": [\"E01\"]}");
        SaveServiceHelper.save(new DynamicObject[]{lock});
        FormView view = open();
        assertThrows(KDBizException.class, () -> FormRuntime.click(view, "execute"));
        assertTrue(cells("V2").isEmpty());
        // An empty filter array, like null above, applies no filter, so any record at all would
        // fail this check.
        assertTrue(QueryServiceHelper.query("eb_versioncopyrecord", "id", new QFilter[0]).isEmpty());
    }
}

/*
 * Tests the dialog that confirms issuing a target scheme record. Before each test the seed is
 * loaded, user 1 is set and four cells are written to cube M01_DS01. Confirm-and-start creates a
 * decompose scheme of status 1 with one task per account found, and sets the record's status to 1.
 * It then returns 1 and closes the dialog. When issuing fails, OK throws a general failure,
 * returns 2 and leaves no scheme.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class TargetSchemeIssuedConfirmPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("decompose/target.json");
        // User 1 is the current user for both tests.
        RequestContext.get().setCurrUserId(1L);
        // E01 holds A1 in P01 (100) and P02 (40) plus A2 in P01 (50), while E02 holds A3 (70); the
        // try block closes the connection once the writes are done.
        try (OlapConnection cube = new OlapConnection("M01_DS01")) {
            cube.save(Map.of("Entity", "E01", "Account", "A1", "Period", "P01"), "money", new BigDecimal("100"));
            cube.save(Map.of("Entity", "E01", "Account", "A1", "Period", "P02"), "money", new BigDecimal("40"));
            cube.save(Map.of("Entity", "E01", "Account", "A2", "Period", "P01"), "money", new BigDecimal("50"));
            cube.save(Map.of("Entity", "E02", "Account", "A3", "Period", "P01"), "money", new BigDecimal("70"));
        }
    }

    @Test
    void confirmAndStartDecomposesTheRecordsCellsByAccount() {
        FormView view = open(300L);
        // The label carries the confirmation prompt, shown before anything is issued.
        assertEquals("目标数据将分发给对应的预算组织，请确认执行。", ((Label) view.getControl("labelap")).getText());

        FormRuntime.click(view, "btnokandstart");

        DynamicObject scheme = QueryServiceHelper.queryOne("eb_decompose_scheme", "id,status,model",
                new QFilter("targetrecord", "=", 300L).toArray());
        assertEquals("1", scheme.getString("status"));
        assertEquals(10L, scheme.getLong("model"));
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_decompose_task", "account,srcdimensionjson",
                new QFilter("scheme", "=", scheme.getLong("id")).toArray(), "account");
        // Tasks are ordered by account, so index 0 is A1. A1's two periods share one task whose
        // source JSON includes P02, and A3 under E02 gets no task.
        assertEquals(2, tasks.size());
        assertEquals("A1", tasks.get(0).getString("account"));
        assertTrue(tasks.get(0).getString("srcdimensionjson").contains("P02"));
        assertEquals("A2", tasks.get(1).getString("account"));
        assertEquals("1", QueryServiceHelper.queryOne("bgm_targetschemerecord", "status",
                new QFilter("id", "=", 300L).toArray()).getString("status"));
        // Return data 1 marks success and the dialog closes itself, while the failure path returns
        // 2.
        assertEquals("1", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void aFailedIssueLeavesNoSchemeAndReportsAGeneralFailure() {
        // For record 999 issuing fails: OK throws a business exception with the general message,
        // returns 2, and no scheme row remains.
        FormView view = open(999L);

        KDBizException error = assertThrows(KDBizException.class, () -> FormRuntime.click(view, "btnok"));

        assertEquals("目标下达失败", error.getMessage());
        assertEquals("2", view.getReturnData());
        assertEquals(0, QueryServiceHelper.query("eb_decompose_scheme", "id", null).size());
    }

    private static FormView open(long recordId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetschemeissuedconfirm");
        // All ids travel as custom params read when the form opens, and recordId picks the target
        // scheme record to issue.
        parameter.setCustomParam("modelId", 10L);
        parameter.setCustomParam("bizModelId", 50L);
        parameter.setCustomParam("srcBizCtrlId", 60L);
        parameter.setCustomParam("tarBizCtrlId", 61L);
        parameter.setCustomParam("recordId", recordId);
        return (FormView) FormRuntime.open(parameter);
    }
}

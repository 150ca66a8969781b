/*
 * Runs the roll-budget scheduled task directly through AbstractTask.run for model 10 and scheme
 * RC01. Tests check the task status, the execute record, the V2 Budget cells in the cube, config
 * 40's init status and the member quotes. The public target and awaitRecord helpers are shared
 * with the form test. The failure cases cover mismatched audit trail lists, an unreadable custom
 * dimension condition and a data lock inside the target range, and each leaves the target empty.
 */
package kd.epm.eb.formplugin.rollingbudget.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.db.DB;

public class RollBudgetTaskTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("rollingbudget/model.json");
        EntityStore.loadSeedResource("rollingbudget/tables.sql");
        RequestContext.get().setCurrUserId(1L);
    }

    /** The cells of the rolling target: account/period to amount, in the target version and data type. */
    public static Map<String, Double> target() {
        // Keys have the same shape as in the form test, so FY2025.M04 becomes M04 after seven
        // characters are dropped, but cells come from an OlapConnection select filtered on V2 and
        // Budget, with the money measure as value.
        Map<String, Double> cells = new TreeMap<>();
        for (OlapConnection.Cell cell : new OlapConnection("M01_DS01").select(Map.of("Version", new String[]{"V2"},
                "DataType", new String[]{"Budget"}))) {
            cells.put(cell.getMember("Account") + "/" + cell.getMember("BudgetPeriod").substring(7),
                    ((Number) cell.getMeasure("money")).doubleValue());
        }
        return cells;
    }

    /** The roll runs on a worker thread: its execute record ends it. */
    public static DynamicObject awaitRecord() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. A missing record or state 0 counts as
        // still running, and any other state ends the wait. The query has no filter, so each test
        // must create at most one execute record.
        for (int i = 0; i < 200; i++) {
            DynamicObject record = QueryServiceHelper.queryOne("eb_rollinitrecord", "executestate,msg,rollconfig", null);
            if (record != null && !"0".equals(record.getString("executestate"))) {
                return record;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the roll did not end");
    }

    @Test
    void rollsTheActualsBeforeTheStartAndTheSourceFromItIntoTheTarget() throws InterruptedException {
        TaskInfo info = AbstractTask.run(RollBudgetTask.class.getName(), "roll",
                Map.of("modelId", 10L, "schemeNumbers", "[\"RC01\"]"));
        // On failure the task desc carries the reason, so it is passed as the assertion message.
        assertEquals("COMPLETED", info.getStatus(), info.getDesc());
        assertTrue(info.getData().contains("success"), info.getData());

        DynamicObject record = awaitRecord();
        assertEquals("1", record.getString("executestate"), record.getString("msg"));
        assertEquals(Map.of("A01/M01", 10.0, "A01/M02", 20.0, "A01/M03", 30.0, "A01/M04", 40.0, "A01/M05", 50.0,
                "A01/M06", 60.0, "A02/M04", 8.0), target());
        String status = null;
        // The config's init status is polled on its own, up to 100 times at 50 ms, rather than
        // read once after the record is found.
        for (int i = 0; i < 100 && !"1".equals(status); i++) {
            Thread.sleep(50);
            status = DB.query(kd.epm.eb.common.constant.BgBaseConstant.epm, "select finitstatus from t_eb_rollconfig where fid = ?",
                    new Object[]{40L}, rs -> rs.next() ? rs.getString(1) : null);
        }
        assertEquals("1", status);
        // Only quotes of resource type 7 are taken, ordered by memberid so the list compares in a
        // fixed order.
        List<Long> quoted = QueryServiceHelper.query("eb_memberquote", "memberid",
                new QFilter[]{new QFilter("resourcetype", "=", "7")}, "memberid").stream()
                .map(q -> q.getLong("memberid")).collect(Collectors.toList());
        assertEquals(List.of(401L, 601L), quoted);
    }

    @Test
    void auditTrailListsOfDifferentSizesStopTheJob() {
        // One source trail is given, and the size check fails the task before anything is written
        // to the cube.
        TaskInfo info = AbstractTask.run(RollBudgetTask.class.getName(), "roll", Map.of("modelId", 10L,
                "schemeNumbers", "[\"RC01\"]", "srcAuditTrailNumbers", "[\"T1\"]"));
        assertEquals("FAILED", info.getStatus());
        assertEquals("源版本和目标版本的线索维度成员数量不匹配。", info.getDesc());
        assertTrue(target().isEmpty());
    }

    @Test
    void unreadableCustomDimConditionsStopTheJob() {
        // A plain string stands where a compressed condition is expected, so parsing fails and the
        // task ends as FAILED with that message.
        TaskInfo info = AbstractTask.run(RollBudgetTask.class.getName(), "roll", Map.of("modelId", 10L,
                "schemeNumbers", "[\"RC01\"]", "customDimConditions", "not compressed"));
        assertEquals("FAILED", info.getStatus());
        assertEquals("自定义维度滚动范围解析失败。", info.getDesc());
        assertTrue(target().isEmpty());
    }

    @Test
    void aLockedActualPeriodOfTheTargetStopsTheRoll() throws InterruptedException {
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("eb_bgmddatalock");
        lock.set("model", 10L);
        lock.set("businessmodel", 30L);
        // The lock covers period FY2025.M02 of business model 30, inside the roll. The task
        // outcome is read from the execute record, which ends in state 2 with the lock message,
        // and nothing is written.
        lock.set("lockrange", "{\"BudgetPeriod\": [\"FY2025.M02\"]}");
        SaveServiceHelper.save(new DynamicObject[]{lock});
        AbstractTask.run(RollBudgetTask.class.getName(), "roll", Map.of("modelId", 10L, "schemeNumbers", "[\"RC01\"]"));
        DynamicObject record = awaitRecord();
        assertEquals("2", record.getString("executestate"));
        assertEquals("方案范围内数据已被锁定，不允许进行滚动初始化。", record.getString("msg"));
        assertTrue(target().isEmpty());
    }
}

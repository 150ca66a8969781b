/*
 * Drives the roll-budget initialisation form. open passes a roll config's values as custom
 * parameters. The first test picks an Account member through the member child form, executes, and
 * reads the result back from the cube through the same OLAP reader the program uses. The run
 * finishes on another thread, so cells are read only after RollBudgetTaskTest.awaitRecord returns.
 * The second test shows that a range row without members stops the run before any execute record
 * is written.
 */
package kd.epm.eb.formplugin.rollingbudget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.formplugin.rollingbudget.job.RollBudgetTaskTest;

class EbRollInitV2PluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("rollingbudget/model.json");
        EntityStore.loadSeedResource("rollingbudget/tables.sql");
        RequestContext.get().setCurrUserId(1L);
    }

    /** The rolled cells in version V2 and the data type, read as the program reads the cube. */
    private static Map<String, Double> target(String dataType) {
        // Grouped by Account and BudgetPeriod. Each key is the account plus the period with its
        // first seven characters cut off, so FY2025.M01 becomes A01/M01. A TreeMap keeps failure
        // messages in a stable order.
        Map<String, Double> cells = new TreeMap<>();
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(ModelCacheContext.getOrCreate(10L).getModelobj(), "M01_DS01",
                Map.of("Version", Set.of("V2"), "DataType", Set.of(dataType)), List.of("Account", "BudgetPeriod"), null)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // row[2] is the measure that follows the two grouped dimensions, so the key and
                // value come from one row.
                cells.put(row[0] + "/" + ((String) row[1]).substring(7), ((Number) row[2]).doubleValue());
            }
        }
        return cells;
    }

    /** The roll config list opens the initialisation with the config's values; the target data type is Forecast. */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rollinit");
        // Map.of takes at most ten pairs, which this call uses up, so rollConfigId is set
        // separately and as a string, unlike the long id.
        Map.of("model", 10L, "startdate", 505L, "datatype", 403L, "version", 301L, "trgdatatype", 403L,
                "rollversion", 302L, "actversion", 303L, "basistype", "1", "id", 40L, "rollConfigNumber", "RC01")
                .forEach(parameter::setCustomParam);
        parameter.setCustomParam("rollConfigId", "40");
        FormView view = (FormView) FormRuntime.open(parameter);
        // Opening also resolves business model 30 of model 10; checking it here makes every test
        // start from a fully loaded form.
        assertEquals(30L, ((DynamicObject) view.getModel().getValue("busmodel")).getLong("id"));
        return view;
    }

    @Test
    void initialisesTheChosenTargetDataTypeWithinTheChosenAccounts() throws InterruptedException {
        FormView view = open();
        // Row 0 of the range entry must be selected before the member button is clicked, so the
        // picked members land in that row.
        FormRuntime.selectRows(view, "entryentity", 0);
        FormRuntime.click(view, "member");
        ListSelectedRow row = new ListSelectedRow(201L);
        // The data map carries the fields the member picker returns; the form shows the name in
        // the member column.
        row.setDataMap(Map.of("memberid", 201L, "number", "A01", "name", "Sales", "scope", "10", "viewid", 0L, "dimNumber", "Account"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        FormRuntime.closeChild(view, "member", rows);
        assertEquals("Sales", view.getModel().getValue("member", 0));

        FormRuntime.itemClick(view, "toolbarap", "barexecute");
        assertTrue(view.getNotifications().contains("success: 滚动预算初始化完成"), view.getNotifications().toString());
        // The success notification alone is not enough: the worker writes cells, so the cube is
        // read only after the execute record leaves state 0.
        DynamicObject record = RollBudgetTaskTest.awaitRecord();
        assertEquals("1", record.getString("executestate"), record.getString("msg"));
        assertEquals(Map.of("A01/M01", 10.0, "A01/M02", 20.0, "A01/M03", 30.0, "A01/M04", 40.0, "A01/M05", 50.0,
                "A01/M06", 60.0), target("Forecast"));
        // Only the target data type Forecast is written; Budget in V2 stays empty.
        assertTrue(target("Budget").isEmpty());
        assertEquals("Account:Sales", QueryServiceHelper.queryOne("eb_rollinitrecord", "rangedesc", null).getString("rangedesc"));
    }

    @Test
    void aRangeRowWithoutMembersStopsTheRun() {
        FormView view = open();
        FormRuntime.itemClick(view, "toolbarap", "barexecute");
        // Without a member in row 0 the run stops at validation, so no execute record is created.
        assertTrue(view.getNotifications().contains("tip: 维度[Account]未选择成员，请选择后再执行。"), view.getNotifications().toString());
        assertTrue(QueryServiceHelper.query("eb_rollinitrecord", "id", null).isEmpty());
    }
}

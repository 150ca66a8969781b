/*
 * Opens the received snapshot list for a batch. For batch 96 the test checks the column keys, the
 * formatting of values by their metric and the description text of an unmapped member. For batch
 * 97 it checks that the form closes.
 */
package kd.epm.eb.formplugin.erp.datareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class ErpRecSnapShotListPluginTest {

    private static FormView open(Long batchId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_erprecsnapshot");
        parameter.setCustomParam("batchId", batchId);
        return (FormView) FormRuntime.open(parameter);
    }

    @Test
    void receivedRowsOfTheBatchShowFormattedByTheirMetricWithDimensionColumns() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/datareport.json");
        // The SQL seed adds the snapshot rows on top of the JSON seed, so it is loaded second.
        EntityStore.loadSeedResource("erp/snapshot.sql");
        FormView view = open(96L);
        BillList list = view.getControl("billlistap");

        List<String> keys = new ArrayList<>();
        for (IListColumn column : list.getColumns()) {
            keys.add(column.getListFieldKey());
        }
        // The value, status and description columns come first, followed by one column per
        // dimension: childentity, then mainentity.
        assertEquals(List.of("value", "status", "description", "childentity", "mainentity"), keys);
        List<List<Object>> rows = list.getShownRows();
        assertEquals(2, rows.size());
        // Values are formatted by their metric: one with thousands separators and two decimals
        // ("1,234.50"), the other as a percentage ("12.50%").
        assertEquals("1,234.50", rows.get(0).get(0));
        assertEquals("E01", rows.get(0).get(4));
        assertEquals("12.50%", rows.get(1).get(0));
        assertEquals("成员销售部未映射", rows.get(1).get(2));

        // Batch 97 has no seeded snapshot rows, and the form closes itself.
        FormView missing = open(97L);
        assertTrue(missing.isClosed());
    }
}

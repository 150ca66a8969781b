/*
 * Opens the rule batch list from the business-rule list toolbar over seeded rules, then deletes or
 * exports the first batch, RB01. Deletion goes through a confirmation form whose answer is fed
 * back with closeChild. The test then checks the notification, that batch 60 and every rule
 * pointing at it are gone, and that the list is empty. The export test reads the last queued
 * download from the temp file cache and checks one sheet per entity.
 */
package kd.epm.eb.formplugin.rulebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

import kd.bos.context.RequestContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class RuleBatchListPluginTest {

    @Test
    void opensFromTheRuleListAndDeletesABatchWithItsRules() {
        // There is no BeforeEach here, so each test resets, seeds and opens the rule list itself.
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/rules.json");
        RequestContext.get().setCurrUserId(1L);
        FormView rules = (FormView) FormRuntime.open("eb_bizrulegrouplist2");
        FormRuntime.itemClick(rules, "toolbarap", "rule_batch");
        FormView batches = (FormView) FormRuntime.child(rules, "eb_rulebatchlist");
        // Shown row 0, column 0 holds the batch number.
        assertEquals("RB01", ((BillList) batches.getControl("billlistap")).getShownRows().get(0).get(0));

        FormRuntime.selectRows(batches, "billlistap", 0);
        FormRuntime.itemClick(batches, "toolbarap", "btn_delete");
        // Delete does not act at once: the first form shown is the alert, and deletion waits for
        // its answer.
        assertEquals("eb_dynamicalert", batches.getShownForms().get(0).getFormId());
        // The answer is keyed by the btn_delete action and passed as the JSON the alert returns,
        // with typeString btnok.
        FormRuntime.closeChild(batches, "btn_delete", "{\"typeString\":\"btnok\"}");

        assertTrue(batches.getNotifications().contains("success: 删除成功"), batches.getNotifications().toString());
        assertFalse(QueryServiceHelper.exists("eb_rulebatch", new QFilter("id", "=", 60L).toArray()));
        // Rules referring to the batch through rulebatch are removed together with it.
        assertFalse(QueryServiceHelper.exists("eb_bizruleset", new QFilter("rulebatch", "=", 60L).toArray()));
        assertEquals(0, ((BillList) batches.getControl("billlistap")).getShownRows().size());
    }

    @Test
    void exportsTheSelectedBatchWithItsRules() throws Exception {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/rules.json");
        RequestContext.get().setCurrUserId(1L);
        FormView rules = (FormView) FormRuntime.open("eb_bizrulegrouplist2");
        FormRuntime.itemClick(rules, "toolbarap", "rule_batch");
        FormView batches = (FormView) FormRuntime.child(rules, "eb_rulebatchlist");
        FormRuntime.selectRows(batches, "billlistap", 0);
        FormRuntime.itemClick(batches, "toolbarap", "btn_export");

        List<Map<String, Object>> actions = batches.getService(IClientViewProxy.class).getActions();
        // The export is the last queued client action, and its param is the temp file cache key of
        // the workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) actions.get(actions.size() - 1).get("param"));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals("RB01", workbook.getSheet("eb_rulebatch").getRow(1).getCell(0).getStringCellValue());
            // Two physical rows means a header plus one rule, R03, so only the selected batch's
            // rule is written.
            assertEquals(2, workbook.getSheet("eb_bizruleset").getPhysicalNumberOfRows());
            assertEquals("RB01", workbook.getSheet("eb_bizruleset").getRow(1).getCell(0).getStringCellValue());
            assertEquals("R03", workbook.getSheet("eb_bizruleset").getRow(1).getCell(1).getStringCellValue());
        }
    }
}

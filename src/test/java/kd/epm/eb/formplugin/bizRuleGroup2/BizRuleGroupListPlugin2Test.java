/*
 * Exercises the business rule group list form end to end in an in-memory form runtime. Each test
 * seeds entity data from JSON resources, opens the form as user 1 and drives it with tree clicks,
 * row selection, toolbar clicks and confirmations. It then checks the shown list rows, stored
 * eb_bizruleset data, notifications and opened child forms. The runtime is reset before each test,
 * so seeded data and views do not carry over.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BizRuleGroupListPlugin2Test {

    private FormView view;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/rules.json");
        RequestContext.get().setCurrUserId(1L);
        view = (FormView) FormRuntime.open("eb_bizrulegrouplist2");
    }

    /**
     * Reads column 0 of every shown list row, which holds the rule numbers the assertions compare.
     */
    private List<Object> shownNumbers() {
        return ((BillList) view.getControl("billlistap")).getShownRows().stream().map(row -> row.get(0)).collect(Collectors.toList());
    }

    /**
     * Reads one rule's status straight from storage; used to check cancel release.
     */
    private String status(long ruleId) {
        return QueryServiceHelper.queryOne("eb_bizruleset", "status", new QFilter("id", "=", ruleId).toArray()).getString("status");
    }

    @Test
    void listsTheRulesOfTheRememberedModelAndDeletesAnUnpublishedOne() {
        assertEquals(List.of("R01", "R02", "R03", "R04"), shownNumbers());
        assertEquals("Sales business model", ((kd.bos.form.control.Label) view.getControl("bizmodellabel")).getText());

        // Catalog node 31 narrows the list to R02 and R03, so row 0 below is R02, whose id 102
        // must be gone after the confirmed delete.
        FormRuntime.treeNodeClick(view, "bizrulecatalogdata", "31");
        assertEquals(List.of("R02", "R03"), shownNumbers());

        FormRuntime.selectRows(view, "billlistap", 0);
        FormRuntime.itemClick(view, "toolbarap", "bar_delete");
        FormRuntime.confirm(view, "deletebizrule_comfirm", MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("eb_bizruleset", new QFilter("id", "=", 102L).toArray()));
        assertEquals(List.of("R03"), shownNumbers());
    }

    @Test
    void aDatasetChosenBeforeASwitchOfModelDoesNotFilterTheNewModelsRules() {
        // Extra seed data is loaded. Dataset 31 is picked first, then business model 22 is chosen
        // through the picker's close, and only R06 may show.
        EntityStore.loadSeedResource("bizRuleGroup2/switch.json");
        FormRuntime.treeNodeClick(view, "bizrulecatalogdata", "31");
        FormRuntime.click(view, "bizmodelselect");
        FormRuntime.closeChild(view, "bizmodelclick", new ListSelectedRowCollection(List.of(new ListSelectedRow(22L))));
        assertEquals(List.of("R06"), shownNumbers());

        // The reverse order: picking dataset 33 and then setting the model field to 11 must leave
        // only R05.
        FormRuntime.treeNodeClick(view, "bizrulecatalogdata", "33");
        FormRuntime.setValue(view, "model", 11L);
        assertEquals(List.of("R05"), shownNumbers());
    }

    @Test
    void aTemplateOfTheDependTabListsTheRulesOfItsDataset() {
        FormRuntime.tabSelect(view, "tabap", "depend");
        // The depend tab has its own catalog tree; node 40 there must list R01 and R04.
        FormRuntime.treeNodeClick(view, "bizrulecatalogdepend", "40");
        assertEquals(List.of("R01", "R04"), shownNumbers());
    }

    @Test
    void theUpgradeButtonsResaveTheRulesAndListThoseThatFail() {
        // Starts over with model and graph seeds plus upgrade data, so the form is reopened after
        // the reset.
        FormRuntime.reset();
        EntityStore.loadSeedResource("rulemanage/model.json");
        EntityStore.loadSeedResource("rulemanage/graph.json");
        EntityStore.loadSeedResource("bizRuleGroup2/upgrade.json");
        RequestContext.get().setCurrUserId(1L);
        view = (FormView) FormRuntime.open("eb_bizrulegrouplist2");

        FormRuntime.itemClick(view, "toolbarap", "bar_updateold");
        // The shown messages double as the assertion's failure text, so a mismatch prints what the
        // form reported.
        assertTrue(view.getMessages().toString().contains("R805: 第5行规则的公式不完整"), view.getMessages().toString());
        // Rule 802 upgraded cleanly: no error message and dataset 31.
        DynamicObject upgraded = QueryServiceHelper.queryOne("eb_bizruleset", "errormsg,dataset", new QFilter("id", "=", 802L).toArray());
        assertEquals(null, upgraded.getString("errormsg"));
        assertEquals(31L, upgraded.getLong("dataset"));

        FormRuntime.itemClick(view, "toolbarap", "bar_updaterule");
        assertTrue(view.getNotifications().contains("success: 升级成功。"), view.getNotifications().toString());
        // The rule upgrade also creates the NoneMemberGroup dimension group.
        assertTrue(QueryServiceHelper.exists("eb_dimensiongroup", new QFilter("number", "=", "NoneMemberGroup").toArray()));
        // 适用范围补上数据集各维度的无成员，主维度（科目）不放进去
        String useScope = QueryServiceHelper.queryOne("eb_bizruleset", "usescope", new QFilter("id", "=", 802L).toArray()).getString("usescope");
        assertTrue(useScope.contains("METNone") && !useScope.contains("Account"), useScope);
    }

    @Test
    void publishedAndBatchRulesAreNotDeleted() {
        FormRuntime.selectRows(view, "billlistap", 0);
        FormRuntime.itemClick(view, "toolbarap", "bar_delete");
        // Row 0, R01, is published and is refused with a tip.
        assertTrue(view.getNotifications().contains("tip: 发布状态的规则“R01”无法直接删除。"), view.getNotifications().toString());

        FormRuntime.selectRows(view, "billlistap", 2);
        FormRuntime.itemClick(view, "toolbarap", "bar_delete");
        // Row 2, R03, comes from a batch rule scheme. The tip points there, and rule 103 must
        // still exist.
        assertTrue(view.getNotifications().contains("tip: R03为批量规则方案生成的规则，请到批量规则方案中处理。"), view.getNotifications().toString());
        assertTrue(QueryServiceHelper.exists("eb_bizruleset", new QFilter("id", "=", 103L).toArray()));
    }

    @Test
    void rulesControlledByTheMainModelAreNotEditedAndOthersOpenInTheEditor() {
        EntityStore.loadSeedResource("bizRuleGroup2/erpcontrol.json");
        // With the ERP control seed, R02 in row 1 is refused for editing, while R01 in row 0 opens
        // eb_rulemanage as the first shown form.
        FormRuntime.selectRows(view, "billlistap", 1);
        FormRuntime.itemClick(view, "toolbarap", "bar_edit");
        assertTrue(view.getNotifications().contains("tip: R02由于主体系管控，不允许编辑。"), view.getNotifications().toString());

        FormRuntime.selectRows(view, "billlistap", 0);
        FormRuntime.itemClick(view, "toolbarap", "bar_edit");
        assertEquals("eb_rulemanage", view.getShownForms().get(0).getFormId());
    }

    @Test
    void cancelReleaseDisablesAndExecuteOpensTheCasesOfTheBusinessModel() {
        FormRuntime.selectRows(view, "billlistap", 0);
        FormRuntime.itemClick(view, "toolbarap", "btn_cancel_release");
        // Cancelling release on R01 stores status 0 and shows a tip.
        assertEquals("0", status(101L));
        assertTrue(view.getNotifications().contains("tip: 取消发布成功"));

        FormRuntime.selectRows(view, "billlistap", 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_release");
        assertEquals("eb_rulerelease", view.getShownForms().get(0).getFormId());

        // The execute-case list is the second shown form, after the release form, and its second
        // QFilter must carry value 20.
        FormRuntime.itemClick(view, "toolbarap", "bar_executecase2");
        ListShowParameter cases = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("eb_ruleexeccase", cases.getBillFormId());
        assertEquals("20", String.valueOf(cases.getListFilterParameter().getQFilters().get(1).getValue()));
    }

    @Test
    void checksRuleScopesForOverlap() {
        FormRuntime.itemClick(view, "toolbarap", "check_scope");
        // The scope check reports R01 and R02 as overlapping in one tip.
        assertTrue(view.getNotifications().contains("tip: 规则范围存在重叠：R01/R02"), view.getNotifications().toString());
    }

    @Test
    void exportsTheSelectedRulesButNotBatchRules() throws Exception {
        FormRuntime.selectRows(view, "billlistap", 2);
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        assertTrue(view.getNotifications().contains("tip: 不能导出批量规则方案的业务规则，此类规则需到规则执行方案中导出。"), view.getNotifications().toString());

        // Rows 0 and 1 are exported. The last client action carries the temp file cache key of the
        // workbook.
        FormRuntime.selectRows(view, "billlistap", 0, 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        List<Map<String, Object>> actions = view.getService(IClientViewProxy.class).getActions();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) actions.get(actions.size() - 1).get("param"));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // Three physical rows for two selected rules, with R01 in row 1, so one row comes
            // before the data.
            assertEquals(3, workbook.getSheet("eb_bizruleset").getPhysicalNumberOfRows());
            assertEquals("R01", workbook.getSheet("eb_bizruleset").getRow(1).getCell(0).getStringCellValue());
        }
    }
}

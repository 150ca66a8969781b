/*
 * Drives the version copy scheme form as a user would. It opens the form as a child of a member
 * form so that notices sent to the parent can be checked. Each test seeds the store, fills name,
 * business model and type, and picks range and difference members through the F7 helpers. It then
 * presses save and reads the stored schemes and member quotes back through the query service. The
 * seeded scheme 40 is left out of every query, so only schemes written by the test are counted.
 */
package kd.epm.eb.formplugin.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class VersionCopySchemePluginTest {

    /**
     * Parent page of the scheme form; open() replaces it on every call, and the save success
     * notice is read from it rather than from the scheme form.
     */
    private FormView parent;

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("versioncopy/model.json");
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * The model custom param is the string "10", while the business model is set as a Long
     * afterwards; the saved scheme's model is later read back as 10.
     */
    private FormView open() {
        parent = (FormView) FormRuntime.open("eb_versioncopyschememember");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_versioncopyscheme");
        parameter.setCustomParam("model", "10");
        parameter.setParentPageId(parent.getPageId());
        FormView view = (FormView) FormRuntime.open(parameter);
        FormRuntime.setValue(view, "businessmodel", 30L);
        FormRuntime.setValue(view, "schemename", "Plan to forecast");
        FormRuntime.setValue(view, "schemetype", "0");
        return view;
    }

    /** The user picks a member in the member F7 that the control opens. */
    private static void pick(FormView view, String key, String dimNumber, long id, String number, String name) {
        FormRuntime.click(view, key);
        ListSelectedRow row = new ListSelectedRow(id);
        // The data map mimics one row of the member selection list: member id, number, name,
        // scope, view id and dimension number.
        row.setDataMap(Map.of("memberid", id, "number", number, "name", name, "scope", "10", "viewid", 0L, "dimNumber", dimNumber));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        // Closing the child under the control key hands the rows back as the result of the F7 that
        // the click opened.
        FormRuntime.closeChild(view, key, rows);
    }

    /**
     * The difference row is selected first, so both picks land on it; src and tar each hold id,
     * number and name in that order.
     */
    private static void pickDiff(FormView view, int row, String dimNumber, Object[] src, Object[] tar) {
        FormRuntime.selectRows(view, "diffentity", row);
        pick(view, "src_member", dimNumber, (Long) src[0], (String) src[1], (String) src[2]);
        pick(view, "tar_member", dimNumber, (Long) tar[0], (String) tar[1], (String) tar[2]);
    }

    /**
     * Filtering out id 40 leaves only schemes the test saved, so an empty list means the save
     * wrote nothing.
     */
    private static List<DynamicObject> newSchemes() {
        return QueryServiceHelper.query("eb_versioncopyscheme", "id,schemenum,dimmemberjson,model",
                new QFilter[]{new QFilter("id", "!=", 40L)});
    }

    @Test
    void savesTheSchemeWithItsConditionsAndMemberQuotes() {
        FormView view = open();
        // Before any pick the range entry already has two rows, DataType then BudgetPeriod, and
        // the selections below address them by index 0 and 1.
        assertEquals("DataType,BudgetPeriod", view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("dim").getString("number")).collect(Collectors.joining(",")));
        FormRuntime.selectRows(view, "entryentity", 0);
        pick(view, "member", "DataType", 501L, "Budget", "Budget");
        pickDiff(view, 0, "Version", new Object[]{401L, "V1", "Plan"}, new Object[]{402L, "V2", "Forecast"});
        pickDiff(view, 1, "AuditTrail", new Object[]{701L, "T1", "Input"}, new Object[]{702L, "T2", "Adjust"});
        // The target column shows the picked member's name, Forecast, not its number V2.
        assertEquals("Forecast", view.getModel().getValue("tar_member", 0));

        FormRuntime.click(view, "savebtn");
        // The notification list is passed as the failure message, so a missing notice prints what
        // was shown instead.
        assertTrue(parent.getNotifications().contains("success: 保存成功。"), parent.getNotifications().toString());
        List<DynamicObject> saved = newSchemes();
        assertEquals(1, saved.size());
        // Only the prefix of the generated scheme number is checked, since the rest is not fixed
        // here.
        assertTrue(saved.get(0).getString("schemenum").startsWith("Version"));
        assertEquals(10L, saved.get(0).getLong("model"));
        // The JSON is matched as raw text, so the key order dimNumber, dimId, type must stay as
        // written.
        assertTrue(saved.get(0).getString("dimmemberjson").contains("\"dimNumber\":\"Version\",\"dimId\":14,\"type\":\"t\""));
        // Quotes of resource type 10 must cover all five picked members. The comparator puts 402
        // first and the rest in ascending order, giving [402, 401, 501, 701, 702] whatever order
        // the query returns.
        assertEquals(List.of(402L, 401L, 501L, 701L, 702L), QueryServiceHelper.query("eb_memberquote", "memberid",
                new QFilter[]{new QFilter("resourcetype", "=", "10")}, "memberid desc").stream()
                .map(q -> q.getLong("memberid")).sorted((a, b) -> a == 402L ? -1 : b == 402L ? 1 : Long.compare(a, b))
                .collect(Collectors.toList()));
    }

    @Test
    void sourceAndTargetMustDiffer() {
        FormView view = open();
        // The same member, 401, on both sides of the Version row must block the save.
        pickDiff(view, 0, "Version", new Object[]{401L, "V1", "Plan"}, new Object[]{401L, "V1", "Plan"});
        pickDiff(view, 1, "AuditTrail", new Object[]{701L, "T1", "Input"}, new Object[]{702L, "T2", "Adjust"});
        FormRuntime.click(view, "savebtn");
        // The warning appears on the scheme form itself, and no scheme row is written.
        assertTrue(view.getNotifications().contains("tip: 差异维度Version的源成员和目标成员不能相同。"), view.getNotifications().toString());
        assertTrue(newSchemes().isEmpty());
    }

    @Test
    void deletingSeveralRangeRowsDropsAllTheirConditions() {
        FormView view = open();
        FormRuntime.selectRows(view, "entryentity", 0);
        pick(view, "member", "DataType", 501L, "Budget", "Budget");
        FormRuntime.selectRows(view, "entryentity", 1);
        pick(view, "member", "BudgetPeriod", 601L, "P1", "January");
        // With both range rows selected, one deleteentry removes both conditions at once; the
        // saved JSON must then name neither dimension.
        FormRuntime.selectRows(view, "entryentity", 0, 1);
        FormRuntime.invokeOperation(view, "deleteentry");
        pickDiff(view, 0, "Version", new Object[]{401L, "V1", "Plan"}, new Object[]{402L, "V2", "Forecast"});
        pickDiff(view, 1, "AuditTrail", new Object[]{701L, "T1", "Input"}, new Object[]{702L, "T2", "Adjust"});
        FormRuntime.click(view, "savebtn");
        String json = newSchemes().get(0).getString("dimmemberjson");
        assertFalse(json.contains("\"DataType\"") || json.contains("\"BudgetPeriod\""), json);
    }

    @Test
    void withoutDifferenceRowsNothingIsSavedOrAnnounced() {
        FormView view = open();
        // Removing both difference rows leaves nothing to copy. Save is refused with a tip on the
        // scheme form, the parent gets no notice and nothing is stored.
        FormRuntime.selectRows(view, "diffentity", 0, 1);
        FormRuntime.invokeOperation(view, "deleteentrydiff");
        FormRuntime.click(view, "savebtn");
        assertTrue(view.getNotifications().contains("tip: 复制维度不能为空。"), view.getNotifications().toString());
        assertTrue(parent.getNotifications().isEmpty(), parent.getNotifications().toString());
        assertTrue(newSchemes().isEmpty());
    }
}

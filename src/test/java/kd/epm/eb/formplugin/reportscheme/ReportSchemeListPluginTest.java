/*
 * Drives the eb_rptschemelist page of app bgm over seeded schemes, groups and assign records.
 * entryentity lists the schemes, entryentity1 lists the assign records, and customtreeap receives
 * the group tree events. Tests act through toolbar and button clicks. They then check the
 * notifications in order, the stored rows through QueryServiceHelper or a raw SQL read, and the
 * entry rows left on the page. open reloads both seeds and reopens the page before each test, so
 * stored changes never carry over.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ReportSchemeListPluginTest {
    private FormView view;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("reportscheme/schemes.json");
        EntityStore.loadSeedResource("reportscheme/assign.sql");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rptschemelist");
        parameter.setAppId("bgm");
        view = (FormView) FormRuntime.open(parameter);
    }

    @Test
    void listsTheGroupsSchemesAndAssignsTheSelectedOne() {
        // On opening, the page shows 3 schemes and 2 assign records, and the first scheme row is
        // named "Second issue".
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity1"));
        assertEquals("Second issue", view.getModel().getValue("name", 0));

        FormRuntime.selectRows(view, "entryentity", 0);
        FormRuntime.itemClick(view, "toolbar", "btn_assign");

        // The last shown form is the assign form. Scheme 201 is passed as a JSON array of string
        // ids, the business model as "40" and the display text as "Annual plan".
        FormShowParameter assign = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("eb_assignscheme_new", assign.getFormId());
        assertEquals("[\"201\"]", assign.getCustomParam("schemeIds"));
        assertEquals("40", assign.getCustomParam("bizModelId"));
        assertEquals("Annual plan", assign.getCustomParam("showText"));
    }

    @Test
    void closedOrUnassignedSchemesCannotBeAssigned() {
        // Scheme row 1 is refused as disabled or closed, and row 2 as having no assigned templates
        // or assign records, each with its own tip in that order.
        FormRuntime.selectRows(view, "entryentity", 1);
        FormRuntime.itemClick(view, "toolbar", "btn_assign");
        FormRuntime.selectRows(view, "entryentity", 2);
        FormRuntime.itemClick(view, "toolbar", "btn_assign");

        assertEquals("tip: 所选方案包含有已禁用或关闭的方案，请重新选择。", view.getNotifications().get(0));
        assertEquals("tip: 所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。", view.getNotifications().get(1));
    }

    @Test
    void assignAsksForASchemeInAGroupWithoutSchemes() {
        // Clicking group 103 in the tree leaves no scheme to select, so assign asks for at least
        // one scheme.
        FormRuntime.customEvent(view, "customtreeap", "nodeClick", "{\"data\":{\"id\":\"103\"}}");
        FormRuntime.itemClick(view, "toolbar", "btn_assign");

        assertEquals("tip: 请至少选择一个方案。", view.getNotifications().get(0));
    }

    @Test
    void oneDefaultAssignmentPerGroup() {
        FormRuntime.selectRows(view, "entryentity1", 0);
        // Making row 0 the default clears the default on the other record: record 401 ends with
        // "0" and record 402 with "1".
        FormRuntime.setValue(view, "defaultassign", true, 0);

        assertEquals(List.of("401:0", "402:1"), defaults());
    }

    @Test
    void cancelAssignRemovesTheRecordAndItsReports() {
        FormRuntime.selectRows(view, "entryentity1", 0);
        // Cancelling row 0 removes assign record 402 and its report process 802. Process 801
        // stays, and one entry row is left.
        FormRuntime.click(view, "btn_cancel");

        assertTrue(view.getNotifications().contains("success: 下达已取消。"), view.getNotifications().toString());
        assertFalse(QueryServiceHelper.exists("eb_schemeassign", 402L));
        assertFalse(QueryServiceHelper.exists("eb_reportprocess", 802L));
        assertTrue(QueryServiceHelper.exists("eb_reportprocess", 801L));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void reAssignAfterEveryRecordIsCancelledAsksForARecord() {
        // Once both records are cancelled, no assign row is left, so reassign asks for a record.
        FormRuntime.selectRows(view, "entryentity1", 0, 1);
        FormRuntime.click(view, "btn_cancel");
        FormRuntime.click(view, "btn_reassign");

        assertEquals(0, view.getModel().getEntryRowCount("entryentity1"));
        assertTrue(view.getNotifications().contains("tip: 请至少选择一个下达记录。"), view.getNotifications().toString());
    }

    @Test
    void reAssignGivesTheSchemesOrganisationsTheirMissingReports() {
        // Reassigning row 1 fills the missing processes for period 501. Read back ordered by
        // entity, they are 701, 702 and 703, and row 0 then shows record 401.
        FormRuntime.selectRows(view, "entryentity1", 1);
        FormRuntime.click(view, "btn_reassign");

        assertTrue(view.getNotifications().contains("success: 重新下达成功。"), view.getNotifications().toString());
        List<Long> entities = new ArrayList<>();
        QueryServiceHelper.query("eb_reportprocess", "entity", new QFilter("period", "=", 501L).toArray(), "entity")
                .forEach(process -> entities.add(process.getLong("entity")));
        assertEquals(List.of(701L, 702L, 703L), entities);
        assertEquals(401L, ((DynamicObject) view.getModel().getValue("assignrecord", 0)).getLong("id"));
    }

    @Test
    void onlySchemesWithoutAssignmentsAreDeleted() {
        FormRuntime.selectRows(view, "entryentity", 0);
        // Scheme row 0 already has assignments, so delete stops with a tip before any
        // confirmation.
        FormRuntime.itemClick(view, "toolbar", "btn_delete");
        assertEquals("tip: 所选方案存在已经下达的方案。", view.getNotifications().get(0));

        FormRuntime.selectRows(view, "entryentity", 2);
        FormRuntime.itemClick(view, "toolbar", "btn_delete");
        // Scheme row 2 is deleted only after confirmDel is answered Yes, which leaves 2 schemes
        // for model 10 and 2 rows on the page.
        FormRuntime.confirm(view, "confirmDel", MessageBoxResult.Yes);

        assertTrue(view.getNotifications().contains("success: 删除成功。"), view.getNotifications().toString());
        assertEquals(2, QueryServiceHelper.query("eb_rptscheme", "id", new QFilter("model", "=", 10L).toArray()).size());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void groupsMoveAmongTheirSiblingsAndADeletedGroupHandsItsSchemesUp() {
        FormRuntime.customEvent(view, "customtreeap", "moveUp", "{\"data\":{\"id\":\"102\"}}");
        // Group 102 is already first among its siblings, so moveUp refuses.
        assertEquals("tip: 该分组已是当前父节点的最顶层，不能上移。", view.getNotifications().get(0));

        FormRuntime.customEvent(view, "customtreeap", "moveDown", "{\"data\":{\"id\":\"102\"}}");
        // moveDown swaps the seq values of 102 and 103, giving 2 and 1.
        assertEquals(2, value("eb_rptscheme_group", 102L, "seq"));
        assertEquals(1, value("eb_rptscheme_group", 103L, "seq"));

        FormRuntime.customEvent(view, "customtreeap", "delGroup", "{\"data\":{\"id\":\"102\"}}");
        // Deleting 102 after confirmDelGroup is answered Yes moves its scheme 201 to group 101.
        FormRuntime.confirm(view, "confirmDelGroup", MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("eb_rptscheme_group", 102L));
        assertEquals(101, value("eb_rptscheme", 201L, "group"));
    }

    @Test
    void groupsChangeOnlyWithThePermission() {
        // User 2 lacks the group permission, so moveDown throws KDBizException and the seq of 102
        // stays 1.
        RequestContext.get().setCurrUserId(2L);

        assertThrows(KDBizException.class,
                () -> FormRuntime.customEvent(view, "customtreeap", "moveDown", "{\"data\":{\"id\":\"102\"}}"));
        assertEquals(1, value("eb_rptscheme_group", 102L, "seq"));
    }

    private static long value(String entity, long id, String field) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray()).getLong(field);
    }

    /**
     * Reads the default flags straight from t_eb_schemeassign, ordered by fid, as "id:flag"
     * strings. try-with-resources closes the DataSet.
     */
    private static List<String> defaults() {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epm"), "select fid, fdefaultassign from t_eb_schemeassign order by fid")) {
            for (Row row : ds) {
                rows.add(row.getLong("fid") + ":" + row.getString("fdefaultassign"));
            }
        }
        return rows;
    }
}

/*
 * Tests the scheme-move form. Each test reopens it from seeded groups for model 10 with schemes
 * 201 and 203 chosen. Tests read the last payload the tree control received, drive the search box
 * and the OK button through FormRuntime, and then check each scheme's stored group and the view's
 * return data and notifications.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ReportSchemeMovePluginTest {
    /**
     * Rebuilt before every test by open, so no test sees another's searches, notifications or
     * closed state.
     */
    private FormView view;

    @BeforeEach
    void open() {
        // The reset comes first so that seed data and forms left by an earlier test do not leak
        // into this one.
        FormRuntime.reset();
        EntityStore.loadSeedResource("reportscheme/groups.json");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rptscheme_move");
        parameter.setCustomParam("modelId", 10L);
        // Scheme ids travel as a JSON array string; 202 is not in it, which is why its group must
        // still be 102 after the move.
        parameter.setCustomParam("schemeIds", "[201,203]");
        view = (FormView) FormRuntime.open(parameter);
    }

    @Test
    void movesTheChosenSchemesToTheGroupFound() {
        // The payload is serialised to JSON so substring checks can confirm the initial rebuild
        // call and its current node without depending on the payload's Java type.
        String tree = JSON.toJSONString(((CustomControl) view.getControl("customtreeap")).getData());
        assertTrue(tree.contains("\"method\":\"rebuild\""), tree);
        assertTrue(tree.contains("\"currentNodeKey\":\"101\""), tree);

        // A matching keyword replaces the tree payload with a findNode call naming group 104, and
        // confirming then moves only the chosen schemes: 201 and 203 end in 104 while 202 keeps
        // 102.
        FormRuntime.search(view, "searchap", "Sales");
        assertEquals(Map.of("method", "findNode", "data", "104"), ((CustomControl) view.getControl("customtreeap")).getData());
        FormRuntime.click(view, "btnok");

        assertEquals(104L, group(201));
        assertEquals(102L, group(202));
        assertEquals(104L, group(203));
        assertEquals("success", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void searchNeedsAKeywordThatMatchesAGroup() {
        // Each search adds one tip, the empty keyword first and the unmatched keyword second, so
        // the notifications are read by position 0 and 1.
        FormRuntime.search(view, "searchap", "");
        FormRuntime.search(view, "searchap", "Warehouses");

        assertEquals("tip: 请输入方案分组名称。", view.getNotifications().get(0));
        assertEquals("tip: 未找到匹配的分组。", view.getNotifications().get(1));
    }

    /**
     * Reads a scheme's group column straight from the store by id, so the check does not depend on
     * anything the form displays.
     */
    private static long group(long schemeId) {
        return QueryServiceHelper.queryOne("eb_rptscheme", "group", new QFilter("id", "=", schemeId).toArray()).getLong("group");
    }
}

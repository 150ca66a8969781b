/*
 * Exercises the member data permission form eb_dimmembdataperm on the Entity dimension of model
 * 10, always editing the rights of user 2. Different current users open it: user 1 manages, and
 * user 3 grants. The open helper sets the current user before opening and then picks the dimension
 * and user, which loads user 2's member rows. rowsOfUser2 reads what save actually stored, so the
 * tests can compare the form against storage.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;

class DimMembDataPermPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("perm/dimmembperm.json");
    }

    /**
     * The current user has to be set before the form opens, because it decides which rows are
     * loaded. User 1 sees two rows; user 3 sees one.
     */
    private static FormView open(long currentUser) {
        RequestContext.get().setCurrUserId(currentUser);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dimmembdataperm");
        parameter.setCustomParam("model", 10L);
        FormView view = (FormView) FormRuntime.open(parameter);
        FormRuntime.setValue(view, "dimension", "Entity");
        FormRuntime.setValue(view, "user", 2L);
        return view;
    }

    private static List<String> rowsOfUser2() {
        // Rows are sorted by member, and each becomes "member:readwritegive". For example,
        // "102:truetruefalse" means member 102 with read and write on and give off.
        return QueryServiceHelper.query("eb_dimmembperm", "member,read,write,give", new QFilter("user", "=", 2L).toArray(), "member")
                .stream().map(r -> r.getLong("member") + ":" + r.getBoolean("read") + r.getBoolean("write") + r.getBoolean("give"))
                .collect(Collectors.toList());
    }

    @Test
    void managerGrantsMembersThatTheReadSideThenGives() {
        FormView view = open(1L);
        assertEquals(2, view.getModel().getEntryRowCount("memberentry"));
        // Deleting rows 0 and 1 clears both seeded rows. The add-member child then returns Entity
        // member 102 as the only row.
        FormRuntime.selectRows(view, "memberentry", 0, 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_delrow");
        FormRuntime.itemClick(view, "toolbarap", "btn_addmember");
        FormRuntime.closeChild(view, "permaddmember", Collections.singletonList(Collections.singletonMap("Entity", 102L)));
        // Write is ticked before read is cleared, and read stays true: ticking write keeps read
        // on.
        FormRuntime.setValue(view, "write_box", true, 0);
        FormRuntime.setValue(view, "read_box", false, 0);
        assertTrue((Boolean) view.getModel().getValue("read_box", 0), "write keeps read ticked");
        FormRuntime.itemClick(view, "toolbarap", "btn_save");

        // Save replaces user 2's stored rows with the one new row. The permission helper then
        // reports E2 as the only member user 2 may write.
        assertEquals(Collections.singletonList("102:truetruefalse"), rowsOfUser2());
        assertEquals(Collections.singleton("E2"), DimMembPermHelper.getPermMembNumbers(2L, "Entity", 10L, 0L, null, DimMembPermType.WRITE, false));
    }

    @Test
    void grantorSeesOnlyWhatHeMayGiveAndKeepsTheRestOnSave() {
        FormView view = open(3L);
        // User 3 sees only one of user 2's two rows; the E2 row is hidden.
        assertEquals(1, view.getModel().getEntryRowCount("memberentry"), "the E2 row is not the grantor's to see");
        // Granting give is refused: a notification mentions "give", and both stored rows stay
        // read-only.
        FormRuntime.setValue(view, "give_box", true, 0);
        FormRuntime.itemClick(view, "toolbarap", "btn_save");
        assertTrue(view.getNotifications().stream().anyMatch(n -> n.contains("give")), view.getNotifications().toString());
        assertEquals(List.of("101:truefalsefalse", "102:truefalsefalse"), rowsOfUser2());

        // After give is cleared and write is ticked, save sets write on member 101. The hidden row
        // for 102 is kept as it was.
        FormRuntime.setValue(view, "give_box", false, 0);
        FormRuntime.setValue(view, "write_box", true, 0);
        FormRuntime.itemClick(view, "toolbarap", "btn_save");
        assertEquals(List.of("101:truetruefalse", "102:truefalsefalse"), rowsOfUser2());
        assertFalse(view.getNotifications().isEmpty());
    }

    @Test
    void aBudgetModelShowsTheRecordsOfTheBusinessModelChosen() {
        // A second reset and a budget-model seed replace the data loaded in setUp. The dimension
        // is set again after bizctrlrange 50 so that the entry reloads for that business model.
        FormRuntime.reset();
        EntityStore.loadSeedResource("perm/dimmembperm-bgmd.json");
        FormView view = open(1L);
        assertEquals(0, view.getModel().getEntryRowCount("memberentry"), "no business model is chosen yet");
        FormRuntime.setValue(view, "bizctrlrange", 50L);
        FormRuntime.setValue(view, "dimension", "Entity");
        assertEquals(2, view.getModel().getEntryRowCount("memberentry"));
    }

    @Test
    void unsavedChangesAreAskedForBeforeTheUserChanges() {
        FormView view = open(1L);
        // The write tick is left unsaved, so changing the user raises the "permcondition_USER"
        // question.
        FormRuntime.setValue(view, "write_box", true, 0);
        FormRuntime.setValue(view, "user", 3L);
        FormRuntime.confirm(view, "permcondition_USER", MessageBoxResult.No);
        // Answering No puts the user back to 2 and keeps the unsaved tick.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("user")).getLong("id"), "the user goes back");
        assertTrue((Boolean) view.getModel().getValue("write_box", 0), "the change is kept");

        FormRuntime.setValue(view, "user", 3L);
        // Answering Yes switches to user 3, and user 2's stored rows are unchanged. The unsaved
        // tick is dropped, not saved.
        FormRuntime.confirm(view, "permcondition_USER", MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("memberentry"), "the other user's record is shown");
        assertEquals(List.of("101:truefalsefalse", "102:truefalsefalse"), rowsOfUser2());
    }
}

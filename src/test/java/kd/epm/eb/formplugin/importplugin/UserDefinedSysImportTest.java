/*
 * Covers eb_userdefinedsysimport. Rows from a source list are saved on confirm both as
 * user-defined members of dimension 13 and as members of view 60 under the focused view node. Rows
 * move right either by selecting them or by moving all, and a row whose number already exists is
 * skipped. Confirm is refused once the model record has been changed after the form opened. load()
 * reads either entity keyed by number for the checks.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UserDefinedSysImportTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("importplugin/userdefined.json");
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_userdefinedsysimport");
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("dimensionId", 13L);
        parameter.setCustomParam("viewId", 60L);
        return (FormView) FormRuntime.open(parameter);
    }

    /**
     * Loads one entity's records of model 10, keyed by number. The field list covers the fields of
     * both members and view members.
     */
    private static Map<String, DynamicObject> load(String entity) {
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id,number,parent,memberid,longnumber,aggoprt,datatype",
                new QFilter("model", "=", 10L).toArray())).collect(Collectors.toMap(m -> m.getString("number"), m -> m));
    }

    @Test
    void selectedRowsBecomeMembersAndViewMembersUnderTheFocusedNode() {
        FormView view = open();
        FormRuntime.setValue(view, "source", "1");
        // Setting source to "1" fills billlistap, and its first row is CN 中国.
        assertEquals(Arrays.asList("CN", "中国"), ((BillList) view.getControl("billlistap")).getShownRows().get(0));
        FormRuntime.treeNodeClick(view, "treeright", "610");
        // Rows 0 to 2 are CN, US and JP. CN already exists, so only US and JP are saved.
        FormRuntime.selectRows(view, "billlistap", 0, 1, 2);
        FormRuntime.click(view, "selectgoright");
        FormRuntime.click(view, "baritemconfirm");

        Map<String, DynamicObject> members = load("epm_userdefinedmembertree");
        Map<String, DynamicObject> viewMembers = load("eb_viewmember");
        assertEquals(4, members.size(), "CN stands already and is skipped");
        // Focusing view node 610 places the member under member 130 and the view member under 610,
        // so a single focus sets both parents. The long number then chains from CC.
        assertEquals(130L, members.get("US").getLong("parent"));
        assertEquals("1", members.get("JP").getString("aggoprt"));
        assertEquals("CC!US", members.get("US").getString("longnumber"));
        // Each view member points back through memberid to the member saved in the same confirm.
        assertEquals(members.get("US").getLong("id"), viewMembers.get("US").getLong("memberid"));
        assertEquals(610L, viewMembers.get("JP").getLong("parent"));
        assertEquals("1", viewMembers.get("JP").getString("aggoprt"));
    }

    @Test
    void allToTheRightMovesEveryRowOfTheListInAnEbModel() {
        // reporttype "1" is stored on model 10 before the form opens, and with it allgoright moves
        // every row of the list.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(10L, "epm_model");
        model.set("reporttype", "1");
        SaveServiceHelper.update(model);
        FormView view = open();
        FormRuntime.setValue(view, "source", "1");
        FormRuntime.treeNodeClick(view, "treeright", "610");
        FormRuntime.click(view, "allgoright");
        FormRuntime.click(view, "baritemconfirm");

        Map<String, DynamicObject> members = load("epm_userdefinedmembertree");
        assertEquals(4, members.size(), "US and JP are added, CN stands already");
        assertEquals(130L, members.get("JP").getLong("parent"));
    }

    @Test
    void confirmIsRefusedWhenTheModelChangedMeanwhile() {
        FormView view = open();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(10L, "epm_model");
        // The model's version is changed after the form opened, which makes confirm throw even
        // though nothing was moved.
        model.set("version", 2);
        SaveServiceHelper.update(model);
        assertThrows(KDBizException.class, () -> FormRuntime.click(view, "baritemconfirm"));
    }
}

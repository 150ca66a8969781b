/*
 * Drives the data trace member-edit dialog through FormRuntime. Each test opens the dialog with
 * three inputs: a JSON map of dimension number to member number, model 10 and dataset 50. It then
 * acts on the dialog's rows and buttons and reads FormRuntime.describe for shown forms, messages
 * and the returned map. One test replaces a row's member through the member F7 and checks that the
 * map comes back in input order. The other shows that a member number the model lacks leaves its
 * row empty and blocks OK.
 */
package kd.epm.eb.formplugin.datatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class DataTraceMemberEditPluginTest {

    @BeforeEach
    void setUp() {
        // Reset comes before the seed load, so each test starts from a cleared runtime holding
        // only model.json.
        FormRuntime.reset();
        EntityStore.loadSeedResource("datatrace/model.json");
    }

    private static IFormView open(Map<String, String> dimMemMap) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_datatrace_member_edit");
        param.setCustomParam("dimMemMap", SerializationUtils.toJsonString(dimMemMap));
        param.setCustomParam("modelId", 10L);
        param.setCustomParam("dataSetId", 50L);
        return FormRuntime.open(param);
    }

    @Test
    void listsTheCellsMembersPicksOneThroughTheMemberF7AndReturnsThemInOrder() {
        Map<String, String> dims = new LinkedHashMap<>();
        // Insertion order matters here: Entity becomes row 0 and Account row 1, and the expected
        // returned text lists them in that same order.
        dims.put("Entity", "E0101");
        dims.put("Account", "A01");
        IFormView view = open(dims);
        // Row 0 shows the dimension's display name 组织 for the key Entity, beside the member number
        // that was passed in.
        assertEquals("组织", view.getModel().getValue("dimname", 0));
        assertEquals("E0101", view.getModel().getValue("membernum", 0));
        FormRuntime.rowClick(view, "entryentity", 0);
        ((BasedataEdit) view.getControl("member")).click(0);
        assertTrue(FormRuntime.describe(view).contains("form shown epm_memberf7"));
        // The member F7's return is the query result for E0102, which replaces E0101 in the
        // selected row 0 while Account keeps A01.
        FormRuntime.closeChild(view, "member", QueryServiceHelper.query("epm_entitymembertree", "id,number",
                new QFilter("number", "=", "E0102").toArray()));
        FormRuntime.click(view, "btnok");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("returned {Entity=E0102, Account=A01}"), shown);
    }

    @Test
    void asksForTheMemberOfADimensionLeftEmpty() {
        Map<String, String> dims = new LinkedHashMap<>();
        dims.put("Entity", "E0101");
        // NOSUCH matches no member, so the Account row stays without one; OK must then name the
        // dimension by its display name 科目 and return nothing.
        dims.put("Account", "NOSUCH");
        IFormView view = open(dims);
        FormRuntime.click(view, "btnok");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("请选择维度[科目]的成员。"), shown);
        assertFalse(shown.contains("returned"), shown);
    }
}

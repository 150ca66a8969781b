/*
 * Checks the display of a roll initialisation record. open builds the form for a record id
 * together with template ids 51 and 52, and the tests compare the loaded field values for seeded
 * record 60 and for an id that has no record.
 */
package kd.epm.eb.formplugin.rollingbudget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;

class EbRollInitRecordPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("rollingbudget/record.json");
    }

    private static IFormView open(long recordId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rollinitrecord");
        parameter.setCustomParam("rollinitRecordId", recordId);
        // The template ids come from the caller rather than from the record, and the form turns
        // them into the names read back as rolltemplate.
        parameter.setCustomParam("templatelist", Arrays.asList(51L, 52L));
        return FormRuntime.open(parameter);
    }

    @Test
    void showsTheRecordWithTrialNamesFromTheModel() {
        IFormView view = open(60L);
        // Trail fields hold several names joined by a comma, with no space after it.
        assertEquals("Input trail,Adjust trail", view.getModel().getValue("trgaudittrial"));
        assertEquals("Stored source", view.getModel().getValue("srcaudittrial"));
        assertEquals("Revenue,Costs", String.valueOf(view.getModel().getValue("rolltemplate")));
        assertEquals(40L, ((DynamicObject) view.getModel().getValue("bizmodel")).getLong("id"));
        assertEquals("Entity: E01", view.getModel().getValue("rangedesc"));
    }

    @Test
    void unknownRecordKeepsTheDefaults() {
        // Id 99 has no seeded record, so the fields keep their defaults and read as null.
        IFormView view = open(99L);
        assertNull(view.getModel().getValue("executestate"));
        assertNull(view.getModel().getValue("rolltemplate"));
    }
}

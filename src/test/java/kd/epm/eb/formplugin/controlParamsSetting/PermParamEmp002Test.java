/*
 * Tests the permission-dimension parameter form, reusing open, items and saved from the
 * adjust-dimension test. Saving stores the chosen dimensions as JSON under the form number. It
 * also writes version rows in eb_dimmembpermver only for dimensions whose inclusion differs from
 * the previously stored choice.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static kd.epm.eb.formplugin.controlParamsSetting.AdjustDimMappingParam088Test.items;
import static kd.epm.eb.formplugin.controlParamsSetting.AdjustDimMappingParam088Test.open;
import static kd.epm.eb.formplugin.controlParamsSetting.AdjustDimMappingParam088Test.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class PermParamEmp002Test {

    @Test
    void permissionControlDimensionsRaiseTheVersionsOfTheChangedOnes() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/adjustdims.json");
        FormView view = open("eb_permparamemp002");
        assertEquals(List.of("Entity", "Channel", "Product"), items(view, "permdim"));
        FormRuntime.setValue(view, "permdim", "Entity,Channel");
        FormRuntime.invokeOperation(view, "save");
        assertEquals("{\"permdim\":\"Entity,Channel\"}", saved("eb_permparamemp002"));
        // After the first save, dimension 62 has version 1, while 63, which was not chosen, gets
        // no version row at all.
        assertEquals(1L, QueryServiceHelper.queryOne("eb_dimmembpermver", "version", new QFilter("dimension", "=", 62L).toArray()).getLong("version"));
        assertFalse(QueryServiceHelper.exists("eb_dimmembpermver", new QFilter("dimension", "=", 63L).toArray()));

        // opened again, the saved dimensions are the ones before: only Entity (dropped) and Product (added) change
        FormView again = open("eb_permparamemp002");
        assertEquals("Entity,Channel", again.getModel().getValue("permdim"));
        FormRuntime.setValue(again, "permdim", "Channel,Product");
        FormRuntime.invokeOperation(again, "save");
        // The second save moves from Entity,Channel to Channel,Product. Dimension 60 now reads
        // version 2, 62 stays at 1 because its inclusion did not change, and 63 appears for the
        // first time at version 1.
        assertEquals(List.of(2L, 1L, 1L), List.of(version(60L), version(62L), version(63L)));
    }

    /**
     * Reads the single stored version of a dimension id.
     */
    private static long version(long dimensionId) {
        return QueryServiceHelper.queryOne("eb_dimmembpermver", "version", new QFilter("dimension", "=", dimensionId).toArray()).getLong("version");
    }
}

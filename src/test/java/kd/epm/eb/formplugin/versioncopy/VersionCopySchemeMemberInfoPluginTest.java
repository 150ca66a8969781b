/*
 * Opens the scheme member form for scheme 40 from the versioncopy seed through the form runtime.
 * It then checks that the condition entry holds one row per condition, with the dimension number,
 * member text and type, in seed order.
 */
package kd.epm.eb.formplugin.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;

class VersionCopySchemeMemberInfoPluginTest {

    @Test
    void listsTheSchemeConditionsWithThePeriodsOfTheScheme() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("versioncopy/model.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_versioncopyschememember");
        parameter.setCustomParam("pkid", 40L);
        IFormView view = FormRuntime.open(parameter);
        // Each row renders as dimension number, member text and type joined by spaces, so "Version
        // Plan成员 s" means dimension Version, member "Plan成员", type s. Version appears twice, once
        // as s and once as t, and the string also fixes that order.
        assertEquals("Entity East成员 n|DataType Budget成员 n|Version Plan成员 s|Version Forecast成员 t|BudgetPeriod January成员 n",
                view.getModel().getEntryEntity("entryentity").stream()
                        .map(r -> r.getDynamicObject("dim").getString("number") + " " + r.getString("member") + " " + r.getString("type"))
                        .collect(Collectors.joining("|")));
    }
}

/*
 * Calls ShowFormUtil.openApp from an open eb_relexecuterecord view and reads the runtime's
 * description of what was shown. For bgm the eb_apphome page is shown twice, first with the app's
 * parameters and then with an empty set. An app that has no home page makes openApp return false,
 * shows a message and opens no form.
 */
package kd.epm.eb.formplugin.forecast.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;

class ShowFormUtilTest {

    private IFormView view;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("executeanalyse/apps.json");
        view = FormRuntime.open("eb_relexecuterecord");
    }

    @Test
    void opensTheAppHomeAndRetriesWithoutParametersWhenNoPageCameUp() {
        assertTrue(ShowFormUtil.openApp("bgm", view));
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown eb_apphome (MainNewTabPage) {"), shown);
        assertTrue(shown.contains("appname=预算管理") && shown.contains("appmainnumber=eb_apphome"), shown);
        // The second show carries the app name in its style but no parameters, which is the retry
        // named by this test.
        assertTrue(shown.contains("form shown eb_apphome (MainNewTabPage, 预算管理) {}"), shown);
    }

    @Test
    void refusesAnAppWithoutAHomePage() {
        assertFalse(ShowFormUtil.openApp("nohome", view));
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("应用首页没有配置，请配置后再试！"), shown);
        assertFalse(shown.contains("form shown"), shown);
    }
}

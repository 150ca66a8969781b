/*
 * Wraps a plugin of an opened form in BgmdFormPluginSdkImpl and checks each accessor twice: once
 * reading from the live form, and once on the fixed defaults it returns when no plugin is given.
 */
package kd.epm.eb.formplugin.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;

class BgmdFormPluginSdkImplTest {

    @Test
    void delegatesToTheWrappedPluginOrFallsBackWithoutOne() {
        FormRuntime.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_modelautoupdate");
        parameter.setAppId("bgmd");
        parameter.setCustomParam("model", 20L);
        FormView view = (FormView) FormRuntime.open(parameter);

        // Model id 20 comes from the custom parameter and "bgmd" from the app id of the form that
        // the plugin belongs to.
        BgmdFormPluginSdkImpl sdk = new BgmdFormPluginSdkImpl(view.getPlugins().get(0));
        assertEquals(20L, sdk.getModelId());
        assertSame(view, sdk.getView());
        assertEquals("bgmd", sdk.getBizAppId4BGRP());
        assertFalse(sdk.isCheckModel());

        // With null in place of a plugin, the expected results are model 0, no view, an empty app
        // id, "bgm" for BGRP and model checking switched on.
        BgmdFormPluginSdkImpl empty = new BgmdFormPluginSdkImpl(null);
        assertEquals(0L, empty.getModelId());
        assertNull(empty.getView());
        assertEquals("", empty.getBizAppId());
        assertEquals("bgm", empty.getBizAppId4BGRP());
        assertTrue(empty.isCheckModel());
    }
}

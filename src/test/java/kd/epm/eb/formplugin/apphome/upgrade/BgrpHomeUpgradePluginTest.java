/*
 * Opening eb_bgrphomeupgrade grants the eb_mc_scheme_notice function to users of bgmd models, and
 * the test polls because the grant can appear after the open returns.
 */
package kd.epm.eb.formplugin.apphome.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.FormRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BgrpHomeUpgradePluginTest {

    private static boolean granted(long userId) {
        return QueryServiceHelper.exists("eb_funcperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("formid", "=", "eb_mc_scheme_notice")});
    }

    @Test
    void grantsTheNewMenuToUsersOfBgmdModels() throws InterruptedException {
        FormRuntime.reset();
        EntityStore.loadSeedResource("apphome/upgrade.json");
        FormRuntime.open("eb_bgrphomeupgrade");
        // Polls every 20 ms for up to five seconds, timed with nanoTime so clock changes cannot
        // cut the wait short.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!granted(1L) && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(granted(1L));
        // User 4 is checked only once user 1's grant has appeared.
        assertFalse(granted(4L));
    }
}

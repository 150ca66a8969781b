/*
 * Checks the data upgrade form. Opening it starts upgrade work that finishes asynchronously, so
 * the test polls done until the EXAMINE_TRANSFER_PERM record appears or 10 seconds pass. It then
 * verifies the menu permissions granted to user 1, the ErpPermUpgradeFormPlugin update record, the
 * group of report scheme 12 and the transferred role permissions.
 */
package kd.epm.eb.formplugin.erp.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class EpmDataUpgradeFormPluginTest {

    /**
     * The EXAMINE_TRANSFER_PERM update record is treated as the marker that the upgrade has
     * finished.
     */
    private static boolean done() {
        return QueryServiceHelper.exists("eb_updaterecord", new QFilter("key", "=", "EXAMINE_TRANSFER_PERM").toArray());
    }

    @Test
    void grantsMenusToErpModelUsersGroupsSchemesAndTransfersAdminPerms() throws InterruptedException {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/upgrade.json");
        EntityStore.loadSeedResource("dataintegration/upgrade.sql");
        FormRuntime.open("eb_epmdataupgrade");
        // The deadline uses nanoTime, which is monotonic. On timeout the loop simply ends and the
        // assertions below report what is missing.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }

        // The permission rows are read straight from the sys route, ordered by entity type so the
        // list comparison is stable; each row becomes "type/user/dim".
        List<String> menus = DB.query(DBRoute.of("sys"), "select fentitytypeid, fuserid, fdimid from t_perm_userpermdetail order by fentitytypeid",
                rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + "/" + rs.getLong(2) + "/" + rs.getLong(3));
                    }
                    return rows;
                });
        // User 1 gets four ERP menus, all on dimension id 10.
        assertEquals(List.of("eb_mc_scheme_notice/1/10", "epbs_ctsy_tenant/1/10", "epbs_mc_disscheme/1/10",
                "epbs_mc_strategy_form/1/10"), menus);
        assertTrue(QueryServiceHelper.exists("eb_updaterecord", new QFilter("key", "=", "ErpPermUpgradeFormPlugin").toArray()));
        // Report scheme 12 is placed in the group numbered "root".
        long group = QueryServiceHelper.queryOne("eb_rptscheme", "group", new QFilter("id", "=", 12L).toArray()).getLong("group");
        assertEquals("root", QueryServiceHelper.queryOne("eb_rptscheme_group", "number", new QFilter("id", "=", group).toArray()).getString("number"));
        // User 1 ends up with two permission items on the template list form.
        assertEquals(2, QueryServiceHelper.query("eb_roleperm", "permitem",
                new QFilter[]{new QFilter("formid", "=", "eb_templatelist"), new QFilter("user", "=", 1L)}).size());
    }
}

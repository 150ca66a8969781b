/*
 * Opening eb_modelautoupdate runs one-time upgrades over the apphome seeds. View members get their
 * number and name, and a role permission item is rewritten. An eb_updaterecord row keyed
 * ViewMemberUpgradeService marks the view member upgrade as done.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ModelAutoUpdatePluginTest {

    @Test
    void upgradesViewMembersAndRolePermissionItemsOnce() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("apphome/upgrade.json");
        FormRuntime.open("eb_modelautoupdate");

        DynamicObject viewMember = QueryServiceHelper.queryOne("eb_viewmember", "number,name", new QFilter("id", "=", 6001L).toArray());
        assertEquals("ORG01", viewMember.getString("number"));
        assertEquals("Head office", viewMember.getString("name"));
        // The expected permitem is the value the upgrade writes for row 7000 of this seed.
        assertEquals("47150e89000000ac",
                QueryServiceHelper.queryOne("eb_roleperm", "permitem", new QFilter("id", "=", 7000L).toArray()).getString("permitem"));
        assertTrue(QueryServiceHelper.exists("eb_updaterecord", new QFilter("key", "=", "ViewMemberUpgradeService").toArray()));

        // 已升级过的不再重复：新加的旧成员保持原样
        EntityStore.loadSeedResource("apphome/upgrade-late.json");
        // With the record in place, reopening leaves the newly loaded member 6002 without a
        // number.
        FormRuntime.open("eb_modelautoupdate");
        assertNull(QueryServiceHelper.queryOne("eb_viewmember", "number", new QFilter("id", "=", 6002L).toArray())
                .getString("number"));
    }

    @Test
    void aViewWithUpgradedAndOldMembersIsUpgradedToo() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("apphome/upgrade-half.json");
        // Here one view holds both upgraded and old members, and the old ones are still filled in:
        // 6002 gets its name and 6003 its number.
        FormRuntime.open("eb_modelautoupdate");

        assertEquals("North branch", QueryServiceHelper.queryOne("eb_viewmember", "name", new QFilter("id", "=", 6002L).toArray()).getString("name"));
        assertEquals("ORG03", QueryServiceHelper.queryOne("eb_viewmember", "number", new QFilter("id", "=", 6003L).toArray()).getString("number"));
        // 维度成员已不存在的旧成员：不进视图，也不升级
        assertNull(QueryServiceHelper.queryOne("eb_viewmember", "number", new QFilter("id", "=", 6004L).toArray()).getString("number"));
    }
}

/*
 * Checks that posting a DataSetAddDimEvent updates the stored rules and the model's none-member
 * group. The event adds Product (id 15) to dataset 32 of model 10, and the seeded rules of
 * rules.json are read back afterwards. The event is posted asynchronously, so the test polls until
 * rule 702 has its dimensions field, at most 100 tries 50 ms apart (about 5 s). If the field never
 * fills, the assertions fail and the test does not hang.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;

/**
 * Product (15) is added to the product dataset (32) of model 10: its rules get Product's none member in their
 * range, the model's none-member group gets every dimension, and each rule records its dimensions.
 */
class RuleEventBusListenerTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("rulemanage/model.json");
        EntityStore.loadSeedResource("rulemanage/rules.json");
    }

    private static DynamicObject rule(long id) {
        // Each call reads the rule again, so the polling loop sees writes made on the bus's side.
        return QueryServiceHelper.queryOne("eb_bizruleset", "usescope,dimensions", new QFilter("id", "=", id).toArray());
    }

    @Test
    void addsTheNoneMemberToTheRulesOfTheDataset() throws InterruptedException {
        DataSetAddDimEvent event = new DataSetAddDimEvent();
        event.setModelId(10L);
        event.setDataSetId(32L);
        // The dims map goes from dimension id to dimension number: here 15 to Product.
        event.setDims(Collections.singletonMap(15L, "Product"));
        EventBusUtil.asyncPost(event);
        for (int i = 0; i < 100 && rule(702).getString("dimensions") == null; i++) {
            Thread.sleep(50);
        }

        // Rule 701 gets Product in its dimensions and Product's none member PRONone in its use
        // scope; 702 records Account only and gets no Product.
        assertEquals("Entity,Product", rule(701).getString("dimensions"));
        assertTrue(rule(701).getString("usescope").contains("{\"dimensionNumber\":\"Product\",\"memberList\":[{\"number\":\"PRONone\"}]}"));
        assertEquals("Account", rule(702).getString("dimensions"));
        DynamicObject group = BusinessDataServiceHelper.loadSingle("eb_dimensiongroup", "number,entryentity.dimension,entryentity.member",
                new QFilter("model", "=", 10L).toArray());
        List<String> members = group.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("member")).collect(Collectors.toList());
        // PRONone is appended after the group's existing none members, so the order of this list
        // is part of the check.
        assertEquals(List.of("ENTNone", "ACCNone", "BPNone", "METNone", "PRONone"), members);
    }
}

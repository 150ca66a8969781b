/*
 * Opens the rule relation graph from a rule-management form that is editing rule 802, reads the
 * graph the service pushed to the relationgraphap control, and sends node events back the way the
 * front end would. shown decodes the pushed JSON into the graph model, nodes lists its node ids in
 * sorted order, and act posts the model with the action's node id set. Tests cover the graph
 * around rule 802, hiding and re-expanding a node, an unknown rule id, and the refusal to delete
 * the only node.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * The relation graph of business model 21: R801 computes A03, which R802 uses to compute A01, which R803 uses;
 * R804 is unrelated.
 */
class RelationGraphServiceTest {

    /**
     * The edit form is opened fresh in setUp; every graph form opens as its child.
     */
    private IFormView parent;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        // The model cache is cleared as well as the runtime, so model data cached by an earlier
        // test cannot stand in for the newly seeded model.
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("rulemanage/model.json");
        EntityStore.loadSeedResource("rulemanage/graph.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_rulemanage");
        // The open parameter is an OpenRulePojo serialised to JSON, with type EDIT on single rule
        // 802.
        param.setCustomParam("openRulePojo", JsonUtils.getJsonString(new OpenRulePojo().setTypeString("EDIT").singleRuleIdLong(802L)));
        parent = FormRuntime.open(param);
    }

    private static RelationGraphModelPojo shown(IFormView graphView) {
        // The control's data is an InvokePojo whose end-to-front object is the graph model as a
        // JSON string.
        InvokePojo invokePojo = (InvokePojo) ((CustomControl) graphView.getControl("relationgraphap")).getData();
        return JsonUtils.readValue((String) invokePojo.getEndToFrontObject(), RelationGraphModelPojo.class);
    }

    private static List<String> nodes(RelationGraphModelPojo model) {
        // Ids are sorted so comparisons do not depend on the order in which the service lists
        // nodes.
        return model.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream()
                .map(RelationGraphNodePojo::getIdString).sorted().collect(Collectors.toList());
    }

    private static void act(IFormView graphView, RelationGraphModelPojo model, String event, String nodeId) {
        // The event's target node travels in the model's action pojo, so the whole current model
        // goes back with every event under the key relationGraphModelPojo.
        model.setRelationGraphActionPojo(new RelationGraphActionPojo().setIdString(nodeId));
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("relationGraphModelPojo", model);
        FormRuntime.customEvent(graphView, "relationgraphap", event, JsonUtils.getJsonString(args));
    }

    @Test
    void showsTheRulesARuleDependsOnAndFeeds() {
        RelationGraphService.openRelationGraphByRuleIdLong(parent, 802L);
        IFormView graphView = FormRuntime.child(parent, "eb_relationgraph");
        RelationGraphModelPojo model = shown(graphView);

        assertEquals("802", model.getFocusNodeIdString());
        assertEquals(List.of("801", "802", "803"), nodes(model));
        assertEquals(List.of("801>802", "802>803"), model.getRelationGraphDataPojo().getRelationGraphLinkPojoList().stream()
                .map(link -> link.getFromString() + ">" + link.getToString()).sorted().collect(Collectors.toList()));
        Map<String, Integer> levels = model.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream()
                .collect(Collectors.toMap(RelationGraphNodePojo::getIdString, RelationGraphNodePojo::getYaxisInteger));
        // Each level down the chain adds 120 to the y axis: 801 at 0, 802 at 120, 803 at 240.
        assertEquals(Map.of("801", 0, "802", 120, "803", 240), levels);

        // hiding the first rule keeps it in the full graph, so expanding R802's predecessors brings it back
        act(graphView, model, "NODE_REMOVE_CURRENT", "801");
        // The service pushes a new model after each event, so the graph is read again instead of
        // reusing model.
        RelationGraphModelPojo hidden = shown(graphView);
        assertEquals(List.of("802", "803"), nodes(hidden));
        act(graphView, hidden, "NODE_PREVIOUS_EXPANDE", "802");
        assertEquals(List.of("801", "802", "803"), nodes(shown(graphView)));
    }

    @Test
    void refusesAnUnknownRuleAndTheLastNode() {
        // A rule id with no rule is refused with a business exception.
        assertThrows(KDBizException.class, () -> RelationGraphService.openRelationGraphByRuleIdLong(parent, 999L));

        RelationGraphService.openRelationGraphByRuleIdLong(parent, 804L);
        IFormView graphView = FormRuntime.child(parent, "eb_relationgraph");
        RelationGraphModelPojo single = shown(graphView);
        // Rule 804 has no links, so its graph holds only itself.
        assertEquals(List.of("804"), nodes(single));
        // The refusal surfaces as an exception thrown out of customEvent, so the whole act call is
        // wrapped.
        KDBizException error = assertThrows(KDBizException.class, () -> act(graphView, single, "NODE_DELETE_CURRENT_NODE", "804"));
        assertEquals("该关系图节点不允许删除。", error.getMessage());
    }
}

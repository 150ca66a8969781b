/*
 * Drives the common member picker eb_commonf7 in two ways. One opens it from a parent list with a
 * map of per-dimension F7 settings; the other opens it directly with a template model serialized
 * as JSON. In both, a pick arrives as rows on the "close_callback_f7_template" child callback
 * before btnok is clicked. The result is then read from the view's return data: a map of picked
 * rows per dimension in the first case, and the template JSON in the second.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.AreaRangeEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;

class BgCommonF7PluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("memberf7/model.json");
        // The current user is set after the seed is loaded and before any form opens.
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void pickedMembersOfEachDimensionAreReturned() {
        FormView parent = (FormView) FormRuntime.open("eb_dimensionmanagerlist");
        // A LinkedHashMap keeps Entity ahead of Account, so the assertion that Entity is picked
        // first relies on this insertion order.
        Map<String, Object> dims = new LinkedHashMap<>();
        dims.put("Entity", NewF7Utils.singleF7(10L, "Entity"));
        dims.put("Account", NewF7Utils.singleF7(10L, "Account"));
        F7CommonUtils.openMemberF7(parent, dims, new CloseCallBack("x", "pick"), 10L);
        FormView f7 = (FormView) FormRuntime.child(parent, "eb_commonf7");
        assertEquals("Entity", f7.getPageCache().get("cache_curr_templatedim"), "the first dimension is picked first");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(101L, "E1", "公司1");
        // The row data is copied into a HashMap because Map.of gives an immutable map. Note that
        // memberid goes in as the Long 101.
        row.setDataMap(new HashMap<>(Map.of("memberid", 101L, "number", "E1", "name", "公司1")));
        rows.add(row);
        // This closes the child list with one Entity row, as if the user picked it, and then
        // confirms with btnok.
        FormRuntime.closeChild(f7, "close_callback_f7_template", rows);
        FormRuntime.click(f7, "btnok");
        @SuppressWarnings("unchecked")
        Map<String, ListSelectedRowCollection> picked = (Map<String, ListSelectedRowCollection>) f7.getReturnData();
        // The pick carried the Long 101L, but the returned memberid is compared to the string
        // "101". The return path therefore hands the id back as text.
        assertEquals("101", picked.get("Entity").get(0).getDataMap().get("memberid"));
        assertEquals("E1", picked.get("Entity").get(0).getDataMap().get("number"));
        // Account got no pick, so it has no key at all rather than an empty collection.
        assertEquals(1, picked.size(), "a dimension without picks returns nothing");
    }

    @Test
    void oneEntityMemberPickedOnThePageBecomesTheTemplatesViewpoint() {
        // The template model is the smallest one that works: template 401 of model 10, dataset 0,
        // one page dimension (Entity, id 11) and an empty area range entry.
        TemplateModel model = new TemplateModel();
        BgTemplate base = new BgTemplate();
        base.setId(401L);
        base.setModelID(10L);
        base.setDatasetID(0L);
        model.setTemplateBaseInfo(base);
        model.setModelId(10L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(11L, "组织", "Entity", 1));
        // The page entry list is wrapped in an ArrayList so it is mutable, unlike List.of.
        model.setPagemembentry(new java.util.ArrayList<>(List.of(page)));
        model.setAreaRangeEntry(new AreaRangeEntry());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_commonf7");
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(model));
        // templateArea "page" and dimNumber "Entity", together with the serialized model, open the
        // picker on the Entity page dimension of that template.
        parameter.setCustomParam("templateArea", "page");
        parameter.setCustomParam("dimNumber", "Entity");
        FormView f7 = (FormView) FormRuntime.open(parameter);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(101L, "E1", "公司1");
        row.setDataMap(new HashMap<>(Map.of("memberid", 101L, "number", "E1", "name", "公司1")));
        rows.add(row);
        FormRuntime.closeChild(f7, "close_callback_f7_template", rows);
        FormRuntime.click(f7, "btnok");
        // Here the return data is the template JSON, not a map of rows. Picking the single member
        // E1 removes the Entity page entry and makes E1 the first viewpoint member.
        ITemplateModel returned = TemplateModelJSONUtil.parseITemplateModel((String) f7.getReturnData());
        assertTrue(returned.getPagemembentry().isEmpty(), "one entity member leaves the page area");
        assertEquals("E1", returned.getViewpointmembentry().get(0).getMember().getNumber());
    }
}

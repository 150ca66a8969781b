/*
 * Sends dimension-panel commands as JSON custom events to the designer's ebdimpanel control. After
 * each one it checks the template model, which the designer keeps serialized in the page cache
 * under TemplateModel, and the panelData of the latest message sent back to the panel, parsed from
 * the described view. Commands that open a child form are finished by closing that child with its
 * callback key and a return value. partNumbers reads the row parts from storage, so some tests
 * also show that a change reaches the database and not only the cache.
 */
package kd.epm.eb.formplugin.template.dimpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2Test;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;

/** The dimension panel's commands, sent to the designer opened on template T01 of model M01 (page Entity and Version, rows Account, columns BudgetPeriod). */
class DimPanelEventHandlerTest {

    /**
     * A fresh designer, opened by setUp after both seeds are loaded.
     */
    private IFormView view;

    @BeforeEach
    void setUp() throws IOException {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/designer.json");
        EntityStore.loadSeedResource("template/dimpanel.json");
        view = DynamicTemplateProcess2Test.open();
    }

    private void send(String json) {
        // Every command uses the event name DIM_PANEL_CUSTOM, and the cmd field in the JSON
        // selects the action.
        FormRuntime.customEvent(view, "ebdimpanel", "DIM_PANEL_CUSTOM", json);
    }

    private ITemplateModel model() {
        // Parses the cached model anew on each call, so it reflects the latest command. Callers
        // that read several parts take one result and reuse it.
        return TemplateModelJSONUtil.parseITemplateModel(view.getPageCache().get("TemplateModel"));
    }

    /** The panel data of the last message that the designer sent to its dimension panel control. */
    private JSONObject panelData() {
        // Takes the text after the last "control ebdimpanel = " marker up to the next line break,
        // so only the newest message counts. A message that is only an ack has no data, and this
        // call then fails, which is why a reload is sent before reading after such commands.
        String shown = FormRuntime.describe(view);
        String line = shown.substring(shown.lastIndexOf("control ebdimpanel = ") + "control ebdimpanel = ".length());
        return JSON.parseObject(line.substring(0, line.indexOf('\n'))).getJSONObject("data").getJSONObject("panelData");
    }

    private String startPosition() {
        // The partition's start cell as stored in the cached model.
        return model().getPartitionSetting().getPartitionInfo().getStartposition();
    }

    @Test
    void startPositionIsChangedCheckedAndTakenOnBlurOrCellClickAfterFocus() {
        // The lower-case b3 is stored and echoed as B3.
        send("{\"cmd\":\"startPositionChange\",\"startPosition\":\"b3\"}");
        assertEquals("B3", startPosition());
        assertEquals("B3", panelData().getString("startPosition"));

        // A position that does not start with a letter is refused with a tip, and the field gets the stored one back.
        send("{\"cmd\":\"startPositionChange\",\"startPosition\":\"3B\"}");
        // The stored value is unchanged, and the tip quotes the refused input.
        assertEquals("B3", startPosition());
        assertEquals("B3", panelData().getString("startPosition"));
        assertTrue(FormRuntime.describe(view).contains("3B"));

        // A blur counts only after a focus, and only once.
        send("{\"cmd\":\"startPositionBlur\",\"startPosition\":\"C4\"}");
        assertEquals("B3", startPosition());
        send("{\"cmd\":\"startPositionFocus\"}");
        send("{\"cmd\":\"startPositionBlur\",\"startPosition\":\"C4\"}");
        assertEquals("C4", startPosition());
        // D5 is not taken, because the blur that took C4 used up the focus.
        send("{\"cmd\":\"startPositionBlur\",\"startPosition\":\"D5\"}");
        assertEquals("C4", startPosition());

        // While the field holds the focus, one click on the sheet gives the position.
        send("{\"cmd\":\"startPositionFocus\"}");
        // The cell click carries both ends of the range, and E6 becomes the start position. The
        // later click on F7 is ignored because the focus was spent.
        FormRuntime.customEvent(view, "template_spread", "cellClick", "{\"startPosition\":\"E6\",\"endPosition\":\"E6\"}");
        assertEquals("E6", startPosition());
        assertEquals("E6", panelData().getString("startPosition"));
        FormRuntime.customEvent(view, "template_spread", "cellClick", "{\"startPosition\":\"F7\",\"endPosition\":\"F7\"}");
        assertEquals("E6", startPosition());
    }

    @Test
    void realtimePreviewIsKeptForThePanelAndUpdatePreviewAppliesThePosition() {
        // The flag change sends nothing back, so reload asks for the full panel data, where the
        // flag can be read.
        send("{\"cmd\":\"realtimePreviewChange\",\"realtimePreview\":true}");
        send("{\"cmd\":\"reload\"}");
        assertTrue(panelData().getBooleanValue("realtimePreview"));

        // The preview takes the position, then checks the layout: parts without members are refused with a tip,
        // and the panel is not rebuilt.
        send("{\"cmd\":\"updatePreview\",\"startPosition\":\"d5\"}");
        // The preview upper-cases d5 and stores it, then marks the page cache with isDesignPreview
        // set to the string "true".
        assertEquals("D5", startPosition());
        assertEquals("true", view.getPageCache().get("isDesignPreview"));
        assertTrue(FormRuntime.describe(view).contains("control ebdimpanel = {\"dataType\":\"ack\"}"));
        // 新模板的分区记录带设计器所示的名称
        assertTrue(FormRuntime.describe(view).contains("tip: 请选择[行区1]的[科目]成员。"));
        // The panel is not rebuilt by the preview, so a reload is needed to see D5.
        send("{\"cmd\":\"reload\"}");
        assertEquals("D5", panelData().getString("startPosition"));

        // A command the panel does not know gets no answer at all, not even an ack.
        send("{\"cmd\":\"noSuchCommand\"}");
        // No new message was sent, so panelData still comes from the earlier reload.
        assertEquals("D5", panelData().getString("startPosition"));
    }

    @Test
    void filterDimensionSettingTogglesTheDimension() {
        // Each filterDimSetting toggles the dimension: the first adds Entity to the filter list,
        // and the second removes it, leaving the list null or empty.
        send("{\"cmd\":\"filterDimSetting\",\"dimNum\":\"Entity\"}");
        assertEquals("[Entity]", String.valueOf(model().getFilterDims()));
        send("{\"cmd\":\"reload\"}");
        // Entity is the first page dimension, so it is item 0 of the page list.
        assertTrue(panelData().getJSONArray("page").getJSONObject(0).getBooleanValue("filtered"));

        send("{\"cmd\":\"filterDimSetting\",\"dimNum\":\"Entity\"}");
        ITemplateModel model = model();
        assertTrue(model.getFilterDims() == null || model.getFilterDims().isEmpty());
        send("{\"cmd\":\"reload\"}");
        assertFalse(panelData().getJSONArray("page").getJSONObject(0).getBooleanValue("filtered"));
    }

    /**
     * Keeps the dimensions' order, so a result compares as a string such as "[Account, Version]".
     */
    private static List<String> numbers(List<IDimension> dims) {
        List<String> numbers = new ArrayList<>();
        dims.forEach(dim -> numbers.add(dim.getNumber()));
        return numbers;
    }

    /**
     * Row part keys from the cached model, in order.
     */
    private List<String> rowParts() {
        List<String> keys = new ArrayList<>();
        model().getPartitionSetting().getRowPartition().forEach(part -> keys.add(part.getRowColNumber()));
        return keys;
    }

    @Test
    void movesReorderPageDimensionsAndTheDimensionsOfRowsAndColumns() {
        // movePageGroup takes the complete new order of the page dimensions.
        send("{\"cmd\":\"movePageGroup\",\"dimNums\":[\"Version\",\"Entity\"]}");
        List<String> page = new ArrayList<>();
        model().getPagemembentry().forEach(entry -> page.add(entry.getDimension().getNumber()));
        assertEquals("[Version, Entity]", page.toString());

        // Version goes from the page into the rows, after Account; Entity stays on the page and so leaves the
        // filter list. Then the rows are reordered.
        send("{\"cmd\":\"filterDimSetting\",\"dimNum\":\"Entity\"}");
        // rawData lists the whole layout by area. Version leaves the page and is appended to the
        // rows, so one page entry, Entity, is left.
        send("{\"cmd\":\"dimSetting\",\"rawData\":{\"page\":[{\"dimNum\":\"Entity\"}],"
                + "\"row\":[{\"dimNum\":\"Account\"},{\"dimNum\":\"Version\"}],\"col\":[{\"dimNum\":\"BudgetPeriod\"}]}}");
        assertEquals("[Account, Version]", numbers(model().getAreaRangeEntry().getRowdimensions()).toString());
        assertEquals(1, model().getPagemembentry().size());
        assertFalse(String.valueOf(model().getFilterDims()).contains("Entity"));

        // moveRowGroup reorders both the area's row dimensions and the entries of the first row
        // partition, and the panel's first row group then lists Version first.
        send("{\"cmd\":\"moveRowGroup\",\"dimNums\":[\"Version\",\"Account\"]}");
        ITemplateModel model = model();
        assertEquals("[Version, Account]", numbers(model.getAreaRangeEntry().getRowdimensions()).toString());
        assertEquals("Version", model.getPartitionSetting().getRowPartition().get(0)
                .getRowColDimensionEntries().get(0).getDimension().getNumber());
        assertEquals("Version", panelData().getJSONArray("rowGroups").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0).getString("dimNum"));

        // Version goes on into the columns, after BudgetPeriod; then the columns are reordered.
        send("{\"cmd\":\"dimSetting\",\"rawData\":{\"page\":[{\"dimNum\":\"Entity\"}],"
                + "\"row\":[{\"dimNum\":\"Account\"}],\"col\":[{\"dimNum\":\"BudgetPeriod\"},{\"dimNum\":\"Version\"}]}}");
        send("{\"cmd\":\"moveColGroup\",\"dimNums\":[\"Version\",\"BudgetPeriod\"]}");
        model = model();
        // The second dimSetting takes Version out of the rows and appends it to the columns.
        // moveColGroup then puts it first in the area's column dimensions and in the first column
        // partition.
        assertEquals("[Account]", numbers(model.getAreaRangeEntry().getRowdimensions()).toString());
        assertEquals("[Version, BudgetPeriod]", numbers(model.getAreaRangeEntry().getColdimensions()).toString());
        assertEquals("Version", model.getPartitionSetting().getColPartition().get(0)
                .getRowColDimensionEntries().get(0).getDimension().getNumber());
    }

    @Test
    void groupsAreAddedMovedAndDeletedAndTheLastOneStays() {
        // addGroup opens the eb_templatepart form, and closing it under DIM_PANEL_ADD_GROUP with
        // "ok" keeps the new group.
        send("{\"cmd\":\"addGroup\",\"isRow\":true,\"rowPartKey\":\"rowpart1\"}");
        assertTrue(FormRuntime.describe(view).contains("form shown eb_templatepart"));
        FormRuntime.closeChild(view, "DIM_PANEL_ADD_GROUP", "ok");
        // The new group comes after its source and copies its dimensions.
        assertEquals("[rowpart1, rowpart2]", rowParts().toString());
        assertEquals("Account", panelData().getJSONArray("rowGroups").getJSONObject(1)
                .getJSONArray("items").getJSONObject(0).getString("dimNum"));

        // movePart takes the complete new order of the part keys.
        send("{\"cmd\":\"movePart\",\"isRow\":true,\"partKeys\":[\"rowpart2\",\"rowpart1\"]}");
        assertEquals("[rowpart2, rowpart1]", rowParts().toString());

        // Deleting rowpart1 removes it from the cached model and from storage. Deleting the only
        // remaining part throws KDBizException and leaves that part in place.
        send("{\"cmd\":\"deleteGroup\",\"isRow\":true,\"partKey\":\"rowpart1\"}");
        assertEquals("[rowpart2]", rowParts().toString());
        assertEquals("[rowpart2]", partNumbers().toString());
        assertThrows(KDBizException.class, () -> send("{\"cmd\":\"deleteGroup\",\"isRow\":true,\"partKey\":\"rowpart2\"}"));
        assertEquals("[rowpart2]", rowParts().toString());
    }

    @Test
    void aCancelledNewGroupIsDroppedAgain() {
        // Without a rowPartKey, addGroup stores a second row part before the child returns. A null
        // return then drops it from storage and from the cache.
        send("{\"cmd\":\"addGroup\",\"isRow\":true}");
        assertEquals(2, partNumbers().size());
        FormRuntime.closeChild(view, "DIM_PANEL_ADD_GROUP", null);
        assertEquals("[rowpart1]", partNumbers().toString());
        assertEquals("[rowpart1]", rowParts().toString());
    }

    @Test
    void propertiesAreAddedToTheRowsAndRemovedAgain() {
        // The returned map holds f7items, a list of property maps whose values are strings, and
        // dims, which names the owning dimension Account.
        send("{\"cmd\":\"addRowColProp\",\"dimension\":\"row\"}");
        assertTrue(FormRuntime.describe(view).contains("form shown eb_dimpropertysetting"));
        Map<String, String> property = new HashMap<>();
        property.put("dimid", "12");
        property.put("dimnum", "Account");
        property.put("id", "900");
        property.put("name", "类别");
        property.put("number", "AccountType");
        property.put("dseq", "1");
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("f7items", new ArrayList<>(List.of(property)));
        chosen.put("dims", List.of(Map.of("number", "Account")));
        FormRuntime.closeChild(view, "DIM_PANEL_MEMBER_PROP_CALLBACK", chosen);

        // The property becomes the second item of the first row group, after Account, with isProp
        // set, and the selection is cached. removeProp drops the item and removes the cache key
        // entirely.
        JSONArray items = panelData().getJSONArray("rowGroups").getJSONObject(0).getJSONArray("items");
        assertEquals("AccountType", items.getJSONObject(1).getString("dimNum"));
        assertTrue(items.getJSONObject(1).getBooleanValue("isProp"));
        assertTrue(view.getPageCache().get("CacheDimPropertySelected").contains("AccountType"));

        send("{\"cmd\":\"removeProp\",\"dimNum\":\"AccountType\"}");
        assertEquals(1, panelData().getJSONArray("rowGroups").getJSONObject(0).getJSONArray("items").size());
        assertEquals(null, view.getPageCache().get("CacheDimPropertySelected"));
    }

    @Test
    void readOnlySettingOpensTheMemberSettingOfTheColumnsAndKeepsItsAnswer() {
        // A read-only setting on the columns opens the member setting with isRow=false on the tab
        // of the first column part.
        send("{\"cmd\":\"readOnlySetting\",\"dimension\":\"col\"}");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown eb_dynamictemplatemembersetting"));
        assertTrue(shown.contains("isRow=false") && shown.contains("currentTab=colpart1"));

        // The answer maps a part key to dimension numbers and their member lists. It is stored
        // verbatim under readonly_member_map and the panel is rebuilt.
        FormRuntime.closeChild(view, "DIM_PANEL_READONLY_CALLBACK", "{\"colpart1\":{\"BudgetPeriod\":[]}}");
        assertEquals("{\"colpart1\":{\"BudgetPeriod\":[]}}", view.getPageCache().get("readonly_member_map"));
        assertEquals("colpart1", panelData().getJSONArray("colGroups").getJSONObject(0).getString("id"));
    }

    @Test
    void memberSettingTakesTheModelChosenInTheF7AndThenThePreviewPasses() {
        // memberSetting opens eb_commonf7 with the chosen part and dimension.
        send("{\"cmd\":\"memberSetting\",\"area\":\"row\",\"rowPartKey\":\"rowpart1\",\"dimNum\":\"Account\"}");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown eb_commonf7"));
        assertTrue(shown.contains("partNumber=rowpart1, dimNumber=Account"));

        // The F7 hands back the template with members chosen for the row part, the column part and the page's Version.
        String chosen = view.getPageCache().get("TemplateModel")
                .replace("\"dseq\":4},\"members\":[]", "\"dseq\":4},\"members\":[{\"number\":\"V1\",\"name\":\"版本1\",\"scope\":10}]")
                .replaceFirst("\"members\":\\[\\],\"quickAddNew\"", "\"members\":[{\"number\":\"A1\",\"name\":\"收入\",\"scope\":10}],\"quickAddNew\"")
                .replaceFirst("\"members\":\\[\\],\"quickAddNew\"", "\"members\":[{\"number\":\"FY2026\",\"name\":\"2026年\",\"scope\":10}],\"quickAddNew\"");
        // The answer is the cached model JSON edited as text. Each replaceFirst fills the first
        // remaining empty members list that is followed by quickAddNew, so the order in the JSON
        // gives A1 to the row part and FY2026 to the column part.
        FormRuntime.closeChild(view, "DIM_PANEL_MEMBER_F7_CALLBACK", chosen);
        assertEquals("A1", model().getPartitionSetting().getRowPartition().get(0)
                .getRowColDimensionEntries().get(0).getMembers().get(0).getNumber());
        assertEquals("rowpart1", panelData().getJSONArray("rowGroups").getJSONObject(0).getString("id"));

        // With members in every part, the preview passes. B2 is applied, the panel is rebuilt, and
        // partChange is absent from the page cache.
        send("{\"cmd\":\"updatePreview\",\"startPosition\":\"B2\"}");
        assertEquals("B2", panelData().getString("startPosition"));
        assertEquals(null, view.getPageCache().get("partChange"));
    }

    @Test
    void aPageDimensionIsHiddenOnlyWithASingleMemberAndNeverTheEntity() {
        // Hiding Entity is refused with its own tip. Hiding Version, which has no single member,
        // is refused with another tip, so the hide list stays null or empty and the panel reports
        // Version as not visible.
        send("{\"cmd\":\"visibleSetting\",\"dimNum\":\"Entity\",\"visible\":true,\"area\":\"page\"}");
        assertTrue(FormRuntime.describe(view).contains("组织维度请通过设置单一成员配置为隐藏维"));
        send("{\"cmd\":\"visibleSetting\",\"dimNum\":\"Version\",\"visible\":true,\"area\":\"page\"}");
        assertTrue(FormRuntime.describe(view).contains("对应的维度成员必须设置单一成员"));
        ITemplateModel model = model();
        assertTrue(model.getHideDimStringList() == null || model.getHideDimStringList().isEmpty());
        assertFalse(panelData().getJSONArray("page").getJSONObject(1).getBooleanValue("visible"));
    }

    /** The row parts of the template as stored. */
    private static List<String> partNumbers() {
        // Reads the stored row parts of template 401 in model 10, unlike rowParts, which reads the
        // cache.
        List<String> numbers = new ArrayList<>();
        TemplateHelper.queryTemplatePartByTemplateId(10L, 401L, "row").forEach(part -> numbers.add(part.getNumber()));
        return numbers;
    }
}

/*
 * Saves template T01 through the designer and checks what ends up in eb_templateentity.
 * open(templateId) reads the layout resource and rewrites its id, so the same layout can stand for
 * stored template 401 or for 409, which has no row until its first save. A save takes two steps:
 * clicking btn_save, then the sheet's replies through cacheRowHeight and cacheColumnsWidth. Only
 * after those replies is the stored row checked. The tests cover a full save followed by saving a
 * style scheme as new, keeping float calculation on a new template's first save, and refusing a
 * number another template holds.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Saving template T01 from the designer: its layout has Account (member A1) in the rows and Entity (member E1) in the
 * columns; the model has a root template catalog and another template, T09.
 */
class DynamicTemplateProcess2SaveTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/designer.json");
        EntityStore.loadSeedResource("template/designer_save.json");
    }

    private static IFormView open() throws IOException {
        return open(401L);
    }

    /** The designer on the layout, as the template of this id. */
    private static IFormView open(long templateId) throws IOException {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_dynamictemplate2");
        param.setCustomParam("KEY_MODEL_ID", 10L);
        // getResourceAsStream returns null when the resource is missing, and readAllBytes would
        // then throw. The try block closes the stream in either case.
        try (InputStream in = DynamicTemplateProcess2SaveTest.class.getClassLoader()
                .getResourceAsStream("template/designer_layout.json")) {
            // The replacement only matches the exact text "id": 401, with that spacing. If the
            // resource is formatted differently, it opens as template 401 whatever id was asked
            // for.
            param.setCustomParam("TemplateModel", new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"id\": 401,", "\"id\": " + templateId + ","));
        }
        return FormRuntime.open(param);
    }

    private static DynamicObject stored() {
        // stored always reads template 401, whatever id open was given.
        return QueryServiceHelper.queryOne("eb_templateentity", "number, name, data", new QFilter[]{new QFilter("id", "=", 401L)});
    }

    @Test
    void savesTheTemplateWithItsLayout() throws IOException {
        IFormView view = open();
        FormRuntime.setValue(view, "template_number", "T02");
        FormRuntime.setValue(view, "template_name", "收入表");

        FormRuntime.itemClick(view, "toolbarap", "btn_save");
        // The sheet answers the designer's calls for its row heights and column widths; the save follows.
        Map<String, Object> noSizes = new HashMap<>();
        // An empty infos list answers both calls with no recorded row heights or column widths.
        noSizes.put("infos", new ArrayList<>());
        FormRuntime.callPluginMethod(view, "cacheRowHeight", noSizes);
        FormRuntime.callPluginMethod(view, "cacheColumnsWidth", noSizes);

        DynamicObject row = stored();
        assertEquals("T02", row.getString("number"));
        assertEquals("收入表", row.getString("name"));
        // The data column holds the whole model as JSON, so the number must be updated inside it
        // too, not only in the number column.
        ITemplateModel saved = TemplateModelJSONUtil.parseITemplateModel(row.getString("data"));
        assertEquals("T02", saved.getTemplateBaseInfo().getNumber());
        assertEquals("A1", saved.getPartitionSetting().getRowPartition().get(0).getRowColDimensionEntries().get(0)
                .getMembers().get(0).getNumber());
        // The sheet is drawn again from the layout: E1 heads the column, A1 the row.
        String shown = FormRuntime.describe(view);
        // The described view is passed as the failure message, so a mismatch shows the whole
        // rendering.
        assertTrue(shown.contains("保存成功"), shown);
        // The substring must match exactly, including the order of the two cells and the spacing
        // between them.
        assertTrue(shown.contains("{r=0, v=公司1, c=1}, {r=1, v=收入, c=0}"), shown);

        // the style scheme saved as a new one is selected, and the drawn sheet is styled again
        FormRuntime.click(view, "saveasform");
        // saveasform opens the eb_templatestyle child, and naming the scheme and pressing OK
        // selects it in style_scheme.
        IFormView style = FormRuntime.child(view, "eb_templatestyle");
        FormRuntime.setValue(style, "name", "蓝色方案");
        FormRuntime.click(style, "btn_ok");
        assertEquals("蓝色方案", ((DynamicObject) view.getModel().getValue("style_scheme")).getString("name"));
        // Restyling the drawn sheet must raise no notification that starts with "error".
        assertTrue(((FormView) view).getNotifications().stream().noneMatch(text -> text.startsWith("error")),
                ((FormView) view).getNotifications().toString());
    }

    @Test
    void aNewTemplateKeepsItsFloatCalculationOnItsFirstSave() throws IOException {
        // Template 409 has no stored row yet, so this save is its first.
        IFormView view = open(409L);
        FormRuntime.setValue(view, "template_number", "T03");
        FormRuntime.setValue(view, "template_name", "收入表");
        // The form field is keyed template_loatcalculate, and its value is stored in the
        // floatcalculate column.
        FormRuntime.setValue(view, "template_loatcalculate", true);

        FormRuntime.itemClick(view, "toolbarap", "btn_save");
        Map<String, Object> noSizes = new HashMap<>();
        noSizes.put("infos", new ArrayList<>());
        FormRuntime.callPluginMethod(view, "cacheRowHeight", noSizes);
        FormRuntime.callPluginMethod(view, "cacheColumnsWidth", noSizes);

        DynamicObject row = QueryServiceHelper.queryOne("eb_templateentity", "number, floatcalculate",
                new QFilter[]{new QFilter("id", "=", 409L)});
        assertEquals("T03", row.getString("number"));
        assertTrue(row.getBoolean("floatcalculate"));
    }

    @Test
    void refusesANumberAnotherTemplateHas() throws IOException {
        IFormView view = open();
        FormRuntime.setValue(view, "template_number", "T09");

        // Any exception type is accepted here, as long as its message carries the duplicate-number
        // text.
        Exception refused = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
                () -> FormRuntime.itemClick(view, "toolbarap", "btn_save"));

        assertTrue(refused.getMessage().contains("模板编码“T09”已存在。"), refused.getMessage());
        // The stored number stays T01, and no doSaveFlag is left in the page cache after the
        // refusal.
        assertEquals("T01", stored().getString("number"));
        assertEquals(null, view.getPageCache().get("doSaveFlag"));
    }
}

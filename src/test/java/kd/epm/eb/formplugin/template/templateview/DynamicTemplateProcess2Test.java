/*
 * Opens the dynamic template designer and checks its dimension panel and style scheme field. open
 * builds the show parameter from the designer_template.json resource, and it is public because
 * other designer tests open the form the same way. panelData reads the panel state back from the
 * text of FormRuntime.describe, taking the last message sent to control ebdimpanel. The tests
 * check the default layout, hiding a row dimension through a panel custom event, and the style
 * scheme F7.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/** The dynamic template designer opened on template T01 of model M01, whose dataset holds Entity and Account. */
public class DynamicTemplateProcess2Test {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/designer.json");
    }

    /** The designer opened on template T01 of model 10, as the template list opens it; the other designer tests open it so. */
    public static IFormView open() throws IOException {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_dynamictemplate2");
        param.setCustomParam("KEY_MODEL_ID", 10L);
        try (InputStream in = DynamicTemplateProcess2Test.class.getClassLoader()
                .getResourceAsStream("template/designer_template.json")) {
            param.setCustomParam("TemplateModel", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return FormRuntime.open(param);
    }

    /** The panel data of the last message that the designer sent to its dimension panel control. */
    private static JSONObject panelData(IFormView view) {
        String shown = FormRuntime.describe(view);
        // lastIndexOf picks the latest message, so after a change the redrawn panel is read rather
        // than the one drawn on open.
        String line = shown.substring(shown.lastIndexOf("control ebdimpanel = ") + "control ebdimpanel = ".length());
        // The message JSON runs up to the next line break, and only its data.panelData object is
        // returned.
        return JSON.parseObject(line.substring(0, line.indexOf('\n'))).getJSONObject("data").getJSONObject("panelData");
    }

    @Test
    void opensAndInitialisesTheDimensionPanel() throws IOException {
        IFormView view = open();

        // A new template gets the default layout from its dataset: the first dimension on the page, the next in the rows.
        JSONObject panel = panelData(view);
        // Entity is on the page, rowpart1 holds Account, colpart1 is the first column group, and
        // the sheet starts at A1.
        assertEquals("Entity", panel.getJSONArray("page").getJSONObject(0).getString("dimNum"));
        JSONObject rowGroup = panel.getJSONArray("rowGroups").getJSONObject(0);
        assertEquals("rowpart1", rowGroup.getString("id"));
        assertEquals("Account", rowGroup.getJSONArray("items").getJSONObject(0).getString("dimNum"));
        assertEquals("colpart1", panel.getJSONArray("colGroups").getJSONObject(0).getString("id"));
        assertEquals("A1", panel.getString("startPosition"));
    }

    @Test
    void hidesARowDimensionFromThePanel() throws IOException {
        IFormView view = open();

        // The event asks for Account in the row area with visible set to true.
        FormRuntime.customEvent(view, "ebdimpanel", "DIM_PANEL_CUSTOM",
                "{\"cmd\":\"visibleSetting\",\"dimNum\":\"Account\",\"visible\":true,\"area\":\"row\"}");

        // The designer keeps its current model in the page cache under TemplateModel, and after
        // the event Account is in its hidden-dimension list.
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(view.getPageCache().get("TemplateModel"));
        assertTrue(model.getHideDimStringList().contains("Account"));
        JSONObject account = panelData(view).getJSONArray("rowGroups").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertTrue(account.getBooleanValue("visible"));
    }

    @Test
    void theStyleSchemeFieldOpensTheStyleSchemeListOfTheModel() throws IOException {
        IFormView view = open();
        // The F7 opens eb_templatestylelist as a child, and its description lists each row's
        // fields separated by " | ".
        FormRuntime.f7(view, "style_scheme");
        String list = FormRuntime.describe(FormRuntime.child(view, "eb_templatestylelist"));
        assertTrue(list.contains("preset_default | 默认方案 | true | true"), list);
    }
}

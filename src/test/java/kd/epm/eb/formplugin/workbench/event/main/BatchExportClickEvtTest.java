package kd.epm.eb.formplugin.workbench.event.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;

/**
 * The workbench main page of model 10 (FY2026, V1, Budget) whose organisation tree holds 华东公司 and 华南公司;
 * the user manages the model, so every report of those organisations may be exported or imported.
 */
class BatchExportClickEvtTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);
        EntityStore.loadSeedResource("report/export.json");
        EntityStore.loadSeedResource("report/manager.json");
    }

    static IFormView openWorkbench() {
        IFormView view = FormRuntime.open("eb_workbenchmain");
        TreeNode root = new TreeNode("", "1002", "总部");
        root.addChild(new TreeNode("1002", "1003", "华东公司"));
        root.addChild(new TreeNode("1002", "1004", "华南公司"));
        view.getPageCache().put(WorkbenchCacheHelper.LEFT_ROOT_CACHE, SerializationUtils.toJsonString(root));
        view.getPageCache().put("model", "10");
        view.getPageCache().put("rangeperiod", "3002");
        view.getPageCache().put("rangeversion", "4002");
        view.getPageCache().put("rangedatatype", "5002");
        view.getPageCache().put("currentNodeIdCache", "1003");
        FormRuntime.setValue(view, "taskonly", false);
        return view;
    }

    @Test
    void batchExportOpensTheExportPageWithTheReportsOfTheTree() {
        IFormView view = openWorkbench();
        FormRuntime.itemClick(view, "toolbarap", "btn_export_data_batch");

        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertEquals("bgm_reportbatchexport", shown.getFormId());
        assertEquals(Set.of(70L, 71L), Set.copyOf(SerializationUtils.fromJsonStringToList((String) shown.getCustomParam("allReportProcessId"), Long.class)));
        assertEquals(Set.of(60L), SerializationUtils.deSerializeFromBase64((String) shown.getCustomParam("allOptionalTemplateIds")));
        assertEquals(Set.of(1003L), SerializationUtils.deSerializeFromBase64((String) shown.getCustomParam("selectEntityIds")));
    }

    @Test
    void importOpensTheImportFormForTheTreeOrganisations() {
        IFormView view = openWorkbench();
        FormRuntime.itemClick(view, "toolbarap", "btn_batch_import_data");

        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertEquals("bgm_importdata", shown.getFormId());
        assertEquals((Object) 1003L, shown.getCustomParam("currentEntityId"));
        assertTrue(new String(GZIPUtils.uncompress(java.util.Base64.getDecoder().decode((String) shown.getCustomParam("entityTreeIds"))))
                .matches("\\[100[34],100[34]\\]"));
    }

    @Test
    void importOfAParentOrganisationIsRefusedWhenTemplatesHaveNoPageDimensions() {
        EntityStore.loadSeedResource("report/params.json");
        IFormView view = openWorkbench();
        view.getPageCache().put("currentNodeIdCache", "1002");
        FormRuntime.itemClick(view, "toolbarap", "btn_batch_import_data");
        assertTrue(((FormView) view).getShownForms().isEmpty());
        assertTrue(FormRuntime.describe(view).contains("仅允许导入明细组织"));
    }
}

/*
 * Drives the template list form through FormRuntime. Each test resets the runtime and loads seed
 * data into EntityStore. It then opens the list for model 10 and clicks a catalog node, so the
 * bill list shows that catalog's templates. Toolbar clicks, confirmations and child-form closings
 * are replayed as a user would make them. Results are checked against the stored entities through
 * QueryServiceHelper, and against the notifications and shown forms that the FormView casts
 * expose. Rows are picked by primary key, so no test depends on the order of the list.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * The template list of a model whose catalog 费用类 holds 费用表 (T01, with a part, a read-only setting and a mobile
 * configuration) and 固定表 (T03, used by the task 年度编制), and whose catalog 收入类 holds 收入表 (T02).
 */
class BgTemplateListPluginTest {

    @BeforeEach
    void setUp() {
        // Resetting before loading the seed gives every test the same starting templates and
        // catalogs.
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/templates.json");
    }

    /**
     * The model id 10 goes in as the custom parameter KEY_MODEL_ID. The tree node key is the
     * catalog id written as a string, for example "202", and clicking it fills billlistap with
     * that catalog's templates.
     */
    private static IFormView openOnCatalog(String catalogId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_templatelist");
        param.setCustomParam("KEY_MODEL_ID", 10L);
        IFormView view = FormRuntime.open(param);
        FormRuntime.treeNodeClick(view, "templatecatalogtree", catalogId);
        return view;
    }

    /**
     * Walks every row of the current list and selects the index whose primary key equals
     * templateId. If no row matches, this call selects nothing. The key is cast to Long and
     * unboxed for the comparison, so a row with a null key would throw a NullPointerException.
     */
    private static void select(IFormView view, long templateId) {
        BillList list = view.getControl("billlistap");
        for (int i = 0; i < list.getCurrentListAllRowCollection().size(); i++) {
            if (templateId == (Long) list.getCurrentListAllRowCollection().get(i).getPrimaryKeyValue()) {
                FormRuntime.selectRows(view, "billlistap", i);
            }
        }
    }

    /**
     * True when at least one record of the entity has the field equal to the value. It checks that
     * related records were created or removed together with their template.
     */
    private static boolean exists(String entity, String field, Object value) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void copiesTheSelectedTemplateWithItsSettingsUnderANewNumber() {
        // Catalog 202 starts with two rows, templates 401 and 403. A successful copy of 401 raises
        // the count to three, which shows the copy stays in the same catalog.
        IFormView view = openOnCatalog("202");
        assertEquals(2, ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().size());
        select(view, 401L);
        FormRuntime.itemClick(view, "toolbarap", "btn_copytemplate");

        // The copy is found by its number: the source number T01 with the suffix copy gives
        // T01copy, and its name 费用表 gets the same suffix.
        DynamicObject copy = QueryServiceHelper.queryOne("eb_templateentity", "id,name,templatecatalog",
                new QFilter[]{new QFilter("number", "=", "T01copy")});
        assertNotNull(copy);
        assertEquals("费用表copy", copy.getString("name"));
        // Each related entity must hold a record that points at the new id, so the part, the
        // read-only setting and the mobile configuration are duplicated rather than left on the
        // source.
        assertTrue(exists("eb_templatepart", "template", copy.getLong("id")));
        assertTrue(exists("eb_dyntempl_readonlymems", "template", copy.getLong("id")));
        assertTrue(exists("eb_mobreportconfig", "template", copy.getLong("id")));
        assertEquals(3, ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    @Test
    void deletesAfterConfirmationATemplateNoTaskUses() {
        IFormView view = openOnCatalog("202");
        select(view, 403L);
        FormRuntime.itemClick(view, "toolbarap", "btn_deltemplate");
        // Template 403 is used by a task, so the delete is refused with a notification naming that
        // task, and the record remains.
        List<String> notes = ((FormView) view).getNotifications();
        assertTrue(notes.get(notes.size() - 1).contains("年度编制"));
        assertTrue(exists("eb_templateentity", "id", 403L));

        // Template 401 is used by no task, so the delete waits for Yes on the confirmation. After
        // it, the template and all three kinds of related record are gone.
        select(view, 401L);
        FormRuntime.itemClick(view, "toolbarap", "btn_deltemplate");
        FormRuntime.confirm(view, "delete_template_comfirm", MessageBoxResult.Yes);
        assertFalse(exists("eb_templateentity", "id", 401L));
        assertFalse(exists("eb_templatepart", "template", 401L));
        assertFalse(exists("eb_dyntempl_readonlymems", "template", 401L));
        assertFalse(exists("eb_mobreportconfig", "template", 401L));
    }

    @Test
    void exportsTheSelectedTemplatesAndOpensTheDesignerOfANewOne() throws Exception {
        IFormView view = openOnCatalog("202");
        select(view, 403L);
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        // Export leaves a client action whose param is the key of a temp-file cache entry, and the
        // workbook is read back from that entry. Only 403 was selected, so the sheet has two
        // physical rows, with T03 in the first cell of row 1.
        String url = (String) view.getService(IClientViewProxy.class).getActions().get(0).get("param");
        try (Workbook workbook = WorkbookFactory.create(
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(2, sheet.getPhysicalNumberOfRows());
            assertEquals("T03", sheet.getRow(1).getCell(0).getStringCellValue());
        }

        // Closing the add dialog under the callback key templateaddclosecallback_eb hands back the
        // entered template as serialized bytes.
        FormRuntime.itemClick(view, "toolbarap", "btn_addebtemplate");
        BgTemplate created = new BgTemplate();
        created.setName("新表");
        created.setNumber("T09");
        created.setTemplatetype(1);
        created.setTempversionString("V2");
        created.setDatasetID(40L);
        FormRuntime.closeChild(view, "templateaddclosecallback_eb", ObjectSerialUtil.toByteSerialized(created));
        List<FormShowParameter> shown = ((FormView) view).getShownForms();
        // The last shown form must be the designer. The BgTemplate passed to it in bgtemplate_info
        // carries catalog 202 and model 10 from the list, although the created object set neither.
        FormShowParameter designer = shown.get(shown.size() - 1);
        assertEquals("eb_dynamictemplate2", designer.getFormId());
        BgTemplate passed = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) designer.getCustomParam("bgtemplate_info"));
        assertEquals(202L, passed.getCatalog());
        assertEquals(10L, passed.getModelID());
    }

    @Test
    void aCopyKeepsTheRowPropertiesAndCatalogThatItsDesignerShows() {
        // This test loads its own seed instead of the default one, so it resets again first.
        FormRuntime.reset();
        EntityStore.loadSeedResource("standin/templatecopy.json");
        IFormView view = openOnCatalog("202");
        select(view, 401L);
        FormRuntime.itemClick(view, "toolbarap", "btn_copytemplate");
        // Clicks the number link of the second row, which is expected to be the copy, and checks
        // in the designer's described text that the copy keeps its number, its catalog and the row
        // property entry of rowpart1.
        FormRuntime.hyperLinkClick(view, "billlistap", "number", 1);

        String designer = FormRuntime.describe(FormRuntime.child(view, "eb_dynamictemplate2"));
        assertTrue(designer.contains("value template_number = T01copy"), designer);
        assertTrue(designer.contains("value template_catalog = 202"), designer);
        assertTrue(designer.contains("\"id\":\"row_rowpart1_prop_AccountType\",\"isProp\":true"), designer);
    }

    @Test
    void aTemplateLinkedAgainAfterItsDesignerClosedOpensTheDesignerAnew() {
        // The first row is T01, as the last assertion confirms.
        IFormView view = openOnCatalog("202");
        FormRuntime.hyperLinkClick(view, "billlistap", "number", 0);
        IFormView first = FormRuntime.child(view, "eb_dynamictemplate2");
        FormRuntime.close(first);
        FormRuntime.hyperLinkClick(view, "billlistap", "number", 0);

        IFormView second = FormRuntime.child(view, "eb_dynamictemplate2");
        // A second link must create a fresh designer, not return the closed instance, and the new
        // one must be open and loaded with T01.
        assertTrue(second != first && !((FormView) second).isClosed());
        assertEquals("T01", second.getModel().getValue("template_number"));
    }

    @Test
    void aSecondCopyTakesTheNextFreeNameAndNumber() {
        // Copying 401 twice: T01copy is already taken, so the second copy becomes T01copy1, and
        // its name likewise gets the suffix 1.
        IFormView view = openOnCatalog("202");
        select(view, 401L);
        FormRuntime.itemClick(view, "toolbarap", "btn_copytemplate");
        select(view, 401L);
        FormRuntime.itemClick(view, "toolbarap", "btn_copytemplate");
        assertEquals("费用表copy1", QueryServiceHelper.queryOne("eb_templateentity", "name",
                new QFilter[]{new QFilter("number", "=", "T01copy1")}).getString("name"));
    }

    @Test
    void refusesToDeleteATemplateUnderErpControlOrOpenForEditing() {
        IFormView view = openOnCatalog("202");
        // A mapping record in model 10 whose targetid is 401 puts that template under ERP control,
        // and deleting it is refused with a notification mentioning ERP.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("eb_erp_mappingrelation");
        mapping.set("model", 10L);
        mapping.set("entitynumber", "eb_templateentity");
        mapping.set("targetid", 401L);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        select(view, 401L);
        FormRuntime.itemClick(view, "toolbarap", "btn_deltemplate");
        List<String> notes = ((FormView) view).getNotifications();
        assertTrue(notes.get(notes.size() - 1).contains("ERP"));

        // A lock record on 403 held by user 99 makes the delete throw KDBizException instead of
        // notifying. The record stays.
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("eb_templatelock");
        lock.set("model", 10L);
        lock.set("template", 403L);
        lock.set("user", 99L);
        SaveServiceHelper.save(new DynamicObject[]{lock});
        select(view, 403L);
        assertThrows(KDBizException.class, () -> FormRuntime.itemClick(view, "toolbarap", "btn_deltemplate"));
        assertTrue(exists("eb_templateentity", "id", 403L));
    }

    @Test
    void deletingACatalogMovesItsTemplatesToItsParentAndAReadOnlyTemplateIsShownReadOnlyInReports() {
        // readonly.json is loaded on top of the default seed and adds template 404 to catalog 202
        // with rptreadonly set, so the list shows three rows.
        EntityStore.loadSeedResource("template/readonly.json");
        IFormView view = openOnCatalog("202");
        assertEquals(3, ((BillList) view.getControl("billlistap")).getShownRows().size());
        assertTrue(BusinessDataServiceHelper.loadSingle(404L, "eb_templateentity").getBoolean("rptreadonly"));

        // Once the catalog delete is confirmed, catalog 202 is gone and its three templates belong
        // to parent 201. The query sorts by id, so the list compares in a fixed order.
        FormRuntime.click(view, "btn_delete");
        FormRuntime.confirm(view, "delete_catalog_comfirm", MessageBoxResult.Yes);
        assertFalse(exists("eb_templatecatalog", "id", 202L));
        assertEquals(List.of(401L, 403L, 404L), QueryServiceHelper.query("eb_templateentity", "id",
                new QFilter("templatecatalog", "=", 201L).toArray(), "id").stream().map(t -> t.getLong("id")).toList());
    }

    @Test
    void movesACatalogAboveItsElderSibling() {
        // Catalog 203 follows its sibling 202. Moving it up swaps their sequences to 1 and 2, and
        // a second move at the top only gives a notification.
        IFormView view = openOnCatalog("203");
        FormRuntime.click(view, "btn_up");
        assertEquals(1, QueryServiceHelper.queryOne("eb_templatecatalog", "sequence",
                new QFilter[]{new QFilter("id", "=", 203L)}).getInt("sequence"));
        assertEquals(2, QueryServiceHelper.queryOne("eb_templatecatalog", "sequence",
                new QFilter[]{new QFilter("id", "=", 202L)}).getInt("sequence"));
        FormRuntime.click(view, "btn_up");
        List<String> notes = ((FormView) view).getNotifications();
        assertTrue(notes.get(notes.size() - 1).contains("最顶层"));
    }

    @Test
    void movesACatalogUpAmongSiblingsWithGapsInTheirSequences() {
        // The siblings are stored as 5, 9 and 12; the moved pair keeps its place after the first one.
        DynamicObject third = BusinessDataServiceHelper.newDynamicObject("eb_templatecatalog");
        // Catalog 204 joins parent 201 with sequence 12, which places it last among the siblings.
        third.set("id", 204L);
        third.set("model", 10L);
        third.set("parent", 201L);
        third.set("sequence", 12);
        SaveServiceHelper.save(new DynamicObject[]{third});
        IFormView view = openOnCatalog("204");
        FormRuntime.click(view, "btn_up");
        // The catalogs are sorted by sequence, so the check covers their order and not the exact
        // sequence values.
        assertEquals(List.of(202L, 204L, 203L), QueryServiceHelper.query("eb_templatecatalog", "id",
                new QFilter("parent", "=", 201L).toArray(), "sequence").stream().map(c -> c.getLong("id")).toList());
    }
}

/*
 * Drives the add-dimension form through the form runtime against seeded entity data and checks
 * what a save writes. That covers the dimension record, its base view and view group, renamed none
 * members, the ERP read-only lock, and membership in a business model, dataset and cube. Each test
 * opens the form through one of the open helpers, sets field values, clicks confirm and/or invokes
 * save, then queries the stored entities. seed runs before every test, so each test starts from
 * dimension/model.json; two tests load extra seed files on top of it.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class AddDimemsionPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dimension/model.json");
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Defaults to model 10 from the base seed; the business model tests pass model 20 explicitly.
     */
    private static FormView open(OperationStatus status, Long dimensionId) {
        return open(status, dimensionId, 10L);
    }

    /**
     * Tests pass a null id with ADDNEW and a stored dimension id with EDIT. The model id goes to
     * the form as the "model" custom param.
     */
    private static FormView open(OperationStatus status, Long dimensionId, Long modelId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_adddimension");
        parameter.setStatus(status);
        parameter.setPkId(dimensionId);
        parameter.setCustomParam("model", modelId);
        return (FormView) FormRuntime.open(parameter);
    }

    @Test
    void newDimensionGetsItsNumbersAndBaseView() {
        FormView view = open(OperationStatus.ADDNEW, null);
        FormRuntime.setValue(view, "number", "PRJ");
        FormRuntime.setValue(view, "shortnumber", "PR");
        FormRuntime.setValue(view, "name", "项目");
        // The confirm button: beforeClick fills the member model and numbers, then its save operation runs.
        FormRuntime.click(view, "bar_confirm");
        // Save runs after the confirm click, so the numbers filled in by beforeClick are already
        // on the model when the save operation runs.
        FormRuntime.invokeOperation(view, "save");

        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "id,status,membermodel,fieldmapped,dseq",
                new QFilter("number", "=", "PRJ").toArray());
        // These are the stored values expected for a new custom dimension: status C, the
        // user-defined member tree as member model, field mapping "2" and sequence 3.
        assertEquals("C", dim.getString("status"));
        assertEquals("epm_userdefinedmembertree", dim.getString("membermodel"));
        assertEquals("2", dim.getString("fieldmapped"));
        assertEquals(3, dim.getInt("dseq"));
        // The base view's number is the short number plus "001": "PR" gives "PR001". Its name is
        // the dimension name followed by a fixed suffix.
        DynamicObject baseView = QueryServiceHelper.queryOne("eb_dimensionview", "id,name,viewgroup",
                new QFilter("dimension", "=", dim.getLong("id")).and("number", "=", "PR001").toArray());
        assertEquals("项目维度基准视图", baseView.getString("name"));
        DynamicObject group = QueryServiceHelper.queryOne("eb_dimensionview_group", "defaultview,name",
                new QFilter("id", "=", baseView.getLong("viewgroup")).toArray());
        // The view group created with the base view points back to it as its default view.
        assertEquals(baseView.getLong("id"), group.getLong("defaultview"));
        // For a newly added dimension the form returns "addNew" as its return data.
        assertEquals("addNew", view.getReturnData());
    }

    @Test
    void renamingACustomDimensionRenamesItsNoneMember() {
        // Dimension 13 is a stored custom dimension. In EDIT status its number field is disabled,
        // so only the name can change.
        FormView view = open(OperationStatus.EDIT, 13L);
        assertFalse(view.isEnable("number"));
        FormRuntime.setValue(view, "name", "成本");
        // Here save runs before the confirm click, the reverse of the add test.
        FormRuntime.invokeOperation(view, "save");
        FormRuntime.click(view, "bar_confirm");

        // Renaming the dimension also renames its none member 302 and the matching view member 47,
        // which both keep the same prefix before the new name. Base view 45 takes the new name
        // with the base view suffix.
        assertEquals("不区分成本", QueryServiceHelper.queryOne("epm_userdefinedmembertree", "name",
                new QFilter("id", "=", 302L).toArray()).getString("name"));
        assertEquals("不区分成本", QueryServiceHelper.queryOne("eb_viewmember", "name",
                new QFilter("id", "=", 47L).toArray()).getString("name"));
        assertEquals("成本维度基准视图", QueryServiceHelper.queryOne("eb_dimensionview", "name",
                new QFilter("id", "=", 45L).toArray()).getString("name"));
    }

    @Test
    void dimensionUnderErpControlIsReadOnly() {
        // Dimension 11 is under ERP control in the seed, so the form disables the name field and
        // the confirm button and shows a tip instead.
        FormView view = open(OperationStatus.EDIT, 11L);
        assertFalse(view.isEnable("name"));
        assertFalse(view.isEnable("bar_confirm"));
        // Passing the notifications as the failure message shows what was actually shown when the
        // assertion fails.
        assertTrue(view.getNotifications().contains("tip: 所选数据受ERP管控，不允许修改维度。"), view.getNotifications().toString());
    }

    @Test
    void newDimensionOfNewModelJoinsTheBusinessModelDatasetAndCube() {
        // eb-model.json adds model 20 with business model 30 and dataset 32. The cube EB01_DS01
        // gets one stored cell so it already holds data when the new dimension is added.
        EntityStore.loadSeedResource("dimension/eb-model.json");
        try (OlapConnection cube = new OlapConnection("EB01_DS01")) {
            cube.save(Map.of("Entity", "E01"), "money", 5);
        }
        FormView view = open(OperationStatus.ADDNEW, null, 20L);
        FormRuntime.setValue(view, "number", "PRJ");
        FormRuntime.setValue(view, "shortnumber", "PR");
        FormRuntime.setValue(view, "name", "项目");
        FormRuntime.click(view, "bar_confirm");
        FormRuntime.invokeOperation(view, "save");

        long dimId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "PRJ").toArray()).getLong("id");
        // The new dimension is appended after the existing dimension 21 in the business model's
        // view entries and is the only dimension row of the dataset.
        assertEquals(List.of(21L, dimId), BusinessDataServiceHelper.loadSingle(30L, "eb_businessmodel").getDynamicObjectCollection("viewentry")
                .stream().map(row -> row.getLong("dimension")).collect(Collectors.toList()));
        assertEquals(List.of(dimId), BusinessDataServiceHelper.loadSingle(32L, "eb_dataset").getDynamicObjectCollection("entryentity")
                .stream().map(row -> row.getLong("datasetdim")).collect(Collectors.toList()));
        try (OlapConnection cube = new OlapConnection("EB01_DS01")) {
            // Existing cube data is filed under the none member of the new dimension. Its name is
            // the short number plus "None": "PR" gives "PRNone", under dimension number PRJ.
            assertEquals("PRNone", cube.select(Map.of()).get(0).getMember("PRJ"));
        }
        // Unlike the model 10 case, no dimension view is created for a dimension of this model.
        assertFalse(QueryServiceHelper.exists("eb_dimensionview", new QFilter("dimension", "=", dimId).toArray()));
    }

    @Test
    void savingADimensionOfTheBusinessModelAgainAddsItNoSecondTime() {
        // The second seed already has dimension 23 in business model 30 and dataset 32, so saving
        // it again must not append a second row.
        EntityStore.loadSeedResource("dimension/eb-model.json");
        EntityStore.loadSeedResource("dimension/eb-model-saved.json");
        FormView view = open(OperationStatus.EDIT, 23L, 20L);
        FormRuntime.setValue(view, "name", "工程项目");
        FormRuntime.invokeOperation(view, "save");

        // A closed view means the save went through; the messages are printed if it did not.
        assertTrue(view.isClosed(), view.getMessages().toString());
        // Both entries still have two rows after the save, as before it.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(30L, "eb_businessmodel").getDynamicObjectCollection("viewentry").size());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(32L, "eb_dataset").getDynamicObjectCollection("entryentity").size());
    }
}

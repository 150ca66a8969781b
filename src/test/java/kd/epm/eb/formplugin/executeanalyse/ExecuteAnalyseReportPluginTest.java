/*
 * Tests the execution analysis report for model 10 and scheme 80 over cube M01_DS01. Without a
 * licence the form closes. Behind the licence, a scheme of rows, columns and pages is stored on
 * scheme 80, cells are written to the cube, and a search fills one row per account with its
 * budget, actual, rate and balance. The last test calls the query service directly and checks the
 * same four figures for the root and one account. Together the two tests show the rate is actual
 * over budget and the balance is budget minus occupation and actual.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.formplugin.BehindLicence;

class ExecuteAnalyseReportPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        // Forms, cubes and the model cache are all cleared before the seed loads, because cell()
        // writes to cube M01_DS01 and dimension() reads model 10 through the cache.
        OlapConnection.resetAll();
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("executeanalyse/model.json");
    }

    @Test
    void theReportStaysClosedWithoutALicence() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_execanalysereport");
        param.setCustomParam("model", 10L);
        param.setCustomParam("schemeId", 80L);
        IFormView view = FormRuntime.open(param);
        String shown = FormRuntime.describe(view);
        // Opened without BehindLicence, the form ends up closed and its description carries the
        // licence message.
        assertTrue(shown.contains("form eb_execanalysereport (closed)"), shown);
        assertTrue(shown.contains("No licence for bgm/eb_execanalysereport."), shown);
    }

    /** The analysis scheme of the seed: the accounts below the root by row, E01 by column, money of V1 by page. */
    private static void scheme() {
        // Account is the only row dimension, using ALL_EXCLUDE on the root. Entity E01 is the only
        // column, and Metric, Version and DataType are fixed as pages with ONLY.
        SchemeDimension dimensions = new SchemeDimension();
        dimensions.getRowDimensions().add(dimension(12L, "Account", "Account", RangeEnum.ALL_EXCLUDE));
        dimensions.getColDimensions().add(dimension(11L, "Entity", "E01", RangeEnum.ONLY));
        dimensions.getPageDimensions().add(dimension(13L, "Metric", "Money", RangeEnum.ONLY));
        dimensions.getPageDimensions().add(dimension(14L, "Version", "V1", RangeEnum.ONLY));
        dimensions.getPageDimensions().add(dimension(15L, "DataType", "Budget", RangeEnum.ONLY));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(80L, "eb_execschemeentity");
        // The dimensions are stored Base64-serialized in the memberjson field of scheme 80, the
        // schemeId the report is opened with.
        scheme.set("memberjson", SerializationUtils.serializeToBase64(dimensions));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Builds a scheme dimension that holds one member of model 10. The member model comes from the
     * cached dimension, and the range index is set on the picked member. The member list is
     * wrapped in a new ArrayList, so unlike List.of it can be changed.
     */
    private static Dimension dimension(long id, String number, String member, RangeEnum range) {
        Dimension dimension = new Dimension(id, number, number);
        dimension.setMemberModel(ModelCacheContext.getOrCreate(10L).getDimension(number).getMemberModel());
        Member picked = Member.loadFormCache(ModelCacheContext.getOrCreate(10L).getMember(number, member));
        picked.setRange(range.getIndex());
        dimension.setMembers(new ArrayList<>(List.of(picked)));
        return dimension;
    }

    /**
     * Behind the licence check: the query shows each account's budget, actual, rate and balance; the members show by
     * number, a unit button shows the figures in thousands, and a balance cell opens its balance detail.
     */
    @Test
    void showsBudgetActualRateAndBalanceByRowBehindTheLicence() {
        EntityStore.loadSeedResource("executeanalyse/scheme.json");
        EntityStore.loadSeedResource("executeanalyse/apps.json");
        scheme();
        // A01 has no occupation and A02 has no actual, so each of them shows a different half of
        // the balance formula.
        cell("A01", "Budget", 1000);
        cell("A01", "Actual", 600);
        cell("A02", "Budget", 500);
        cell("A02", "Occupation", 100);
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_execanalysereport");
        param.setCustomParam("model", 10L);
        param.setCustomParam("schemeId", 80L);
        param.setCustomParam("dataset", 31L);
        // Passing model 10, scheme 80 and dataset 31 through BehindLicence gets the form past the
        // licence check that closed it in the other test.
        IFormView view = BehindLicence.open(param);

        FormRuntime.search(view, "reportfilterap", null);
        // For A01, the rate is 600 / 1000 = 60.00% and the balance is 1000 - 600 = 400. For A02,
        // the rate is 0 / 500 = 0.00% and the balance is 500 - 100 occupation = 400.
        assertEquals("[202, 销售收入, 1000.0, 600.0, 60.00%, 400.0]", row(view, 0));
        assertEquals("[203, 服务收入, 500.0, 0.0, 0.00%, 400.0]", row(view, 1));

        FormRuntime.itemClick(view, "toolbarap", "btn_shownumber0");
        // Unit 3 divides the money figures by 1000, so 1000, 600 and 400 show as 1.0, 0.6 and 0.4.
        // The rate is left as is, and shownumber0 swaps the name 销售收入 for the number A01.
        FormRuntime.itemClick(view, "toolbarap", "btn_unit3");
        assertEquals("[202, A01, 1.0, 0.6, 60.00%, 0.4]", row(view, 0));

        FormRuntime.hyperLinkClick(view, "entryentity1", "entryentity_e01_controlbalance", 0);
        FormView detail = (FormView) FormRuntime.child(view, "eb_balancecaldetail");
        String description = String.valueOf(detail.getControlMetadata().get("disciptionflex"));
        // The detail spells out A01's balance as 1,000.00 * 1 - (0.00 + 600.00) = 400.00, the same
        // figure as in the row.
        assertTrue(description.contains("可用预算余额：400.00。") && description.contains("1,000.00 * 1 - (0.00 + 600.00)"), description);
    }

    /**
     * Reads six fixed columns of one row into a list whose toString is compared: the account, its
     * text, and E01's budget, actual, rate and balance.
     */
    private static String row(IFormView view, int row) {
        List<Object> cells = new ArrayList<>();
        for (String key : new String[]{"entryentity_account", "entryentity_account_text", "entryentity_e01_budget",
                "entryentity_e01_actual", "entryentity_e01_budactrate", "entryentity_e01_controlbalance"}) {
            cells.add(view.getModel().getValue(key, row));
        }
        return cells.toString();
    }

    /**
     * Writes one money value at the given account and data type. Entity E01, Metric Money and
     * Version V1 are fixed, and the connection closes after each write.
     */
    private static void cell(String account, String dataType, int money) {
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", "E01");
        members.put("Account", account);
        members.put("DataType", dataType);
        members.put("Metric", "Money");
        members.put("Version", "V1");
        try (OlapConnection connection = new OlapConnection("M01_DS01")) {
            connection.save(members, "money", new BigDecimal(money));
        }
    }

    @Test
    void sumsBudgetActualAndOccupationIntoTheRateAndTheBalance() {
        cell("A01", "Budget", 1000);
        cell("A01", "Actual", 600);
        cell("A01", "Occupation", 100);
        cell("A02", "Budget", 500);
        // Model 10 and dataset 31 are the same ids the report opens with.
        AnalyseQueryParameter query = new AnalyseQueryParameter(10L, 31L, false);
        // Rows are asked for the root Account and for A01. A02 only feeds into the root's totals.
        query.getQueryParam().put("Account", Arrays.asList("Account", "A01"));
        query.getQueryParam().put("Entity", Arrays.asList("E01"));
        query.setRowDimKeys(Arrays.asList("Account"));
        query.setColDimKey("Entity");
        // colKeys maps each E01 column key to its value type, and colKeyList fixes the position of
        // each value within a row's array.
        Map<String, String> colKeys = new HashMap<>();
        for (String type : new String[]{"budget", "actual", "budactrate", "controlbalance"}) {
            colKeys.put("entryentity_e01_" + type, type);
        }
        query.setColKeys(colKeys);
        query.setColKeyList(Arrays.asList("entryentity_e01_budget", "entryentity_e01_actual", "entryentity_e01_budactrate",
                "entryentity_e01_controlbalance"));
        AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();
        Map<String, Object[]> rows = service.convertMap(service.getAnalyseData(query), query);
        // The root sums to a budget of 1000 + 500 = 1500 and an actual of 600, giving a rate of
        // 600 / 1500 = 40.00% and a balance of 1500 - (100 + 600) = 800. A01 alone gives 1000 -
        // (100 + 600) = 300.
        assertEquals("[1500, 600, 40.00%, 800]", Arrays.toString(rows.get("Account")));
        assertEquals("[1000, 600, 60.00%, 300]", Arrays.toString(rows.get("A01")));
    }
}

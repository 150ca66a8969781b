package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;

class ExecuteAnalyseReportPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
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
        assertTrue(shown.contains("form eb_execanalysereport (closed)"), shown);
        assertTrue(shown.contains("No licence for bgm/eb_execanalysereport."), shown);
    }

    private static void cell(String account, String dataType, int money) {
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", "E01");
        members.put("Account", account);
        members.put("DataType", dataType);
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
        AnalyseQueryParameter query = new AnalyseQueryParameter(10L, 31L, false);
        query.getQueryParam().put("Account", Arrays.asList("Account", "A01"));
        query.getQueryParam().put("Entity", Arrays.asList("E01"));
        query.setRowDimKeys(Arrays.asList("Account"));
        query.setColDimKey("Entity");
        Map<String, String> colKeys = new HashMap<>();
        for (String type : new String[]{"budget", "actual", "budactrate", "controlbalance"}) {
            colKeys.put("entryentity_e01_" + type, type);
        }
        query.setColKeys(colKeys);
        query.setColKeyList(Arrays.asList("entryentity_e01_budget", "entryentity_e01_actual", "entryentity_e01_budactrate",
                "entryentity_e01_controlbalance"));
        AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();
        Map<String, Object[]> rows = service.convertMap(service.getAnalyseData(query), query);
        assertEquals("[1500, 600, 40.00%, 800]", Arrays.toString(rows.get("Account")));
        assertEquals("[1000, 600, 60.00%, 300]", Arrays.toString(rows.get("A01")));
    }
}

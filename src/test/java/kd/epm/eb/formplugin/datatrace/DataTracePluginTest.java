/*
 * Tests the data trace form, whose front end and plugin talk through one custom control. Commands
 * go in as custom events carrying a JSON envelope of cmd and data, and each reply is read back
 * from the control's PropsData. Every test opens the form on a six-dimension cell of model 10 and
 * dataset 50, and opening already pushes an init reply with the cell's value. The tests cover
 * drilling, paging, search, the expanded list, filtering, rules and details. They also cover
 * opening other forms: member edit, audit log, offset records, reports and source bills, checked
 * through FormRuntime.describe or the view's shown forms. Some tests load extra seed resources or
 * switch the current user in RequestContext.
 */
package kd.epm.eb.formplugin.datatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.formplugin.forecast.model.PropsData;
import kd.sdk.epm.eb.ext.IDataGatherSourceBill;
import kd.sdk.epm.eb.pojo.ExtSourceBill;

/**
 * The data trace form on a model of six dimensions whose cube holds
 * E0101/A0101 = 100, E0102/A0101 = 50 and E0101/A0102 = 30 (FY2026, V1, Budget, Money).
 */
class DataTracePluginTest {

    /**
     * Key of the custom control that carries both directions of the protocol: commands arrive as
     * its custom events, and replies are read from its data.
     */
    private static final String CONTROL = "customcontrolap";

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        // model.json holds the six-dimension model and the cube values listed on the class; tests
        // that need more data load further resources on top of it.
        EntityStore.loadSeedResource("datatrace/model.json");
    }

    /**
     * Every cell pins BudgetPeriod, Version, DataType and Metric, so only Entity and Account vary,
     * and LinkedHashMap keeps the six dimensions in this order in the JSON sent.
     */
    private static Map<String, String> cell(String entity, String account) {
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", account);
        cell.put("BudgetPeriod", "FY2026");
        cell.put("Version", "V1");
        cell.put("DataType", "Budget");
        cell.put("Metric", "Money");
        return cell;
    }

    private static IFormView open(String entity, String account) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_datatrace");
        param.setCustomParam("modelId", 10L);
        param.setCustomParam("dataSetId", "50");
        // allDimNum is the cell being traced, and opening computes it at once, so pushed can read
        // the init reply without sending a command. dataSetId goes as the string 50 here but as a
        // long in the unit test, so both types are exercised.
        param.setCustomParam("allDimNum", new JSONObject(new LinkedHashMap<>(cell(entity, account))));
        return FormRuntime.open(param);
    }

    /** What the form last pushed to its custom control: the response, or null for an ack. */
    private static JSONObject pushed(IFormView view) {
        PropsData props = (PropsData) ((CustomControl) view.getControl(CONTROL)).getData();
        // The control's data is a JSON string; a null payload means the last command only
        // acknowledged, as the commands that open another form or a download do.
        return props.getData() == null ? null : JSON.parseObject((String) props.getData());
    }

    private static JSONObject send(IFormView view, String cmd, Map<String, Object> data) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("cmd", cmd);
        args.put("data", data);
        // The reply is read straight after the event, so each send returns the answer to that
        // command rather than an earlier push.
        FormRuntime.customEvent(view, CONTROL, "eb_datatrace", JSON.toJSONString(args));
        return pushed(view);
    }

    private static Map<String, Object> req(Map<String, String> memInfo) {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("memInfo", memInfo);
        // Commands take the dataset from this request field rather than from the form's dataSetId,
        // as commandsWithoutDatasetFailWithAMessage shows by removing it.
        req.put("datasetId", "50");
        return req;
    }

    @Test
    void initSumsTheCellAndOffersItsNonLeafDimensionsForDrilling() {
        JSONObject data = pushed(open("E01", "A01")).getJSONObject("data");
        // 180 is the E01/A01 total: 100 (E0101/A0101) + 50 (E0102/A0101) + 30 (E0101/A0102);
        // valueType is AGG for this parent cell, against FUNC for the rule-computed cell in the
        // getRule test.
        assertEquals(0, new BigDecimal("180").compareTo(data.getBigDecimal("value")));
        assertEquals("收入", data.getString("indicatorName"));
        assertEquals("AGG", data.getString("valueType"));
        JSONArray drill = data.getJSONArray("drillDimensions");
        // Only Entity and Account are non-leaf in this cell, so the four pinned dimensions offer
        // no drill.
        assertEquals(2, drill.size());
        assertEquals("Entity", drill.getJSONObject(0).getString("dimNum"));
        assertEquals("Account", drill.getJSONObject(1).getString("dimNum"));
    }

    @Test
    void drillListsOnlyChildrenWithData() {
        IFormView view = open("E01", "A01");
        Map<String, Object> req = req(cell("E01", "A01"));
        req.put("dimNum", "Entity");
        // The drill reply puts the drilled member E01 as the first node, with its children inline
        // under it.
        JSONObject root = send(view, "drill", req).getJSONObject("data").getJSONArray("nodes").getJSONObject(0);
        assertEquals("E01", root.getString("memNum"));
        JSONArray children = root.getJSONArray("inlineChildren");
        assertEquals(2, children.size());
        assertEquals("E0101", children.getJSONObject(0).getString("memNum"));
        // E0101 sums 100 + 30 = 130 across A0101 and A0102, and E0102 holds 50; children without
        // data are left out, so only these two appear.
        assertEquals(0, new BigDecimal("130").compareTo(children.getJSONObject(0).getBigDecimal("value")));
        assertEquals("E0102", children.getJSONObject(1).getString("memNum"));
    }

    @Test
    void loadChildrenPagesAfterTheLastMember() {
        IFormView view = open("E01", "A01");
        Map<String, Object> req = req(cell("E01", "A01"));
        req.put("dimNum", "Entity");
        req.put("parentMemNum", "E01");
        req.put("lastMemNum", "E0101");
        JSONObject data = send(view, "loadChildren", req).getJSONObject("data");
        // total counts both children of E01, while nodes holds only those after lastMemNum E0101,
        // so paging resumes at E0102.
        assertEquals(2, data.getIntValue("total"));
        assertEquals(1, data.getJSONArray("nodes").size());
        assertEquals("E0102", data.getJSONArray("nodes").getJSONObject(0).getString("memNum"));
    }

    @Test
    void searchFindsMembersByNameWithTheirPath() {
        IFormView view = open("E01", "A01");
        Map<String, Object> req = req(cell("E01", "A01"));
        req.put("dimNum", "Entity");
        // The keyword is matched against member names, not numbers; it hits only E0102, whose
        // value under A01 is 50.
        req.put("keyword", "华南");
        JSONArray results = send(view, "searchNode", req).getJSONObject("data").getJSONArray("results");
        assertEquals(1, results.size());
        assertEquals("E0102", results.getJSONObject(0).getString("memNum"));
        assertEquals(0, new BigDecimal("50").compareTo(results.getJSONObject(0).getBigDecimal("value")));
    }

    @Test
    void expandAllListsTheLeafCellsInDimensionOrder() {
        IFormView view = open("E01", "A01");
        JSONObject data = send(view, "expandAll", req(cell("E01", "A01"))).getJSONObject("data");
        // total 3 is the three leaf cells with data under E01/A01; the first row is E0101/A0101 =
        // 100, cells show member names, and the value column comes last.
        assertEquals(3, data.getIntValue("total"));
        JSONArray rows = data.getJSONArray("rows");
        assertEquals("华东公司", rows.getJSONObject(0).getJSONObject("cells").getString("Entity"));
        assertEquals("产品收入", rows.getJSONObject(0).getJSONObject("cells").getString("Account"));
        assertEquals(0, new BigDecimal("100").compareTo(rows.getJSONObject(0).getBigDecimal("value")));
        assertEquals("value", data.getJSONArray("columns").getJSONObject(data.getJSONArray("columns").size() - 1).getString("type"));
    }

    @Test
    void filterListFiltersByMemberNameAndSortsByValue() {
        IFormView view = open("E01", "A01");
        Map<String, Object> req = req(cell("E01", "A01"));
        Map<String, String> filters = new LinkedHashMap<>();
        // The name filter 华东 keeps E0101's two cells, and the ascending value sort puts 30 (A0102)
        // before 100 (A0101).
        filters.put("Entity", "华东");
        req.put("filters", filters);
        req.put("sortField", "value");
        req.put("sortOrder", "asc");
        JSONArray rows = send(view, "filterList", req).getJSONObject("data").getJSONArray("rows");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("30").compareTo(rows.getJSONObject(0).getBigDecimal("value")));
        assertEquals(0, new BigDecimal("100").compareTo(rows.getJSONObject(1).getBigDecimal("value")));
    }

    @Test
    void getRuleShowsTheRightSideOfTheRuleThatComputesTheCell() {
        IFormView view = open("E0101", "A0102");
        // A0102 on the leaf E0101 is computed by a rule, so init already marks the cell FUNC.
        assertEquals("FUNC", pushed(view).getJSONObject("data").getString("valueType"));
        JSONObject data = send(view, "getRule", req(cell("E0101", "A0102"))).getJSONObject("data");
        assertEquals("R001", data.getString("ruleCode"));
        // targetValue is the cell's own 30; the first element is a chip for the member 产品收入
        // carrying its value 100, followed by the operator *.
        assertEquals(0, new BigDecimal("30").compareTo(data.getBigDecimal("targetValue")));
        JSONArray elements = data.getJSONArray("elements");
        assertEquals("chip", elements.getJSONObject(0).getString("type"));
        assertEquals("产品收入", elements.getJSONObject(0).getString("name"));
        assertEquals(0, new BigDecimal("100").compareTo(elements.getJSONObject(0).getBigDecimal("value")));
        assertEquals("*", elements.getJSONObject(1).getString("symbol"));
    }

    @Test
    void getRuleFailsWhenNoRuleCoversTheCell() {
        IFormView view = open("E0101", "A0101");
        JSONObject resp = send(view, "getRule", req(cell("E0101", "A0101")));
        assertFalse(resp.getBooleanValue("success"));
        // No rule covers E0101/A0101, so the reply is a failure with this message instead of rule
        // data.
        assertEquals("未找到匹配的计算规则", resp.getString("message"));
        // The rule covers A0102 on leaf cells only, so the same account under a parent entity has none.
        resp = send(view, "getRule", req(cell("E01", "A0102")));
        assertEquals("未找到匹配的计算规则", resp.getString("message"));
    }

    @Test
    void commandsWithoutDatasetFailWithAMessage() {
        IFormView view = open("E01", "A01");
        Map<String, Object> req = req(cell("E01", "A01"));
        // The form was opened with a dataset, yet the command fails once the request lacks
        // datasetId.
        req.remove("datasetId");
        req.put("dimNum", "Entity");
        JSONObject resp = send(view, "drill", req);
        assertFalse(resp.getBooleanValue("success"));
        assertEquals("缺少数据集ID参数，请刷新页面后重试。", resp.getString("message"));
    }

    @Test
    void editDimensionOpensTheMemberDialogAndItsResultRefreshesTheCell() {
        IFormView view = open("E01", "A01");
        send(view, "editDimension", req(cell("E01", "A01")));
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown eb_datatrace_member_edit"), shown);
        // The member dialog returns a full cell map; swapping E01 for E0102 makes the form push
        // resetData with that cell's value 50.
        FormRuntime.closeChild(view, "eb_datatrace_edit_dim", new LinkedHashMap<>(cell("E0102", "A01")));
        JSONObject resp = pushed(view);
        assertEquals("resetData", resp.getString("cmd"));
        assertEquals(0, new BigDecimal("50").compareTo(resp.getJSONObject("data").getBigDecimal("value")));

        // btn_reset goes back to the cell the form opened with, which restores the 180 total.
        FormRuntime.itemClick(view, "toolbarap", "btn_reset");
        assertEquals(0, new BigDecimal("180").compareTo(pushed(view).getJSONObject("data").getBigDecimal("value")));
    }

    @Test
    void auditLogAndOffsetRecordsOpenWithTheCellsMembers() {
        IFormView view = open("E0101", "A0101");
        // Both commands only open forms, so the control gets an acknowledgement and pushed returns
        // null.
        assertNull(send(view, "viewAuditLog", req(cell("E0101", "A0101"))));
        assertNull(send(view, "viewOffsetRecord", req(cell("E0101", "A0101"))));
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown eb_trace_olaplog_v2"), shown);
        // The audit log form receives the cell's members as id lists per dimension, and the
        // offset-record list receives KEY_BUSMODEL_ID as a parameter.
        assertTrue(shown.contains("Entity=[{id=1003}]"), shown);
        assertTrue(shown.contains("form shown bos_list"), shown);
        assertTrue(shown.contains("KEY_BUSMODEL_ID=40"), shown);
    }

    @Test
    void downloadWritesTheListToAnExcelFile() throws Exception {
        IFormView view = open("E01", "A01");
        // Download pushes no payload; the file URL arrives as the param of the last client action
        // and is read from the temp file cache.
        assertNull(send(view, "downloadDrillList", req(cell("E01", "A01"))));
        List<Map<String, Object>> actions = view.getService(IClientViewProxy.class).getActions();
        String url = (String) actions.get(actions.size() - 1).get("param");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // 4 rows are one header row plus the three leaf cells of the expanded list; row 1
            // holds E0101's name first and the value 100 in its last cell.
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            assertEquals("组织", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("华东公司", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(100d, sheet.getRow(1).getCell(sheet.getRow(1).getLastCellNum() - 1).getNumericCellValue());
        }
    }

    @Test
    void aReportUnitScalesTheValueAndShowsOnTheUnitButton() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_datatrace");
        param.setCustomParam("modelId", 10L);
        param.setCustomParam("dataSetId", 50L);
        param.setCustomParam("allDimNum", new JSONObject(new LinkedHashMap<>(cell("E01", "A01"))));
        // With dataunit 1, values are shown in thousands: 180 becomes 0.18, and btn_unit1 is bold
        // while btn_unit0 stays normal.
        param.setCustomParam("dataunit", "1");
        IFormView view = FormRuntime.open(param);
        assertEquals(0, new BigDecimal("0.18").compareTo(pushed(view).getJSONObject("data").getBigDecimal("value")));
        assertEquals("bold", ((FormView) view).getControlMetadata().get("btn_unit1").get("fw"));
        assertEquals("normal", ((FormView) view).getControlMetadata().get("btn_unit0").get("fw"));
    }

    @Test
    void openReportShowsTheReportProcessAtTheCell() {
        IFormView view = open("E0101", "A0101");
        Map<String, Object> req = new LinkedHashMap<>();
        // openReport needs only reportId and memInfo, with no datasetId, and passes the id on as
        // reportProcessId.
        req.put("reportId", "501");
        req.put("memInfo", cell("E0101", "A0101"));
        assertNull(send(view, "openReport", req));
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown eb_reportprocessview"), shown);
        assertTrue(shown.contains("reportProcessId=501"), shown);
    }

    @Test
    void openSourceDocLetsOnlyTheApplierOrAModelManagerOpenAnAdjustBill() {
        EntityStore.loadSeedResource("datatrace/detail.json");
        IFormView view = open("E0101", "A0101");
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("id", "81");
        req.put("docTypeNum", "bgm_adjustbill");
        // With the default user the request returns this refusal instead of opening the bill;
        // after switching to user 90 the same request opens bgm_adjustbill.
        JSONObject resp = send(view, "openSourceDoc", req);
        assertEquals("非单据创建人，禁止跳转。", resp.getString("message"));
        RequestContext.get().setCurrUserId(90L);
        assertNull(send(view, "openSourceDoc", req));
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("form shown bgm_adjustbill"), shown);
    }

    @Test
    void openSourceReportOpensTheSourceModelsReportOfThisTenantAndNotAnotherTenants() {
        // erpsource.json adds the source side reached through processId 910; the opened report is
        // described by a Base64-serialized ReportEntryDto in its custom params.
        EntityStore.loadSeedResource("datatrace/erpsource.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_datatrace");
        param.setCustomParam("modelId", 10L);
        param.setCustomParam("dataSetId", "50");
        param.setCustomParam("processId", "910");
        param.setCustomParam("allDimNum", new JSONObject(new LinkedHashMap<>(cell("E0101", "A0101"))));
        FormView view = (FormView) FormRuntime.open(param);
        send(view, "openSourceReport", req(cell("E0101", "A0101")));
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("eb_workbenchreport", shown.getFormId());
        ReportEntryDto report = SerializationUtils.deSerializeFromBase64((String) shown.getCustomParam("ReportEntryDto"));
        assertEquals(List.of(11070L, "收入表（ERP）", "M02"), List.of(report.getReportProcessId(), report.getTemplateName(), report.getModelNumber()));

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(920L, "eb_erpreceivescheme");
        // Saving scheme 920 with another tenantcode makes the same command fail with a
        // cross-tenant message instead of opening a report.
        scheme.set("tenantcode", "other");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        JSONObject resp = send(view, "openSourceReport", req(cell("E0101", "A0101")));
        assertFalse(resp.getBooleanValue("success"));
        assertTrue(resp.getString("message").contains("cross-tenant service unavailable"), resp.toJSONString());
    }

    /** A write to the cell, as the OLAP operation log records it. */
    private static void logOperation(Map<String, String> cell, String opType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_olapoplog");
        log.set("model", 10L);
        log.set("cube", "M01_DS01");
        log.set("dimmembers", JSON.toJSONString(cell));
        // optype and optarget both carry opType; together with opuser 90 and the current time,
        // this row ties an operation to the cell stored in dimmembers.
        log.set("optype", opType);
        log.set("optarget", opType);
        log.set("opuser", 90L);
        log.set("createtime", new Date());
        SaveServiceHelper.save(log);
    }

    /** An external system's bills behind gathered data, registered in META-INF/services. */
    public static class GatheredBills implements IDataGatherSourceBill {
        @Override
        public List<ExtSourceBill> queryExtBills(Long modelId, long datasetId, Map<String, String> memInfoMap) {
            // One bill per call: its number is GL- plus the request's Entity member and its page
            // is gl_voucher, so the detail for E0102 shows GL-E0102.
            ExtSourceBill bill = new ExtSourceBill();
            bill.setBillNo("GL-" + memInfoMap.get("Entity"));
            bill.setPageNum("gl_voucher");
            return Collections.singletonList(bill);
        }
    }

    @Test
    void detailOfGatheredDataListsTheExternalSystemsBills() {
        // A datagather write on E0102/A0101 is logged before opening, and getDetail then lists the
        // bill from GatheredBills for that cell.
        logOperation(cell("E0102", "A0101"), "datagather");
        IFormView view = open("E0102", "A0101");
        JSONObject doc = send(view, "getDetail", req(cell("E0102", "A0101"))).getJSONObject("data")
                .getJSONArray("sourceDocs").getJSONObject(0);
        assertEquals("GL-E0102", doc.getString("docCode"));
        assertEquals("gl_voucher", doc.getString("docTypeNum"));
    }

    @Test
    void detailOfAnAdjustedCellListsItsAdjustBills() {
        EntityStore.loadSeedResource("datatrace/detail.json");
        // detail.json and detail.sql supply the adjust bill ADJ-001 and its applicant for this
        // cell, while the adjust log sets the operation code.
        EntityStore.loadSeedResource("datatrace/detail.sql");
        logOperation(cell("E0101", "A0101"), "adjust");
        IFormView view = open("E0101", "A0101");
        JSONObject data = send(view, "getDetail", req(cell("E0101", "A0101"))).getJSONObject("data");
        assertEquals("adjust", data.getString("operationCode"));
        // dimensionCombo has one entry per dimension of the six-dimension cell, and sourceDocs is
        // the first visible tab.
        assertEquals(6, data.getJSONArray("dimensionCombo").size());
        JSONObject doc = data.getJSONArray("sourceDocs").getJSONObject(0);
        assertEquals("ADJ-001", doc.getString("docCode"));
        assertEquals("bgm_adjustbill", doc.getString("docTypeNum"));
        assertEquals("张三", doc.getString("applicant"));
        assertEquals("sourceDocs", data.getJSONArray("visibleTabs").getString(0));
    }

    @Test
    void detailOfAControlledActualListsTheBillsThatOccupiedTheBudget() {
        // control.json and control.sql describe model 11 with dataset 150, whose cell uses
        // ChangeType Occupation in place of BudgetPeriod.
        EntityStore.loadSeedResource("datatrace/control.json");
        EntityStore.loadSeedResource("datatrace/control.sql");
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", "E1");
        cell.put("Account", "A1");
        cell.put("Version", "ACTUAL");
        cell.put("DataType", "Actual");
        cell.put("ChangeType", "Occupation");
        cell.put("Metric", "Money");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_datatrace");
        param.setCustomParam("modelId", 11L);
        param.setCustomParam("dataSetId", 150L);
        param.setCustomParam("allDimNum", new JSONObject(new LinkedHashMap<>(cell)));
        IFormView view = FormRuntime.open(param);
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("memInfo", cell);
        req.put("datasetId", "150");
        JSONObject data = send(view, "getDetail", req).getJSONObject("data");
        // No operation log is written here, yet the Actual cell with ChangeType Occupation yields
        // operationCode budgetcontrol and the single occupying bill BX-001.
        assertEquals("budgetcontrol", data.getString("operationCode"));
        JSONArray docs = data.getJSONArray("sourceDocs");
        assertEquals(1, docs.size());
        assertEquals("BX-001", docs.getJSONObject(0).getString("docCode"));
        assertEquals("费用报销单", docs.getJSONObject(0).getString("docType"));
        assertEquals("李四", docs.getJSONObject(0).getString("applicant"));
    }
}

/*
 * Calls ReportingTaskServiceHelper directly against the report export and reporting task seeds,
 * with user 1 as the current user. The tests cover the licence check, building one downloadable
 * workbook per organisation with cube values, limiting organisation members to those the user may
 * read, and the fields of the reporting task list.
 */
package kd.epm.eb.formplugin.regularreport.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqMember;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumerTest;

class ReportingTaskServiceHelperTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);
        EntityStore.loadSeedResource("report/export.json");
        EntityStore.loadSeedResource("regularreport/task.json");
    }

    @Test
    void reportingTasksHaveNoLicence() {
        // With this seed, the BGMD application type reports no licence.
        assertFalse(ReportingTaskServiceHelper.checkLicense(ApplicationTypeEnum.BGMD).getHasLicense());
    }

    /** Behind the licence check: the reports of the organisations under 总部 for 2026, with their cells from the cube. */
    @Test
    void downloadsHoldTheReportsOfTheChosenOrganisationsWithTheirCells() throws Exception {
        // Organisation 1002 is taken with RangeEnum.ALL. This yields two downloads, and the first
        // is named from the report, the organisation and the year, for example
        // "收入表_华东公司_2026年.xlsx".
        List<JqDownloadParam> params = ReportingTaskServiceHelper.getDownloadParams(10L, 90L, 3002L, 3002L,
                Map.of(1002L, RangeEnum.ALL), true, false, false, null);

        assertEquals(2, params.size());
        assertEquals("收入表_华东公司_2026年.xlsx", params.get(0).getFileName());
        // Each URL is read back as a workbook through ReportExportConsumerTest.readSheet.
        Sheet east = ReportExportConsumerTest.readSheet(params.get(0).getUrl(), "收入表");
        // In the first file, row 3 carries the label 收入 with 130 beside it, and row 5 holds 30.
        // The second file holds 50 in row 4.
        assertEquals("收入", east.getRow(3).getCell(0).getStringCellValue());
        assertEquals(130, east.getRow(3).getCell(1).getNumericCellValue(), 0.001);
        assertEquals(30, east.getRow(5).getCell(1).getNumericCellValue(), 0.001);
        assertEquals(50, ReportExportConsumerTest.readSheet(params.get(1).getUrl(), "收入表").getRow(4).getCell(1).getNumericCellValue(), 0.001);
    }

    @Test
    void orgMembersAreTheOnesTheUserMayRead() {
        // The extra permission seed narrows the readable organisations to E0101 alone.
        EntityStore.loadSeedResource("regularreport/orgperm.json");

        assertEquals(List.of("E0101"), ReportingTaskServiceHelper.getOrgMembers(10L, 1100L).stream()
                .map(JqMember::getNumber).collect(Collectors.toList()));
    }

    @Test
    void reportingTasksAreHandedBackWithTheirValues() {
        String json = SerializationUtils.toJsonString(ReportingTaskServiceHelper.getReportingTasks(10L, "RT", "RT"));

        // A single substring is checked, so the test relies on number, name, periodTypeName and
        // schemeName being serialized next to each other in that order.
        assertTrue(json.contains("\"number\":\"RT01\",\"name\":\"年度收入报送\",\"periodTypeName\":\"年度\",\"schemeName\":\"年度报送方案\""), json);
    }
}

/*
 * Runs ReportExportTemplateParsePageDimTask through AbstractTask.run with job parameters like
 * those the batch export page passes. The task's data is a JSON map. Under INITIAL_MEMBERS it
 * holds a PageDimMemberInfo, gzip-compressed and base64-encoded.
 */
package kd.epm.eb.formplugin.report.batchexport.asyntask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimMemberInfo;

import org.apache.commons.lang3.tuple.Pair;

class ReportExportTemplateParsePageDimTaskTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
    }

    /**
     * Model, org view, period, version and data type are fixed. Only the template id set changes
     * between runs, and it is passed as a base64-serialized HashSet.
     */
    private static TaskInfo run(Set<Long> templateIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 10L);
        params.put("entityViewId", 0L);
        params.put("periodId", 3002L);
        params.put("versionId", 4002L);
        params.put("dataTypeId", 5002L);
        params.put("processInfo", SerializationUtils.serializeToBase64(Pair.of(ProcessTypeEnum.REPORT, 0L)));
        params.put("selectTemplateIds", SerializationUtils.serializeToBase64(new HashSet<>(templateIds)));
        return AbstractTask.run(ReportExportTemplateParsePageDimTask.class.getName(), "job", params);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theTaskSendsBackThePageMembersOfTheTemplates() {
        TaskInfo task = run(Set.of(60L));
        Map<String, Object> data = SerializationUtils.fromJsonString(task.getData(), Map.class);
        // After decompressing, template 60 gives FY2026 as the only BudgetPeriod member for view
        // 0.
        PageDimMemberInfo<String> members = (PageDimMemberInfo<String>) NewGzipUtils.unCompressFormBase64(
                (String) data.get(ReportExportTemplateParsePageDimTask.INITIAL_MEMBERS));
        assertEquals(Set.of("FY2026"), members.getMembers("BudgetPeriod", 0L));

        // An empty template set leaves the task's data null.
        assertNull(run(Set.of()).getData());
    }
}

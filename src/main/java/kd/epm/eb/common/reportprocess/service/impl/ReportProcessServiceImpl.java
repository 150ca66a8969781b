/*
 * Loads eb_reportprocess rows and maps each one to a ReportProcess bean through one shared column
 * list and one mapper. Lists can be fetched by model, period, data type and version with sets of
 * organizations and templates, or directly by ids. A single instance is fetched by its full
 * six-field key.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表流程（eb_reportprocess）查询
 */
public class ReportProcessServiceImpl {
    private static final ReportProcessServiceImpl instance = new ReportProcessServiceImpl();
    /**
     * Column list shared by every query; toReportProcess reads exactly these names, so a column
     * added here must also be mapped there.
     */
    private static final String FIELDS = "id, model, template, entity, entityview, period, version, datatype, status";

    public static ReportProcessServiceImpl getInstance() {
        return instance;
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                    Collection<Long> entityIds, Collection<Long> templateIds) {
        // entityIds and templateIds act as in-lists: besides the scalar keys, a process must match
        // one of each.
        QFilter filter = new QFilter("model", "=", modelId)
                .and("period", "=", periodId)
                .and("datatype", "=", dataTypeId)
                .and("version", "=", versionId)
                .and("entity", "in", entityIds)
                .and("template", "in", templateIds);
        List<ReportProcess> list = new ArrayList<>(16);
        // Sorted by id, so repeated calls return the same order.
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", FIELDS, filter.toArray(), "id")) {
            list.add(toReportProcess(row));
        }
        return list;
    }

    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and("template", "=", templateId)
                .and("entity", "=", entityId)
                .and("period", "=", periodId)
                .and("datatype", "=", dataTypeId)
                .and("version", "=", versionId);
        // Matches on all six key fields; returns null when no row matches.
        DynamicObject row = QueryServiceHelper.queryOne("eb_reportprocess", FIELDS, filter.toArray());
        return row == null ? null : toReportProcess(row);
    }

    /**
     * Copies each column into the matching bean field; entityview becomes entityViewId.
     */
    private static ReportProcess toReportProcess(DynamicObject row) {
        ReportProcess process = new ReportProcess();
        process.setId(row.getLong("id"));
        process.setModelId(row.getLong("model"));
        process.setTemplateId(row.getLong("template"));
        process.setEntityId(row.getLong("entity"));
        process.setEntityViewId(row.getLong("entityview"));
        process.setPeriodId(row.getLong("period"));
        process.setVersionId(row.getLong("version"));
        process.setDataTypeId(row.getLong("datatype"));
        process.setStatus(row.getString("status"));
        return process;
    }

    /** 按id取报表流程 */
    public List<ReportProcess> getReportProcessList(Collection<Long> ids) {
        // ids.size() sizes the list up front, so a null collection fails here before any query is
        // sent.
        List<ReportProcess> list = new ArrayList<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", FIELDS, new QFilter("id", "in", ids).toArray(), "id")) {
            list.add(toReportProcess(row));
        }
        return list;
    }
}

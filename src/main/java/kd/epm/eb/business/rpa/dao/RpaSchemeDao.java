/*
 * Builds an unsaved submission scheme from a submission task and a period. The scheme takes model
 * and business model from the task and keeps the task and period. It gets one report entry per
 * task entry, with the same entity and template, and saving is left to the caller.
 */
package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报送方案（eb_rpascheme）：由报送任务与期间生成，报表分录取自任务的分录（组织、模板）
 */
public class RpaSchemeDao {
    private static final RpaSchemeDao INSTANCE = new RpaSchemeDao();

    public static RpaSchemeDao getInstance() {
        return INSTANCE;
    }

    public DynamicObject createRpaSchemeDy(DynamicObject task, DynamicObject period) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rpascheme");
        scheme.set("model", task.get("model"));
        scheme.set("bizmodel", task.get("bizmodel"));
        scheme.set("task", task);
        scheme.set("period", period);
        DynamicObjectCollection reports = scheme.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection taskEntries = task.getDynamicObjectCollection("entryentity");
        // A task without an entry collection yields a scheme with no report entries.
        if (taskEntries != null) {
            for (DynamicObject taskEntry : taskEntries) {
                DynamicObject report = reports.addNew();
                report.set("entity", taskEntry.get("entity"));
                report.set("template", taskEntry.get("template"));
            }
        }
        return scheme;
    }
}

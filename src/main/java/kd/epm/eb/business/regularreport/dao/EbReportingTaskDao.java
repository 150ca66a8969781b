/*
 * Singleton that loads one eb_reporting_task record by id through
 * BusinessDataServiceHelper.loadSingle, with no caching or filtering of its own.
 */
package kd.epm.eb.business.regularreport.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报送任务（eb_reporting_task）的读取
 */
public class EbReportingTaskDao {
    private static final EbReportingTaskDao INSTANCE = new EbReportingTaskDao();

    public static EbReportingTaskDao getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadSingle(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "eb_reporting_task");
    }
}

/*
 * Carry-forward variant of the snapshot list: isReceive reports false, and the configuration comes
 * from the "config" column of the epbs_mc_rpt_execrecord row matched by batch id. The lifecycle
 * overrides only delegate to the base class.
 */
package kd.epm.eb.formplugin.erp.datareport;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ERP成本数据集-数据结转
 */
public class ErpRptSnapShotListPlugin extends AbstractErpSnapShotListPlugin {

    protected static final Log logger = LogFactory.getLog(ErpRptSnapShotListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 是否接收或结转
     *
     * @return 接收-true，结转-false
     */
    @Override
    public boolean isReceive() {
        return false;
    }

    /**
     * 通过批次id获取配置参数
     */
    @Override
    public DynamicObject getConfigDynamicObject() {
        // Same query shape as the receiving list, but against the execution record table, so the
        // batch id here refers to an execution record.
        DynamicObject dataSet = QueryServiceHelper.queryOne("epbs_mc_rpt_execrecord", "config", new QFilter("id", "=", getBatchId()).toArray());
        return dataSet;
    }
}

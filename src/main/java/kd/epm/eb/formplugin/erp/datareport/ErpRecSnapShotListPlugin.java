/*
 * Receiving variant of the snapshot list: isReceive reports true, and the configuration comes from
 * the "config" column of the eb_mc_recscheme row whose id is the batch id. The lifecycle overrides
 * only delegate to the base class.
 */
package kd.epm.eb.formplugin.erp.datareport;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ERP成本数据集-数据接收
 */
public class ErpRecSnapShotListPlugin extends AbstractErpSnapShotListPlugin {

    protected static final Log logger = LogFactory.getLog(ErpRecSnapShotListPlugin.class);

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
        return true;
    }

    /**
     * 通过批次id获取配置参数
     */
    @Override
    public DynamicObject getConfigDynamicObject() {
        // queryOne fetches only the "config" column of the row matched by batch id.
        DynamicObject dataSet = QueryServiceHelper.queryOne("eb_mc_recscheme", "config", new QFilter("id", "=", getBatchId()).toArray());
        return dataSet;
    }
}

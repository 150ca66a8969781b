/*
 * Plugin for the view-mapping step of the receive wizard. After the base class runs, it forwards
 * each form event, the model-id lookups and storeData to ErpReceiveViewHelper; the check before
 * leaving the step is the only logic written here, and it runs over the entryentity grid.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;
import kd.epm.epbs.common.bean.IContext;

/**
 * 接收向导的视图步骤：分发来的视图映射到接收模型的视图，处理都在 ErpReceiveViewHelper 中
 */
public class ErpReceiveViewPlugin extends AbstractErpReceiveBaseFormPlugin implements CellClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ErpReceiveViewHelper.registerListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ErpReceiveViewHelper.afterBindData(this);
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        ErpReceiveViewHelper.cellClick(this, evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ErpReceiveViewHelper.propertyChanged(this, e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ErpReceiveViewHelper.click(this, evt);
    }

    @Override
    public Long getModelId() {
        // Both overrides supply the receiving side's model and business model ids from the helper.
        return ErpReceiveViewHelper.getReceiveModelId(this);
    }

    @Override
    public Long getBizModelId() {
        return ErpReceiveViewHelper.getReceiveBizModelId(this);
    }

    @Override
    protected ReceiveSchemeContext storeData(IContext iContext) {
        return ErpReceiveViewHelper.storeData(this, iContext);
    }

    /**
     * 与接收一致：需新增的视图要选接收视图，标记新增的视图接收时新建，但须有接收维度
     */
    @Override
    protected boolean validate(IContext iContext) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // A row fails when it has no receive view and is either NEEDNEW or lacks a receive
            // dimension; a MARKEDNEW row with a receive dimension passes unmapped. Checking stops
            // at the first failure and reports its 1-based row and source number.
            if (!IDUtils.isNotNull(entry.getLong("receiveid")) && (ReceiveTypeEnum.NEEDNEW.getValue().equals(entry.getString("tips"))
                    || StringUtils.isEmpty(entry.getString("receivedimnumber")))) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行的视图“%2”未选择接收视图。", "ErpReceiveViewPlugin_0",
                        "epm-eb-formplugin", i + 1, entry.getString("disnumber")));
                return false;
            }
        }
        return true;
    }
}

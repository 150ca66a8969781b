package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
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

    @Override
    protected boolean validate(IContext iContext) {
        return true;
    }
}

package kd.epm.eb.formplugin.workbench;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.workbench.event.ClickEvtDispatcher;
import kd.epm.eb.formplugin.workbench.event.main.ItemEvtEnum;

/**
 * 工作台主界面：报表列表右侧的工具栏按钮交给主界面的按钮处理
 */
public class WorkbenchMainPlugin extends AbstractFormPlugin implements CommonMethod {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ItemEvtEnum item = ItemEvtEnum.getEnumByCmd(evt.getItemKey());
        if (item != null) {
            ClickEvtDispatcher.dispatch(item.getCmd(), item.getClazz(), getView(), this);
        }
    }

    @Override
    public Object getValue(String key, Object defaultValue) {
        Object value = getModel().getValue(key);
        return value == null ? defaultValue : value;
    }
}

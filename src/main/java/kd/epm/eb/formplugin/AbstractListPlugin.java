/*
 * Base for budget list plugins. After binding data it calls the afterSetBgDefaultField hook, but
 * only when the view belongs to the BGM application.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算列表插件的基类：宿主列表插件加上公共方法（CommonMethod）。
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin implements CommonMethod, HyperLinkClickListener {

    /** 预算管理（bgm）应用中的列表：数据绑定后由子类按该应用调整界面（afterSetBgDefaultField）。 */
    @Override
    public void afterBindData(EventObject e) {
        // The host binding runs first, so the hook sees the bound list.
        super.afterBindData(e);
        if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(getView())) {
            afterSetBgDefaultField();
        }
    }

    /** 预算管理应用中的列表绑定数据之后。 */
    public void afterSetBgDefaultField() {
    }
}

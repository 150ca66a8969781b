/*
 * Base for budget form plugins. It joins the host form plugin with the shared methods and
 * permission checks, and implements the F7 and hyperlink listener interfaces with empty handlers
 * for subclasses to override.
 */
package kd.epm.eb.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.permission.EBPermission;

/**
 * 预算表单插件的基类：宿主表单插件加上公共方法（CommonMethod）与权限校验（EBPermission）。
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CommonMethod, EBPermission, BeforeF7SelectListener,
        AfterF7SelectListener, HyperLinkClickListener {

    /** 表单所属应用（见 CommonMethod）。 */
    @Override
    public String getBizAppId() {
        // The app id comes from the form show parameter, through CommonMethod's default.
        return CommonMethod.super.getBizAppId();
    }

    /** 基础资料字段打开 F7 之前；子类按需设置过滤或改为打开成员 F7。 */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /** 基础资料字段选定之后；子类按需处理。 */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
    }

    /** 是否校验体系；子类按需声明。 */
    public boolean isCheckModel() {
        return false;
    }

    /** 体系改变后 BG 应用的处理；子类按需处理。 */
    protected void dealModelChanged4Bg(PropertyChangedArgs e) {
    }

    /** 超链接单击；子类按需处理。 */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}

package kd.epm.eb.formplugin;

import kd.epm.eb.common.permission.EBPermission;

/**
 * 预算表单插件的基类：宿主表单插件加上公共方法（CommonMethod）与权限校验（EBPermission）。
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CommonMethod, EBPermission {

    /** 表单所属应用（见 CommonMethod）。 */
    @Override
    public String getBizAppId() {
        return CommonMethod.super.getBizAppId();
    }
}

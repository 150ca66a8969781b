/*
 * Contract for one check run before member permissions are saved; it receives the view, the plugin
 * for callbacks, the save arguments and the record.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 保存成员权限前的检查：不通过时提示（或以检查类的简名为回调询问）并返回 false
 */
public interface IMembPermSaveCheck {

    /**
     * true means the check passed.
     */
    boolean check(IFormView view, IFormPlugin plugin, PermSaveArgs args, DimMembPermRecord record);
}

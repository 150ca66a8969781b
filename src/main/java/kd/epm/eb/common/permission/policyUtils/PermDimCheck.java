/*
 * Before a save, confirms that every dimension of the record is still among the model's permission
 * control dimensions from PermControlDimUtil, and otherwise asks the user whether to refresh.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 所存维度须仍是权限控制维度；否则询问后刷新页面（回调为本类简名）
 */
public class PermDimCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(IFormView view, IFormPlugin plugin, PermSaveArgs args, DimMembPermRecord record) {
        // Dimensions are compared by number.
        Set<String> controlDims = PermControlDimUtil.getPermControlDim(args.getModelId()).stream()
                .map(Dimension::getNumber).collect(Collectors.toSet());
        // One dimension that is no longer a control dimension blocks the save.
        if (controlDims.containsAll(record.getDimNums())) {
            return true;
        }
        view.showConfirm(ResManager.loadKDString("当前维度已不是权限控制维度，不能保存。是否刷新页面？", "PermDimCheck_0", "epm-eb-common"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(PermDimCheck.class.getSimpleName(), plugin));
        // The save stops whether or not the user agrees to refresh.
        return false;
    }
}

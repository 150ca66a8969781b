/*
 * Rejects a save when a user without root permission on the model has ticked the configured
 * permission type anywhere in the record.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 不得越级：不是体系管理员的用户不能把该权限再授给他人
 */
public class LevelBreakCheck implements IMembPermSaveCheck {

    private final DimMembPermType permType;

    public LevelBreakCheck(DimMembPermType permType) {
        this.permType = permType;
    }

    @Override
    public boolean check(IFormView view, IFormPlugin plugin, PermSaveArgs args, DimMembPermRecord record) {
        // Root permission on the model skips the check entirely.
        if (ModelServiceHelper.isUserHasRootPermByModel(args.getCurrentUserId(), args.getModelId())) {
            return true;
        }
        // Scans every detail of every row, and one tick is enough: GIVE ticked on one dimension of
        // a single row rejects the whole record.
        boolean granted = record.getAllDetailRecords().values().stream()
                .anyMatch(row -> Arrays.stream(row).anyMatch(detail -> detail.getPerms().contains(permType)));
        if (granted) {
            // The permission's number fills the %s, so GIVE shows "give".
            view.showTipNotification(ResManager.loadKDString("仅体系管理员可以设置该权限：%s。", "LevelBreakCheck_0", "epm-eb-common", permType.getNumber()));
        }
        // Returns true exactly when nothing was ticked, and no message is shown in that case.
        return !granted;
    }
}

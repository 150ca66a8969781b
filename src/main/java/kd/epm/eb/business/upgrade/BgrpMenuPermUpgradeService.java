/*
 * Grants each menu in BGMD_MENUS to every user who already holds any eb_funcperm row in a model
 * whose reporttype is BGMD. It collects those model ids and reads their function permissions into
 * two key sets. It then creates one row per user, model and menu not yet present, and saves all of
 * them in one batch. No run record is kept, so every call recomputes from stored rows, and a
 * repeat after a successful save adds nothing.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 菜单权限升级：有预算编制体系（BGMD）功能权限的用户，取得该体系下新增菜单的功能权限（eb_funcperm）。
 */
public class BgrpMenuPermUpgradeService {

    private static final BgrpMenuPermUpgradeService instance = new BgrpMenuPermUpgradeService();

    /**
     * The menus to grant; adding a form id here extends every later run.
     */
    private static final List<String> BGMD_MENUS = Collections.singletonList("eb_mc_scheme_notice");

    public static BgrpMenuPermUpgradeService getInstance() {
        return instance;
    }

    public synchronized void upgradeMenuPerm() {
        Set<Long> bgmdModels = new HashSet<>();
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id",
                new QFilter[]{new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())})) {
            bgmdModels.add(model.getLong("id"));
        }
        // With no BGMD model there is nothing to grant, and the permission query below is never
        // issued.
        if (bgmdModels.isEmpty()) {
            return;
        }
        Set<String> granted = new HashSet<>();
        Set<String> userModels = new HashSet<>();
        for (DynamicObject perm : QueryServiceHelper.query("eb_funcperm", "user,model,formid",
                new QFilter[]{new QFilter("model", "in", bgmdModels)})) {
            // Keys join ids with "!". For example, user 10 in model 5 with form x adds "10!5!x" to
            // granted and "10!5" to userModels.
            granted.add(perm.getLong("user") + "!" + perm.getLong("model") + "!" + perm.getString("formid"));
            userModels.add(perm.getLong("user") + "!" + perm.getLong("model"));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (String userModel : userModels) {
            for (String menu : BGMD_MENUS) {
                // Example: for userModel "10!5", the menu is skipped when
                // "10!5!eb_mc_scheme_notice" was seen above.
                if (granted.contains(userModel + "!" + menu)) {
                    continue;
                }
                // The ids are rebuilt from the key text, which splits into [user, model].
                String[] ids = userModel.split("!");
                DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("eb_funcperm");
                perm.set("user", Long.valueOf(ids[0]));
                perm.set("model", Long.valueOf(ids[1]));
                perm.set("formid", menu);
                added.add(perm);
            }
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }
}

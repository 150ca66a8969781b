/*
 * Grants permission items on one form, once per upgrade key, to the managers (eb_modelmanager) of
 * models whose reporttype is in the given list. It gathers those model ids and loads every
 * existing eb_roleperm key for the form. It then creates the missing user, model and item rows,
 * saves them in one batch, and records the key.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 体系管理员的权限转授升级：给这些应用类型（reporttype）的体系的管理员（eb_modelmanager），
 * 授予表单上这些权限项的角色权限（eb_roleperm）。每个升级标识只做一次。
 */
public class ModelAdminPermUpgradeService {

    private static final ModelAdminPermUpgradeService instance = new ModelAdminPermUpgradeService();

    public static ModelAdminPermUpgradeService getInstance() {
        return instance;
    }

    /**
     * A key already recorded returns at once, even if the other arguments differ. synchronized
     * keeps two calls on this singleton from running the body at the same time.
     */
    public synchronized void upgrade(String key, String formId, List<String> permItemIds, List<String> reportTypes) {
        if (UpdateRecordHelper.isUpdated(key)) {
            return;
        }
        Set<Long> modelIds = new HashSet<>();
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id",
                new QFilter[]{new QFilter("reporttype", "in", reportTypes)})) {
            modelIds.add(model.getLong("id"));
        }
        // granted covers every model for the form, not only the selected ones; the model is part
        // of each key.
        Set<String> granted = new HashSet<>();
        for (DynamicObject perm : QueryServiceHelper.query("eb_roleperm", "user,model,permitem",
                new QFilter[]{new QFilter("formid", "=", formId)})) {
            granted.add(perm.getLong("user") + "!" + perm.getLong("model") + "!" + perm.getString("permitem"));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (DynamicObject manager : QueryServiceHelper.query("eb_modelmanager", "user,model",
                new QFilter[]{new QFilter("model", "in", modelIds)})) {
            for (String permItemId : permItemIds) {
                // Set.add both tests and records the key, so a manager listed twice or an item
                // repeated in permItemIds yields one row. Example: user 10, model 5 and items a
                // and b add "10!5!a" and "10!5!b".
                if (granted.add(manager.getLong("user") + "!" + manager.getLong("model") + "!" + permItemId)) {
                    DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("eb_roleperm");
                    perm.set("user", manager.getLong("user"));
                    perm.set("model", manager.getLong("model"));
                    perm.set("entitytype", "epm_model");
                    perm.set("formid", formId);
                    perm.set("permitem", permItemId);
                    added.add(perm);
                }
            }
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        // The record is written even when nothing was added, with the count as its value, so the
        // key is not run again.
        UpdateRecordHelper.addRecord(key, String.valueOf(added.size()), null, true);
    }
}

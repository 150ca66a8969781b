/*
 * Runs a one-time upgrade keyed by UPGRADE_KEY. Every eb_roleperm row whose permitem is empty gets
 * QUERY_PERM_ITEM, and the changed rows are saved in one batch. The count of changed rows is then
 * stored in the update record.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 权限项升级：早期经角色授予的体系权限（eb_roleperm）没有权限项，升级为查询权限项。
 */
public class PermItemUpgradeService {

    private static final PermItemUpgradeService instance = new PermItemUpgradeService();

    private static final String UPGRADE_KEY = "PermItemUpgradeService";

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    public static PermItemUpgradeService getInstance() {
        return instance;
    }

    public void upgrade() {
        if (UpdateRecordHelper.isUpdated(UPGRADE_KEY)) {
            return;
        }
        List<DynamicObject> upgraded = new ArrayList<>();
        // A null filter loads every role permission row. load is used rather than a query so the
        // rows can be changed and saved back.
        for (DynamicObject rolePerm : BusinessDataServiceHelper.load("eb_roleperm", "user,model,entitytype,formid,permitem", null)) {
            // Rows that already carry an item are left unchanged.
            if (StringUtils.isEmpty(rolePerm.getString("permitem"))) {
                rolePerm.set("permitem", QUERY_PERM_ITEM);
                upgraded.add(rolePerm);
            }
        }
        if (!upgraded.isEmpty()) {
            SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        }
        // The record is written even when no row changed, so later calls return at the check
        // above.
        UpdateRecordHelper.addRecord(UPGRADE_KEY, String.valueOf(upgraded.size()), null, true);
    }
}

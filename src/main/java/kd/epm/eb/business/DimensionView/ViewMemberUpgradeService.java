/*
 * Fills in the missing number and name on every stored view member by looking its id up in the
 * model cache, then saves the changed rows in one batch. An upgrade record acts as a once-only
 * flag, so the scan runs at most once after the record exists.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 视图成员升级：早期的视图成员（eb_viewmember）只记了成员 id（memberid），升级时从维度成员补上编码和名称。
 */
public class ViewMemberUpgradeService {

    private static final String UPGRADE_KEY = "ViewMemberUpgradeService";

    private ViewMemberUpgradeService() {
    }

    /**
     * 打开页面时自动升级，做完一次后不再重复
     */
    public static void viewMemberUpgradeByAuto(IFormView view) {
        // Once the record exists, the method returns at once, even on later page opens.
        if (UpdateRecordHelper.isUpdated(UPGRADE_KEY)) {
            return;
        }
        List<DynamicObject> upgraded = new ArrayList<>();
        // A null filter loads view members across every model, not only the one the page shows.
        for (DynamicObject viewMember : BusinessDataServiceHelper.load("eb_viewmember", "model,view,memberid,number,name", null)) {
            // Rows that already have a number are left alone, so the scan can be run again without
            // overwriting them.
            if (StringUtils.isNotEmpty(viewMember.getString("number"))) {
                continue;
            }
            DynamicObject dimView = QueryServiceHelper.queryOne("eb_dimensionview", "dimension.number dimnumber",
                    new kd.bos.orm.query.QFilter("id", "=", viewMember.getLong("view")).toArray());
            // A view member whose view no longer exists is skipped and stays without a number.
            if (dimView == null) {
                continue;
            }
            // The member is looked up by the view's dimension number plus the stored member id in
            // that model's cache.
            Member member = ModelCacheContext.getOrCreate(viewMember.getLong("model"))
                    .getMember(dimView.getString("dimnumber"), viewMember.getLong("memberid"));
            if (member != null) {
                viewMember.set("number", member.getNumber());
                viewMember.set("name", member.getName());
                upgraded.add(viewMember);
            }
        }
        if (!upgraded.isEmpty()) {
            SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        }
        // The record is written even when nothing was upgraded, with the count as text, so the
        // scan never runs again.
        UpdateRecordHelper.addRecord(UPGRADE_KEY, String.valueOf(upgraded.size()), null, true);
    }
}

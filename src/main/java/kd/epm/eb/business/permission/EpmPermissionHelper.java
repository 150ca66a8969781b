/*
 * Checks a function permission before an operation. Model managers pass without any query.
 * Everyone else needs an eb_roleperm record for the current user matching the model, form and
 * permission item, or a business exception is thrown.
 */
package kd.epm.eb.business.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 功能权限：体系管理员有体系下的全部权限，其他用户须经角色（eb_roleperm）取得表单的该权限项
 */
public class EpmPermissionHelper {

    private EpmPermissionHelper() {
    }

    /** 没有权限时抛出业务异常 */
    public static void checkPerm(String appId, Long modelId, String formId, String permItem) {
        if (MemberPermHelper.isModelManager(modelId)) {
            return;
        }
        // All four conditions must hold on the same record, so a grant on another form or model
        // does not count.
        boolean granted = QueryServiceHelper.exists("eb_roleperm", new QFilter[]{new QFilter("user", "=", UserUtils.getUserId()),
                new QFilter("model", "=", modelId), new QFilter("formid", "=", formId), new QFilter("permitem", "=", permItem)});
        if (!granted) {
            throw new KDBizException(ResManager.loadKDString("无该功能的操作权限。", "EpmPermissionHelper_0", "epm-eb-business"));
        }
    }
}

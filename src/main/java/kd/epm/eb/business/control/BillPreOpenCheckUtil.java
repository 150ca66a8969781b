/*
 * Before a business bill is opened, checks that the bill record exists and returns the app id of
 * the current page for the permission check.
 */
package kd.epm.eb.business.control;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 打开业务单据前的校验。
 */
public class BillPreOpenCheckUtil {

    private static final BillPreOpenCheckUtil INSTANCE = new BillPreOpenCheckUtil();

    private BillPreOpenCheckUtil() {
    }

    public static BillPreOpenCheckUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 单据须存在，否则抛出业务异常；通过时返回用于校验权限的应用：当前页面所在的应用。
     */
    public String checkViewPerm(String formId, String billId, IFormView view) {
        // The text id is converted to a Long first. An empty id fails the check the same way a
        // missing record does.
        Long id = IDUtils.toLong(billId);
        // A null form id, an empty id, or no matching record all raise the same "bill does not
        // exist or was deleted" business exception.
        if (formId == null || IDUtils.isEmptyLong(id) || !QueryServiceHelper.exists(formId, id)) {
            throw new KDBizException(ResManager.loadKDString("单据不存在或已删除。", "BillPreOpenCheckUtil_0", "epm-eb-business"));
        }
        return view.getFormShowParameter().getAppId();
    }
}

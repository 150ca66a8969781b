/*
 * Holds the scheme edit mutex check and the check of whether an assignment's variables have
 * changed since it was issued.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;

/**
 * 方案编辑的互斥与下达记录的变量
 */
public class ReportSchemeEditHelper {
    /** 方案编辑页面持有的互斥 */
    public static final String SCHEME_ENTITY = "eb_rptscheme";
    /**
     * Operation name used with SCHEME_ENTITY when requesting and releasing the mutex.
     */
    public static final String MODIFY = "modify";

    private ReportSchemeEditHelper() {
    }

    /** 方案正在其他页面编辑时抛出业务异常 */
    public static void checkIsLock(Long schemeId, Long modelId) {
        // A non-empty message means another page holds the mutex.
        String message = MutexServiceHelper.requestMutex(String.valueOf(schemeId), SCHEME_ENTITY, MODIFY, false);
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
        // Released right after a successful request, so this only checks and does not keep the
        // scheme locked.
        MutexServiceHelper.release(String.valueOf(schemeId), SCHEME_ENTITY, MODIFY);
    }

    /**
     * 所选第一条下达记录（分录 entryentity1 的 assignrecord）下达时的变量值与变量现在的值（variablenumber.value）不同
     */
    public static boolean isVariableChanged(IDataModel model, int[] rows, Long modelId) {
        // Only the first selected row is examined; rows must not be empty.
        DynamicObject record = (DynamicObject) model.getValue("assignrecord", rows[0]);
        if (record == null) {
            return false;
        }
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(record.getLong("id"), "eb_schemeassign");
        for (DynamicObject variable : assign.getDynamicObjectCollection("entryentity3")) {
            DynamicObject current = variable.getDynamicObject("variablenumber");
            // Reports a change as soon as one variable's current value differs from the value
            // stored at assignment; variables without a current value are ignored.
            if (current != null && !Objects.equals(current.getString("value"), variable.getString("variable"))) {
                return true;
            }
        }
        return false;
    }
}

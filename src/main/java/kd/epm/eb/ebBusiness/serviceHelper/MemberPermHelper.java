package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限服务
 */
public class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * 当前用户为体系管理员的体系（epm_modelperm 的管理员分录中有该用户）
     */
    public static List<Long> getLimitedModelListByUser() {
        List<Long> models = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "model",
                new QFilter[]{new QFilter("modelpermentry.eusers", "=", UserUtils.getUserId())})) {
            models.add(row.getLong("model"));
        }
        return models;
    }
}

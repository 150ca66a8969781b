/*
 * Returns the models the current user administers, delegating to the model-permission helper of
 * the same name and copying its result into a new list.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员权限服务
 */
public class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * 当前用户为体系管理员的体系
     */
    public static List<Long> getLimitedModelListByUser() {
        return new ArrayList<>(kd.epm.eb.model.permission.MemberPermHelper.getLimitedModelListByUser());
    }
}

/*
 * Answers model-manager questions from eb_modelmanager, where each row links one model to one
 * user. A matching row is the whole permission test. The current-user variants take the id from
 * UserUtils, and the application variant narrows the managed models through FunPermissionHelper.
 */
package kd.epm.eb.model.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 体系成员权限
 */
public class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * A model manager (eb_modelmanager: model, user) holds the root permission of the model.
     */
    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        return QueryServiceHelper.exists("eb_modelmanager",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)});
    }

    /**
     * 当前用户管理的体系
     */
    public static Set<Long> getLimitedModelListByUser() {
        // The set merges duplicate manager rows for the same model; an empty set means the user
        // manages no model.
        Set<Long> modelIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_modelmanager", "model",
                new QFilter[]{new QFilter("user", "=", UserUtils.getUserId())})) {
            modelIds.add(row.getLong("model"));
        }
        return modelIds;
    }

    /**
     * 当前用户管理的、属于该应用的体系
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        // All managed models are loaded first, and FunPermissionHelper then filters them by
        // application.
        return FunPermissionHelper.ofApplication(getLimitedModelListByUser(), application);
    }

    /**
     * 当前用户是否为体系管理员
     */
    public static boolean isModelManager(Long modelId) {
        return ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
    }
}

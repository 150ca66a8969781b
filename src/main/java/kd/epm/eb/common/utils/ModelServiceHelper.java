/*
 * Delegates model permission questions to MemberPermHelper. It answers which models the current
 * user manages within an application, whether a given user holds root permission on a model, and
 * the model manager check for a single model.
 */
package kd.epm.eb.common.utils;

import java.util.Set;

import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 体系服务：体系管理员的判断
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * 当前用户管理的、属于该应用的体系
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return MemberPermHelper.getLimitedModelListByUser(application);
    }

    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
    }

    public static boolean isModelManager(Long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }
}

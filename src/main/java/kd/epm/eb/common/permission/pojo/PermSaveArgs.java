/*
 * Immutable pair of the saving user and the model, passed to every IMembPermSaveCheck.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 保存成员权限的参数：操作用户、体系
 */
public class PermSaveArgs {

    private final Long currentUserId;
    private final Long modelId;

    public PermSaveArgs(Long currentUserId, Long modelId) {
        this.currentUserId = currentUserId;
        this.modelId = modelId;
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public Long getModelId() {
        return modelId;
    }
}

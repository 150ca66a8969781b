package kd.epm.eb.common.permission.pojo;

/**
 * 保存成员权限的参数：操作用户、体系、业务模型
 */
public class PermSaveArgs {

    private final Long currentUserId;
    private final Long modelId;
    private final Long bizModelId;

    public PermSaveArgs(Long currentUserId, Long modelId, Long bizModelId) {
        this.currentUserId = currentUserId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }
}

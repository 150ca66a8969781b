/*
 * Serializable holder of the model id, the business model id and the group used when adding or
 * editing a relationship. The values are set and read through plain accessors with no checks, so
 * any of them may be null.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;

/**
 * 新增或编辑勾稽关系的基本信息：体系、业务模型与所在分组
 */
public class ExamineBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private String group;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}

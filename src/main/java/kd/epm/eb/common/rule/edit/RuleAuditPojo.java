/*
 * Serializable envelope holding one ModelPojo, the whole rule matrix state with its rows; null
 * until setModelPojo is called.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 规则矩阵保存时提交的内容。
 */
public class RuleAuditPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelPojo modelPojo;

    public ModelPojo getModelPojo() {
        return modelPojo;
    }

    public void setModelPojo(ModelPojo modelPojo) {
        this.modelPojo = modelPojo;
    }
}

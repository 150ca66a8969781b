/*
 * Holds two Long ids for the rule execution page, the model id and the business model id; its
 * setters return void, so calls cannot be chained, and both ids start null.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 打开规则执行界面的参数：体系与业务模型
 */
public class ExecuteRuleCasePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long businessModelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }
}

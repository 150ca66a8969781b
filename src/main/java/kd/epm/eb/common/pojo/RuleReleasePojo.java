/*
 * Holds the model id and business model id for a rule release as boxed Longs with void setters;
 * both start null and are stored exactly as given.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 规则发布的范围：体系与业务模型
 */
public class RuleReleasePojo implements Serializable {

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

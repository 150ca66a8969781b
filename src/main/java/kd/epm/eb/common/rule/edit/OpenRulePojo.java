package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 打开规则矩阵的参数。
 */
public class OpenRulePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Boolean readonlyBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public void setReadonlyBoolean(Boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
    }
}

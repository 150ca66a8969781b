/*
 * Carries what the formula settings page returns: the open parameters it received and whether the
 * selected range should be cleared.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;

/**
 * 模板公式设置页的返回：打开时的参数，及是否清空所选区域的单元格内容
 */
public class TemplateFormulaSettingReturnPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo;
    /**
     * A Boolean wrapper, so it can be null (not set) as well as true or false; unboxing a null
     * here throws NullPointerException.
     */
    private Boolean clearBoolean;

    public TemplateFormulaSettingOpenPojo getTemplateFormulaSettingOpenPojo() {
        return templateFormulaSettingOpenPojo;
    }

    public void setTemplateFormulaSettingOpenPojo(TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo) {
        this.templateFormulaSettingOpenPojo = templateFormulaSettingOpenPojo;
    }

    public Boolean getClearBoolean() {
        return clearBoolean;
    }

    public void setClearBoolean(Boolean clearBoolean) {
        this.clearBoolean = clearBoolean;
    }
}

/*
 * Identifies the model, the template and the selected cell range for the template formula settings
 * page.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;

/**
 * 打开模板公式设置页的参数：模板、所选区域（如 "B3:D5"）
 */
public class TemplateFormulaSettingOpenPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long templateId;
    /**
     * Holds the range in spreadsheet notation as text, for example "B3:D5" for rows 3 to 5 across
     * columns B to D.
     */
    private String rectString;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getRectString() {
        return rectString;
    }

    public void setRectString(String rectString) {
        this.rectString = rectString;
    }
}

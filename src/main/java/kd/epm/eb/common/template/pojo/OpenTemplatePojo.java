/*
 * Carries the arguments for opening the template basic-information form when creating a template.
 * All three fields are plain setters with no defaults.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * 新建模板时打开模板基本信息界面的参数：模板类型（BgTemplateTypeEnum 的名称）、编辑器版本、传给界面的参数
 */
public class OpenTemplatePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds an enum constant's name as text; the form side has to convert it back.
     */
    private String bgTemplateTypeEnumNameString;
    private String versionString;
    /**
     * Has no initial value, so it is null until set; readers must handle a null map.
     */
    private Map<String, String> customParamMap;

    public String getBgTemplateTypeEnumNameString() {
        return bgTemplateTypeEnumNameString;
    }

    public void setBgTemplateTypeEnumNameString(String bgTemplateTypeEnumNameString) {
        this.bgTemplateTypeEnumNameString = bgTemplateTypeEnumNameString;
    }

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
    }
}

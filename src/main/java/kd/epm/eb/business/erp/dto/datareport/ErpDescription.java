/*
 * Serializable holder for a snapshot row's processing note. It keeps the text together with a
 * resource id and format arguments, so the text can be resolved again in the current language.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;

/**
 * 快照行的处理说明：多语言资源的文本、资源 id 与参数，显示时按当前语言取文本
 */
public class ErpDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String resourceID;
    /**
     * The arguments array is stored as passed, not copied.
     */
    private Object[] params;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}

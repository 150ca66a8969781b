/*
 * Base class of every system setting. desSysSetting falls back to this class for the custom type
 * and for any unmatched or null type, so in those cases only useRefField is restored from the
 * text.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

import java.io.Serializable;

/**
 * 成员映射一侧对接系统的设置（自定义系统只有这些信息）
 */
public class SysSettingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否启用辅助（引用）字段
     */
    private boolean useRefField;

    public boolean isUseRefField() {
        return useRefField;
    }

    public void setUseRefField(boolean useRefField) {
        this.useRefField = useRefField;
    }
}

/*
 * LocaleString subtype used in pull configuration and snapshot notes. The copy constructor copies
 * every entry and treats null as empty.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 拉取配置与快照说明中保存的多语言文本：语言 → 文本
 */
public class ErpLocaleString extends LocaleString {

    private static final long serialVersionUID = 1L;

    public ErpLocaleString() {
    }

    public ErpLocaleString(LocaleString text) {
        if (text != null) {
            putAll(text);
        }
    }

    /**
     * Returns this object itself, not a copy.
     */
    public Map<String, String> getValues() {
        return this;
    }
}

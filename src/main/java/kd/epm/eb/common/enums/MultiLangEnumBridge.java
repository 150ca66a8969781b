/*
 * Subclass that passes description, resource id and project straight to the platform's bridge and
 * adds only a serial version id.
 */
package kd.epm.eb.common.enums;

/**
 * 枚举的多语言名称：文本、资源 key 与所属工程，取用时按当前语言加载。
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {
    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}

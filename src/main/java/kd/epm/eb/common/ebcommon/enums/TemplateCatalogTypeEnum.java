/*
 * Defines one catalog tree type; getType gives its lower-case key text.
 */
package kd.epm.eb.common.ebcommon.enums;

/**
 * 分类树的类型
 */
public enum TemplateCatalogTypeEnum {

    TEMPLATECATALOG("templatecatalog");

    private final String type;

    TemplateCatalogTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

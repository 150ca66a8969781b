/*
 * Category codes stored on import records and counted by ImportResult: 1 waiting to import, 2
 * unchanged, 3 error.
 */
package kd.epm.eb.business.transfer.constants;

/**
 * 导入记录的分类：待导入、未变化、错误
 */
public enum TransCategoryEnum {

    WAIT_IMPORT("1"),
    UNCHANGE("2"),
    ERROR("3");

    private final String type;

    TransCategoryEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

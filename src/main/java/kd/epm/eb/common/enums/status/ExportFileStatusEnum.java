/*
 * Export record status codes "0" to "8". The numbers do not follow the life cycle (for example
 * QUEUE is "6" while EXPORT_ING is "0"), so never compare codes numerically to judge progress.
 */
package kd.epm.eb.common.enums.status;

/**
 * 导出记录状态（eb_exportfilelist.status）
 */
public enum ExportFileStatusEnum {
    EXPORT_ING("0"),
    EXPORT_END("1"),
    EXPORT_FAIL("2"),
    EXPORT_CANCEL_ING("3"),
    EXPORT_CANCEL_END("4"),
    IMPORT_ING("5"),
    QUEUE("6"),
    PART_END("7"),
    EXPORT_TIMEOUT("8");

    private final String index;

    ExportFileStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

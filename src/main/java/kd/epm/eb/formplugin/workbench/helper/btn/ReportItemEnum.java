/*
 * Maps each report state to the toolbar item keys that belong to that state. Each constant carries
 * its own array of keys. getByItemKey resolves a state name to a constant and falls back to
 * UNPREPARED, and getItemArr hands back that constant's keys.
 */
package kd.epm.eb.formplugin.workbench.helper.btn;

public enum ReportItemEnum {
    // 未编制
    UNPREPARED(new String[]{"btn_save",
            "btn_commit",
            "examine_remark",
            "examine_report",
            "btn_weavedesc",
            "btn_currency_convert",
            "btn_attachement",
            "btn_delattachement",
            "btn_export_data",
            "btn_export_template",
            "btn_import_data",
            "btn_exportdownloadlist",
            "btn_expandall",
            "btn_shrinkall",
            "btn_refresh",
            "btn_exit"}),
    // 审批中
    UNDERWAY(new String[]{"btn_cancelcommit",
            "btn_approve",
            "examine_remark",
            "examine_report",
            "btn_weavedesc",
            "btn_viewchart",
            "btn_approveopinion",
            "btn_adjustrecord",
            "btn_adjustremark",
            "btn_attachement",
            "btn_delattachement",
            "btn_export_data",
            "btn_exportdownloadlist",
            "btn_circulation",
            "btn_circulationrecord",
            "btn_allowaddsign",
            "btn_transfer",
            "btn_coordinate",
            "btn_coortransfer",
            "btn_expandall",
            "btn_shrinkall",
            "btn_refresh",
            "btn_exit"}),
    // 已审批
    COMPLETED(new String[]{"btn_unapprove",
            "examine_remark",
            "examine_report",
            "btn_weavedesc",
            "btn_viewchart",
            "btn_approveopinion",
            "btn_adjustrecord",
            "btn_adjustremark",
            "btn_export_data",
            "btn_exportdownloadlist",
            "btn_expandall",
            "btn_shrinkall",
            "btn_refresh",
            "btn_exit"}),
    // 已退回
    INCOMPLETE(new String[]{"btn_save",
            "btn_commit",
            "examine_remark",
            "examine_report",
            "btn_weavedesc",
            "btn_currency_convert",
            "btn_viewchart",
            "btn_approveopinion",
            "btn_adjustrecord",
            "btn_adjustremark",
            "btn_attachement",
            "btn_delattachement",
            "btn_export_data",
            "btn_export_template",
            "btn_import_data",
            "btn_exportdownloadlist",
            "btn_expandall",
            "btn_shrinkall",
            "btn_refresh",
            "btn_exit"}),
    // 只读
    READONLY(new String[]{"examine_remark",
            "examine_report",
            "btn_weavedesc",
            "btn_attachement",
            "btn_export_data",
            "btn_export_template",
            "btn_exportdownloadlist",
            "btn_expandall",
            "btn_shrinkall",
            "btn_refresh",
            "btn_exit"});

    /**
     * The array passed to the constructor is stored as is and returned by getItemArr without a
     * copy. A change made through one caller would therefore be seen by all callers of that
     * constant.
     */
    String[] itemArr;

    ReportItemEnum(String[] itemArr) {
        this.itemArr = itemArr;
    }

    /**
     * The match is exact and case-sensitive against constant names. For example, "COMPLETED"
     * yields COMPLETED, while "completed" or an unknown name yields UNPREPARED. status must not be
     * null, because equals is called on it.
     */
    public static ReportItemEnum getByItemKey(String status) {
        for (ReportItemEnum item : values()) {
            if (status.equals(item.name())) {
                return item;
            }
            if(item.name().equals("TEMPSAVE")){
                return UNPREPARED;
            }
        }
        // This is the fallback when no constant name equals status.
        return UNPREPARED;
    }

    public String[] getItemArr() {
        return itemArr;
    }

}

/*
 * Maps workbench list button keys to the fully qualified names of their click handler classes, and
 * getEnumByCmd finds the constant for a key. The class names are plain strings, so each handler is
 * linked by text only. The data-export and template-export keys both point to ExportClickEvt.
 */
package kd.epm.eb.formplugin.workbench.event.main;

public enum ItemEvtEnum {
    //列表数据区，右侧，审核勾稽关系
    LIST_EXAMINE_CHECK("examinecheck_inlist", "kd.epm.eb.formplugin.workbench.event.main.ExamineCheckClickEvt"),
    //列表数据区，右侧，报表审核
    LIST_EXAMINE_REPORT("examinereport_inlist", "kd.epm.eb.formplugin.workbench.event.main.ExamineReportClickEvt"),
    //列表数据区，右侧，批量提交
    LIST_COMMIT("btn_batchcommit", "kd.epm.eb.formplugin.workbench.event.main.BatchCommitClickEvt"),
    //列表数据区，右侧，批量撤回
    LIST_COMMIT_CANCEL("btn_batchcancel", "kd.epm.eb.formplugin.workbench.event.main.BatchRevokeClickEvt"),
    //列表数据区，右侧，提交组织
    LIST_COMMIT_ORG("btn_commit_org", "kd.epm.eb.formplugin.workbench.event.main.CommitOrgClickEvt"),
    //列表数据区，右侧，批量审批
    LIST_APPROVE("btn_batchapprove", "kd.epm.eb.formplugin.workbench.event.main.BatchApproveClickEvt"),
    //列表数据区，右侧，批量驳回
    LIST_UN_APPROVE("btn_batchunapprove", "kd.epm.eb.formplugin.workbench.event.main.BatchUnApproveClickEvt"),
    //列表数据区，右侧，批量-导出数据
    LIST_EXPORT_DATA("btn_export_data", "kd.epm.eb.formplugin.workbench.event.main.ExportClickEvt"),
    //列表数据区，右侧，批量-导出模板
    LIST_EXPORT_TEMPLATE("btn_batch_export_template", "kd.epm.eb.formplugin.workbench.event.main.ExportClickEvt"),
    //列表数据区，右侧，批量-下载区
    LIST_EXPORT_DOWNLOAD("btn_exportdownloadlist", "kd.epm.eb.formplugin.workbench.event.main.DownloadClickEvt"),
    //列表数据区，右侧，批量-导入数据
    LIST_IMPORT("btn_batch_import_data", "kd.epm.eb.formplugin.workbench.event.main.ImportClickEvt"),
    //列表数据区，右侧，批量-查看流程图
    LIST_VIEW_CHART("btn_viewchart_l", "kd.epm.eb.formplugin.workbench.event.main.ViewFlowChartClickEvt"),
    //列表数据区，右侧，批量-批量审批-意见
    LIST_VIEW_APPROVE_OPINION("btn_approveopinion_l", "kd.epm.eb.formplugin.workbench.event.main.ViewApproveOpinionClickEvt"),
    //列表数据区，右侧，批量-《抄送》-意见
    LIST_VIEW_CENTRAL_REPORT("btn_viewcentralreport_l", "kd.epm.eb.formplugin.workbench.event.main.ViewCentralReportClickEvt"),
    //列表数据区，右侧，批量-版本数据对比导出
    LIST_EXPORT_VC("btn_exportvc", "kd.epm.eb.formplugin.workbench.event.main.VersionConstrastExportEvt"),
    /**
     * 列表数据区，右侧，批量-导出数据
     */
    LIST_BATCH_EXPORT("btn_export_data_batch", "kd.epm.eb.formplugin.workbench.event.main.BatchExportClickEvt"),
    ;
    /**
     * Button key matched by getEnumByCmd; if two constants shared a key, the one declared first
     * would always win.
     */
    private final String cmd;
    /**
     * Fully qualified handler class name stored as text; nothing in this enum checks that the
     * class exists.
     */
    private final String clazz;

    ItemEvtEnum(String cmd, String clazz) {
        this.cmd = cmd;
        this.clazz = clazz;
    }

    public String getCmd() {
        return cmd;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * Linear scan in declaration order that returns the first constant whose key equals cmd, or
     * null when none matches, including when cmd is null.
     */
    public static ItemEvtEnum getEnumByCmd(String cmd) {
        for (ItemEvtEnum temp : ItemEvtEnum.values()) {
            if (temp.getCmd().equals(cmd)) {
                return temp;
            }
        }
        return null;
    }
}

/*
 * Maps each report-page button or control key to the fully qualified name of the click-event class
 * that handles it, so a handler can be found from command text. Lookup is a linear scan over all
 * constants that compares keys with equals.
 */
package kd.epm.eb.formplugin.workbench.event.report;

/**
 * 报表主界面
 */
public enum ItemEvtEnum
{
	//--------------定义按钮编码、枚举、事件类三者的映射关系-------------------
	
	REPORT_COMMIT("btn_commit", "kd.epm.eb.formplugin.workbench.event.report.ReportCommitClickEvt"),
	REPORT_REVOKE("btn_cancelcommit", "kd.epm.eb.formplugin.workbench.event.report.ReportRevokeClickEvt"),
	REPORT_APPROVE("btn_approve","kd.epm.eb.formplugin.workbench.event.report.ReportApproveClickEvt"),
	REPORT_UNAPPROVE("btn_unapprove","kd.epm.eb.formplugin.workbench.event.report.ReportUnApproveClickEvt"),
	REPORT_VIEW_CHART("btn_viewchart", "kd.epm.eb.formplugin.workbench.event.report.ReportViewFlowChartClickEvt"),
	REPORT_VIEW_APPROVE_OPINION("btn_approveopinion", "kd.epm.eb.formplugin.workbench.event.report.ReportViewApproveOpinionClickEvt"),
	REPORT_SAVE("btn_save", "kd.epm.eb.formplugin.workbench.event.report.SaveClickEvt"),
	REPORT_WEAVEDESC("btn_weavedesc", "kd.epm.eb.formplugin.workbench.event.report.WeavedescClickEvt"),
	REPORT_ATTACHEMENT("btn_attachement", "kd.epm.eb.formplugin.workbench.event.report.AttachementClickEvt"),
	/**
	 * Both attachment keys name the same handler class, as do the data and template export keys
	 * below, yet a lookup by key still returns distinct constants.
	 */
	REPORT_DEL_ATTACHEMENT("btn_delattachement", "kd.epm.eb.formplugin.workbench.event.report.AttachementClickEvt"),
	REPORT_CURRENCY_CONVERT("btn_currency_convert","kd.epm.eb.formplugin.workbench.event.report.CurrencyConvertClickEvt"),
	ADJUST_REMARK("btn_adjustremark", "kd.epm.eb.formplugin.workbench.event.report.AdjustRemarkClickEvt"),
	ADJUST_RECORD("btn_adjustrecord", "kd.epm.eb.formplugin.workbench.event.report.AdjustRecordClickEvt"),
	VERSION_CONSTRAST("btn_versionconstrast", "kd.epm.eb.formplugin.workbench.event.report.VersionConstrastClickEvt"),
	EXPORT_DATA("btn_export_data", "kd.epm.eb.formplugin.workbench.event.report.ExportClickEvt"),
	BATCH_EXPORT("btn_batch_export_rpt", "kd.epm.eb.formplugin.workbench.event.report.BatchExportClickEvt"),
	EXPORT_TEMPLATE("btn_export_template", "kd.epm.eb.formplugin.workbench.event.report.ExportClickEvt"),
	/**
	 * The download-list entry names a handler in the main-workbench event package rather than this
	 * report package.
	 */
	EXPORT_DOWNLOAD("btn_exportdownloadlist", "kd.epm.eb.formplugin.workbench.event.main.DownloadClickEvt"),
	IMPORT_DATA("btn_import_data", "kd.epm.eb.formplugin.workbench.event.report.ImportClickEvt"),
	EXAMINE_CHECK("examine_remark","kd.epm.eb.formplugin.workbench.event.report.ExamineCheckClickEvt"),
	EXAMINE_REPORT("examine_report","kd.epm.eb.formplugin.workbench.event.report.ExamineReportClickEvt"),
	REFRESH("btn_refresh", "kd.epm.eb.formplugin.workbench.event.report.ReportRefreshClickEvt"),
	EXIT("btn_exit", "kd.epm.eb.formplugin.workbench.event.report.ExitClickEvt"),
	/**
	 * These three keys end in an underscore, like prefixes, but getEnumByCmd compares with equals,
	 * so it matches them only when the command text is exactly the key as written.
	 */
	REPORT_PAGEDIM_F7_BEFORECLICK("ebf7_","kd.epm.eb.formplugin.workbench.event.report.ReportPageViewF7ClickEvt"),
	REPORT_FILTER_F7_BEFORECLICK("filter_","kd.epm.eb.formplugin.workbench.event.report.ReportFilterF7ClickEvt"),
	REPORT_SYS_CUR_VAR_F7_BEFORECLICK("syscurvar_","kd.epm.eb.formplugin.workbench.event.report.ReportSysCurVarF7ClickEvt"),
	TABICON("tabicon","kd.epm.eb.formplugin.workbench.event.report.TabiconClickEvt"),
	REPORT_RELOADDATA_CLICK("reloaddata","kd.epm.eb.formplugin.workbench.event.report.ReloadDataClickEvt"),
	RECALC("btn_recalc","kd.epm.eb.formplugin.workbench.event.report.ReCalcClickEvt");


	/**
	 * Button or control key; if two constants shared a key, the first one in declaration order
	 * would win the lookup.
	 */
	private final String cmd;
	/**
	 * Fully qualified class name of the handler, kept as a string rather than a Class reference.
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

	//通过cmd取ItemEvtEnum
	public static ItemEvtEnum getEnumByCmd(String cmd){
		for (ItemEvtEnum itemEvtEnum : ItemEvtEnum.values()) {
			// Calling equals on the stored key means a null cmd finds no match instead of
			// throwing.
			if(itemEvtEnum.getCmd().equals(cmd))
				return itemEvtEnum;
		}
		// Unknown keys give null, so callers need a null check before using the result.
		return null;
	}
}

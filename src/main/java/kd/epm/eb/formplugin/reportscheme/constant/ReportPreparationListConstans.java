/*
 * Holds string keys for entities, controls, fields and query columns of the report preparation
 * list and its start-preparation page, plus one cache timeout. Plugins look controls and fields up
 * by these exact strings, so a value changed here must match the form metadata, or the lookup no
 * longer finds its target.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

public class ReportPreparationListConstans {

	/**
	 * 单据实体：报表编制
	 */
	public final static String BGM_RPTPREPARATION_ENTITY = "bgm_rptpreparation_entity";
	public final static String BILLLIST_ENTITY = "billlist_entity";

	/**
	 * 列表标识
	 */
	public final static String BILL_LIST = "billlistap";

	public final static String YEAR = "year";
	public final static String VERSION = "version";
	/**
	 * code源
	 */
	public final static String DATATYPE = "datatype";
	public final static String SCHEME_CONDITION = "schemecondition";
	public final static String ORGTREE = "orgtree";
	public final static String TEMPLATETREE = "templatetree";
	public final static String TEMPLATECATALOGTREE = "templatecatalogtree";
	public final static String BILL_REPORTPROCESS = "bill_reportprocess";

	/**
	 * 报表方案切换按钮
	 */
	public final static String MODELSWITCH = "modelswitch";
	public final static String MODELLABEL = "modellabel";

	/**
	 * 开始编制界面模板搜索框
	 */
	public final static String SEARCHAP = "searchap";
	/**
	 * The template side reuses the same control names with a 1 suffix. So searchap1, searchbefore1
	 * and searchnext1 pair with searchap, searchbefore and searchnext.
	 */
	public final static String TEM_SEARCHAP = "searchap1";
	public final static String SEARCHBEFORE = "searchbefore";
	public final static String SEARCHNEXT = "searchnext";
	public final static String TEM_SEARCHBEFORE = "searchbefore1";
	public final static String TEM_SEARCHNEXT = "searchnext1";

	/**
	 * 组织模板分别查询
	 */
	public final static String T_SEARCHBEFORE = "tsearchbefore";
	public final static String T_SEARCHNEXT = "tsearchnext";

	/**
	 * 提交
	 */
	// 提交 - 流程模式
	public final static String ORG_COMMIT = "orgcommit";
	public final static String DESIGNER_FLOAT = "designer_float";
	public final static String DESIGNER_SWITCHLIST = "designer_switchlist";
	/**
	 * Each of these three keys ends in _notpromptconfirm, the suffix also held alone, without the
	 * underscore, in NOT_PROMPT_CONFIRM.
	 */
	public final static String ORG_COMMIT_NOT_PROMPT_CONFIRM = "orgcommit_notpromptconfirm";
	public final static String BATCH_COMMIT_NOT_PROMPT_CONFIRM = "batchcommit_notpromptconfirm";
	public final static String BATCH_COMMIT_MULTI_NOT_PROMPT_CONFIRM = "batchcommit_multi_notpromptconfirm";

	public final static String NOT_PROMPT_CONFIRM = "notpromptconfirm";

	/**
	 * 刷新
	 */
	public final static String BTN_REFRESH = "btn_refresh";
	public final static String TOOLBARAP = "toolbarap";

	/**
	 * 组织数据和模板的批量提交
	 */
	public final static String BTN_BATCHCOMMIT = "btn_batchcommit";
	public final static String BTN_BATCHOPEN = "btn_batchopen";

	/**
	 * 分组切换器
	 */
	public final static String ORGTAB = "orgtab";
	public final static String TEMPLATETAB = "templatetab";


	/**
	 * 数据编制，模板编制入口页面标示
	 */
	public final static String ENTERPAGEFROM = "enterPageFrom";

	/**
	 * The value is spelled orgallchilden, and any code or metadata using it must match that exact
	 * string.
	 */
	public final static String CHK_ORGALLCHILD = "orgallchilden";

	/**
	 * 7*24*60*60 gives 604800, the number of seconds in seven days.
	 */
	public final static int CHK_ORGALLCHILDCACHE_TIMEOUT = 7*24*60*60;

	/**
	 * Dotted keys name a property reached through a reference, such as the name of the linked
	 * template or entity, rather than a field stored on the row itself.
	 */
	public final static String TEMPLATE_NAME = "template.name";
	public final static String ENTITY_NAME = "entity.name";
	public final static String ENTITY_SHOWNUMBER ="entity.shownumber";
	public final static String STATUS="status";
	public final static String MODIFYDATE = "modifydate";

	/**
	 * 修改人，最新提交人
	 */
	public final static String MODIFIER_NAME="modifier.name";
	public final static String SUBMITUSER_NAME="submituser.name";

	/**
	 * 导出数据按钮，导出模板按钮
	 */
	public final static String BTN_EXPORT_DATA = "btn_export_data";
	public final static String BTN_EXPORTBYORG = "btn_exportbyorg";
	public final static String BTN_BATCH_EXPORT_TEMPLATE = "btn_batch_export_template";
	/**
	 * The constant name and its value use different word order: BTN_BATCH_EXPORT holds
	 * btn_export_data_batch, not btn_batch_export.
	 */
	public final static String BTN_BATCH_EXPORT = "btn_export_data_batch";
	public final static String BTN_BATCH_EXPORT_RPT = "btn_batch_export_rpt";
	public final static String BTN_EXPORT_TEMPLATE = "btn_export_template";

	public final static String BTN_IMPORT_DATA = "btn_import_data";

	public final static String LAB_TASKTRANSFER = "lab_tasktransfer";

	public final static String SCHEMEASSIGN_F7 = "schemeassign";
	/**
	 * One comma-separated string of five field names, for use as a select list rather than as a
	 * single field key. The spaces after the commas are part of the value.
	 */
	public final static String SCHEMEASSIGN_SELECT_FIELDS = "id, scheme, year, datatype, version";
	public final static String ORGBATCHCOMMIT = "orgbatchcommit";

}

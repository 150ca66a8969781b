/*
 * Runs the list page for examine rules of one selected model and business model. A left tab holds
 * either a tree of examine groups or a tree of templates, and the node clicked in it decides which
 * rules the bill list shows. Loading a tree stores it as JSON in the page cache, together with the
 * clicked node id, and then fires a synthetic node click; setFilter, the dialogs and the callbacks
 * read that cached tree back rather than the TreeView control. Toolbar items add, copy, move,
 * enable, disable, delete, import and export rules, and dialogs report back through closedCallBack
 * and confirmCallBack, keyed by action ids. The list data provider rewrites each page's formula
 * and main-dimension text for display.
 */
package kd.epm.eb.formplugin.examine;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.constants.TransImportStatusEnum;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.examine.ExamineExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 勾稽关系列表界面
 * 
 */
public class ExamineListPlugin extends MainSubAbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, CreateListDataProviderListener, EBPermission, HyperLinkClickListener {

	private static final Log log = LogFactory.getLog(ExamineListPlugin.class);
	
	/**
	 * Property key of the model field, also used as the "model" column name in the group, catalog
	 * and variable queries and as a custom-param key for the editor.
	 */
	protected final static String MODEL_KEY = "model";
	// 按钮
	private static final String BAR_ADD = "baradd";
	private static final String BAR_COPY = "barcopy";
	private static final String BAR_ENABLE = "barenable";
	private static final String BAR_FORBIDDEN = "barforbidden";
	private static final String BTN_MOVE = "btn_move";
	private static final String BTN_EXPORT = "btn_export";
	private static final String BTN_IMPORT = "btn_import";
	private static final String BTN_EXPORT_ALL = "btn_export_all";
	private static final String BTN_REPORT = "btn_report";
	private static final String BAR_REFRESH = "barrefresh";
	private static final String BAR_DELETE = "bardelete";
	private static final String BAR_EXIT = "barexit";
	private static final String TOOLBARAP = "toolbarap";
	private static final String VARIABLE_SET = "variable_set";
	// 勾稽关系实体标识
	public static final String EB_EXAMINE = "eb_examine";
	public static final String EB_EXAMINE_NUMBER_AGC = "eb_examine_number_agc";
	private static final String BTN_ADD = "btnadd";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DELETE = "btndelete";
	/**
	 * Callback ids of the two confirm boxes; confirmCallBack switches on these exact strings to
	 * pick deleteTreeNodes or deleteExamine.
	 */
	private static final String CONFIRM_DELETE_TREE_NODE = "confirmDeleteTreeNode";
	private static final String CONFIRM_DELETE_EXAMINE = "confirmDeleteExamine";
	/**
	 * Custom-param key under which openExamineGroupPage hands the group dialog the clicked node,
	 * byte-serialized.
	 */
	protected final static String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
	/**
	 * Close-callback id set on the editor tab opened by showExamineAddForm; closedCallBack handles
	 * only three other ids, so for this one nothing runs beyond the parent's handling.
	 */
	protected final static String AFTER_AE_EXAMINE = "afterAEExamine";
	/**
	 * Used both as the business-model column in QFilters on eb_examinecategory and as the
	 * custom-param key for the group dialog and the editor.
	 */
	public static final String BUSINESS_MODEL_KEY = "businessmodel";
	private static final String BILLLISTKEY = "billlistap";
	private static final String FILTER_CONTAINER = "filtercontainerap";
	private static final String LEFT_TAB = "lefttab";
	private static final String EXAMINE_TAB = "examinetab";
	private static final String TEMPLATE_TAB = "templatetab";
	private static final String EXAMINE_GROUP_TREE = "examinegrouptree";
	private static final String TEMPLATE_TREE = "templatetree";
	/**
	 * Entry grid that lists all groups with their dimension member scopes; it replaces the bill
	 * list while the tree root is the clicked node.
	 */
	private static final String EXAMINE_GROUP_LIST = "examinegrouplist";
	// 业务模型页面
	private static final String BIZMODEL_KEY = "bizmodel";
	private static final String BIZMODEL_SWITCH = "bizmodelswitch";
	private static final String BIZMODEL_LABEL = "bizmodlelable";
	// 缓存key
	private static final String CACHE_EXAMINE_GROUP_TREE_NODE = "cacheExamineGroupTreeNodeId";
	/**
	 * Page-cache key of the id last clicked in the template tree; CACHE_EXAMINE_GROUP_TREE_NODE
	 * plays the same part for the group tree.
	 */
	private static final String CACHE_TEMPLATE_TREE_NODE = "cacheTemplateTreeNodeId";
	/**
	 * Page-cache keys holding each whole tree as JSON, written by putLeftRootToCache on every tree
	 * load and read back by getLeftRootFromCache and the tree search buttons.
	 */
	private static final String CACHE_TEMPLATE_TREE = "cacheTemplateTree";
	private static final String CACHE_EXAMINEGROUP_TREE = "cacheExamineGroupTree";
	/**
	 * A custom-param key, not a page-cache key: openExamineGroupPage passes the byte-serialized
	 * group tree to the group dialog under it.
	 */
	public static final String CACHE_EXAMINEGROUP_TREE_PARAM = "cacheExamineGroupTreeParam";
	// 关闭回调事件标识
	public static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
	/**
	 * Close-callback id of the group picker opened by moveExamine(); closedCallBack routes its
	 * result to moveExamine(ClosedCallBackEvent).
	 */
	private static final String EXAMINE_MOVE_CLOSECALLBACK = "examineMoveCloseCallBack";
	//锁定成员弹框上传标识
	public static final String LOCK_SIGN = "needLockMemberScope";
	// 勾稽关系基本信息key
	public static final String ADD_EXAMINE_BASE_INFO = "addExamineBaseInfo";
	//页签标签
	public static final String LABELAP="labelap";
	
	@Override
    public void initialize() {
        super.initialize();
        // Every page of list rows then passes through handleData, and the column listener decides
        // whether the ERP-control column is visible; the filter container is bound to eb_examine
        // so its fields come from that entity.
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        FilterContainer fc = getControl(FILTER_CONTAINER);
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId(EB_EXAMINE);
        }
    }
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The same catch pattern appears in every event handler here: a KDBizException passes
		// through with its own message, and any other exception is logged and replaced by a
		// generic message that carries the request trace id.
		try {
			super.filterContainerInit(args);
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

			for (FilterColumn filterColumn : commonFilterColumns) {

				// Only the main-dimension filter gets new options: the dimensions of the current
				// business model minus the internal-company one. Each option value has the shape
				// "id-number", e.g. "100-XYZ", the same shape handleData splits on "-" to show the
				// dimension name.
				if ("maindimension".equals(filterColumn.getFieldName()) && filterColumn instanceof CommonFilterColumn) {

					List<Dimension> dimensionList = getIModelCacheHelper().getDimensionListByBusModel(getCurBizModel());
					List<ComboItem> comboItemList = dimensionList.stream()
							.filter(x -> !SysDimensionEnum.InternalCompany.getNumber().equals(x.getNumber()))
							.map(dimension -> new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber())).collect(Collectors.toList());

					((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
				}
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}

	}

	@Override
	public void registerListener(EventObject e) {
		// Toolbar items reach beforeItemClick and itemClick; the listed buttons, including the
		// previous and next search buttons of both trees, reach beforeClick and click.
		this.addItemClickListeners(TOOLBARAP);
		this.addClickListeners(BTN_ADD, BTN_EDIT, BTN_DELETE, BIZMODEL_SWITCH, "searchbefore", "searchnext", "searchbefore1","searchnext1");
		// 体系基础资料过滤
		BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL_KEY);
		if (dataEdit != null) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		// 业务模型
		dataEdit = (BasedataEdit) this.getControl(BIZMODEL_KEY);
		if (dataEdit != null) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		// 勾稽关系列表事件
		BillList billList = this.getControl(BILLLISTKEY);
		// One hyperLinkClick handler serves both the bill list and the group grid and tells them
		// apart by field name.
		billList.addHyperClickListener(this);
		billList.addSetFilterListener(this::setFilter);
		// 勾稽关系分组
		EntryGrid entryGrid = getControl(EXAMINE_GROUP_LIST);
		entryGrid.addHyperClickListener(this);
		// 注册页签监听
		Tab leftTab = getControl(LEFT_TAB);
		leftTab.addTabSelectListener(this::tabSelected);
		// 注册左侧树节点单击事件
		addTreeNodeClickListener(this, EXAMINE_GROUP_TREE);
		// Both trees share treeNodeClick, which picks the handler by the source control's key.
		addTreeNodeClickListener(this, TEMPLATE_TREE);
		// 搜索框回车
		addSearchListener("searchap1",EXAMINE_GROUP_TREE,CACHE_EXAMINEGROUP_TREE);
		addSearchListener("searchap2",TEMPLATE_TREE,CACHE_TEMPLATE_TREE);
	}
	
	/**
	 *
	 * 界面新增数据之后
	 * 		1、初始化体系下拉框
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);
			// The label over the group grid stays hidden until the tree root is clicked;
			// loadExamineGroupList shows it.
			this.getView().setVisible(false,LABELAP);
			//初始化体系信息
			initModel();
			
			// With no model chosen, neither the business model nor the trees are loaded.
			if(IDUtils.isEmptyLong(this.getModelId())) {
				return;
			}
			// 初始化业务模型信息
			initBizModel();

			// A synthetic tab selection on the examine tab loads the group tree, which fires a
			// node click and so fills the list.
			tabSelected(new TabSelectEvent(getControl(LEFT_TAB), EXAMINE_TAB));
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	// 初始化业务模型
	private void initBizModel() {
		// 优先取用户上次选择的业务模型，否则取默认业务模型
		Long curBizModel = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), this.getModelId());
		// An empty stored choice falls back to getCurBizModel, which takes the form's value if it
		// belongs to the model, else the model's default business model.
		if (IDUtils.isEmptyLong(curBizModel)) {
			curBizModel = this.getCurBizModel();
		}

		if (IDUtils.isNotNull(curBizModel)) {
			// The field and label are set only if the id still matches an eb_businessmodel row;
			// the label then shows that row's name.
			DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "name",
					new QFilter("id", "=", curBizModel).toArray());
			if (object != null) {
				this.getModel().setValue(BIZMODEL_KEY, curBizModel);
				Label label = (Label) this.getControl(BIZMODEL_LABEL);
				label.setText(object.getString("name"));
			}
		}
		// The business-model area is hidden whenever isNewEbForm() returns true.
		this.getView().setVisible(!this.isNewEbForm(), "bizmodelflex");
	}
	
	/**
	 * 初始化体系信息
	 */
	private void initModel() {
		// The model comes from the user's earlier selection as resolved by UserSelectUtil; when
		// none is found the field stays empty and the user is told to create a model first.
		Long modelId = getModelIdAfterCreateNewData();
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue("model", modelId);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ExamineListPlugin_23",
					"epm-eb-formplugin", new Object[0]));
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		try {
			// The model lookup uses the shared model filter; the business-model lookup keeps the
			// control's existing filters and adds one that limits rows to the selected model.
			String key = event.getProperty().getName();
			if(MODEL_KEY.equals(key)) {
				PluginUtils.setModelFilter(event, this.getView());
			}else if(BIZMODEL_KEY.equals(key)) {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				List<QFilter> filters = ((BasedataEdit)event.getSource()).getQFilters();
				// getQFilters can return null, and a fresh list is used in that case.
				if(filters == null) {
					filters = new ArrayList<>(16);
				}
				filters.add(new QFilter("model", "=", this.getCurModelId()));
				showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			String key = e.getProperty().getName();
			switch (key) {
				case MODEL_KEY:
					modelChange();
					break;
				case BIZMODEL_KEY:
					bizModelChange();
					break;
				default:
					break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	private void bizModelChange() {
		// 更新业务模型显示并保存用户选择
		DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
		// Only a non-null pick updates the label and stores the choice for this model; the page is
		// refreshed in either case.
		if (null != bizModel) {
			Label label = (Label) this.getControl(BIZMODEL_LABEL);
			label.setText(bizModel.getString("name"));
			UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModel.getLong("id"));
		}

		pageRefresh();
	}

	private void modelChange() {
		Long newModelId = getCurModelId();
		// An empty new model stops here, with no refresh.
		if (IDUtils.isEmptyLong(newModelId)) {
			return;
		}
		// 更新用户选择
		UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), newModelId);

		// 切换体系更新业务模型
		this.initBizModel();

		// Runs after initBizModel, so the reloaded tree is built for the business model of the new
		// model.
		this.pageRefresh();

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		try {
			super.beforeClick(evt);
			// 权限校验
			if (evt.getSource() instanceof Control) {
				// Only clicks whose source is a Control are checked; the control key is passed as
				// the operation to the inherited permission check, which can stop the click by
				// throwing.
				Control control = (Control) evt.getSource();
				checkPermission(getView(), control.getKey());
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		try {
			String column = event.getFieldName();
			// A rule-number link runs only the edit permission check; a group-number link in the
			// group grid checks group permission and then opens that group in edit mode.
			if ("number".equals(column)) {
				checkPermission();
			} else if ("examinegroupnumber".equals(column)) {
				this.checkExamineGroupPermItem();
				// 勾稽关系分组编码超链接单击
				examineGroupHyperlink();
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	private void examineGroupHyperlink() {
		Object value = getModel().getValue("examinegroupid");
		TreeNode clickNodeFromCache = this.getClickNodeFromCache(false);
		if (value != null && clickNodeFromCache != null) {
			// The grid row's examinegroupid is searched in the cached group tree up to depth 10;
			// if the group is not found there, nothing opens.
			TreeNode treeNode = clickNodeFromCache.getTreeNode(value.toString(), 10);
			if (treeNode != null) {
				openExamineGroupPage(treeNode, "2");
			}
		}
	}

	private void checkPermission() {
		String source = getView().getEntityId();
		if (StringUtils.isBlank(source)) {
			throw new KDBizException("view is null.");
		}
		// Looks up the permission item registered for this entity's "baredit" operation. The item
		// string is split on "@" and needs at least three parts, passed in order to
		// doEBCheckPermission; if the entity or the operation has no item, no check runs and the
		// method returns normally.
		String operation = "baredit";
		Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
		Map<String, String> entityItems = permItemsMap.get(source);
		if (entityItems != null) {
			String permItem = entityItems.get(operation);
			if (permItem != null) {
				String[] items = permItem.split("@");
				if (items != null && items.length >= 3) {
					this.doEBCheckPermission(items[0], items[1], items[2]);
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		try {
			super.click(evt);
			String key = ((Control) evt.getSource()).getKey();
			switch (key) {
				// Tree buttons: type "1" opens the group dialog in add mode, type "2" in edit
				// mode.
				case BTN_ADD:
					// 树新增按钮
					showTreeAddOrEditForm("1");
					break;
				case BTN_EDIT:
					// 树编辑按钮
					showTreeAddOrEditForm("2");
					break;
				case BTN_DELETE:
					// 树的删除按钮
					showTreeDeleteFrom();
					break;
				case BIZMODEL_SWITCH:
					// 业务模型切换
					switchBizModel();
					break;
				// The four search buttons step back (LEFT) or forward (RIGHT) through matches in
				// one of the two trees, named by tree key and page-cache key.
				case "searchbefore":
					TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EXAMINE_GROUP_TREE,CACHE_EXAMINEGROUP_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
					break;
				case "searchnext":
					TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EXAMINE_GROUP_TREE,CACHE_EXAMINEGROUP_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
					break;
				case "searchbefore1":
					TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATE_TREE,CACHE_TEMPLATE_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
					break;
				case "searchnext1":
					TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATE_TREE,CACHE_TEMPLATE_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
					break;
				default:
					break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	/**
	 * @description 勾稽关系分组操作权限校验，无权限项且无体系根成员权限时不允许操作
	 */
	private void checkExamineGroupPermItem() {
		Long modelId = getModelId();
		if(IDUtils.isEmptyLong(modelId)) {
			return;
		}
		Long userId = UserUtils.getUserId();
		// A result of 0 for the fixed group permission item leads to a second test: the user
		// passes only with permission on the model's root member, otherwise a KDBizException stops
		// the caller. An empty model id skips both tests.
		int result = checkItemPermission(userId, modelId, getBizAppId(), getView().getEntityId(), "4715a0df000000ac");
		if(result == 0) {
			if(!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
				throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的勾稽关系分组操作权限。", "ExamineListPlugin_83","epm-eb-formplugin", new Object[]{}));
			}
		}
	}

	private void moveExamine() {
		Tab control = (Tab) this.getControl(LEFT_TAB);
		TreeNode clickNodeFromCache = this.getClickNodeFromCache(false);
		// Moving needs the group tab and a real group: the template tab gives one tip, and a
		// missing node or the root (whose id is the business-model id) gives another.
		if (TEMPLATE_TAB.equals(control.getCurrentTab())) {
			this.getView().showTipNotification(ResManager.loadKDString("请在“按勾稽关系分组”页签下选择勾稽关系移动。", "ExamineListPlugin_79", "epm-eb-formplugin",new Object[0]));
		} else  if (clickNodeFromCache != null && !clickNodeFromCache.getId().equals(this.getCurBizModel().toString())) {
			BillList list = (BillList) this.getControl(BILLLISTKEY);
			ListSelectedRowCollection cards = list.getSelectedRows();
			if (cards == null || cards.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选中要移动的勾稽关系。", "ExamineListPlugin_76",
								"epm-eb-formplugin", new Object[0]));
				return;
			}
			// A single ERP-controlled rule among the selection blocks the whole move.
			if (ErpMappingRelationService.getInstance().checkBatchErpControl(list)) {
				this.getView().showTipNotification(FormPluginTipUtils.erpControlExamineMove());
				return;
			}

			// Opens the group list as a single-select lookup limited to groups of the current
			// model and business model; the choice comes back through EXAMINE_MOVE_CLOSECALLBACK.
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setFormId("bos_listf7");
			showParameter.setBillFormId("eb_examinecategory");
			showParameter.setShowApproved(true);
			showParameter.setShowUsed(true);
			showParameter.setLookUp(true);
			showParameter.setMultiSelect(false);
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("580px");
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			QFilter qFilter = new QFilter("model","=", this.getModelId()).and(BUSINESS_MODEL_KEY, "=", this.getCurBizModel());
			showParameter.getListFilterParameter().setFilter(qFilter);
			showParameter.setCloseCallBack(new CloseCallBack(this, EXAMINE_MOVE_CLOSECALLBACK));
			this.getView().showForm(showParameter);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选中一个勾稽关系分组节点。", "ExamineListPlugin_78", "epm-eb-formplugin",new Object[0]));
		}
	}

	private void moveExamine(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		// 0 means "no target": a return value of another type, or an empty selection, leaves it at
		// 0 and no update runs.
		long toExamineGroup = 0L;
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnRows = (ListSelectedRowCollection) returnData;
			if (returnRows.isEmpty()) {
				return;
			}
			toExamineGroup = IDUtils.toLong(returnRows.get(0).getPrimaryKeyValue());
		}
		long examineGroupId = 0L;
		TreeNode clickNodeFromCache = this.getClickNodeFromCache(false);
		// The source group is the clicked tree node; the root stands for the whole business model,
		// leaves the source at 0 and so blocks the update.
		if (clickNodeFromCache != null && !clickNodeFromCache.getId().equals(this.getCurBizModel().toString())) {
			examineGroupId = IDUtils.toLong(clickNodeFromCache.getId());
		}

		Set<Long> selectExamineIds = new HashSet<>(16);
		BillList control = this.getControl(BILLLISTKEY);
		// The bill list selection is read again at callback time, so the rows selected when the
		// picker closes are the ones moved.
		ListSelectedRowCollection selectedRows = control.getSelectedRows();
		for (ListSelectedRow selectedRow : selectedRows) {
			selectExamineIds.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
		}

		// All three are required: a target group, a source group and at least one selected rule.
		if (IDUtils.isNotEmptyLong(toExamineGroup) && IDUtils.isNotEmptyLong(examineGroupId) && selectExamineIds.size() > 0) {
			try {
				// Both the relation table and the fgroup column of the rule table are switched.
				// The "group = source" condition means only rows whose group is exactly the
				// clicked group move; a selected rule in a child group stays where it is.
				String sql = "update t_eb_examine_relation set fbasedataid = ? where fid in ("
						+ SqlBatchUtils.getBatchParamsSql(selectExamineIds.size()) + ") and fbasedataid =  ? ;";

				String oldDataSql = "update t_eb_examine set fgroup = ? where fid in ("
						+ SqlBatchUtils.getBatchParamsSql(selectExamineIds.size()) + ") and fgroup =  ? ;";

				// Parameters must line up with both statements: target, then each id, then source.
				// For ids {11, 12} moved from group 5 to group 7 the array is [7, 11, 12, 5], so
				// the batch placeholder list needs one slot per id.
				List<Object> sqlParams = new ArrayList<>(selectExamineIds.size() + 2);

				sqlParams.add(toExamineGroup);
				sqlParams.addAll(selectExamineIds);
				sqlParams.add(examineGroupId);

				DB.execute(DBRoute.of("epm"), sql, sqlParams.toArray());

				DB.execute(DBRoute.of("epm"), oldDataSql, sqlParams.toArray());

				// 清除缓存
				ExamineServiceImpl.getInstance().clearExamineCache(this.getModelId());
				getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "ExamineListPlugin_80",
						"epm-eb-formplugin", new Object[0]));
			} catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(ex.getMessage());
			}
		}
		// The refresh runs even when nothing was updated.
		this.pageRefresh();
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		try {
			super.beforeItemClick(evt);
			// Every toolbar item, including refresh and exit, passes the permission check for its
			// item key before itemClick runs.
			checkPermission(getView(), evt.getItemKey());
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			String key = evt.getItemKey();
			switch (key) {
				// Add only opens the base-info dialog; the rule is created later in the editor tab
				// that closedCallBack opens with the dialog's result.
				case BAR_ADD:
					showExamineBaseInfo();
					MultiLangEnumBridge opName1 = new MultiLangEnumBridge("勾稽关系新增","ExamineListPlugin_50","epm-eb-formplugin");
					MultiLangEnumBridge opDesc1 = new MultiLangEnumBridge("勾稽关系新增成功","ExamineListPlugin_51","epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"add",opName1,opDesc1,null);
					break;
				case BAR_COPY:
					copyExamine();
					MultiLangEnumBridge opName2 = new MultiLangEnumBridge("勾稽关系复制","ExamineListPlugin_54","epm-eb-formplugin");
					MultiLangEnumBridge opDesc2 = new MultiLangEnumBridge("勾稽关系复制成功","ExamineListPlugin_55","epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"copy",opName2,opDesc2,null);
					break;
				// This only asks for confirmation; rows are removed in deleteExamine once the user
				// confirms.
				case BAR_DELETE:
					// 界面勾稽关系的删除
					showExamineDeleteForm();
					// 删除缓存
					ExamineServiceImpl.getInstance().clearExamineCache(this.getModelId());
					break;
				case BAR_REFRESH:
					pageRefresh();
					break;
				case BAR_EXIT:
					this.getView().close();
					break;
				// Status changes are followed by clearing the model's examine cache, so readers of
				// that cache see the new status.
				case BAR_FORBIDDEN:
					changeExamineStatus(BAR_FORBIDDEN);
					// 更新缓存状态
					ExamineServiceImpl.getInstance().clearExamineCache(this.getModelId());
					MultiLangEnumBridge opName3 = new MultiLangEnumBridge("勾稽关系禁用","ExamineListPlugin_65","epm-eb-formplugin");
					MultiLangEnumBridge opDesc3 = new MultiLangEnumBridge("勾稽关系禁用成功","ExamineListPlugin_66","epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"disable",opName3,opDesc3,null);
					break;
				case BAR_ENABLE:
					changeExamineStatus(BAR_ENABLE);
					// 更新缓存状态
					ExamineServiceImpl.getInstance().clearExamineCache(this.getModelId());
					MultiLangEnumBridge opName4 = new MultiLangEnumBridge("勾稽关系启用","ExamineListPlugin_67","epm-eb-formplugin");
					MultiLangEnumBridge opDesc4 = new MultiLangEnumBridge("勾稽关系启用成功","ExamineListPlugin_68","epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"enable",opName4,opDesc4,null);
					break;
				case VARIABLE_SET:
					// 添加变量赋值
					showVariableSetFrom();
					break;
				case BTN_MOVE:
					moveExamine();
					MultiLangEnumBridge opName5 = new MultiLangEnumBridge("勾稽关系移动","ExamineListPlugin_52","epm-eb-formplugin");
					MultiLangEnumBridge opDesc5 = new MultiLangEnumBridge("勾稽关系移动成功","ExamineListPlugin_53","epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"move",opName5,opDesc5,null);
					break;
				case "btn_upgrade":
					upgrade();
					MultiLangEnumBridge opName6 = new MultiLangEnumBridge("勾稽关系升级","ExamineListPlugin_74","epm-eb-formplugin");
					MultiLangEnumBridge opDesc6 = new MultiLangEnumBridge("勾稽关系升级成功","ExamineListPlugin_75","epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"upgrade",opName6,opDesc6,null);
					break;
				case BTN_EXPORT:
					exportExamine();
					break;
				case BTN_IMPORT:
					importExamine();
					break;
				case BTN_EXPORT_ALL:
					// 全量导出
					exportAllExamine();
					break;
				case BTN_REPORT:
					// 打开导入报告
					openExamineImportReport();
					break;
				default:
					break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	/**
	 *添加勾稽关系基本信息弹框
	 */
	private void showExamineBaseInfo() {
		FormShowParameter showParameter = new FormShowParameter();
		Map<String, Object> paramsMap = new HashMap<>(16);
		TreeNode clickNode = getClickNodeFromCache(false);
		// A clicked group is required; without one the dialog does not open.
		if (clickNode == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		showParameter.setStatus(OperationStatus.ADDNEW);
		//设置基础信息
		ExamineBaseInfo examineBaseInfo = new ExamineBaseInfo();
		examineBaseInfo.setModelId(this.getCurModelId());
		examineBaseInfo.setBizModelId(this.getCurBizModel());
		//获取选中分组id
		if ("root".equals(clickNode.getLongNumber())) {
			// The root stands for the whole business model, so a new rule under it goes into the
			// SYS_default group. The query relies on that group existing, which
			// presetDefaultExamineGroup ensures each time the group tree loads.
			DynamicObject object = QueryServiceHelper.queryOne("eb_examinecategory", "id",
					new QFilter("model", "=", this.getModelId()).and("businessmodel", "=", this.getCurBizModel())
							.and("code", "=", "SYS_default").toArray());

			examineBaseInfo.setGroup(object.getString("id"));

		} else {
			examineBaseInfo.setGroup(clickNode.getId());
		}
		//存入paramMap
		paramsMap.put("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
		showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_14",
				"epm-eb-formplugin", new Object[0]));
		showParameter.setFormId("eb_examine_base_info");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParams(paramsMap);
		// The dialog's return value reaches closedCallBack under ADD_EXAMINE_BASE_INFO, which
		// opens the editor with it.
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_EXAMINE_BASE_INFO);
		showParameter.setCloseCallBack(closeCallBack);
		// 弹窗 
		this.getView().showForm(showParameter);
	}

	@Override
	public Long getUserId() {
		return super.getUserId();
	}

	@Override
	public boolean isCheckModel() {
		return true;
	}

	@Override
	public Long getModelId() {
		// The model id used for permissions is the form's selected model; like getCurModelId it
		// throws when no model is selected.
		return this.getCurModelId();
	}

	/**
	 * 变量赋值界面
	 */
	private void showVariableSetFrom() {
		Map<String, Object> params = new HashMap<>(16);
		long modelId = this.getModelId();
		// Opens the variable form in edit status for the model's type "2" variables; when such a
		// record exists its id becomes the pk, otherwise the form gets only model and type through
		// custom params.
		QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "2");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
		Long id = null;
		params.put("model", modelId);
		params.put("type", "2");
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("eb_rule_varible");
		parameter.setCustomParams(params);
		if (dynamicObject != null) {
			id = dynamicObject.getLong("id");
			parameter.setPkId(id.toString());
		}
		parameter.setCaption(
				ResManager.loadKDString("变量赋值", "ExamineListPlugin_39", "epm-eb-formplugin", new Object[0]));
		parameter.setBillStatus(BillOperationStatus.EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 关闭事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
		parameter.setCloseCallBack(closeCallBack);
		// 弹窗
		this.getView().showForm(parameter);
	}

	/**
	 * 更改勾稽关系中的状态(启用、禁用)
	 * 
	 * @param statusStr
	 */
	private void changeExamineStatus(String statusStr) {
		BillList billList = this.getControl(BILLLISTKEY);
		if (billList.getSelectedRows().size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "ExamineListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (ErpMappingRelationService.getInstance().checkBatchErpControl(billList)) {
			this.getView().showTipNotification(FormPluginTipUtils.erpControlExamineEnableOrDisable());
			return;
		}
		// Enabling checks scope overlap first; checkExamineRange throws on a clash, so nothing is
		// saved then.
		if (BAR_ENABLE.equals(statusStr)) {
			this.checkExamineRange(billList.getSelectedRows().getPrimaryKeyValues());
		}

		// 将选中的数据状态更新
		DynamicObject[] doArr = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
				billList.getEntityType());
		// "0" means disabled and "1" enabled; getCopyScheme also writes "0" so every new copy
		// starts disabled.
		for (DynamicObject dynamicObject : doArr) {
			dynamicObject.set("status", BAR_FORBIDDEN.equals(statusStr) ? "0" : "1");
		}
		SaveServiceHelper.save(doArr);
		MultiLangEnumBridge opName = new MultiLangEnumBridge("启用/禁用","ExamineListPlugin_1","epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("启用/禁用成功。","ExamineListPlugin_2","epm-eb-formplugin");
		OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"enable/disable",opName,opDesc,null);
		this.initBillList();
		if (BAR_FORBIDDEN.equals(statusStr)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("禁用成功。", "ExamineListPlugin_32", "epm-eb-formplugin", new Object[0]));
		} else if (BAR_ENABLE.equals(statusStr)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("启用成功。", "ExamineListPlugin_33", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 启用状态下,数据范围不允许重叠
	 * 
	 * @param ids 选中记录的ID
	 */
	private void checkExamineRange(Object[] ids) {
		// Each selected rule, read fresh from the database, is compared with every other selected
		// rule and with every rule in the model's local cache; pairs with the same id are skipped
		// inside the pairwise check.
		Map<Long, ExamineDto> examineDtoMap = ExamineServiceImpl.getInstance()
				.listExamineFromLocalCache(this.getModelId()).getExamineDtoList().stream().collect(Collectors.toMap(ExamineDto::getId, x -> x));
		Set<Long> longIds = Arrays.stream(ids).map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
		List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromDB(this.getModelId(), "", longIds);

		for (ExamineDto examineDto : examineDtos) {
			for (ExamineDto examineDto1 : examineDtos) {
				this.checkExamineRange(examineDto, examineDto1);
			}
			for (ExamineDto examineDto1 : examineDtoMap.values()) {
				this.checkExamineRange(examineDto, examineDto1);
			}
		}
	}

	private void checkExamineRange(ExamineDto examineDto, ExamineDto examineDto1) {
		// Two rules clash only with equal formula text and overlapping members on every shared
		// scope key. Example: A {k: [E1, E2]} and B {k: [E2, E3]} share E2, so this throws; with B
		// {k: [E3]} the sets are disjoint and the pair passes; with no shared key the pair passes
		// too.
		if(examineDto.getId().equals(examineDto1.getId()) || !examineDto1.getFormulaStr().equals(examineDto.getFormulaStr())) {
			return;
		}
		Collection<String> examineAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(examineDto1.getScopes().keySet(), examineDto.getScopes().keySet());
		if (CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet) ) {
			return;
		}
		boolean existEmptyMemberNumberStringIntersectionSet = false;
		for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
			Set<String> memberNumberStringSet = examineDto1.getScopes().get(ruleAuditPojoNumberString);
			Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
			// A shared key with an empty member set on either side proves nothing and is skipped;
			// if every shared key is like that, the flag stays false and the pair is reported as a
			// clash.
			if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
				continue;
			}
			Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
			if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
				existEmptyMemberNumberStringIntersectionSet = true;
				break;
			}
		}
		if (!existEmptyMemberNumberStringIntersectionSet) {
			throw new KDBizException(ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查。",
					"EbExamineEditPlugin_66", "epm-eb-formplugin", examineDto1.getNumber(), examineDto.getNumber()));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		try {
			super.closedCallBack(evt);
			// Three action ids are handled; any other id, such as AFTER_AE_EXAMINE, ends after the
			// parent's handling.
			String actionKey = evt.getActionId();
			if (actionKey.equals(EXAMINE_GROUP_CLOSECALLBACK)) {
				// 勾稽关系分组
				loadExamineGroupTree();
				// 若是编辑操作,则刷新列表中的分组数据
				Object returnData = evt.getReturnData();
				// The group tree is reloaded on every close of the group dialog; a non-null return
				// value also triggers listExamineFromLocalCache for the model.
				if (returnData == null) {
					return;
				}
				ExamineServiceImpl.getInstance().listExamineFromLocalCache(this.getModelId());
				return;
			} else if(actionKey.equals(EXAMINE_MOVE_CLOSECALLBACK)) {
				// 移动勾稽关系
				moveExamine(evt);
				return;
			} else if(!actionKey.equals(ADD_EXAMINE_BASE_INFO)) {
				return;
			}
			Object returnData = evt.getReturnData();
			// A null return means the base-info dialog closed without data; only a value opens the
			// editor, passed on as its string form.
			if (returnData != null) {
				showExamineAddForm(returnData.toString());
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	/**
	 * 确认对话框关闭回调事件
	 * 
	 * @param evt 消息框关闭事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		try {
			super.confirmCallBack(evt);
			String callBackId = evt.getCallBackId();
			switch (callBackId) {
				case CONFIRM_DELETE_TREE_NODE: {
					// 树节点删除
					if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
						// Deletion and its operation-log entry happen only when the result is Yes.
						deleteTreeNodes();
						MultiLangEnumBridge opName = new MultiLangEnumBridge("勾稽关系分组删除","ExamineListPlugin_69","epm-eb-formplugin");
						MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系分组删除成功","ExamineListPlugin_70","epm-eb-formplugin");
						OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"groupDelete",opName,opDesc,null);
					}
					break;
				}
				case CONFIRM_DELETE_EXAMINE: {
					// 勾稽关系删除
					if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
						deleteExamine();
						MultiLangEnumBridge opName = new MultiLangEnumBridge("勾稽关系删除","ExamineListPlugin_71","epm-eb-formplugin");
						MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系删除成功","ExamineListPlugin_72","epm-eb-formplugin");
						OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"delete",opName,opDesc,null);
					}
					break;
				}
				default:
					break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	/**
	 * 实现错误解析提示
	 *
	 * @param args 参数
	 */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Each page is fetched by the default provider and then rewritten by handleData before the
		// grid gets it; failures other than KDBizException become a parse-error message with the
		// trace id.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection allRows = null;
				try {
					allRows = super.getData(start, limit);
					handleData(allRows);
					return allRows;
				} catch (KDBizException e) {
					throw e;
				} catch (Exception e) {
					log.error(e);
					throw new KDBizException(ResManager.loadResFormat("勾稽关系解析出错，请联系管理员【tranceId:%1】。",
							"ExamineListPlugin_73", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
				}

			}
		});
	}


	protected void pageRefresh() {
		// Replays the current tab's selection, which rebuilds that tab's tree, re-fires the cached
		// click and so reloads the list or the group grid.
		Tab tab = (Tab) this.getControl(LEFT_TAB);
		tabSelected(new TabSelectEvent(tab, tab.getCurrentTab()));
	}

	/**
	 * 展开树节点
	 * 
	 * @param treenode 树节点信息
	 */
	protected void spreadAllNode(TreeNode treenode) {
		if (treenode == null) {
			return;
		}
		// Opens this node and, recursively, every descendant, so the whole tree shows expanded.
		treenode.setIsOpened(true);
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode t : nodes) {
				spreadAllNode(t);
			}
		}
	}

	/**
	 * 获取当前界面选择的体系ID
	 * 
	 * @return 当前界面选择的体系ID
	 */
	protected Long getCurModelId() {
		DynamicObject curModel = (DynamicObject) this.getModel().getValue(MODEL_KEY);
		// Throws rather than returning null, so every caller, getModelId included, stops with a
		// "select a model" message when the field is empty.
		if (curModel == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExamineListPlugin_81",
					"epm-eb-formplugin", new Object[0]));
		}
		return curModel.getLong("id");
	}

	/**
	 * 显示树删除界面
	 */
	private void showTreeDeleteFrom() {
		TreeNode clickNode = getClickNodeFromCache(false);
		if (clickNode == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) clickNode.getData();
		// The root stands for the whole business model and cannot be deleted.
		if (data != null && "root".equals(String.valueOf(clickNode.getLongNumber()))) {
			getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// 获取当前节点的所有key
		Set<Long> treeKeys = new LinkedHashSet<>();
		// The set holds the clicked group and all its descendants in the cached tree; every check
		// below covers that whole subtree.
		getExamineGroupChildrenNodeIds(treeKeys, clickNode);
		// 分组下的勾稽关系过滤条件
		QFilter qf = new QFilter("group", "in", treeKeys);
		// 预置的默认勾稽关系组不允许删除
		if (QueryServiceHelper.exists("eb_examinecategory",
				new QFilter("id", "in", treeKeys).and("code", "=", "SYS_default").toArray())) {
			getView().showTipNotification(
					ResManager.loadKDString("预置的默认勾稽关系组不允许删除。", "ExamineListPlugin_41", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 判断是否可以删除节点
		if (ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(clickNode.getId()))) {
			getView().showTipNotification(FormPluginTipUtils.erpControlExamineCatalogDelete());
			return;
		}
		// Any rule whose group field lies in the subtree blocks the delete until those rules are
		// removed.
		try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_examine", "id",
				qf.toArray(), "")) {
			if (rows != null && rows.hasNext()) {
				getView().showTipNotification(ResManager.loadKDString("请先删除勾稽关系，再删除勾稽关系分组。", "ExamineListPlugin_15",
						"epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		String msg = ResManager.loadKDString("系统将删除选中的勾稽关系分类，请确认。", "ExamineListPlugin_7",
				"epm-eb-formplugin", new Object[0]);
		// The answer arrives in confirmCallBack under CONFIRM_DELETE_TREE_NODE, which calls
		// deleteTreeNodes.
		this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(CONFIRM_DELETE_TREE_NODE, this));
	}

	/**
	 * 显示树新增功能 、显示树编辑功能
	 * @param type  1:新增   2:编辑
	 */
	private void showTreeAddOrEditForm(String type) {
		TreeNode clickNode = getClickNodeFromCache(false);
		// 左侧树形机构没有选择任何树节点
		if (clickNode == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// Adding under the root is allowed; editing the root is not.
		if ("root".equals(clickNode.getLongNumber()) && type.equals("2")) {
			getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// 判断是否可以添加子节点
		if (ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(clickNode.getId()))) {
			if ("2".equals(type)) {
				getView().showTipNotification(FormPluginTipUtils.erpControlExamineCatalogEdit());
			} else {
				getView().showTipNotification(FormPluginTipUtils.erpControlExamineCatalogAdd());
			}
			return;
		}
		// （已配置维度成员范围的）勾稽关系分组,不允许增加下级勾稽关系分组
		if(type.equals("1") && ExamineServiceImpl.getInstance().existDimMemberScope(IDUtils.toLong(clickNode.getId()))) {
			// A group that has a dimension member scope cannot take child groups, so adding under
			// it stops here.
			getView().showTipNotification(ResManager.loadKDString("该勾稽关系分组设置了维度成员范围，不可以增加下级勾稽关系分组。", "ExamineCategoryListF7Plugin_1",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		openExamineGroupPage(clickNode, type);
	}


	private void openExamineGroupPage(TreeNode clickNode, String type) {
		// The full group tree and the clicked node are both passed byte-serialized, so the dialog
		// works on a snapshot of the cached tree. In edit mode LOCK_SIGN is "1" when
		// ExamineServiceImpl.isLeaf says the group is a leaf, else "0". Closing the dialog reaches
		// closedCallBack with EXAMINE_GROUP_CLOSECALLBACK, which reloads the tree.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		// 传入数据:体系ID、业务模型ID、左侧树全部的树节点数据、左侧树选中的节点
		paramsMap.put("model", getCurModelId());
		paramsMap.put(BUSINESS_MODEL_KEY, getCurBizModel());
		TreeNode leftTree = this.getLeftRootFromCache(false);
		paramsMap.put(CACHE_EXAMINEGROUP_TREE_PARAM, ObjectSerialUtil.toByteSerialized(leftTree));
		// 当前选中节点
		paramsMap.put(CLICK_NODE_PAGE_PARAM, ObjectSerialUtil.toByteSerialized(clickNode));
		showParameter.setCustomParams(paramsMap);
		CloseCallBack closeCallBack = new CloseCallBack(this, EXAMINE_GROUP_CLOSECALLBACK);
		showParameter.setCloseCallBack(closeCallBack);
		if (Objects.equal("1", type)) {
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCaption(ResManager.loadKDString("新增分组", "ExamineListPlugin_9", "epm-eb-formplugin", new Object[0]));
		} else {
			paramsMap.put(LOCK_SIGN,isNeedLockMemberScope(clickNode) ? "1":"0");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(ResManager.loadKDString("修改分组", "ExamineListPlugin_11", "epm-eb-formplugin", new Object[0]));
		}
		// 弹窗
		this.getView().showForm(showParameter);
	}

	/**
	 * 显示勾稽关系删除界面
	 */
	private void showExamineDeleteForm() {
		// 获取选中行记录
		BillList list = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection cards = list.getSelectedRows();
		if (cards == null || cards.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选中要删除的记录。", "ExamineListPlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		if (ErpMappingRelationService.getInstance().checkBatchErpControl(list)) {
			this.getView().showTipNotification(FormPluginTipUtils.erpControlExamineDelete());
			return;
		}
		// Only disabled rules may be deleted: if any selected id still has status true, the whole
		// request is refused.
		Object[] ids = cards.getPrimaryKeyValues();
		QFilter qf = new QFilter("status", "=", true)
				.and(new QFilter("id", "in", ids));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_examine", "id", qf.toArray());
		if (dynamicObjects.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中状态为“禁用”的勾稽关系。", "ExamineListPlugin_20",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "ExamineListPlugin_13",
				"epm-eb-formplugin", new Object[0]);
		this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(CONFIRM_DELETE_EXAMINE, this));
	}

	/**
	 * 勾稽关系基本信息弹框关闭回调
	 * @param examineBaseInfo
	 */
	private void showExamineAddForm(String examineBaseInfo) {
		BaseShowParameter showParameter = new BaseShowParameter();
		Map<String, Object> paramsMap = new HashMap<>(16);
		// 若左侧树形机构没有选择任何树节点，则不可以增加
		TreeNode clickNode = getClickNodeFromCache(false);
		if (clickNode == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		showParameter.setStatus(OperationStatus.ADDNEW);
		// 获取选中节点,若选中根节点,则取当前业务模型下预置的默认勾稽关系组
		if ("root".equals(clickNode.getLongNumber())) {
			// Same default-group mapping as showExamineBaseInfo, so the editor and the base info
			// name the same group.
			DynamicObject object = QueryServiceHelper.queryOne("eb_examinecategory", "id",
					new QFilter("model", "=", this.getModelId()).and("businessmodel", "=", this.getCurBizModel())
							.and("code", "=", "SYS_default").toArray());

			paramsMap.put("group", object.getString("id"));

		} else {
			paramsMap.put("group", clickNode.getId());

		}
		paramsMap.put(MODEL_KEY, this.getCurModelId());
		paramsMap.put(BUSINESS_MODEL_KEY, this.getCurBizModel());
		//将基本信息传入新页签
		paramsMap.put("examineBaseInfo",examineBaseInfo);
		showParameter.setCaption(
				ResManager.loadKDString("勾稽关系", "DataModelTransEnum_9", "epm-eb-formplugin", new Object[0]));
		showParameter.setFormId(EB_EXAMINE);
		// The editor opens as a new main tab of the current app, with group, model, business model
		// and the base-info string as custom params.
		XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
		showParameter.setCustomParams(paramsMap);
		CloseCallBack closeCallBack = new CloseCallBack(this, AFTER_AE_EXAMINE);
		showParameter.setCloseCallBack(closeCallBack);
		// 弹窗
		this.getView().showForm(showParameter);
	}

	/**
	 * 删除树节点和其子节点
	 */
	private void deleteTreeNodes() {
		TreeNode clickNode = getClickNodeFromCache(false);
		if (clickNode == null) {
			return;
		}
		// The subtree is collected again from the cached tree at confirm time, and every id in it
		// is deleted.
		Set<Long> treeKeys = new LinkedHashSet<>();
		getExamineGroupChildrenNodeIds(treeKeys, clickNode);
		// 删除所有树节点
		DeleteServiceHelper.delete("eb_examinecategory", new QFilter("id", "in", treeKeys).toArray());
		// 刷新父节点叶子状态
		DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_examinecategory", "isleaf",
				new QFilter("id", "=", IDUtils.toLong(clickNode.getParentid())).toArray());
		// The parent is marked as a leaf only when no remaining group points to it as parent.
		if (object != null && !QueryServiceHelper.exists("eb_examinecategory",
				new QFilter("parent", "=", IDUtils.toLong(clickNode.getParentid())).toArray())) {
			object.set("isleaf", 1);
			SaveServiceHelper.save(new DynamicObject[] { object });
		}
		// 删除引用关系
		DispatchServiceHelper.invokeBizService("epm", "eb",
				"MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.ExamineGroup.getType(), treeKeys});

		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","ExamineListPlugin_16","epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系分类删除成功。","ExamineListPlugin_17","epm-eb-formplugin");
		OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"delete",opName,opDesc,null);
		// The reload re-fires the cached click; if the deleted node id no longer resolves in the
		// new tree, the root is clicked instead.
		loadExamineGroupTree();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin", new Object[0]));
	}

	/**
	 * 删除选中记录
	 */
	private void deleteExamine() {
		BillList billList = this.getControl(BILLLISTKEY);
		// 获取选中行记录
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "ExamineListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		// The delete repeats the disabled-only condition, so a row enabled after the confirm box
		// opened is kept; a count of 0 gives the same tip as the pre-check and skips the list
		// reload.
		QFilter qf = new QFilter("status", "=", false)
				.and(new QFilter("id", "in", ids));
		int deleteRows = DeleteServiceHelper.delete("eb_examine", qf.toArray());
		if (deleteRows > 0) {
			// Member-quote references are removed for all selected ids once at least one row was
			// deleted.
			deleteDimQuote(ids);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin", new Object[0]));
			MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","ExamineListPlugin_16","epm-eb-formplugin");
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系删除成功。","ExamineListPlugin_19","epm-eb-formplugin");
			OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"delete",opName,opDesc,null);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选中状态为“禁用”的勾稽关系。", "ExamineListPlugin_20",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		this.initBillList();
	}

	private void deleteDimQuote(Object[] ids) {
		// Empty input does nothing; otherwise the ids are converted to Long and handed to the eb
		// MemberQuoteService delete with the Examine resource type.
		if(ids == null || ids.length == 0) {
			return;
		}
		Set<Long> resourceIds = Sets.newHashSetWithExpectedSize(ids.length);
		for(Object id : ids) {
			resourceIds.add(IDUtils.toLong(id));
		}
		DispatchServiceHelper.invokeBizService("epm", "eb",
				"MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.Examine.getType(), resourceIds});

	}

	/**
	 * 递归获取树形所有子节点
	 * 
	 * @param ids     子节点List
	 * @param curNode 当前节点
	 */
	private void getExamineGroupChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
		// Adds the node's own id first, then recurses depth-first; every id must parse as a long.
		// Example: root 100 with children 7 and 8, where 7 has child 9, yields {100, 7, 9, 8} in
		// insertion order.
		List<TreeNode> children = curNode.getChildren();
		ids.add(Long.parseLong(curNode.getId()));
		if (children != null) {
			for (TreeNode child : children) {
				getExamineGroupChildrenNodeIds(ids, child);
			}
		}
	}

	/**
	 * 递归获取当前节点和其子节点
	 *
	 * @param ids     子节点List
	 * @param curNode 当前节点
	 */
	private void getCurTemplateChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
		List<TreeNode> children = curNode.getChildren();
		Object dataMap = curNode.getData();
		// The "template" type test applies to this node only; children go through
		// getExamineGroupChildrenNodeIds, which adds every descendant id whatever its type.
		// Clicking a template adds just its id, clicking a catalog adds the ids of everything
		// below it.
		if(dataMap != null && "template".equals(((Map) dataMap).get("type"))) {
			ids.add(Long.parseLong(curNode.getId()));
		}
		if (children != null) {
			for (TreeNode child : children) {
				getExamineGroupChildrenNodeIds(ids, child);
			}
		}
	}

	/**
	 * 设置列表查询条件
	 * @param e 过滤事件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		try {
			log .info("examine filter start");
			super.setFilter(e);
			// 体系过滤
			e.getQFilters().add(new QFilter(MODEL_KEY, "=", this.getModelId()));
			// Every list query is limited to the selected model first, then narrowed by the
			// current tab: the template tab by the clicked template node, the other tab by the
			// clicked group subtree.
			Tab leftTab = this.getControl(LEFT_TAB);
			String currentTab = leftTab.getCurrentTab();
			if (TEMPLATE_TAB.equals(currentTab)) {
				templateTabFilter(e);
			} else {
				examineGroupTabFilter(e);
			}
			log.info("examine filter end："+e.getQFilters().toString());
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	private void templateTabFilter(SetFilterEvent e) {
		TreeNode currentNode = this.getClickNodeFromCache(true);
		Set<Long> templateIds = new LinkedHashSet<>();
			if (currentNode != null) {
				getCurTemplateChildrenNodeIds(templateIds, currentNode);
			}
			// With no id collected (no clicked node, or a catalog with nothing below it) an id = 0
			// condition is used in place of an empty IN list.
			if (CollectionUtils.isEmpty(templateIds)) {
				e.getQFilters().add(new QFilter("id", "=", 0L));
			} else {
				// Matches rules whose ebtemplates multi-value field contains any of the collected
				// ids.
				e.getQFilters().add(new QFilter("ebtemplates.fbasedataid_id", "in", templateIds));
			}
	}

	protected  void  examineGroupTabFilter(SetFilterEvent e) {
		TreeNode currentNode = this.getClickNodeFromCache(false);
		Set<Long> groupIds = new LinkedHashSet<>();
		if (currentNode != null) {
			getExamineGroupChildrenNodeIds(groupIds, currentNode);
		} else {
			// Without a clicked node the set is {0}.
			groupIds.add(0L);
		}
		// The subtree is matched against both the main group and the mutigroup field, so a rule
		// appears under every group it is linked to.
		e.getQFilters().add(new QFilter("group", "in", groupIds).or("mutigroup.fbasedataid_id", "in", groupIds));
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		try {
			super.beforeShowBill(e);
			BillShowParameter billShowParameter = e.getParameter();
			if (billShowParameter instanceof BaseShowParameter) {
				// Whatever form the list would open, an eb_examine bill is shown.
				billShowParameter.setFormId(EB_EXAMINE);
				// Only opening an existing rule in edit status gets extra data: an ExamineBaseInfo
				// with the selected model and the business model of the rule's group,
				// byte-serialized under the same "examineBaseInfo" key that showExamineBaseInfo
				// uses.
				int statusVal = billShowParameter.getBillStatusValue();
				if (statusVal == BillOperationStatus.EDIT.getValue()) {
					//增加锁定
					ExamineBaseInfo examineBaseInfo = new ExamineBaseInfo();
					examineBaseInfo.setModelId(this.getCurModelId());
					//双击编辑时需要获取Examine中的业务模型，设置锁信息
					DynamicObject object = QueryServiceHelper.queryOne("eb_examine", "group.businessmodel",
							new QFilter("id", "=", billShowParameter.getPkId()).toArray());
					if (object != null) {
						examineBaseInfo.setBizModelId(object.getLong("group.businessmodel"));
					}
					billShowParameter.setCustomParam("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
				}
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
		}
	}

	/**
	 * 复制勾稽关系
	 */
	private void copyExamine() {
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
		if (model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		BillList list = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection cards = list.getSelectedRows();
		if (cards == null || cards.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选中要复制的记录。", "ExamineListPlugin_34", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// All copies are built before one save call, so a load or length failure on any selected
		// row throws before anything is saved.
		List<DynamicObject> copySchemes = new ArrayList<>(16);
		Object[] ids = cards.getPrimaryKeyValues();
		for (Object id : ids) {
			copySchemes.add(getCopyScheme(id));
		}
		SaveServiceHelper.save(copySchemes.toArray(new DynamicObject[0]));
		
		this.initBillList();
	}

	/**
	 * 复制勾稽关系,根据id获取被复制勾稽关系详细信息，修改新勾稽关系编码,名称
	 * 
	 * @param id 被复制勾稽关系ID
	 * @return 复制勾稽关系
	 */
	private DynamicObject getCopyScheme(Object id) {
		Long pkId = ConvertUtils.toLong(id);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, "eb_examine");
		if (scheme == null) {
			throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败。", "ExamineListPlugin_35",
					"epm-eb-formplugin", new Object[0]));
		}
		DynamicObject schemeCopy = BusinessDataServiceHelper.newDynamicObject("eb_examine");
		// Number and name are left out of the field copy and set below with a suffix.
		Set<String> ignoreKeys = new HashSet<>(16);
		ignoreKeys.add("number");
		ignoreKeys.add("name");
		DynamicObjectUtils.copy(scheme, schemeCopy, ignoreKeys);

		// 设置id值
		long schemeId = DB.genGlobalLongId();
		// 设置编码
		String number = scheme.getString("number");
		// getCopyIndex gives a suffix for this number within the model, and the same suffix goes
		// on the name; a number over 50 characters or a name over 80 after the suffix aborts the
		// copy.
		String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, EB_EXAMINE,this.getModelId());
		String numberCopy = number + indexStr;
		checkNumberLength(numberCopy);
		String nameCopy = scheme.getString("name") + indexStr;
		checkNameLength(nameCopy);

		schemeCopy.set("number", numberCopy);
		schemeCopy.set("name", nameCopy);
		// The fresh global id makes the save insert a new row rather than overwrite the source.
		schemeCopy.set("id", schemeId);
		// 状态
		schemeCopy.set("status", "0");

		// 系统信息创建、修改信息
		Date now = TimeServiceHelper.now();
		// Creator and modifier are the current user and both dates are the current time; the
		// main/sub control helper then sets its own defaults for a copy.
		Long userId = UserUtils.getUserId();
		schemeCopy.set("creater", userId);
		schemeCopy.set("modifier", userId);
		schemeCopy.set("createdate", now);
		schemeCopy.set("modifydate", now);
		
		//主从控制默认从
		BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(schemeCopy);
		return schemeCopy;
	}

	private void checkNumberLength(String propertyString) {
		if (propertyString.length() > 50) {
			throw new KDBizException(
					ResManager.loadKDString("勾稽关系复制后，编码长度不得超过50个字符。", "ExamineListPlugin_36", "epm-eb-formplugin", new Object[0]));
		}
	}

	private void checkNameLength(String propertyString) {
		if (propertyString.length() > 80) {
			throw new KDBizException(
					ResManager.loadKDString("勾稽关系复制后，名称长度不得超过50个字符。", "ExamineListPlugin_37", "epm-eb-formplugin", new Object[0]));
		}
	}
	/**
	 * 获取当前界面选择的体系
	 *
	 */
	protected Long getModelIdAfterCreateNewData() {
		return UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
	}

	/**
	 * 左侧标签页选中
	 * 
	 * @param tabSelectEvent 标签页选中事件
	 */
	private void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		leftTabSelected(tabKey);
	}

	/**
	 * 根据选中的页签加载相应的树
	 * 
	 * @param tabKey 左树标签页
	 */
	private void leftTabSelected(String tabKey) {
		// Tab keys other than these two are ignored.
		if(EXAMINE_TAB.equals(tabKey)) {
			examineTabSelected();
		} else if(TEMPLATE_TAB.equals(tabKey)) {
			templateTabSelected();
		}
	}

	private void examineTabSelected() {
		loadExamineGroupTree();
	}

	private void templateTabSelected() {
		this.loadTemplateTree();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		try {
			// Handles both real clicks and the synthetic clicks fired after each tree load.
			String treeKey = ((Control) evt.getSource()).getKey();
			if (TEMPLATE_TREE.equals(treeKey)) {
				templateTreeNodeClick(evt);
			} else if (EXAMINE_GROUP_TREE.equals(treeKey)) {
				examineGroupTreeNodeClick(evt);
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75",
					"epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	private void templateTreeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		// 当前选中节点更新到缓存
		putClickNodeToCache(nodeId, true);
		// The clicked id was cached just before, because setFilter, run through initBillList,
		// reads it back from the cache.
		this.getView().setVisible(true, BILLLISTKEY, FILTER_CONTAINER);
		this.getView().setVisible(false, EXAMINE_GROUP_LIST,LABELAP);
		this.initBillList();
	}

	/**
	 * 重新加载左侧按勾稽关系分组树的树节点内的信息
	 *
	 * @param evt 树节点事件
	 */
	private void examineGroupTreeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		boolean isAll = false;
		// 当前选中节点更新到缓存
		this.putClickNodeToCache(nodeId, false);
		// The root's id is the business-model id; clicking it shows the group grid, while any
		// other node shows the rules of that group's subtree.
		if (StringUtils.equals(nodeId, this.getCurBizModel().toString())) {
			isAll = true;
		}

		if (isAll) {
			loadExamineGroupList();
		} else {
			loadCurGroupExamine();
		}

	}

	private void loadCurGroupExamine() {
		this.getView().setVisible(true, BILLLISTKEY, FILTER_CONTAINER);
		this.getView().setVisible(false, EXAMINE_GROUP_LIST,LABELAP);
		this.initBillList();
	}

	private void loadExamineGroupList() {
		this.getView().setVisible(false, BILLLISTKEY,FILTER_CONTAINER);
		this.getView().setVisible(true, EXAMINE_GROUP_LIST,LABELAP);
		TreeNode clickNode = getClickNodeFromCache(false);
		if (clickNode == null) {
			return;
		}

		// groupIds decides only which groups' member scopes are read and which dimension columns
		// appear; the grid rows are all groups of the business model, ordered by level.
		Set<Long> groupIds = new LinkedHashSet<>();
		getExamineGroupChildrenNodeIds(groupIds, clickNode);

		Map<Long, Map<String, String>> examineGroupDimMemberScope = ExamineServiceImpl.getInstance()
				.getExamineGroupDimMemberScope(groupIds);

		QFilter qf = new QFilter("businessmodel", "=", this.getCurBizModel());
		DynamicObjectCollection examineGroupData = QueryServiceHelper.query("eb_examinecategory",
				"id,code,name,modifier.name,parent.name,modifydate", qf.toArray(), "level");

		// No groups at all: the grid is cleared and the dimension columns are left as they were.
		if (CollectionUtils.isEmpty(examineGroupData)) {
			this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
			return;
		}

		// Rows are filled between beginInit and endInit, and the grid is pushed to the client once
		// through updateView.
		this.getModel().beginInit();
		this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
		int[] index = this.getModel().batchCreateNewEntryRow(EXAMINE_GROUP_LIST, examineGroupData.size());
		// set entry data
		int i = 0;
		for (DynamicObject dynamicObject : examineGroupData) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(EXAMINE_GROUP_LIST, index[i]);
			rowEntity.set("examinegroupid", dynamicObject.getLong("id"));
			rowEntity.set("examinegroupnumber", dynamicObject.getString("code"));
			rowEntity.set("examinegroupname", dynamicObject.getString("name"));
			rowEntity.set("parentgroup", dynamicObject.getString("parent.name"));
			rowEntity.set("groupmodifier", dynamicObject.getString("modifier.name"));
			rowEntity.set("modifydate", dynamicObject.getDate("modifydate"));
			Map<String, String> dimMemberScopeMap = examineGroupDimMemberScope.get(dynamicObject.getLong("id"));
			if (dimMemberScopeMap != null && dimMemberScopeMap.size() > 0) {
				for (Map.Entry<String, String> entry : dimMemberScopeMap.entrySet()) {
					// Only system dimensions have grid columns; each scope value goes into the
					// column named by the lowercased dimension number, the same names
					// getAllDimCols builds.
					if (!SysDimensionEnum.include(entry.getKey(), true)) {
						continue;
					}
					rowEntity.set(entry.getKey().toLowerCase(), entry.getValue());
				}
			}
			i++;
		}

		this.getModel().endInit();
		this.getView().updateView(EXAMINE_GROUP_LIST);
		showHasDataDimCol(groupIds);
	}

	/**
	 * 勾稽关系分组树生成
	 */
	private void loadExamineGroupTree() {
		// 预置一个“默认勾稽关系组”
		this.presetDefaultExamineGroup();
		// Groups are read in level, createdate, realseq order, and generateExamineGroupTree keeps
		// that order among siblings except that the default group comes first.
		QFilter qf = new QFilter("businessmodel", "=", this.getCurBizModel());
		DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_examinecategory",
				"id,name,code,parent.id,isleaf,level,businessmodel,modifier.name,parent.name,modifydate", qf.toArray(),
				"level,createdate,realseq");
		TreeNode leftNode = generateExamineGroupTree(this.getCurBizModel(), catalogs);
		// 展开左侧树
		TreeView treeLeft = (TreeView) this.getControl(EXAMINE_GROUP_TREE);
		// The control is rebuilt from scratch and the new tree replaces the cached JSON, so later
		// cache reads see the same nodes as the screen.
		treeLeft.deleteAllNodes();
		treeLeft.addNode(leftNode);
		spreadAllNode(leftNode);
		// 当前节点缓存
		this.putLeftRootToCache(leftNode, false);
		// A previously clicked node that still resolves in the new tree is clicked again;
		// otherwise the root is used. Either click refreshes the list or the grid.
		TreeNode cacheClickNode = this.getClickNodeFromCache(false);
		if (cacheClickNode == null) {
			cacheClickNode = leftNode;
		}
		treeNodeClick(new TreeNodeEvent(treeLeft, cacheClickNode.getParentid(), cacheClickNode.getId()));
		treeLeft.focusNode(cacheClickNode);
	}
	
	/**
	 * 预置默认勾稽关系分组
	 */
	private void presetDefaultExamineGroup() {
		QFilter qFilter = new QFilter("code", "=", "SYS_default");
		qFilter.and(MODEL_KEY, "=", this.getModelId());
		qFilter.and(BUSINESS_MODEL_KEY, "=", this.getCurBizModel());
		// Creates SYS_default once per model and business model, as a level 3 leaf directly under
		// the business model (parent set to the business-model id) with realseq 0, then clears the
		// model's group cache.
		boolean exists = QueryServiceHelper.exists("eb_examinecategory", qFilter.toArray());
		if (!exists) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
			object.set("code", "SYS_default");
			object.set("name",
					ResManager.getLocaleString("默认勾稽关系组", "ExamineListPlugin_42", "epm-eb-formplugin"));
			object.set(MODEL_KEY, this.getModelId());
			object.set("parent", this.getCurBizModel());
			object.set(BUSINESS_MODEL_KEY, this.getCurBizModel());
			object.set("level", 3);
			object.set("realseq", 0);
			object.set("isleaf", true);
			object.set("creater", UserUtils.getUserId());
			object.set("createdate", TimeServiceHelper.now());
			object.set("modifier", UserUtils.getUserId());
			object.set("modifydate", TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[] { object });
			ExamineServiceImpl.getInstance().clearExamineGroupCache(this.getModelId());
		}
	}

	/**
	 * 创建勾稽关系分组树
	 * 
	 * @param curBizModel 业务模型ID
	 * @param catalogs    树内容
	 * @return 勾稽关系分组树
	 */
	public static TreeNode generateExamineGroupTree(Long curBizModel, DynamicObjectCollection catalogs) {
		// The root takes the business-model id as its id and "root" as its long number; the rest
		// of the class recognises the root by these two values.
		TreeNode rootNode = new TreeNode("", curBizModel.toString(),
				ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_43", "epm-eb-formplugin", new Object[0]));
		Map<String, Object> rootData = new HashMap<>(16);
		rootData.put("level", 2);
		rootData.put("name", rootNode.getText());
		rootNode.setData(rootData);
		rootNode.setLongNumber("root");
		if (CollectionUtils.isNotEmpty(catalogs)) {
			Map<String, List<TreeNode>> nodeMap = new HashMap<>();
			for (DynamicObject catalog : catalogs) {
				// Groups whose parent is "0" or the business model itself hang under the root; all
				// others hang under their parent id.
				String parentId = (!"0".equals(catalog.getString("parent.id")) &&
						!curBizModel.toString().equals(catalog.getString("parent.id")))
						?catalog.getString("parent.id") : rootNode.getId();
				List<TreeNode> treeNodes = nodeMap.get(parentId);
				if (treeNodes == null) {
					treeNodes = new ArrayList<>();
					nodeMap.put(parentId, treeNodes);
				}
				TreeNode treeNode = new TreeNode(parentId, catalog.getString("id"),
						catalog.getString("name"));
				Map<String, Object> data = new HashMap<>(16);
				data.put("level", catalog.getInt("level"));
				data.put("name", treeNode.getText());
				data.put("catalog", catalog);
				treeNode.setData(data);
				treeNode.setLeaf(catalog.getBoolean("isleaf"));
				// The default group goes to index 0, so it is first among its siblings. Example:
				// rows A (parent = business model), SYS_default (same parent), B (parent A) give
				// root → [SYS_default, A] and A → [B].
				if(!"SYS_default".equals(catalog.getString("code"))) {
					treeNode.setLongNumber(catalog.getString("code"));
					treeNodes.add(treeNode);
				} else {
					treeNode.setLongNumber(catalog.getString("code"));
					treeNodes.add(0, treeNode);
				}
			}
			createTree(rootNode, nodeMap, rootNode.getId());
		}
		return rootNode;
	}

	/**
	 * 递归获取树形节点
	 * 
	 * @param root   树节点
	 * @param nodeMap 树map对象
	 * @param headId 树节点头
	 * @return 树节点
	 */
	private static TreeNode createTree(TreeNode root, Map<String, List<TreeNode>> nodeMap,
			String headId) {
		// Attaches the list stored under headId as children and recurses into each child; nodes
		// whose parent chain never reaches the root are left out of the tree.
		List<TreeNode> list = nodeMap.get(headId);
		if (list != null) {
			List<TreeNode> children = root.getChildren();
			if (children == null) {
				children = new ArrayList<>(list.size());
				root.setChildren(children);
			}
			for (TreeNode treeNode : list) {
				createTree(treeNode, nodeMap, treeNode.getId());
				children.add(treeNode);
			}
		}
		return root;
	}

	private void loadTemplateTree() {
		// Same rebuild, cache and re-click sequence as loadExamineGroupTree, but with the
		// template-tree cache keys.
		TreeNode templateTreeNode = generateTemplateTree();
		TreeView treeLeft = (TreeView) this.getControl(TEMPLATE_TREE);
		treeLeft.deleteAllNodes();
		treeLeft.addNode(templateTreeNode);
		spreadAllNode(templateTreeNode);
		// 当前节点缓存
		this.putLeftRootToCache(templateTreeNode, true);
		TreeNode cacheClickNode = this.getClickNodeFromCache(true);
		if (cacheClickNode == null) {
			cacheClickNode = templateTreeNode;
		}
		treeNodeClick(new TreeNodeEvent(treeLeft, cacheClickNode.getParentid(), cacheClickNode.getId()));
		treeLeft.focusNode(cacheClickNode);
	}

	private TreeNode generateTemplateTree() {
		Long modelId = this.getModelId();
		Long curBizModel = getCurBizModel();
		TreeNode rootNode = new TreeNode("", curBizModel.toString(),
				ResManager.loadKDString("全部", "ExamineListPlugin_30", "epm-eb-formplugin", new Object[0]));
		if (IDUtils.isEmptyLong(curBizModel)) {
			return rootNode;
		}

		// 查询模板并创建子树
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Templates with status "A" are left out, and only templates whose dataset belongs to the
		// current business model are taken.
		qFilter.and("templatestatus", "!=", "A");
		// 过滤出当前业务模型下的模板
		qFilter.and("dataset", "in"
				, BusinessModelServiceHelper.getInstance().queryDataSetIds(curBizModel));
		Map<String, List<TreeNode>> templateMap = new HashMap<>(16);
		DynamicObjectCollection templateDataSets = QueryServiceHelper.query("eb_templateentity",
				"id,name,number,templatecatalog,templatetype,templatestatus", qFilter.toArray(),
				"number asc");
		for (DynamicObject dynamicObject : templateDataSets) {
			String id = dynamicObject.getString("id");
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			String templateCatalog = dynamicObject.getString("templatecatalog");
			Map<String, String> dataMap = new HashMap<>(16);
			dataMap.put("type", "template");
			TreeNode treeNode = new TreeNode(templateCatalog, id, number + " " + name, dataMap);
			treeNode.setLongNumber(number);
			// Templates are grouped by catalog id so each catalog can take its list as children.
			List<TreeNode> treeNodes = templateMap.computeIfAbsent(templateCatalog, e -> new ArrayList<>(16));
			treeNodes.add(treeNode);
		}

		// 查询模板目录并创建子树
		Map<String, TreeNode> catalogMap = new HashMap<>(16);
		// Catalogs come ordered by level and sequence; a child looks up its parent in catalogMap,
		// so the parent has to appear earlier in that order.
		DynamicObjectCollection catalogDataSets = QueryServiceHelper.query("eb_templatecatalog",
				"id,name,number,parent", new QFilter(MODEL_KEY, "=", modelId).toArray(), "level,sequence");
		for (DynamicObject dynamicObject : catalogDataSets) {
			String id = dynamicObject.getString("id");
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			String parent = dynamicObject.getString("parent");
			Map<String, String> dataMap = new HashMap<>(16);
			dataMap.put("type", "templatecatalog");
			TreeNode treeNode = new TreeNode("", id, name, dataMap);
			treeNode.setLongNumber(number);
			catalogMap.put(id, treeNode);
			// 设置父子关系
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(parent) || "0".equals(parent)) {
				// A catalog without a parent replaces the "all" placeholder root, and this catalog
				// node is what the method returns.
				rootNode = treeNode;
			} else {
				treeNode.setParentid(parent);
				TreeNode treeNode1 = catalogMap.get(parent);
				treeNode1.addChild(treeNode);
			}

			// 添加模板目录下的模板
			if (templateMap.containsKey(dynamicObject.getString("id"))) {
				List<TreeNode> treeNodes = templateMap.get(dynamicObject.getString("id"));
				// A catalog's templates become its child list when the catalog is read;
				// sub-catalogs read later are added to it through addChild.
				treeNode.setChildren(treeNodes);
			}
		}
		return rootNode;
	}

	/**
	 * 切换业务模型
	 */
	private void switchBizModel() {
		BasedataEdit modelItem = this.getControl(BIZMODEL_KEY);
		// Opens the business-model lookup by simulating a click on the field; the pick then
		// arrives through propertyChanged.
		modelItem.click();
	}

	private void addSearchListener(String searchKey, String treeKey, String treeCacheKey) {
		Search search = this.getView().getControl(searchKey);
		search.addEnterListener(event -> {
			// Non-empty text is lowercased and trimmed before searching; empty text gives a tip
			// instead of a search.
			if (event.getText() != null && !"".equals(event.getText())) {
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(treeKey, treeCacheKey));
			} else {
				getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键。", "ExamineListPlugin_82",
						"epm-eb-formplugin", new Object[0]));
			}
		});
	}

	/**
	 * 是否可以编辑锁定的分组信息
	 */
	private boolean isNeedLockMemberScope(TreeNode clickNode) {
		// A leaf group makes openExamineGroupPage send LOCK_SIGN "1".
		return ExamineServiceImpl.getInstance().isLeaf(IDUtils.toLong(clickNode.getId()));
	}

	private void showHasDataDimCol(Set<Long> groupIds) {
		String[] dimCols = getAllDimCols();
		// All system-dimension columns are hidden first, then only dimensions that have a member
		// scope in the given groups are shown again.
		this.getView().setVisible(false, dimCols);
		Set<String> hasMemberScopeDim = ExamineServiceImpl.getInstance().getHasMemberScopeDim(groupIds);
		hasMemberScopeDim.removeIf(e -> !SysDimensionEnum.include(e, true));
		if(hasMemberScopeDim.size() > 0) {
			this.getView().setVisible(true, hasMemberScopeDim.toArray(new String[0]));
		}
	}

	private String[] getAllDimCols() {
		SysDimensionEnum[] values = SysDimensionEnum.values();
		String[] dimCols = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			dimCols[i] = values[i].getNumber().toLowerCase();
		}
		return dimCols;
	}

	/**
	 * 从缓存中获取当前选中的左侧树节点
	 *
	 * @return 当前选中的左侧树节点
	 */
	private TreeNode getClickNodeFromCache(boolean isTemplateTree) {
		// Reads the cached tree JSON and looks up the cached clicked id in it, up to 20 levels
		// deep; with no cached tree the result is null. Each call deserializes afresh, so the
		// returned node is a new object and changes to it are not written back.
		TreeNode leftTree = this.getLeftRootFromCache(isTemplateTree);
		if (leftTree != null) {
			String clickNodeId = this.getPageCache().get(CACHE_EXAMINE_GROUP_TREE_NODE);
			if (isTemplateTree) {
				clickNodeId = this.getPageCache().get(CACHE_TEMPLATE_TREE_NODE);
			}
			return leftTree.getTreeNode(clickNodeId, 20);
		}
		return null;
	}

	/**
	 * 更新选中的左侧树节点到缓存
	 *
	 * @param clickNodeId    当前选中的节点Id
	 * @param isTemplateTree 是否是模板树
	 */
	protected void putClickNodeToCache(String clickNodeId, boolean isTemplateTree) {
		if(isTemplateTree) {
			this.getPageCache().put(CACHE_TEMPLATE_TREE_NODE, clickNodeId);
		} else{
			this.getPageCache().put(CACHE_EXAMINE_GROUP_TREE_NODE, clickNodeId);
		}
	}

	/**
	 * 从缓存中获取所有的左侧树
	 *
	 * @param isTemplateTree 是否是模板树
	 * @return 左侧树
	 */
	private TreeNode getLeftRootFromCache(boolean isTemplateTree) {
		if(isTemplateTree) {
			return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_TEMPLATE_TREE), TreeNode.class);
		} else {
			return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_EXAMINEGROUP_TREE), TreeNode.class);
		}
	}

	/**
	 * 更新左侧树所有节点到缓存
	 *
	 * @param rootLeft        要更新至缓存的根节点
	 * @param isTemplateTree  是否是模板树
	 */
	protected void putLeftRootToCache(TreeNode rootLeft, boolean isTemplateTree) {
		if(isTemplateTree) {
			this.getPageCache().put(CACHE_TEMPLATE_TREE, SerializationUtils.toJsonString(rootLeft));
		} else {
			this.getPageCache().put(CACHE_EXAMINEGROUP_TREE, SerializationUtils.toJsonString(rootLeft));
		}
	}


	private Long getCurBizModel() {
		// Resolves the model's default business model first (number AUNNALBUDGET, else any
		// business model of the model) and throws if the model has none. Each call runs these
		// queries again.
		Long modelId = getModelId();
		DynamicObject defaultBizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
				new QFilter("model", "=", modelId).and("number", "=", BizModelEnum.AUNNALBUDGET.getNumber()).toArray());
		if (defaultBizModel == null) {
			defaultBizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
					new QFilter("model", "=", modelId).toArray());
			if (defaultBizModel == null) {
				throw new KDBizException(ResManager.loadKDString("获取默认业务模型失败。", "ExamineListPlugin_44",
						"epm-eb-formplugin", new Object[0]));
			}
		}

		DynamicObject curBizModel = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
		// The form's value wins only if it belongs to the current model, so after a model switch a
		// stale value falls back to the default.
		if (null != curBizModel && QueryServiceHelper.exists("eb_businessmodel",
				new QFilter("model", "=", modelId).and("id", "=", curBizModel.getLong("id")).toArray())) {
			return curBizModel.getLong("id");
		}
		return defaultBizModel.getLong("id");
	}
	
	private void upgrade() {
		// The returned info is shown only when it is non-empty and examineUpgrade reports false
		// for the model; otherwise the standard success text is shown.
		String info = ExamineServiceHelper.getInstance().upgradeExamineRangeData(getModelId());
		if(StringUtils.isNotEmpty(info) && !ExamineServiceHelper.examineUpgrade(getModelId())) {
			 this.getView().showSuccessNotification(info); 
		} else {
			 this.getView().showSuccessNotification(
						ResManager.loadKDString("升级成功。", "ExamineListPlugin_45", "epm-eb-formplugin", new Object[0]));
		}

	}

	/**
	 *  勾稽关系导出
	 */
	private void exportExamine() {
		BillList billList = this.getControl(BILLLISTKEY);
		// 判断当前列表选中的数据
		if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
			// 请选择要导出的勾稽关系。
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要导出的勾稽关系。", "ExamineListPlugin_84", "epm-eb-formplugin", new Object[]{}));
			return;
		}

		// 获取选中项的id 并支持多选
		List<Long> examineIds = billList.getSelectedRows().stream()
				.map(item -> Long.parseLong(item.getPrimaryKeyValue().toString()))
				.collect(Collectors.toList());

		// 获取当前 体系id 模型id
		Long modelId = this.getModelId();
		Long bizModelId = this.getCurBizModel();

		// 将额外参数 勾稽关系id 复制给 导出bizParam 字段
		Map<String, Object> bizParam = new HashMap<>(16);
		// The export handler receives model, business model and the selected ids through bizParam;
		// exportData returns the download URL that the client is told to fetch.
		bizParam.put("modelId", modelId);
		bizParam.put("bizModelId", bizModelId);
		bizParam.put("examineIds", examineIds);

		// 导出 获取下载路径
		String downloadUrl = TransferExportService.getInstance().exportData(
				modelId, bizParam, new ExamineExportHandler());

		// 临时文件 过期删除
		ImportAndExportUtil.addTempFileCheck(downloadUrl, EB_EXAMINE, ApplicationTypeEnum.BGMD.getAppnum(), 10000);

		// 提示下载
		((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
				.addAction("download", downloadUrl);

		// 1. 通用操作日志
		String modelName = TemplateTransferHelper.getModelNameById(modelId);
		// The selected numbers, joined with commas, go into the log's code argument and into the
		// third slot of the description.
		String bizModelName = getBizModelNameById(bizModelId);
		
		// 使用examineIds勾稽关系id 去 eb_examine 读取number
		DynamicObjectCollection examineObjs = QueryServiceHelper.query(EB_EXAMINE, "number",
				new QFilter("id", "in", examineIds).toArray());
		// 	获取number 使用","隔开
		String numbers = (String) examineObjs.stream()
				.map(e -> ((DynamicObject) e).getString("number"))
				.collect(Collectors.joining(","));
		
		
		// 日志参数
		MultiLangEnumBridge exportOpName = new MultiLangEnumBridge("导出勾稽关系", "ExamineListPlugin_88", "epm-eb-formplugin");
		MultiLangEnumBridge exportOpDesc = new MultiLangEnumBridge("导出勾稽关系成功，体系：%1$s，业务模型：%2$s，编码：%3$s。", "ExamineListPlugin_89", "epm-eb-formplugin");
		
		writeLog(numbers, "export",exportOpName,exportOpDesc ,new String[]{modelName, bizModelName, numbers});

	}
	
	private void exportAllExamine() {
		// --- 1. 获取当前上下文参数 ---
		Long modelId = this.getModelId();
		Long bizModelId = this.getCurBizModel();
		
		// 判断当前体系下是否存在勾稽关系
		boolean exists = QueryServiceHelper.exists(EB_EXAMINE, new QFilter("model", "=", modelId).toArray());
		// The existence check covers the whole model, not the current business model or list
		// filter; without examineIds the same handler receives only model and business model.
		if (!exists) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前列表无数据，请确认查询条件后重试。", "ExamineListPlugin_85", "epm-eb-formplugin", new Object[]{}));
			return;
		}
		
		// --- 2. 封装 bizParam (无需传 examineIds) ---
		Map<String, Object> bizParam = new HashMap<>(16);
		bizParam.put("modelId", modelId);
		bizParam.put("bizModelId", bizModelId);
		
		// --- 3. 执行导出逻辑 ---
		String downloadUrl = TransferExportService.getInstance().exportData(
				modelId, bizParam, new ExamineExportHandler());

		// 临时文件过期删除
		ImportAndExportUtil.addTempFileCheck(downloadUrl, EB_EXAMINE, ApplicationTypeEnum.BGMD.getAppnum(), 10000);

		// 提示下载
		((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
				.addAction("download", downloadUrl);

		// --- 4. 记录日志 ---
		String modelName = TemplateTransferHelper.getModelNameById(modelId);
		String bizModelName = getBizModelNameById(bizModelId);
		
		MultiLangEnumBridge exportAllOpName = new MultiLangEnumBridge("导出勾稽关系", "ExamineListPlugin_88", "epm-eb-formplugin");
		
		MultiLangEnumBridge exportAllOpDesc = new MultiLangEnumBridge("全量导出勾稽关系成功，体系：%1$s，业务模型：%2$s。", "ExamineListPlugin_90", "epm-eb-formplugin");
		
		// 全量导出无编码，编码参数传 null
		writeLog(null, "export", exportAllOpName, exportAllOpDesc,
				new String[]{modelName, bizModelName});
	}
	/**
	 * 根据ID查询业务模型名称
	 * @param bizModelId
	 */
	private String getBizModelNameById(Long bizModelId) {
        // 判断是否为空
        if (bizModelId == null || bizModelId == 0) {
            // Null or 0 gives an empty name with no query; an unknown id also gives an empty name.
            return "";
        }
        
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "name",
                new QFilter("id", "=", bizModelId).toArray());
        
        return bizModel != null ? bizModel.getString("name") : "";
    }

	/**
	 * 勾稽关系导入
	 */
	private void importExamine() {
		// 获取所需参数 模型id与业务模型id 提供给导入界面
		Long modelId = this.getModelId();
		Long bizModelId = this.getCurBizModel();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_bizimportpage");
		showParameter.setCaption(
				ResManager.loadKDString("勾稽关系导入", "ExamineListPlugin_86", "epm-eb-formplugin", new Object[0]));

		showParameter.setCustomParam("modelId", modelId);
		showParameter.setCustomParam("bizModelId", bizModelId);
		showParameter.setCustomParam("bizType", TableRelationEnum.EXAMINE.name());
		// The page id joins this view's page id with the model id and the EXAMINE type, e.g.
		// "…100_EXAMINE", so repeated opens for one model use the same page id.
		String key = modelId + "_" + TableRelationEnum.EXAMINE.name();
		showParameter.setPageId(this.getView().getPageId() + key);

		// 采用主页签打开
		XKMerge.setMainNewTabPage(getView(), showParameter, this.getView().getFormShowParameter().getAppId());
		this.getView().showForm(showParameter);
	}

	/**
	 *  打开勾稽关系的业务导入记录列表，
	 *  显示导入成功、导入失败的导入中，导入警告与导入错误分类的记录
	 */
	private void openExamineImportReport() {
		// 获取param参数
		Long modelId = this.getModelId();
		Long bizModelId = this.getCurBizModel();
		String bizType = TableRelationEnum.EXAMINE.name();

		// 创建ListShowParameter对象 设置列表参数
		ListShowParameter listParam = new ListShowParameter();
		listParam.setFormId("bos_list");
		// 设置对应的实体编码(bizimport_record-业务导入记录)
		listParam.setBillFormId("eb_bizimport_record");
		listParam.setCaption(
				ResManager.loadKDString("勾稽关系导入报告", "ExamineListPlugin_87", "epm-eb-formplugin", new Object[0]));

		// 设置列表的query查询FilterList
		QFilter filter = new QFilter("bizimport.model", "=", modelId);
		// 导入状态: 导入成功 / 导入失败
		filter = filter.and("bizimport.status", "in",
				Arrays.asList(TransImportStatusEnum.SUCCESS.getType(), TransImportStatusEnum.FAIL.getType()));
		// 分类仅查询 - 导入警告 / 导入错误
		filter = filter.and("category", "in",
				Arrays.asList(TransCategoryEnum.WAIT_IMPORT.getType(), TransCategoryEnum.ERROR.getType()));
		// 导入结果 1,2
		filter= filter.and("importstatus","in", Arrays.asList("1", "2"));
		// 按业务模型和业务类型过滤
		if (bizModelId != null && bizModelId > 0) {
			// The business-model condition is added only for a positive id.
			filter = filter.and("bizimport.bizmodel", "=", bizModelId);
		}
		filter = filter.and("bizimport.biztype", "=", bizType);
		// Records are limited to this model, finished imports (success or fail), warning or error
		// categories, import results 1 and 2 and the EXAMINE business type, newest import first.
		listParam.getListFilterParameter().getQFilters().add(filter);
		listParam.getListFilterParameter().setOrderBy("bizimport.createdate desc");

		OpenStyle openStyle = listParam.getOpenStyle();
		openStyle.setShowType(ShowType.MainNewTabPage);
		String reportKey = modelId + "_" + bizType + "_report";
		listParam.setPageId(this.getView().getPageId() + reportKey);

		this.getView().showForm(listParam);

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Lets the ERP mapping service decide, per model, whether the ERP-control column is shown.
		ErpMappingRelationService.getInstance().setErpControlColumnVisible(this.getModelId(), args);
	}

	private void handleData(DynamicObjectCollection allRows) {
		// Two passes over the page: the first gathers member references from every formula and all
		// row ids, so member info, ERP-controlled ids and template names are fetched once per
		// page; the second rewrites the display values.
		List<String> membInfoStrList = new ArrayList<>(16);
		Set<Long> examineIds = new HashSet<>(16);
		for (DynamicObject row : allRows) {
			if(row.containsProperty("formula")) {
				String formulaStr = row.getString("formula");
				ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
			}
			examineIds.add(row.getLong("id"));
		}
		// 查询来自erp的勾稽关系
		Set<Long> controlledIds =ErpMappingRelationService.getInstance().getControlledIds(this.getModelId(),EB_EXAMINE, examineIds);
		// The row type gets a text property iserpcontrol if it lacks one, so the row.set below has
		// a field to write to.
		if(!allRows.getDynamicObjectType().getProperties().containsKey("iserpcontrol")) {
			TextProp erpControl = new TextProp();
			erpControl.setName("iserpcontrol");
			allRows.getDynamicObjectType().getProperties().add(erpControl);
		}

		Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(
				null, membInfoStrList, null, null);
		Map<String,DynamicInfoCollection>  dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, this.getCurModelId());
		Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(this.getModelId());
		IModelCacheHelper	modelCacheHelper = this.getIModelCacheHelper();
		// 遍历处理每行数据
		for (DynamicObject row : allRows) {
			// 转换主维度及公式的显示
			if (row.containsProperty("formula") && row.containsProperty("maindimension")) {
				String formulaStr = row.getString("formula");
				String maindimension = row.getString("maindimension");
				String dimNum;
				// A blank main dimension is shown as the Account dimension; otherwise the stored
				// "id-number" value is split and the number part used, e.g. "100-XYZ" gives "XYZ".
				if (StringUtils.isBlank(maindimension)) {
					dimNum = SysDimensionEnum.Account.getNumber();
				} else {
					dimNum = maindimension.split("-")[1];
				}
				Dimension dimension = modelCacheHelper.getDimension(dimNum);
				row.set("maindimension", dimension.getName());
				// The formula is rewritten for display using the resolved member info and template
				// names, relative to the chosen main dimension.
				row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo, templateInfoMap, dimension));
			}
			// "1" marks a rule under ERP control, "0" any other rule.
			row.set("iserpcontrol", controlledIds.contains(row.getLong("id"))?"1":"0");

		}

	}
}

/*
 * Drives a list of business rule sets (eb_bizruleset) beside a two-tab catalog, where "data"
 * groups rules by dataset and "depend" by analysis template, each tab with its own search box,
 * previous and next buttons and catalog tree. Choosing a model runs modelChange, which resets the
 * cached focus, picks a default business model, stores a fresh BizRuleGroupListContext in the page
 * cache and refreshes the tree and then the list. Tab switches and tree clicks rewrite that
 * context, and handleSetFilter reads it on each list query to narrow the rows. The current tab key
 * lives in the "cache_tab" page-cache entry, which afterCreateNewData sets before the first
 * modelChange. The formPlugin and dataModel fields are read throughout but are not assigned in
 * this class.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BizRuleGroupList2 extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener,
		RuleGroupListPlugin2Constant {
	/**
	 * Written to by modelChange through BizRuleGroupListCommon2.doLog each time a model is
	 * applied.
	 */
	private final static Log log = LogFactory.getLog(BizRuleGroupList2.class);

	/**
	 * Gives access to the form's view, controls and page cache; the "cache_tab", "KEY_MODEL_ID"
	 * and per-tab focus node keys are kept in its page cache.
	 */
	protected AbstractListPlugin formPlugin;

	/**
	 * Holds the "model" and "bizmodel" field values; getModelId and modelChange read and write the
	 * model through it.
	 */
	protected IDataModel dataModel;

	@Override
	public void initialize() {
		// Any exception from base setup or from registering listeners is passed to dealException,
		// so the form still opens.
		try {
			super.initialize();
			this.addListeners();
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupList2#initialize", e);
		}
	}

	@Override
	public boolean isCheckModel() {
		return true;
	}

	@Override
	public Long getUserId() {
		return super.getUserId();
	}

	/**
	 * The rule-set entity that handleSetFilter also queries directly to match rows by dataset.
	 */
	@Override
	public String getBizEntityNumber() {
		return "eb_bizruleset";
	}

	private void addTabListeners() {
		try {
			Tab tab = (Tab) this.formPlugin.getControl("tabap");
			tab.addTabSelectListener(new TabSelectListener() {
				@Override
				public void tabSelected(TabSelectEvent event) {
					String tab = event.getTabKey();
					BizRuleGroupListContext bizRuleGroupListContext = CacheUtils.get(getPageCache(), BizRuleGroupListContext.class);
					// The context is absent when afterCreateNewData returned early for a missing
					// app id; the tab key is then still cached and both views refreshed.
					if (bizRuleGroupListContext != null) {
						if ("data".equals(tab)) {
							// 报表规则或者数据集
							if (BizRuleGroupEnum.DATASET == bizRuleGroupListContext.getBizRuleGroupEnum()) {
								// Re-selecting the tab that already matches the context returns
								// before the tab key is cached or anything is refreshed.
								return;
							}
							// Entering the dataset tab drops the template id and its rule list so
							// handleSetFilter no longer applies the template's rule ids; the last
							// dataset id is kept.
							bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.DATASET);
							bizRuleGroupListContext.setTemplateIdLong(null);
							bizRuleGroupListContext.setTemplateRuleIdLongList(null);
						} else {
							// 报表分析模板或者数据集
							if (BizRuleGroupEnum.TEMPLATE == bizRuleGroupListContext.getBizRuleGroupEnum()) {
								return;
							}
							// Entering the template tab drops the dataset id and keeps any earlier
							// template focus.
							bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.TEMPLATE);
							bizRuleGroupListContext.setDatasetIdLong(null);
						}
						CacheUtils.put(getPageCache(), bizRuleGroupListContext);
					}
					// Cached before refreshAll because the tree and setButtonAndListVisibleByTab
					// both read the current tab through getTab.
					formPlugin.getPageCache().put("cache_tab", tab);
					refreshAll();
				}
			});
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupList2#addTabListeners", e);
		}
	}

	/**
	 * 同时刷新树和单据列表
	 */
	public void refreshAll() {
		// Rebuilds the catalog tree first, then clears the list selection and reloads the list.
		BizRuleGroupListTree2.getInstance(this, dataModel).refreshTree();

		refreshBillList();
	}

	private void addTreeDataListeners(String control_tree) {
		try {
			TreeView treeView = (TreeView) formPlugin.getControl(control_tree);
			BillList billList = (BillList) formPlugin.getControl("billlistap");
			treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					TreeNodeClickListener.super.treeNodeClick(evt);

					String tabString = getTab();
					String nodeIdString = evt.getNodeId().toString();
					// Key is built per tab from the "focus_node_id_" prefix, so each tab remembers
					// its own focused node.
					formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", tabString), nodeIdString);
					// 更新ListContext上下文信息
					BizRuleGroupListContext bizRuleGroupListContext = CacheUtils.get(getPageCache(), BizRuleGroupListContext.class);
					if (bizRuleGroupListContext != null) {
						if ("data".equals(tabString)) {
							// 报表规则或者数据集
							bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.DATASET);
							// On the data tab the clicked node id is taken as the dataset id that
							// handleSetFilter matches against each rule's bizmodels text.
							bizRuleGroupListContext.setDatasetIdLong(ObjUtils.getLong(nodeIdString));
						} else {
							// 报表分析模板或者数据集
							bizRuleGroupListContext.setBizRuleGroupEnum(BizRuleGroupEnum.TEMPLATE);
							// 当前如果是树根节点,另父节点为null

							String parentNodeIdString = ObjUtils.getString(evt.getParentNodeId());
							// Clicking node "0" or any direct child of "0" clears the template
							// focus, so the list falls back to the model and business-model filter
							// alone.
							if ("0".equals(nodeIdString) || "0".equals(parentNodeIdString)) {
								bizRuleGroupListContext.setTemplateIdLong(null);
								bizRuleGroupListContext.setTemplateRuleIdLongList(null);
							} else {
								// 分析模板
								Long templateIdLong = ObjUtils.getLong(nodeIdString);
								bizRuleGroupListContext.setTemplateIdLong(templateIdLong);

								// 根据分析模板id获取其下所有的规则
								List<Long> templateRuleIdLongList = RuleRelationService.getInstance().listRuleByTemplateId(templateIdLong);

								// 补充引用该分析模板的规则
								List<Long> applyRuleList = RuleRelationService.getInstance().listRuleByApplyTemplateId(Collections.singleton(templateIdLong));
								templateRuleIdLongList.addAll(applyRuleList);
								bizRuleGroupListContext.setTemplateRuleIdLongList(templateRuleIdLongList);
							}
						}
						CacheUtils.put(getPageCache(), bizRuleGroupListContext);
					}
					// Clears the selection first so rows chosen under the previous node are not
					// kept after the list reloads.
					billList.clearSelection();

					refreshBillList();
				}
			});
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupList2#addTreeDataListeners", e);
		}
	}

	/**
	 * The first argument names the search box (for example "searchapdata"), the second is the tab
	 * suffix used to pick the catalog tree to search.
	 */
	private void addSearchListeners(String control_Tree, String control_Search) {
		try {
			Search search = getControl(control_Tree);
			search.addEnterListener(new SearchEnterListener() {

				public void search(SearchEnterEvent event) {
					// Only null or empty text shows the hint; whitespace-only text passes and is
					// searched as an empty string after trimming.
					if (event.getText() != null && !"".equals(event.getText())) {
						// For the "data" suffix this gives "bizrulecatalogdata", the tree
						// registered by addListeners_BizRuleCatalog.
						String ctlName = "bizrulecatalog" + control_Search;
						TreeSearchUtil.TreeSearchParam param;
						// The data tab's search also passes "treelistdata1" and the tab key to
						// TreeSearchParam; the other tab passes only the tree name.
						if (control_Search.equalsIgnoreCase("data")) {
							// 报表规则
							param = new TreeSearchUtil.TreeSearchParam(ctlName, "treelistdata1", control_Search);
						} else {
							param = new TreeSearchUtil.TreeSearchParam(ctlName);
						}
						// 不检索根节点
						param.setSkipRoot(true);
						// The text is lower-cased and trimmed before TreeSearchUtil searches the
						// tree.
						TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), formPlugin.getView(), formPlugin.getPageCache(), param);
					} else {
						formPlugin.getView().showTipNotification(
								ResManager.loadKDString("输入名称后按回车键", "BizRuleGroupList2_0", "epm-eb-formplugin", (Object[]) new String[0]));
					}
				}
			});
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupList2#addSearchListeners", e);
		}
	}

	private void addListeners_SearchBefore(String ctl_Name) {
		// Names are prefix plus tab suffix, so "depend" registers a click on "searchbeforedepend".
		this.addClickListeners(new String[] { getControlNameString("searchbefore", ctl_Name) });
	}

	private void addListeners_SearchNext(String ctl_Name) {
		this.addClickListeners(new String[] { getControlNameString("searchnext", ctl_Name) });
	}

	private void addListeners_SearchAp(String ctl_Name) {
		addSearchListeners(getControlNameString("searchap", ctl_Name), ctl_Name);
	}

	private void addListeners_BizRuleCatalog(String ctl_Name) {
		// Registers the node-click handler on "bizrulecatalogdepend" or "bizrulecatalogdata".
		addTreeDataListeners(getControlNameString("bizrulecatalog", ctl_Name));
	}

	private void addListener_BillList() {
		BillList billList = (BillList) formPlugin.getControl("billlistap");
		// Most recently modified rules come first; id descending breaks ties between equal modify
		// dates.
		billList.setOrderBy("modifydate desc, id desc");

		billList.addHyperClickListener(this);
		billList.addCreateListColumnsListener(this::beforeCreateListColumns);
		billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
		billList.addSetFilterListener(new SetFilterListener() {
			public void setFilter(SetFilterEvent event) {
				// Each list query is filtered through handleSetFilter.
				handleSetFilter(event);
			}
		});
	}

	/**
	 * 添加过滤条件
	 *
	 * @param event
	 */
	protected void handleSetFilter(SetFilterEvent event) {
		// Base filter for every query: the current model plus bizctrlrange equal to the current
		// business model id.
		QFilter qFilter1 = setQFilterByTab();
		event.getQFilters().add(qFilter1);

		BizRuleGroupListContext bizRuleGroupListContext = CacheUtils.get(getPageCache(), BizRuleGroupListContext.class);
		if (bizRuleGroupListContext != null) {
			if (BizRuleGroupEnum.DATASET == bizRuleGroupListContext.getBizRuleGroupEnum()) {
				// 报表规则
				if (ObjUtils.notNullOrZero(bizRuleGroupListContext.getDatasetIdLong())) {
					// 根据eb_bizruleset.bizmodels字符串来区分是否归属为同一个数据集
					DynamicObjectCollection query = QueryServiceHelper.query("eb_bizruleset", "id,bizmodels", qFilter1.toArray());
					// With no matching rule sets no id filter is added; the base filter already
					// yields no rows.
					if (query != null && !query.isEmpty()) {
						Set<Long> idSet = new HashSet<>(query.size());
						String bizModels = ObjUtils.getString(bizRuleGroupListContext.getDatasetIdLong());
						for (DynamicObject dynamicObject : query) {
							if (bizModels.equals(dynamicObject.getString("bizmodels"))) {
								idSet.add(dynamicObject.getLong("id"));
							}
						}

						QFilter qFilter = new QFilter("id", "in", idSet);
						event.getQFilters().add(qFilter);
					}
				}
			} else if (BizRuleGroupEnum.TEMPLATE == bizRuleGroupListContext.getBizRuleGroupEnum()) {
				// 报表分析模板
				if (ObjUtils.notNullOrZero(bizRuleGroupListContext.getTemplateIdLong())) {
					// 根据分析模板id获取其下所有的规则
					QFilter qFilter = new QFilter("id", "in", bizRuleGroupListContext.getTemplateRuleIdLongList());
					event.getQFilters().add(qFilter);
				}
			}
		}

		// 查询条件
		String filterStr = getPageCache().get("searchFilters");
		if (StringUtils.isNotBlank(filterStr)) {
			// Search filters are cached as a Base64-serialized List of QFilter and appended after
			// the tab filters.
			List<QFilter> searchFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(filterStr);
			if (CollectionUtils.isNotEmpty(searchFilters)) {
				event.getQFilters().addAll(searchFilters);
			}
		}

		// Filters on these text columns are rewritten from equality into pattern matches.
		Set<String> textFieldSet = Sets.newHashSet("formulashow", "description", "formulastring", "periodoffset");
		List<QFilter> qFilters = event.getQFilters();
		Iterator<QFilter> ite = qFilters.iterator();
		while (ite.hasNext()) {
			QFilter qFilter = ite.next();
			String property = qFilter.getProperty();
			if (textFieldSet.contains(property)) {
				String cp = qFilter.getCP();
				// An "=" filter is removed through the iterator, which avoids a concurrent
				// modification error, and re-added as a custom "like" filter; continue skips the
				// "!=" check.
				if (cp.equals("=")) {
					ite.remove();
					QFilter qFilter2 = new QFilter(property, "like", qFilter.getValue());
					event.addCustomQFilter(qFilter2);
					continue;
				}
				// A "!=" filter on the same columns becomes a custom "not like" filter; filters
				// with other operators stay unchanged.
				if (cp.equals("!=")) {
					ite.remove();
					QFilter qFilter2 = new QFilter(property, "not like", qFilter.getValue());
					event.addCustomQFilter(qFilter2);
				}

			}
		}
	}

	private void addListener_BizModelSelect(String ctlNameString) {
		// Clicks on the business-model selector go to the shared click handling.
		this.addClickListeners(new String[] { ctlNameString });
	}

	private void addCtlListeners() {
		// Each of the four listener kinds is registered once for "depend" and once for "data".
		addListeners_SearchAp("depend");
		addListeners_SearchAp("data");

		addListeners_SearchBefore("depend");
		addListeners_SearchBefore("data");

		addListeners_SearchNext("depend");
		addListeners_SearchNext("data");

		addListeners_BizRuleCatalog("depend");
		addListeners_BizRuleCatalog("data");

		addListener_BillList();

		addListener_BizModelSelect("bizmodelselect");
	}

	public void addListeners() {
		addCtlListeners();

		this.addItemClickListeners(new String[] { "toolbarap" });


		addTabListeners();
		// The model picker gets beforeF7Select so its list can be filtered and redirected.
		BasedataEdit modelEdit = (BasedataEdit) formPlugin.getControl("model");
		modelEdit.addBeforeF7SelectListener(this);
	}

	public String getModelSign() {
		return "model";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public String getBizAppId() {
		return formPlugin.getView().getFormShowParameter().getAppId();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		//参数适配
		if (key.equals("model")) {
			// PluginUtils.setModelFilter narrows the model picker for this view.
			PluginUtils.setModelFilter(e,getView());
		}

		// For the BGMD application the picker lists epm_model records instead of its default form.
		if (ApplicationTypeEnum.BGMD == ModelUtil.queryApp(getView()) && getModelSign().equals(key)) {
			ListShowParameter rel_show = (ListShowParameter)e.getFormShowParameter();
			rel_show.setBillFormId("epm_model");
			e.setFormShowParameter(rel_show);
		}
	}

	/**
	 * Plain concatenation: ("searchnext", "data") gives "searchnextdata".
	 */
	public String getControlNameString(String prefix, String suffix) {
		return prefix + suffix;
	}

	protected String getTab() {
		// 取分页缓存中当前选中的页签
		return formPlugin.getPageCache().get("cache_tab");
	}

	public void setButtonAndListVisibleByTab(BillList billList) {
		String tab = getTab();
		// The flag is inverted twice: "depend" calls setVisible(false), which shows the three
		// buttons; any other tab hides them.
		if (tab.equalsIgnoreCase("depend")) {
			// 依赖计量
			setVisible(false);
		} else {
			setVisible(true);
		}
	}

	private void setVisible(Boolean isData) {
		// true hides the buttons and false shows them.
		if (isData) {
			setBtnVisible(false);
		} else {
			setBtnVisible(true);
		}
	}

	private void setBtnVisible(Boolean visible) {
		// The same flag is applied to the recalculate, move-up and move-down toolbar buttons.
		formPlugin.getView().setVisible(visible, new String[] { "bar_recal" });
		formPlugin.getView().setVisible(visible, new String[] { "bar_moveup" });
		formPlugin.getView().setVisible(visible, new String[] { "bar_movedown" });
	}


	/**
	 * 列表查询时追加业务模型过滤条件
	 *
	 * @param e the e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Every list query is also limited to rows whose bizmodel is the current business model.
		super.setFilter(e);
		e.getQFilters().add(getCommonFilter());
	}

	@Override
	public Long getModelId() {
		// Returns 0 rather than null when no model is selected.
		long modelIdLong = 0;

		DynamicObject model = (DynamicObject) dataModel.getValue(getModelSign());
		if (model != null) {
			modelIdLong = model.getLong("id");
		}

		return modelIdLong;
	}

	/**
	 * 获取以业务模型作为过滤
	 */
	private QFilter getCommonFilter() {
		// BizRuleGroupListCommon2.getBizModelId reads the business model from this form's data
		// model.
		return new QFilter("bizmodel", "=", BizRuleGroupListCommon2.getBizModelId(this.getModel()));
	}

	public void refreshBillList() {
		BillList billList = (BillList) formPlugin.getControl("billlistap");

		// Button visibility is updated from the cached tab before the reload.
		setButtonAndListVisibleByTab(billList);

		billList.clearSelection();

		// 重新加载表格数据
		billList.refresh();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		try {
			super.propertyChanged(e);

			// Only a change of the "model" field is handled; other fields are left to the
			// superclass.
			switch (e.getProperty().getName()) {
				case "model":
					LambdaUtils.run(() -> {
						Long modelId = UserSelectUtil.getF7SelectId(formPlugin.getView(), getModelSign());
						// 模型为空，则重置为原值
						if (IDUtils.isNull(modelId)) {
							dataModel.setValue(getModelSign(), formPlugin.getPageCache().get("KEY_MODEL_ID"));
							return;
						}
						// 模型没有变化，不需要处理
						if (modelId.equals(IDUtils.toLong(formPlugin.getPageCache().get("KEY_MODEL_ID")))) {
							return;
						}
						// 记录用户选中的多维模型
						UserSelectUtils.saveUserSelectModelId(getView(), modelId);
						// 避免业务模型标签不一致
						setBizModelCache(null);
						modelChange(modelId);
					});

					break;
				default:
					break;
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "BizRuleGroupList2#propertyChanged", ex);
		}
	}

	/**
	 * 获取选中的源数据规则id和名称的映射关系
	 *
	 * @param billlist 表格控件
	 * @return key:规则id；value:规则名称
	 */
	public Map<Long, String> getSelectRuleIdAndName(BillList billlist) {
		return getSelectRuleIdAndName_Data(billlist);
	}

	/**
	 * 获取选中的规则id和名称的映射关系
	 *
	 * @param list 表格控件
	 * @return key:规则id；value:规则名称
	 */
	private Map<Long, String> getSelectRuleIdAndName_Data(BillList list) {
		// An empty selection returns an immutable empty map.
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		if (CollectionUtils.isEmpty(selectedRows)) {
			return Collections.emptyMap();
		}

		Map<Long, String> ruleMap = new HashMap<>(16);
		Object[] idObjectArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		// Loads all selected records in one batch call and maps each id to its name.
		Map<Object, DynamicObject> objectMap = list.getModel().loadReferenceDataBatch(list.getEntityType(), idObjectArray);
		for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
			DynamicObject value = entry.getValue();
			ruleMap.put(value.getLong("id"), value.getString("name"));
		}
		return ruleMap;
	}

	private void modelChange(Long modelId) {
		// Cached first because setDefaultBusinessModel reads KEY_MODEL_ID to query datasets.
		formPlugin.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		// 清除focus_id的缓存
		formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("focus_node_id_", getTab()), null);
		formPlugin.getPageCache().put(BizRuleGroupListCommon2.getControlNameFromTab("rootnodeid_", getTab()), null);
		dataModel.setValue("bizmodel", null);
		BizRuleGroupListCommon2.doLog("[BizRuleGroup]List--modelChange--KEY_MODEL_ID:--" + modelId, log);

		FilterParameter filterParameter = new FilterParameter();
		// The list is reset to rows of the new model, with no selection.
		filterParameter.setFilter(new QFilter("model", "=", modelId));

		iniBillListFilter(filterParameter);

		setDefaultBusinessModel();
		// Tree caches are cleared before refreshAll so the tree is rebuilt for the new model.
		clearTreeCache();

		// A fresh context is stored before the refresh, so the earlier dataset or template focus
		// does not filter the new model's rules.
		CacheUtils.put(getPageCache(), new BizRuleGroupListContext());

		this.refreshAll();
	}

	private void iniBillListFilter(FilterParameter fp) {
		BillList billList = (BillList) formPlugin.getControl("billlistap");
		billList.setFilterParameter(fp);
		billList.clearSelection();
	}

	private void setDefaultBusinessModel() {
		Long bizModelIdLong = this.getBizModel();
		String modelid = getPageCache().get("KEY_MODEL_ID");
		// Throws if KEY_MODEL_ID is absent or not numeric; modelChange always stores it
		// beforehand.
		QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelid));
		DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_dataset",
				"businessmodel.id,businessmodel.name,businessmodel.number", new QFilter[] { fmodelid });
		// With no datasets for the model, returns without changing the business model or its
		// label.
		if (businessModelCollection == null || businessModelCollection.size() == 0) {
			return;
		}
		// TreeMap keeps ids ascending, so the first entry is the smallest business-model id with a
		// non-blank name.
		Map<Long, String> businessmodelMap = new TreeMap<>();
		for (DynamicObject businessModelDynamicObject : businessModelCollection) {
			long businessmodelIdLong = businessModelDynamicObject.getLong("businessmodel.id");
			String businessmodelNameString = businessModelDynamicObject.getString("businessmodel.name");
			if (businessmodelIdLong != 0 && !StringUtils.isBlank(businessmodelNameString)) {
				businessmodelMap.put(businessmodelIdLong, businessmodelNameString);
			}
		}
		if (MapUtils.isNotEmpty(businessmodelMap)) {
			boolean updatebizModelIdLongBoolean = false;
			// A missing, zero or unknown id is replaced: cached 5 with datasets on business models
			// {3, 7} gives 3.
			if (bizModelIdLong == null || bizModelIdLong.equals(0l)) {
				updatebizModelIdLongBoolean = true;
			} else {
				String businessmodelNameString = businessmodelMap.get(bizModelIdLong);
				if (StringUtils.isBlank(businessmodelNameString)) {
					updatebizModelIdLongBoolean = true;
				}
			}
			if (updatebizModelIdLongBoolean) {
				List<Map.Entry<Long, String>> mapEntryList = CollUtils.getMapEntryList(businessmodelMap);
				Map.Entry<Long, String> firstEntry = mapEntryList.get(0);
				bizModelIdLong = firstEntry.getKey();
				// 更新标签
				((Label) getControl("bizmodellabel")).setText(firstEntry.getValue());
			}
		}
		// The chosen id is cached and written to the bizmodel field, then the label is read back
		// from that field.
		setBizModelCache(bizModelIdLong.toString());
		this.getModel().setValue("bizmodel", bizModelIdLong);

		updateBizModelLabels();
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Execute-case clicks are checked against this set of permission item ids and skip the
		// superclass handling; other items go to the superclass.
		if (itemKey.equals("bar_executecase2") ) {
			Set<String> itemPermissionSet = Sets.newHashSet("47156aff000000ac", "4715e1f1000000ac", "4715a0df000000ac", "47150e89000000ac");
			checkItemPermissionSet(itemPermissionSet, false);
		} else {
			super.beforeItemClick(evt);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);

			// Without an app id the form stops here, leaving no context, tab or model set.
			if (StringUtils.isBlank(formPlugin.getView().getFormShowParameter().getAppId())) {
				return;
			}
			// 用于记录和焦点信息相关的内容
			BizRuleGroupListContext bizRuleGroupListContext = new BizRuleGroupListContext();
			CacheUtils.put(getPageCache(), bizRuleGroupListContext);

			// A model passed by the caller wins; otherwise the user's last selected model is used.
			Long modelIdLong = IDUtils.toLong(formPlugin.getView().getFormShowParameter().getCustomParam("MODELID"));
			String bizModelIdString = ObjUtils.getString(formPlugin.getView().getFormShowParameter().getCustomParam("bizModelId"));
			if (StringUtils.isNotBlank(bizModelIdString)) {
				// 记录传入的初始业务模型
				getView().getPageCache().put("bizModel", bizModelIdString);
			}

			if (IDUtils.isNull(modelIdLong)) {
				modelIdLong = UserSelectUtils.getUserSelectModelId(getView());
			}

			writeLog("save",
					new MultiLangEnumBridge("保存", "BizRuleGroupList2_1", "epm-eb-formplugin"),
					new MultiLangEnumBridge("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin"));

			String defaultTabKey = getDefaultTabKey();
			// The default tab is cached before modelChange because modelChange builds its cache
			// keys from getTab.
			this.formPlugin.getPageCache().put("cache_tab", defaultTabKey);
			if (IDUtils.isNull(modelIdLong)) {
				BillList billList = (BillList) formPlugin.getView().getControl("billlistap");
				// A condition no row meets, so the list stays empty when no model exists.
				billList.setFilter(new QFilter(NumberUtils.INTEGER_ONE.toString(), "!=", NumberUtils.INTEGER_ONE));

				formPlugin.getView().showTipNotification(
						ResManager.loadKDString("不存在任何体系，请新增体系。", "BizRuleGroupList2_3", "epm-eb-formplugin", (Object[]) new String[0]));
				return;
			}
			// Setting the field first gives getModelId and the tree a value before modelChange
			// refreshes them.
			this.dataModel.setValue(getModelSign(), modelIdLong);
			modelChange(modelIdLong);
			Tab firstTab = (Tab) this.formPlugin.getControl("tabap");
			firstTab.activeTab(defaultTabKey);

		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "BizRuleGroupList2#afterCreateNewData", ex);
		}
	}

	private String getDefaultTabKey() {
		// New EB forms open on the dependency tab; others open on the dataset tab.
		if (isNewEbForm()) {
			//依赖计算
			return "depend";
		}
		return "data";
	}

	private QFilter setQFilterByTab() {
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and(new QFilter("bizctrlrange", "=", BizRuleGroupListCommon2.getBizModelId(this.getModel())));
		return qFilter;
	}

	/**
	 * 清理所有树节点的缓存
	 */
	protected void clearTreeCache() {
		BizRuleGroupListTree2.getInstance(this, dataModel).clearTreeCache();
	}

	protected void setBizModelCache(String bizModelId) {
		getView().getPageCache().put("bizModel", bizModelId);
	}

	/**
	 * Order of lookup: cached business model, then 0 when no model, then the user's last choice
	 * for this model.
	 */
	protected Long getBizModel() {
		String bizModelString = getView().getPageCache().get("bizModel");
		if (StringUtils.isNotBlank(bizModelString)) {
			return NumberUtils.createLong(bizModelString);
		}

		// 业务模型缓存如为空，取用户最近选中的业务模型
		Long modelIdLong = this.getModelId();
		if (modelIdLong == null || modelIdLong == 0) {
			return 0L;
		}

		return UserSelectUtils.getUserSelectBusinessModelId(this.getView(), this.getModelId());
	}

	protected void updateBizModelLabels() {
		// Reads the name of the business model currently held in the bizmodel field.
		String modelname = ((DynamicObject) getModel().getValue("bizmodel")).getString("name");
		((Label) getControl("bizmodellabel")).setText(modelname);
	}

	// 变量取值设置
	public void showVariableSetFrom() {
		Map<String, Object> params = new HashMap<>(16);
		long modelId = getModelId();
		// Looks up the model's existing type "1" variable record; when found the form opens on it
		// in edit mode, otherwise it opens with no record id.
		QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "1");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
		params.put("model", modelId);
		params.put("type", "1");

		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("eb_rule_varible");
		parameter.setCustomParams(params);
		if (dynamicObject != null) {
			parameter.setPkId(Long.toString(dynamicObject.getLong("id")));
		}
		parameter.setCaption(ResManager.loadKDString("变量赋值", "BizRuleGroupListPlugin2_37", "epm-eb-formplugin", (Object[]) new String[0]));
		parameter.setBillStatus(BillOperationStatus.EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		// The dialog's close is reported back under the "showvariableset" key.
		CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
		parameter.setCloseCallBack(closeCallBack);

		getView().showForm(parameter);
	}

	public void showGraphLog() {
		ListShowParameter lsp = new ListShowParameter();
		// The page id joins model id and this page id, for example "12_" followed by the page id.
		lsp.setPageId(getModelId() + "_" + getView().getPageId());

		XKMerge.setMainNewTabPage(getView(), lsp, getBizAppId());
		lsp.setBillFormId("eb_rule_graph_change_log");
		lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));

		this.getView().showForm(lsp);
	}

	public void showInstanLog() {
		ListShowParameter lsp = new ListShowParameter();
		// getBillFormId is read before setBillFormId, so the id holds whatever the new parameter
		// starts with.
		lsp.setPageId(lsp.getBillFormId() + getModelId() + "_" + getView().getPageId());

		XKMerge.setMainNewTabPage(getView(), lsp, getBizAppId());
		lsp.setBillFormId("eb_rule_instance_log");
		lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));

		// Closing the log list calls back under "log_close"; the model id is also passed as a
		// string parameter.
		lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
		lsp.setCustomParam("modelId", String.valueOf(getModelId()));

		this.getView().showForm(lsp);
	}

	public void executeCase() {
		ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
		executeRuleCasePojo.setModelIdLong(this.getModelId());
		// Both execute actions pass the same model and business-model ids; executeCaseOld differs
		// only in calling openOld.
		executeRuleCasePojo.setBusinessModelIdLong(this.getBizModelId());
		ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
	}

	public void executeCaseOld() {
		ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
		executeRuleCasePojo.setModelIdLong(this.getModelId());
		executeRuleCasePojo.setBusinessModelIdLong(this.getBizModelId());
		ExecuteRuleCaseUtils.openOld(this.getView(), executeRuleCasePojo, null);
	}

	public Long getBizModelId() {
		DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
		if (bizModel == null) {
			// Returns 0 rather than null when no business model is set.
			return 0L;
		}

		return bizModel.getLong("id");
	}

	public void showBizModelForm() {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setBillFormId("eb_businessmodel");
		listShowParameter.setShowApproved(true);
		listShowParameter.setShowUsed(true);
		listShowParameter.setLookUp(true);
		listShowParameter.setMultiSelect(false);

		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss css = new StyleCss();

		css.setWidth("960px");
		css.setHeight("580px");
		listShowParameter.getOpenStyle().setInlineStyleCss(css);

		// The single selection returns through the "bizmodelclick" callback.
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizmodelclick"));
		// Starts from the bizmodel field's own filters and adds the current model, so only that
		// model's business models are offered.
		List<QFilter> qFilterList = ((BasedataEdit) getControl("bizmodel")).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		qFilterList.add(new QFilter("model", "=", this.getModelId()));

		if(listShowParameter.getCustomParams() != null){
			listShowParameter.getCustomParams().put("noNeedDefaultQFilter","true");

		}

		listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		this.getView().showForm(listShowParameter);
	}

	public void resetFilter() {
		// Clears the tree caches and then reloads tree and list.
		BizRuleGroupListTree2.getInstance(this, dataModel).clearTreeCache();
		this.refreshAll();
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Shows or hides the ERP control columns according to the current model.
		ErpMappingRelationService.getInstance().setErpControlColumnVisible(getModelId(), args);
	}
}

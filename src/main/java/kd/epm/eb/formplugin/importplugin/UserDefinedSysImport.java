/*
 * Drives an import page where records of a chosen base-data source are listed, grouped by a left
 * tree, and moved into a dimension's member tree on the right. Changing the source or org field
 * rebuilds the left tree and rebinds the bill list. The list's setFilter listener narrows rows by
 * the clicked group, the org and an enable flag. Selected or all list rows become new TreeNodes
 * under the focused right node, with consecutive dseq, level and longnumber values, aimed at
 * eb_viewmember rows of the current model, view and dimension. Plugin fields are refilled from
 * page cache keys in initialize, and when isEB() is false, moves, searches and right-tree clicks
 * go to UserDefinedSysImportUtils.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.f7.IMyTreeViewListener;
import kd.epm.eb.common.f7.TreeViewListenerHelper;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.limit.MemberLimitUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/**
 * user defined sysimport
 * 
 * 
 * */
public class UserDefinedSysImport extends DimSysImportBasePlugin implements TreeNodeClickListener, PagerClickListener,
		SearchEnterListener, IMyTreeViewListener {


	/**
	 * Control key of the bill list, and page cache keys: preSource holds the entity number the
	 * list is bound to, and orgunit holds the selected org id as text.
	 */
	private static final  String billlistap ="billlistap";
	private static final  String preSource ="preSource";
	private static final  String orgunitStr ="orgunit";


	/**
	 * Bill form id read from the preSource cache in initialize; pagerClick rebinds the list
	 * whenever the list's form id differs from it.
	 */
	private String source = null;
	/**
	 * 0 means no org is chosen, and setFilter then adds no org condition.
	 */
	private long orgUnitId=0;
	//选择的数据源
	private DefinedImpSourceEnum sourceEntity = DefinedImpSourceEnum.country;

	/**
	 * Holds the left tree node id of this page, restored from the page cache in initialize.
	 * treeNodeClick replaces it on each left tree click, and setFilter reads it whenever
	 * the list is filtered.
	 */
	private StringBuilder leftClickNodeId = new StringBuilder();


	/** 可添加数量上限 **/
	private Integer limitCountInteger = null;

	/**
	 * Loads the member limit once per plugin instance and hands it to the MemberLimitUtils tree
	 * builders in getRightRoot and stepLoadChildren.
	 */
	public Integer getLimitCountInteger() {
		if (limitCountInteger == null) {
			limitCountInteger = MemberLimitUtils.getLimitCountInteger();
		}
		return limitCountInteger;
	}


	@Override
	public void initialize() {
		// After the base setup, fields are refilled from the page cache; the first call seeds
		// preSource with the country entity number, and later calls read it back.
		super.initialize();

		// 初始化单据
		if (this.getPageCache().get(preSource) != null) {
			this.source = this.getPageCache().get(preSource);
		} else {
			this.source = DefinedImpSourceEnum.country.getEntityNum();
			this.getPageCache().put(preSource, DefinedImpSourceEnum.country.getEntityNum());
		}

		// Org id cached as text by propertyChanged, or 0 before any property change.
		orgUnitId = this.getPageCache().get(orgunitStr) == null ? 0
				: IDUtils.toLong(this.getPageCache().get(orgunitStr));
		// Restores the left group selection so that setFilter applies the same group after the
		// page is reloaded.
		String cachedNodeId = this.getPageCache().get("leftClickNodeId");
		if (cachedNodeId != null) {
			leftClickNodeId.append(cachedNodeId);
		}
		BillList billList = (BillList) this.getView().getControl(billlistap);
		// Every list load passes through setFilter, which reads the sourceEntity, orgUnitId and
		// leftClickNodeId values restored here.
		billList.addSetFilterListener(this::setFilter);
		// An unbound list is bound through setBilllistFormId; otherwise only sourceEntity is
		// restored from the serialized enum under the "source" key.
		if (StringUtils.isEmpty(billList.getBillFormId())) {
			setBilllistFormId();
		} else if (StringUtils.isNotEmpty(this.getPageCache().get("source"))) {
			sourceEntity = (DefinedImpSourceEnum)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("source"));
		}

		this.getView().setVisible(false, "searchflex");

		// sourceEntity holds the cached "source" value if one was stored; otherwise it is
		// still the default country value.
		if(sourceEntity !=null && !DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum())){
			this.getView().setVisible(false, "org");
		}

		// 初始缓存当前的体系模型，用于判断是否变化
		if (this.getPageCache().get("model") == null) {
			// Stored only when absent, so model_version keeps the version seen when the page
			// opened; click compares it on baritemconfirm.
			this.getPageCache().put("model", Convert.toStr(this.getView().getFormShowParameter().getCustomParam("model")));
			this.getPageCache().put("model_version", Convert.toStr(this.getIModelCacheHelper().getModelobj().getVersion()));
		}

		if (!isEB()) {
			// The right tree reports fold and unfold changes to changeFoldingStatus, which keeps
			// the openIds set in the page cache.
			TreeView rightTree = this.getView().getControl("treeright");
			TreeViewListenerHelper.setNotifyFoldingStatus(rightTree, true);
			TreeViewListenerHelper.addListener(rightTree, this);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = (BillList) this.getView().getControl(billlistap);
		billList.addPagerClickListener(this::pagerClick);
		
		// Both trees share treeNodeClick, which tells them apart by control key.
		TreeView leftTree = (TreeView) this.getView().getControl("treeleft");
		leftTree.addTreeNodeClickListener(this);
		TreeView rightTree = (TreeView) this.getView().getControl("treeright");
		rightTree.addTreeNodeClickListener(this);

		if (!isEB()) {
			Search treesearch = (Search) this.getControl("treesearch");
			treesearch.addEnterListener(this);
			// Clicks on treeup and treedown reach click, which runs the search and returns before
			// the base handler.
			this.addClickListeners(new String[] { "treeup", "treedown" });
		}
	}

	// 分页时确保单据列表绑定当前数据源
	@Override
	public void pagerClick(PagerClickEvent pagerClickEvent) {
		BillList billList =  (BillList) this.getView()
				.getControl(billlistap);
		// Rebinding clears the list context's entry entity DTOs before setting the entity id, the
		// same steps setBilllistFormId takes.
		if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(source)) {
			billList.setBillFormId(this.source);
			billList.getContext().getEntryEntityDtos().clear();
			billList.setEntityId(this.source);
		}
	}

	private void setFilter(SetFilterEvent e) {
		// The org is read from the model rather than the cache, so the filter follows the field's
		// current value.
		orgUnitId=this.getModel().getValue("org")!=null?((DynamicObject)this.getModel().getValue("org")).getLong("id"):0;

		String entityNum = sourceEntity.getEntitytNum();
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNum);
		DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
		// Node id "0" is the All root from getLeftRoot, so it and an empty id add no group filter;
		// a clicked group "12" adds group.id = 12.
		if (!"0".equals(leftClickNodeId.toString()) && StringUtils.isNotEmpty(leftClickNodeId.toString())) {
			DynamicProperty property = dynamicObjectType.getProperty("group");
			// Each missing property check returns at once, so the filters after it are not added
			// for that entity.
			if (property == null) return;
			e.getQFilters().add(
					new QFilter("group.id", "=", Long.parseLong(leftClickNodeId.toString().trim())));
		}
		if (orgUnitId!=0 && DefinedImpSourceEnum.isOrgFilter(entityNum)) {
			// The assistant source is filtered on createorg; other org-filtered sources are
			// filtered on org.
			if(DefinedImpSourceEnum.assistant.getEntityNum().equals(entityNum)){
				DynamicProperty property = dynamicObjectType.getProperty("createorg");
				if (property == null) return;
				e.getQFilters().add(new QFilter("createorg.id", "=", orgUnitId));
			} else {
				DynamicProperty property = dynamicObjectType.getProperty("org");
				if (property == null) return;
				e.getQFilters().add(new QFilter("org.id", "=", orgUnitId));
			}
		}

		//有启用字段时只显示启用状态的数据
		DynamicProperty property = dynamicObjectType.getProperty("enable");
		if (property == null) return;
		// Only rows with enable = "1" are listed when the entity has that field.
		QFilter filter=new QFilter("enable", "=","1");
		e.getQFilters().add(filter);

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The node id arrives as the clicked tree's node id string.
		String key = ((Control)evt.getSource()).getKey();
		String clickNodeId = (String)evt.getNodeId();
		if ("treeleft".equals(key)) {
			BillList billList = (BillList) this.getView().getControl(billlistap);
			// A new builder replaces the previous one before the refresh, so setFilter sees this
			// node id.
			leftClickNodeId = new StringBuilder();
			leftClickNodeId.append(clickNodeId);
			// Cached so that initialize restores the same group on the next request.
			this.getPageCache().put("leftClickNodeId", clickNodeId);
			// The list is rebound to the cached source before the refresh, so the query runs
			// against that entity.
			setBilllistFormId();
			billList.refresh();
		} else {
			UserDefinedSysImportUtils.treeNodeClick(this, evt);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		this.getView().showLoading(new LocaleString("loading...."));
		BillList billList = (BillList) this.getView().getControl(billlistap);
		String propName = e.getProperty().getName();
		DynamicObject orgUnit = (DynamicObject) this.getModel().getValue("org");
		// The org id is recomputed and cached on every property change, not only on org.
		orgUnitId= orgUnit !=null?orgUnit.getLong("id"):0;
		this.getPageCache().put(orgunitStr, String.valueOf(orgUnitId));
		if ("org".equals(propName)) {
			initLeftTree();
			setBilllistFormId();
		}
		if ("source".equals(propName)) {
			String sourceIndex = (String)this.getModel().getValue("source");
			sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
			this.getPageCache().put("source",SerializationUtils.serializeToBase64(sourceEntity));
			// The old group id belongs to the previous source's group entity, so it is cleared
			// from both field and cache before the tree is rebuilt under root "0".
			leftClickNodeId = new StringBuilder();
			this.getPageCache().remove("leftClickNodeId");
			initLeftTree();
			setBilllistFormId();
			// The org field is shown only for sources that DefinedImpSourceEnum marks as
			// org-filtered.
			this.getView().setVisible(DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum()), "org");
		}
		// Refresh runs for every changed property, between showLoading and hideLoading.
		billList.refresh();
		this.getView().hideLoading(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		if (isEB()) {
			this.getView().setVisible(false, "righttree_search_flex");
		}
		super.afterCreateNewData(e);
	}

	@Override
	protected void cacheParams() {
		super.cacheParams();
		// Stores the viewId form parameter as text in the page cache.
		this.getPageCache().put("viewId", getView().getFormShowParameter().getCustomParam("viewId").toString());
	}

	@Override
	protected void initLeftTree() {
		TreeView leftTree = (TreeView) this.getView().getControl("treeleft");
		leftTree.deleteAllNodes();
		TreeNode leftRoot = getLeftRoot();
		if (leftRoot == null) {
			return;
		}
		// Only the first level of groups is loaded under the root; nodes given an empty children
		// list can be expanded later.
		expandLeftNextLevel(leftRoot);
		leftTree.addNode(leftRoot);
		leftTree.expand(leftRoot.getId());

		cacheLeftRoot(leftRoot);

		// The dimension number and the current source enum are kept together in the page cache as
		// a serialized SystemImportPojo.
		SystemImportPojo systemImportPojo = new SystemImportPojo();
		systemImportPojo.setDimensionNumberString(getDimNumber());
		String sourceIndex = (String)this.getModel().getValue("source");
		DefinedImpSourceEnum definedSourceEnum = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
		systemImportPojo.setDefinedImpSourceEnum(definedSourceEnum);
		CacheUtils.putBySerialize(getPageCache(), systemImportPojo);
	}

	@Override
	protected TreeNode getLeftRoot() {
		TreeNode leftRoot = new TreeNode();
		// Root id "0" matches setFilter's no-group case and is queried as parent.id = 0 by
		// expandLeftNextLevel.
		leftRoot.setId("0");
		leftRoot.setText(ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin", new Object[0]));
		Map<String, String> data = new HashMap<>();
		data.put("isNew", "1");
		data.put("name", ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin", new Object[0]));
		data.put("number", "all");
		data.put("id", "0");
		leftRoot.setData(data);
		return leftRoot;
	}

	@Override
	protected TreeNode getRightRoot() {
		// For EB the base root is used; otherwise the root is built by MemberLimitUtils with the
		// member limit.
		if (isEB()) {
			return super.getRightRoot();
		} else {
			return MemberLimitUtils.buildLimitRootTreeNode(this.getIModelCacheHelper(), getDimNumber(), getViewId(), getLimitCountInteger());
		}
	}

	@Override
	protected Long getTargetViewId() {
		return getViewId();
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		super.queryTreeNodeChildren(evt);
	}

	@Override
	protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
		// A null node yields null; target true loads children of the current source's base data,
		// target false loads the limited member children by node id.
		if (expendNode == null) {
			return null;
		}
		if (target) {
			String sourceIndex = (String)this.getModel().getValue("source");
			sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
			return SysImportUtils.USERDEFINED.queryBaseData(sourceEntity, expendNode,
					hasAll, hasSelfByAll, 0).getChildren();
		} else {
			return MemberLimitUtils.getExpandTreeNodeList(this.getIModelCacheHelper(), getDimNumber(), getViewId(), getLimitCountInteger(), expendNode.getId());
		}
	}

	private void expandLeftNextLevel(TreeNode parentNode) {
		// Re-reads the source field so the tree matches the selected source; a source with no
		// group entity gets no child nodes, leaving only the All root.
		String sourceIndex = (String)this.getModel().getValue("source");
		sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
		if (sourceEntity != null && StringUtils.isNotEmpty(sourceEntity.getGroupEntityNum())) {
			QFBuilder builder = new QFBuilder();
			// The parent id is parsed as a long, so a non-numeric node id throws here.
			builder.add("parent.id", "=", Long.parseLong(parentNode.getId()));
			String selectFields = "id,name,number,parent";
			// 辅助属性没有isleaf
			boolean hasAssistant = DefinedImpSourceEnum.assistant.getEntityNum().equals(sourceEntity.getEntityNum());
			if(!hasAssistant){
				selectFields += ",isleaf";
			}
			DynamicObjectCollection dys = QueryServiceHelper.query(sourceEntity.getGroupEntityNum(),
					selectFields, builder.toArrays());
			for (DynamicObject dy : dys) {
				TreeNode orgLeft = new TreeNode();
				orgLeft.setId(dy.getString("id"));
				orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
				// A group with no parent value is attached to "0"; otherwise the node takes the id
				// of the node being expanded.
				orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
				Map<String, String> data = new HashMap<>();
				data.put("isNew", "1");
				data.put("name", dy.getString("name"));
				data.put("number", dy.getString("number"));
				data.put("id", dy.getString("id"));
				orgLeft.setData(data);
				//非辅助属性的非叶子节点添加子节点占位
				if (!hasAssistant && (!dy.getBoolean("isleaf") || "0".equals(dy.getString("isleaf")))) {
					orgLeft.setChildren(new ArrayList<>());
				}
				parentNode.addChild(orgLeft);
			}
		}
	}
	
	private void setBilllistFormId() {
		// Restores sourceEntity from the serialized "source" key; with no key the current field
		// value stays.
		String cache = this.getPageCache().get("source");
		if (!StringUtils.isEmpty(cache)) {
			sourceEntity = (DefinedImpSourceEnum)SerializationUtils.deSerializeFromBase64(cache);
		}
		// initialize always seeds preSource first, so in the flows shown the list is rebound and
		// preSource is updated to the current entity number.
		if (this.getPageCache().get(preSource) != null) {
			BillList billList = (BillList) this.getView().getControl(billlistap);
			billList.setBillFormId(sourceEntity.getEntitytNum());
			billList.getContext().getEntryEntityDtos().clear();
			billList.setEntityId(sourceEntity.getEntitytNum());
			billList.setEntryEntity(sourceEntity.getEntitytNum());
			this.getPageCache().put(preSource, sourceEntity.getEntitytNum());
		}
	}

	@Override
	protected TreeMoveUtils.MoveParam getMoveParam() {
		TreeMoveUtils.MoveParam moveParam = super.getMoveParam();
		//添加明细数据时，不需要考虑复制逻辑：移动所有下级、复制下级、复制自己
		moveParam.includeAllChildren = false;
		moveParam.includeChildren = false;
		// Source nodes come from list rows rather than a tree, so the source-tree keys, source
		// root and move color are cleared.
		moveParam.sourceNodes = getSelectedRows(false);
		moveParam.SOURCE_TREE_KEY = null;
		moveParam.SOURCE_TREE_CACHE_KEY = null;
		moveParam.SOURCE_SELECTED_CACHE_KEY = null;
		moveParam.sourceRoot = null;
		moveParam.showMoveColor = false;
		moveParam.TARGET_ENTITY_NUMBER = "eb_viewmember";
		// Target rows are eb_viewmember entries of the current model, target view and dimension.
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", getModelId());
		builder.and("view", "=", getTargetViewId());
		builder.and("dimension", "=", getDimId());
		moveParam.TARGET_FILTERS = builder.toArray();
		moveParam.TARGET_VIEW_ID = getTargetViewId();
		return moveParam;
	}

	/** 全部移到右侧：列表的全部行（左树只是列表的分组） */
	@Override
	protected void setMoveAllParams(TreeMoveUtils.MoveParam moveParam) {
		moveParam.sourceNodes = getSelectedRows(true);
	}

	protected List<TreeNode> getSelectedRows(boolean selectedAll) {
        // Throws a business exception when no right-tree node has focus, because new nodes need a
        // parent.
        String targetNodeId = this.getRightTree().getTreeState().getFocusNodeId();
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(targetNodeId)) {
            throw new KDBizException(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode targetNode = getCacheRightRoot().getTreeNode(targetNodeId);

		//目标树节点dseq
		int dseq = targetNode.getChildren()!=null ? targetNode.getChildren().size():1;
		//加入到最后一个子节点后：找出目标树的最大dseq值
		if (CollectionUtils.isNotEmpty(targetNode.getChildren())) {
			// Example: with 3 children whose last has dseq 5, dseq starts at 3 and becomes 5, and
			// the rows get dseq 6, 7 and so on, since transTreeNode adds 1 to each value before it
			// is incremented; null children give a first dseq of 2, an empty list gives 1.
			TreeNode lastNode = targetNode.getChildren().get(targetNode.getChildren().size()-1);
			if(lastNode != null){
				int _lastDseq = (int) TreeNodeUtils.getNodeProperties("dseq",lastNode);
				if(_lastDseq  > dseq ){
					dseq = _lastDseq ;
				}
			}
		}

		List<TreeNode> selectedNodes = new ArrayList<>();
		BillList billList = (BillList)getControl("billlistap");
		if (billList != null) {
			ListSelectedRowCollection rows ;
			if(selectedAll){
				// All rows of the current list are taken for a move-all; otherwise only the
				// checked rows.
				rows = (ListSelectedRowCollection)billList.getCurrentListAllRowCollection();
			}else{
				rows = (ListSelectedRowCollection)billList.getSelectedRows();
			}
			if (rows != null) {
				for (ListSelectedRow row : rows) {
					selectedNodes.add(transTreeNode(row,targetNode,dseq ++));
				}
			}
		}
		return selectedNodes;
	}

	private TreeNode transTreeNode(ListSelectedRow row,TreeNode targetNode ,int dseq) {
		TreeNode node = new TreeNode();
		// The node id is the list row's primary key, so the new member keeps the base-data record
		// id.
		String nodeId = row.getPrimaryKeyValue().toString();
		node.setId(nodeId);
		node.setText(row.getNumber() + " " + row.getName());
		node.setParentid(targetNode.getId());	//调整，根节点下的新增

		//层级、longnumber信息组织
		int level = (int) TreeNodeUtils.getNodeProperties("level", targetNode);
		String longNumber = (String)TreeNodeUtils.getNodeProperties("longnumber", targetNode);
		Map<String, Object> data = new HashMap<>(16);
		data.put("id", node.getId());
		data.put("name", row.getName());
		data.put("number", row.getNumber());
		data.put("parentid", node.getParentid());
		// Every added node is a leaf and is marked isNew "1".
		data.put("isleaf", true);
		data.put("longnumber", longNumber + '!' + row.getNumber());
		data.put("dseq", dseq + 1);
		data.put("level", level +1);
		data.put("isNew", "1");
		node.setData(data);
		return node;
	}

	@Override
	protected void selectGoRight() {
		// For EB the base class handles the move; otherwise UserDefinedSysImportUtils does it,
		// with false passed for the selected-rows case.
		if (isEB()) {
			super.selectGoRight();
		} else {
			UserDefinedSysImportUtils.goRight(this, false);
		}
	}

	@Override
	protected void allGoRight() {
		if (isEB()) {
			super.allGoRight();
		} else {
			UserDefinedSysImportUtils.allGoRight(this);
		}
	}

	@Override
	protected void selectBack() {
		if (isEB()) {
			super.selectBack();
		} else {
			UserDefinedSysImportUtils.selectBack(this);
		}
	}

	@Override
	protected void allBack() {
		if (isEB()) {
			super.allBack();
		} else {
			UserDefinedSysImportUtils.allBack(this);
		}
	}

	@Override
	protected String getTreeModelType() {
		// Tree model type used by the base plugin for this page's member tree.
		return "epm_userdefinedmembertree";
	}

	@Override
	protected void setMemberOtherInfo(DynamicObject treeMem) {
		// Every member built here gets aggoprt "1" and datatype "1".
		treeMem.set("aggoprt", "1");
		treeMem.set("datatype", "1");
	}

	@Override
	protected void setMemberSpecialInfo(DimensionViewMember dimensionViewMember) {
		// View members get aggoprt "1", the same value as setMemberOtherInfo.
		dimensionViewMember.setAggoprt("1");
	}

	@Override
	public void search(SearchEnterEvent evt) {
		super.search(evt);
		// After the base search, the right-tree search box on non-EB pages also searches
		// eb_viewmember with the entered text.
		if(!isEB() && "treesearch".equals(((Search) evt.getSource()).getKey())){
			UserDefinedSysImportUtils.search(this, "eb_viewmember", evt.getText(), true);
		}
	}

	@Override
	public void click(EventObject evt) {
		if (!isEB()) {
			String keyString = ((Control) evt.getSource()).getKey();
			// treeup passes false and treedown passes true as the last search argument, and both
			// use the search box's current key.
			if ("treeup".equals(keyString)){
				UserDefinedSysImportUtils.search(this, "eb_viewmember", ((Search)getControl("treesearch")).getSearchKey(), false);
				return;
			}else if ("treedown".equals(keyString)) {
				UserDefinedSysImportUtils.search(this, "eb_viewmember", ((Search) getControl("treesearch")).getSearchKey(), true);
				return;
			}else if ("baritemconfirm".equals(keyString)){

				// 比较当前体系模型版本，是否变化。
				Model model = this.getIModelCacheHelper().getModelobj();
				// Version cached in initialize when the page opened; a different current version
				// throws, so the confirm is refused until the page is reloaded.
				String modelVersionString = Convert.toStr(this.getPageCache().get("model_version"));

				if (!Convert.toStr(model.getVersion()).equals(modelVersionString)) {
					log.info("model_version=" + modelVersionString + ",modelVersion=" + model.getVersion());
					throw new KDBizException(ResManager.loadKDString("体系模型已发生变化，请刷新页面。", "UserDefinedSysImport_4", "epm-eb-formplugin", new Object[0]));
				}
			}
		}
		super.click(evt);
	}

	/**
	 * Public access to the form's data model.
	 */
	public IDataModel getDataModel() {
		return super.getModel();
	}
	/**
	 * Ids of the right-tree nodes that are open, loaded lazily from the "openIds" cache key.
	 */
	private Set<String> openIds = null;

	public Set<String> getOpenIds() {
		// A blank or missing cache value gives an empty set; the set is kept on the field for
		// later calls.
		if (openIds == null) {
			String idsStr = this.getPageCache().get("openIds");
			if (org.apache.commons.lang3.StringUtils.isNotBlank(idsStr)) {
				openIds = (Set<String>) SerializationUtils.deSerializeFromBase64(idsStr);
			}

			if (openIds == null) {
				openIds = new HashSet<String>(1);
			}
		}
		return openIds;
	}

	public void resetOpenIds() {
		// Clears both the field and the cache key, so the next getOpenIds starts from an empty
		// set.
		openIds = null;
		this.getPageCache().remove("openIds");
	}

	@Override
	public void changeFoldingStatus(List<String> changeOpenIdStringList, List<String> changeCloseIdStringList) {
		// Hands the opened and closed id lists, the page cache and the current open set to the
		// base helper that updates them.
		this.changeFoldingStatusCache(this.getPageCache(), changeOpenIdStringList, changeCloseIdStringList, getOpenIds());
	}
}

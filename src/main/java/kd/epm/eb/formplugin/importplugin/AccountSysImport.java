/*
 * Lets the user pick accounting subjects or expense items from a source tree on the left and move
 * them into the Account dimension member tree on the right. The "combofield" value, read through
 * getType, decides which source is used. For subjects, an accounting-system field is shown, given
 * a default and cached in the page cache, so getLeftRoot can pass that id to the subject query.
 * The dataset id goes from the form's custom params, or the model's default dataset, into the page
 * cache in cacheParams, then into move parameters and new member rows. Moving is driven by
 * getMoveParam, querySourceChildren and getAllGoRightBySelectNodes, which pick their branch by
 * whether the type has a type base-data key.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.compress.CompressParams;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.common.utils.tree.TreeSearchUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.TreeNodeData;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 同步基础资料 - 会计科目、费用项目的导入
 *
 */
public class AccountSysImport extends DimSysImportBasePlugin {

	/**
	 * Money metric member of the model, queried by setMemberOtherInfo on first use and reused
	 * after that; if the query finds nothing it stays null and is queried again on the next call.
	 */
	private DynamicObject metric = null;
	/**
	 * Page-cache key for the dataset id; getDatasetId reads the same literal "dataset" when the
	 * model is not a new EB model.
	 */
	public static final String DATASET = "dataset";
	private static final String DATASET_NUMBER = "dataset_number";
	
	/** 核算体系字段 */
	private static final String ACCOUNT_TABLE_FIELD = "accounttable";
	/** 缓存核算体系ID */
	private static final String CACHE_ACCOUNT_TABLE_ID = "cache_account_table_id";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	protected boolean initLeftTreeQuery() {
		return false;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Sets the field's visibility for the initial type; for subjects it also stores the
		// default id in the page cache that getLeftRoot reads later.
		initAccountTableField();
	}
	
	@Override
	protected void cacheParams() {
		super.cacheParams();

		Long modelId = getModelId();
		
		String datasetId = (String) PluginUtils.getCustomParams(getView(),"datasetId");
		String datasetNumber = (String) PluginUtils.getCustomParams(getView(),DATASET_NUMBER);
		// For a new EB model, the model's default dataset replaces both values that came from the
		// form's custom params.
		if (NewEbAppUtil.isNewEbModel(modelId)) {
			DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
			// Stored as a string; getDatasetId converts it back with IDUtils.toLong.
			datasetId = datasetObj.getString("id");
			datasetNumber = datasetObj.getString("number");
		}
		getPageCache().put(DATASET, datasetId);
		getPageCache().put(DATASET_NUMBER, datasetNumber);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String prop = e.getProperty().getName();
		// The visibility handler runs before initLeftTree because it sets or removes the cached
		// accounting-system id that getLeftRoot reads when the tree is rebuilt.
		if ("combofield".equals(prop)) {
			// 科目类型变化时处理核算体系字段的显示
			handleAccountTableFieldChange();
			
			// 需要刷新左树数据
			initLeftTree();
		} else if (ACCOUNT_TABLE_FIELD.equals(prop)) {
			// 处理核算体系字段的值变化
			handleAccountTableValueChange();
		}
	}
	
	/**
	 * 处理科目类型变化时核算体系字段的显示和值
	 */
	private void handleAccountTableFieldChange() {
		AccountSystemInportTypeEnum typeEnum = getType();
		
		// When switching to subjects, an existing field value is kept; only an empty field gets
		// the default.
		if (typeEnum == AccountSystemInportTypeEnum.ACCOUNT_SUBJECTS) {
			// 科目类型：显示核算体系字段
			getView().setVisible(true, ACCOUNT_TABLE_FIELD);
			// 设置默认值（如果当前没有值）
			if (getModel().getValue(ACCOUNT_TABLE_FIELD) == null) {
				setDefaultAccountTable();
			}
		} else {
			// 费用项目：隐藏核算体系字段
			getView().setVisible(false, ACCOUNT_TABLE_FIELD);
			// 清空核算体系字段
			getModel().setValue(ACCOUNT_TABLE_FIELD, null);
			// 清除缓存
			getPageCache().remove(CACHE_ACCOUNT_TABLE_ID);
		}
	}
	
	/**
	 * 初始化核算体系字段（在页面创建时调用）
	 */
	private void initAccountTableField() {
		AccountSystemInportTypeEnum typeEnum = getType();
		
		if (typeEnum == AccountSystemInportTypeEnum.ACCOUNT_SUBJECTS) {
			// 科目类型：显示核算体系字段
			getView().setVisible(true, ACCOUNT_TABLE_FIELD);
			// 设置默认值
			setDefaultAccountTable();
		} else {
			// 费用项目：隐藏核算体系字段
			getView().setVisible(false, ACCOUNT_TABLE_FIELD);
		}
	}
	
	/**
	 * 设置核算体系字段的默认值（取第一条已启用、已审核的核算体系）
	 */
	private void setDefaultAccountTable() {
		// 查询已启用、已审核的核算体系，取第一条
		QFBuilder builder = new QFBuilder();
		// Only enabled rows with status "C" qualify; queryOne returns a single row, and when none
		// matches, the field and cache are left unchanged.
		builder.add("enable", "=", "1");
		builder.add("status", "=", "C");
		
		DynamicObject firstAccountTable = QueryServiceHelper.queryOne("bd_accounttable", 
			"id, name", 
			builder.toArray());
		
		if (firstAccountTable != null) {
			// The id is also cached directly, so getAccountTableId finds it without reading the
			// field.
			getModel().setValue(ACCOUNT_TABLE_FIELD, firstAccountTable.getLong("id"));
			// 缓存值
			getPageCache().put(CACHE_ACCOUNT_TABLE_ID, firstAccountTable.getString("id"));
		}
	}
	
	/**
	 * 处理核算体系字段的值变化
	 */
	private void handleAccountTableValueChange() {
		Object accountTableValue = getModel().getValue(ACCOUNT_TABLE_FIELD);
		// Only a reference object is handled; a null value leaves the cached id and the tree as
		// they are.
		if (accountTableValue instanceof DynamicObject) {
			String accountTableId = ((DynamicObject) accountTableValue).getString("id");
			// 缓存核算体系ID
			getPageCache().put(CACHE_ACCOUNT_TABLE_ID, accountTableId);
			
			// 刷新左树数据
			initLeftTree();
		}
	}
	
	/**
	 * 获取核算体系ID
	 */
	private Long getAccountTableId() {
		// 优先从缓存获取
		String cacheId = getPageCache().get(CACHE_ACCOUNT_TABLE_ID);
		// The cached string wins over the field; with neither set, null is returned and passed on
		// to the subject query.
		if (cacheId != null) {
			return IDUtils.toLong(cacheId);
		}
		
		// 从字段获取
		Object value = getModel().getValue(ACCOUNT_TABLE_FIELD);
		if (value != null) {
			return IDUtils.toLong(value.toString());
		}
		
		return null;
	}

	@Override
	protected void collapseAll() {
		super.collapseAll();
	}

	@Override
	protected TreeNode getLeftRoot() {
		
		AccountSystemInportTypeEnum typeEnum = getType();

		TreeNodeData treeNodeData;

		// Expense items are queried without any accounting-system filter; subjects use the id from
		// getAccountTableId; any other type throws.
		if (typeEnum == AccountSystemInportTypeEnum.COST_ITEMS) {
		    treeNodeData = SysImportUtils.EXPENSE_ITEM.queryExpenseItem(typeEnum);
		} else if (typeEnum == AccountSystemInportTypeEnum.ACCOUNT_SUBJECTS) {
		    // 获取核算体系ID
		    Long accountTableId = getAccountTableId();
		    treeNodeData = SysImportUtils.ACCOUNT.queryAccount(typeEnum, accountTableId);
		} else {
			throw new KDBizException("biz is not impl.");
		}
		// A null result or a null map becomes an empty map, so the synthetic root can still be
		// added and a tree with only "全部" is built.
		Map<String, TreeNode> allNode = (treeNodeData == null || treeNodeData.getAllNodeMap() == null)
				? Maps.newHashMap()
				: treeNodeData.getAllNodeMap();

        TreeNode root = getRoot();
        // Putting the root under its id "0" in the same map lets buildTree treat it like a queried
        // node.
        allNode.put(root.getId(), root);

        // Ids and numbers of nodes already moved, read from the view cache, are passed to
        // buildTree alongside the nodes.
        Set<String> cacheMoveIds = SysImportUtils.getCacheMoveNodeData("CACHE_MOVE_NODE_IDS", getView());

        Set<String> cacheMoveNumbers = SysImportUtils.getCacheMoveNodeData("CACHE_MOVE_NODE_NUMBER", getView());

        // 构造树
        buildTree(allNode, cacheMoveIds, cacheMoveNumbers, true);

        // 选中和右侧左侧的标记
        initTreeColor(getLeftTree(), root, getCacheRightRoot(), false);

		// 缓存导入参数，供后续使用
		SystemImportPojo systemImportPojo = new SystemImportPojo();
	    systemImportPojo.setDimensionNumberString(SysDimensionEnum.Account.getNumber());
	    systemImportPojo.setAccountSystemInportTypeEnum(typeEnum);
		// Records the Account dimension and the current type in the page cache, serialized for
		// later reads.
		CacheUtils.putBySerialize(getPageCache(), systemImportPojo);

		return root;
	}

	protected TreeNode getRoot(){
	    // Synthetic root with id "0" and an empty parent id, repeated in its data map so code that
	    // reads node data sees the same values.
	    TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin", new Object[0]));
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", "0");
        dataMap.put("parentid", "");
        root.setData(dataMap);
        return root;
    }

	@Override
	protected TreeMoveUtils.MoveParam getMoveParam() {
		TreeMoveUtils.MoveParam moveParam = super.getMoveParam();
		
		AccountSystemInportTypeEnum typeEnum = getType();
		
		// A null type base-data key is treated as expense items and a non-null key as subjects;
		// getCompressParams, querySourceChildren and getAllGoRightBySelectNodes make the same
		// test.
		if (typeEnum.getTypeBaseDataKey() == null) {
		    moveParam.isExpenseItem = true;
		} else {
            moveParam.isAccount = true;
		}
        // Source is the type's base-data entity; the target is the Account dimension's member tree
        // model.
        moveParam.SOURCE_ENTITY_NUMBER = typeEnum.getBaseDataKey();

		moveParam.TARGET_ENTITY_NUMBER = SysDimensionEnum.Account.getMemberTreemodel();
		
		QFBuilder builder = new QFBuilder();
		// Limits target lookups to members of the current model and dimension.
		builder.add("model", "=", getModelId());
		builder.and("dimension", "=", getDimId());
		moveParam.TARGET_FILTERS = builder.toArray();

		Boolean allchildren = (Boolean) getModel().getValue("allchildren");
		moveParam.includeChildren = allchildren;

		moveParam.isCanMoveRoot = false; // 左树不可以直接使用根节点成员移动

		moveParam.datasetId = getDatasetId();
		
		// 移动子节点的参数，查询时所需
		moveParam.compressParams = getCompressParams();
		
		return moveParam;
	}

	@Override
	protected void setMoveAllParams(TreeMoveUtils.MoveParam moveParam) {
		super.setMoveAllParams(moveParam);

		TreeNode root = getCacheLeftRoot();

		// Source nodes come from the cached left root, not from a new query, so they match what
		// the left tree shows.
		moveParam.sourceNodes = getAllGoRightBySelectNodes(root);
	}

	protected AccountSystemInportTypeEnum getType() {

		String typeIndex = (String)getModel().getValue("combofield");
		// Maps the combo's string value to the enum; getLeftRoot and getMoveParam dereference the
		// result.
		AccountSystemInportTypeEnum typeEnum = AccountSystemInportTypeEnum.getEnumByIndex(typeIndex);

		return typeEnum;
	}

	@Override
	protected CompressParams getCompressParams() {
		AccountSystemInportTypeEnum typeEnum = getType();
		
		if (typeEnum.getTypeBaseDataKey() == null) {
		    return SysImportUtils.EXPENSE_ITEM.getCompressParams(getDimNumber());
		}
		return SysImportUtils.ACCOUNT.getCompressParams(getDimNumber());
	}

	@Override
	protected List<TreeNode> querySourceChildren(TreeMoveUtils.MoveParam moveParam) {

        AccountSystemInportTypeEnum typeEnum = getType();

        TreeNodeData treeNodeData;

        if (typeEnum.getTypeBaseDataKey() == null) {
            treeNodeData = SysImportUtils.EXPENSE_ITEM.getExpenseItemByAllChild(moveParam.currentNode, true);
        } else {
            treeNodeData = SysImportUtils.ACCOUNT.getAccountByAllChild(moveParam.currentNode, true);
        }
        // A null query result becomes an empty list, so callers can iterate without a null check.
        return treeNodeData != null ? treeNodeData.getChildren() : Collections.emptyList();
    }

	@Override
	protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll,
                                              boolean hasSelfByAll) {
		List<TreeNode> children;
		// The target branch takes children from the expanded node already in memory; the source
		// branch queries members of the model, dimension and dataset.
		if (target) {
			List<TreeNode> allNodes = TreeNodeUtils.getChildren(expendNode, hasSelfByAll);
			children = TreeNodeUtils.cloneNode(allNodes); // 必须克隆
		} else {
			children = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(),
					getMemberKey(),false,expendNode,hasAll,hasSelfByAll, 0).getChildren();
		}

		return children;
	}

	@Override
	protected TreeSearchUtils.TreeSearchData getSearchData(String searchText, boolean leftTree) {

        TreeSearchUtils.TreeSearchData searchData = super.getSearchData(searchText, leftTree);

        // 左树
        if (leftTree) {
            // The left tree is searched as a whole tree with no consumer; the right tree uses the
            // base search data with tree search turned off.
            searchData.consumer = null;
            searchData.searchTree = true;
        } else { // 右树
            searchData.searchTree = false;
        }

        return searchData;
    }

    @Override
    protected void setOtherFilter(TreeSearchUtils.TreeSearchData treeSearchData, String viewType) {
        // 无需额外过滤
    }

	/**
	 * Dataset id resolved once by getDatasetId and reused for the life of the plugin instance.
	 */
	private Long datasetId = null;
	@Override
	protected Long getDatasetId() {
		if(datasetId == null) {
			// The model's default dataset takes priority; otherwise the id that cacheParams stored
			// under "dataset" is used.
			if (NewEbAppUtil.isNewEbModel(this.getModelId())) {
				DynamicObject defaultDataset = NewEbAppUtil.getDefaultObj("eb_dataset", this.getModelId());
				datasetId = defaultDataset.getLong("id");
			} else {
				datasetId = IDUtils.toLong(getPageCache().get("dataset"));
			}
		}
		
		return datasetId;
	}

	@Override
	protected void setMemberOtherInfo(DynamicObject treeMem) {
		// Fixed values are written to these five properties whatever the source node's own
		// attributes are.
		treeMem.set("datatype", "0");
		treeMem.set("accounttype", "50");
		treeMem.set("drcrdirect", "0");
		treeMem.set("aggoprt", "1");
		treeMem.set("storagetype", "2");

		// 数据集
		Long datasetId = getDatasetId();
		// The dataset is set only when an id was resolved; otherwise the row keeps whatever value
		// it already had.
		if (datasetId != null) {
			treeMem.set("dataset", datasetId);
		}

		// 科目计量
		if (metric == null) {
			metric = getMetricMember();
		}
		if (metric == null) {
			return;
		}
		// Adds one metric entry row per call, pointing at the Money metric and copying its isagg
		// flag into istopoly.
		DynamicObjectCollection entry = (DynamicObjectCollection) treeMem.get("entryentity");
		DynamicObject newMetric = entry.addNew();
		newMetric.set("metric", metric.getLong("id"));
		newMetric.set("istopoly", metric.getBoolean("isagg"));
		newMetric.set("databytime", "0");
		newMetric.set("skip", "0");
		newMetric.set("change", "1");
	}
	private DynamicObject getMetricMember() {
		// Matches the metric by number "Money" within the current model only.
		QFilter q1 = new QFilter("number", "=", "Money");
		QFilter q2 = new QFilter("model", "=", getModelId());
		return QueryServiceHelper.queryOne("epm_metricmembertree", "id,datatype,masterid,name,number,isagg",
				new QFilter[] { q1, q2 });
	}

	@Override
	protected String getTreeModelType() {
		return "epm_accountmembertree";
	}

	@Override
	protected String getBackSlipMsg() {
		return ResManager.loadKDString("已经跳过已保存的科目。如需清除已保存的科目，请在成员列表中删除。",
				"AccountSysImport_2", "epm-eb-formplugin",new Object[0]);
	}

	@Override
	protected String getNoticeMessage(boolean verifyName) {
		// The isBgmd list has two extra reasons: same number in another dataset, and category
		// subjects not being selectable.
		if (isBgmd()) {
			return getBgmdTip(verifyName);
		} else {
			return getEbTip(verifyName);
		}

	}
	private String getEbTip(boolean verifyName) {
		StringBuilder str = new StringBuilder();
		str.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "AccountSysImport_11", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("2、左侧编码存在非法字符，如惊叹号等；", "AccountSysImport_12", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "AccountSysImport_13", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；", "AccountSysImport_14", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("5、左侧编码以._inv结尾；", "AccountSysImport_16", "epm-eb-formplugin", new Object[0]))
				.append("\n");
		// With name checking, the list goes on to one more item about an existing name on the
		// right; the numbering runs to 7 here and to 9 in getBgmdTip. Without it, the
		// reserved-word item ends the list.
		if (verifyName) {
			str.append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'；", "DimSysImportBasePlugin_39", "epm-eb-formplugin", new Object[0]))
					.append("\n")
					.append(ResManager.loadKDString("7、右侧名称已存在。", "DimSysImportBasePlugin_40", "epm-eb-formplugin", new Object[0]));
		}else {
			str.append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'。", "AccountSysImport_15", "epm-eb-formplugin", new Object[0]));
		}
		return str.toString();
	}
	private String getBgmdTip(boolean verifyName) {
		StringBuilder str = new StringBuilder();
		str.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "AccountSysImport_4", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("2、其他数据集已存在相同编码的科目；", "AccountSysImport_5", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("3、左侧编码存在非法字符，如惊叹号等；", "AccountSysImport_6", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("4、左侧编码以半角小数点、下划线、减号开头；", "AccountSysImport_7", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("5、左侧编码中两个小数点之间不存在其他字符；", "AccountSysImport_8", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("6、左侧编码以._inv结尾；", "AccountSysImport_17", "epm-eb-formplugin", new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("7、左侧编码为保留字：'all', 'none', 'null', 'other'；", "AccountSysImport_10", "epm-eb-formplugin", new Object[0]))
				.append("\n");
		if (verifyName) {
			str.append(ResManager.loadKDString("8、会计科目的分类不会被选择到右侧；", "DimSysImportBasePlugin_41", "epm-eb-formplugin", new Object[0]))
					.append("\n")
					.append(ResManager.loadKDString("9、右侧名称已存在。", "DimSysImportBasePlugin_42", "epm-eb-formplugin", new Object[0]));
		}else {
			str.append(ResManager.loadKDString("8、会计科目的分类不会被选择到右侧。", "DimSysImportBasePlugin_23", "epm-eb-formplugin", new Object[0]));
		}
		return str.toString();
	}
	@Override
	protected void allGoRight() {
		super.allGoRight();
	}
	
	@Override
	protected List<TreeNode> getAllGoRightBySelectNodes(TreeNode root) {

        AccountSystemInportTypeEnum typeEnum = getType();

        // Expense items: the root's direct children are returned as they are.
        if (typeEnum.getTypeBaseDataKey() == null) {
            // 如果是费用项目，只需要获取二级节点即可
            return root.getChildren();
        }

        List<TreeNode> selectedNodes = Lists.newLinkedList();

        // 科目排除掉分类科目
        if (root != null && root.getChildren() != null) {
            // Each top-level child is walked by the overload, so category subjects are skipped but
            // their descendants are reached.
            for (TreeNode type : root.getChildren()) {
                getAllGoRightBySelectNodes(type, selectedNodes);
            }
        }

        return selectedNodes;
    }

    protected void getAllGoRightBySelectNodes(TreeNode current, List<TreeNode> selectedNodes) {
	    // Nodes whose isType is "1" are descended into but not added; other nodes are added in
	    // tree order and their own children are not walked. Example: root → A (isType "1") →
	    // [1001, 1002] gives [1001, 1002].
	    if (current != null && current.getChildren() != null) {
	        for (TreeNode child : current.getChildren()) {
                if (StringUtils.equals((String) TreeNodeUtils.getNodeProperties("isType", child), "1")) {
                    getAllGoRightBySelectNodes(child, selectedNodes);
                } else {
                    selectedNodes.add(child);
                }
            }
        }
    }
}

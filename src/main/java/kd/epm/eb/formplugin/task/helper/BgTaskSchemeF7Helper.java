/*
 * Fills a selection dialog with a tree of budget periods on the left and a grid of task schemes on
 * the right, then returns the chosen grid rows to the parent form. The model id comes from the
 * custom parameter "model", and the ids to preselect come from "selectIds". refreshLeftTree stores
 * the model's selectable period ids in the page cache. Tree clicks then filter the grid to the
 * clicked period and its selectable descendants. getFilterPeriods reads that cache, so it yields
 * an empty set until refreshLeftTree has run.
 */
package kd.epm.eb.formplugin.task.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.business.preprogress.BgTaskSchemeHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.task.BgTaskMonitorNewNodeModel;
import kd.epm.eb.formplugin.task.BgTaskSchemeF7Plugin;

public class BgTaskSchemeF7Helper {

	public static final String BTN_OK = "btn_ok";

	public static final String PERIODTREE = "periodtree";

	public static final String ENTRYENTITY = "entryentity";

	public static final String MODEL = "model";

	/**
	 * Page cache key holding the Base64-serialized set of selectable period ids; its presence also
	 * marks the tree as already built.
	 */
	public static final String RANGE_PERIOD_CACHE = "RANGE_PERIOD_CACHE";

	public static void refreshLeftTree(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin) {

		// The body runs only while the cache key is absent, so the tree is built once per page and
		// later calls do nothing.
		if (bgTaskSchemeF7Plugin != null
				&& bgTaskSchemeF7Plugin.getPageCache().get(RANGE_PERIOD_CACHE) == null) {

			Long modelId = getModelId(bgTaskSchemeF7Plugin);
			Set<Long> periodIds = BgTaskSchemeHelper.getCanSelectPeriods(modelId);
			// The set is cached before the emptiness check, so an empty result is stored too and
			// also blocks a rebuild.
			bgTaskSchemeF7Plugin.getPageCache().put(RANGE_PERIOD_CACHE,
					SerializationUtils.serializeToBase64(periodIds));

			if (CollectionUtils.isNotEmpty(periodIds)) {
				IModelCacheHelper modelhelper = ModelCacheContext.getOrCreate(modelId);
				List<Member> sortMember = BgTaskSchemeHelper.getMembers(periodIds, modelhelper);
				TreeNode periodNode = BgTaskSchemeF7Helper.getLeftTreeNode(modelhelper, sortMember);
				BgTaskSchemeF7Helper.setLeftTree(bgTaskSchemeF7Plugin, periodNode);
				// The grid starts filtered by the root node, which gives the root id plus every
				// selectable period beneath it.
				BgTaskSchemeF7Helper.refreshRightEntry(bgTaskSchemeF7Plugin, periodNode.getId());
				bgTaskSchemeF7Plugin.getView().updateView(PERIODTREE);

			}else {
				// With no selectable periods, both the tree and the grid are cleared rather than
				// left with stale content.
				TreeView treeView = (TreeView) bgTaskSchemeF7Plugin.getControl(PERIODTREE);
				treeView.deleteAllNodes();
				bgTaskSchemeF7Plugin.getModel().deleteEntryData(ENTRYENTITY);
				bgTaskSchemeF7Plugin.getView().updateView(ENTRYENTITY);
			}
		}

	}

	public static void setLeftTree(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin, TreeNode periodNode) {

		if (bgTaskSchemeF7Plugin != null && periodNode != null) {
			// The root is expanded and focused; all nodes are deleted first so a repeated call
			// replaces the tree instead of appending to it.
			periodNode.setIsOpened(true);
			TreeView treeview = (TreeView) bgTaskSchemeF7Plugin.getControl(PERIODTREE);
			treeview.deleteAllNodes();
			treeview.addNode(periodNode);
			treeview.focusNode(periodNode);
			bgTaskSchemeF7Plugin.getView().updateView(PERIODTREE);

		}

	}

	/**
	 * Each member attaches only to an ancestor already in the map, so sortMember must list parents
	 * before children. A member whose listed ancestors come later attaches to a higher one that is
	 * present, or to no node at all.
	 */
	public static TreeNode getLeftTreeNode(IModelCacheHelper modelhelper, List<Member> sortMember) {

		TreeNode root = new TreeNode();
		Member rootMember = modelhelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L,
				SysDimensionEnum.BudgetPeriod.getNumber());
		root.setId(String.valueOf(rootMember.getId()));
		root.setText(rootMember.getName());
		root.setLongNumber(rootMember.getNumber());

		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		// The root is keyed by the dimension number, so a long-number segment equal to it resolves
		// to the root.
		treeNodeMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), root);

		// 按长编码自下而上查找最近的已存在节点作为父节点
		for (Member member : sortMember) {
			// For a long number "A!B!C" the loop below starts at "B", skipping the member's own
			// segment, and falls back to "A" if no node is keyed by "B".
			String[] lns = member.getLongNumber().split("!");
			TreeNode value = new TreeNode(String.valueOf(member.getParentId()), String.valueOf(member.getId()),
					member.getName());
			// Keying by number lets later descendants find this node; a duplicate number
			// overwrites the earlier entry.
			treeNodeMap.put(member.getNumber(), value);
			value.setLongNumber(member.getNumber());
			// The search runs from the nearest ancestor upward and stops at the first hit, so
			// intermediate periods that are not selectable are skipped over.
			for (int i = lns.length - 2; i >= 0; i--) {
				TreeNode parent = treeNodeMap.get(lns[i]);
				if (parent != null) {
					parent.addChild(value);
					value.setParentid(parent.getId());
					break;
				}
			}
		}
		return root;
	}

	public static void refreshRightEntry(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin,
			String selectId) {

	    // A blank node id leaves the grid unchanged.
	    if (bgTaskSchemeF7Plugin == null || StringUtils.isEmpty(selectId)) {
            return;
        }

		Set<Long> filterPeriodIds = getFilterPeriods(bgTaskSchemeF7Plugin, selectId);

		List<Map<String, Object>> taskschemeList = BgTaskSchemeHelper.getTaskSchemeList(getModelId(bgTaskSchemeF7Plugin), filterPeriodIds);

		int[] selectRows = fillRightEntry(bgTaskSchemeF7Plugin, taskschemeList);

		bgTaskSchemeF7Plugin.getModel().endInit();

		bgTaskSchemeF7Plugin.getView().updateView(ENTRYENTITY);

		// selectRows is null when none of the preselected ids matched a row; otherwise the first
		// matched row becomes the focused row.
		if(selectRows != null){
			EntryGrid entryentity = bgTaskSchemeF7Plugin.getControl(ENTRYENTITY);
			entryentity.selectRows(selectRows,selectRows[0]);

		}

	}

	/**
	 * 填充右侧表格数据
	 *
	 * @param bgTaskSchemeF7Plugin       F7插件
	 * @param taskschemeList 方案信息集合
	 * @return 当前选中的行索引
	 */
	public static int[] fillRightEntry(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin,
			List<Map<String, Object>> taskschemeList) {
		if (bgTaskSchemeF7Plugin == null) {
			return null;
		}
		// selectIds is a comma-separated list of ids, for example "5,9".
		String selectIds = getCustom(bgTaskSchemeF7Plugin, "selectIds");
		List<Long> selectIdList = StringUtils.isEmpty(selectIds) ? Collections.emptyList() : Arrays.stream(selectIds.split(",")).map(k -> IDUtils.toLong(k)).collect(Collectors.toList());
		int[] selectRows = null;
		if (CollectionUtils.isNotEmpty(selectIdList)) {
			// Sized for the largest possible number of matches and trimmed before returning.
			selectRows = new int[selectIdList.size()];
		}
		int index = 0;
		// beginInit holds back change handling during the bulk fill; both return paths below call
		// endInit to close it.
		bgTaskSchemeF7Plugin.getModel().beginInit();
		bgTaskSchemeF7Plugin.getModel().deleteEntryData(ENTRYENTITY);
		if (taskschemeList == null || taskschemeList.isEmpty()) {
			bgTaskSchemeF7Plugin.getModel().endInit();
			bgTaskSchemeF7Plugin.getView().updateView(ENTRYENTITY);
			return null;
		}

		bgTaskSchemeF7Plugin.getModel().batchCreateNewEntryRow(ENTRYENTITY, taskschemeList.size());
		DynamicObjectCollection entrys = bgTaskSchemeF7Plugin.getModel().getEntryEntity(ENTRYENTITY);

		// Only map keys that match field names of the entry are copied; other keys are ignored,
		// and fields without a key are set to null.
		Set<String> propertyNames = getEntryPropertyNames(bgTaskSchemeF7Plugin);

		for (int i = 0; i < taskschemeList.size(); i++) {
			Map<String, Object> taskScheme = taskschemeList.get(i);
			DynamicObject entry = entrys.get(i);
			for (String propertyName : propertyNames) {
				entry.set(propertyName, taskScheme.get(propertyName));
			}
			Long id = IDUtils.toLong(taskScheme.get("id"));
			// With selectIds "5,9", id 5 in row 0 and id 9 in row 2, the array becomes [0,2].
			if (selectIdList.contains(id) && selectRows != null) {
				selectRows[index++] = i;
			}
		}
		bgTaskSchemeF7Plugin.getModel().endInit();
		bgTaskSchemeF7Plugin.getView().updateView(ENTRYENTITY);
		// 只返回实际匹配到的行
		return index > 0 ? Arrays.copyOf(selectRows, index) : null;
	}

	/**
	 * 获取分录字段
	 *
	 * @param bgTaskSchemeF7Plugin F7插件
	 * @return 分录字段名集合
	 */
	public static Set<String> getEntryPropertyNames(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin) {
		Set<String> propertyNames = new HashSet<>();
		DynamicProperty entryProperty = bgTaskSchemeF7Plugin.getModel().getDataEntityType().getProperty(ENTRYENTITY);
		// If the entry property is not a collection, the set stays empty and no fields are filled.
		if (entryProperty instanceof DynamicCollectionProperty) {
			DynamicCollectionProperty entryCollectionProperty = (DynamicCollectionProperty) entryProperty;
			entryCollectionProperty.getDynamicCollectionItemPropertyType().getProperties().forEach(property -> {
				propertyNames.add(property.getName());
			});
		}
		return propertyNames;
	}

	// 根据可选期间集合，筛选出选中期间及其下级中可选的期间
	public static Set<Long> getFilterPeriods(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin,
			String selectPeriodId) {

		Set<Long> periodIds = new HashSet<>();
		String periodCache = bgTaskSchemeF7Plugin.getPageCache().get(RANGE_PERIOD_CACHE);

		if (StringUtils.isNotEmpty(periodCache)) {
			// The cached value is written by refreshLeftTree as a Set of Long, which is why this
			// cast holds.
			periodIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(periodCache);
		}

		if (periodIds != null && !periodIds.isEmpty()) {

			IModelCacheHelper modelhelper = ModelCacheContext.getOrCreate(getModelId(bgTaskSchemeF7Plugin));
			Member member = modelhelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L,
					IDUtils.toLong(selectPeriodId));

			Set<Long> result = new HashSet<Long>(16);
			if (member != null) {
				// The selected id is always included, but its descendants are included only if
				// they are in the selectable set.
				result.add(IDUtils.toLong(selectPeriodId));
				List<Member> members = member.getAllMembers();
				if (members != null && members.size() > 0) {
					for (Member m : members) {
						if (periodIds.contains(m.getId())) {
							result.add(m.getId());
						}
					}
				}
			}
			return result;
		} else {
			// An empty set is passed on to getTaskSchemeList when the cache is missing or holds no
			// periods.
			return new HashSet<>(1);
		}

	}

	public static void treeNodeClick(BgTaskSchemeF7Plugin plugin, TreeNodeEvent evt) {
		if (plugin == null || evt == null) {
			return;
		}
		// 刷新右侧列表
		refreshRightEntry(plugin, String.valueOf(evt.getNodeId()));

	}

	public static void click(BgTaskSchemeF7Plugin plugin, EventObject evt) {

		if (plugin == null || evt == null) {
			return;
		}
		// The event source must be a Control; only the OK button key is handled, and other keys
		// are ignored.
		String key = ((Control) evt.getSource()).getKey();

		if (key.equals(BTN_OK)) {

			btn_ok(plugin);
		}
	}

	public static void btn_ok(BgTaskSchemeF7Plugin plugin) {

		if (plugin == null) {
			return;
		}

		EntryGrid entryentity = plugin.getControl(ENTRYENTITY);

		if (entryentity == null) {
			return;
		}
		// 获取分录
		DynamicObjectCollection entryData = plugin.getModel().getEntryEntity(ENTRYENTITY);
		if (entryData == null || entryData.isEmpty()) {
			return;
		}

		// Selected row indexes point into entryData, which holds the same rows the grid shows.
		int[] selectRows = entryentity.getSelectRows();

		if (selectRows == null || selectRows.length < 1) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BgTaskSchemeF7Helper_1", "epm-eb-formplugin", new Object[0]));
			return;
		}
		String oldUniqueId = null;
		List<Map<String, Object>> listSelectedRowCollection = new ArrayList(selectRows.length);
		for (int row : selectRows) {
			Map<String, Object> listSelectedRow = new HashMap(3);
			listSelectedRowCollection.add(listSelectedRow);
			DynamicObject dynamicObject = entryData.get(row);
			String uniqueKey = dynamicObject.getString("unique_key");
			// All selected rows must share one unique_key. At the first mismatch a tip is shown
			// and nothing is returned, so the dialog stays open.
			if (oldUniqueId != null && !oldUniqueId.equals(uniqueKey)) {
				plugin.getView().showTipNotification(ResManager.loadKDString("请选择相同业务模型、组织视图、数据类型、版本、预算期间的任务或方案。", "BgTaskSchemeF7Helper_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			oldUniqueId = uniqueKey;
			listSelectedRow.put("id", dynamicObject.get("id"));
			listSelectedRow.put("task_name", dynamicObject.getString("task_name"));
			listSelectedRow.put("tasktype", dynamicObject.getString("tasktype"));
			listSelectedRow.put("orgview", dynamicObject.getString("orgview"));
			listSelectedRow.put("datatype", dynamicObject.getString("datatype"));
			listSelectedRow.put("version", dynamicObject.getString("version"));
			listSelectedRow.put("budgetperiod", dynamicObject.getString("budgetperiod"));
			listSelectedRow.put("unique_key", dynamicObject.getString("unique_key"));
			listSelectedRow.put("tpseq", dynamicObject.getString("tpseq"));

		}
		// The parent receives one map per selected row, in selection order, with the nine keys
		// filled above.
		plugin.getView().returnDataToParent(listSelectedRowCollection);
		plugin.getView().close();

	}

	public static <T> T getCustom(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin, String propertyName) {
		// The cast is unchecked, so a caller that expects the wrong type fails where the result is
		// assigned.
		return (T) bgTaskSchemeF7Plugin.getView().getFormShowParameter().getCustomParam(propertyName);
	}

	public static Long getModelId(BgTaskSchemeF7Plugin bgTaskSchemeF7Plugin) {
		return IDUtils.toLong(getCustom(bgTaskSchemeF7Plugin, MODEL));
	}

	public static List<BgTaskMonitorNewNodeModel> queryTaskPackageList(Long modelID) {
		// A null period filter is passed here instead of a period set, unlike refreshRightEntry.
		List<Map<String, Object>> taskSchemeList = BgTaskSchemeHelper.getTaskSchemeList(modelID, null);
		if (taskSchemeList == null || taskSchemeList.isEmpty()) {
			return Collections.emptyList();
		}
		List<BgTaskMonitorNewNodeModel> taskPackageList = new ArrayList<>(taskSchemeList.size());
		for(Map<String, Object> taskScheme : taskSchemeList){
			BgTaskMonitorNewNodeModel taskPackage = new BgTaskMonitorNewNodeModel();
			// Each scheme must carry a non-null id and task_name, since toString is called on
			// both.
			taskPackage.setId(taskScheme.get("id").toString());
			taskPackage.setName(taskScheme.get("task_name").toString());
			taskPackageList.add(taskPackage);
		}
		return taskPackageList;
	}

}

/*
 * Builds the scheme-group tree for a form page and handles the group and scheme actions started
 * from it. initTreeView loads a model's groups, nests them into Nodes and sends one rebuild event.
 * It also stores the root id as the current node and a serialized parent-to-children id map in the
 * page cache. getSelectedGroupIds later walks that cached map, and searchTreeNode and
 * moveSchemeToGroup read or write the same current-node key. The dialog and confirm methods only
 * open pages; their named callbacks send the results back to the calling plugin.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.customtree.CustomTreeBuilder;
import kd.epm.eb.formplugin.customtree.CustomTreeEvent;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeTag;
import kd.epm.eb.formplugin.customtree.model.TreeConfig;
import kd.epm.eb.formplugin.customtree.model.TreeModel;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;

/**
 * 方案分组 - 工具类
 */
public class ReportSchemeGroupViewHelper {


    /**
     * Page-cache key for the selected group id, stored as a string. initTreeView sets it to the
     * root and searchTreeNode to the matched group, and moveSchemeToGroup reads it as the target
     * group.
     */
    private static final String CURRENT_NODE_ID = "currentNodeId";
    /**
     * 分组父子映射缓存键（序列化后的 Map 字符串），避免递归查数据库
     */
    private static final String GROUP_PARENT_CHILD_CACHE = "groupParentChildCache";
    /**
     * The next two names are custom parameters read from the form's show parameter by
     * getModelIdFromMenu and getGroupNumberFromMenu.
     */
    private static final String MODEL_NUMBER_PARAM = "modelNumber";
    private static final String GROUP_NUMBER_PARAM = "groupNumber";
    /**
     * Page-cache key that stores the resolved model id, so the epm_model query runs only until one
     * id has been found on this page.
     */
    private static final String MENU_MODEL_ID_CACHE = "menuModelId";

    /**
     * 初始化左侧方案分组树
     *
     * @param modelId 体系ID
     */
    public static void initTreeView(IFormView formView, Long modelId) {
        // Defaults withOps to true, so the tree shows its add, edit, delete and move buttons.
        initTreeView(formView, modelId, true);
    }

    /**
     * With withOps false the tags carry no operations, so the tree can only be browsed. If no
     * groups or no root are found, it returns before sending a rebuild event, so the tree and the
     * page cache keep their earlier contents.
     */
    public static void initTreeView(IFormView formView, Long modelId, boolean withOps) {
        TreeConfig treeConfig = new TreeConfig();
        treeConfig.setDefaultExpandAll(true);
        NodeTag rootTag = CustomTreeBuilder.createRootNodeTag();
        NodeTag groupTag = CustomTreeBuilder.createGroupNodeTag();
        // The op keys addGroup, editGroup, delGroup, moveUp and moveDown come back to the plugin
        // as tree events. The root tag gets only add and edit, so the root cannot be deleted or
        // moved from the tree.
        if (withOps) {
            rootTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增分组", "ReportSchemeGroupTreeHelper_1", "epm-eb-formplugin"), "addGroup"));
            rootTag.addOp(CustomTreeBuilder.groupEditOp(ResManager.loadKDString("修改", "ReportSchemeGroupTreeHelper_2", "epm-eb-formplugin"), "editGroup"));
            groupTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增分组", "ReportSchemeGroupTreeHelper_1", "epm-eb-formplugin"), "addGroup"));
            groupTag.addOp(CustomTreeBuilder.editOp(ResManager.loadKDString("修改", "ReportSchemeGroupTreeHelper_2", "epm-eb-formplugin"), "editGroup"));
            groupTag.addOp(CustomTreeBuilder.delOp(ResManager.loadKDString("删除", "ReportSchemeGroupTreeHelper_3", "epm-eb-formplugin"), "delGroup"));
            groupTag.addOp(CustomTreeBuilder.createOp(ResManager.loadKDString("上移", "ReportSchemeGroupTreeHelper_4", "epm-eb-formplugin"), "moveUp", "el-icon-top"));
            groupTag.addOp(CustomTreeBuilder.createOp(ResManager.loadKDString("下移", "ReportSchemeGroupTreeHelper_5", "epm-eb-formplugin"), "moveDown", "el-icon-bottom"));
        }
        treeConfig.setTag(CustomTreeBuilder.buildDefaultTagMap(rootTag, groupTag));

        // 加载分组数据并构建树
        DynamicObjectCollection groups = ReportSchemeGroupService.queryGroups(modelId);
        if (CollectionUtils.isEmpty(groups)) {
            return;
        }

        DynamicObject rootGroup = ReportSchemeGroupService.findRoot(groups);
        if (rootGroup == null) {
            return;
        }

        // The root is created with "0" as its parent id and its own group id as node id.
        Node rootNode = CustomTreeBuilder.createRootNode(rootGroup.getString("id"), "0", rootGroup.getString("name"));

        // buildChildren looks children up by id string, starting from the root node's id, so the
        // map's keys must match those strings.
        Map<String, List<DynamicObject>> parentMap = ReportSchemeGroupService.buildParentMap(groups);
        buildChildren(rootNode, rootNode.getId(), parentMap);
        // The root is preselected both in the tree config and in the page cache, so a later
        // moveSchemeToGroup targets the root unless the user picks another node.
        treeConfig.setCurrentNodeKey(rootNode.getId());
        formView.getPageCache().put(CURRENT_NODE_ID, rootNode.getId());
        // 缓存父子映射到 PageCache，供后续定位/选中时复用
        cacheGroupParentChildMap(formView, groups);

        List<Node> nodeList = Collections.singletonList(rootNode);
        TreeModel treeModel = new TreeModel();
        treeModel.setData(nodeList);
        treeModel.setConfig(treeConfig);

        // Sends the whole tree as one rebuild, replacing whatever the control showed; moveGroup
        // relies on this to redraw after each move.
        CustomTreeEvent.getInstance().sendRebuild(formView, treeModel);
    }

    /**
     * 递归构建树节点
     **/
    public static void buildChildren(Node parentNode, String parentId, Map<String, List<DynamicObject>> parentMap) {
        // A missing or empty list leaves parentNode without children.
        List<DynamicObject> children = parentMap.get(parentId);
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        for (DynamicObject child : children) {
            String childId = child.getString("id");
            boolean hasChildren = parentMap.containsKey(childId);
            Node childNode = CustomTreeBuilder.createGroupNode(childId, parentId
                    , child.getString("name")
                    , !hasChildren);
            parentNode.addChild(childNode);
            if (hasChildren) {
                buildChildren(childNode, childId, parentMap);
            }
        }
    }

    /**
     * 打开分组新增/编辑页面
     *
     * @param formPlugin 插件
     * @param formView   视图
     * @param modelId    体系ID
     * @param eventArgs  事件参数[树节点正在使用的对象]
     * @param isEdit     是否编辑
     **/
    public static void openGroupPage(IFormPlugin formPlugin, IFormView formView, Long modelId, String eventArgs, boolean isEdit) {
        // Stops with a tip when no model is chosen, before eventArgs is parsed.
        if (IDUtils.isNull(modelId)) {
            formView.showTipNotification(ResManager.loadKDString("请选择体系。", "ReportSchemeGroupTreeHelper_6", "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_rptscheme_group");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", modelId);

        // eventArgs is JSON whose "data" member is the clicked tree node; its id is the edited
        // group in edit mode, or the new group's parent in add mode.
        Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
        Long nodeId = IDUtils.toLong(node.getId());
        // Edit opens the existing record by primary key. Add passes the clicked node as parentId,
        // so the new group goes under it. Each mode uses its own callback name, which the plugin
        // must handle.
        if (isEdit) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(nodeId);
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "editGroupCallback"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("parentId", nodeId);
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "addGroupCallback"));
        }

        formView.showForm(showParameter);
    }

    /**
     * 删除分组
     *
     * @param formPlugin 插件
     * @param formView   视图
     * @param eventArgs  前端事件参数[树节点正在使用的对象]
     **/
    public static void deleteGroup(IFormPlugin formPlugin, IFormView formView, String eventArgs) {
        // A node id that converts to a null id returns quietly, with no confirm dialog.
        Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
        Long nodeId = IDUtils.toLong(node.getId());
        if (IDUtils.isNull(nodeId)) {
            return;
        }
        // The id is kept in the page cache because the plugin's confirmDelGroup callback runs
        // later and gets no node. This method deletes nothing itself.
        formView.getPageCache().put("delGroupId", String.valueOf(nodeId));
        formView.showConfirm(ResManager.loadKDString("被删除分组下的编制方案将会被移动到其直接上级分组上，是否继续删除？", "ReportSchemeGroupTreeHelper_7", "epm-eb-formplugin")
                , MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDelGroup", formPlugin));
    }

    /**
     * 获取当前选中分组及其下级分组的ID集合
     *
     * @param formView       表单视图
     * @param currentGroupId 当前选中分组ID
     * @param modelId        体系ID
     * @return 分组ID集合
     */
    public static Set<Long> getSelectedGroupIds(IFormView formView, String currentGroupId, Long modelId) {
        // The result holds the chosen group plus all its descendants; an empty id gives an empty
        // set.
        Set<Long> groupIds = new HashSet<>(16);
        if (StringUtils.isEmpty(currentGroupId)) {
            return groupIds;
        }
        Long groupId = IDUtils.toLong(currentGroupId);
        groupIds.add(groupId);

        // 优先从 PageCache 中按父-子结构内存遍历，避免递归查数据库
        Map<Long, List<Long>> childMap = getGroupParentChildCache(formView);
        // The cached map exists only after initTreeView has run on this page and found groups;
        // otherwise the service collects the descendants for the model.
        if (childMap != null) {
            ReportSchemeGroupService.collectFromMap(groupId, childMap, groupIds);
        } else {
            ReportSchemeGroupService.collectChildIdsInMemory(groupId, modelId, groupIds);
        }
        return groupIds;
    }
    /**
     * 获取用户选择记录的方案与分组对应关系
     *
     * @param dataModel 单据体数据模型
     * @param entryGrid 方案编制方案分组分录
     * @return 方案分组对应关系
     */
    public static Map<Long, Long> getSchemeGroupMap(IDataModel dataModel, EntryGrid entryGrid) {
        Map<Long, Long> schemeGroupMap = new HashMap<>(16);
        // Only the grid's selected rows are read; a null selection gives an empty map.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null) {
            return schemeGroupMap;
        }
        for (int row : selectRows) {
            // Rows missing either the scheme or the group are skipped. If a scheme appears on
            // several rows, the last row's group wins.
            DynamicObject scheme = (DynamicObject) dataModel.getValue("rptscheme1", row);
            DynamicObject schemeGroup = (DynamicObject) dataModel.getValue("group", row);
            if (scheme == null || schemeGroup == null) {
                continue;
            }
            Long schemeId = scheme.getLong("id");
            Long groupId = schemeGroup.getLong("id");
            schemeGroupMap.put(schemeId, groupId);
        }
        return schemeGroupMap;
    }

    /**
     * 移动分组（不切换父级）
     *
     * @param formView  视图
     * @param modelId   体系ID
     * @param eventArgs 事件参数
     * @param isUpMove  是否上移
     */
    public static void moveGroup(IFormView formView, Long modelId, String eventArgs, boolean isUpMove) {
        Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
        Long nodeId = IDUtils.toLong(node.getId());
        if (IDUtils.isNull(nodeId)) {
            return;
        }
        // A false result is read as the group already being at the edge among its siblings, and
        // the tip depends on the direction.
        boolean success = ReportSchemeGroupService.moveGroup(nodeId, isUpMove);
        if (success) {
            // On success the whole tree is reloaded with operations enabled, which also resets the
            // current node to the root.
            initTreeView(formView, modelId);
        } else {
            if (isUpMove) {
                formView.showTipNotification(ResManager.loadKDString("该分组已是当前父节点的最顶层，不能上移。"
                        , "ReportSchemeGroupViewHelper_3", "epm-eb-formplugin"));
            } else {
                formView.showTipNotification(ResManager.loadKDString("该分组已是当前父节点的最下层，不能下移。"
                        , "ReportSchemeGroupViewHelper_4", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 打开方案移动页面
     *
     * @param formPlugin 插件
     * @param formView   视图
     * @param modelId   体系id
     * @param schemeIds 选中的方案ID列表
     */
    public static void openSchemeMovePage(IFormPlugin formPlugin, IFormView formView, Long modelId, List<Long> schemeIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rptscheme_move");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", modelId);
        // The id list travels as a JSON string custom parameter; moveSchemeToGroup reads it back
        // on the move page.
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(schemeIds));
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "movecloseback"));
        formView.showForm(showParameter);
    }

    /**
     * 移动选中方案到当前分组
     *
     * @param formView 视图
     */
    public static void moveSchemeToGroup(IFormView formView) {
        // 目标分组
        String selectedGroupId = formView.getPageCache().get(CURRENT_NODE_ID);
        // Runs on the move page: the target is the node selected in that page's own tree, which is
        // the root until the user picks another node.
        if (StringUtils.isEmpty(selectedGroupId)) {
            formView.showTipNotification(ResManager.loadKDString("请选择目标分组。", "ReportSchemeMovePlugin_0", "epm-eb-formplugin"));
            return;
        }

        String schemeIdsStr = (String) formView.getFormShowParameter().getCustomParam("schemeIds");
        List<Long> schemeIds = null;
        if (StringUtils.isNotEmpty(schemeIdsStr)) {
            schemeIds = (List) SerializationUtils.fromJsonString(schemeIdsStr, List.class);
        }
        // A missing parameter or an empty list ends here without closing the page.
        if (CollectionUtils.isEmpty(schemeIds)) {
            return;
        }

        Long groupId = IDUtils.toLong(selectedGroupId);
        // Duplicate ids are merged by the set before the service moves them.
        ReportSchemeGroupService.moveSchemes(new HashSet<>(schemeIds), groupId);

        // Returns "success" to the opener and closes this page, which fires the opener's
        // movecloseback callback.
        formView.returnDataToParent("success");
        formView.close();
    }

    /**
     * 根据名称模糊搜索分组并联动树节点
     *
     * @param formView      视图
     * @param modelId       体系ID
     * @param groupName     分组名称关键字
     */
    public static void searchTreeNode(IFormView formView, Long modelId, String groupName) {
        if (StringUtils.isEmpty(groupName)) {
            formView.showTipNotification(ResManager.loadKDString("请输入方案分组名称。", "ReportSchemeGroupViewHelper_2", "epm-eb-formplugin"));
            return;
        }

        DynamicObjectCollection groups = ReportSchemeGroupService.queryGroups(modelId);
        if (CollectionUtils.isEmpty(groups)) {
            formView.showTipNotification(ResManager.loadKDString("未找到匹配的分组。", "ReportSchemeGroupViewHelper_1", "epm-eb-formplugin"));
            return;
        }

        String matchedId = null;
        // Takes the first group, in query order, whose name contains the keyword; the check is
        // case sensitive and later matches are ignored. Example: with "Sales East" listed before
        // "Sales West", the keyword "Sales" selects "Sales East".
        for (DynamicObject group : groups) {
            String name = group.getString("name");
            if (StringUtils.isNotEmpty(name) && name.contains(groupName)) {
                matchedId = group.getString("id");
                break;
            }
        }
        if (StringUtils.isEmpty(matchedId)) {
            formView.showTipNotification(ResManager.loadKDString("未找到匹配的分组。", "ReportSchemeGroupViewHelper_1", "epm-eb-formplugin"));
            return;
        }
        // The current-node key is updated before the find-node event, so moveSchemeToGroup uses
        // the matched group.
        formView.getPageCache().put(CURRENT_NODE_ID, matchedId);
        // 设置当前选中节点
        CustomTreeEvent.getInstance().sendFindNode(formView, matchedId);
    }

    /**
     * 从菜单参数获取体系ID
     *
     * @param formView 表单视图
     * @return 体系ID，未找到返回0L
     */
    public static Long getModelIdFromMenu(IFormView formView) {
        // Uses the cached id first. A result of 0L is never cached, so a failed lookup runs again
        // on the next call.
        String cached = formView.getPageCache().get(MENU_MODEL_ID_CACHE);
        if (StringUtils.isNotEmpty(cached)) {
            return IDUtils.toLong(cached);
        }

        String modelNumber = (String) formView.getFormShowParameter().getCustomParam(MODEL_NUMBER_PARAM);
        if (StringUtils.isEmpty(modelNumber)) {
            return 0L;
        }
        // Looks up the model whose shownumber equals the menu's model number and reads only its
        // id.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model",
                "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (modelObj == null) {
            return 0L;
        }
        Long modelId = modelObj.getLong("id");
        formView.getPageCache().put(MENU_MODEL_ID_CACHE, modelId.toString());
        return modelId;
    }

    /**
     * 从菜单参数获取默认分组编码
     *
     * @param formView 表单视图
     * @return 分组编码，未找到返回null
     */
    public static String getGroupNumberFromMenu(IFormView formView) {
        // Returns the raw custom parameter, which may be null.
        return (String) formView.getFormShowParameter().getCustomParam(GROUP_NUMBER_PARAM);
    }

    /**
     * 查询指定分组下的默认分配记录
     *
     * @param groupIds 方案分组ID集合
     * @param modelId  体系ID
     * @return 默认分配记录，未找到返回null
     */
    public static ReportPreparationSchemeAssignFilter getDefaultAssignByGroup(Set<Long> groupIds, Long modelId) {
        // Copies the record's id, scheme, year, datatype and version into a filter object, or
        // returns null when the service finds no record.
        DynamicObject assignObj = ReportSchemeGroupService.getDefaultAssignByGroup(groupIds, modelId);
        if (assignObj == null) {
            return null;
        }
        return new ReportPreparationSchemeAssignFilter(assignObj.getLong("id"), assignObj.getLong("scheme"),
                assignObj.getLong("year"), assignObj.getLong("datatype"), assignObj.getLong("version"));
    }

    /**
     * 查询指定分组下最新的分配记录
     *
     * @param groupIds 方案分组ID集合
     * @param modelId  体系ID
     * @return 最新分配记录，未找到返回null
     */
    public static ReportPreparationSchemeAssignFilter getNewestAssignByGroup(Set<Long> groupIds, Long modelId) {
        // Maps the record the same way as getDefaultAssignByGroup; only the service lookup
        // differs.
        DynamicObject assignObj = ReportSchemeGroupService.getNewestAssignByGroup(groupIds, modelId);
        if (assignObj == null) {
            return null;
        }
        return new ReportPreparationSchemeAssignFilter(assignObj.getLong("id"), assignObj.getLong("scheme"),
                assignObj.getLong("year"), assignObj.getLong("datatype"), assignObj.getLong("version"));
    }

    /**
     * 将分组的父子结构缓存到 PageCache 中，后续递归时避免再查数据库
     */
    private static void cacheGroupParentChildMap(IFormView formView, DynamicObjectCollection groups) {
        // Keys are parent ids, so the root's own parent becomes a key as well. Example: (1 under
        // 0), (2 under 1), (3 under 1) gives {0:[1], 1:[2,3]}. The map is serialized to Base64
        // because the page cache stores strings.
        if (CollectionUtils.isEmpty(groups)) {
            return;
        }
        Map<Long, List<Long>> childMap = new HashMap<>(16);
        for (DynamicObject group : groups) {
            Long parentId = group.getLong("parent");
            Long childId = group.getLong("id");
            childMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(childId);
        }
        formView.getPageCache().put(GROUP_PARENT_CHILD_CACHE, SerializationUtils.serializeToBase64(childMap));
    }

    /**
     * 从 PageCache 中反序列化父子结构缓存
     */
    private static Map<Long, List<Long>> getGroupParentChildCache(IFormView formView) {
        // Returns null when nothing is cached, which sends getSelectedGroupIds to the service
        // lookup.
        String cacheStr = formView.getPageCache().get(GROUP_PARENT_CHILD_CACHE);
        if (StringUtils.isEmpty(cacheStr)) {
            return null;
        }
        return (Map) SerializationUtils.deSerializeFromBase64(cacheStr);
    }
}

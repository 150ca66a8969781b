/*
 * Helpers for the member-selection dialog. They map control keys to type codes, detect variable
 * nodes, and clear checked nodes across the member, property and variable trees. They also fill
 * the selected-member grid from an id-to-range map, build search filters from free text, and read
 * current-page list selections from a compressed page cache. The instance methods keep the grid
 * and the tree check states in step with the selected set held in the page cache through the
 * inherited cache methods. The static openMemberF7 overloads open the common F7 form with a
 * serialized strategy, and parseReturnData turns that form's JSON reply back into maps.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.tree.VarTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.spread.template.TemplateRemoveHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 成员选择控件工具类
 * <p>
 * 1、成员选择控件清空操作工具
 * 2、成员选择控件类型判断操作
 *
 */
public class F7CommonUtils implements ISelectedF7Cache {

    /**
     * Custom-parameter key under which openMemberF7 stores the Base64-serialized strategy; the
     * opened form has to read it back under the same key.
     */
    public static final String       PARAM_DATA_STRATEGY          = "dataStrategy";

    public static final Log     log = LogFactory.getLog(F7CommonUtils.class);

    /**
     * Returns a new instance on every call; the only state it works on is the view, model and page
     * cache passed to each method.
     */
    public static F7CommonUtils get() {
        return new F7CommonUtils();
    }
    /**
     * Maps a control key to a data type code: "lefttree" gives "A", "treeproperty" gives "C",
     * "entryentity" gives "B", and any other key falls back to "A". "C" is the same type code that
     * unClearTreeNode uses to send ids to the property tree.
     */
    public static  String getDataType (@NotNull Control control)
    {
        String controlKey = control.getKey();
        String dataType = "A";
        if ("lefttree".equals(controlKey)) {
            dataType = "A";
        }
        else if ("treeproperty".equals(controlKey)) {
            dataType = "C";
        }
        else if ("entryentity".equals(controlKey)) {
            dataType = "B";
        }
        return dataType;
    }


    /**
     * 判断是否变量/文件夹
     * <p>
     * 变量父节点id进行判断
     */
    public static boolean isVar(Map<String, Object> node) {
        // A null or empty node is never a variable.
        if (node == null || node.isEmpty()) {
            return false;
        }

        Long parentId = IDUtils.toLong(node.get("parentid"));
        // A node counts as a variable when its parent id equals any of the three variable root
        // ids.
        if (F7Constant.VAR_TYPE_ID.compareTo(parentId) == 0
                || F7Constant.MULTI_VAR_ID.compareTo(parentId) == 0
                || F7Constant.SINGLE_VAR_ID.compareTo(parentId) == 0) {
            return true;
        }

        // Otherwise a node whose text starts with '@' also counts, such as "@SYS_CUR"; empty text
        // is not a variable.
        String text = (String) node.get("text");
        if (StringUtils.isNotEmpty(text) && text.charAt(0) == '@') {
            return true;
        }

        return false;
    }

    /**
     * 清空选择
     */
    public void clearMemberRange(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache) {
        // The cached selection is read before the cache is cleared, because its type codes decide
        // which tree each id is unchecked in; clearing first would leave every tree checked. Grid
        // rows are deleted last.
        final Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(pageCache);
        unClearTreeNode(view, new ArrayList<>(selectData.keySet()), selectData);
        cacheSelectMember(pageCache, null);
        dataModel.deleteEntryData("entryentity");
    }

    /**
     * 取消勾选树
     */
    public void unClearTreeNode(@NotNull IFormView view, List<String> nodes,Map<String, Map<String, String>> selectData) {
        // Ids cached with type "C" are unchecked only in the property tree, and other cached ids
        // only in the member and variable trees. Ids with no cache entry go into both lists, since
        // their tree is unknown.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        List<String> memberIds = Lists.newArrayListWithExpectedSize(nodes.size());
        List<String> propIds = Lists.newArrayListWithExpectedSize(nodes.size());;

        for (String nodeId : nodes) {
           Map<String, String> propValues = selectData.get(nodeId) ;
           if(propValues!=null){
               String type = propValues.get("ty") ;
               if("C".equals(type)){
                   propIds.add(nodeId);
               }else {
                   memberIds.add(nodeId);
               }
           }else {
               memberIds.add(nodeId);
               propIds.add(nodeId);
           }

        }

        // 成员钩子
        TreeView treeView = (TreeView) view.getControl("lefttree");
        if (treeView != null && !memberIds.isEmpty()) {
            treeView.uncheckNodes(memberIds);
        }

        // 属性钩子
        TreeView propView = (TreeView) view.getControl("treeproperty");
        if(propView != null && !propIds.isEmpty()){
            propView.uncheckNodes(propIds);
        }

        // 变量钩子
        TreeView varView = (TreeView) view.getControl("vartree");
        // The variable tree receives the member list, because variable ids are never cached with
        // type "C".
        if (varView != null && !memberIds.isEmpty()){
            varView.uncheckNodes(memberIds);
        }
    }

    /**
     * 显示左侧已选成员个数
     */
    public void showSelectedSize(@NotNull IFormView view, @NotNull IPageCache pageCache, int selectedSize) {
        // The total comes from "CACHE_TREE_ALL"; a missing or empty value counts as 0. For
        // example, 3 selected against a cached "120" shows "(3/120)", and against a missing total
        // shows "(3/0)".
        String cacheAllSize = pageCache.get("CACHE_TREE_ALL");
        int allSize = StringUtils.isNotEmpty(cacheAllSize) ? Integer.parseInt(cacheAllSize) : 0;
        Label labSelected = (Label) view.getControl("selected");
        if(labSelected != null){
            labSelected.setText(ResManager.loadResFormat("(%1/%2)", "", "epm-eb-formplugin", selectedSize, allSize));
        }
    }


    /**
     * Turns a map of member id to range value into grid rows and cache entries. All members are
     * resolved first, then rows are created in one batch, and finally the collected selection is
     * written to the page cache. The cache is written even when no member resolved.
     */
    public void addMember(@NotNull IFormView view,
                          @NotNull IDataModel dataModel,
                          @NotNull IPageCache pageCache,
                          @NotNull Map<Long, Integer> members,
                          @NotNull Long modelId,
                          @NotNull Long dimensionId, Long viewId,
                          @NotNull String controlKey,
                          @NotNull MemberF7Parameter f7Param) {
        if (members == null || members.isEmpty()) {
            return;
        }

        boolean isLockRange = f7Param.isLockRangeSelect();
        boolean isShowLevel =  f7Param.isShowLevel();

        // index walks the row array in step with selMembers; batchCreateNewEntryRow is asked for
        // exactly selMembers.size() rows.
        int index = 0;
        List<SelectedMember> selMembers = Lists.newArrayListWithExpectedSize(members.size());
        Map<String, Map<String, String>> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(members.size());
        IModelCacheHelper modelCacheHelper = f7Param.getModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        // The view may not exist; in that case members are resolved against the whole dimension
        // instead.
        View _view = dimension.getView(viewId);
        MemberPropCache propCache = f7Param.getPropCache();
        for (Map.Entry<Long, Integer> entry : members.entrySet()) {
            SelectedMember member;
            // The system "current member" id is not a dimension member, so its entry is built by
            // hand with type "E" and number "@SYS_CUR".
            if (F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(entry.getKey()) == 0) {
                member = new SelectedMember();
                member.setScope(entry.getValue());
                member.setType("E");
                member.setId(entry.getKey());
                member.setName(ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1", "epm-eb-business"));
                member.setShowNumber("@SYS_CUR");
                member.setNumber("@SYS_CUR");
            } else {
                if (_view != null) {
                    member = SelectedMember.of(entry.getKey(), entry.getValue(), _view,propCache);
                } else {
                    member = SelectedMember.of(entry.getKey(), entry.getValue(), dimension, propCache);
                }
            }
            // An id that cannot be resolved is logged and skipped, so the grid can end up with
            // fewer rows than members has entries.
            if(member==null){
                log.warn("member or propertyValue not find." + JSON.toJSONString(entry));
                continue;
            }
            selMembers.add(member);
        }
        if (!selMembers.isEmpty()) {
            // All row writes happen between beginInit and endInit, and the grid is refreshed once
            // with updateView afterwards.
            dataModel.beginInit();
            int[] rows = dataModel.batchCreateNewEntryRow(controlKey, selMembers.size());
            for (SelectedMember selMember : selMembers) {
                SelectedMember member = selMember;
                int rowIndex = rows[index++];
                dataModel.setValue("memberid", member.getId(), rowIndex);
                dataModel.setValue("name", member.getName(), rowIndex);
                // In EB mode the "number" column gets the internal number. Otherwise it gets the
                // display number, and the internal number goes to "interior" further down.
                if (f7Param.isEb()) {
                    dataModel.setValue("number", member.getNumber(), rowIndex);
                } else {
                    dataModel.setValue("number", member.getShowNumber(), rowIndex);
                }
                RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
                if(range != null){
                    // "scope" normally holds the range index as text. Under a float-setting parent
                    // whose custom range list does not contain that index, it gets a range name
                    // instead, for example when index "5" is not in ["2","3"].
                    if(isFloatSetting(view) && CollectionUtils.isNotEmpty(f7Param.getCusRange()) && !f7Param.getCusRange().contains(String.valueOf(range.getIndex()))){
                        dataModel.setValue("scope", RangeEnum.getRangeByVal(range.getIndex()).getName(), rowIndex);
                    } else {
                        dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                    }
                    if(isShowLevel){
                        // Only this row's "level" cell is switched, following the row's own range.
                        view.setEnable(Boolean.valueOf(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE), rowIndex, new String[]{"level"});
                    }
                }
                // Scope is locked for every row when the selection is range-locked, and for
                // property-type ("C") members in any case.
                if (isLockRange || "C".equals(member.getType())) {
                    view.setEnable(Boolean.FALSE, rowIndex, new String[]{"scope"});
                }
                // Only a positive configured level is written; a missing or zero entry leaves the
                // level cell unset.
                if (f7Param.isShowLevel() && f7Param.getRangeLevel()!=null) {
                    Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                    if(rangeLevel!=null && rangeLevel >0){
                        member.setLevel(rangeLevel);
                        dataModel.setValue("level", member.getLevel(),rowIndex);
                    }

                }
                //排除、
                if(f7Param.isShowExclude()){
                    // Excluded ids from the parameter are flagged on both the member and the row.
                    if(f7Param.getExcludeMemberIds()!=null && f7Param.getExcludeMemberIds().contains(member.getId())){
                        member.setExclude(true);
                        dataModel.setValue("exclude", true,rowIndex);
                    }
                    // TemplateRemoveHelper decides from the parameter and the member type whether
                    // the exclude cell is locked.
                    if(TemplateRemoveHelper.getInstance().needSetNotEnableBoolan(f7Param,selMember.getType())){
                        view.setEnable(Boolean.FALSE,rowIndex,new String[]{"exclude"} );
                    }
                }


                // A type code with no matching enum leaves the "type" column blank.
                RangeF7PropertyCataEnum typeEnum =RangeF7PropertyCataEnum.of(  member.getType());
                if(typeEnum!=null){
                    dataModel.setValue("type",typeEnum.getIndex(),rowIndex);
                }
                if(!f7Param.isEb()){
                    dataModel.setValue("interior",member.getNumber(),rowIndex);
                }
                // Only rows actually written reach the map. Because the map is a LinkedHashMap,
                // the cache keeps the grid's row order.
                putSelectedMember(selectedMembers,member);

            }
            dataModel.endInit();
            view.updateView(controlKey);
        }
        // The model and property cache contexts are removed on every path past the empty-input
        // return, including when no member resolved.
        cacheSelectMember(pageCache, selectedMembers);
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    private static boolean isFloatSetting(IFormView formView) {
        IFormView view = CommonServiceHelper.getParentView(formView);
        // True only when the parent view's entity id is "eb_floatsetting".
        return "eb_floatsetting".equals(view.getEntityId());
    }

    /**
     * 获取搜索过滤
     *
     * @param searchText          搜索内容
     * @param isShowShowNumber    是否显示"显示代码"
     * @param haSimpleName 是否有"简称"
     * @return 过滤条件
     */
    public static QFilter getSearchFilter(String searchText, boolean isShowShowNumber, boolean haSimpleName) {
        // Empty text means no filter (null). Otherwise the text is trimmed, stripped by
        // filterIllegality, and then split on spaces, or on "&" when there are no spaces. For
        // example, "a b" matches a OR b, "a&b" matches a AND b, and "ab" alone falls back to a
        // single term.
        if (StringUtils.isEmpty(searchText)) {
            return null;
        }

        String _searchText = searchText.trim();

        _searchText =filterIllegality(_searchText);

        QFilter searchFilter = null;
        //先以空格进行分段
        QFilter spaceFilter = getSearchFilter(_searchText, " ", true, isShowShowNumber, haSimpleName);
        //然后以&进行分段
        QFilter and9Filter = getSearchFilter(_searchText, "&", false, isShowShowNumber, haSimpleName);

        // The space split wins when both separators occur. Its segments are still split on "&"
        // inside the helper.
        if (spaceFilter != null) {
            searchFilter = spaceFilter;
        } else if (and9Filter != null) {
            searchFilter = and9Filter;
        }

        if (searchFilter == null) {
            // A single term is matched with LIKE '%term%' on number and name, plus shownumber and
            // simplename when those flags are set.
            searchFilter = new QFilter("number", "like", "%" + _searchText + "%")
                    .or("name", "like", "%" + _searchText + "%");
            if (isShowShowNumber) {
                searchFilter = searchFilter.or("shownumber", "like", "%" + _searchText + "%");
            }
            if (haSimpleName) {
                searchFilter = searchFilter.or("simplename", "like", "%" + _searchText + "%");
            }

        }

        return searchFilter;
    }

    /**
     * Full-width space and ampersand are normalized to ASCII so the splitter sees them. "%" is
     * dropped, and the two and/or word entries map to empty text. HashMap iteration gives no fixed
     * order for applying these replacements.
     */
    private static final HashMap<String, String> replaceArgs = new HashMap<>();
    static {
        replaceArgs.put("　", " ");
        replaceArgs.put("＆", "&");
        replaceArgs.put("%", "");
        replaceArgs.put("(?i) and ", "");
        replaceArgs.put("(?i) or ", "");
    }
    /**
     * before send to server to sql query ,filter some illegality args String
     */
    public static String filterIllegality(String searchText){
        // Null or empty input is returned as is.
        if(StringUtils.isEmpty(searchText)){
            return searchText;
        }
        searchText=  StringUtils.replace(searchText,  replaceArgs) ;
        return searchText;
    }

    /**
     * Returns null unless the separator appears after position 0. Each non-empty segment is first
     * split on "&" into an AND group, or else becomes the four-field LIKE term. Segments are then
     * joined onto the first segment's filter with OR or AND. For example, "a&b c" becomes (a AND
     * b) OR c.
     */
    private static QFilter getSearchFilter(String searchText, String SEP_MARK, boolean isOr, boolean isShowShowNumber, boolean haSimpleName) {
        QFilter searchFilter = null;
        if (searchText.indexOf(SEP_MARK) > 0) {    //如果存在分隔符
            String[] tmpStr = searchText.split(SEP_MARK);  //以空格或者&拆分出一个个分段
            for (String s : tmpStr) {
                String _tmpStr = s.trim();
                // Consecutive separators produce empty segments, which are skipped.
                if (StringUtils.isEmpty(_tmpStr)) {
                    continue;
                }
                QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false, isShowShowNumber, haSimpleName);
                if (tmpFilter == null) {
                    tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%")
                            .or("name", "like", "%" + _tmpStr + "%");
                    if (isShowShowNumber) {
                        tmpFilter = tmpFilter.or("shownumber", "like", "%" + _tmpStr + "%");
                    }
                    if (haSimpleName) {
                        tmpFilter = tmpFilter.or("simplename", "like", "%" + _tmpStr + "%");
                    }
                }
                if (searchFilter == null) {
                    searchFilter = tmpFilter;
                } else if (isOr) {
                    searchFilter.or(tmpFilter);
                } else {
                    searchFilter.and(tmpFilter);
                }
            }
        }

        return searchFilter;
    }


    /**
     * 获取成员列表当前页的勾选数据
     *
     * @param isSelected true-选中, false-反选
     */
    public static Map<String, List<String>> getSelectedDataByCurrPage(IPageCache pageCache, BillList billList, boolean isSelected,String memberType) {
        // Selected mode returns the page rows that are ticked and returns empty when none are
        // ticked. Inverse mode returns the unticked rows, which is the whole page when none are
        // ticked. For example, on a 4-row page with rows 1 and 3 ticked, selected mode gives rows
        // 1 and 3 and inverse mode gives rows 0 and 2.
        if (pageCache == null || billList == null) {
            return Collections.emptyMap();
        }
        int[] rows = billList.getEntryState().getSelectedRows();
        if(isSelected && (rows == null || rows.length ==0)){
            return Collections.emptyMap();
        }
        Map<String, List<String>> selectedData = Maps.newLinkedHashMap();
        String cacheData = pageCache.get("CACHE_VIRTUAL_PAGE_DATA");
        if (StringUtils.isNotEmpty(cacheData)) {
            // The page rows come from the compressed "CACHE_VIRTUAL_PAGE_DATA" list, and a row's
            // position in that list is matched against the grid's selected indices.
            List<Map<String, Object>> pageData = CompressUtils.get().unCompress(cacheData, List.class);
            if (pageData != null) {
                Set<Integer> rowIndex = new HashSet<>();
                int rowCount = rows == null ? 0 : rows.length;
                for (int i = 0; i < rowCount; i++) rowIndex.add(rows[i]);
                int dataCount = pageData.size();
                for (int i = 0; i < dataCount; i++) {
                    Map<String, Object> data = pageData.get(i);
                    String id = IDUtils.toString(data.get("id"));
                    String number = (String)data.get("number");
                    String name = (String)data.get("name");
                    if (isSelected) { //选中当前页成员
                        if (rowIndex.contains(i)) {
                            // Each value is [id, number, name, null, memberType] keyed by id; a
                            // repeated id overwrites the earlier value but keeps its first
                            // position.
                            selectedData.put(id, CollectionUtils.asList(id,number,name,null,memberType));
                        }
                    } else { //反选当前页成员
                        if (!rowIndex.contains(i)) {
                            selectedData.put(id, CollectionUtils.asList(id,number,name,null,memberType));
                        }
                    }
                }
            }
        }

        return selectedData;
    }


    public String getPropSettingString(MemberF7Parameter memberF7Parameter, IDataModel dataModel) {
        // The "propsetting" value is returned only inside a container F7 where custom properties
        // are both enabled and allowed; in every other case the result is null.
        if (memberF7Parameter.getInContainerF7Param() != null) {
            if(memberF7Parameter.isShowCustomProperty()
                    && memberF7Parameter.canShowCustomProperty()){
                return  ObjUtils.getString(dataModel.getValue("propsetting")) ;
            }
        }
        return null;
    }

    /**
     * 动态显示变量Tab
     */
    public void setTabVarVisableBySelect(boolean select, @NotNull IPageCache pageCache, @NotNull IFormView formView, MemberF7Parameter f7Param) {
        if (f7Param.isShowVariable()) {
            // While the tree is built, the "treeNeedSysVar" flag keeps system variables out when
            // not selecting. The flag is removed right after, so the tab shows only if user
            // variables exist or selection is on.
            if (!select && f7Param.isShowSysVar()) {//临时标记变量树不加载系统变量，用于判断是否显示变量Tab
                pageCache.put("treeNeedSysVar", "false");
            }
            TreeNode treeNode = VarTreeBuilder.get(f7Param).buildTree((TreeView) formView.getControl("vartree"), pageCache);
            pageCache.remove("treeNeedSysVar");
            // When variables are disabled, the variable tab is left untouched.
            formView.setVisible(select || !CollectionUtils.isEmpty(treeNode.getChildren()), new String[]{"tabvar"});
        }
    }


    /**
     * 打开维度成员F7
     * @param view          当前视图
     * @param dimParamMap   包含维度以及参数
     * @param closeCallBack 关闭时返回函数
     */
    public static void openMemberF7(IFormView view, Map<String, Object> dimParamMap, CloseCallBack closeCallBack) {
        // Delegates with no model id and no dimension names.
        openMemberF7(view, dimParamMap, closeCallBack, null, null);
    }

    public static void openMemberF7(IFormView view, Map<String, Object> dimParamMap, CloseCallBack closeCallBack, Long modelId) {
        openMemberF7(view, dimParamMap, closeCallBack, modelId, null);
    }

    /**
     * 打开维度成员F7
     * @param view          当前视图
     * @param dimParamMap   包含维度以及参数
     * @param closeCallBack 关闭时返回函数
     * @param modelId       模型id
     * @param dimNameMap    维度编码与名称
     */
    public static void openMemberF7(IFormView view, Map<String, Object> dimParamMap, CloseCallBack closeCallBack, Long modelId,Map<String,String> dimNameMap) {
        // Does nothing when there is no view or no dimension parameters.
        if (view == null || dimParamMap == null || dimParamMap.isEmpty()) {
            return;
        }
        DefaultMemberF7Strategy strategy = DefaultMemberF7Strategy.of(dimParamMap,dimNameMap);

        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_commonf7");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // The strategy is serialized to Base64 and read back under PARAM_DATA_STRATEGY by the
        // opened form.
        showParam.setCustomParam(PARAM_DATA_STRATEGY, SerializationUtils.serializeToBase64(strategy));
        showParam.setCustomParam("templateArea", TemplateAreaEnum.PAGE.getNumber());
        if(!dimParamMap.isEmpty()) {
            // "dimNumber" is the first key of dimParamMap. With the single-entry LinkedHashMap
            // from singleDim, that is the one dimension; with a HashMap the choice is not fixed.
            showParam.setCustomParam("dimNumber", dimParamMap.keySet().iterator().next());
        }
        if (modelId != null) {
            showParam.setCustomParam("model", modelId);
        }
        // The form opens modally, and the callback receives its return data, which parseReturnData
        // can read.
        showParam.setCloseCallBack(closeCallBack);
        view.showForm(showParam);
    }

    /**
     * Only a non-empty JSON string is parsed; null, empty text and any non-String input give null.
     */
    public static Map<String, List<Map<String, String>>> parseReturnData(Object returnData) {
        if (returnData == null) {
            return null;
        }

        if (returnData instanceof String) {
            String jsonStr = (String) returnData;
            if (jsonStr.isEmpty()) {
                return null;
            }

            // 反序列化为 Map<String, Object>（避免直接转换泛型类型）
            Map<String, Object> rawMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
            if (rawMap == null) {
                return null;
            }

            // 安全转换为目标类型
            Map<String, List<Map<String, String>>> result = new LinkedHashMap<>();
            // Entries whose value is not a List are dropped. List elements are cast unchecked and
            // not inspected, so {"A":[...],"B":"x"} keeps only "A".
            for (Map.Entry<String, Object> entry : rawMap.entrySet()) {
                if (entry.getValue() instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> memberList = (List<Map<String, String>>) entry.getValue();
                    result.put(entry.getKey(), memberList);
                }
            }
            return result;
        }

        return null;
    }



    /**
     * Wraps one dimension's parameter in an ordered single-entry map, ready for openMemberF7,
     * which reads its key as "dimNumber".
     */
    public static Map<String,Object> singleDim( String dimNumber,  MemberF7Parameter param)
    {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put(dimNumber,param);
        return  map;
    }
    /**
     * Same as singleDim, for a range-selection parameter.
     */
    public static Map<String,Object> singleDimRange( String dimNumber,  RangeF7Param param)
    {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put(dimNumber,param);
        return  map;
    }


}

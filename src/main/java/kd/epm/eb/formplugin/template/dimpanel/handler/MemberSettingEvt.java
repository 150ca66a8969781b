/*
 * Lets the dimension panel edit the members of one dimension through a modal common F7 form, then
 * applies the template model that comes back. doExecute works out the area and partition key from
 * the request and only opens the dialog. The close event returns through the parent plugin tagged
 * with CALLBACK_KEY. handleF7Callback then stores the returned JSON in the page cache and adjusts
 * the hidden-dimension list and sysCurVarDims for the entity dimension. It caches the model and
 * the current row and column partition keys, pushes rebuilt panel data to the front end and
 * refreshes the spread.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 成员设置事件处理器
 * <p>
 * 打开通用 F7 成员选择对话框，选中后回写 TemplateModel，并按以下规则处理「组织」维度：
 * <li>组织在视点维度中时，将其加入隐藏维度列表；既不在视点维度也不在行列区域时，从隐藏维度列表中移除。
 * <li>组织在行列区域且行/列分区成员中含系统变量时，将其放入 sysCurVarDims，否则 sysCurVarDims 置为 null。
 *
 * @see kd.epm.eb.common.member.f7.F7Constant
 */
public class MemberSettingEvt extends AbstractDimPanelEvt {

    /**
     * 生命周期：保存模板时是否需要主动拉取并刷新 Spread（用于实时预览）。
     *
     * @return true：保存后主动刷新；false：不主动刷新
     */
    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    /**
     * 生命周期：执行完成后是否需要写缓存。
     *
     * <p>{@code TemplateModel} 在 F7 回调中通过 cacheTemplateModel 自行写缓存。</p>
     *
     * @return false：执行后不写缓存
     */
    @Override
    protected boolean needCacheAfterExecute() {
        // doExecute only opens the dialog and changes nothing in the model, so there is nothing
        // new to cache when it returns.
        return false;
    }

    /** F7 回调注册标识 */
    public static final String CALLBACK_KEY = "DIM_PANEL_MEMBER_F7_CALLBACK";

    /**
     * 构造方法
     *
     * @param cmd              命令标识符
     * @param formView        表单视图
     * @param parentPlugin    父插件
     */
    public MemberSettingEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String dimNum = param.getDimNum();
        String area = param.getArea();
        String partKey = param.getPartKey();
        // For the row and column areas, the area-specific partition key from the request replaces
        // the generic partKey, so the F7 opens on the selected row or column partition; for any
        // other area partKey stays as sent.
        if("row".equals(area)){
            partKey = param.getRowPartKey();
        }else if("col".equals(area)){
            partKey = param.getColPartKey();
        }

        // 1. 解析模板区域与分片编号
        String templateArea = resolveTemplateArea(area);
        // A null key is turned into an empty string, so the partNumber dialog parameter is always
        // a non-null string.
        String partNumber = partKey != null ? partKey : "";

        // 2. 打开通用 F7 对话框，选中后由 handleF7Callback 处理回写与面板回显
        openTemplateF7(getTemplateModel(), templateArea, partNumber, dimNum);
        // No panel data is returned from here; handleF7Callback pushes the update after the dialog
        // closes.
        return null;
    }

    /**
     * 处理通用 F7 对话框的选择结果回调
     * <p>
     * 回传数据为更新后的 TemplateModel JSON。在此根据组织维度在行列与视点的分布，
     * 设置 {@link ITemplateModel#setSysCurVarDims(List)}，再构建并推送 panelData。
     * </p>
     *
     * @param event 对话框关闭事件，{@code getReturnData()} 为 TemplateModel 的 JSON 字符串
     */
    public void handleF7Callback(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A null return means the dialog sent back no model, so the page cache, the model and the
        // panel all stay as they were.
        if (returnData == null) {
            return;
        }
        // The dialog's JSON is written first and the designer's held model dropped, so the model
        // read below and everything cached afterwards reflect the selection.
        getPageCache().put("TemplateModel", (String) returnData);
        getPlugin().setTemplateModel(null);

        ITemplateModel templateModel = getTemplateModel();
        String entityNum = SysDimensionEnum.Entity.getNumber();

        // ---------- 1. 判断组织是否在视点维度中 ----------
        List<IViewPointDimensionEntry> viewpointDims = templateModel.getViewpointmembentry();
        // This is true only when the viewpoint list is non-empty and some entry's dimension number
        // equals the entity dimension number.
        boolean entityInViewpoint = CollectionUtils.isNotEmpty(viewpointDims)
                && viewpointDims.stream()
                .anyMatch(x -> entityNum.equals(x.getDimension().getNumber()));

        // ---------- 2. 判断组织是否在行列区域中 ----------
        List<String> rowcolDims = templateModel.getRowcolDims();
        // A null row/column dimension list counts as the entity not being in rows or columns.
        boolean entityInRowCol = rowcolDims != null && rowcolDims.contains(entityNum);

        // ---------- 3. 组织在视点维度中 → 将组织加入 hide_dim ----------
        if (entityInViewpoint) {
            // The entity is added at most once. A null list is replaced by a new one and set back,
            // so the model ends with a hidden list that contains the entity.
            List<String> hideDimList = templateModel.getHideDimStringList();
            if(hideDimList == null){
                hideDimList = new ArrayList<>(4);
            }
            if(!hideDimList.contains(entityNum)){
                hideDimList.add(entityNum);
            }
            templateModel.setHideDimStringList(hideDimList);
        } else if (!entityInRowCol) {
            // ---------- 4. 组织不在视点维度、也不在行列区域 → 从 hide_dim 中移除组织 ----------
            List<String> hideDimList = templateModel.getHideDimStringList();
            // Removal happens only when the entity is in neither the viewpoint nor rows/columns.
            // If it sits in rows or columns but not the viewpoint, the hidden list is left
            // unchanged.
            if (CollectionUtils.isNotEmpty(hideDimList)) {
                hideDimList.remove(entityNum);
            }
        }

        // ---------- 5. 组织在行列区域 → 按分区成员是否含系统变量设置 sysCurVarDims ----------
        if (entityInRowCol) {
            // 仅在行列分区设置中有系统变量成员时记录
            IPartitionSetting partSetting = templateModel.getPartitionSetting();
            // This one-element list serves both as the filter passed to
            // checkPartitionsHasSysCurVar and as the value stored when a match is found.
            List<String> sysCurVarDims = new ArrayList<>(1);
            sysCurVarDims.add(entityNum);
            // Row partitions are checked first, and column partitions only when no row partition
            // matched. For example, a system-variable entity member found only in a column
            // partition still sets sysCurVarDims to [entity number].
            boolean hasSysVar = checkPartitionsHasSysCurVar(
                    sysCurVarDims,
                    partSetting.getRowPartition());
            if (!hasSysVar) {
                hasSysVar = checkPartitionsHasSysCurVar(
                        sysCurVarDims,
                        partSetting.getColPartition());
            }
            // The result is a one-element list with the entity number when a system-variable
            // member was found, and null otherwise.
            templateModel.setSysCurVarDims(hasSysVar ? sysCurVarDims : null);
        } else {
            // 组织不在行列区域时置空
            templateModel.setSysCurVarDims(null);
        }

        // The updated model is cached before the partition keys and the panel data are derived
        // from it.
        cacheTemplateModel();

        //缓存最新的行、列分区 key
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
        // Tab keys are recached only for non-empty partition lists, so an empty row or column list
        // leaves its previously cached keys in place.
        if(CollectionUtils.isNotEmpty(rowPartitions)){
            List<String> rowKeys = rowPartitions.stream().map(RowColPartition::getRowColNumber).collect(Collectors.toList());
            cachePartTabKeys(getPageCache(),true,rowKeys);
        }
        List<RowColPartition> colPartitions = partitionSetting.getColPartition();
        if(CollectionUtils.isNotEmpty(colPartitions)){
            List<String> colKeys = colPartitions.stream().map(RowColPartition::getRowColNumber).collect(Collectors.toList());
            cachePartTabKeys(getPageCache(),false,colKeys);
        }

        // Panel data is built from the final model together with the page cache entries just
        // written, then sent to the front end under the key panelData.
        DimPanelResp panelResp = DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        // 推送前端更新
        this.getDimPanelEventHandler().sendUpdateData(Collections.singletonMap("panelData", panelResp));
        //刷新spread
        refreshSpreadIfRealtimePreview();
    }


    /**
     * 检查分区设置中是否存在系统变量维度成员
     *
     * @param sysCurVarDims  系统变量维度列表
     * @param partitions     行或列分区设置
     */
    private boolean checkPartitionsHasSysCurVar(List<String> sysCurVarDims, List<RowColPartition> partitions) {
        // Returns true at the first member whose id compares equal to
        // F7Constant.ENTITY_SYSTEM_VAR_ID, checking only entries whose dimension number is in
        // sysCurVarDims. Entries with no dimension or no members are skipped, and a null or empty
        // partition list yields false.
        if (CollectionUtils.isEmpty(partitions)) {
            return false;
        }
        for (RowColPartition partition : partitions) {
            List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
            if (CollectionUtils.isEmpty(entries)) {
                continue;
            }
            for (IRowColDimensionEntry entry : entries) {
                if (entry.getDimension() == null || !sysCurVarDims.contains(entry.getDimension().getNumber())) {
                    continue;
                }
                List<? extends IDimensionMember> members = entry.getMembers();
                if (CollectionUtils.isEmpty(members)) {
                    continue;
                }
                for (IDimensionMember member : members) {
                    if (F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(member.getId()) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ==================== Private Methods ====================

    /**
     * 根据区域标识解析模板区域类型
     *
     * @param area 区域标识：row=行区域, col=列区域, 其他=页面区域
     * @return 模板区域类型
     */
    private String resolveTemplateArea(String area) {
        // Only the exact strings row and col map to the row and column areas; anything else,
        // including null, falls through to the page area.
        if ("row".equals(area)) {
            return TemplateAreaEnum.ROW.getNumber();
        } else if ("col".equals(area)) {
            return TemplateAreaEnum.COL.getNumber();
        }
        return TemplateAreaEnum.PAGE.getNumber();
    }

    /**
     * 打开通用F7对话框
     *
     * @param templateModel  模板模型
     * @param templateArea   模板区域类型
     * @param partNumber     分片编号
     * @param dimNumber      维度编号
     */
    private void openTemplateF7(ITemplateModel templateModel, String templateArea,
                                String partNumber, String dimNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the common F7 form modally. It passes the model id, template id, area, partition
        // number, dimension number and the whole template model serialised to JSON, which the
        // callback later receives back as the updated model.
        showParameter.setFormId("eb_commonf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getPlugin().getModelId());
        showParameter.setCustomParam("template", templateModel.getTemplateBaseInfo().getId());
        showParameter.setCustomParam("templateArea", templateArea);
        showParameter.setCustomParam("partNumber", partNumber);
        showParameter.setCustomParam("dimNumber", dimNumber);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));

        // 构建行列View索引映射
        Map<String,String> rowPartIndexMap = new HashMap<>(16);
        Map<String,String> colPartIndexMap = new HashMap<>(16);
        List<RowColPartition> rowPartition = templateModel.getPartitionSetting().getRowPartition();
        if(CollectionUtils.isNotEmpty(rowPartition)){
            // Each row partition with a non-null number gets a view index r0, r1 and so on in list
            // order. Partitions without a number are skipped and use no index, e.g. numbers [A,
            // null, B] give A→r0, B→r1. These indexes have the same form as the suffixes
            // MovePartEvt renames in the dimension-view keys.
            int index=0;
            for(RowColPartition p:rowPartition){
                if(p.getRowColNumber()!=null){
                    rowPartIndexMap.put(p.getRowColNumber(),"r"+(index++));
                }
            }
        }
        List<RowColPartition> colPartition = templateModel.getPartitionSetting().getColPartition();
        if(CollectionUtils.isNotEmpty(colPartition)){
            // Column partitions follow the same rule with the prefix c, counted independently from
            // the row indexes.
            int index=0;
            for(RowColPartition p:colPartition){
                if(p.getRowColNumber()!=null){
                    colPartIndexMap.put(p.getRowColNumber(),"c"+(index++));
                }
            }
        }
        showParameter.setCustomParam("rowViewIndexMap", rowPartIndexMap);
        showParameter.setCustomParam("colViewIndexMap", colPartIndexMap);

        // The close event goes to the parent plugin, not to this handler, tagged with
        // CALLBACK_KEY.
        CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, CALLBACK_KEY);
        showParameter.setCloseCallBack(closeCallBack);
        formView.showForm(showParameter);
    }
}

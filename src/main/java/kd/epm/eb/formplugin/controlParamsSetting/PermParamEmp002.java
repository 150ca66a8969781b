/*
 * Offers a choice of permission dimensions (permdim) on a parameter page and, after a save,
 * updates permission versions for the dimensions whose selection changed. On new data the combo is
 * filled, and the dimension numbers returned by DimMembPermHelper.getViewControlDimensions are
 * stored as JSON in the page cache under definedDimSet. afterSave compares that snapshot with the
 * saved selection, and errors in both handlers go to CommonServiceHelper.dealException instead of
 * being thrown.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class  PermParamEmp002 extends EbParamPlugin {


    public PermParamEmp002() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            long modelId = this.getModelId();
            this.setStoreDefinedDim(modelId);
            super.afterCreateNewData(e);
            // afterSave reads this snapshot back as the old set to compare against.
            Set<String> oldDefinedDimSet = DimMembPermHelper.getViewControlDimensions(modelId);
            this.getPageCache().put("definedDimSet", SerializationUtils.toJsonString(oldDefinedDimSet));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "PermParamEmp002#afterCreateNewData", ex);
        }
    }

    @Override
    public boolean validateBeforeSave() {
        return super.validateBeforeSave();
    }

    @Override
    public void afterSave() {
        try {
            long modelId = this.getModelId();
            String definedDimSet = this.getPageCache().get("definedDimSet");
            Set<String> oldDefinedDimSet = SerializationUtils.fromJsonString(definedDimSet, Set.class);
            // 获取新的选择维度
            Object value = this.getModel().getValue("permdim");
            // A null snapshot counts as an empty old set, so every newly selected dimension gets a
            // version update.
            if (oldDefinedDimSet == null) {
                oldDefinedDimSet = new HashSet<>(1);
            }
            Set<String> newDefinedDimSet = new HashSet<>(16);
            if (value instanceof String) {
                String dimStr = (String) value;
                // permdim holds comma-separated dimension numbers; empty pieces are skipped.
                String[] split = dimStr.split(",");
                for (String dimNum : split) {
                    if (StringUtils.isEmpty(dimNum)) {
                        continue;
                    }
                    newDefinedDimSet.add(dimNum);
                }
            }
            Set<String> needUpdateDimSet = new HashSet<>(16);
            // 新维度 从老维度中删除保留的维度，剩余的需要更新
            // 老维度 从新维度中删除保留的维度，剩余的需要更新
            needUpdateDimSet.addAll(newDefinedDimSet);
            // needUpdateDimSet ends as the symmetric difference. For example, old {A, B} and new
            // {B, C} give the union {A, B, C} and the intersection {B}, so only A and C are
            // updated.
            needUpdateDimSet.addAll(oldDefinedDimSet);
            // 先保存 新维度中存在老维度中的维度
            newDefinedDimSet.retainAll(oldDefinedDimSet);
            // 再从新老维度的并集中删除 老维度和新维度相同的部分
            needUpdateDimSet.removeAll(newDefinedDimSet);
            if (!needUpdateDimSet.isEmpty()) {
                // 需要更新版本号 的维度 转 id
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                List<Long> dimIdList = new ArrayList<>(needUpdateDimSet.size());
                for (String dimNum : needUpdateDimSet) {
                    // Numbers that the model cache cannot resolve are skipped rather than failing
                    // the save.
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    if (dimension != null) {
                        dimIdList.add(dimension.getId());
                    }
                }
                // The version update runs only when at least one changed number resolves to a
                // dimension.
                if (!dimIdList.isEmpty()) {
                    // 更新版本号
                    DimMembPermVerHelper.updateVer4BatDimension(dimIdList, modelId, true);
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "PermParamEmp002#afterSave", e);
        }
    }

    /**
     * 设置权限控制维度下拉项
     */
    private void setStoreDefinedDim(Long modelId) {
        // Does nothing for an empty model id, leaving the combo items unchanged.
        if (IDUtils.isNotEmptyLong(modelId)) {
            List<Dimension> dimensionList = DimMembPermUtil.getPermControlDim(modelId);
            List<ComboItem> items = new ArrayList<>(16);
            for (Dimension dimension : dimensionList) {
                // Dimensions listed in View.NoViewDimNums are never offered.
                if (View.NoViewDimNums.contains(dimension.getNumber())) {
                    continue;
                }
                // The item value is the dimension number, matching how afterSave splits permdim
                // into numbers.
                ComboItem item = new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber());
                items.add(item);
            }
            ComboEdit control = (ComboEdit) this.getControl("permdim");
            control.setComboItems(items);
        }
    }
}

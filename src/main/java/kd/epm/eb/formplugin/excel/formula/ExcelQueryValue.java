/*
 * Answers the Excel plugin's permission query. getUserPermissionMember reads the model, user, view
 * and dimension from a loose parameter map and asks DimMembPermHelper for the numbers of the
 * members the user may write and may read. It then walks every member of the dimension in that
 * view, taken from the model cache, and turns each permitted one into an ExcelPermissionEntity.
 */
package kd.epm.eb.formplugin.excel.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;

/**
 * Excel 插件的取数
 */
public class ExcelQueryValue {

    /**
     * An eagerly built shared instance; the class keeps no instance fields.
     */
    private static final ExcelQueryValue INSTANCE = new ExcelQueryValue();

    public static ExcelQueryValue getInstance() {
        return INSTANCE;
    }

    /**
     * 用户（userId）在体系（modelId）中维度（dimNum，视图 viewId）有权限的成员：有写权限的为 write，只读的为 read；
     * 维度不受控或用户为体系管理员时，所有成员均为 write
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long userId = IDUtils.toLong(param.get("userId"));
        Long viewId = IDUtils.toLong(param.get("viewId"));
        // String.valueOf turns a missing dimNum into the text null rather than a null reference.
        String dimNumber = String.valueOf(param.get("dimNum"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> write = DimMembPermHelper.getPermMembNumbers(userId, dimNumber, modelId, 0L, viewId, DimMembPermType.WRITE, false);
        Set<String> read = DimMembPermHelper.getPermMembNumbers(userId, dimNumber, modelId, 0L, viewId, DimMembPermType.READ, false);
        List<ExcelPermissionEntity> result = new ArrayList<>(16);
        for (Member member : modelCache.getDimension(dimNumber).getAllMembers(viewId)) {
            // A null write set gives every member write. Otherwise write wins over read, and a
            // member in neither set gets no entity. Example: write {A}, read {A, B} and members A,
            // B, C give A write, B read and C nothing.
            String permission = write == null || write.contains(member.getNumber()) ? "write"
                    : read != null && read.contains(member.getNumber()) ? "read" : null;
            if (permission != null) {
                ExcelPermissionEntity entity = new ExcelPermissionEntity();
                entity.setDimensionNumber(dimNumber);
                entity.setMemberNumber(member.getNumber());
                entity.setViewId(viewId);
                entity.setPermission(permission);
                result.add(entity);
            }
        }
        return result;
    }
}

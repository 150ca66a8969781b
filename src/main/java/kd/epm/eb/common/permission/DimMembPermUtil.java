/*
 * Static helpers that decide which dimensions fall under member data permission, using the model
 * cache from ModelCacheContext and the group settings in eb_permdimgroup. Configured dimension
 * groups become PermDimGroup objects that carry each dimension's id, name and number.
 * Comma-separated short numbers are mapped back to dimension numbers, and a member's view id is
 * chosen according to whether its dimension has views.
 */
package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 维度成员数据权限的判断
 */
public class DimMembPermUtil {

    private DimMembPermUtil() {
    }

    /**
     * 维度受成员数据权限控制：体系参数中设为权限控制维度
     */
    public static boolean needCheckDataPerm(String dimNumber, Long modelId) {
        // The match is on the exact dimension number within the set that DimMembPermHelper returns
        // for the model.
        return DimMembPermHelper.getViewControlDimensions(modelId).contains(dimNumber);
    }

    /** 可设为权限控制的维度：体系的各维度 */
    public static List<Dimension> getPermControlDim(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getDimensionList();
    }

    /**
     * 设置的授权维度组合（eb_permdimgroup：体系，分录 entryentity 的 name 与逗号分隔的维度编码 dims）；组合中有体系已没有的维度时略去
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        List<PermDimGroup> groups = new ArrayList<>(4);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // One setting row can hold several entry rows, and each entry row becomes its own group.
        for (DynamicObject setting : BusinessDataServiceHelper.load("eb_permdimgroup", "id,entryentity", new QFilter("model", "=", modelId).toArray())) {
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                List<BasedataPojo> dims = new ArrayList<>(4);
                // Numbers are trimmed, so "Entity, Account" resolves both "Entity" and "Account".
                // If either one is unknown to the cache, dims becomes null and the whole entry is
                // dropped rather than kept with fewer dimensions.
                for (String number : row.getString("dims").split(",")) {
                    Dimension dimension = modelCache.getDimension(number.trim());
                    if (dimension == null) {
                        dims = null;
                        break;
                    }
                    dims.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                }
                if (dims != null) {
                    groups.add(new PermDimGroup(row.getString("name"), dims));
                }
            }
        }
        return groups;
    }

    /** 逗号分隔的维度简码换成维度编码 */
    public static List<String> getDimNumsByShortStr(String shortNumStr, IModelCacheHelper modelCacheHelper) {
        List<String> numbers = new ArrayList<>(4);
        // Each short number is compared, untrimmed, with every dimension's short number, and
        // results follow input order. A short number with no match adds nothing, so "A,Z" with no
        // dimension for Z gives one number.
        for (String shortNumber : shortNumStr.split(",")) {
            for (Dimension dimension : modelCacheHelper.getDimensionList()) {
                if (shortNumber.equals(dimension.getShortNumber())) {
                    numbers.add(dimension.getNumber());
                }
            }
        }
        return numbers;
    }

    /** 按视图控制权限的维度：维度有视图 */
    public static boolean isViewControl(Long modelId, String dimNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // A dimension missing from the cache counts as not view-controlled.
        return dimension != null && !dimension.getViewList().isEmpty();
    }

    /** 权限成员所在的视图；不按视图控制时为 0 */
    public static Long getViewId(boolean viewControl, MemberItem member) {
        // A member without a view id also gives 0, even when viewControl is true.
        return viewControl && member.getViewId() != null ? member.getViewId() : 0L;
    }
}

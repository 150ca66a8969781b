/*
 * Fills an ErpDataReportConfig in two steps through the model caches. parseDimensions lists the
 * reporting business model's dimensions, and parseMembers expands each dimension's selected
 * members into member numbers. Each step replaces the config map it sets, and linked maps keep
 * insertion order.
 */
package kd.epm.eb.business.erp.datareport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpLocaleString;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 解析数据范围：上报方业务模型的维度，以及各维度选中成员按范围展开后的成员
 */
public class ErpDataReportMemberHelper {

    private ErpDataReportMemberHelper() {
    }

    /**
     * 上报方业务模型的维度，带上接收方同编码维度的名称；都在快照中显示（scope 为 1）
     */
    public static void parseDimensions(ErpDataReportConfig config) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(config.getChildModelId());
        IModelCacheHelper mainCache = ModelCacheContext.getOrCreate(config.getMainModelId());
        Map<String, ErpMemberMap> dimensions = new LinkedHashMap<>();
        for (Dimension dimension : modelCache.getDimensionListByBusModel(config.getChildBizModelId())) {
            ErpMemberMap map = new ErpMemberMap();
            map.setId(dimension.getId());
            map.setNumber(dimension.getNumber());
            map.setName(new ErpLocaleString(new LocaleString(dimension.getName())));
            // Matched by number in the receiving model; when there is no match, mainname stays
            // unset.
            Dimension main = mainCache.getDimension(dimension.getNumber());
            if (main != null) {
                map.setMainname(new ErpLocaleString(new LocaleString(main.getName())));
            }
            map.setScope(1);
            // Keyed by number. A later dimension with the same number replaces the earlier one but
            // keeps its position.
            dimensions.put(dimension.getNumber(), map);
        }
        config.setDimensions(dimensions);
    }

    /**
     * Selected members are keyed by dimension number. Each selection is expanded through its own
     * view and range, and duplicates across selections are dropped, keeping first-seen order.
     */
    public static void parseMembers(ErpDataReportConfig config) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(config.getChildModelId());
        Map<String, List<String>> members = new LinkedHashMap<>();
        for (Map.Entry<String, List<ErpMemberMap>> entry : config.getSelectedMembers().entrySet()) {
            Set<String> numbers = new LinkedHashSet<>();
            for (ErpMemberMap selected : entry.getValue()) {
                // A selection without a scope is expanded with the ONLY range.
                int range = selected.getScope() == null ? RangeEnum.ONLY.getIndex() : selected.getScope();
                for (Member member : modelCache.getMember(entry.getKey(), selected.getViewid(), selected.getNumber(), range)) {
                    numbers.add(member.getNumber());
                }
            }
            // Copied into a list so the output keeps the order of first appearance.
            members.put(entry.getKey(), new ArrayList<>(numbers));
        }
        config.setMembers(members);
    }
}

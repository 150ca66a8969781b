/*
 * Static helpers used while pulling and receiving ERP data. parseMemberShow turns a config's
 * selected members into display text through the model cache. getViews and getPersetNumbers
 * resolve a dimension's views and preset root code. initOldMapping fills the scheme context's
 * old-mapping map from stored mapping rows, so ErpReceiveHelper can fall back to earlier receipts.
 */
package kd.epm.eb.business.erp.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * ERP 数据拉取与接收的公共方法
 */
public class ErpCommonHelper {

    /** 简短显示时最多列出的成员数 */
    private static final int SHORT_SHOW = 3;

    private ErpCommonHelper() {
    }

    /**
     * 维度选中成员的显示文本：名称，非“仅成员”范围时带上范围名，以分号相隔。
     * 接收方按主体系取名称，上报方按子体系；简短显示只列前几个，并注明总数。
     */
    public static String parseMemberShow(ErpDataReportConfig config, String dimNumber, boolean isReceive, boolean isShort) {
        List<ErpMemberMap> selected = config.getSelectedMembers().get(dimNumber);
        if (selected == null || selected.isEmpty()) {
            return "";
        }
        Long modelId = isReceive ? config.getMainModelId() : config.getChildModelId();
        // Without a model id there is no cache, so every member falls back to its code.
        IModelCacheHelper modelCache = IDUtils.isNotNull(modelId) ? ModelCacheContext.getOrCreate(modelId) : null;
        StringBuilder show = new StringBuilder();
        int count = 0;
        for (ErpMemberMap map : selected) {
            // Short mode stops at the fourth member. With five selected, three names are shown and
            // the total-count text for 5 is appended directly, with no separator before it.
            if (isShort && count == SHORT_SHOW) {
                show.append(ResManager.loadKDString("等%s个", "ErpCommonHelper_0", "epm-eb-formplugin", selected.size()));
                break;
            }
            Member member = modelCache == null ? null : modelCache.getMember(dimNumber, map.getViewid(), map.getNumber());
            if (count > 0) {
                show.append(';');
            }
            show.append(member == null ? map.getNumber() : member.getName());
            // A null scope or the only-member range adds nothing. For any other scope,
            // RangeEnum.getRangeByVal supplies the name.
            if (map.getScope() != null && map.getScope() != RangeEnum.ONLY.getIndex()) {
                show.append('(').append(RangeEnum.getRangeByVal(map.getScope()).getName()).append(')');
            }
            count++;
        }
        return show.toString();
    }

    /**
     * 业务模型中维度所用的视图：视图组的视图，没有时为业务模型的视图
     */
    public static Set<Long> getViews(Long bizModelId, String dimNumber, IModelCacheHelper modelCache) {
        // View-group views come first, then the business model's own view. The LinkedHashSet keeps
        // that order and skips the view if it is already in the group.
        Set<Long> views = new LinkedHashSet<>(modelCache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNumber));
        Long view = modelCache.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        if (IDUtils.isNotNull(view)) {
            views.add(view);
        }
        return views;
    }

    /**
     * 维度的预置成员：与维度同编码的根成员
     */
    public static Set<String> getPersetNumbers(String dimNumber) {
        // Returns an immutable single-element set, so callers must copy it before adding to it.
        return Collections.singleton(dimNumber);
    }

    /**
     * 读入接收模型中此前接收留下的映射（eb_erp_mappingrelation：源对象 originbizid → 接收方对象 targetid）；
     * 成员的映射记在“成员树实体_维度编码”下，另按成员树实体记一份，解析时按成员树实体找
     */
    public static void initOldMapping(ReceiveSchemeContext schemeContext) {
        // Clearing first means a rerun reflects only the rows now stored for the target model.
        clearOldMapping(schemeContext);
        for (DynamicObject row : QueryServiceHelper.query("eb_erp_mappingrelation", "entitynumber, originbizid, targetid",
                new QFilter[]{new QFilter("model", "=", schemeContext.getMcSchemeNoticeBean().getTarModelId())})) {
            String entity = row.getString("entitynumber");
            // Rows are grouped by entity number. A repeated origin id keeps the last row's target.
            schemeContext.getOldMappings().computeIfAbsent(entity, key -> new HashMap<>(16))
                    .put(row.getLong("originbizid"), row.getLong("targetid"));
            // For an entity such as abc_membertree_DIM, index 4 gives the extra key
            // abc_membertree, so lookups by member-tree entity alone also work. The check tree > 0
            // skips names that start with the marker.
            int tree = entity.indexOf("membertree_");
            if (tree > 0) {
                schemeContext.getOldMappings().computeIfAbsent(entity.substring(0, tree + "membertree".length()), key -> new HashMap<>(16))
                        .put(row.getLong("originbizid"), row.getLong("targetid"));
            }
        }
    }

    public static void clearOldMapping(ReceiveSchemeContext schemeContext) {
        schemeContext.getOldMappings().clear();
    }
}

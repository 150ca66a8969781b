/*
 * Reads the default filter members stored for a template and groups them by dimension number as
 * member conditions, keeping query order in an insertion-ordered map. Each member is looked up in
 * the model cache under the template's view for its dimension, which fills in its name and long
 * number.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 报表的默认筛选：模板上保存的筛选成员（eb_reportfilter：模板、维度、成员），按维度分组
 */
public class ReportDimFilterUtils {

    private ReportDimFilterUtils() {
    }

    public static Map<String, List<MemberCondition>> getDefaultFilter(Object filterParam, IModelCacheHelper modelCacheHelper,
                                                                     String entityNumber, ITemplateModel templateModel,
                                                                     IPageCache pageCache, Long processId, Long entityViewId) {
        Map<String, List<MemberCondition>> filter = new LinkedHashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportfilter", "dimension, member",
                new QFilter[]{new QFilter("template", "=", templateModel.getTemplateBaseInfo().getId())})) {
            String dimNumber = row.getString("dimension");
            String memberNumber = row.getString("member");
            // The view is taken from the template's dimension view map by dimension number; when a
            // dimension has no entry, null is passed as the view.
            Member member = modelCacheHelper.getMember(dimNumber, templateModel.getDimensionView().get(dimNumber), memberNumber);
            // When the member is not found in the cache, its number is used for both the name and
            // the long number, so the condition still carries the stored member.
            filter.computeIfAbsent(dimNumber, k -> new ArrayList<>(4)).add(new MemberCondition(memberNumber,
                    member == null ? memberNumber : member.getName(), member == null ? memberNumber : member.getLongNumber(), "10"));
        }
        return filter;
    }
}

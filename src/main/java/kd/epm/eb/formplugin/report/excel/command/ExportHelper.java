/*
 * Static helpers that prepare a template for export. buildTemplateModel loads the model, points
 * its entity dimension at the given organisation view and records the template id in the page
 * cache. setDefaultPageDimMapToTemplateModel then narrows page dimensions in place, looking
 * members up through the views held in that same model. getExamineRemark reads the examine remarks
 * of the plugin's report process, grouped by member-combination key. The private constructor keeps
 * the class from being instantiated.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * 导出用的模板准备：取模板模型，按请求的默认成员确定页面维，读审核说明
 */
public class ExportHelper {

    private ExportHelper() {
    }

    /**
     * 模板模型，实体维使用所给的组织视图
     */
    public static ITemplateModel buildTemplateModel(Long templateId, IPageCache pageCache, Long entityViewId, boolean fromDb) {
        // Only the left element of the returned pair is used; fromDb is passed straight through.
        ITemplateModel templateModel = TemplateModelHelper.getTemplateModel(String.valueOf(templateId), fromDb).getLeft();
        if (templateModel == null) {
            throw new KDBizException(ResManager.loadResFormat("模板“%1”不存在。", "ExportHelper_001", "epm-eb-formplugin", templateId));
        }
        // This mutates the loaded model, replacing whatever view the template had configured for
        // the entity dimension.
        templateModel.getDimensionView().put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        // A side effect that callers rely on: the page cache key current_rpt now names this
        // template.
        pageCache.put("current_rpt", String.valueOf(templateId));
        return templateModel;
    }

    /**
     * 请求给了默认成员的页面维只保留该成员
     */
    public static ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> defaultDimMemberMap, ITemplateModel templateModel,
                                                                     IModelCacheHelper modelCacheHelper) {
        // With no defaults the model is returned untouched, keeping every page dimension's
        // configured members.
        if (defaultDimMemberMap == null || defaultDimMemberMap.isEmpty()) {
            return templateModel;
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String memberNumber = defaultDimMemberMap.get(dimNumber);
            // Page dimensions that have no entry in the map keep their member lists as they are.
            if (memberNumber == null) {
                continue;
            }
            // The lookup uses the view stored in the model for that dimension. For the entity
            // dimension, that is the view set by buildTemplateModel if that method ran first.
            Member member = modelCacheHelper.getMember(dimNumber, templateModel.getDimensionView().get(dimNumber), memberNumber);
            List<IDimensionMember> members = entry.getMembers();
            members.clear();
            // The list is cleared and given exactly one member. If the number is not found, the id
            // is null and the number doubles as the display name.
            members.add(new DefaultDimMember(member == null ? null : member.getId(), member == null ? memberNumber : member.getName(), memberNumber, 10));
        }
        return templateModel;
    }

    /**
     * 报表的审核说明（eb_examineremark），按单元格成员组合分组
     */
    public static Map<String, List<DBFModel>> getExamineRemark(AbstractReportPlugin reportPlugin) {
        // Without a report process there is nothing to query, so an empty immutable map is
        // returned.
        if (reportPlugin.getProcessId() == null) {
            return Collections.emptyMap();
        }
        // LinkedHashMap keeps the query's row order for the keys. Remarks that share a memberskey
        // collect into one list in that same order.
        Map<String, List<DBFModel>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_examineremark", "memberskey, remark",
                new QFilter[]{new QFilter("reportprocess", "=", reportPlugin.getProcessId())})) {
            DBFModel model = new DBFModel();
            model.setMembersKey(row.getString("memberskey"));
            model.setRemark(row.getString("remark"));
            result.computeIfAbsent(model.getMembersKey(), k -> new ArrayList<>(2)).add(model);
        }
        return result;
    }
}

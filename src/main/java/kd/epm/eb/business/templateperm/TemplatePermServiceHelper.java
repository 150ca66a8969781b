/*
 * Reads and deletes template permission rows. The detail query first checks whether the model is
 * in the list MemberPermHelper.getLimitedModelListByUser returns, and if so reports full
 * permission. Otherwise it collects the templates the current user has rows for and gives each of
 * them all the given organizations. Deletion removes the permission rows whose given field matches
 * any of the template ids.
 */
package kd.epm.eb.business.templateperm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

/**
 * 模板权限（eb_templateuser_entity：modelid、templatetype、userid、templateid）
 */
public class TemplatePermServiceHelper {

    private TemplatePermServiceHelper() {
    }

    /**
     * 体系管理员有全部模板权限；其他用户按权限记录，有权的模板对所给组织都有权
     *
     * @param templateIds 为空时不限模板
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType,
                                                                     Collection<Long> templateIds, Set<Long> entityIds, Long entityViewId) {
        TemplateUserQueryResult result = new TemplateUserQueryResult();
        // Returns early with full permission and no template map.
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            result.setHasAllPerm(true);
            return result;
        }
        QFilter filter = new QFilter("modelid", "=", modelId)
                .and("templatetype", "=", templateType.getCode())
                .and("userid", "=", UserUtils.getUserId());
        // A null or empty id collection leaves templates unrestricted.
        if (templateIds != null && !templateIds.isEmpty()) {
            filter.and("templateid", "in", templateIds);
        }
        Map<Long, Set<Long>> templateEntityMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateuser_entity", "templateid", filter.toArray())) {
            // Each template gets its own copy of the organization set, so changing one entry
            // cannot change another; a null set gives an empty one. Several rows for the same
            // template collapse into one key.
            templateEntityMap.put(row.getLong("templateid"), entityIds == null ? new HashSet<>() : new HashSet<>(entityIds));
        }
        result.setTemplateEntityMap(templateEntityMap);
        return result;
    }

    /**
     * 删除引用了这些模板的权限记录
     */
    public static void deleteRefTemplatePermRecord(String field, Collection<Long> templateIds) {
        // field names the column matched against the ids, such as templateid.
        DeleteServiceHelper.delete("eb_templateuser_entity", new QFilter[]{new QFilter(field, "in", templateIds)});
    }
}

/*
 * Works out which budget templates of a model the current user may use, and lists a model's
 * administrator users or user groups. getHasPermTemplateIdSet collects the current user's id
 * together with that user's groups and the ids that UserUtils.getAllUserGroupIds returns for them.
 * It then matches these ids against the template-user assignment rows of the model.
 * getAdminUserOrGroups reads the model permission records and keeps only the entries whose type
 * equals the requested user type. The two methods share no state and can be called in any order.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class TemplateUserPermHelper {

    /**
     * Returns an empty set, not null, when nothing matches.
     */
    public static Set<Long> getHasPermTemplateIdSet(Long modelId) {

        Set<Long> result = new HashSet<>(16);

        long currUserId = RequestContext.get().getCurrUserId();

        Set<Long> userAndGroupIds = new HashSet<>(16);
        Set<Long> groupIdSet = UserUtils.queryAllGroupByUserId(currUserId);
        Set<Long> allUserGroupIds = UserUtils.getAllUserGroupIds(groupIdSet);
        // Both group lookups are checked with isNotEmpty, so a null or empty result just adds
        // nothing.
        if (CollectionUtils.isNotEmpty(groupIdSet)) {
            userAndGroupIds.addAll(groupIdSet);
        }
        if (CollectionUtils.isNotEmpty(allUserGroupIds)) {
            userAndGroupIds.addAll(allUserGroupIds);
        }
        // The user's own id goes into the same set because assignment rows keep users and groups
        // in the one userid column, so a single "in" filter covers direct grants and group grants
        // together.
        userAndGroupIds.add(currUserId);

        QFilter filter = new QFilter("modelid", "=", modelId);
        filter.and("templatetype", "=", TemplateTypeEnum.BUDGET.getCode());
        filter.and("userid", "in", userAndGroupIds);

        DynamicObjectCollection collection = QueryServiceHelper.query("eb_templateuser_entity", "templateid", filter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }

        // A template granted both to the user and to one of the user's groups comes back as two
        // rows, but it appears only once in the set.
        for (DynamicObject dynamicObject : collection) {
            result.add(dynamicObject.getLong("templateid"));
        }
        return result;
    }

    /**
     * Only the USER and USERGROUP codes give results; any other userType returns an empty list.
     * Ids are added in load order, and an id listed in several entries is added each time.
     */
    public static List<Long> getAdminUserOrGroups(String userType, Long modelId) {
        // 查出当前模型的管理用户或用户组
        List<Long> selectedIds = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] modelManagerList = BusinessDataServiceHelper.load("epm_modelperm",
                "model, modelpermentry, etype, eusers", filter.toArray());
        if (modelManagerList != null && modelManagerList.length > 0) {
            for (DynamicObject dynamicObject : modelManagerList) {
                DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject object : modelpermentry) {
                    String etype = object.getString("etype");
                    // For group entries this id is the group's id, because eusers holds whichever
                    // principal the entry names.
                    long userId = object.getLong("eusers.id");
                    if (UserTypeEnum.USER.getCode().equals(userType)) {
                        if (UserTypeEnum.USER.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    } else if (UserTypeEnum.USERGROUP.getCode().equals(userType)) {
                        if (UserTypeEnum.USERGROUP.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    }
                }
            }
        }
        return selectedIds;
    }
}

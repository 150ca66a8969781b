/*
 * Collects the ids of models a user can reach, either through direct function grants in
 * eb_funcperm or through role grants in eb_roleperm; each query yields a set of model ids.
 * ofApplication then keeps only the models whose epm_model reporttype equals the application's
 * index. Any public method given an application therefore runs a second query whenever the first
 * set is not empty.
 */
package kd.epm.eb.common.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 功能权限下的体系：用户对表单的功能授权（eb_funcperm：user、model、formid），
 * 以及经角色授予的体系（eb_roleperm：user、model、entitytype、formid、permitem）。
 */
public class FunPermissionHelper {

    private FunPermissionHelper() {
    }

    /**
     * 当前用户对该表单有功能权限的体系，限于该应用的体系
     */
    public static Set<Long> getEffectiveByPermModel(String formId, ApplicationTypeEnum application) {
        // Both conditions apply together: rows must belong to the current user and to the form.
        Set<Long> modelIds = getAllHasPermModel(new QFilter[]{new QFilter("user", "=", UserUtils.getUserId()),
                new QFilter("formid", "=", formId)});
        return ofApplication(modelIds, application);
    }

    /**
     * 按条件取有功能权限的体系
     */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {
        return models(QueryServiceHelper.query("eb_funcperm", "model", filters));
    }

    /**
     * 用户经角色取得权限的体系
     */
    public static Set<Long> getRoleModel(Long userId, String entityType, ApplicationTypeEnum application) {
        // There is no form or permission-item condition here, so a role grant of any form counts
        // as long as the entity type matches.
        return ofApplication(models(QueryServiceHelper.query("eb_roleperm", "model",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("entitytype", "=", entityType)})), application);
    }

    /**
     * 用户经角色对该表单的该权限项取得权限的体系
     */
    public static Set<Long> getRoleModel(Long userId, String entityType, ApplicationTypeEnum application,
                                         String formId, String permItemId) {
        return ofApplication(models(QueryServiceHelper.query("eb_roleperm", "model",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("entitytype", "=", entityType),
                        new QFilter("formid", "=", formId), new QFilter("permitem", "=", permItemId)})), application);
    }

    private static Set<Long> models(Iterable<DynamicObject> rows) {
        Set<Long> modelIds = new HashSet<>();
        for (DynamicObject row : rows) {
            // The set drops repeated ids, so several grant rows for one model give a single entry.
            modelIds.add(row.getLong("model"));
        }
        return modelIds;
    }

    /**
     * 体系中属于该应用的；应用为空时原样返回
     */
    public static Set<Long> ofApplication(Set<Long> modelIds, ApplicationTypeEnum application) {
        // An empty set returns at once without a query, and a null application returns the same
        // set object unfiltered.
        if (modelIds.isEmpty() || application == null) {
            return modelIds;
        }
        // Selecting "id model" aliases the id as model, so models() reads it the same way it reads
        // the grant tables; models with another reporttype are dropped.
        return models(QueryServiceHelper.query("epm_model", "id model", new QFilter[]{new QFilter("id", "in", modelIds),
                new QFilter("reporttype", "=", application.getIndex())}));
    }
}

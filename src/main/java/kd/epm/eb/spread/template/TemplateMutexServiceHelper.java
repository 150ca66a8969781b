/*
 * Keeps one edit lock per template and model as a row in eb_templatelock holding the template,
 * model and user ids. lock first rejects the call when another user holds the row, then inserts a
 * row for the current user only if no row exists, so a reopen by the same user reuses the lock.
 * unlock deletes only the current user's rows. checkIsLock rejects any holder and checkOtherIsLock
 * only a different user; both name the template in their message.
 */
package kd.epm.eb.spread.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模板的编辑锁（eb_templatelock：template、model、user）：模板被打开编辑时加锁，关闭时释放
 */
public class TemplateMutexServiceHelper {

    private static final String ENTITY = "eb_templatelock";

    /**
     * 模板正被编辑时不允许删除、移动
     */
    public static void checkIsLock(Long templateId, Long modelId) {
        DynamicObject lock = queryLock(templateId, modelId);
        if (lock != null) {
            throw new KDBizException(ResManager.loadResFormat("模板“%1”正在被编辑，请稍后再试。",
                    "TemplateMutexServiceHelper_0", "epm-eb-formplugin", templateName(templateId)));
        }
    }

    /**
     * 模板正被其他用户编辑时不允许再打开编辑
     */
    public static void checkOtherIsLock(Long templateId, Long modelId) {
        DynamicObject lock = queryLock(templateId, modelId);
        if (lock != null && lock.getLong("user") != UserUtils.getUserId()) {
            throw new KDBizException(ResManager.loadResFormat("模板“%1”正在被其他用户编辑，请稍后再试。",
                    "TemplateMutexServiceHelper_1", "epm-eb-formplugin", templateName(templateId)));
        }
    }

    /**
     * 打开编辑时加锁：他人已锁则不允许，本人已锁则保留
     */
    public static void lock(Long templateId, Long modelId) {
        checkOtherIsLock(templateId, modelId);
        // The row is queried again after the check. When the current user already holds it nothing
        // is saved, so reopening does not add a second row.
        if (queryLock(templateId, modelId) == null) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            lock.set("template", templateId);
            lock.set("model", modelId);
            lock.set("user", UserUtils.getUserId());
            SaveServiceHelper.save(new DynamicObject[]{lock});
        }
    }

    /**
     * 关闭时释放本人的锁
     */
    public static void unlock(Long templateId, Long modelId) {
        // Filtering by user leaves a row held by someone else untouched.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("template", "=", templateId),
                new QFilter("model", "=", modelId), new QFilter("user", "=", UserUtils.getUserId())});
    }

    private static DynamicObject queryLock(Long templateId, Long modelId) {
        // queryOne yields one row even if several match; callers only test for its presence or
        // read its user.
        return QueryServiceHelper.queryOne(ENTITY, "id,user", new QFilter[]{new QFilter("template", "=", templateId),
                new QFilter("model", "=", modelId)});
    }

    private static String templateName(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "name",
                new QFilter[]{new QFilter("id", "=", templateId)});
        // Falls back to the id as text when the template no longer exists, so the message still
        // names something.
        return template == null ? String.valueOf(templateId) : template.getString("name");
    }
}

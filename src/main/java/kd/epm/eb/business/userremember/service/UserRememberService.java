/*
 * Reads and writes single values in eb_userremember, addressed by the pair of key and key group.
 * Both methods use the same filter, so a value saved under a pair is the one read back for it.
 * Saving updates the existing row or creates one.
 */
package kd.epm.eb.business.userremember.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;

/**
 * 用户记忆（eb_userremember：key、keygroup、value），键中通常已含用户 id
 */
public class UserRememberService {
    private static final UserRememberService instance = new UserRememberService();

    public static UserRememberService getInstance() {
        return instance;
    }

    /**
     * Both fields must match, so the same key in another group is a separate entry.
     */
    private static QFilter[] filter(String key, String keyGroup) {
        return new QFilter[]{new QFilter("key", "=", key), new QFilter("keygroup", "=", keyGroup)};
    }

    /**
     * 没有记忆时返回值为 null 的记忆项
     */
    public UserRememberEntity getUserRemember(String key, String keyGroup) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("eb_userremember", "key, keygroup, value", filter(key, keyGroup));
        // An entity is always returned, never null; callers check getValue.
        return new UserRememberEntity(key, keyGroup, row == null ? null : row.getString("value"));
    }

    /**
     * 值按文本保存；null 清空记忆
     */
    public void saveRemember(String key, Object value, String keyGroup) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("eb_userremember", "key, keygroup, value", filter(key, keyGroup));
        // With no row yet, a new one is created with the key and group, so the next save of the
        // pair updates it rather than adding another.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("eb_userremember");
            row.set("key", key);
            row.set("keygroup", keyGroup);
        }
        // Example: saving 42 stores "42"; saving null keeps the row but with a null value.
        row.set("value", value == null ? null : String.valueOf(value));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}

/*
 * Immutable, serializable holder for one remembered entry: key, key group and value, all set once
 * in the constructor.
 */
package kd.epm.eb.business.userremember.entity;

import java.io.Serializable;

/**
 * 用户记忆的一项：键、分组与值（没有记忆时值为 null）
 */
public class UserRememberEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String keyGroup;
    private final String value;

    public UserRememberEntity(String key, String keyGroup, String value) {
        this.key = key;
        this.keyGroup = keyGroup;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getKeyGroup() {
        return keyGroup;
    }

    public String getValue() {
        return value;
    }
}

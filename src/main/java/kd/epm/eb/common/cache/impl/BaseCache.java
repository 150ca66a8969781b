/*
 * Common base for cached model objects. It holds id, number and name with plain accessors, plus a
 * getSeq default of 0 that subclasses override so sorting by seq works across types.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * 模型缓存中对象的公共部分：id、编码、名称。
 */
public abstract class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    protected BaseCache() {
    }

    protected BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /** 排序号；有顺序的缓存对象（维度、成员）覆盖。 */
    public int getSeq() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Example output: Member[101,A01]. equals is not overridden, so instances compare by
        // identity.
        return getClass().getSimpleName() + "[" + id + "," + number + "]";
    }
}

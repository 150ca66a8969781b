/*
 * Serializable selected member carrying id, name, number, view, long number, a range code, an
 * exclude flag and its dimension. loadFormCache builds one from a cached member.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 选中的维度成员：成员F7返回的行，及按id、名称、编码传递的成员。
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private Long viewId;
    private String longNumber;
    /**
     * Defaults to the index of RangeEnum.ONLY, and loadFormCache leaves it there.
     */
    private int range = RangeEnum.ONLY.getIndex();
    private boolean exclude;
    /**
     * Only set through setDimension; loadFormCache never fills it.
     */
    private Dimension dimension;

    public Member() {
    }

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** 缓存中的成员，范围为成员本身；成员为空时为 null。 */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cached) {
        // Same as the two-argument form with exclude false.
        return loadFormCache(cached, false);
    }

    /** 缓存中的成员，exclude 为 true 时作为排除成员。 */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cached, boolean exclude) {
        // Null in gives null out, so callers must check the result before use.
        if (cached == null) {
            return null;
        }
        // Copies id, name, number, view and long number from the cache. Range keeps its default
        // and dimension stays null.
        Member member = new Member(cached.getId(), cached.getName(), cached.getNumber());
        member.viewId = cached.getViewId();
        member.longNumber = cached.getLongNumber();
        member.exclude = exclude;
        return member;
    }

    public String getLongNumber() {
        return longNumber;
    }

    /** 成员范围（RangeEnum 的值）。 */
    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    /** 成员所属的维度（模板引用的成员带上维度）。 */
    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}

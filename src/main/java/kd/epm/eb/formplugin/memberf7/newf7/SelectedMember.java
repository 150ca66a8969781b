/*
 * Represents one entry in a member picker's selection. The factories first try to resolve the id
 * as a dimension member, which gives type "A" with the show number falling back to the plain
 * number. Otherwise they try a custom property value from the property cache, which gives type "C"
 * with the show number equal to the number. An id that matches neither gives null. The factories
 * never set level or exclude, so these stay null and false until a caller sets them.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 成员选择控件中已选的一行：成员（类型 A）、属性值（类型 C）或系统变量（类型 E），及其范围、层级、是否排除
 */
public class SelectedMember {

    private Long id;
    private String name;
    private String number;
    private String showNumber;
    private String type;
    /**
     * The scope is passed through unchanged from the caller; nothing in this class interprets it.
     */
    private Integer scope;
    private Integer level;
    private boolean exclude;

    /** 视图中的成员，不是成员时为维度的属性值；都不是时为 null */
    public static SelectedMember of(Long id, Integer scope, View view, MemberPropCache propCache) {
        // view must not be null. When the view has no member with this id, the id falls through to
        // the property-value lookup.
        return of(id, scope, view.getMember(id), propCache);
    }

    public static SelectedMember of(Long id, Integer scope, Dimension dimension, MemberPropCache propCache) {
        return of(id, scope, dimension.getMember(null, id), propCache);
    }

    private static SelectedMember of(Long id, Integer scope, Member member, MemberPropCache propCache) {
        SelectedMember selected = new SelectedMember();
        selected.setId(id);
        selected.setScope(scope);
        if (member != null) {
            selected.setType("A");
            selected.setName(member.getName());
            selected.setNumber(member.getNumber());
            selected.setShowNumber(member.getShowNumber() == null ? member.getNumber() : member.getShowNumber());
            return selected;
        }
        // A null propCache skips the property lookup, so an id that is not a member then yields
        // null instead of a type "C" entry.
        CustomPropertyValue value = propCache == null ? null : propCache.getPropertyValue(id);
        if (value == null) {
            return null;
        }
        selected.setType("C");
        selected.setName(value.getName());
        selected.setNumber(value.getNumber());
        selected.setShowNumber(value.getNumber());
        return selected;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
}

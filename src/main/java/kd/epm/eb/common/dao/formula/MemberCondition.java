/*
 * Serializable value for one condition of a member range. It names a member by id, number, name
 * and long number, or, when prop is true, a property value. It also holds the scope saying which
 * relatives count, the view, and whether the condition removes members. The constructors each fill
 * a different subset of fields and leave the rest null, and ids and view ids are stored as
 * strings. toString renders the condition for display as the name, optionally followed by the
 * scope's name in full-width brackets.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 成员范围中的一个条件：成员、范围（本身、下级等），及是否排除。
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String longNumber;
    /**
     * Range code, also returned by getRange, and looked up through RangeEnum.getRangeByVal when
     * rendering.
     */
    private String scope;
    private String viewId;
    private String viewNumber;
    /**
     * Boxed, so null means the flag was never set, as distinct from false.
     */
    private Boolean removeBoolean;
    private boolean prop;
    /**
     * No setter is shown, so objects built by these constructors report false.
     */
    private boolean variable;
    /**
     * Defaults to true, so toString includes the range unless setShowRange(false) is called.
     */
    private boolean showRange = true;

    public MemberCondition() {
    }

    /** 按成员id（或一个取值）的条件，范围为成员本身。 */
    public MemberCondition(Long id) {
        // String.valueOf on a Long stores its decimal text; a null id becomes the four-letter text
        // "null", not a null field.
        this.id = String.valueOf(id);
    }

    /** 按成员或成员属性值（prop 为 true 时 id 为属性值id）的条件，scope 为范围。 */
    public MemberCondition(Long id, String scope, boolean prop) {
        this.id = String.valueOf(id);
        this.scope = scope;
        this.prop = prop;
    }

    /** 视图下的成员（或属性值）条件，scope 为范围。 */
    public MemberCondition(Long viewId, Long id, String number, String name, String scope) {
        // Both ids are turned into text the same way, so a null viewId is also stored as "null".
        this.viewId = String.valueOf(viewId);
        this.id = String.valueOf(id);
        this.number = number;
        this.name = name;
        this.scope = scope;
    }

    /** 成员条件，scope 为范围。 */
    public MemberCondition(Long id, String number, String name, String longNumber, String scope) {
        // Delegates to the four-text constructor for number, name, long number and scope, then
        // sets id as text.
        this(number, name, longNumber, scope);
        this.id = String.valueOf(id);
    }

    public MemberCondition(String number, String name, String longNumber, String scope) {
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.scope = scope;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getLongNumber() {
        return longNumber;
    }

    /**
     * Alias of getLongNumber with a different letter case, returning the same field.
     */
    public String getLongnumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    /** 范围（RangeEnum 的值）。 */
    public String getRange() {
        // Returns the same field as getScope.
        return scope;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public boolean isProp() {
        return prop;
    }

    /** 是否为变量（取值时自取） */
    public boolean isVariable() {
        return variable;
    }

    /**
     * Alias of setLongNumber with a different letter case, writing the same field.
     */
    public void setLongnumber(String longNumber) {
        setLongNumber(longNumber);
    }

    /** 显示时是否带上范围。 */
    public void setShowRange(boolean showRange) {
        this.showRange = showRange;
    }

    /** 显示文本：名称，需要时带上范围，如“销售部（本身及下级）”。 */
    @Override
    public String toString() {
        // The range is looked up only when showRange is true. If showRange is false or the lookup
        // gives null, the text is just the name; for example name "销售部" with showRange false gives
        // "销售部". String.valueOf turns a null name into "null".
        kd.epm.eb.common.enums.RangeEnum range = showRange ? kd.epm.eb.common.enums.RangeEnum.getRangeByVal(scope) : null;
        return range == null ? String.valueOf(name) : name + "（" + range.getName() + "）";
    }
}

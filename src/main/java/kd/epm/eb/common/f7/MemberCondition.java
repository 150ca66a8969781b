/*
 * One selected member condition inside a template or rule scope: a member, variable or property
 * value with its number, name, long number, scope and view. The number, name and long number have
 * no setters, so they are fixed once the object is built. The remaining fields are filled
 * afterwards through setters.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 模板中选定的成员条件：成员（或变量、属性值）、范围、所在视图
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Also exposed as range through getRange and setRange; those accessors carry JsonIgnore, so
     * JSON handles the value only under the name scope.
     */
    private String scope;
    private String longNumber;
    private Long viewIdLong;
    private boolean variable;
    private boolean prop;
    /**
     * A wrapper type, so null stands for "not set" and is kept apart from false.
     */
    private Boolean removeBoolean;
    private String viewNumber;

    /** 从规则适用范围的 JSON 读出 */
    private MemberCondition() {
    }

    /**
     * Leaves id and viewIdLong null and both variable and prop false.
     */
    public MemberCondition(String number, String name, String scope, String longNumber) {
        this.number = number;
        this.name = name;
        this.scope = scope;
        this.longNumber = longNumber;
    }

    /** 成员（prop 为 true 时为属性值）id 为 id 的条件，range 为范围 */
    public MemberCondition(String number, String name, String range, String longNumber, Long id, boolean prop) {
        // Delegates first so that number, name, scope and longNumber are assigned in one place,
        // then adds the id and the prop flag.
        this(number, name, range, longNumber);
        this.id = id;
        this.prop = prop;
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

    public String getName() {
        return name;
    }

    public String getScope() {
        return scope;
    }

    /** 范围，即 scope */
    @JsonIgnore
    public String getRange() {
        return scope;
    }

    @JsonIgnore
    public void setRange(String range) {
        this.scope = range;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    /** 是否剔除 */
    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}

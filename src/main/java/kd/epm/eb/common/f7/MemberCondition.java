package kd.epm.eb.common.f7;

import java.io.Serializable;

/**
 * 模板中选定的成员条件：成员（或变量、属性值）、范围、所在视图
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String scope;
    private String longNumber;
    private Long viewIdLong;
    private boolean variable;
    private boolean prop;

    public MemberCondition(String number, String name, String scope, String longNumber) {
        this.number = number;
        this.name = name;
        this.scope = scope;
        this.longNumber = longNumber;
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
}

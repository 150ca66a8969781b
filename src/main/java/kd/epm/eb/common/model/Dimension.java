/*
 * Serializable carrier of a dimension's id, name and number, plus its selected members and display
 * settings. Id and name are fixed once built. Number, order, members, view, member entity and the
 * preset flag can all be set.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度及选中的成员：按id、名称、编码传递的维度。
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * Order of the dimension; it is 0 until setSeq is called.
     */
    private int seq;
    /**
     * Starts as an empty list, so getMembers returns null only if setMembers was given null.
     * setMembers replaces the list reference rather than copying into it.
     */
    private List<Member> members = new ArrayList<>(16);
    private Long viewId;
    private String memberModel;
    private boolean preset;

    public Dimension() {
    }

    public Dimension(Long id, String name, String number) {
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

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    /** 维度在业务模型中使用的视图。 */
    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** 成员树实体。 */
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    /** 预置（系统）维度。 */
    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}

/*
 * Concrete dimension stored in templates, and the type Jackson creates for IDimension. It adds the
 * list of user-defined properties shown with the dimension on rows or columns.
 * BatchMembEntity.addDimension builds one through the four-argument constructor and then sets the
 * member model.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/**
 * 模板中的维度，及其在行列上展示的自定义属性
 */
public class DefaultDimension implements IDimension, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String memberModel;
    private Integer dSeq;
    /**
     * Starts empty and is never null, because the setter swaps a null argument for a new empty
     * list.
     */
    private List<PropertyEntry> propertyEntries = new ArrayList<>();

    /**
     * No-argument constructor for Jackson. dSeq then stays null until it is set, while the other
     * constructor always gives it a value.
     */
    public DefaultDimension() {
    }

    public DefaultDimension(Long id, String name, String number, int dSeq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dSeq = dSeq;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getShortNumber() {
        return shortNumber;
    }

    @Override
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    @Override
    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    @Override
    public Integer getDSeq() {
        return dSeq;
    }

    @Override
    public void setDSeq(Integer dSeq) {
        this.dSeq = dSeq;
    }

    public List<PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        // A non-null list is kept as the same object, so later edits by the caller show up here.
        this.propertyEntries = propertyEntries == null ? new ArrayList<>() : propertyEntries;
    }
}

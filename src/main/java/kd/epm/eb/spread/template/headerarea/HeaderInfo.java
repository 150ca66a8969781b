/*
 * Plain data holder for a row-area or column-area header, and the type Jackson creates for
 * IHeaderInfo. Its setters and memberModel sit outside the interface, so code that holds only an
 * IHeaderInfo can read a header but not change it.
 */
package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

/**
 * 模板行区或列区的一个表头
 */
public class HeaderInfo implements IHeaderInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * By the interface's rules this holds one of IHeaderInfo's TYPE_ constants, but the
     * constructor and setter accept any string.
     */
    private String type;
    private String dimNumber;
    private String memberModel;

    public HeaderInfo() {
    }

    /**
     * Takes all six fields; a dimension header passes null for dimNumber.
     */
    public HeaderInfo(Long id, String number, String name, String type, String dimNumber, String memberModel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
}

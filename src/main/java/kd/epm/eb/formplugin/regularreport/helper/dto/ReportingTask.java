/*
 * Mutable bean for one reporting task: its own id, number and name, display names for the period
 * type and scheme, and the id and name of its bizModelId reference. It carries no behaviour; every
 * field is filled through a setter and nothing checks that the values belong together.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

/**
 * 监管报送：报送任务
 */
public class ReportingTask {
    private long id;
    private String number;
    private String name;
    private String periodTypeName;
    private String schemeName;
    /**
     * The bizModelId reference is stored flat as two separate fields, and nothing keeps this id in
     * step with bizModelIdName; the id reads 0 when unset.
     */
    private long bizModelIdId;
    private String bizModelIdName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public String getPeriodTypeName() {
        return periodTypeName;
    }

    public void setPeriodTypeName(String periodTypeName) {
        this.periodTypeName = periodTypeName;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getBizModelIdId() {
        return bizModelIdId;
    }

    public void setBizModelIdId(long bizModelIdId) {
        this.bizModelIdId = bizModelIdId;
    }

    public String getBizModelIdName() {
        return bizModelIdName;
    }

    public void setBizModelIdName(String bizModelIdName) {
        this.bizModelIdName = bizModelIdName;
    }
}

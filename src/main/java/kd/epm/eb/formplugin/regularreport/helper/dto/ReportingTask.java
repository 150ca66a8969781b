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
    private long bizModelIdId;
    private String bizModelIdName;

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriodTypeName(String periodTypeName) {
        this.periodTypeName = periodTypeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public void setBizModelIdId(long bizModelIdId) {
        this.bizModelIdId = bizModelIdId;
    }

    public void setBizModelIdName(String bizModelIdName) {
        this.bizModelIdName = bizModelIdName;
    }
}

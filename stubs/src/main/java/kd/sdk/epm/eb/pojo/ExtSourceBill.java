// Stand-in for the maker's SDK: a bill of an external system behind gathered data.
package kd.sdk.epm.eb.pojo;

import java.io.Serializable;

public class ExtSourceBill implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String pageNum;
    private String pageName;
    private String billNo;
    private String applier;
    private String date;
    private String billStatus;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }

    public String getPageName() { return pageName; }
    public void setPageName(String pageName) { this.pageName = pageName; }

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }

    public String getApplier() { return applier; }
    public void setApplier(String applier) { this.applier = applier; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }
}

// Stand-in for the maker's OLAP operation log library: one logged write to a cube.
package kd.epm.epbs.business.log.olap;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class OlapOpLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long opUserId;
    private String optype;
    private String optarget;
    private Date createTime;
    private Map<String, String> dimMembers;

    public Long getOpUserId() { return opUserId; }
    public void setOpUserId(Long opUserId) { this.opUserId = opUserId; }

    public String getOptype() { return optype; }
    public void setOptype(String optype) { this.optype = optype; }

    public String getOptarget() { return optarget; }
    public void setOptarget(String optarget) { this.optarget = optarget; }

    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }

    public Map<String, String> getDimMembers() { return dimMembers; }
    public void setDimMembers(Map<String, String> dimMembers) { this.dimMembers = dimMembers; }
}

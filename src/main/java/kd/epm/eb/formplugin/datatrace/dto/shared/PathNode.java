/*
 * Serializable bean pairing memNum with memName, with no logic; SearchResultNode holds a list of
 * these as its path.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 搜索结果路径节点共享DTO。
 */
public class PathNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String memNum;
    private String memName;

    public String getMemNum() { return memNum; }
    public void setMemNum(String memNum) { this.memNum = memNum; }

    public String getMemName() { return memName; }
    public void setMemName(String memName) { this.memName = memName; }
}

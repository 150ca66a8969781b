/*
 * Serializable response bean holding a list of SearchResultNode, an int total and a hint string,
 * with no logic.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.formplugin.datatrace.dto.shared.SearchResultNode;

/**
 * 搜索节点响应Resp。
 */
public class SearchNodeResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SearchResultNode> results;
    /**
     * Defaults to 0 and is set independently of results, so it need not equal results.size().
     */
    private int total;
    private String hint;

    public List<SearchResultNode> getResults() { return results; }
    public void setResults(List<SearchResultNode> results) { this.results = results; }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }

    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
}

package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 动态分录页面：标题、表头、行及选中行。
 */
public class DynamicEntryEntityPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private Map<String, String> headerMap;
    private List<Map<String, String>> rowMapList;
    private Map<String, String> paramMap;
    private List<Integer> outputSelectRowIndexIntegerList;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public DynamicEntryEntityPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public DynamicEntryEntityPojo setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
        return this;
    }

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public DynamicEntryEntityPojo setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
        return this;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public DynamicEntryEntityPojo setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
        return this;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public DynamicEntryEntityPojo setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
        return this;
    }
}

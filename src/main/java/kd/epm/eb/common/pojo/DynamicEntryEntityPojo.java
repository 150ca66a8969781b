/*
 * Serializable carrier for a dynamic entry page: a title, header and row maps, parameters,
 * selected row indexes and display settings. Every setter stores the reference it is given and
 * returns this, so a page can be built in one chained expression such as new
 * DynamicEntryEntityPojo().setPageTitleString(t).setHeaderMap(h).setRowMapList(rows). Getters
 * return those same references without copying, so a caller that changes a returned map or list
 * changes this object too. Every field stays null until its setter is called.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Set;
import java.util.List;
import java.util.Map;

/**
 * 动态分录页面：标题、表头、行及选中行。
 */
public class DynamicEntryEntityPojo implements Serializable {

    /**
     * Java serialization compares this value when reading, and a stream written with a different
     * value fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    /**
     * String-to-string map held as given; its iteration order is whatever the Map implementation
     * passed in provides.
     */
    private Map<String, String> headerMap;
    /**
     * One string map per row; the list order is the row order this object keeps.
     */
    private List<Map<String, String>> rowMapList;
    private Map<String, String> paramMap;
    /**
     * Integer indexes of selected rows; nothing here checks them against the size of rowMapList or
     * for duplicates.
     */
    private List<Integer> outputSelectRowIndexIntegerList;

    private Long modelIdLong;
    /**
     * Maps a string key to a boxed Long, so values may be null.
     */
    private Map<String, Long> dimViewMap;
    private List<Map<String, String>> rowNumberMapList;
    private Set<String> hyperLinkHeaderStringSet;
    /**
     * Boxed Boolean, so null is a third state besides true and false, and unboxing a null throws
     * NullPointerException.
     */
    private Boolean mustSelectBoolean;
    private String classNameString;
    /**
     * Held by reference, so one StylePojo set on two pages is the same shared instance.
     */
    private StylePojo stylePojo;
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

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public DynamicEntryEntityPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public DynamicEntryEntityPojo setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
        return this;
    }

    public List<Map<String, String>> getRowNumberMapList() {
        return rowNumberMapList;
    }

    public DynamicEntryEntityPojo setRowNumberMapList(List<Map<String, String>> rowNumberMapList) {
        this.rowNumberMapList = rowNumberMapList;
        return this;
    }

    public Set<String> getHyperLinkHeaderStringSet() {
        return hyperLinkHeaderStringSet;
    }

    public DynamicEntryEntityPojo setHyperLinkHeaderStringSet(Set<String> hyperLinkHeaderStringSet) {
        this.hyperLinkHeaderStringSet = hyperLinkHeaderStringSet;
        return this;
    }

    public Boolean getMustSelectBoolean() {
        return mustSelectBoolean;
    }

    public DynamicEntryEntityPojo setMustSelectBoolean(Boolean mustSelectBoolean) {
        this.mustSelectBoolean = mustSelectBoolean;
        return this;
    }

    public String getClassNameString() {
        return classNameString;
    }

    public DynamicEntryEntityPojo setClassNameString(String classNameString) {
        this.classNameString = classNameString;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public DynamicEntryEntityPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }
}

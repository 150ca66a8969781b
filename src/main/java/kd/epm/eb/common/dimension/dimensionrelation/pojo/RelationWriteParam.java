/*
 * Mutable set of inputs for writing a dimension relation from imported rows: the rows, the
 * relation, the header dimension numbers, a number-to-name map and the model id. All fields start
 * null and are filled through setters, and lists and maps are held as passed.
 */
package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;

/**
 * 写入维度成员关系的参数：导入的数据行（每列一个维度的成员编码）、列对应的维度编码（head）、维度编码 → 名称（propertyMap）
 */
public class RelationWriteParam {

    /**
     * Each array holds one cell per column, aligned by index with head.
     */
    private List<String[]> dataList;
    private DimRelation dimRelation;
    /**
     * head.get(i) is the dimension number for column i of every data row.
     */
    private List<String> head;
    private Map<String, String> propertyMap;
    private Long modelId;

    public List<String[]> getDataList() {
        return dataList;
    }

    public void setDataList(List<String[]> dataList) {
        this.dataList = dataList;
    }

    public DimRelation getDimRelation() {
        return dimRelation;
    }

    public void setDimRelation(DimRelation dimRelation) {
        this.dimRelation = dimRelation;
    }

    public List<String> getHead() {
        return head;
    }

    public void setHead(List<String> head) {
        this.head = head;
    }

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}

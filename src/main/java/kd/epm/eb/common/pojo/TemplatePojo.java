/*
 * Serializable identity of a report template: a Long id, a number, a name and the Long id of its
 * data set, each with a one-line getter and a void setter.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 报表模板的标识：id、编码、名称与所属数据集。
 */
public class TemplatePojo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so compare ids with equals rather than ==.
     */
    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;
    /**
     * Data set id kept beside the template; OlapPojo has its own dataSetId field, and nothing here
     * links the two.
     */
    private Long datasetIdLong;

    public Long getTemplateIdLong() { return templateIdLong; }
    public void setTemplateIdLong(Long templateIdLong) { this.templateIdLong = templateIdLong; }

    public String getTemplateNumberString() { return templateNumberString; }
    public void setTemplateNumberString(String templateNumberString) { this.templateNumberString = templateNumberString; }

    public String getTemplateNameString() { return templateNameString; }
    public void setTemplateNameString(String templateNameString) { this.templateNameString = templateNameString; }

    public Long getDatasetIdLong() { return datasetIdLong; }
    public void setDatasetIdLong(Long datasetIdLong) { this.datasetIdLong = datasetIdLong; }
}

/*
 * Plain mutable holder of four values with getters and setters and no checks; the ids are
 * primitive longs, so an unset one reads as 0 rather than null, while the two strings stay null
 * until set.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

/**
 * 监管报送：一份报告的下载参数（组织、模板、文件名与下载地址）
 */
public class JqDownloadParam {
    private long entityId;
    private long templateId;
    private String fileName;
    private String url;

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

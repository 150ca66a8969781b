/*
 * Carries the settings of one import run as a plain mutable bean. Every field is null until its
 * setter is called, and no value is checked here, so readers must handle an unset import type,
 * model id, index or directory themselves.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * 体系导入的参数：导入方式（"3" 为只导入数据，不检查成员）、目标体系、传输文件的索引与解压目录
 */
public class DataModelImportParam {

    private String importType;
    private Long toModelID;
    private JSONObject indexObject;
    private String tmpDir;

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public Long getToModelID() {
        return toModelID;
    }

    public void setToModelID(Long toModelID) {
        this.toModelID = toModelID;
    }

    public JSONObject getIndexObject() {
        return indexObject;
    }

    public void setIndexObject(JSONObject indexObject) {
        this.indexObject = indexObject;
    }

    public String getTmpDir() {
        return tmpDir;
    }

    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }
}

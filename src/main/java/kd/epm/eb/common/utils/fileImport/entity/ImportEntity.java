/*
 * Mutable, serializable definition that FileImportUtils reads to build a template sheet; every
 * field starts null and must be set through the setters before the template is built.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 导入模板的定义：文件名、工作表标题、填写说明、各列表头（列序号 → 表头）
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String templateName;
    private String sheetTitle;
    private String sheetNotes;
    /**
     * Keys are column indices as decimal strings ("0" for column A) that FileImportUtils parses
     * with Integer.parseInt; the setter keeps the given map itself.
     */
    private Map<String, Header> sheetHeaderMap;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }
}

/*
 * Shared state handed to lock and style controllers. It keeps the spreadsheet manager and template
 * fixed, and collects the cells to lock and the area styles that controllers add. The two lists
 * are created once and returned directly, so every controller appends to the same lists. The style
 * pojo and the read-only map are set by callers and stay null until then.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 锁定与样式控制器的上下文：表格管理、模板，控制器记下的锁定单元格与区域样式
 */
public class SpreadLockContext {

    private final IEbSpreadManager spreadManager;
    private final ITemplateModel templateModel;
    /**
     * Returned as-is by getLockCells, so controllers add to it directly; duplicates are not
     * filtered.
     */
    private final List<ECell> lockCells = new ArrayList<>(16);
    private final List<Map<String, Object>> areasStyles = new ArrayList<>(16);
    private TemplateStylePojo templateStylePojo;
    /** 分区 → 各条只读设置（维度 → 成员编码） */
    private Map<String, List<Map<String, Set<String>>>> rowColReadOnlySettingMap;

    public SpreadLockContext(IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        this.spreadManager = spreadManager;
        this.templateModel = templateModel;
    }

    public IEbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    /**
     * This is always the first sheet of the manager's book; no other sheet is reached through this
     * context.
     */
    public ISheet getSheet() {
        return spreadManager.getEbook().getSheet(0);
    }

    public List<ECell> getLockCells() {
        return lockCells;
    }

    public List<Map<String, Object>> getAreasStyles() {
        return areasStyles;
    }

    /** 记下从 (row, col) 起 rowCount 行、colCount 列的区域样式 */
    public void addAreaStyle(int row, int col, int rowCount, int colCount, Map<String, Object> style) {
        // For example, addAreaStyle(2, 3, 1, 4, s) appends {r=2, c=3, rc=1, cc=4, s=s}, and the
        // linked map keeps that key order.
        Map<String, Object> area = new LinkedHashMap<>(8);
        area.put("r", row);
        area.put("c", col);
        area.put("rc", rowCount);
        area.put("cc", colCount);
        area.put("s", style);
        areasStyles.add(area);
    }

    public TemplateStylePojo getTemplateStylePojo() {
        return templateStylePojo;
    }

    public void setTemplateStylePojo(TemplateStylePojo templateStylePojo) {
        this.templateStylePojo = templateStylePojo;
    }

    /**
     * This is null until the setter is called, and the map is stored and returned without copying.
     */
    public Map<String, List<Map<String, Set<String>>>> getRowColReadOnlySettingMap() {
        return rowColReadOnlySettingMap;
    }

    public void setRowColReadOnlySettingMap(Map<String, List<Map<String, Set<String>>>> rowColReadOnlySettingMap) {
        this.rowColReadOnlySettingMap = rowColReadOnlySettingMap;
    }
}

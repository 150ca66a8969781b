/*
 * Handles template cell formulas, held in a map from cell position to a small map with formulaType
 * and formula. showFormulaPage2 opens the setting form for the selected cell, and
 * handleCellFormulaReturnValue writes what that form returns into the map and the spread.
 * clearFormulas removes entries. replaceFormulaCellValue later fills formula cells with runtime
 * values taken from ofDatasMap and the page dimension members. Every writer updates the map first
 * and then pushes only the changed cells to the container in one call.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 模板单元格公式：公式存于模板的公式设置（单元格位置 → formulaType、formula），显示时以取值（页面维成员、组织名称）替换。
 * formulaType 为维度编码时取该页面维的当前成员名称，为 ENTITY_PAGEVIEW 时取页面上的组织名称。
 */
public class TemplateFormulaUtil {

    /**
     * Form id of the formula setting page that showFormulaPage2 opens.
     */
    public static final String FORM_ID = "eb_templateformulasetting";
    public static final String FORMULA_TYPE = "formulaType";
    public static final String FORMULA = "formula";
    public static final String RETURN_POJO = "templateFormulaSettingReturnPojo";

    /**
     * The class has no instance fields, so one shared instance can serve every caller.
     */
    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }

    /** 公式设置中是否有类型为该维度的公式 */
    public static boolean hasSetFormula(Map<String, Map<String, String>> formulaMap, String dimNum) {
        // A null map or a null dimension number means no formula.
        if (formulaMap == null || dimNum == null) {
            return false;
        }
        // For the entity dimension the formula type is ENTITY_PAGEVIEW, so both that type and the
        // dimension number itself count as a match; for any other dimension both checks compare
        // against dimNum.
        String entityType = SysDimensionEnum.Entity.getNumber().equals(dimNum) ? FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber() : dimNum;
        for (Map<String, String> formula : formulaMap.values()) {
            String type = formula.get(FORMULA_TYPE);
            if (dimNum.equals(type) || entityType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** 替换公式取值所需的上下文 */
    public static Map<String, Object> ofDatasMap(String processType, Long taskProcessId, String entityNumber, String dataUnit,
                                                 Long modelId, int displayType, Long entityViewId, String entityPageView) {
        // These keys are read back later: entityNumber, modelId, entityViewId and entityPageView
        // by replaceFormulaCellValue and currentEntityName.
        Map<String, Object> datas = new HashMap<>(16);
        datas.put("processType", processType);
        datas.put("taskProcessId", taskProcessId);
        datas.put("entityNumber", entityNumber);
        datas.put("dataUnit", dataUnit);
        datas.put("modelId", modelId);
        datas.put("displayType", displayType);
        datas.put("entityViewId", entityViewId);
        datas.put("entityPageView", entityPageView);
        return datas;
    }

    /** 可设公式的维度：页面维（编码 → 名称） */
    public Map<String, String> getFormulaDimMap(ITemplateModel templateModel) {
        Map<String, String> dims = new LinkedHashMap<>(8);
        // A template without page dimension entries gives an empty map.
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                dims.put(entry.getDimension().getNumber(), entry.getDimension().getName());
            }
        }
        return dims;
    }

    /** 打开所选单元格的公式设置 */
    public void showFormulaPage2(AbstractFormPlugin plugin, SpreadSelector selector, ITemplateModel templateModel, boolean fixTemplate) {
        // Without a selection a tip is shown and no form opens.
        if (selector == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择单元格。", "TemplateFormulaUtil_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TemplateFormulaSettingOpenPojo openPojo = new TemplateFormulaSettingOpenPojo();
        openPojo.setModelId(templateModel.getModelId());
        openPojo.setTemplateId(templateModel.getTemplateIdLong());
        openPojo.setRectString(selector.getRect());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The open pojo is passed as Base64 text and the dimension map as JSON.
        parameter.setCustomParam("templateFormulaSettingOpenPojo", SerializationUtils.serializeToBase64(openPojo));
        parameter.setCustomParam("formulaDimMap", SerializationUtils.toJsonString(getFormulaDimMap(templateModel)));
        parameter.setCustomParam("fixTemplate", fixTemplate);
        // Only the formula at the selection's start position is passed, so a multi-cell selection
        // opens with the first cell's formula.
        Map<String, String> current = templateModel.getFormulaMap() == null ? null : templateModel.getFormulaMap().get(selector.getStartPosition());
        if (current != null) {
            parameter.setCustomParam(FORMULA, SerializationUtils.toJsonString(current));
        }
        // setFormula is the action id the plugin receives when the page closes.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "setFormula"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 公式设置页的返回（formulaType、formula）写入所选区域的每个单元格；返回要求清空时清除区域内的公式。
     * 单元格显示公式所引用维度的名称。
     */
    public void handleCellFormulaReturnValue(SpreadSelector selector, SpreadContainer container, Map<String, Map<String, String>> formulaMap,
                                             Map<String, String> returnValue, Map<String, String> formulaDimMap) {
        String type = returnValue.get(FORMULA_TYPE);
        TemplateFormulaSettingReturnPojo returnPojo = returnValue.get(RETURN_POJO) == null ? null
                : SerializationUtils.deSerializeFromBase64(returnValue.get(RETURN_POJO));
        // Clearing happens when no type comes back or when the returned pojo asks for it;
        // otherwise the type and formula are applied to every cell of the region.
        boolean clear = StringUtils.isEmpty(type) || returnPojo != null && Boolean.TRUE.equals(returnPojo.getClearBoolean());
        List<ECell> cells = new ArrayList<>(8);
        // Walks the selected rectangle row by row; a selection from row 1, col 2 to row 2, col 3
        // touches four positions.
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                String pos = ExcelUtils.xy2Pos(col, row);
                ECell cell = new ECell();
                cell.setRow(row);
                cell.setCol(col);
                if (clear) {
                    // In clear mode a position without a formula is skipped, so only cells that
                    // lost a formula are sent, and they carry no value.
                    if (formulaMap.remove(pos) == null) {
                        continue;
                    }
                } else {
                    Map<String, String> formula = new HashMap<>(4);
                    formula.put(FORMULA_TYPE, type);
                    formula.put(FORMULA, returnValue.get(FORMULA));
                    // Each cell gets its own map, so a later edit to one position does not affect
                    // another.
                    formulaMap.put(pos, formula);
                    String dimName = formulaDimMap == null ? null : formulaDimMap.get(type);
                    // The cell shows the name of the referenced dimension when formulaDimMap knows
                    // the type; otherwise it shows the formula text itself.
                    cell.setValue(dimName != null ? dimName : returnValue.get(FORMULA));
                }
                cells.add(cell);
            }
        }
        // The container is called once for the whole region, and not at all when nothing changed.
        if (!cells.isEmpty()) {
            container.updateCellValue2(cells);
        }
    }

    /** 清除这些单元格的公式及其显示 */
    public void clearFormulas(SpreadContainer container, Map<String, Map<String, String>> formulaMap, Set<String> keys) {
        List<ECell> cells = new ArrayList<>(keys.size());
        for (String pos : keys) {
            // Keys without a formula are skipped, so unknown positions neither fail nor reach the
            // container.
            if (formulaMap.remove(pos) == null) {
                continue;
            }
            // The position is turned back into a point whose x is the column and whose y is the
            // row.
            kd.epm.eb.common.utils.Point point = ExcelUtils.pos2Point(pos);
            ECell cell = new ECell();
            cell.setRow(point.y);
            cell.setCol(point.x);
            cells.add(cell);
        }
        if (!cells.isEmpty()) {
            container.updateCellValue2(cells);
        }
    }

    /**
     * 公式单元格显示取值：维度公式取该页面维当前成员的名称（dimMemMap），组织公式取页面上的组织名称，
     * 没有时取当前组织（datasMap 的 entityNumber，按 entityViewId 视图）的名称
     */
    public void replaceFormulaCellValue(SpreadContainer container, Map<String, Map<String, String>> formulaMap,
                                        Map<String, Object> datasMap, Map<String, String> dimMemMap) {
        // There is nothing to fill when the template has no formulas.
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        List<ECell> cells = new ArrayList<>(formulaMap.size());
        for (Map.Entry<String, Map<String, String>> entry : formulaMap.entrySet()) {
            String type = entry.getValue().get(FORMULA_TYPE);
            Object value;
            if (FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber().equals(type)) {
                // The organization name on the page wins; the current organization's name is
                // looked up only when that name is absent.
                value = datasMap.get("entityPageView") != null ? datasMap.get("entityPageView") : currentEntityName(datasMap);
            } else {
                // Any other type is a dimension number and takes that page dimension's current
                // member name from dimMemMap.
                value = dimMemMap.get(type);
            }
            // Cells with no value to show are left as they are.
            if (value == null) {
                continue;
            }
            kd.epm.eb.common.utils.Point point = ExcelUtils.pos2Point(entry.getKey());
            ECell cell = new ECell();
            cell.setRow(point.y);
            cell.setCol(point.x);
            cell.setValue(value);
            cells.add(cell);
        }
        if (!cells.isEmpty()) {
            container.updateCellValue2(cells);
        }
    }

    private String currentEntityName(Map<String, Object> datasMap) {
        String entityNumber = (String) datasMap.get("entityNumber");
        Long modelId = (Long) datasMap.get("modelId");
        // Returns null, which leaves the cell unchanged, when the entity number or the model id is
        // missing from datasMap.
        if (StringUtils.isEmpty(entityNumber) || modelId == null) {
            return null;
        }
        // Resolves the member in the entity dimension under the view id from datasMap; an unknown
        // number gives null.
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Entity.getNumber(), (Long) datasMap.get("entityViewId"), entityNumber);
        return member == null ? null : member.getName();
    }
}

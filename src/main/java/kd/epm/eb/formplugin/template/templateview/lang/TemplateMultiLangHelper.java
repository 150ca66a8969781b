/*
 * Keeps the text of each cell of a saved template in eb_templatemultilang, one row per model,
 * template, row and column. The helper holds the model id and template model from its constructor
 * and updates that row whenever a cell value changes.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 模板单元格的多语言文本（eb_templatemultilang：model、template、row、col、content）
 */
public class TemplateMultiLangHelper {

    private static final String ENTITY = "eb_templatemultilang";

    private final Long modelId;
    private final ITemplateModel templateModel;

    public TemplateMultiLangHelper(Long modelId, ITemplateModel templateModel, IFormView view) {
        this.modelId = modelId;
        this.templateModel = templateModel;
    }

    /**
     * 单元格内容变动后同步它的多语言文本：清空的单元格去掉文本，否则记下新内容；未保存的模板没有文本
     */
    public void updateCellContent(CellValueEvent cellValueEvent) {
        Long templateId = templateModel.getTemplateIdLong();
        if (templateId == null || templateId == 0L) {
            return;
        }
        ECell cell = cellValueEvent.getCell();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("template", "=", templateId));
        filter.and(new QFilter("row", "=", cell.getRow()));
        filter.and(new QFilter("col", "=", cell.getCol()));
        Object value = cell.getValue();
        // The same four-field filter drives both paths. A null or blank value deletes the row; any
        // other value loads the existing row and updates it, or creates a new row with the keys
        // filled in.
        if (value == null || StringUtils.isEmpty(value.toString())) {
            DeleteServiceHelper.delete(ENTITY, filter.toArray());
            return;
        }
        DynamicObject text = BusinessDataServiceHelper.loadSingle(ENTITY, filter.toArray());
        if (text == null) {
            text = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            text.set("model", modelId);
            text.set("template", templateId);
            text.set("row", cell.getRow());
            text.set("col", cell.getCol());
        }
        // The value is stored as its toString text, so a cell at row 3, column 2 set to Revenue
        // ends with one row whose content is Revenue.
        text.set("content", value.toString());
        SaveServiceHelper.save(text);
    }
}

/*
 * Builds an ITemplateModel from a template record: the JSON in its data field gives the layout,
 * and the record's own columns then overwrite the base info. The returned model always has base
 * info, so callers need not check it for null. A null record gives null.
 */
package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModel;

/**
 * 从模板（eb_templateentity）解析模板模型：模型为 data 字段中的 JSON，基本信息取模板自身的字段
 */
public class TemplateHelper {

    private TemplateHelper() {
    }

    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        if (template == null) {
            return null;
        }
        String data = template.getString("data");
        // An empty data field yields a blank model instead of a parse attempt.
        TemplateModel model = StringUtils.isEmpty(data) ? new TemplateModel()
                : SerializationUtils.fromJsonString(data, TemplateModel.class);
        BgTemplate info = model.getTemplateBaseInfo();
        // The parsed JSON may carry no base info, so one is created to give the copies below a
        // target.
        if (info == null) {
            info = new BgTemplate();
            model.setTemplateBaseInfo(info);
        }
        info.setId(template.getLong("id"));
        info.setNumber(template.getString("number"));
        info.setName(template.getString("name"));
        info.setTemplatetype(template.getInt("templatetype"));
        info.setDatasetID(template.getLong("dataset"));
        // Must follow the dataset line, because the business model is looked up from the dataset
        // id just stored.
        info.setBizModel(DatasetServiceHelper.getBusModelIdByDataset(info.getDatasetID()));
        info.setModelID(template.getLong("model"));
        // getModelId already falls back to the base info's model set on the line above. So this
        // mainly replaces a stored model id of 0 with the record's model.
        if (model.getModelId() == null || model.getModelId() == 0L) {
            model.setModelId(template.getLong("model"));
        }
        return model;
    }
}

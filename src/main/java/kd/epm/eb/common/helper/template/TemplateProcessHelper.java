/*
 * Static helpers for template style schemes and row and column read-only settings, all backed by
 * BOS entities. A scheme row keeps its id, number, name, model and default and preset flags as
 * columns. Its border, row, column and cell styles sit in styleinfo as one serialized
 * TemplateStylePojo. toPojo and saveStyle convert in both directions, the name travelling as a
 * Base64 LocaleString. Templates point to a scheme by number within the same model; when that link
 * is missing, getTemplateStylePojo falls back to the model's default scheme.
 */
package kd.epm.eb.common.helper.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 动态模板的样式方案（eb_templatestyle）：读取、默认方案、预制方案、删除。
 * 方案的行、列、单元格样式以 Base64 序列化保存在字段 styleinfo 中；模板通过 templatestylenumber 引用方案。
 */
public class TemplateProcessHelper {

    public static final String STYLE_ENTITY = "eb_templatestyle";
    /**
     * toPojo reads every one of these columns, so any query whose result goes through toPojo must
     * select at least these fields.
     */
    private static final String STYLE_FIELDS = "id,number,name,model,isdefault,preset,styleinfo";

    /**
     * 新建模板：打开模板基本信息界面，关闭时回传序列化的 BgTemplate
     */
    public static void open(IFormView view, OpenTemplatePojo openTemplatePojo, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_templatebaseinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bgTemplateType", openTemplatePojo.getBgTemplateTypeEnumNameString());
        showParameter.setCustomParam("tempversion", openTemplatePojo.getVersionString());
        if (openTemplatePojo.getCustomParamMap() != null) {
            // Entries from the map are applied after the fixed parameters, so a map key named
            // bgTemplateType or tempversion overrides them.
            openTemplatePojo.getCustomParamMap().forEach(showParameter::setCustomParam);
        }
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    public static TemplateStylePojo getByIdTemplateStylePojo(Long styleId) {
        // A null id returns null without querying.
        if (styleId == null) {
            return null;
        }
        DynamicObject style = QueryServiceHelper.queryOne(STYLE_ENTITY, STYLE_FIELDS,
                new QFilter[]{new QFilter("id", "=", styleId)});
        return toPojo(style);
    }

    /**
     * 模板引用的样式方案；模板未引用方案或方案已不存在时为 null
     */
    public static TemplateStylePojo getByTemplateIdTemplateStylePojo(Long templateId, Long modelId) {
        // An id of 0 is treated the same as no template.
        if (templateId == null || templateId == 0L) {
            return null;
        }
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,templatestylenumber",
                new QFilter[]{new QFilter("id", "=", templateId)});
        // A missing template row, or a blank style number, returns null so the caller can fall
        // back to the default.
        if (template == null || template.getString("templatestylenumber") == null
                || template.getString("templatestylenumber").isEmpty()) {
            return null;
        }
        // Filters by model as well as number, so a scheme with the same number in another model is
        // never returned.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=",
                template.getString("templatestylenumber")));
        return toPojo(QueryServiceHelper.queryOne(STYLE_ENTITY, STYLE_FIELDS, new QFilter[]{filter}));
    }

    public static TemplateStylePojo getDefaultTemplateStylePojoByModelId(Long modelId) {
        // Only setDefaultTemplateStyleById clears the flag on other rows, so that is what keeps a
        // single default per model.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("isdefault", "=", true));
        return toPojo(QueryServiceHelper.queryOne(STYLE_ENTITY, STYLE_FIELDS, new QFilter[]{filter}));
    }

    /**
     * 模板的样式方案，未引用方案时取体系的默认方案
     */
    public static TemplateStylePojo getTemplateStylePojo(IPageCache pageCache, Long templateId, Long modelId) {
        TemplateStylePojo pojo = getByTemplateIdTemplateStylePojo(templateId, modelId);
        return pojo != null ? pojo : getDefaultTemplateStylePojoByModelId(modelId);
    }

    /**
     * 删除方案；引用它的模板清空引用，即重置为默认方案
     */
    public static void deleteTemplateStyle(Long styleId) {
        DynamicObject style = QueryServiceHelper.queryOne(STYLE_ENTITY, "id,number,model",
                new QFilter[]{new QFilter("id", "=", styleId)});
        // An unknown id changes nothing.
        if (style == null) {
            return;
        }
        QFilter templateFilter = new QFilter("model", "=", style.get("model"))
                .and(new QFilter("templatestylenumber", "=", style.getString("number")));
        DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity", "id,templatestylenumber",
                templateFilter.toArray());
        for (DynamicObject template : templates) {
            // Clearing the reference makes getTemplateStylePojo fall back to the model default for
            // these templates.
            template.set("templatestylenumber", null);
        }
        if (templates.length > 0) {
            SaveServiceHelper.update(templates);
        }
        // References are cleared before the row is deleted, so templates never point to a missing
        // scheme number after this call.
        DeleteServiceHelper.delete(STYLE_ENTITY, new QFilter[]{new QFilter("id", "=", styleId)});
    }

    /**
     * 设为体系内唯一的默认方案
     */
    public static void setDefaultTemplateStyleById(Long styleId) {
        DynamicObject style = QueryServiceHelper.queryOne(STYLE_ENTITY, "id,model",
                new QFilter[]{new QFilter("id", "=", styleId)});
        if (style == null) {
            return;
        }
        DynamicObject[] styles = BusinessDataServiceHelper.load(STYLE_ENTITY, "id,isdefault",
                new QFilter("model", "=", style.get("model")).toArray());
        for (DynamicObject each : styles) {
            // Every scheme in the model is rewritten: true for the given id, false for all others.
            // An id that is not found leaves the flags unchanged, because of the early return.
            each.set("isdefault", Objects.equals(each.getLong("id"), styleId));
        }
        SaveServiceHelper.update(styles);
    }

    /**
     * 为体系插入预制方案，预制方案即默认方案
     */
    public static Long insertPresetTemplateStyleCollection(Long modelId) {
        TemplateStylePojo preset = new TemplateStylePojo();
        // A new global id makes saveStyle find no existing row, so it always inserts.
        preset.setIdLong(GlobalIdUtil.genGlobalLongId());
        preset.setNumberString("preset_default");
        // Stored as a Base64 LocaleString so that saveStyle can deserialize it into the name
        // column.
        preset.setNameString(SerializationUtils.serializeToBase64(new LocaleString("默认方案")));
        preset.setDefaultBoolean(true);
        preset.setPresetBoolean(true);
        preset.setBorderColorString("#D9D9D9");
        RowPojo rowPojo = new RowPojo();
        rowPojo.setShowNameString(String.valueOf(MemberDisplayTypeEnum.NAME.getIndex()));
        rowPojo.setBackgroundColorString("#F2F2F2");
        rowPojo.setForeColorString("#333333");
        rowPojo.setAlignAndFontPojo(getDefaultAlignAndFontPojo());
        preset.setRowPojo(rowPojo);
        ColumnPojo columnPojo = new ColumnPojo();
        columnPojo.setShowNameString(String.valueOf(MemberDisplayTypeEnum.NAME.getIndex()));
        columnPojo.setBackgroundColorString("#F2F2F2");
        columnPojo.setForeColorString("#333333");
        columnPojo.setAlignAndFontPojo(getDefaultAlignAndFontPojo());
        preset.setColumnPojo(columnPojo);
        CellPojo cellPojo = new CellPojo();
        cellPojo.setInputBackgroundColorString("#FFFFFF");
        cellPojo.setReadOnlyBackgroundColorString("#F5F5F5");
        cellPojo.setForeColorString("#333333");
        cellPojo.setEmptyRowColumnString("0");
        cellPojo.setAlignAndFontPojo(getDefaultAlignAndFontPojo());
        preset.setCellPojo(cellPojo);
        boolean hasDefault = QueryServiceHelper.exists(STYLE_ENTITY,
                new QFilter("model", "=", modelId).and(new QFilter("isdefault", "=", true)).toArray());
        // Overrides the earlier true: the preset becomes the default only when the model has none
        // yet, so an existing default is kept.
        preset.setDefaultBoolean(!hasDefault);
        saveStyle(modelId, preset);
        return preset.getIdLong();
    }

    public static AlignAndFontPojo getDefaultAlignAndFontPojo() {
        // A new object is returned on each call, so the row, column and cell styles each get their
        // own instance and never share edits.
        AlignAndFontPojo pojo = new AlignAndFontPojo();
        pojo.setHorizontalString("mid");
        pojo.setVerticalString("mid");
        pojo.setFontSizeInteger(12);
        return pojo;
    }

    /**
     * 两个方案的样式内容是否不同（不比较 id、编码、名称、默认标识）
     */
    public static boolean checkStyleChangedBoolean(TemplateStylePojo a, TemplateStylePojo b) {
        if (a == null || b == null) {
            // Two nulls count as unchanged; exactly one null counts as changed.
            return a != b;
        }
        // Builds copies that hold only the border, row, column and cell content and compares their
        // JSON text, which is how the identity and flag fields are left out of the comparison.
        return !Objects.equals(JSON.toJSONString(contentPojo(a)), JSON.toJSONString(contentPojo(b)));
    }

    /**
     * 新增或更新方案行
     */
    public static void saveStyle(Long modelId, TemplateStylePojo pojo) {
        // A null id skips the lookup, so the scheme is always inserted.
        DynamicObject[] exists = pojo.getIdLong() == null ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(STYLE_ENTITY, STYLE_FIELDS,
                new QFilter[]{new QFilter("id", "=", pojo.getIdLong())});
        DynamicObject style = exists.length > 0 ? exists[0] : BusinessDataServiceHelper.newDynamicObject(STYLE_ENTITY);
        // The model, id and preset flag are written only on insert, so a later save never moves a
        // scheme to another model or changes its preset flag.
        if (exists.length == 0) {
            style.set("id", pojo.getIdLong());
            style.set("model", modelId);
            style.set("preset", Boolean.TRUE.equals(pojo.getPresetBoolean()));
        }
        style.set("number", pojo.getNumberString());
        // A null name leaves the stored name unchanged.
        if (pojo.getNameString() != null) {
            style.set("name", SerializationUtils.deSerializeFromBase64(pojo.getNameString()));
        }
        // A null default flag is saved as false; other rows' default flags are not touched here.
        style.set("isdefault", Boolean.TRUE.equals(pojo.getDefaultBoolean()));
        style.set("styleinfo", content(pojo));
        SaveServiceHelper.save(new DynamicObject[]{style});
    }

    private static String content(TemplateStylePojo pojo) {
        return SerializationUtils.serializeToBase64(contentPojo(pojo));
    }

    private static TemplateStylePojo contentPojo(TemplateStylePojo pojo) {
        // The copy shares the row, column and cell objects with the source rather than cloning
        // them.
        TemplateStylePojo content = new TemplateStylePojo();
        content.setBorderColorString(pojo.getBorderColorString());
        content.setRowPojo(pojo.getRowPojo());
        content.setColumnPojo(pojo.getColumnPojo());
        content.setCellPojo(pojo.getCellPojo());
        return content;
    }

    private static TemplateStylePojo toPojo(DynamicObject style) {
        if (style == null) {
            return null;
        }
        String info = style.getString("styleinfo");
        // Empty styleinfo gives a blank pojo; the column values below are overlaid in both cases.
        TemplateStylePojo pojo = info == null || info.isEmpty() ? new TemplateStylePojo()
                : (TemplateStylePojo) SerializationUtils.deSerializeFromBase64(info);
        pojo.setIdLong(style.getLong("id"));
        pojo.setNumberString(style.getString("number"));
        Object name = style.get("name");
        // A name that is not a LocaleString is wrapped in one, then Base64-encoded, so
        // getNameString always has the form that saveStyle expects.
        pojo.setNameString(name == null ? null : SerializationUtils.serializeToBase64(
                name instanceof LocaleString ? name : new LocaleString(String.valueOf(name))));
        pojo.setDefaultBoolean(style.getBoolean("isdefault"));
        pojo.setPresetBoolean(style.getBoolean("preset"));
        return pojo;
    }

    private static final String READONLY_ENTITY = "eb_dyntempl_readonlymems";

    /**
     * 打开行（列）成员只读、隐藏设置
     */
    public static void openMemberSetting(IFormView view, CloseCallBack closeCallBack, boolean isRow, Map<String, Object> params) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dynamictemplatemembersetting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // isRow is set after the map entries, so it always wins over a map key of the same name.
        params.forEach(showParameter::setCustomParam);
        showParameter.setCustomParam("isRow", isRow);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 模板的行列成员只读、隐藏设置，每个分区一行，成员条件以 Base64 序列化保存在 readonlyinfo 中
     */
    public static List<TemplateRowColReadOnlySettingPojo> queryReadOnlySettingPojoList(Long templateId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(READONLY_ENTITY, "id,model,template,partnumber,isrow,seq,settingtype,readonlyinfo",
                new QFilter[]{new QFilter("template", "=", templateId)});
        List<TemplateRowColReadOnlySettingPojo> pojos = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            TemplateRowColReadOnlySettingPojo pojo = new TemplateRowColReadOnlySettingPojo();
            pojo.setModelId(row.getLong("model"));
            pojo.setTemplateId(row.getLong("template"));
            pojo.setPartNumber(row.getString("partnumber"));
            pojo.setIsRow(row.getBoolean("isrow"));
            pojo.setSeq(row.getInt("seq"));
            pojo.setSettingType(MemberSettingTypeEnum.getByNumber(row.getString("settingtype")));
            // Each row's member conditions come back as the deserialized object stored in
            // readonlyinfo.
            pojo.setReadOnlyInfoMap(SerializationUtils.deSerializeFromBase64(row.getString("readonlyinfo")));
            pojos.add(pojo);
        }
        // Sorted by seq ascending whatever the load order, so callers can rely on partition order.
        pojos.sort(Comparator.comparingInt(TemplateRowColReadOnlySettingPojo::getSeq));
        return pojos;
    }

    public static void deleteReadOnlySettingById(Long templateId, Long modelId) {
        // Removes every setting row of the template within the given model.
        DeleteServiceHelper.delete(READONLY_ENTITY, new QFilter[]{new QFilter("template", "=", templateId),
                new QFilter("model", "=", modelId)});
    }

    public static DynamicObject[] convertReadOnlySettingsToDynamicObjects(List<TemplateRowColReadOnlySettingPojo> pojos) {
        // Builds new, unsaved objects in list order; no id is set, and a null setting type is
        // stored as null.
        DynamicObject[] rows = new DynamicObject[pojos.size()];
        for (int i = 0; i < rows.length; i++) {
            TemplateRowColReadOnlySettingPojo pojo = pojos.get(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(READONLY_ENTITY);
            row.set("model", pojo.getModelId());
            row.set("template", pojo.getTemplateId());
            row.set("partnumber", pojo.getPartNumber());
            row.set("isrow", pojo.isRow());
            row.set("seq", pojo.getSeq());
            row.set("settingtype", pojo.getSettingType() == null ? null : pojo.getSettingType().getNumber());
            row.set("readonlyinfo", SerializationUtils.serializeToBase64(pojo.getReadOnlyInfoMap()));
            rows[i] = row;
        }
        return rows;
    }

    /**
     * 样式面板的对齐与字体按钮：二级 key（水平对齐、垂直对齐、字体）→ 三级 key
     */
    public static Map<String, List<String>> getAlignAndFontKeyMap() {
        // LinkedHashMap keeps insertion order, so generated click keys run hori, vert, then font.
        Map<String, List<String>> keyMap = new LinkedHashMap<>(4);
        keyMap.put("hori", Arrays.asList("left", "mid", "right"));
        keyMap.put("vert", Arrays.asList("top", "mid", "below"));
        keyMap.put("font", Arrays.asList("b", "i", "u"));
        return keyMap;
    }

    /**
     * 行、列、单元格样式面板上可点击的按钮：一级_二级_三级，字体另有清除（unset）
     */
    public static List<String> getClickKeyStingList() {
        List<String> keys = new ArrayList<>(32);
        // Each prefix yields nine keys plus its unset key, 30 in total; the first is row_hori_left
        // and the last is cel_font_unset.
        for (String first : new String[]{"row", "col", "cel"}) {
            getAlignAndFontKeyMap().forEach((second, thirds) -> thirds.forEach(third -> keys.add(first + "_" + second + "_" + third)));
            keys.add(first + "_font_unset");
        }
        return keys;
    }
}

/*
 * Manages the rows that hang off a template in other entities, keyed by a template field, and
 * moves settings between BgTemplate and stored template objects. The copy methods share
 * copyByTemplate, which clones every row of the source templates and points the clone at the
 * target template; the delete methods share deleteByTemplate. Both take ids, and the
 * DynamicObject-keyed variants first turn targets into ids with toIds. Template parts are numbered
 * per area type, dimension-property sets round-trip through PROPERTY_ITEM_FIELDS, and partition
 * scans read members from the row and column partitions of the template model.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 模板的附属数据：模板部件（eb_templatepart）、导出设置（eb_exportinfo）、成员引用（eb_memberquote）、
 * 浮动行汇总标题与序号的多语言文本（eb_floattitlemultilang、eb_floatseqmultilang）、多维属性设置（eb_dimproperty），
 * 随模板复制和删除。
 */
public class TemplateHelper {

    /**
     * 把来源模板的附属数据行复制一份，挂到目标模板下
     */
    public static void copyByTemplate(String entity, String templateField, Map<Long, Long> sourceToTargetId) {
        // A null or empty map returns before any load or save.
        if (sourceToTargetId == null || sourceToTargetId.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "*",
                new QFilter[]{new QFilter(templateField, "in", sourceToTargetId.keySet())});
        List<DynamicObject> copies = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // The template field may load as a referenced object or as a raw id, so both forms are
            // turned into the source id used to look up the target. For example, with {100→200} a
            // row under template 100 is cloned and saved under template 200.
            DynamicObject copy = (DynamicObject) OrmUtils.clone(row, true, true);
            Object source = row.get(templateField);
            copy.set(templateField, sourceToTargetId.get(source instanceof DynamicObject
                    ? ((DynamicObject) source).getLong("id") : IDUtils.toLong(source)));
            copies.add(copy);
        }
        // Saving is skipped when no source rows exist; otherwise all copies go in one save call.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    public static void deleteByTemplate(String entity, String templateField, Collection<Long> templateIds) {
        // Null or empty ids return at once, so no delete runs.
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter(templateField, "in", templateIds)});
    }

    /**
     * 模板的行区或列区分组（parttype 为 TemplateAreaEnum 的编码）
     */
    public static List<TemplatePartPojo> queryTemplatePartByTemplateId(Long modelId, Long templateId, String partType) {
        List<TemplatePartPojo> parts = new ArrayList<>(4);
        // Only id, number and name are read, and partType must be the stored area code, such as
        // row or col.
        for (DynamicObject row : QueryServiceHelper.query("eb_templatepart", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "=", templateId),
                        new QFilter("parttype", "=", partType)})) {
            parts.add(new TemplatePartPojo(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return parts;
    }

    /**
     * 新增一个分组：编码为区（row、col）加 part 与下一个序号，如 rowpart2
     */
    /** 嵌入打开的页面（按表单标识记在页面缓存中）的 pageId，未打开过时为 null */
    public static String getPageIdInCache(IPageCache pageCache, String formId) {
        // The form id is used directly as the cache key.
        return pageCache.get(formId);
    }

    public static TemplatePartPojo addTemplatePart(Long modelId, Long templateId, String partType) {
        // The next number is one above the largest numeric suffix among existing numbers with the
        // same prefix, and at least 1. With rowpart1, rowpart3 and rowpartA, the A is ignored and
        // rowpart4 is added.
        String prefix = partType + "part";
        int next = 1;
        for (TemplatePartPojo part : queryTemplatePartByTemplateId(modelId, templateId, partType)) {
            String suffix = part.getNumber().startsWith(prefix) ? part.getNumber().substring(prefix.length()) : "";
            if (suffix.matches("\\d+")) {
                next = Math.max(next, Integer.parseInt(suffix) + 1);
            }
        }
        addTemplateParts(modelId, templateId, partType, Collections.singletonList(prefix + next));
        // The part is read back by number after saving to get its stored id, so the number must be
        // unique within the template.
        return queryTemplatePartByNumber(modelId, templateId, prefix + next);
    }

    public static void addTemplateParts(long modelId, long templateId, String partType, List<String> numbers) {
        List<DynamicObject> parts = new ArrayList<>(numbers.size());
        // 名称同设计器所示：行区/列区加编码 rowpart、colpart 之后的序号，如 rowpart2 为行区2
        String areaName = TemplateAreaEnum.COL.getNumber().equals(partType)
                ? ResManager.loadKDString("列区", "DimPanelDataBuilder_2", "epm-eb-formplugin")
                : ResManager.loadKDString("行区", "DimPanelDataBuilder_1", "epm-eb-formplugin");
        String keyPrefix = partType + "part";
        for (String number : numbers) {
            DynamicObject part = BusinessDataServiceHelper.newDynamicObject("eb_templatepart");
            part.set("model", modelId);
            part.set("template", templateId);
            part.set("parttype", partType);
            part.set("number", number);
            // A number without the prefix gets the area name alone, and any partType other than
            // the column code is named as a row area.
            part.set("name", areaName + (number.startsWith(keyPrefix) ? number.substring(keyPrefix.length()) : ""));
            parts.add(part);
        }
        // All new parts are saved together in one call.
        SaveServiceHelper.save(parts.toArray(new DynamicObject[0]));
    }

    public static TemplatePartPojo queryTemplatePartByNumber(Long modelId, Long templateId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_templatepart", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "=", templateId),
                        new QFilter("number", "=", number)});
        // Null when no part has that number.
        return row == null ? null : new TemplatePartPojo(row.getLong("id"), row.getString("number"), row.getString("name"));
    }

    /**
     * Deletes one part by its own id, whatever its model or template.
     */
    public static void deleteTemplatePartById(long partId) {
        DeleteServiceHelper.delete("eb_templatepart", new QFilter[]{new QFilter("id", "=", partId)});
    }

    public static void deleteTemplatePartByNumber(Long modelId, Long templateId, String number) {
        deleteTemplatePartByNumbers(modelId, templateId, Collections.singleton(number));
    }

    public static void deleteTemplatePartByNumbers(long modelId, long templateId, Set<String> numbers) {
        // Parts are matched by model, template and number together, so equal numbers in other
        // templates stay.
        DeleteServiceHelper.delete("eb_templatepart", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("template", "=", templateId), new QFilter("number", "in", numbers)});
    }

    public static void copyTemplatePart(Long modelId, Map<Long, DynamicObject> sourceToTargetDyna) {
        // Targets are reduced to their id fields before the shared copy.
        copyByTemplate("eb_templatepart", "template", toIds(sourceToTargetDyna));
    }

    public static void deleteTemplatePartByTemplateId(Long modelId, List<Long> templateIds) {
        deleteByTemplate("eb_templatepart", "template", templateIds);
    }

    public static void copyExportInfo(Map<Long, Long> sourceToTargetId) {
        copyByTemplate("eb_exportinfo", "template", sourceToTargetId);
    }

    public static void copyMemberQuote(Map<Long, Long> sourceToTargetId) {
        // Member quotes point to the template through resourceid rather than through template.
        copyByTemplate("eb_memberquote", "resourceid", sourceToTargetId);
    }

    public static void copyFloatMuliInfo(Long modelId, Map<Long, DynamicObject> sourceToTargetDyna) {
        copyByTemplate("eb_floattitlemultilang", "template", toIds(sourceToTargetDyna));
    }

    public static void copyFloatMuliSeqInfo(Long modelId, Map<Long, DynamicObject> sourceToTargetDyna) {
        copyByTemplate("eb_floatseqmultilang", "template", toIds(sourceToTargetDyna));
    }

    public static void deleteFloatMuliInfo(Long modelId, List<Long> templateIds) {
        // Removes both the total-title texts and the sequence texts of the templates.
        deleteByTemplate("eb_floattitlemultilang", "template", templateIds);
        deleteByTemplate("eb_floatseqmultilang", "template", templateIds);
    }

    /**
     * Each pair maps an F7 item key to an entry field, such as item id to entry propid. Both
     * directions read this table, so adding a pair keeps create, modify and read in step.
     */
    private static final String[][] PROPERTY_ITEM_FIELDS = {{"id", "propid"}, {"number", "number"}, {"name", "name"},
            {"dimnum", "dimnum"}, {"dimid", "dimid"}, {"dseq", "dseq"}};

    /**
     * 模板选中的维度属性（每项：id、number、name、dimnum、dimid、dseq）存为 eb_dimproperty 的分录
     */
    public static DynamicObject createDimPropertyDy(List<Map<String, String>> f7items, Long templateId, String area, Long modelId) {
        DynamicObject propertySet = BusinessDataServiceHelper.newDynamicObject("eb_dimproperty");
        propertySet.set("model", modelId);
        propertySet.set("template", templateId);
        propertySet.set("area", area);
        // The returned object is new and is not saved here.
        return modifyDimPropertyDy(f7items, propertySet);
    }

    public static DynamicObject modifyDimPropertyDy(List<Map<String, String>> f7items, DynamicObject propertySet) {
        DynamicObjectCollection entries = propertySet.getDynamicObjectCollection("entryentity");
        // Entries are cleared first, so the set ends up holding exactly the given items; an item
        // key that is missing sets its field to null.
        entries.clear();
        for (Map<String, String> item : f7items) {
            DynamicObject entry = entries.addNew();
            for (String[] field : PROPERTY_ITEM_FIELDS) {
                entry.set(field[1], item.get(field[0]));
            }
        }
        return propertySet;
    }

    public static List<Map<String, String>> getF7ItemByDy(DynamicObject propertySet) {
        // Gives one map per entry, in entry order, with the item keys from PROPERTY_ITEM_FIELDS.
        List<Map<String, String>> items = new ArrayList<>(16);
        for (DynamicObject entry : propertySet.getDynamicObjectCollection("entryentity")) {
            Map<String, String> item = new HashMap<>(8);
            for (String[] field : PROPERTY_ITEM_FIELDS) {
                // Values are read back as strings, whatever the stored field type.
                item.put(field[0], entry.getString(field[1]));
            }
            items.add(item);
        }
        return items;
    }

    public static void delDimproperty(List<Long> templateIds) {
        // Removes every property set of the listed templates, all areas included.
        DeleteServiceHelper.delete("eb_dimproperty", new QFilter[]{new QFilter("template", "in", templateIds)});
    }

    /**
     * 各维度的属性中，选中的那些（按维度与属性编码）
     */
    public static Map<String, List<PropertyObj>> filterDimPropertysByNum(Map<String, List<PropertyObj>> allPropertysMap,
                                                                       List<Map<String, String>> f7items) {
        Map<String, List<PropertyObj>> result = new LinkedHashMap<>(16);
        // Selection is matched per dimension, so a property number chosen under one dimension
        // never selects a property with the same number in another. The output keeps the order of
        // the input map and drops dimensions with nothing selected; for example, D1 with
        // properties A, B and C and one item D1/B gives {D1: [B]}.
        allPropertysMap.forEach((dimNum, props) -> {
            Set<String> selected = new HashSet<>(8);
            f7items.stream().filter(item -> dimNum.equals(item.get("dimnum"))).forEach(item -> selected.add(item.get("number")));
            List<PropertyObj> kept = new ArrayList<>(8);
            if (props != null) {
                props.stream().filter(prop -> selected.contains(prop.getNumber())).forEach(kept::add);
            }
            if (!kept.isEmpty()) {
                result.put(dimNum, kept);
            }
        });
        return result;
    }

    /**
     * 选中的属性中，所属维度在（inDims 为 false 时不在）dimMaps 中的那些
     */
    public static List<Map<String, String>> filterF7itemsByDim(List<Map<String, String>> f7items, List<Map<String, String>> dimMaps,
                                                               boolean inDims) {
        Set<String> dimNums = new HashSet<>(8);
        // The dimMaps entries are read by their number key.
        dimMaps.forEach(dim -> dimNums.add(dim.get("number")));
        List<Map<String, String>> result = new ArrayList<>(16);
        for (Map<String, String> item : f7items) {
            // An item is kept when its membership matches inDims: true keeps the items of listed
            // dimensions, false keeps the others.
            if (dimNums.contains(item.get("dimnum")) == inDims) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 模板的多维属性设置（eb_dimproperty）的 id
     */
    public static List<Long> isExistsPropertySetDy(Long templateId) {
        // The list is empty when the template has no property set, so callers test it for
        // emptiness.
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimproperty", "id",
                new QFilter[]{new QFilter("template", "=", templateId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Copies the open-time run-examine and run-rule flags from the stored template into the
     * BgTemplate; the next method copies them the other way.
     */
    public static void setBgTemplateRunExamineOrRuleWhenOpen(BgTemplate bgTemplate, DynamicObject template) {
        bgTemplate.setRunExamineWhenOpenBoolean(template.getBoolean("runexaminewhenopen"));
        bgTemplate.setRunRuleWhenOpenBoolean(template.getBoolean("runrulewhenopen"));
    }

    public static void setDynamicObjectRunExamineOrRuleWhenOpen(DynamicObject template, BgTemplate bgTemplate) {
        // Null flags on the BgTemplate are stored as false.
        template.set("runexaminewhenopen", Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean()));
        template.set("runrulewhenopen", Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean()));
    }

    /**
     * 模板行区、列区各分区中的维度 → 其成员编码
     */
    public static Map<String, List<String>> getRowColDimMemsMap(ITemplateModel templateModel) {
        Map<String, List<String>> dimMems = new LinkedHashMap<>(16);
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting == null) {
            // No partition setting gives an empty map, never null.
            return dimMems;
        }
        // Row partitions are read before column partitions, so dimensions appear in first-seen
        // order. Member numbers are kept once per dimension across all partitions, so a member M
        // found in two row partitions is listed once.
        List<RowColPartition> partitions = new ArrayList<>(8);
        if (partitionSetting.getRowPartition() != null) {
            partitions.addAll(partitionSetting.getRowPartition());
        }
        if (partitionSetting.getColPartition() != null) {
            partitions.addAll(partitionSetting.getColPartition());
        }
        for (RowColPartition partition : partitions) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                List<String> numbers = dimMems.computeIfAbsent(entry.getDimension().getNumber(), k -> new ArrayList<>(16));
                for (IDimensionMember member : entry.getMembers()) {
                    if (!numbers.contains(member.getNumber())) {
                        numbers.add(member.getNumber());
                    }
                }
            }
        }
        return dimMems;
    }

    /**
     * Copies the virtual-mode switch one way only, from the stored template to the BgTemplate.
     */
    public static void setBgTemplateVirstualModeSwitch(BgTemplate bgTemplate, DynamicObject template) {
        bgTemplate.setVirtualModeSwitch(template.getBoolean("virtualmodeswitch"));
    }

    private static Map<Long, Long> toIds(Map<Long, DynamicObject> sourceToTargetDyna) {
        // Each source id maps to the id field of its target object.
        Map<Long, Long> ids = new java.util.HashMap<>(sourceToTargetDyna.size());
        sourceToTargetDyna.forEach((source, target) -> ids.put(source, target.getLong("id")));
        return ids;
    }

    /** 该数据类型的度量可设小数位：货币、数值、百分比 */
    public static boolean isSupportDecimal(String datatype) {
        return kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.isNumber(datatype);
    }

    /** 该数据类型的度量可设单位：货币、数值 */
    public static boolean isSupportUnit(String datatype) {
        // datatype is compared against the enum index strings, so it must be passed in that form.
        return kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
                || kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype);
    }

    /**
     * 表头中各维度的位置：维度编码 → 位置（属性表头不计入结果，但占位置）
     */
    public static Map<String, Integer> getDimPosMap(List<IHeaderInfo> headers) {
        Map<String, Integer> posMap = new HashMap<>(16);
        // Positions count every header, so a property header still shifts the dimensions after it:
        // D1, a property, D2 give D1 at 0 and D2 at 2. A repeated number keeps its last position,
        // and null headers give an empty map.
        for (int i = 0; headers != null && i < headers.size(); i++) {
            if (!IHeaderInfo.TYPE_PROPERTY.equals(headers.get(i).getType())) {
                posMap.put(headers.get(i).getNumber(), i);
            }
        }
        return posMap;
    }

    /**
     * 属性单元格的用户对象：所属维度与成员、属性编码与名称、属性值编码
     */
    public static void setPropertyCellUserObject(ECell cell, String dimNumber, String memberNumber, String propNumber,
                                                 String propName, String propValueNumber) {
        cell.setUserObject("dimnumber", dimNumber);
        cell.setUserObject("membernumber", memberNumber);
        cell.setUserObject("propertynumber", propNumber);
        cell.setUserObject("propertyname", propName);
        cell.setUserObject("propertyvalue", propValueNumber);
    }

    /**
     * 分区中的属性值成员按体系当前的属性值更新 id 与名称（属性值按编码找）；有改动时为 true
     */
    public static boolean updateDimProperty(ITemplateModel templateModel) {
        // The property-value cache of the model is fetched or created once and reused for every
        // member.
        kd.epm.eb.common.cache.propertycache.entity.MemberPropCache cache =
                kd.epm.eb.common.cache.propertycache.MemberPropCacheService.getOrCreate(templateModel.getModelId());
        // Row partitions are gathered, then column partitions; a missing setting or side is
        // skipped and adds no members.
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<kd.epm.eb.spread.template.partition.RowColPartition> partitions = new ArrayList<>(8);
        if (partitionSetting != null && partitionSetting.getRowPartition() != null) {
            partitions.addAll(partitionSetting.getRowPartition());
        }
        if (partitionSetting != null && partitionSetting.getColPartition() != null) {
            partitions.addAll(partitionSetting.getColPartition());
        }
        boolean changed = false;
        for (kd.epm.eb.spread.template.partition.RowColPartition partition : partitions) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                for (IDimensionMember member : entry.getMembers()) {
                    // Only property-value members are looked up; other members are left untouched.
                    if (!kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                        continue;
                    }
                    kd.epm.eb.common.entity.property.CustomPropertyValue value = cache.getPropertyValue(entry.getDimension().getNumber(), member.getNumber());
                    // Members whose value is not in the cache are left as they are. A difference
                    // in either id or name triggers the update, and a single change makes the
                    // result true.
                    if (value != null && (!value.getId().equals(member.getId()) || !value.getName().equals(member.getName()))) {
                        member.setId(value.getId());
                        member.setName(value.getName());
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}

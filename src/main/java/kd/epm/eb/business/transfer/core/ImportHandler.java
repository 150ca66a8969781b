/*
 * Describes how one business type is imported. It gives the entity that holds the data, the
 * columns that refer to other base data by number, and which existing rows fall in the import's
 * range. It also attaches new rows to the model and puts a row back from the backup taken before
 * an import. Instances are made from the type name, and TransferImportService calls these methods
 * while matching and importing.
 */
package kd.epm.eb.business.transfer.core;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 一种业务数据的导入：数据的实体，导出文件里它的数据页（与导出处理器写出的格式相同：页名为实体，首行为字段，
 * “字段.number”列按编码引用体系内的基础资料），以及按导入前的备份恢复数据
 */
public class ImportHandler {

    /**
     * Only templates have reference columns: each column prefix maps to the entity whose number is
     * looked up within the model.
     */
    private static final Map<String, String> TEMPLATE_REFERENCES = Map.of("templatecatalog", "eb_templatecatalog",
            "dataset", "eb_dataset");

    private final TableRelationEnum bizType;

    private ImportHandler(TableRelationEnum bizType) {
        this.bizType = bizType;
    }

    public static ImportHandler createByBizType(String bizType) {
        // Throws IllegalArgumentException when the name is not one of the TableRelationEnum
        // constants.
        return new ImportHandler(TableRelationEnum.valueOf(bizType));
    }

    public static String getEntityNumberByBizType(String bizType) {
        switch (TableRelationEnum.valueOf(bizType)) {
            case RULE:
                return "eb_bizruleset";
            case RULEBATCH:
                return "eb_rulebatch";
            case EXAMINE:
                return "eb_examine";
            // TEMPLATE, and any constant not listed above, lands here.
            default:
                return "eb_templateentity";
        }
    }

    public String getBizType() {
        return bizType.name();
    }

    public String getEntityNumber() {
        return getEntityNumberByBizType(bizType.name());
    }

    /** 引用字段到其基础资料实体 */
    public Map<String, String> getReferences() {
        return bizType == TableRelationEnum.TEMPLATE ? TEMPLATE_REFERENCES : Collections.emptyMap();
    }

    /** 导入范围内的已有数据：体系下的，业务规则还限于业务模型 */
    public QFilter rangeFilter(Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        // For RULE, model 10 and business model 20 give model = 10 and bizctrlrange = 20; other
        // types filter only on the model.
        return bizType == TableRelationEnum.RULE ? filter.and("bizctrlrange", "=", bizModelId) : filter;
    }

    /** 新增的数据归入体系（业务规则还归入业务模型） */
    public void initNew(DynamicObject data, Long modelId, Long bizModelId) {
        data.set("model", modelId);
        if (bizType == TableRelationEnum.RULE) {
            data.set("bizctrlrange", bizModelId);
        }
    }

    /**
     * 把导入记录的导入前备份写回数据。记录没有备份（导入时新增的数据）或数据已不存在时返回 false。
     */
    public boolean restoreFromBackup(Long recordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "eb_bizimport_record");
        // A missing record is treated like a record without a backup.
        String backup = record == null ? null : record.getString("backupdata");
        if (StringUtils.isBlank(backup)) {
            return false;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(record.getLong("targetid"), getEntityNumber());
        if (data == null) {
            return false;
        }
        // Each backed-up field is written back as stored; importRecord backs up references as ids,
        // so they are set back by id.
        JSON.parseObject(backup).forEach(data::set);
        SaveServiceHelper.save(new DynamicObject[]{data});
        return true;
    }
}

/*
 * Two-step import of business data into a model. matchData reads the handler's sheet from the
 * uploaded workbook and compares each row by number with the rows already in range. It stores one
 * import record per row with its category and change type, plus message rows for its errors, under
 * an eb_bizimport header that prepareBizImport reuses or creates. importData later takes the
 * selected records still waiting to import, writes each into the data entity through importRecord,
 * and stores a success or failure status with any message. Import type 2 allows only new numbers;
 * any other type also lets existing rows be updated.
 */
package kd.epm.eb.business.transfer.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.constants.TransImportStatusEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 业务数据导入：匹配把导入文件的每一行与体系中已有的数据按编码比对，记为待导入（新增、更新）、无变更或异常的导入记录；
 * 导入把选中的待导入记录写入数据，更新前备份原值。导入方式 1 为更新导入，2 为只新增导入。
 */
public class TransferImportService {

    private static final TransferImportService INSTANCE = new TransferImportService();
    private static final String RECORD = "eb_bizimport_record";
    private static final String MSG = "eb_bizimport_msg";
    private static final String NUMBER = "number";
    /**
     * Change types written on records waiting for import: 1 for a new number, 2 for an existing
     * one.
     */
    private static final String CHANGE_NEW = "1";
    private static final String CHANGE_UPDATE = "2";
    /**
     * Import type value under which rows whose number already exists become errors.
     */
    private static final String IMPORT_ADD_ONLY = "2";

    public static TransferImportService getInstance() {
        return INSTANCE;
    }

    public TransImportContext matchData(Long modelId, Map<String, Object> bizParam, InputStream inputStream,
                                        ImportHandler handler) throws IOException {
        // The same business model id is saved on a new header and used for the range filter of
        // existing rows.
        Long bizModelId = IDUtils.toLong(bizParam.get("bizModelId"));
        String importType = String.valueOf(bizParam.get("importtype"));
        // The header is created or cleared before the file is read, so even a file with a global
        // error leaves a header whose id the context carries.
        DynamicObject bizImport = prepareBizImport(modelId, bizParam, handler);
        TransImportContext ctx = new TransImportContext(bizImport.getLong("id"));
        List<String> heads = new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            // The sheet is looked up by entity number; a missing sheet or header row ends matching
            // with a global error and no records.
            Sheet sheet = workbook.getSheet(handler.getEntityNumber());
            if (sheet == null || sheet.getRow(0) == null) {
                ctx.getImportResult().addGlobalError(String.format(ResManager.loadKDString("导入文件中没有%1$s的数据页，请使用导出的文件。",
                        "TransferImportService_0", "epm-eb-business"), handler.getEntityNumber()));
                return ctx;
            }
            DataFormatter formatter = new DataFormatter();
            // Trimmed header texts become the keys of every row map and the fields queried for
            // existing data.
            sheet.getRow(0).forEach(cell -> heads.add(formatter.formatCellValue(cell).trim()));
            // getLastRowNum is the index of the last row, so the loop includes it; absent rows are
            // skipped, but a present row with empty cells still becomes a row map.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (int c = 0; c < heads.size(); c++) {
                    // Cells are read by header position; a missing cell formats as empty text, so
                    // every row map holds every header key.
                    values.put(heads.get(c), formatter.formatCellValue(row.getCell(c)).trim());
                }
                rows.add(values);
            }
        }
        // Without a number column no row can be matched, so no record is stored.
        if (!heads.contains(NUMBER)) {
            ctx.getImportResult().addGlobalError(ResManager.loadKDString("导入文件缺少编码列。", "TransferImportService_1", "epm-eb-business"));
            return ctx;
        }
        Map<String, DynamicObject> existing = new HashMap<>(16);
        // Existing rows in range are indexed by number. The query selects id plus every header, so
        // the header texts must be fields the entity can query. If a number repeats in the stored
        // data, the last row returned wins.
        QueryServiceHelper.query(handler.getEntityNumber(), "id," + String.join(",", heads),
                handler.rangeFilter(modelId, bizModelId).toArray()).forEach(d -> existing.put(d.getString(NUMBER), d));
        // Numbers already seen in this file, shared across checkRow calls to find duplicates.
        Set<String> numbers = new HashSet<>(16);
        List<DynamicObject> records = new ArrayList<>();
        // Keeps messages in row order; they are turned into message rows only after the records
        // are saved.
        Map<DynamicObject, List<String>> messages = new LinkedHashMap<>();
        for (Map<String, String> values : rows) {
            String number = values.get(NUMBER);
            List<String> errors = checkRow(values, modelId, handler, numbers);
            DynamicObject old = existing.get(number);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("bizimport", bizImport.getLong("id"));
            record.set(NUMBER, number);
            record.set("name", values.get("name"));
            // The whole row is kept as JSON; importData later writes the data from this text, not
            // from the file.
            record.set("data", JSON.toJSONString(values));
            // Status 0 marks a record not yet imported; it is not one of the TransImportStatusEnum
            // codes.
            record.set("importstatus", "0");
            // Under add-only import an existing number is an error even if all values match; e.g.
            // number R1 already in the model with import type 2 gives category 3.
            if (old != null && IMPORT_ADD_ONLY.equals(importType)) {
                errors.add(String.format(ResManager.loadKDString("编码%1$s已存在，新增导入不导入已有的数据。", "TransferImportService_2", "epm-eb-business"), number));
            }
            String category;
            // Errors decide first. A row without errors and with no existing match is new; one
            // whose every cell equals the stored value is unchanged; the rest are updates.
            if (!errors.isEmpty()) {
                category = TransCategoryEnum.ERROR.getType();
                messages.put(record, errors);
            } else if (old == null) {
                category = TransCategoryEnum.WAIT_IMPORT.getType();
                record.set("changetype", CHANGE_NEW);
            } else if (sameValues(old, values)) {
                category = TransCategoryEnum.UNCHANGE.getType();
            } else {
                category = TransCategoryEnum.WAIT_IMPORT.getType();
                record.set("changetype", CHANGE_UPDATE);
            }
            record.set("category", category);
            // Each row is counted once, so the three totals add up to the number of row maps.
            ctx.getImportResult().count(category);
            records.add(record);
        }
        // Records are saved before messages are built, because each message reads its record's id.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        List<DynamicObject> msgs = new ArrayList<>();
        messages.forEach((record, errors) -> errors.forEach(error -> {
            DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(MSG);
            msg.set("importrecord", record.getLong("id"));
            msg.set("message", error);
            msgs.add(msg);
        }));
        SaveServiceHelper.save(msgs.toArray(new DynamicObject[0]));
        return ctx;
    }

    /** 本次导入：沿用页面上已有的导入（清除其上次匹配的记录），否则新建 */
    private DynamicObject prepareBizImport(Long modelId, Map<String, Object> bizParam, ImportHandler handler) {
        // Reusing a header deletes its earlier messages and records so a second match on the same
        // page does not add to them; messages go first because they are found through the record
        // ids.
        Long bizImportId = IDUtils.toLong(bizParam.get("bizImportId"));
        DynamicObject bizImport = IDUtils.isNotNull(bizImportId) ? BusinessDataServiceHelper.loadSingle(bizImportId, "eb_bizimport") : null;
        if (bizImport != null) {
            List<Object> recordIds = new ArrayList<>();
            QueryServiceHelper.query(RECORD, "id", new QFilter("bizimport", "=", bizImportId).toArray()).forEach(r -> recordIds.add(r.get("id")));
            DeleteServiceHelper.delete(MSG, new QFilter("importrecord", "in", recordIds).toArray());
            DeleteServiceHelper.delete(RECORD, new QFilter("bizimport", "=", bizImportId).toArray());
        } else {
            bizImport = BusinessDataServiceHelper.newDynamicObject("eb_bizimport");
            // The number is the current time in milliseconds, so two headers created in the same
            // millisecond share a number.
            bizImport.set(NUMBER, String.valueOf(System.currentTimeMillis()));
            bizImport.set("model", modelId);
            bizImport.set("bizmodel", IDUtils.toLong(bizParam.get("bizModelId")));
            bizImport.set("biztype", handler.getBizType());
            bizImport.set("creator", RequestContext.get().getCurrUserId());
            bizImport.set("createdate", new Date());
        }
        // Import type and backup flag are refreshed on reused and new headers alike; backup is
        // true only for a Boolean TRUE value, so the string "true" gives false.
        bizImport.set("importtype", String.valueOf(bizParam.get("importtype")));
        bizImport.set("backup", Boolean.TRUE.equals(bizParam.get("backup")));
        SaveServiceHelper.save(new DynamicObject[]{bizImport});
        return bizImport;
    }

    /** 一行的错误：编码为空、文件中编码重复、引用的编码在体系中不存在 */
    private List<String> checkRow(Map<String, String> values, Long modelId, ImportHandler handler, Set<String> numbers) {
        List<String> errors = new ArrayList<>();
        String number = values.get(NUMBER);
        // A blank number is reported and not added to the seen set. Otherwise the first row with a
        // number passes and later rows with it fail, e.g. numbers A, A give one duplicate error on
        // the second row.
        if (StringUtils.isBlank(number)) {
            errors.add(ResManager.loadKDString("编码不能为空。", "TransferImportService_3", "epm-eb-business"));
        } else if (!numbers.add(number)) {
            errors.add(String.format(ResManager.loadKDString("编码%1$s在导入文件中重复。", "TransferImportService_4", "epm-eb-business"), number));
        }
        // Reference columns are named field.number, such as dataset.number; a non-blank value must
        // match a number of that entity in the same model, while a blank value goes unchecked.
        handler.getReferences().forEach((field, entity) -> {
            String refNumber = values.get(field + "." + NUMBER);
            if (StringUtils.isNotBlank(refNumber) && referenceId(entity, modelId, refNumber) == null) {
                errors.add(String.format(ResManager.loadKDString("%1$s不存在：%2$s。", "TransferImportService_5", "epm-eb-business"), field, refNumber));
            }
        });
        return errors;
    }

    /**
     * Compares each file cell, reference columns included, with the stored value as String.valueOf
     * text, null counting as empty; any difference in text counts as a change.
     */
    private static boolean sameValues(DynamicObject old, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            Object oldValue = old.get(value.getKey());
            if (!Objects.equals(oldValue == null ? "" : String.valueOf(oldValue), value.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the id of the row of that entity with this number in the model, or null when there
     * is none.
     */
    private static Long referenceId(String entity, Long modelId, String number) {
        DynamicObject ref = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter(NUMBER, "=", number)});
        return ref == null ? null : ref.getLong("id");
    }

    /**
     * 把选中的待导入记录写入数据：按编码更新已有的（先把原值备份到记录），或新增。每条记录记下导入成功或失败。
     */
    public void importData(Long bizImportId, List<Long> selectedIds, ImportHandler handler) {
        DynamicObject bizImport = BusinessDataServiceHelper.loadSingle(bizImportId, "eb_bizimport");
        Long modelId = bizImport.getLong("model");
        Long bizModelId = bizImport.getLong("bizmodel");
        // Loads only selected records of this header that are still waiting to import, so error
        // rows, unchanged rows and ids from other imports are ignored.
        QFilter filter = new QFilter("id", "in", selectedIds).and("bizimport", "=", bizImportId)
                .and("category", "=", TransCategoryEnum.WAIT_IMPORT.getType());
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id,number,data,importstatus,backupdata,targetid", filter.toArray());
        List<DynamicObject> msgs = new ArrayList<>();
        // Each record is imported on its own; a RuntimeException marks only that record as failed
        // with the exception's message, and the loop goes on.
        for (DynamicObject record : records) {
            try {
                importRecord(record, modelId, bizModelId, handler);
                record.set("importstatus", TransImportStatusEnum.SUCCESS.getType());
            } catch (RuntimeException e) {
                record.set("importstatus", TransImportStatusEnum.FAIL.getType());
                DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(MSG);
                msg.set("importrecord", record.getLong("id"));
                msg.set("message", e.getMessage());
                msgs.add(msg);
            }
        }
        // Statuses, backups and target ids of all records are saved together after the loop, then
        // the failure messages.
        SaveServiceHelper.save(records);
        SaveServiceHelper.save(msgs.toArray(new DynamicObject[0]));
    }

    private void importRecord(DynamicObject record, Long modelId, Long bizModelId, ImportHandler handler) {
            JSONObject values = JSON.parseObject(record.getString("data"));
            // Fields to load are id plus each column's part before the first dot, so
            // dataset.number loads dataset; the set drops repeats and keeps order.
            Set<String> fields = new LinkedHashSet<>();
            fields.add("id");
            values.keySet().forEach(key -> fields.add(key.split("\\.")[0]));
            // Finds the existing row by number within the handler's range; only the first match is
            // used.
            DynamicObject[] olds = BusinessDataServiceHelper.load(handler.getEntityNumber(), String.join(",", fields),
                    new QFilter[]{handler.rangeFilter(modelId, bizModelId), new QFilter(NUMBER, "=", record.getString(NUMBER))});
            DynamicObject data;
            if (olds.length > 0) {
                data = olds[0];
                JSONObject backup = new JSONObject();
                // Before overwriting, each touched field's current value is backed up, references
                // as their ids, e.g. {"dataset": 123, "name": "Old"}; restoreFromBackup writes
                // these back.
                values.keySet().forEach(key -> backup.put(key.split("\\.")[0], plain(data.get(key.split("\\.")[0]))));
                record.set("backupdata", backup.toJSONString());
            } else {
                // A new row is attached to the model, and for rules also to the business model, by
                // the handler; it gets no backup.
                data = BusinessDataServiceHelper.newDynamicObject(handler.getEntityNumber());
                handler.initNew(data, modelId, bizModelId);
            }
            values.forEach((key, value) -> {
                String field = key.split("\\.")[0];
                String entity = handler.getReferences().get(field);
                // Reference columns are stored as the id found by number in the model; other
                // columns are set from the text read from the file.
                data.set(field, entity == null ? value : referenceId(entity, modelId, (String) value));
            });
            SaveServiceHelper.save(new DynamicObject[]{data});
            // The saved row's id is recorded so a later restore can find it.
            record.set("targetid", data.getLong("id"));
    }

    /**
     * Reduces a referenced object to its id so the backup holds plain values.
     */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }
}

/*
 * Imports dimension member mappings from a workbook. It reads the first sheet into rows of four
 * strings and checks the header row. Each data row is then resolved into a business record, found
 * by the number in column 1, and a dimension member, found by the number in column 3, and becomes
 * a new mapping object. Every row is validated before anything is written, so one bad row leaves
 * the stored mappings untouched. Writing removes old mappings, either all of them or only those
 * with the same business numbers, saves the new ones, and reports the model's business model ids
 * to the caller.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMappingImportPlugin;

/**
 * 维度成员映射的导入：业务基础资料（打开参数 bizentity 指定的实体）映射到体系（model）某维度（dimension）的成员，
 * 存于 eb_ebdimmembermap（model、dimension、bizentity、biznumber、bizname、membernumber、membername）。
 * 导入方式 radiogroupfield 为 "1" 时先清除该维度已有的映射，否则按业务资料编码覆盖或新增。
 */
public class EbDimMappingImportUtils {

    /**
     * The class keeps no state of its own, because every input comes through the method arguments,
     * so one instance serves every caller.
     */
    private static final EbDimMappingImportUtils INSTANCE = new EbDimMappingImportUtils();

    private static final String ENTITY = "eb_ebdimmembermap";

    public static EbDimMappingImportUtils get() {
        return INSTANCE;
    }

    /**
     * 导入一个文件；有错误时把错误写入 errorMsg 并返回 false，不保存任何行。业务模型 id 放入 bussModelIds。
     * importMessageMap 可按键（headError、bizNotExist、memberNotExist）给出提示文本，{0} 为行号，{1} 为编码。
     */
    public boolean importByStream(IFormView view, IDataModel model, TempFileCacheDownloadable.Content content,
                                  Map<String, String> importMessageMap, StringBuilder errorMsg, Set<Long> bussModelIds) {
        // The model, dimension and business entity come from the form's open parameters, and every
        // query and saved row below is scoped by them.
        Long modelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        String dimNumber = view.getFormShowParameter().getCustomParam("dimension");
        String bizEntity = view.getFormShowParameter().getCustomParam("bizentity");
        List<String[]> rows;
        // try-with-resources closes both the stream and the workbook even when reading fails. Only
        // an IOException is turned into a message here.
        try (InputStream in = content.getInputStream(); Workbook workbook = WorkbookFactory.create(in)) {
            rows = read(workbook.getSheetAt(0));
        } catch (IOException e) {
            errorMsg.append(e.getMessage()).append('\n');
            return false;
        }
        // The first row must match the expected header cell by cell after trimming, and an empty
        // sheet fails the same way. Here the first placeholder gets the file name and the second
        // gets an empty string.
        if (rows.isEmpty() || !Arrays.equals(rows.get(0), EbDimMappingImportPlugin.getHeadInfo())) {
            errorMsg.append(message(importMessageMap, "headError",
                    ResManager.loadKDString("%s：导入模板的表头不正确。", "EbDimMappingImportUtils_0", "epm-eb-formplugin"),
                    content.getFilename(), "")).append('\n');
            return false;
        }
        // This is the length of errorMsg before the row loop. Any growth past it means at least
        // one row failed, whatever text the caller had already put into the builder.
        int errors = errorMsg.length();
        List<DynamicObject> mappings = new ArrayList<>(rows.size());
        for (int i = 1; i < rows.size(); i++) {
            String[] row = rows.get(i);
            // Row numbers are reported as they appear in the sheet: list index 1, the first data
            // row, is reported as row 2.
            String rowNo = String.valueOf(i + 1);
            // One query runs per row, and the stored number and name are taken from the found
            // record.
            DynamicObject biz = QueryServiceHelper.queryOne(bizEntity, "number,name", new QFilter("number", "=", row[1]).toArray());
            if (biz == null) {
                errorMsg.append(message(importMessageMap, "bizNotExist",
                        ResManager.loadKDString("第%s行：业务基础资料%s不存在。", "EbDimMappingImportUtils_1", "epm-eb-formplugin"),
                        rowNo, row[1])).append('\n');
                continue;
            }
            // The member is looked up in the model cache by the dimension number and the text in
            // column 3.
            Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, row[3]);
            if (member == null) {
                errorMsg.append(message(importMessageMap, "memberNotExist",
                        ResManager.loadKDString("第%s行：维度成员%s不存在。", "EbDimMappingImportUtils_2", "epm-eb-formplugin"),
                        rowNo, row[3])).append('\n');
                continue;
            }
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            mapping.set("model", modelId);
            mapping.set("dimension", dimNumber);
            mapping.set("bizentity", bizEntity);
            mapping.set("biznumber", biz.getString("number"));
            mapping.set("bizname", biz.getString("name"));
            mapping.set("membernumber", member.getNumber());
            mapping.set("membername", member.getName());
            mappings.add(mapping);
        }
        // Any failed row stops the whole import before any delete or save, so either all rows are
        // imported or none.
        if (errorMsg.length() > errors) {
            return false;
        }
        QFilter dimFilter = new QFilter("model", "=", modelId).and("dimension", "=", dimNumber).and("bizentity", "=", bizEntity);
        // Mode "1" deletes every mapping of this model, dimension and entity. Any other mode
        // deletes only the mappings whose business number appears in the file, one delete per row,
        // so the new rows replace those and the others remain.
        if ("1".equals(model.getValue("radiogroupfield"))) {
            DeleteServiceHelper.delete(ENTITY, dimFilter.toArray());
        } else {
            for (DynamicObject mapping : mappings) {
                DeleteServiceHelper.delete(ENTITY, new QFilter[]{dimFilter, new QFilter("biznumber", "=", mapping.getString("biznumber"))});
            }
        }
        // A file with only the header saves an empty array, and in mode "1" that leaves the
        // dimension with no mappings at all.
        SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        // Every business model of the model is reported, not only those related to the imported
        // rows.
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())) {
            bussModelIds.add(bizModel.getLong("id"));
        }
        return true;
    }

    private static List<String[]> read(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        List<String[]> rows = new ArrayList<>();
        for (Row row : sheet) {
            // Every row becomes exactly four strings, so later code can index columns 1 and 3
            // without a bounds check.
            String[] values = new String[4];
            for (int c = 0; c < values.length; c++) {
                // A missing cell becomes "". DataFormatter returns the text as the cell displays
                // it, so a numeric cell showing 1001 gives "1001", not "1001.0".
                values[c] = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
            }
            rows.add(values);
        }
        return rows;
    }

    private static String message(Map<String, String> messages, String key, String text, String row, String number) {
        String pattern = messages == null ? null : messages.get(key);
        // A pattern supplied by the caller takes priority and uses {0} and {1}. Without one, the
        // built-in text is filled in order by String.format; for example, row "3" and number "B01"
        // fill the first and second %s.
        return pattern == null ? String.format(text, row, number) : pattern.replace("{0}", row).replace("{1}", number);
    }
}

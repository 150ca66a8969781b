package kd.epm.eb.formplugin.rpa.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;

/**
 * 报送方案导出：方案的每个报表分录（组织、模板）导出一份工作簿，给出其下载地址
 */
public class RpaExportService {
    private static final RpaExportService INSTANCE = new RpaExportService();

    public static RpaExportService getInstance() {
        return INSTANCE;
    }

    public List<JqDownloadParam> getExportUrl(DynamicObject rpaScheme) {
        DynamicObject period = rpaScheme.getDynamicObject("period");
        List<JqDownloadParam> params = new ArrayList<>(16);
        for (DynamicObject report : rpaScheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject entity = report.getDynamicObject("entity");
            DynamicObject template = report.getDynamicObject("template");
            String fileName = name(template) + "_" + name(entity) + "_" + name(period) + ".xlsx";
            JqDownloadParam param = new JqDownloadParam();
            param.setEntityId(entity == null ? 0L : entity.getLong("id"));
            param.setTemplateId(template == null ? 0L : template.getLong("id"));
            param.setFileName(fileName);
            param.setUrl(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, workbook(template, entity, period), 7200));
            params.add(param);
        }
        return params;
    }

    private static byte[] workbook(DynamicObject template, DynamicObject entity, DynamicObject period) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet(template == null ? "report" : template.getString("number"));
            DynamicObject[] heads = {template, entity, period};
            for (int i = 0; i < heads.length; i++) {
                sheet.createRow(i).createCell(0).setCellValue(name(heads[i]));
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String name(DynamicObject object) {
        return object == null ? "" : object.getString("name");
    }
}

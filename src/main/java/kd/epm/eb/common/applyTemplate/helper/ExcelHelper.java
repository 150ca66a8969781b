package kd.epm.eb.common.applyTemplate.helper;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * 工作簿写为临时文件，返回下载地址
 */
public class ExcelHelper {

    private ExcelHelper() {
    }

    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        return ImportAndExportUtil.writeFile(workbook, fileName);
    }
}

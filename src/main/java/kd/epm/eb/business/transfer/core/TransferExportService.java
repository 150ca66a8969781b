/*
 * Exports business data by asking the handler for a workbook and a file name, passing both to
 * ImportAndExportUtil.writeFile and returning its result.
 */
package kd.epm.eb.business.transfer.core;

import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * 业务数据导出：由导出处理器生成工作簿，写为临时文件，返回下载地址
 */
public class TransferExportService {

    private static final TransferExportService INSTANCE = new TransferExportService();

    public static TransferExportService getInstance() {
        return INSTANCE;
    }

    public String exportData(Long modelId, Map<String, Object> bizParam, ExportHandler handler) {
        // The workbook is closed after writing; an IOException is rethrown as KDBizException with
        // its message.
        try (Workbook workbook = handler.export(modelId, bizParam)) {
            return ImportAndExportUtil.writeFile(workbook, handler.getFileName(modelId, bizParam));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}

package kd.epm.eb.business.transfer.core;

import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 一种业务数据的导出：文件名和写有数据的工作簿
 */
public interface ExportHandler {

    String getFileName(Long modelId, Map<String, Object> bizParam);

    Workbook export(Long modelId, Map<String, Object> bizParam);
}

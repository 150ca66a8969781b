/*
 * doLog logs at info level: ExcelApi, the message, then the current epoch milliseconds with no
 * separator.
 */
package kd.epm.eb.formplugin.excel;

import kd.bos.logging.Log;

/**
 * Excel 插件接口的公共处理
 */
public class ExcelApiCommon {

    private ExcelApiCommon() {
    }

    /**
     * 记录接口调用的进度
     */
    public static void doLog(String message, Log log) {
        log.info("ExcelApi " + message + System.currentTimeMillis());
    }
}

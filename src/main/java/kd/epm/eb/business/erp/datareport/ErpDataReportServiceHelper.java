/*
 * Turns a data range config into JSON text and back with JSONUtils.
 */
package kd.epm.eb.business.erp.datareport;

import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 数据范围配置的保存形式：紧凑的 JSON 文本
 */
public class ErpDataReportServiceHelper {

    private ErpDataReportServiceHelper() {
    }

    public static String compressConfig(ErpDataReportConfig config) {
        return JSONUtils.toString(config);
    }

    /**
     * 没有配置时为 null
     */
    public static ErpDataReportConfig parseConfig(String config) {
        // Callers must handle null, which is returned for both null and empty text.
        return StringUtils.isEmpty(config) ? null : JSONUtils.parse(config, ErpDataReportConfig.class);
    }
}

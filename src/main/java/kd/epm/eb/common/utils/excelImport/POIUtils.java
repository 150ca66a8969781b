package kd.epm.eb.common.utils.excelImport;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * Excel 导入导出的页面操作
 */
public class POIUtils {

    private POIUtils() {
    }

    /**
     * 让客户端下载临时文件
     */
    public static void downloadFile(IFormView view, String url) {
        ((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", url);
    }
}

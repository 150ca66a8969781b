/*
 * Page-side helpers for Excel import and export: a text-format cell style, a pass-through to
 * ImportAndExportUtil for saving a workbook, and a "download" client action that adds a file's
 * address to the view's IClientViewProxy.
 */
package kd.epm.eb.common.utils.excelImport;

import java.io.IOException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * Excel 导入导出的页面操作
 */
public class POIUtils {

    private static final POIUtils INSTANCE = new POIUtils();

    private POIUtils() {
    }

    public static POIUtils get() {
        return INSTANCE;
    }

    /** 文本格式（@）的单元格样式 */
    public CellStyle getTextCellStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        // "@" is Excel's text format, so an entry like 007 stays text and doesn't become a number;
        // each call adds a new style, so create one per workbook and reuse it.
        style.setDataFormat(workbook.createDataFormat().getFormat("@"));
        return style;
    }

    /**
     * 让客户端下载临时文件
     */
    public static void downloadFile(IFormView view, String url) {
        ((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * 工作簿存为临时文件，返回下载地址
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        return ImportAndExportUtil.writeFile(workbook, fileName);
    }
}

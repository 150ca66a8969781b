/*
 * Base class for Excel import forms: subclasses supply the template download and the parsing,
 * while this class handles the upload, the confirm click and an error workbook. upload stores the
 * temporary file URL in the page cache, and the OK click opens that file and passes its stream to
 * importFileData. While parsing, a subclass gets a sheet from getErrBookSheet, writes failed rows
 * there using getCellStyle, and finally calls downLoadFailFile.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Excel 导入页面的基类：下载导入模板（btn_downloadtemplate），上传文件（attachmentpanelap）后确定（btnok）导入；
 * 出错的行写入错误工作簿 errorBook（每行：错误信息、行号、原行的各单元格）供下载
 */
public abstract class BgApplyBillImportBasePlugin extends AbstractFormPlugin implements UploadListener {
    private static final String FILE_URL = "file_url";
    private static final String DOWNLOAD_TEMPLATE = "btn_downloadtemplate";
    private static final String OK = "btnok";

    /**
     * getErrBookSheet creates it lazily, so it stays null while no error sheet has been requested.
     */
    protected XSSFWorkbook errorBook;
    /**
     * Belongs to errorBook and must be reset together with it.
     */
    private CellStyle errorCellStyle;

    /** 下载导入模板 */
    protected abstract void downLoadTemplate();

    /** 导入上传的文件 */
    protected abstract void importFileData(InputStream inputStream);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachment = this.getControl("attachmentpanelap");
        if (attachment != null) {
            attachment.addUploadListener(this);
        }
        this.addClickListeners(DOWNLOAD_TEMPLATE, OK);
    }

    @Override
    public void upload(UploadEvent evt) {
        for (Object url : evt.getUrls()) {
            // With several files, each URL overwrites the previous one, so only the last is
            // imported.
            this.getPageCache().put(FILE_URL, (String) ((Map<?, ?>) url).get("url"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (DOWNLOAD_TEMPLATE.equals(key)) {
            downLoadTemplate();
        } else if (OK.equals(key)) {
            String url = this.getPageCache().get(FILE_URL);
            // If nothing has been uploaded yet, show a tip and stop before touching the file
            // cache.
            if (url == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "BgApplyBillImportBasePlugin_0", "epm-eb-formplugin"));
                return;
            }
            // Clearing both lets a second import start a fresh error workbook instead of adding to
            // the previous one.
            errorBook = null;
            errorCellStyle = null;
            // try-with-resources closes the stream even when importFileData throws.
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                importFileData(in);
            } catch (IOException e) {
                // Read failures and close failures both become the same business message.
                throw new KDBizException(ResManager.loadKDString("读取导入文件失败。", "BgApplyBillImportBasePlugin_1", "epm-eb-formplugin"));
            }
        }
    }

    /** 下载错误工作簿；showErr 为真时提示导入失败 */
    protected void downLoadFailFile(String fileName, Boolean showErr) {
        try {
            // Expects errorBook to hold the error sheets written during the import.
            this.getView().getService(kd.bos.form.IClientViewProxy.class).addAction("download", ImportAndExportUtil.writeFile(errorBook, fileName));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // Boolean.TRUE.equals treats null as false.
        if (Boolean.TRUE.equals(showErr)) {
            this.getView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误日志。", "BgApplyBillImportBasePlugin_2", "epm-eb-formplugin"));
        }
    }

    /** 上传的文件作为工作簿；不是 xlsx 文件时为业务异常 */
    protected XSSFWorkbook getWorkBook(InputStream inputStream) {
        try {
            return new XSSFWorkbook(inputStream);
        } catch (IOException | RuntimeException e) {
            // Runtime failures while parsing, such as non-xlsx content, get the same message as
            // I/O errors.
            throw new KDBizException(ResManager.loadKDString("导入文件格式不正确，请使用 xlsx 文件。", "BgApplyBillImportBasePlugin_3", "epm-eb-formplugin"));
        }
    }

    /** 单元格显示的文本；没有单元格时为空串 */
    protected String getCellValue(XSSFCell cell, int cellIndex) {
        // DataFormatter returns the text Excel would display; for example, a numeric 5 in General
        // format becomes "5", not "5.0".
        return cell == null ? "" : new DataFormatter().formatCellValue(cell);
    }

    /** 没有行，或行中每个单元格都为空 */
    protected boolean isRowEmpty(XSSFRow row) {
        if (row == null) {
            return true;
        }
        // getFirstCellNum is -1 for a row with no cells, hence the clamp, and getLastCellNum is
        // one past the last cell. For a row without cells both are -1, so the loop does not run
        // and the method returns true.
        for (int i = Math.max(row.getFirstCellNum(), 0); i < row.getLastCellNum(); i++) {
            // Cells holding only whitespace count as empty.
            if (!getCellValue(row.getCell(i), i).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** 错误工作簿中与导入工作表同名的工作表（首行：错误信息、行号），第一次取时建立 */
    protected XSSFSheet getErrBookSheet(XSSFSheet sheet) {
        if (errorBook == null) {
            errorBook = new XSSFWorkbook();
        }
        // There is one error sheet per source sheet, matched by name.
        XSSFSheet errSheet = errorBook.getSheet(sheet.getSheetName());
        if (errSheet == null) {
            errSheet = errorBook.createSheet(sheet.getSheetName());
            // The header takes row 0, so error rows start at row 1.
            XSSFRow head = errSheet.createRow(0);
            head.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "BgApplyBillImportBasePlugin_4", "epm-eb-formplugin"));
            head.createCell(1).setCellValue(ResManager.loadKDString("行号", "BgApplyBillImportBasePlugin_5", "epm-eb-formplugin"));
        }
        return errSheet;
    }

    /** 错误信息单元格的样式：红字 */
    protected CellStyle getCellStyle() {
        if (errorCellStyle == null) {
            // Requires errorBook, so call getErrBookSheet first; sharing one style avoids creating
            // a new style for every error cell.
            errorCellStyle = errorBook.createCellStyle();
            Font font = errorBook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            errorCellStyle.setFont(font);
        }
        return errorCellStyle;
    }
}

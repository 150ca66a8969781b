/*
 * One file waiting to be imported: its name, its whole content as an in-memory stream with the
 * byte length, and a hasIndexSheet flag that this class only stores.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.io.ByteArrayInputStream;

/**
 * 待导入的一个 Excel 文件
 */
public class ImportExcelFileInfo {
    private String fileName;
    /**
     * Reading advances the stream's position, so a second reader sees only the remaining bytes
     * unless the stream is reset.
     */
    private ByteArrayInputStream inputStream;
    /**
     * The length is set separately from the stream and should equal its byte count.
     */
    private int length;
    private boolean hasIndexSheet;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ByteArrayInputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(ByteArrayInputStream inputStream) {
        this.inputStream = inputStream;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isHasIndexSheet() {
        return hasIndexSheet;
    }

    public void setHasIndexSheet(boolean hasIndexSheet) {
        this.hasIndexSheet = hasIndexSheet;
    }
}

/*
 * Immutable pair of a column header's title and note; FileImportUtils writes the title into the
 * header row and attaches a cell comment only when the note is non-null.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * 导入模板的一列表头：标题与批注
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String note;

    public Header(String title, String note) {
        this.title = title;
        this.note = note;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }
}

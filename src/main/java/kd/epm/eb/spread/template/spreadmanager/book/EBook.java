/*
 * Holds a report workbook as an ordered, growable list of sheets. It is created either empty or
 * with one empty Sheet per given name, and sheets are reached by index or by iterating in
 * insertion order.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

/**
 * 报表工作簿
 */
public class EBook implements IEBook, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Index positions follow the order of the names given to the constructor, then the order of
     * addSheet calls.
     */
    private final List<ISheet> sheets = new ArrayList<>(1);

    public EBook() {
    }

    /**
     * 每个名称一张空表
     */
    public EBook(String[] sheetNames) {
        for (String sheetName : sheetNames) {
            sheets.add(new Sheet(sheetName));
        }
    }

    @Override
    public ISheet getSheet(int index) {
        // An index past the end gives null instead of throwing, while a negative index still
        // throws from List.get.
        return index < sheets.size() ? sheets.get(index) : null;
    }

    @Override
    public void addSheet(ISheet sheet) {
        sheets.add(sheet);
    }

    @Override
    public Iterator<ISheet> iterator() {
        return sheets.iterator();
    }
}

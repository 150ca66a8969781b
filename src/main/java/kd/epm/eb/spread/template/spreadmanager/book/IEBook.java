/*
 * Abstracts a workbook as an iterable, index-addressable collection of sheets that can be appended
 * to.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 报表工作簿：一组表格
 */
public interface IEBook extends Iterable<ISheet> {

    ISheet getSheet(int index);

    void addSheet(ISheet sheet);
}

package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * 动态报表的表格管理
 */
public class EbSpreadManager implements IEbSpreadManager, Serializable {
    private static final long serialVersionUID = 1L;

    private final EBook ebook = new EBook();

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return null;
    }
}

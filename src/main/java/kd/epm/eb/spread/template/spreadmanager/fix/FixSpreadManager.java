package kd.epm.eb.spread.template.spreadmanager.fix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 固定报表的表格管理：工作簿与各数据区域
 */
public class FixSpreadManager implements IEbSpreadManager, Serializable {
    private static final long serialVersionUID = 1L;

    private final EBook ebook = new EBook();
    private final List<MultiAreaManager> multiAreaManagers = new ArrayList<>(1);

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManagers;
    }
}

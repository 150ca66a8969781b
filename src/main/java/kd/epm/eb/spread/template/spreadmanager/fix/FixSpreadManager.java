/*
 * Specializes the shared spreadsheet manager for fixed reports by owning a list of data area
 * managers, which callers fill in place through the returned list.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * 固定报表的表格管理：工作簿与各数据区域
 */
public class FixSpreadManager extends EbSpreadManager {
    private static final long serialVersionUID = 1L;

    /**
     * The getter returns this list directly, not a copy, so adding to its result registers an
     * area.
     */
    private final List<MultiAreaManager> multiAreaManagers = new ArrayList<>(1);

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManagers;
    }
}

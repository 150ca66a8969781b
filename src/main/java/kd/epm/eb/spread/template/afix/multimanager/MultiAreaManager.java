/*
 * Runtime holder for one data area of a fixed report: the area's range, fixed at construction, and
 * a sheet for the data fetched into it.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;

import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

/**
 * 固定报表的一个数据区域：区域范围及其数据表格
 */
public class MultiAreaManager implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RangeModel areaRange;
    /**
     * Created along with the manager and never replaced; callers fill its sheet in place.
     */
    private final AreaData data = new AreaData();

    public MultiAreaManager(RangeModel areaRange) {
        this.areaRange = areaRange;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public AreaData getData() {
        return data;
    }

    /**
     * 数据区域取到的数据
     */
    public static class AreaData implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Sheet dataSheet = new Sheet();

        public ISheet getDataSheet() {
            return dataSheet;
        }
    }
}

package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

/**
 * 模板的数据区域：行维与列维
 */
public interface IAreaRangeEntry {

    List<IRowColDimensionEntry> getRowdimensions();

    List<IRowColDimensionEntry> getColdimensions();
}

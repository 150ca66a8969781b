package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板的数据区域
 */
public class AreaRangeEntry implements IAreaRangeEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private List<IRowColDimensionEntry> rowdimensions = new ArrayList<>();
    private List<IRowColDimensionEntry> coldimensions = new ArrayList<>();

    @Override
    public List<IRowColDimensionEntry> getRowdimensions() {
        return rowdimensions;
    }

    public void setRowdimensions(List<IRowColDimensionEntry> rowdimensions) {
        this.rowdimensions = new ArrayList<>(rowdimensions);
    }

    @Override
    public List<IRowColDimensionEntry> getColdimensions() {
        return coldimensions;
    }

    public void setColdimensions(List<IRowColDimensionEntry> coldimensions) {
        this.coldimensions = new ArrayList<>(coldimensions);
    }
}

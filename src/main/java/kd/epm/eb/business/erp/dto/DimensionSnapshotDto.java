/*
 * Serializable carrier for one dimension snapshot as JSON text; it neither parses nor checks that
 * text.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

/**
 * 分发的维度快照：维度本身（JSON）
 */
public class DimensionSnapshotDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimension;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}

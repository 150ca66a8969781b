/*
 * Serializable canvas id and box id that say where an analysis query runs. Both are null after the
 * no-argument constructor until the setters fill them.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 分析画布上的取数上下文：画布及其中的分析框。
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long canvasId;
    private Long boxId;

    public AnalysisContext() {
    }

    public AnalysisContext(Long canvasId, Long boxId) {
        this.canvasId = canvasId;
        this.boxId = boxId;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }
}

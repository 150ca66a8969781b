/*
 * Immutable pair of a row index and its DynamicObject, both fixed at construction so the pair
 * travels together unchanged.
 */
package kd.epm.eb.formplugin.report.batchexport;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量填分录时的一行：第几行，及该行数据
 */
public class ForObject {
    private final int forIndex;
    private final DynamicObject forRowObjet;

    public ForObject(int forIndex, DynamicObject forRowObjet) {
        this.forIndex = forIndex;
        this.forRowObjet = forRowObjet;
    }

    public int getForIndex() {
        return forIndex;
    }

    public DynamicObject getForRowObjet() {
        return forRowObjet;
    }
}

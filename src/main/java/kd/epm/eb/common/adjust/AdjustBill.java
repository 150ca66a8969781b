/*
 * Holds the data a calculation needs from an adjustment bill. Model and business model are wrapped
 * as id-only references fixed at construction. Rows are added by callers straight into the list
 * returned by getRowMembers, since the list is created here and never replaced.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 调整单的计算视图：体系、业务模型与各分录行的维度成员（维度编码 → 成员编码）；actual 为真时取实际数而非预算数
 */
public class AdjustBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Ref model;
    private final Ref bizModel;
    /**
     * Each map is one entry row. The list is mutable and returned as is, so callers append rows to
     * it directly.
     */
    private final List<Map<String, String>> rowMembers = new ArrayList<>(16);
    /**
     * Defaults to false, i.e. budget figures, until setActual(true) is called.
     */
    private boolean actual;

    public AdjustBill(Long modelId, Long bizModelId) {
        this.model = new Ref(modelId);
        this.bizModel = new Ref(bizModelId);
    }

    public Ref getModel() {
        return model;
    }

    public Ref getBizModel() {
        return bizModel;
    }

    public List<Map<String, String>> getRowMembers() {
        return rowMembers;
    }

    public boolean isActual() {
        return actual;
    }

    public void setActual(boolean actual) {
        this.actual = actual;
    }

    /** 按 id 引用的对象 */
    public static class Ref implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long id;

        /**
         * Package-private, so Refs are created only in this package, as the AdjustBill constructor
         * does.
         */
        Ref(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}

/*
 * Serializable cache form of a business rule, filled through setters by the code that loads rules.
 * The showing and optimizing utilities read its formula, left-side member map, leaf feature and
 * data set.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;

/**
 * 业务规则的缓存形态：编码、名称、公式，以及等号左边覆盖的成员（维度编码 → 成员编码集合）和执行范围。
 */
public class RuleDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String formula;
    private Map<String, Set<String>> leftMembers;
    private LeafFeature leafFeature;
    /** 规则所属的业务模型 */
    private Long bizCtrlRangeId;
    /** 是否启用 */
    private Boolean status;
    /** 规则所在的数据集 */
    private Long dataSetId;
    /** 维度编码 → 规则所用视图 */
    private Map<String, Long> viewMap = new HashMap<>(8);
    /** 左式主维度成员是否为不允许规则计算的成员 */
    private boolean leftMainMemNotCalc;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getFormula() { return formula; }

    /** 公式文本，如 [Account.A1] = [Account.A2]*2 */
    public String getFormulaString() { return formula; }
    public void setFormula(String formula) { this.formula = formula; }

    public Map<String, Set<String>> getLeftMembers() { return leftMembers; }
    /**
     * Keys are dimension numbers; RuleOptimizeUtil.getRuleDims dereferences this map without a
     * null check, so it must be set before that call.
     */
    public void setLeftMembers(Map<String, Set<String>> leftMembers) { this.leftMembers = leftMembers; }

    public LeafFeature getLeafFeature() { return leafFeature; }
    public void setLeafFeature(LeafFeature leafFeature) { this.leafFeature = leafFeature; }

    public Long getBizCtrlRangeId() { return bizCtrlRangeId; }
    public void setBizCtrlRangeId(Long bizCtrlRangeId) { this.bizCtrlRangeId = bizCtrlRangeId; }

    public Boolean getStatus() { return status; }
    public void setStatus(Boolean status) { this.status = status; }

    public Long getDataSetId() { return dataSetId; }
    public void setDataSetId(Long dataSetId) { this.dataSetId = dataSetId; }

    public Map<String, Long> getViewMap() { return viewMap; }

    public boolean isLeftMainMemNotCalc() { return leftMainMemNotCalc; }
}

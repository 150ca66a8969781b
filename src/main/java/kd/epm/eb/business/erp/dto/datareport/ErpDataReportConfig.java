/*
 * Serializable configuration for pulling an ERP cost dataset. ErpCommonHelper.parseMemberShow
 * reads its selected members and picks the main or child model id depending on the direction. All
 * three maps start as empty LinkedHashMaps, so the getters never return null unless a setter
 * stores null, and insertion order is kept.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ERP 成本数据集拉取的配置：上报方（子体系、子业务模型）与接收方（主体系、主业务模型），
 * 各维度选中的成员与范围，以及解析出的维度和明细成员编码
 */
public class ErpDataReportConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long childModelId;
    private Long childBizModelId;
    private Long mainModelId;
    private Long mainBizModelId;
    /**
     * Maps a dimension code to the chosen members in selection order. parseMemberShow lists them
     * in this order and cuts the list after three in short mode.
     */
    private Map<String, List<ErpMemberMap>> selectedMembers = new LinkedHashMap<>();
    private Map<String, ErpMemberMap> dimensions = new LinkedHashMap<>();
    private Map<String, List<String>> members = new LinkedHashMap<>();

    public Long getChildModelId() {
        return childModelId;
    }

    public void setChildModelId(Long childModelId) {
        this.childModelId = childModelId;
    }

    public Long getChildBizModelId() {
        return childBizModelId;
    }

    public void setChildBizModelId(Long childBizModelId) {
        this.childBizModelId = childBizModelId;
    }

    public Long getMainModelId() {
        return mainModelId;
    }

    public void setMainModelId(Long mainModelId) {
        this.mainModelId = mainModelId;
    }

    public Long getMainBizModelId() {
        return mainBizModelId;
    }

    public void setMainBizModelId(Long mainBizModelId) {
        this.mainBizModelId = mainBizModelId;
    }

    public Map<String, List<ErpMemberMap>> getSelectedMembers() {
        return selectedMembers;
    }

    /**
     * Setters replace the whole map rather than merging into it, so entries added through the
     * getters beforehand are dropped.
     */
    public void setSelectedMembers(Map<String, List<ErpMemberMap>> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    /** 维度编码 → 维度 */
    public Map<String, ErpMemberMap> getDimensions() {
        return dimensions;
    }

    public void setDimensions(Map<String, ErpMemberMap> dimensions) {
        this.dimensions = dimensions;
    }

    /** 维度编码 → 范围展开后的成员编码 */
    public Map<String, List<String>> getMembers() {
        return members;
    }

    public void setMembers(Map<String, List<String>> members) {
        this.members = members;
    }
}

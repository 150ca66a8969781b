/*
 * Serializable state carried across the steps of editing a distribution scheme. Fields start null,
 * and each step sets or reads them through plain accessors that return the stored references.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.erp.bean.McSchemeBean;

/**
 * 编辑一个分发方案时各步骤共用的信息：方案，选用的模板与模板目录，方案选用的成员，维度编码 → 视图id → 成员id
 */
public class DisSchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private McSchemeBean schemeBean;

    /**
     * Returned as stored, so callers that change these lists change this context.
     */
    private List<Long> selectedTemplateIds;

    private List<Long> selectedTemplateCataLogIds;

    /**
     * Nested by dimension number and then by view id, so the same member id can appear under two
     * views of one dimension.
     */
    private Map<String, Map<Long, List<Long>>> selectedMemberIds;

    public McSchemeBean getSchemeBean() {
        return schemeBean;
    }

    public void setSchemeBean(McSchemeBean schemeBean) {
        this.schemeBean = schemeBean;
    }

    public List<Long> getSelectedTemplateIds() {
        return selectedTemplateIds;
    }

    public void setSelectedTemplateIds(List<Long> selectedTemplateIds) {
        this.selectedTemplateIds = selectedTemplateIds;
    }

    public List<Long> getSelectedTemplateCataLogIds() {
        return selectedTemplateCataLogIds;
    }

    public void setSelectedTemplateCataLogIds(List<Long> selectedTemplateCataLogIds) {
        this.selectedTemplateCataLogIds = selectedTemplateCataLogIds;
    }

    public Map<String, Map<Long, List<Long>>> getSelectedMemberIds() {
        return selectedMemberIds;
    }

    public void setSelectedMemberIds(Map<String, Map<Long, List<Long>>> selectedMemberIds) {
        this.selectedMemberIds = selectedMemberIds;
    }
}

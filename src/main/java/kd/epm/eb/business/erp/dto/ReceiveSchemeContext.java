package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * 接收一个分发批次时各步骤共用的信息：通知、租户，以及按实体记下的映射（源对象id到接收方对象id）
 */
public class ReceiveSchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private McSchemeNoticeBean mcSchemeNoticeBean;

    private String tenant;

    private final Map<String, Map<Long, Long>> mappings = new HashMap<>(8);

    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        return mcSchemeNoticeBean;
    }

    public void setMcSchemeNoticeBean(McSchemeNoticeBean mcSchemeNoticeBean) {
        this.mcSchemeNoticeBean = mcSchemeNoticeBean;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Map<String, Map<Long, Long>> getMappings() {
        return mappings;
    }

    /**
     * 源对象在接收方映射到的对象id，没有映射时为空
     */
    public Long getMapping(String entityNumber, Long originId) {
        Map<Long, Long> mapping = mappings.get(entityNumber);
        return mapping == null ? null : mapping.get(originId);
    }
}

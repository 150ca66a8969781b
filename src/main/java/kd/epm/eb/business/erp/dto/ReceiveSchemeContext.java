/*
 * Mutable state shared by the steps of receiving one batch. Id mappings accumulate per entity
 * through addMapping and are read back with getMapping. getMapping returns null when either the
 * entity or the source id is unknown. Both mapping maps are final and handed out directly, so
 * callers add to them rather than replace them.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * 接收一个分发批次时各步骤共用的信息：通知、租户，以及按实体记下的映射（源对象id到接收方对象id）；
 * 接收时另有此前接收留下的映射、接收后需发布的规则、接收的时间，以及能否编辑（接收）
 */
public class ReceiveSchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private McSchemeNoticeBean mcSchemeNoticeBean;

    private String tenant;

    /**
     * Keyed by entity number, then by source id to receiver id; filled during this receive.
     */
    private final Map<String, Map<Long, Long>> mappings = new HashMap<>(8);

    private final Map<String, Map<Long, Long>> oldMappings = new HashMap<>(8);

    private List<Long> needReleaseRuleIdLongList;

    /**
     * Set when the context is created, not when receiving finishes, unless setDate replaces it.
     */
    private Date date = new Date();

    /**
     * Starts true, so a new context allows editing until setEdit(false) is called.
     */
    private boolean edit = true;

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

    public void addMapping(String entityNumber, Long originId, Long mappingId) {
        // A second call with the same entity and source id replaces the earlier target id.
        mappings.computeIfAbsent(entityNumber, key -> new HashMap<>(16)).put(originId, mappingId);
    }

    /**
     * 此前接收留下的映射：实体编码 → 源对象id → 接收方对象id
     */
    public Map<String, Map<Long, Long>> getOldMappings() {
        return oldMappings;
    }

    public List<Long> getNeedReleaseRuleIdLongList() {
        return needReleaseRuleIdLongList;
    }

    public void setNeedReleaseRuleIdLongList(List<Long> needReleaseRuleIdLongList) {
        this.needReleaseRuleIdLongList = needReleaseRuleIdLongList;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}

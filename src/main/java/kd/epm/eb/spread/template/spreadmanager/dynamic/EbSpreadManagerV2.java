/*
 * Extends the shared spreadsheet manager so that row or column member combinations matched by a
 * hidden setting are left off the grid. The base class asks isHidden per partition key, so the
 * settings map must be set before the grid is laid out.
 */
package kd.epm.eb.spread.template.spreadmanager.dynamic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * 动态模板 2.0 的表格管理：行列隐藏设置中的成员组合不展开到表格上
 */
public class EbSpreadManagerV2 extends EbSpreadManager {
    private static final long serialVersionUID = 1L;

    /** 分区 → 各条隐藏设置（维度 → 成员编码） */
    private Map<String, List<Map<String, Set<String>>>> hiddenSettingMap = new HashMap<>(0);

    /**
     * The map is stored as given, not copied, so later changes made by the caller affect which
     * lines are hidden.
     */
    public void setHiddenSettingMap(Map<String, List<Map<String, Set<String>>>> hiddenSettingMap) {
        this.hiddenSettingMap = hiddenSettingMap;
    }

    /** 一行（列）的成员落在分区某条设置的每个维度之内时隐藏 */
    @Override
    protected boolean isHidden(String partKey, Map<String, Member> line) {
        List<Map<String, Set<String>>> settings = hiddenSettingMap.get(partKey);
        if (settings == null) {
            return false;
        }
        // Example: the setting {entity: {E1, E2}, account: {A1}} hides a line with entity E1 and
        // account A1. It does not hide a line with account A2 or one with no account member. An
        // empty setting map matches every line, because allMatch over nothing is true.
        return settings.stream().anyMatch(setting -> setting.entrySet().stream().allMatch(e ->
                line.get(e.getKey()) != null && e.getValue().contains(line.get(e.getKey()).getNumber())));
    }
}

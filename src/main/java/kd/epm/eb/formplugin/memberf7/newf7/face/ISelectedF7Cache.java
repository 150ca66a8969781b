/*
 * Keeps a member picker's selection in the page cache as one JSON string under a fixed key. The
 * string holds a map from member id text to a map of string fields. putSelectedMember adds one
 * entry to a map, and the caller writes the whole map back with cacheSelectMember. Reading returns
 * an empty insertion-ordered map when nothing is cached.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.formplugin.memberf7.newf7.SelectedMember;

/**
 * 成员选择控件已选成员的页面缓存：成员 id → id、number、name、ty（类型）、scope（范围）、exclude
 */
public interface ISelectedF7Cache {

    String CACHE_SELECTED_MEMBER = "CACHE_SELECTED_MEMBER";

    /** 缓存已选成员；为 null 时清空 */
    default void cacheSelectMember(IPageCache pageCache, Map<String, Map<String, String>> selectedMembers) {
        if (selectedMembers == null) {
            pageCache.remove(CACHE_SELECTED_MEMBER);
        } else {
            pageCache.put(CACHE_SELECTED_MEMBER, SerializationUtils.toJsonString(selectedMembers));
        }
    }

    @SuppressWarnings("unchecked")
    default Map<String, Map<String, String>> getSelectedIdsFromCache(IPageCache pageCache) {
        String cache = pageCache.get(CACHE_SELECTED_MEMBER);
        return cache == null ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(cache, LinkedHashMap.class);
    }

    default void putSelectedMember(Map<String, Map<String, String>> selectedMembers, SelectedMember member) {
        Map<String, String> values = new HashMap<>(8);
        values.put("id", String.valueOf(member.getId()));
        values.put("number", member.getNumber());
        values.put("name", member.getName());
        values.put("ty", member.getType());
        // A null scope is stored as a real null value, whereas a null id becomes the text "null"
        // through String.valueOf.
        values.put("scope", member.getScope() == null ? null : String.valueOf(member.getScope()));
        values.put("exclude", String.valueOf(member.isExclude()));
        // Entries are keyed by the id text, so putting the same id again replaces its earlier
        // entry.
        selectedMembers.put(String.valueOf(member.getId()), values);
    }
}

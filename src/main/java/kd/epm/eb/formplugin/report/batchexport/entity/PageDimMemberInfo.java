/*
 * Holds the dimension/view keys the page chose and the member sets stored under those keys. Both
 * use the key rule in getDimViewKey. Both collections start as empty HashSet/HashMap and can be
 * replaced wholesale by the setters.
 */
package kd.epm.eb.formplugin.report.batchexport.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 页面选择的维度（含维度对应视图）的成员信息
 *  <维度+视图编码，维度成员集合>
 * 关键要素：
 * 1. key - 维度编码+视图编码，若维度不存在视图（无视图），则key为维度编码
 */

public class PageDimMemberInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 入参中维度-视图编码集合
     */
    private Set<String> dimViewKeys = new HashSet<>();

    /**
     * 维度+视图编码，维度成员集合
     */
    private Map<String, Set<T>> members = new HashMap<>();

    public Set<String> getDimViewKeys() {
        return dimViewKeys;
    }

    /**
     * Each key is split on "_". For example, "X_5" gives ("X", 5) and "X" gives ("X", 0).
     * Entity-dimension pairs are inserted at index 0, so they end up ahead of the rest. Among the
     * other pairs, order follows HashSet iteration and is not fixed.
     */
    public List<Pair<String, Long>> getDimViewKeyPairList() {
        List<Pair<String, Long>> dimViewKeyPairList = new ArrayList<>();
        for (String dimViewKey : dimViewKeys) {
            String[] split = dimViewKey.split("_");
            String dimNum = split[0];
            Long viewId = split.length > 1 ? IDUtils.toLong(split[1]) : 0L;
            // 组织维度排在最前
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
                dimViewKeyPairList.add(0, Pair.of(dimNum, viewId));
            } else {
                dimViewKeyPairList.add(Pair.of(dimNum, viewId));
            }
        }
        return dimViewKeyPairList;
    }

    /**
     * Stores the caller's set itself, so later changes to that set are visible here.
     */
    public PageDimMemberInfo<T> setDimViewKeys(Set<String> dimViewKeys) {
        this.dimViewKeys = dimViewKeys;
        return this;
    }

    /**
     * Builds the key with getDimViewKey, so existDimViewKey matches only the same dimension/view
     * combination.
     */
    public PageDimMemberInfo<T> appendDimViewKey(String dimNum, Long viewId) {
        this.dimViewKeys.add(getDimViewKey(dimNum, viewId));
        return this;
    }
    public boolean existDimViewKey(String dimNum, Long viewId) {
        return this.dimViewKeys.contains(getDimViewKey(dimNum, viewId));
    }

    public Map<String, Set<T>> getMembers() {
        return members;
    }

    public PageDimMemberInfo<T> setMembers(Map<String, Set<T>> members) {
        this.members = members;
        return this;
    }

    /**
     * When IDUtils.isNull accepts the view id, the key is just the dimension number. Otherwise the
     * key is "dimNum_viewId", for example "X_5".
     */
    public static String getDimViewKey(String dimNum, Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return dimNum;
        } else {
            return dimNum + "_" + viewId;
        }
    }

    /**
     * The member set is created on first use, then added to. Repeated members collapse because it
     * is a HashSet.
     */
    public void appendMember(String dimNum, Long viewId, T member) {
        this.getMembers().computeIfAbsent(getDimViewKey(dimNum, viewId), k -> new HashSet<>()).add(member);
    }
    public void appendMember(String dimNum, Long viewId, Set<T> members) {
        this.getMembers().computeIfAbsent(getDimViewKey(dimNum, viewId), k -> new HashSet<>()).addAll(members);
    }

    /**
     * Replaces any set already under the key instead of merging into it.
     */
    public void setMember(String dimNum,Long viewId,Set<T> members){
        this.getMembers().put(getDimViewKey(dimNum,viewId),members);
    }

    /**
     * The plain dimension-number key is checked first, so it shadows a view-specific entry. A miss
     * returns an immutable empty set.
     */
    public Set<T> getMembers(String dimNum, Long viewId) {
        if (this.getMembers().containsKey(dimNum)) {
            return this.getMembers().get(dimNum);
        } else if (this.getMembers().containsKey(getDimViewKey(dimNum, viewId))) {
            return this.getMembers().get(getDimViewKey(dimNum, viewId));
        }
        return Collections.emptySet();
    }



}

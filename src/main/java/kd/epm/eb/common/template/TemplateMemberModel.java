/*
 * Collects the dimension members a template refers to. Page and view dimensions each map a
 * dimension number to its member numbers. Each data area gets its own AreaMemberRel with its row
 * and column members and its system dimensions. All collections start empty and are returned live,
 * so callers fill them directly through the getters.
 */
package kd.epm.eb.common.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板引用的成员：页面维、视点维的成员，及每个数据区域行列上的成员（维度编码 → 成员编码集合）。
 */
public class TemplateMemberModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps dimensions in the order they were first put in, which is the order
     * callers see when iterating.
     */
    private Map<String, Set<String>> pageMember = new LinkedHashMap<>(8);
    private Map<String, Set<String>> viewMember = new LinkedHashMap<>(8);
    /**
     * Holds one AreaMemberRel per data area, in the order added.
     */
    private List<AreaMemberRel> areaMemberRelList = new ArrayList<>(4);

    public Map<String, Set<String>> getPageMember() {
        return pageMember;
    }

    public Map<String, Set<String>> getViewMember() {
        return viewMember;
    }

    public List<AreaMemberRel> getAreaMemberRelList() {
        return areaMemberRelList;
    }

    /** 一个数据区域：行列上的成员及区域的系统维度 */
    public static class AreaMemberRel implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Uses the same mapping as pageMember (dimension number to member numbers), but for this
         * area's rows and columns.
         */
        private Map<String, Set<String>> rowColMember = new LinkedHashMap<>(8);
        /**
         * A HashSet, so system dimensions have no guaranteed iteration order, unlike the maps.
         */
        private Set<String> sysDimSet = new HashSet<>(4);

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }

        public Set<String> getSysDimSet() {
            return sysDimSet;
        }
    }
}

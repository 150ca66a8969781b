/*
 * A tree node that carries member attributes read from a member tree row or a view member row,
 * plus transient links to its dimension, parent and children. AbstractTree.link sets parent and
 * children through addChild, then sets the leaf flag and global sequence; until then every member
 * reports itself as a leaf with no parent. Subtree walks such as getAllMembers use the children
 * lists, so they return nothing for a member that was serialized and read back. The properties map
 * does survive serialization.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度成员：在维度成员树或某个视图中的一个节点。
 * id 为成员树中的成员 id；成员属于视图时 viewMemberId 为视图成员的 id。
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String longNumber;
    private String showNumber;
    private int level;
    private int seq;
    /**
     * Starts true; link overwrites it from the children list.
     */
    private boolean leaf = true;
    private boolean disable;
    private boolean noLeafStorage;
    private int globalSeq;
    private Long datasetId;
    private String datatype;
    private boolean agg;
    /**
     * Two decimal places unless the loaded row supplies decimalnum.
     */
    private int decimalnum = 2;
    private Long viewId;
    /**
     * 0 or null means the member is not a view member; see getViewMemberOrMemberId.
     */
    private Long viewMemberId;
    private String memberSource;
    private transient Dimension dimension;
    private transient Member parent;
    /**
     * Transient, so it is null after deserialization; getChildren recreates an empty list on
     * demand.
     */
    private transient List<Member> children = new ArrayList<>(4);
    private Map<String, String> properties = new HashMap<>(4);

    public Member() {
    }

    public Member(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** 显示编码；未设时为编码。 */
    public String getShowNumber() {
        // An empty display number also falls back to the number.
        return showNumber == null || showNumber.isEmpty() ? getNumber() : showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isDisable() {
        return disable;
    }

    /** 排序用：禁用为 1，可用为 0。 */
    public int disableToInt() {
        return disable ? 1 : 0;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isEnable() {
        return !disable;
    }

    /** 度量的非明细存储：非明细成员上也存数据。 */
    public boolean isNoLeafStorage() {
        return noLeafStorage;
    }

    public void setNoLeafStorage(boolean noLeafStorage) {
        this.noLeafStorage = noLeafStorage;
    }

    /** 在整棵树中的先序序号，从 0 起。 */
    public int getGlobalSeq() {
        return globalSeq;
    }

    public void setGlobalSeq(int globalSeq) {
        this.globalSeq = globalSeq;
    }

    /** 科目所属数据集，其它维度为 null。 */
    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /** 度量的数据类型。 */
    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    /** 度量是否汇总。 */
    public boolean hasAgg() {
        return agg;
    }

    public void setAgg(boolean agg) {
        this.agg = agg;
    }

    public int getDecimalnum() {
        return decimalnum;
    }

    public void setDecimalnum(int decimalnum) {
        this.decimalnum = decimalnum;
    }

    /** 所在视图，成员树中为 0。 */
    public Long getViewId() {
        // Null is reported as 0L, so callers can compare against the member tree's view id without
        // a null check.
        return viewId == null ? 0L : viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    /** 视图成员 id；不在视图中时为成员 id。 */
    public Long getViewMemberOrMemberId() {
        // Example: viewMemberId 55 with id 10 gives 55; a viewMemberId of 0 or null gives 10.
        // AbstractTree also indexes the member under this id.
        return viewMemberId != null && viewMemberId != 0L ? viewMemberId : getId();
    }

    /** 成员来源（membersource）。 */
    public String getSource() {
        return memberSource;
    }

    public void setSource(String memberSource) {
        this.memberSource = memberSource;
    }

    /** 分析成员：视图中引用其它成员而来的成员（membersource 为 5 或 7）。 */
    public boolean isAnalyzeMember() {
        return "5".equals(memberSource) || "7".equals(memberSource);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member getParent() {
        return parent;
    }

    public void setParent(Member parent) {
        this.parent = parent;
    }

    public Long getParentId() {
        // Returns 0L for a root, the same value link treats as having no parent.
        return parent == null ? 0L : parent.getId();
    }

    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    /** 直接下级；成员经序列化传递后不带下级，为空列表。 */
    public List<Member> getChildren() {
        if (children == null) {
            children = new ArrayList<>(4);
        }
        return children;
    }

    /** 直接下级的副本，按顺序号；sort 为否时按加入顺序（二者相同）。 */
    public List<Member> getChildren(boolean sort) {
        // The flag is ignored. The copy follows the order link built, which is seq then number.
        return new ArrayList<>(getChildren());
    }

    public void addChild(Member child) {
        getChildren().add(child);
        // Also sets the back-reference; it does not detach the child from any earlier parent.
        child.setParent(this);
    }

    /** 所有下级（不含自己），先序。 */
    public List<Member> getAllMembers() {
        List<Member> list = new ArrayList<>(16);
        collect(this, list);
        return list;
    }

    /**
     * Depth-first pre-order: each child is listed before its own subtree. Example: A with children
     * B (which has child D) and C yields B, D, C.
     */
    private static void collect(Member member, List<Member> list) {
        for (Member child : member.getChildren()) {
            list.add(child);
            collect(child, list);
        }
    }

    /** 自定义属性：属性编码到属性值编码。 */
    public Map<String, String> getProperties() {
        return properties;
    }
}

/*
 * A dimension node that is itself the member tree and also owns its views, each of which is
 * another tree. Most lookups take a view id and route through getTree, which picks the view when
 * one is registered and otherwise the dimension's own tree. A view id of 0, null, or one not
 * registered here therefore reads the member tree without error. ModelCacheHelper fills the tree
 * through addMember and link, then attaches the views.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度（epm_dimension）及其成员树；视图挂在维度下。
 * 取成员时视图 id 为 null 或 0 表示维度的成员树本身。
 */
public class Dimension extends AbstractTree {

    private static final long serialVersionUID = 1L;

    private String shortNumber;
    private String memberModel;
    private long seq;
    private boolean preset;
    private boolean weight;
    /**
     * Keyed by view id in the order views were added; getViewList and the any-view searches follow
     * this order.
     */
    private final Map<Long, View> views = new LinkedHashMap<>(4);

    public Dimension() {
    }

    public Dimension(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /** 成员树实体，如 epm_accountmembertree。 */
    public String getMemberModel() {
        // When no member tree entity is stored, SysDimensionEnum chooses one from the dimension
        // number. A value set explicitly always takes precedence.
        return memberModel == null ? SysDimensionEnum.getMemberTreemodelByNumber(getNumber()) : memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    @Override
    public int getSeq() {
        // Narrowed to int so that dimensions sort through the same getSeq as members.
        return (int) seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    /** 系统预置维度。 */
    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    /** 成员带权重（自定义维度的设置）。 */
    public boolean hasWeight() {
        return weight;
    }

    public void setWeight(boolean weight) {
        this.weight = weight;
    }

    /** 不区分成员的编码：简码加 None。 */
    public String getNoneNumber() {
        // Example: shortNumber 'AC' gives 'ACNone'.
        return shortNumber + "None";
    }

    public void addView(View view) {
        views.put(view.getId(), view);
    }

    /** 视图；id 为空或 0 时返回 null。 */
    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    public List<Long> getViewList() {
        return new ArrayList<>(views.keySet());
    }

    /** 成员所在的树：视图存在时取视图，否则为成员树。 */
    public AbstractTree getTree(Long viewId) {
        View view = getView(viewId);
        return view == null ? this : view;
    }

    /** 成员树中的成员（不经视图）。 */
    public Member getStructOfMember(String number) {
        // Calls super directly, so this lookup never goes through a view, unlike the getMember
        // overloads here that take a view id.
        return super.getMember(number);
    }

    public Member getStructOfMember(Long id) {
        return super.getMember(id);
    }

    public Member getMember(Long viewId, String number) {
        return getTree(viewId).getMember(number);
    }

    public Member getMember(Long viewId, Long id) {
        return getTree(viewId).getMember(id);
    }

    public List<Member> getAllMembers(Long viewId) {
        return getTree(viewId).getAllMembers();
    }

    /** 按 id 取成员，id 不存在的略过。 */
    public List<Member> getMembers(Collection<Long> ids, Long viewId) {
        AbstractTree tree = getTree(viewId);
        List<Member> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                Member member = tree.getMember(id);
                if (member != null) {
                    list.add(member);
                }
            }
        }
        return list;
    }

    public List<Member> getMemberByNumbers(Long viewId, Collection<String> numbers) {
        return getTree(viewId).getMemberByNumbers(numbers);
    }

    /** 数据集可用的成员：科目只取本数据集的（及不属于任何数据集的），其它维度取全部。 */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> list = new ArrayList<>(16);
        // Reads only the member tree, never a view, and keeps pre-order. A dataset id of 0 counts
        // as untagged. Example: for dataset 7, members tagged 7, 0 or null stay and those tagged 8
        // are dropped.
        for (Member member : getAllMemberSort()) {
            Long memberDatasetId = member.getDatasetId();
            if (memberDatasetId == null || memberDatasetId == 0L || memberDatasetId.equals(datasetId)) {
                list.add(member);
            }
        }
        return list;
    }
}

/*
 * Builds a dimension member tree that loads children in capped batches, with the cap read from a
 * global parameter. The root builder and the two expand methods drop disabled members and numbers
 * ending in "._inv". They turn the first batch of children into nodes with createTreeNode and,
 * when more remain, add a "view more" node from loadMoreNode whose id is SIGN_STRING plus the id
 * of the next unshown child. loadMore reads that id back, builds the next batch from that
 * position, and merges it with the parent's existing nodes in member order through
 * getResultTreeNodeList. search maps a text search to a cached member.
 */
package kd.epm.eb.formplugin.limit;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.SearchF7Helper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MemberLimitUtils {

    public static final Log log = LogFactory.getLog(MemberLimitUtils.class);

    /**
     * Prefix that marks "view more" node ids. loadMore strips exactly this many characters to get
     * back the member id, and drops old children whose id starts with it.
     */
    public static final String SIGN_STRING = "#LIMIT_ROOT#";

    /**
     * 获取维度树加载成员最大数量
     */
    public static Integer getLimitCountInteger() {
        try {
            // The supplier gives 1000 when the metadata has no default. A null value or one below
            // 5 also becomes 1000. Any exception, for example a ClassCastException from a
            // non-Integer default, is logged and yields 1000 too.
            Integer limitCountInteger = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dimmanagerlimitsize", () -> 1000);
            if (limitCountInteger == null || limitCountInteger < 5) {
                limitCountInteger = 1000;
            }
            return limitCountInteger;
        } catch (Exception e) {
            log.warn(e);
        }
        return 1000;
    }

    /**
     * 点击 打开弹框 后 初始 构建有限树
     * 只加载 limitInteger 条数据 其余数据不加载 然后显示 查看更多 节点
     *
     * @param modelCacheHelper
     * @param dimNumberString
     * @param viewIdLong
     * @param limitInteger
     */
    public static TreeNode buildLimitRootTreeNode(IModelCacheHelper modelCacheHelper, String dimNumberString, Long viewIdLong, Integer limitInteger) {
        // The root node gets an empty parent id. Its children get the root node's id, which
        // createTreeNode derives from the root member.
        Member rootMember = modelCacheHelper.getRootMember(dimNumberString, viewIdLong);
        TreeNode rootTreeNode = createTreeNode(rootMember, "");
        //处理子节点
        List<Member> originChildrenMemberList = rootMember.getChildren(true);
        // The unfiltered list is kept because the "view more" node's dseq is taken from its last
        // element, which may be a filtered-out member.
        List<Member> childMemberList = originChildrenMemberList.stream().filter(item -> !item.isDisable() && !item.getNumber().endsWith("._inv")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(childMemberList)) {
            rootTreeNode.addChildren(LambdaUtils.getMaxTargetList(childMemberList, limitInteger, item -> createTreeNode(item, rootTreeNode.getId())));
            // Example: with a cap of 1000 and 1500 visible children, indexes 0 to 999 become nodes
            // and the "view more" node points at the child at index 1000. With exactly 1000
            // children no "view more" node is added.
            if (childMemberList.size() > limitInteger) {
                rootTreeNode.addChild(loadMoreNode(Convert.toStr(childMemberList.get(limitInteger).getViewMemberOrMemberId()), rootTreeNode.getId(), originChildrenMemberList.get(originChildrenMemberList.size() - 1).getSeq()));
            }
        }
        return rootTreeNode;
    }

    public static TreeNode createTreeNode(Member member, String parentIdString) {
        TreeNode treeNode = new TreeNode();
        // loadMore and getResultTreeNodeList match nodes to members by this string. It must stay
        // equal to Convert.toStr of getViewMemberOrMemberId.
        treeNode.setId(Convert.toStr(member.getViewMemberOrMemberId()));
        treeNode.setText(member.getName());
        treeNode.setLongNumber(member.getLongNumber());
        treeNode.setParentid(parentIdString);
        //子为空时 设置为null  此节点不可以展开 避免无效查询
        if (CollectionUtils.isEmpty(member.getChildren())) {
            treeNode.setChildren(null);
        } else {
            treeNode.setChildren(new ArrayList<>(0));
        }
        // dseq is also the only data key on "view more" nodes, so both kinds of child carry an
        // ordering value.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(6);
        dataMap.put("longnumber", member.getLongNumber());
        dataMap.put("level", member.getLevel());
        dataMap.put("dseq", member.getSeq());
        dataMap.put("id", member.getViewMemberOrMemberId());
        dataMap.put("memberid", member.getId());
        dataMap.put("number", member.getNumber());
        treeNode.setData(dataMap);
        return treeNode;
    }

    /**
     * 展开 节点的子节点
     *
     * @param modelCacheHelper
     * @param dimNumberString
     * @param viewIdLong
     * @param limitInteger
     * @param currentMemberIdString
     */
    public static List<TreeNode> getExpandTreeNodeList(IModelCacheHelper modelCacheHelper, String dimNumberString, Long viewIdLong, Integer limitInteger, String currentMemberIdString) {
        // Flattens the pair into one list: the child nodes, then the "view more" node if there is
        // one. An unknown member or no visible children yields an empty list.
        Pair<List<TreeNode>, TreeNode> pair = getExpandTreeNodeListAndLoadMoreNodePair(modelCacheHelper, dimNumberString, viewIdLong, limitInteger, currentMemberIdString);
        if (pair == null || CollectionUtils.isEmpty(pair.getLeft())) {
            return Collections.emptyList();
        }
        if (pair.getRight() == null) {
            return pair.getLeft();
        }
        List<TreeNode> treeNodeList = new ArrayList<>(pair.getLeft());
        treeNodeList.add(pair.getRight());
        return treeNodeList;
    }

    /**
     * 展开 节点的子节点
     *
     * @param modelCacheHelper
     * @param dimNumberString
     * @param viewIdLong
     * @param limitInteger
     * @param currentMemberIdString
     */
    public static Pair<List<TreeNode>, TreeNode> getExpandTreeNodeListAndLoadMoreNodePair(IModelCacheHelper modelCacheHelper, String dimNumberString, Long viewIdLong, Integer limitInteger, String currentMemberIdString) {
        // The id string is parsed as the id that createTreeNode put on the node. An unknown
        // member, or one whose children are all filtered out, returns null.
        Member member = modelCacheHelper.getMemberByVid(dimNumberString, viewIdLong, Convert.toLong(currentMemberIdString));
        if (member == null) {
            return null;
        }
        //处理子节点
        List<Member> originChildrenMemberList = member.getChildren(true);
        List<Member> childrenMemberList = originChildrenMemberList.stream().filter(item -> !item.isDisable() && !item.getNumber().endsWith("._inv")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childrenMemberList)) {
            return null;
        }
        // Each child node gets the expanded node's id string as its parent id.
        List<TreeNode> childTreeNodeList = LambdaUtils.getMaxTargetList(childrenMemberList, limitInteger, item -> createTreeNode(item, currentMemberIdString));
        //构建 查看 更多
        if (childrenMemberList.size() > limitInteger) {
            // The "view more" node starts at the child at index limitInteger, the first one past
            // this batch.
            return Pair.of(childTreeNodeList, loadMoreNode(Convert.toStr(childrenMemberList.get(limitInteger).getViewMemberOrMemberId()), currentMemberIdString, originChildrenMemberList.get(originChildrenMemberList.size() - 1).getSeq()));
        }
        return Pair.of(childTreeNodeList, null);
    }


    /**
     * 点击 查看更多 后 从当前节点位置起 加载 limitInteger 个子节点
     *
     * @param modelCacheHelper    缓存
     * @param dimNumberString     标准维度编码
     * @param viewIdLong          视图id
     * @param limitInteger        最大加载数量
     * @param parentTreeNode      父节点
     * @param currentNodeIdString 查看更多节点id
     * @param newNodePredicate    判断 新节点 的条件
     * @return kd.epm.eb.common.Pair<java.util.List < kd.bos.entity.tree.TreeNode>, kd.bos.entity.tree.TreeNode>
     */
    public static Pair<List<TreeNode>, TreeNode> loadMore(IModelCacheHelper modelCacheHelper, String dimNumberString, Long viewIdLong, Integer limitInteger,
                                                          TreeNode parentTreeNode, String currentNodeIdString, Predicate<TreeNode> newNodePredicate) {
        // The parent node's id is the member id that createTreeNode set on it, so it resolves
        // straight back to the member.
        Member member = modelCacheHelper.getMemberByVid(dimNumberString, viewIdLong, Convert.toLong(parentTreeNode.getId()));
        if (member == null) {
            return null;
        }
        //处理子节点
        List<Member> originChildrenMemberList = member.getChildren(true);
        List<Member> childrenMemberList = originChildrenMemberList.stream().filter(item -> !item.isDisable() && !item.getNumber().endsWith("._inv")).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(childrenMemberList)) {
            return null;
        }
        // Example: an id of SIGN_STRING followed by "123" gives 123. A null or zero result stops
        // with null.
        Long currentNodeIdLong = Convert.toLong(currentNodeIdString.substring(SIGN_STRING.length()));
        if (ObjUtils.nullOrZero(currentNodeIdLong)) {
            return null;
        }
        // Finds where the next batch starts among the filtered children. If that member has since
        // been disabled or removed, the lookup fails and the method returns null.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(childrenMemberList, item -> currentNodeIdLong.equals(item.getViewMemberOrMemberId()));
        if (targetIndexInteger == null) {
            return null;
        }
        List<TreeNode> resultTreeNodeList = new ArrayList<>(16);
        // 原先存在的子节点
        org.apache.commons.lang3.tuple.Pair<List<TreeNode>, List<TreeNode>> pair = LambdaUtils.getMatchedAndNotMatchedListPair(parentTreeNode.getChildren(), newNodePredicate);
        //需要 排除 "#LIMIT_ROOT#" 开头的 查看 更多
        if (CollectionUtils.isNotEmpty(pair.getRight())) {
            resultTreeNodeList.addAll(pair.getRight().stream().filter(item -> !item.getId().startsWith(SIGN_STRING)).collect(Collectors.toList()));
        }
        //构建 加载更多 从 targetIndexInteger 往后 构建 limitInteger 个节点
        List<TreeNode> loadMoreTreeNodeList = LambdaUtils.getMaxTargetList(childrenMemberList, limitInteger, targetIndexInteger, item -> createTreeNode(item, parentTreeNode.getId()));
        if (CollectionUtils.isNotEmpty(loadMoreTreeNodeList)) {
            if (CollectionUtils.isEmpty(resultTreeNodeList)) {
                resultTreeNodeList.addAll(loadMoreTreeNodeList);
            } else {
                // The merge re-sorts old and new nodes by member order and keeps one node per id.
                resultTreeNodeList = getResultTreeNodeList(resultTreeNodeList, loadMoreTreeNodeList, childrenMemberList);
            }
        }
        if (CollectionUtils.isNotEmpty(pair.getLeft())) {
            resultTreeNodeList.addAll(pair.getLeft());
        }
        // Example: a cap of 1000, a start index of 1000 and 2500 children gives 2000 < 2500, so a
        // new "view more" node points at index 2000. With 1800 children none is added.
        if (targetIndexInteger + limitInteger < childrenMemberList.size()) {
            //点击查看更多后 只有后面一条 查看更多节点 点击继续加载更多 会把这条查看更多节点删除构建新的查看更多节点
            resultTreeNodeList.add(loadMoreNode(Convert.toStr(childrenMemberList.get(targetIndexInteger + limitInteger).getViewMemberOrMemberId()), parentTreeNode.getId(), originChildrenMemberList.get(originChildrenMemberList.size() - 1).getSeq()));
        }
        if (CollectionUtils.isNotEmpty(loadMoreTreeNodeList)) {
            // The right side of the result is the first node of the new batch, or the parent node
            // when the batch came out empty.
            return Pair.of(resultTreeNodeList, loadMoreTreeNodeList.get(0));
        }
        return Pair.of(resultTreeNodeList, parentTreeNode);
    }

    /**
     * 点击 加载更多 合并树节点
     *
     * @param oldTreeNodeList      之前存在的 树节点
     * @param loadMoreTreeNodeList 加载更多 添加的 树节点
     * @param sortMemberList       排序 的 成员
     * @return java.util.List<kd.bos.entity.tree.TreeNode>
     */
    public static List<TreeNode> getResultTreeNodeList(List<TreeNode> oldTreeNodeList, List<TreeNode> loadMoreTreeNodeList, List<Member> sortMemberList) {
        // Collectors.toMap throws IllegalStateException if either list holds two nodes with the
        // same id.
        Map<String, TreeNode> oldTreeNodeMap = oldTreeNodeList.stream().collect(Collectors.toMap(TreeNode::getId, item -> item));
        Map<String, TreeNode> loadMoreTreeNodeMap = loadMoreTreeNodeList.stream().collect(Collectors.toMap(TreeNode::getId, item -> item));
        List<TreeNode> resultTreeNodeList = new ArrayList<>(16);
        TreeNode treeNode;
        // Walks the members in order, so the result follows member order. An old node wins over a
        // new one with the same id. Nodes whose id matches no member are dropped. Example: old A
        // and C, new B and C, members A, B, C, D give A(old), B(new), C(old).
        for (Member member : sortMemberList) {
            // Once both maps are drained, the remaining members are skipped.
            if (MapUtils.isEmpty(oldTreeNodeMap) && MapUtils.isEmpty(loadMoreTreeNodeMap)) {
                continue;
            }
            String nodeIdString = Convert.toStr(member.getViewMemberOrMemberId());
            treeNode = oldTreeNodeMap.remove(nodeIdString);
            if (treeNode != null) {
                loadMoreTreeNodeMap.remove(nodeIdString);
                resultTreeNodeList.add(treeNode);
            } else {
                treeNode = loadMoreTreeNodeMap.remove(nodeIdString);
                if (treeNode != null) {
                    resultTreeNodeList.add(treeNode);
                }
            }
        }
        return resultTreeNodeList;
    }

    /**
     * 构建 查看 更多 节点
     *
     * @param idString       查看更多 起始成员id
     * @param parentIdString 父类id
     * @param maxSeqInt      父id 下面 最后一个节点的顺序号
     */
    public static TreeNode loadMoreNode(String idString, String parentIdString, int maxSeqInt) {
        // The node cannot be checked, and its id carries the prefix that loadMore parses. Its dseq
        // is the parent's last sequence number, passed in by the caller.
        TreeNode treeNode = new TreeNode();
        treeNode.setText(ResManager.loadKDString("点击查看更多", "TreeEntryEntityUtils_0", "epm-eb-business", new Object[]{}));
        treeNode.setId(MemberLimitUtils.SIGN_STRING + idString);
        treeNode.setParentid(parentIdString);
        treeNode.setColor("blue");
        treeNode.setCheckable(false);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(1);
        dataMap.put("dseq", maxSeqInt);
        treeNode.setData(dataMap);
        return treeNode;
    }

    /**
     * 查找成员
     *
     * @param entityNumberString
     * @param modelCacheHelper
     * @param datasetLong                   数据集
     * @param dimNumberString
     * @param viewIdLong
     * @param searchString
     * @param searchDownBoolean
     * @param currentMemberLongNumberString
     */
    public static Member search(String entityNumberString, IModelCacheHelper modelCacheHelper, Long datasetLong, String dimNumberString,
                                Long viewIdLong, String searchString, boolean searchDownBoolean, String currentMemberLongNumberString) {
        // The F7 search runs without permission checks or tree cutting and includes leaf members.
        MemberF7Parameter memberF7Parameter = new MemberF7Parameter();
        memberF7Parameter.setModelId(modelCacheHelper.getModelobj().getId());
        memberF7Parameter.setDatasetId(datasetLong);
        memberF7Parameter.setDimensionNumber(dimNumberString);
        Dimension dimension = modelCacheHelper.getDimension(dimNumberString);
        memberF7Parameter.setDimensionId(dimension.getId());
        memberF7Parameter.setViewId(viewIdLong);
        memberF7Parameter.setVerifyPermission(false);
        memberF7Parameter.setCutTree(false);
        memberF7Parameter.setShowLeaf(true);
        // The search returns a model member, which is mapped back to the cached member by number.
        // A null result or a blank number returns null.
        kd.epm.eb.common.model.Member member = SearchF7Helper.searchMember(entityNumberString, searchString, searchDownBoolean, memberF7Parameter, currentMemberLongNumberString);
        if (member == null || StringUtils.isBlank(member.getNumber())) {
            return null;
        }
        return modelCacheHelper.getMember(dimNumberString, viewIdLong, member.getNumber());
    }
}

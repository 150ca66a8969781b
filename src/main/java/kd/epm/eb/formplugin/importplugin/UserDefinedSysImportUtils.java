/*
 * Helpers for a member-import dialog with a left source tree and a right target tree. They move
 * selected nodes to the right, withdraw them, load more children on demand and search for matches.
 * The right tree is a cached root node read through getCacheRightRoot; goRight, selectBack,
 * treeNodeClick and the loading branch of search write it back with cacheRightRoot after changing
 * it. Nodes moved in carry "isNew" = "1" in their data map, which decides what may be withdrawn
 * and which nodes the local search scans. Search state lives in three page-cache keys, so repeated
 * searches step through the matches.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.IMyTreeViewListener;
import kd.epm.eb.common.f7.TreeViewListenerHelper;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.formplugin.limit.MemberLimitUtils;
import kd.sdk.epm.common.utils.Convert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UserDefinedSysImportUtils {
	private static final Log log = LogFactory.getLog(UserDefinedSysImportUtils.class);

	/**
	 * Prefix joined to every log message written here, so these entries can be told apart.
	 */
	private static final String PREFIX = "UserDefinedSysImportUtils";

	/**
	 * Steps to the next match (down) or previous match of searchString. It weighs a hit among new
	 * nodes already in the right tree against a hit from the model's members, and focuses
	 * whichever is nearer in long-number order. A member not yet in the tree is brought in by
	 * walking its long number from the root and loading each missing level.
	 */
	public static void search(UserDefinedSysImport userDefinedSysImport, String entityNumberString, String searchString, boolean searchDownBoolean) {
		// A blank search resets all stored state, so the next real search starts fresh.
		if (StringUtils.isBlank(searchString)) {
			clearSearchTreeCache(userDefinedSysImport.getPageCache());
			return;
		}
		searchString = searchString.trim();
		String currentMemberIdString = null;
		TreeView rightTreeView = userDefinedSysImport.getRightTree();
		// The same text continues from the last hit only while that node is still focused. If the
		// focus moved, the stored node and result are dropped, so neither the local scan nor the
		// bound in getSearchPair uses the old position.
		if (searchString.equals(userDefinedSysImport.getPageCache().get("CACHE_SEARCH_TEXT"))) {
			String targetNodeIdString = rightTreeView.getTreeState().getFocusNodeId();
			if (StringUtils.isNotBlank(targetNodeIdString) && targetNodeIdString.equals(userDefinedSysImport.getPageCache().get("CACHE_SEARCH_NODE_ID"))) {
				currentMemberIdString = targetNodeIdString;
			} else {
				userDefinedSysImport.getPageCache().remove("CACHE_SEARCH_NODE_ID");
				userDefinedSysImport.getPageCache().remove("CACHE_SEARCH_RESULT");
			}
		} else {
			clearSearchTreeCache(userDefinedSysImport.getPageCache());
			userDefinedSysImport.getPageCache().put("CACHE_SEARCH_TEXT", searchString);
		}
		TreeNode rightRootTreeNode = userDefinedSysImport.getCacheRightRoot();
		TreeNode matchTreeNode = getMatchTreeNode(rightRootTreeNode, searchString, currentMemberIdString, searchDownBoolean);
		// This is read after the possible removals above, so it is null whenever the position was
		// reset.
		String lastSearchMemberLongNumberString = userDefinedSysImport.getPageCache().get("CACHE_SEARCH_RESULT");
		Member searchMember = MemberLimitUtils.search(entityNumberString, userDefinedSysImport.getIModelCacheHelper(), userDefinedSysImport.getDatasetId(),
				userDefinedSysImport.getDimNumber(), userDefinedSysImport.getViewId(), searchString, searchDownBoolean, lastSearchMemberLongNumberString);
		// The left side is a tree node and the right side is a model member. A null result means
		// neither candidate lies on the requested side of the last result.
		Pair<TreeNode, Member> searchPair = getSearchPair(matchTreeNode, searchMember, searchDownBoolean, lastSearchMemberLongNumberString);
		if (searchPair == null) {
			userDefinedSysImport.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2",
					"epm-eb-formplugin"), 1000);
			return;
		}
		// A local hit leaves the tree unchanged, so the root is not re-cached in this branch.
		if (searchPair.getLeft() != null) {
			expandAllParentNode(userDefinedSysImport, userDefinedSysImport.getPageCache(), rightTreeView, rightRootTreeNode, searchPair.getLeft());
			rightTreeView.focusNode(searchPair.getLeft());
			userDefinedSysImport.getPageCache().put("CACHE_SEARCH_NODE_ID", searchPair.getLeft().getId());
			userDefinedSysImport.getPageCache().put("CACHE_SEARCH_RESULT", getLongNumberString(searchPair.getLeft()));
			return;
		}
		// Tree node ids are the member's view-member-or-member id as a string, so the model hit
		// may already be loaded.
		String searchMemberViewMemberOrMemberIdString = Convert.toStr(searchPair.getRight().getViewMemberOrMemberId());
		TreeNode searchMemberTreeNode = rightRootTreeNode.getTreeNode(searchMemberViewMemberOrMemberIdString);
		if (searchMemberTreeNode != null) {
			expandAllParentNode(userDefinedSysImport, userDefinedSysImport.getPageCache(), rightTreeView, rightRootTreeNode, searchMemberTreeNode);
			rightTreeView.focusNode(searchMemberTreeNode);
			userDefinedSysImport.getPageCache().put("CACHE_SEARCH_NODE_ID", searchMemberViewMemberOrMemberIdString);
			userDefinedSysImport.getPageCache().put("CACHE_SEARCH_RESULT", searchPair.getRight().getLongNumber());
			return;
		}
		// The long number's segments are joined by "!"; each segment is resolved to a member
		// through the model cache.
		String[] itemLongNumberStringArray = searchPair.getRight().getLongNumber().split("!");
		if (ArrayUtils.isEmpty(itemLongNumberStringArray)) {
			log.info(PREFIX + "_Fail to get longnumber:" + searchPair.getRight().getNumber());
			return;
		}
		// The root stands for segment 0. For "A!B!C", step 1 looks for B under the root, and step
		// 2 resolves B to its tree node and looks for C under it. loadNode inserts each missing
		// level, so the next step can find its parent.
		TreeNode tempParentTreeNode = rightRootTreeNode;
		for (int i = 1; i < itemLongNumberStringArray.length; i++) {
			if (i != 1) {
				Member parentMember = userDefinedSysImport.getIModelCacheHelper().getMember(userDefinedSysImport.getDimNumber(), userDefinedSysImport.getViewId(),
						itemLongNumberStringArray[i - 1]);
				if (parentMember == null) {
					log.info(PREFIX + "_Fail to find member:" + itemLongNumberStringArray[i - 1]);
					return;
				}
				tempParentTreeNode = rightRootTreeNode.getTreeNode(Convert.toStr(parentMember.getViewMemberOrMemberId()));
				if (tempParentTreeNode == null) {
					log.info(PREFIX + "_Fail to find parent treenode:" + parentMember.getViewMemberOrMemberId());
					return;
				}
			}
			Member currentMember = userDefinedSysImport.getIModelCacheHelper().getMember(userDefinedSysImport.getDimNumber(), userDefinedSysImport.getViewId(),
					itemLongNumberStringArray[i]);
			if (currentMember == null) {
				log.info(PREFIX + "_Fail to find member:" + itemLongNumberStringArray[i]);
				return;
			}
			String tempCurrentMemberIdString = Convert.toStr(currentMember.getViewMemberOrMemberId());
			TreeNode currentTreeNode = LambdaUtils.getTarget(tempParentTreeNode.getChildren(), item -> item.getId().equals(tempCurrentMemberIdString));
			if (currentTreeNode == null) {
				currentTreeNode = MemberLimitUtils.createTreeNode(currentMember, tempParentTreeNode.getId());
				loadNode(tempParentTreeNode, currentTreeNode, userDefinedSysImport.getIModelCacheHelper(), userDefinedSysImport.getDimNumber(),
						userDefinedSysImport.getViewId(), userDefinedSysImport.getLimitCountInteger(), userDefinedSysImport::isNewNode);
			}
		}
		// This is resolved again because loadNode can decline to insert a node, for example when
		// its parent has no load-more placeholder.
		searchMemberTreeNode = rightRootTreeNode.getTreeNode(searchMemberViewMemberOrMemberIdString);
		if (searchMemberTreeNode == null) {
			log.info(PREFIX + "_Fail to find treenode:" + searchMemberViewMemberOrMemberIdString);
			return;
		}
		expandAllParentNode(userDefinedSysImport, userDefinedSysImport.getPageCache(), rightTreeView, rightRootTreeNode, searchMemberTreeNode);
		rightTreeView.focusNode(searchMemberTreeNode);
		// Only this branch changes the tree, so only it writes the root back.
		userDefinedSysImport.cacheRightRoot(rightRootTreeNode);
		userDefinedSysImport.getPageCache().put("CACHE_SEARCH_NODE_ID", searchMemberViewMemberOrMemberIdString);
		userDefinedSysImport.getPageCache().put("CACHE_SEARCH_RESULT", searchPair.getRight().getLongNumber());
	}

	/**
	 * Opens every ancestor of currentTreeNode, outermost first, and leaves the node itself as it
	 * is. Each ancestor is recorded as open in the page cache through the listener and reported to
	 * the client as expanded. If any ancestor id cannot be resolved under rootTreeNode, the method
	 * returns without expanding anything.
	 */
	public static void expandAllParentNode(IMyTreeViewListener myTreeViewListener,
			IPageCache pageCache, TreeView treeView, TreeNode rootTreeNode, TreeNode currentTreeNode) {
		if(StringUtils.isBlank(currentTreeNode.getParentid())){
			return;
		}
		List<TreeNode> allParentTreeNodeList = new ArrayList<>(16);
		TreeNode parentTreeNode;
		// Walks parent ids upward until one is blank, collecting the nodes nearest first.
		for (String parentIdString = currentTreeNode.getParentid(); StringUtils.isNotBlank(parentIdString); parentIdString = parentTreeNode.getParentid()) {
			parentTreeNode = rootTreeNode.getTreeNode(parentIdString);
			if (parentTreeNode == null) {
				return;
			}
			allParentTreeNodeList.add(parentTreeNode);
		}
		if (CollectionUtils.isEmpty(allParentTreeNodeList)) {
			return;
		}
		// Reversed so opening goes from the top down; for example, collected [B, A] becomes [A,
		// B], so A is open before B.
		Collections.reverse(allParentTreeNodeList);
		for (TreeNode openedTreeNode : allParentTreeNodeList) {
			myTreeViewListener.synOpenIds(pageCache, openedTreeNode);
			treeView.updateNode(openedTreeNode);
			// The expanded list holds only this node's id, and the collapsed list is empty.
			TreeViewListenerHelper.notifyFoldingStatus(treeView, Lists.newArrayList(openedTreeNode.getId()), Lists.newArrayList());
			treeView.expand(openedTreeNode.getId());
		}
	}

	/**
	 * Chooses between the local tree hit and the model hit. The result holds at most one side;
	 * null means there is no usable candidate.
	 */
	public static Pair<TreeNode , Member> getSearchPair(TreeNode matchTreeNode, Member searchMember, boolean searchDownBoolean, String lastSearchMemberLongNumberString) {
		// With a previous result, any candidate behind it in the search direction is dropped.
		// Searching down with last "A!C", a member "A!B" is discarded because "A!C" compares
		// greater. A candidate equal to the last result is kept.
		if (StringUtils.isNotBlank(lastSearchMemberLongNumberString)) {
			if (searchDownBoolean) {
				if (searchMember != null && lastSearchMemberLongNumberString.compareTo(searchMember.getLongNumber()) > 0) {
					searchMember = null;
				}
				if (matchTreeNode != null && lastSearchMemberLongNumberString.compareTo(getLongNumberString(matchTreeNode)) > 0) {
					matchTreeNode = null;
				}
			} else {
				if (searchMember != null && lastSearchMemberLongNumberString.compareTo(searchMember.getLongNumber()) < 0) {
					searchMember = null;
				}
				if (matchTreeNode != null && lastSearchMemberLongNumberString.compareTo(getLongNumberString(matchTreeNode)) < 0) {
					matchTreeNode = null;
				}
			}
		}
		if (matchTreeNode == null) {
			if (searchMember == null) {
				return null;
			}
			return Pair.of(null, searchMember);
		}
		if (searchMember == null) {
			return Pair.of(matchTreeNode, null);
		}
		// When both are present, searching down prefers the smaller long number and searching up
		// the larger; a tie goes to the tree node. For example, with node "A!D" and member "A!C"
		// the comparison is positive, so the member wins going down and the node wins going up.
		String searchMemberLongNumberString = searchMember.getLongNumber();
		String treeNodeLongNumberString = getLongNumberString(matchTreeNode);
		int compareInt = treeNodeLongNumberString.compareTo(searchMemberLongNumberString);
		if (compareInt == 0) {
			return Pair.of(matchTreeNode, null);
		}
		if (searchDownBoolean) {
			if (compareInt > 0) {
				return Pair.of(null, searchMember);
			}
			return Pair.of(matchTreeNode, null);
		}
		if (compareInt > 0) {
			return Pair.of(matchTreeNode, null);
		}
		return Pair.of(null, searchMember);
	}

	/**
	 * Drops the three keys search uses, so the next search has no remembered text, node or result.
	 */
	public static void clearSearchTreeCache(IPageCache pageCache) {
		pageCache.remove("CACHE_SEARCH_TEXT");
		pageCache.remove("CACHE_SEARCH_NODE_ID");
		pageCache.remove("CACHE_SEARCH_RESULT");
	}

	/**
	 * Only clicks on a load-more placeholder (id starting "#LIMIT_ROOT#") do anything. They
	 * replace the placeholder's parent's children with the list loadMore returns and focus its
	 * chosen node, if any.
	 */
	public static void treeNodeClick(UserDefinedSysImport userDefinedSysImport, TreeNodeEvent evt) {
		String nodeIdString = (String) evt.getNodeId();
		if (StringUtils.isNotBlank(nodeIdString) && nodeIdString.startsWith("#LIMIT_ROOT#")) {
			TreeNode cacheRightRoot = userDefinedSysImport.getCacheRightRoot();
			TreeNode currentTreeNode = cacheRightRoot.getTreeNode(nodeIdString);
			// The placeholder's parent is the node whose children are being loaded.
			TreeNode parentTreeNode = cacheRightRoot.getTreeNode(currentTreeNode.getParentid());

			Pair<List<TreeNode>, TreeNode> pair = MemberLimitUtils.loadMore(userDefinedSysImport.getIModelCacheHelper(), userDefinedSysImport.getDimNumber(), userDefinedSysImport.getViewId(),
					userDefinedSysImport.getLimitCountInteger(), parentTreeNode, nodeIdString, userDefinedSysImport::isNewNode);
			// If loadMore returns nothing, both the tree and the cache are left untouched.
			if (pair != null && CollectionUtils.isNotEmpty(pair.getLeft())) {
				parentTreeNode.setChildren(pair.getLeft());
				TreeView treeView = userDefinedSysImport.getRightTree();
				// Expanding the ancestors of the parent's first child opens the parent itself and
				// everything above it.
				expandAllParentNode(userDefinedSysImport, userDefinedSysImport.getPageCache(), treeView, cacheRightRoot, parentTreeNode.getChildren().get(0));
				if (pair.getRight() != null) {
					treeView.focusNode(pair.getRight());
				}
				userDefinedSysImport.cacheRightRoot(cacheRightRoot);
			}
		}
	}

	/**
	 * Appends needAddTreeNodeList under targetTreeNode and keeps any load-more placeholder as the
	 * last child.
	 */
	public static void addNewNode(TreeNode targetTreeNode, List<TreeNode> needAddTreeNodeList, IModelCacheHelper modelCacheHelper, String dimNumberString, Long viewIdLong,
			Integer limitCountInteger) {
		List<TreeNode> childrenTreeNodeList = targetTreeNode.getChildren();
		// A null child list gets the new nodes directly with no loading. An empty list first loads
		// the parent's first page from the model, giving the order: loaded page, new nodes, then
		// the placeholder.
		if (childrenTreeNodeList == null) {
			targetTreeNode.addChildren(needAddTreeNodeList);
		} else if (childrenTreeNodeList.isEmpty()) {
			Pair<List<TreeNode>, TreeNode> pair = MemberLimitUtils.getExpandTreeNodeListAndLoadMoreNodePair(modelCacheHelper, dimNumberString, viewIdLong, limitCountInteger,
					targetTreeNode.getId());
			if (pair == null || CollectionUtils.isEmpty(pair.getLeft())) {
				targetTreeNode.addChildren(needAddTreeNodeList);
			} else {
				targetTreeNode.addChildren(pair.getKey());
				targetTreeNode.addChildren(needAddTreeNodeList);
				if (pair.getRight() != null) {
					targetTreeNode.addChild(pair.getRight());
				}
			}
		} else {
			// The placeholder is removed and added back after the new nodes. For example, [M1, M2,
			// #LIMIT_ROOT#x] plus [N] becomes [M1, M2, N, #LIMIT_ROOT#x].
			TreeNode lastTreeNode = childrenTreeNodeList.get(childrenTreeNodeList.size() - 1);
			if (lastTreeNode.getId().startsWith("#LIMIT_ROOT#")) {
				targetTreeNode.deleteChildNode(lastTreeNode.getId());
				targetTreeNode.addChildren(needAddTreeNodeList);
				targetTreeNode.addChild(lastTreeNode);
			} else {
				targetTreeNode.addChildren(needAddTreeNodeList);
			}
		}
	}

	/**
	 * Adds the source nodes that the Move check accepts under the focused right node, then expands
	 * and focuses the first of them. The move is returned so the caller can report rejected items.
	 */
	public static TreeMoveUtils.Move goRight(UserDefinedSysImport userDefinedSysImport, boolean selectedAllBoolean) {
		TreeMoveUtils.MoveParam moveParam = userDefinedSysImport.getMoveParam();
		if (selectedAllBoolean) {
			// Select-all replaces the source nodes with every row from getSelectedRows(true).
			moveParam.sourceNodes = userDefinedSysImport.getSelectedRows(true);
		}
		TreeMoveUtils.Move move = TreeMoveUtils.Move.get(userDefinedSysImport.getView(), userDefinedSysImport.getDataModel(), moveParam);
		if (move.beforeMoveCheck()) {
			Map<String, String> canMoveIdMap = move.getCanMoveIds();
			if (MapUtils.isNotEmpty(canMoveIdMap)) {
				// Only nodes whose id is a key of the can-move map are kept; peek colours each
				// kept node blue before it is added.
				List<TreeNode> selectTreeNodeList = moveParam.sourceNodes.stream()
						.filter(item -> canMoveIdMap.containsKey(item.getId())).peek(item -> item.setColor("blue"))
						.collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(selectTreeNodeList)) {
					String targetNodeId = userDefinedSysImport.getRightTree().getTreeState().getFocusNodeId();
					TreeNode rootTreeNode = userDefinedSysImport.getCacheRightRoot();
					TreeNode targetTreeNode = rootTreeNode.getTreeNode(targetNodeId);
					addNewNode(targetTreeNode, selectTreeNodeList, userDefinedSysImport.getIModelCacheHelper(), userDefinedSysImport.getDimNumber(),
							userDefinedSysImport.getViewId(), userDefinedSysImport.getLimitCountInteger());
					TreeView treeView = userDefinedSysImport.getRightTree();
					expandAllParentNode(userDefinedSysImport, userDefinedSysImport.getPageCache(), treeView, rootTreeNode, selectTreeNodeList.get(0));
					treeView.focusNode(selectTreeNodeList.get(0));
					userDefinedSysImport.cacheRightRoot(rootTreeNode);
				}
			}
		}
		return move;
	}

	/**
	 * Moves all rows to the right. A message is shown only when goRight reported illegal
	 * selections or existing numbers or names.
	 */
	public static void allGoRight(UserDefinedSysImport userDefinedSysImport) {
		TreeMoveUtils.Move move = goRight(userDefinedSysImport, true);
		if (!move.getIllegalSelectIds().isEmpty() || !move.getExistNumbers().isEmpty() || !move.getExistNames().isEmpty()) {
			String title = ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2",
					"epm-eb-formplugin");
			userDefinedSysImport.getView().showMessage(title,
					userDefinedSysImport.getNoticeMessage(move.getMoveParam().hasVerifyName()), MessageTypes.Default);
		}
	}

	/**
	 * Withdraws the focused right node. This works only for a new node whose parent is not itself
	 * new, so a moved-in subtree can be withdrawn only from its top.
	 */
	public static void selectBack(UserDefinedSysImport userDefinedSysImport) {
		String targetNodeId = userDefinedSysImport.getRightTree().getTreeState().getFocusNodeId();
		if (StringUtils.isBlank(targetNodeId)) {
			userDefinedSysImport.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。",
					"DimSysImportBasePlugin_1", "epm-eb-formplugin"));
			return;
		}
		TreeNode rightRootTreeNode = userDefinedSysImport.getCacheRightRoot();
		TreeNode rightTreeNode = rightRootTreeNode.getTreeNode(targetNodeId);
		// Nodes that were not moved in are passed to cantMoveBack and stay in the tree.
		if (!userDefinedSysImport.isNewNode(rightTreeNode)) {
			userDefinedSysImport.cantMoveBack(rightTreeNode);
			return;
		}
		TreeNode parentTreeNode = rightRootTreeNode.getTreeNode(rightTreeNode.getParentid());
		// A new parent means this node came in as part of a larger moved subtree.
		if (userDefinedSysImport.isNewNode(parentTreeNode)) {
			userDefinedSysImport.getView().showTipNotification(ResManager.loadKDString("已跳过引用成员的下级成员，如果需撤回下级引用成员，请撤销完整的引用树。",
					"MemberImportPlugin_5", "epm-eb-formplugin"));
			return;
		}
		// The next focus is the previous sibling, else the next sibling, else the parent. For
		// example, removing T from [X, T, Y] focuses X, from [T, Y] focuses Y, and from [T]
		// focuses the parent.
		TreeNode focusTreeNode = parentTreeNode;
		Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(parentTreeNode.getChildren(), item -> targetNodeId.equals(item.getId()));
		if (targetIndexInteger != null && parentTreeNode.getChildren() != null && parentTreeNode.getChildren().size() > 1) {
			if (targetIndexInteger > 0) {
				focusTreeNode = parentTreeNode.getChildren().get(targetIndexInteger - 1);
			} else if (targetIndexInteger + 1 < parentTreeNode.getChildren().size()) {
				focusTreeNode = parentTreeNode.getChildren().get(targetIndexInteger + 1);
			}
		}
		parentTreeNode.deleteChildNode(targetNodeId);
		TreeNodeUtils.checkChildren(parentTreeNode);
		TreeView treeView = userDefinedSysImport.getRightTree();
		treeView.updateNode(parentTreeNode);
		treeView.focusNode(focusTreeNode);
		userDefinedSysImport.cacheRightRoot(rightRootTreeNode);
	}

	/**
	 * Rebuilds the right tree and then forgets the opened ids, which discards every node moved in.
	 */
	public static void allBack(UserDefinedSysImport userDefinedSysImport) {
		userDefinedSysImport.initRightTree();
		userDefinedSysImport.resetOpenIds();
	}

	/**
	 * Inserts needLoadTreeNode under parentTargetTreeNode in the model's member order. The
	 * parent's first page is loaded if it has no children, and the load-more placeholder is
	 * dropped once every member is present. Does nothing for a null parent or a node already
	 * present.
	 */
	public static void loadNode(TreeNode parentTargetTreeNode, TreeNode needLoadTreeNode, IModelCacheHelper modelCacheHelper, String dimNumberString, Long viewIdLong,
			Integer limitCountInteger, Predicate<TreeNode> newNodePredicate) {
		if (parentTargetTreeNode == null) {
			return;
		}
		List<TreeNode> childrenTreeNodeList = parentTargetTreeNode.getChildren();
		// With no children yet, the first page is loaded; the node is added only if the page lacks
		// it, and the placeholder goes last.
		if (CollectionUtils.isEmpty(childrenTreeNodeList)) {
			Pair<List<TreeNode>, TreeNode> pair = MemberLimitUtils.getExpandTreeNodeListAndLoadMoreNodePair(modelCacheHelper, dimNumberString, viewIdLong,
					limitCountInteger, parentTargetTreeNode.getId());
			if (pair == null || CollectionUtils.isEmpty(pair.getLeft())) {
				parentTargetTreeNode.addChild(needLoadTreeNode);
			} else {
				parentTargetTreeNode.addChildren(pair.getKey());
				if (LambdaUtils.getTarget(pair.getLeft(), item -> item.getId().equals(needLoadTreeNode.getId())) == null) {
					parentTargetTreeNode.addChild(needLoadTreeNode);
				}
				if (pair.getRight() != null) {
					parentTargetTreeNode.addChild(pair.getRight());
				}
			}
			return;
		}
		if (LambdaUtils.getTarget(childrenTreeNodeList, item -> item.getId().equals(needLoadTreeNode.getId())) != null) {
			return;
		}
		int childrenTreeNodeListSizeInt = childrenTreeNodeList.size();
		TreeNode lastTreeNode = childrenTreeNodeList.get(childrenTreeNodeListSizeInt - 1);
		// Without a placeholder at the end, the method returns and the node is not added.
		if (!lastTreeNode.getId().startsWith("#LIMIT_ROOT#")) {
			return;
		}
		Member member = modelCacheHelper.getMemberByVid(dimNumberString, viewIdLong, Convert.toLong(parentTargetTreeNode.getId()));
		if (member == null) {
			return;
		}
		// Indices below are positions in this list of enabled children whose number does not end
		// in "._inv".
		List<Member> originChildrenMemberList = member.getChildren(true);
		List<Member> childrenMemberList = originChildrenMemberList.stream()
				.filter(item -> !item.isDisable() && !item.getNumber().endsWith("._inv")).collect(Collectors.toList());
		Long needLoadTreeNodeIdLong = Convert.toLong(needLoadTreeNode.getId());
		Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(childrenMemberList, item -> item.getViewMemberOrMemberId().equals(needLoadTreeNodeIdLong));
		// If the node is not among these children, nothing is inserted.
		if (targetIndexInteger == null) {
			return;
		}
		// insert before the first new node, the last node, or the first loaded sibling that comes after it in member order
		for (int i = 0; i < childrenTreeNodeListSizeInt; i++) {
			TreeNode treeNode = childrenTreeNodeList.get(i);
			if (newNodePredicate.test(treeNode) || (i + 1) == childrenTreeNodeListSizeInt) {
				parentTargetTreeNode.addChild(i, needLoadTreeNode);
				break;
			}
			// Example: with members [M1, M2, M3, M4] and children [M1, M3, placeholder], inserting
			// M2 (index 1) passes M1 (index 0), then stops at M3 (index 2) and inserts at position
			// 1.
			Integer currentIndexInteger = LambdaUtils.getTargetIndexInteger(childrenMemberList, item -> Convert.toStr(item.getViewMemberOrMemberId()).equals(treeNode.getId()));
			if (currentIndexInteger != null && targetIndexInteger <= currentIndexInteger) {
				parentTargetTreeNode.addChild(i, needLoadTreeNode);
				break;
			}
		}
		// Once every listed member has a node under the parent, the placeholder is deleted because
		// nothing is left to load.
		Set<String> childrenNodeIdStringSet = parentTargetTreeNode.getChildren().stream().map(TreeNode::getId).collect(Collectors.toSet());
		Member absentMember = LambdaUtils.getTarget(childrenMemberList, item -> !childrenNodeIdStringSet.contains(Convert.toStr(item.getViewMemberOrMemberId())));
		if (absentMember == null) {
			parentTargetTreeNode.deleteChildNode(lastTreeNode.getId());
		}
	}

	/**
	 * Scans only new nodes, sorted by long number ascending. It starts after the current node when
	 * searching down, or before it when searching up.
	 */
	public static TreeNode getMatchTreeNode(TreeNode rootTreeNode, String searchString, String currentTreeNodeIdString, boolean searchDownBoolean) {
		List<TreeNode> allTreeNodeList = getAllTreeNodeList(rootTreeNode, UserDefinedSysImportUtils::isNewNode).stream()
				.sorted(Comparator.comparing(UserDefinedSysImportUtils::getLongNumberString)).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(allTreeNodeList)) {
			return null;
		}
		Integer targetIndexInteger = null;
		// If the current id is blank or not a new node, no index is found and no start position is
		// passed.
		if (StringUtils.isNotBlank(currentTreeNodeIdString)) {
			targetIndexInteger = LambdaUtils.getTargetIndexInteger(allTreeNodeList, item -> item.getId().equals(currentTreeNodeIdString));
		}
		if (searchDownBoolean) {
			if (targetIndexInteger == null) {
				return LambdaUtils.getTarget(allTreeNodeList, null, item -> matchBoolean(item, searchString));
			}
			return LambdaUtils.getTarget(allTreeNodeList, targetIndexInteger + 1, item -> matchBoolean(item, searchString));
		} else {
			if (targetIndexInteger == null) {
				return LambdaUtils.getReverseTarget(allTreeNodeList, null, item -> matchBoolean(item, searchString));
			}
			return LambdaUtils.getReverseTarget(allTreeNodeList, targetIndexInteger - 1, item -> matchBoolean(item, searchString));
		}
	}

	/**
	 * Case-sensitive substring test on the name, then on the number; values that are not strings
	 * never match.
	 */
	public static boolean matchBoolean(TreeNode treeNode, String searchString) {
		Object nameString = getNodeProperty("name", treeNode);
		if (nameString instanceof String && ((String) nameString).contains(searchString)) {
			return true;
		}
		Object numberString = getNodeProperty("number", treeNode);
		return numberString instanceof String && ((String) numberString).contains(searchString);
	}

	/**
	 * Collects matching nodes depth-first, parent before children; a null root gives an empty
	 * list.
	 */
	public static List<TreeNode> getAllTreeNodeList(TreeNode treeNode, Predicate<TreeNode> needAddPredicate) {
		List<TreeNode> allTreeNodeList = new ArrayList<>(16);
		getAllTreeNode(allTreeNodeList, treeNode, needAddPredicate);
		return allTreeNodeList;
	}

	public static void getAllTreeNode(List<TreeNode> allTreeNodeList, TreeNode treeNode, Predicate<TreeNode> needAddPredicate) {
		if (treeNode == null) {
			return;
		}
		if (needAddPredicate.test(treeNode)) {
			allTreeNodeList.add(treeNode);
		}
		if (CollectionUtils.isEmpty(treeNode.getChildren())) {
			return;
		}
		for (TreeNode childTreeNode : treeNode.getChildren()) {
			getAllTreeNode(allTreeNodeList, childTreeNode, needAddPredicate);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getNodeProperty(String key, TreeNode treeNode) {
		Object data = treeNode.getData();
		if (data instanceof Map) {
			Map<String, Object> nodeData = (Map<String, Object>) data;
			Object value = nodeData.get(key);
			return value != null ? (T) value : (T) nodeData.get(key.toUpperCase());
		} else {
			return null;
		}
	}

	/**
	 * Only the string "1" counts; any other value or type does not.
	 */
	public static boolean isNewNode(TreeNode treeNode) {
		return "1".equals(getNodeProperty("isNew", treeNode));
	}

	/**
	 * A missing value becomes the given default, so sorting and compareTo never receive null.
	 */
	public static String getLongNumberString(TreeNode treeNode) {
		return Convert.toStr(getNodeProperty("longnumber", treeNode), "");
	}
}

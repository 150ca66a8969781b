/*
 * Checks the paged member tree and the member search for the Account dimension of model 10. Each
 * test starts from a reset runtime and the adjustdims seed, and reads the model cache for model 10
 * that those rows fill. The first test pages through the tree with a limit of five. The second
 * walks the search through several starting keys.
 */
package kd.epm.eb.formplugin.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class MemberLimitUtilsTest {

    private IModelCacheHelper modelCache;

    /**
     * The cache is fetched only after the reset and the seed load, so each test reads members from
     * its own freshly loaded data.
     */
    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/adjustdims.json");
        modelCache = ModelCacheContext.getOrCreate(10L);
    }

    private static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void treeShowsTheLimitThenLoadsTheRest() {
        // With a limit of 5, the root holds five member nodes plus one extra node, which makes six
        // children. The sixth child's id is "#LIMIT_ROOT#106".
        TreeNode root = MemberLimitUtils.buildLimitRootTreeNode(modelCache, "Account", null, 5);
        List<TreeNode> children = root.getChildren();
        assertEquals(6, children.size());
        assertEquals("#LIMIT_ROOT#106", children.get(5).getId());

        // Passing that extra node's id to loadMore returns all six accounts in order, and a
        // right-hand node whose id is "106". The filter here accepts no node.
        Pair<List<TreeNode>, TreeNode> more = MemberLimitUtils.loadMore(modelCache, "Account", null, 5, root, children.get(5).getId(), node -> false);
        assertEquals(List.of("Account 1", "Account 2", "Account 3", "Account 4", "Account 5", "Account 6"), texts(more.getLeft()));
        assertEquals("106", more.getRight().getId());
    }

    @Test
    void searchFindsTheNextMatchAndWrapsAround() {
        // Starting after Account!A2, "account" matches A3 next. Starting after A6, the search
        // wraps back to the dimension itself, "Account". With the flag false, "5" from A2 finds
        // A5. With no start key, "zz" finds nothing and returns null.
        assertEquals("A3", MemberLimitUtils.search("epm_accountmembertree", modelCache, null, "Account", null, "account", true, "Account!A2").getNumber());
        assertEquals("Account", MemberLimitUtils.search("epm_accountmembertree", modelCache, null, "Account", null, "account", true, "Account!A6").getNumber());
        assertEquals("A5", MemberLimitUtils.search("epm_accountmembertree", modelCache, null, "Account", null, "5", false, "Account!A2").getNumber());
        assertNull(MemberLimitUtils.search("epm_accountmembertree", modelCache, null, "Account", null, "zz", true, ""));
    }
}

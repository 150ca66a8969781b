/*
 * Checks the model cache of model 10 against cache/model.json, starting each test from a reset
 * runtime. It covers how member ranges walk the Entity tree, how dataset 40 leads to business
 * model 50 and its views, and which Entity members each user may read.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * The model cache's rules that the jobs rest on: member ranges, views through the business model, and member
 * read permission.
 */
class ModelCacheHelperTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("cache/model.json");
    }

    /**
     * Compares members by number, in the order the cache returns them.
     */
    private static List<String> numbers(List<Member> members) {
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    @Test
    void rangesFollowTheMemberTree() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(10L);
        // ALL gives the root and every descendant in tree order, DIRECTSUB_EXCLUDE only the root's
        // direct children, and ALL_DETAIL only the leaves E11 and E2; getParents of E11 lists the
        // nearest parent first.
        assertEquals(Arrays.asList("Entity", "E1", "E11", "E2"), numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL.getIndex())));
        assertEquals(Arrays.asList("E1", "E2"), numbers(cache.getMember("Entity", null, "Entity", RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        assertEquals(Arrays.asList("E11", "E2"), numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL_DETAIL.getIndex())));
        assertEquals(Arrays.asList("E1", "Entity"), numbers(cache.getParents(0L, cache.getMember("Entity", 0L, "E11"), false)));
    }

    @Test
    void businessModelPicksTheDefaultViewOfItsViewGroup() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(10L);
        assertEquals(Long.valueOf(50L), cache.getBusModelByDataSet(40L));
        assertEquals(Collections.singletonMap("Entity", 30L), cache.getViewsByBusModel(50L));
        // Account has no view in business model 50, so its view id comes back as 0.
        assertEquals(Long.valueOf(0L), cache.getViewByBusModelAndDimNumber(50L, "Account"));
        Member inView = cache.getMemberByAnyView(50L, "Entity", "E2");
        assertEquals(Long.valueOf(102L), inView.getId());
        // E2 is found through Entity view 30: its own id is 102 while its view member id is 301,
        // and that view's root holds only E2 below it.
        assertEquals(Long.valueOf(301L), inView.getViewMemberOrMemberId());
        assertEquals(Arrays.asList("E2"), numbers(cache.getRootMember("Entity", 30L).getChildren()));
        assertEquals(Long.valueOf(40L), cache.getMember("Account", 0L, "A1").getDatasetId());
    }

    @Test
    void readPermissionIsLimitedOnlyWhereRecordsExist() {
        RequestContext.getOrCreate().setCurrUserId(7L);
        // User 7 reads 101 and 103, asking with true adds 100, and a dimension without records for
        // the user gives null.
        assertEquals(new HashSet<>(Arrays.asList(101L, 103L)), DimMembPermHelper.getReadPermMembIds("Entity", 10L, 50L, 0L, false));
        assertTrue(DimMembPermHelper.getReadPermMembIds("Entity", 10L, 50L, 0L, true).contains(100L));
        assertNull(DimMembPermHelper.getReadPermMembIds("Account", 10L, 50L, 0L, true));
        RequestContext.getOrCreate().setCurrUserId(8L);
        // An empty set for user 8 allows no member, whereas null for user 9 sets no limit.
        assertTrue(DimMembPermHelper.getReadPermMembIds("Entity", 10L, 50L, 0L, false).isEmpty());
        RequestContext.getOrCreate().setCurrUserId(9L);
        assertNull(DimMembPermHelper.getReadPermMembIds("Entity", 10L, 50L, 0L, false));
    }
}

/*
 * Answers two questions for a CheckQuote. The first is whether other objects reference the ids,
 * which is passed to QuoteCheck. The second is which member ids have data in any dataset of the
 * model. For the data check, ids are mapped to member numbers through the model cache, the OLAP
 * helper is asked which numbers hold data, and each returned number is mapped back to its id.
 */
package kd.epm.eb.business.quote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 成员引用：被其它对象引用（见 {@link QuoteCheck}），以及被数据引用（体系各数据集的立方体中有数据落在该成员上）
 */
public class MemberQuote {

    /**
     * Stateless singleton: every call works only on its arguments.
     */
    private static final MemberQuote INSTANCE = new MemberQuote();

    public static MemberQuote get() {
        return INSTANCE;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return QuoteCheck.get().checkQuoteResult(checkQuote);
    }

    /**
     * 有数据的成员 id
     */
    public Set<Long> checkDataQuote(CheckQuote checkQuote) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        Set<Long> quoted = new HashSet<>();
        // An unknown dimension gives an empty set rather than an error.
        if (dimension == null) {
            return quoted;
        }
        Map<String, Long> numberToId = new HashMap<>(checkQuote.getIds().size());
        for (Long id : checkQuote.getIds()) {
            // Ids that do not resolve in the dimension (under the view, when one is set) are left
            // out of the map, so they are never reported as having data.
            Member member = modelCache.getMember(dimension.getNumber(), checkQuote.getViewId(), id);
            if (member != null) {
                // If two ids resolve to the same member number, the later id overwrites the
                // earlier one and only it can be reported.
                numberToId.put(member.getNumber(), id);
            }
        }
        // Every dataset of the model is searched, so data in any one dataset counts as a data
        // reference.
        for (String number : ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(),
                DatasetServiceHelper.getAllDatasets(checkQuote.getModelId()), dimension.getNumber(), numberToId.keySet())) {
            quoted.add(numberToId.get(number));
        }
        return quoted;
    }
}

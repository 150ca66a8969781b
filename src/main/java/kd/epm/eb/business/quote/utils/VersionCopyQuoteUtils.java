/*
 * Collects member references from version copy schemes and saves them all in a single call to the
 * MemberQuoteService business service. Each scheme's dimmemberjson is parsed into per-dimension
 * condition lists. The condition ids of each dimension the model knows become one MemberQuoteDao
 * whose resource is the scheme.
 */
package kd.epm.eb.business.quote.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 版本复制方案对成员的引用：方案条件中的成员记入成员引用，被引用的成员不能删除
 */
public class VersionCopyQuoteUtils {

    private static final VersionCopyQuoteUtils INSTANCE = new VersionCopyQuoteUtils();

    public static VersionCopyQuoteUtils get() {
        return INSTANCE;
    }

    public void saveMemberQuote(DynamicObject[] schemes) {
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (DynamicObject scheme : schemes) {
            String json = scheme.getString("dimmemberjson");
            Object model = scheme.get("model");
            // The model field may be loaded either as a referenced object or as a raw id; both
            // forms are reduced to a Long.
            Long modelId = IDUtils.toLong(model instanceof DynamicObject ? ((DynamicObject) model).get("id") : model);
            // A scheme with no json or no model id contributes nothing, and the remaining schemes
            // are still processed.
            if (StringUtils.isEmpty(json) || IDUtils.isNull(modelId)) {
                continue;
            }
            // The model cache is taken for each scheme, so schemes from different models each
            // resolve against their own model.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            for (VersionCopyConditionDto dto : SerializationUtils.fromJsonStringToList(json, VersionCopyConditionDto.class)) {
                Dimension dimension = modelCache.getDimension(dto.getDimNumber());
                Set<Long> memberIds = new LinkedHashSet<>(16);
                // A null condition list leaves the set empty, and the dimension is then skipped
                // below.
                if (dto.getConditions() != null) {
                    for (MemberCondition condition : dto.getConditions()) {
                        // Condition ids are converted to Long, and repeated ids collapse into one
                        // entry.
                        memberIds.add(IDUtils.toLong(condition.getId()));
                    }
                }
                if (dimension != null && !memberIds.isEmpty()) {
                    // The dataset argument is fixed at 0 here, whereas template references pass
                    // the template's dataset id.
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, scheme.getLong("id")));
                }
            }
        }
        // The service is not called when nothing was collected, for example for an empty schemes
        // array or schemes whose dimensions are all unknown.
        if (!quotes.isEmpty()) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }
}

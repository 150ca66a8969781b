/*
 * Turns the members a template references into reference records owned by that template. For each
 * dimension number the template reports, numbers are resolved through the model cache under that
 * dimension's view. One MemberQuoteDao is produced for each dimension that has at least one
 * resolved member, with the template as the resource. The records are only built here; saving them
 * is left to the caller.
 */
package kd.epm.eb.business.quote.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 模板的成员引用：模板引用的每个维度的成员（变量不计），记为引用方为模板的引用
 */
public class QuoteTemplateBuilder {

    private static final QuoteTemplateBuilder INSTANCE = new QuoteTemplateBuilder();

    private QuoteTemplateBuilder() {
    }

    public static QuoteTemplateBuilder get() {
        return INSTANCE;
    }

    public List<MemberQuoteDao> build(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCacheHelper) {
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        Map<String, Long> views = templateModel.getDimemsionViews();
        for (Map.Entry<String, Collection<String>> entry : templateModel.retrieveQuoteMembers().entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            // Dimension numbers that the model cache does not know are skipped, with no record and
            // no error.
            if (dimension == null) {
                continue;
            }
            // With no view map, or no entry for this dimension, members are looked up with a null
            // view.
            Long viewId = views == null ? null : views.get(entry.getKey());
            // The LinkedHashSet removes members repeated across the template and keeps first-seen
            // order.
            Set<Long> memberIds = new LinkedHashSet<>(16);
            for (String number : entry.getValue()) {
                // Null numbers and numbers beginning with "@" are never resolved, and numbers that
                // resolve to no member are dropped silently.
                Member member = number == null || number.startsWith("@") ? null : modelCacheHelper.getMember(entry.getKey(), viewId, number);
                if (member != null) {
                    memberIds.add(member.getId());
                }
            }
            // A dimension whose numbers all fail to resolve adds nothing, so the list can be
            // empty.
            if (!memberIds.isEmpty()) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.Template, resourceId));
            }
        }
        return quotes;
    }
}

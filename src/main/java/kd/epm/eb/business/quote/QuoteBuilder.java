/*
 * Static factories that wrap the given ids in a CheckQuote. The overload picks the member type:
 * MEMBER for dimension members, VARIABLE for variables, or a type the caller passes. The view id
 * is never set here, so it stays null unless the caller sets it.
 */
package kd.epm.eb.business.quote;

import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查条件的构造
 */
public class QuoteBuilder {

    private QuoteBuilder() {
    }

    /**
     * 维度成员的引用检查
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Set<Long> memberIds) {
        return new CheckQuote(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
    }

    /**
     * 指定类型对象（如业务规则）的引用检查
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Set<Long> ids, MemberTypeEnum memberType) {
        return new CheckQuote(modelId, dimensionId, ids, memberType);
    }

    /**
     * 变量的引用检查；引用方的名称在结果消息中，由调用方按所关心的引用方（resource）判断
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Set<Long> variableIds, MemberQuoteResourceEnum resource) {
        return new CheckQuote(modelId, dimensionId, variableIds, MemberTypeEnum.VARIABLE);
    }
}

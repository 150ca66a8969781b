/*
 * Passes every check unchanged to QuoteCheck, so for the same input its result always equals
 * QuoteCheck's.
 */
package kd.epm.eb.business.quote;

/**
 * 登记的引用数据的检查：与 {@link QuoteCheck} 相同，按成员引用记录（eb_memberquote）检查
 */
public class QuoteRegDataCheck {

    private static final QuoteRegDataCheck INSTANCE = new QuoteRegDataCheck();

    public static QuoteRegDataCheck get() {
        return INSTANCE;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return QuoteCheck.get().checkQuoteResult(checkQuote);
    }
}

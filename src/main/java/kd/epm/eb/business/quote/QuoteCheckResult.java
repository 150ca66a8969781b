/*
 * Holds the outcome of a reference check. QuoteCheck sets msg only when hasQuote is true;
 * otherwise msg stays null.
 */
package kd.epm.eb.business.quote;

/**
 * 引用检查的结果：是否被引用，以及引用方的说明
 */
public class QuoteCheckResult {

    private boolean hasQuote;
    private String msg;

    public boolean isHasQuote() {
        return hasQuote;
    }

    public void setHasQuote(boolean hasQuote) {
        this.hasQuote = hasQuote;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

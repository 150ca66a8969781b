// Stand-in for the host platform's request context: the current user, org, account and language,
// which the launcher sets.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext shared = new RequestContext();

    /**
     * Every field starts at a fixed default, such as user 1 named administrator, org 1 and account
     * "1", unlike the host platform, where the context is filled from the logged-in session.
     */
    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String accountId = "1";
    private String tenantId = "tenant";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();
    private String loginIP = "127.0.0.1";
    private String globalSessionId = UUID.randomUUID().toString();
    private String queryString;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc == null ? shared : rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Starts again from the launcher's defaults. */
    public static void reset() {
        CURRENT.remove();
        shared = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}

/*
 * Plain holder of rule execution settings with no logic of its own: values are set from outside
 * and read back through the accessors. Primitive fields default to 0 or false when never set. The
 * Integer and Boolean fields stay null until set, so a reader can tell an unset value from a zero
 * or false one.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * 规则执行参数：取自体系参数（BG025 等）与全局参数（eb_global_param）
 */
public class ExecuteRuleConfig {
    /** 方案执行后推变动单元格到依赖规则 */
    private boolean caseToExecution;
    /** 允许执行时长（分钟） */
    private int maxExecuteTime;
    /** 采样变动单元格 */
    private boolean collectResult;
    /**
     * No range checks are done here. A zero or negative value is stored as given, and what 0 means
     * is left to the code that reads it.
     */
    private int customShrekPage;
    private int pageSize;
    /** 右式含实数时允许的笛卡尔积，0 为不校验 */
    private int rightCheckCart;
    /** 0 不分页，1 按组织分页，2 按笛卡尔积分页 */
    private int shrekPageType;
    private int customShrekCartPage;
    private boolean templateScopeOpen;
    private int memberCalcLimit;
    /**
     * Assigning a null from these getters to an int or boolean throws NullPointerException, so
     * check for null before unboxing.
     */
    private Integer algomaxpage;
    private Integer algopagemaxminute;
    /**
     * null means the setting was never given, which is distinct from false.
     */
    private Boolean olapCalcOpt;
    private Boolean useTaskEngine;

    public boolean getCaseToExecution() { return caseToExecution; }
    public void setCaseToExecution(boolean caseToExecution) { this.caseToExecution = caseToExecution; }

    public int getMaxExecuteTime() { return maxExecuteTime; }
    public void setMaxExecuteTime(int maxExecuteTime) { this.maxExecuteTime = maxExecuteTime; }

    public boolean isCollectResult() { return collectResult; }
    public void setCollectResult(boolean collectResult) { this.collectResult = collectResult; }

    public int getCustomShrekPage() { return customShrekPage; }
    public void setCustomShrekPage(int customShrekPage) { this.customShrekPage = customShrekPage; }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public int getRightCheckCart() { return rightCheckCart; }
    public void setRightCheckCart(int rightCheckCart) { this.rightCheckCart = rightCheckCart; }

    public int getShrekPageType() { return shrekPageType; }
    public void setShrekPageType(int shrekPageType) { this.shrekPageType = shrekPageType; }

    public int getCustomShrekCartPage() { return customShrekCartPage; }
    public void setCustomShrekCartPage(int customShrekCartPage) { this.customShrekCartPage = customShrekCartPage; }

    public boolean isTemplateScopeOpen() { return templateScopeOpen; }
    public void setTemplateScopeOpen(boolean templateScopeOpen) { this.templateScopeOpen = templateScopeOpen; }

    public void setMemberCalcLimit(int memberCalcLimit) { this.memberCalcLimit = memberCalcLimit; }

    public Integer getAlgomaxpage() { return algomaxpage; }
    public void setAlgomaxpage(Integer algomaxpage) { this.algomaxpage = algomaxpage; }

    public Integer getAlgopagemaxminute() { return algopagemaxminute; }
    public void setAlgopagemaxminute(Integer algopagemaxminute) { this.algopagemaxminute = algopagemaxminute; }

    public Boolean getOlapCalcOpt() { return olapCalcOpt; }
    public void setOlapCalcOpt(Boolean olapCalcOpt) { this.olapCalcOpt = olapCalcOpt; }

    public Boolean getUseTaskEngine() { return useTaskEngine; }
    public void setUseTaskEngine(Boolean useTaskEngine) { this.useTaskEngine = useTaskEngine; }
}

/*
 * Identical in shape to its parent; only the class and serialVersionUID differ.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

/**
 * 命中规则请求Req：维度成员组合、数据集与视图。
 */
public class GetRuleReq extends MemInfoOnlyReq {
    private static final long serialVersionUID = 1L;
}

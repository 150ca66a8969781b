package kd.epm.eb.common.rule.relation.pojo;

/**
 * 关系图上的交互，名称即前端事件名。
 */
public enum RelationGraphInteractionTypeEnum {
    /** 展开节点的前驱 */
    NODE_PREVIOUS_EXPANDE,
    /** 展开节点的后继 */
    NODE_LATER_EXPANDE,
    /** 隐藏节点 */
    NODE_REMOVE_CURRENT,
    /** 删除节点 */
    NODE_DELETE_CURRENT_NODE,
    /** 展开节点的全部关联节点 */
    NODE_EXPAND_ALL_RELATED_NODES,
    /** 隐藏与节点无关联的节点 */
    NODE_HIDE_NO_RELATED_NODES,
    /** 从节点打开业务规则 */
    NODE_JUMP_TO_BIZ_RULE,
    /** 点击节点中的单元格 */
    CLICK_CELL,
    /** 匹配报表 */
    MATCH_REPORT,
    /** 数据追踪中打开报表 */
    DATA_TRACKING_JUMP_TO_REPORT_NUMBER,
    /** 规则中选择维度组合 */
    RULE_SELECT_DIMENSION_COMBINATION
}

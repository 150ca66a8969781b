/*
 * Describes the budget balance of one control-dimension combination. It exposes the business
 * model, the member chosen for each dimension on the budget or the actual side, the available
 * balance, and a map of amounts and members. BgControlUtils.getMemberString reads members through
 * getMember.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 一个控制维度组合的预算余额：预算数、实际数、占用数与可用余额
 */
public interface IBudgetBalance {

    /**
     * The business model the balance is controlled in.
     */
    BizModel getBizModel();

    /**
     * The member of the dimension on the budget side, or on the actual side.
     */
    Member getMember(boolean budget, String dimNumber);

    /**
     * The amounts and members, as the balance detail page reads them.
     */
    Map<String, Object> toMap();

    /**
     * The available balance: budget less actual and occupation.
     */
    BigDecimal getBalance();

    /**
     * 业务模型
     */
    interface BizModel {
        Collection<Dimension> getUserDefinedDimensions();
    }
}

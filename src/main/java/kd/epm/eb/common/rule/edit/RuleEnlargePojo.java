/*
 * Serializable wrapper for a single BigInteger value.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * 规则的放大倍数：规则一次计算写入的单元格数，即公式左边各维成员数之积
 */
public class RuleEnlargePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * BigInteger so a product cannot overflow: dimensions with 100000, 100000 and 1000 members
     * give 10^13, far past int's limit of about 2.1 × 10^9.
     */
    private BigInteger magnificationTimesBigInteger;

    public BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public void setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
    }
}

/*
 * Chooses the calculation engine for a rule from its formula text alone.
 */
package kd.epm.eb.olap.service;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

/**
 * 规则是否简单：右式只有成员引用、实数与四则运算的规则交多维库计算，含函数等的交 algo 引擎分页计算
 */
public class CheckRuleSimpleUtils {

    private CheckRuleSimpleUtils() {
    }

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto) {
        String formula = ruleDto.getFormulaString();
        // Text after the first '=' with every member reference removed; with no '=' the whole
        // formula is used. For "[Account.A1] = [Account.A2]*2" this leaves " *2".
        String right = formula.substring(formula.indexOf('=') + 1).replaceAll("\\[[^\\]]*\\]", "");
        // Only digits, dots, spaces, parentheses and the four operators are allowed, so " *2" goes
        // to cube calculation while any letter, such as a function after '@', goes to the algo
        // engine.
        return right.matches("[\\d.\\s()+\\-*/]*") ? CheckResult.OlapCalc : CheckResult.AlgoCalc;
    }
}

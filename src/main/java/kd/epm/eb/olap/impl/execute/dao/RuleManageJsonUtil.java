/*
 * Reads the use-scope JSON of a saved rule into a mutable list of formula conditions.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则保存的 JSON 的读取
 */
public class RuleManageJsonUtil {

    private RuleManageJsonUtil() {
    }

    /**
     * 规则的适用范围（usescope）：各维度及其成员条件；为空时返回空列表，可再添加。
     */
    public static List<FormulaCondition> getConditions2(String useScope) {
        // The anonymous TypeReference keeps the generic element type so the reader builds
        // FormulaCondition objects rather than plain maps.
        List<FormulaCondition> conditions = JsonUtils.readValue(useScope, new TypeReference<List<FormulaCondition>>() {
        });
        // Copying into a new ArrayList makes the result mutable whatever list the reader returned,
        // and a null result becomes an empty list with room for 8.
        return conditions == null ? new ArrayList<>(8) : new ArrayList<>(conditions);
    }
}

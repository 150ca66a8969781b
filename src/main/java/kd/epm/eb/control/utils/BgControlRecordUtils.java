/*
 * Maps system dimension numbers to the control-record columns that hold member ids. Both systems
 * share five common columns, and each adds its own budget-period or year-and-period columns.
 */
package kd.epm.eb.control.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 预算控制记录表的字段：系统维度编码到记录表中保存该维度成员 id 的列。
 * 自定义维度的列见 {@link BgControlUtils#getUserDefinedIdField}。
 */
public class BgControlRecordUtils {

    private BgControlRecordUtils() {
    }

    /** 预算（EB）体系的控制记录表 t_eb_bgcontrolrecord。 */
    public static Map<String, String> getRecordFields() {
        // Each call builds a fresh map, so a caller may add user-defined dimension columns to it
        // without touching the maps other callers hold.
        Map<String, String> fields = commonFields();
        fields.put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbudgetperiodid");
        return fields;
    }

    /** 预算管控（BGMD）体系的控制记录表，期间分为财年与期间。 */
    public static Map<String, String> getBgMdRecordFields() {
        Map<String, String> fields = commonFields();
        fields.put(SysDimensionEnum.Year.getNumber(), "fyearid");
        fields.put(SysDimensionEnum.Period.getNumber(), "fperiodid");
        return fields;
    }

    private static Map<String, String> commonFields() {
        // LinkedHashMap keeps insertion order, so columns come out as entity, account, currency,
        // metric and internal company, followed by the period columns.
        Map<String, String> fields = new LinkedHashMap<>(8);
        fields.put(SysDimensionEnum.Entity.getNumber(), "fentityid");
        fields.put(SysDimensionEnum.Account.getNumber(), "faccountid");
        fields.put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        fields.put(SysDimensionEnum.Metric.getNumber(), "fmetricid");
        fields.put(SysDimensionEnum.InternalCompany.getNumber(), "finternalcompanyid");
        return fields;
    }
}

/*
 * Supplies the localized wording for the available-balance calculation panel: captions, table
 * headings, and one remark per control type. Cumulative types have Less and More variants. Each
 * getter loads its text again on every call; nothing is cached.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import kd.bos.dataentity.resource.ResManager;

/**
 * 可用余额计算过程界面的文字：标题、列名与各控制方式的计算说明
 */
public class PanelUtils {

    private PanelUtils() {
    }

    /**
     * All texts share the epm-eb-formplugin resource project; the Chinese text is the default
     * wording, and the key must be unique within this class.
     */
    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "epm-eb-formplugin");
    }

    public static String getCaptionCalData() {
        return text("计算数据", "PanelUtils_0");
    }

    public static String getCaptionCalProcess() {
        return text("计算过程描述", "PanelUtils_1");
    }

    public static String getTitleEntity() {
        return text("组织", "PanelUtils_2");
    }

    public static String getTitleAccount() {
        return text("科目", "PanelUtils_3");
    }

    public static String getTitleDimension() {
        return text("维度", "PanelUtils_4");
    }

    public static String getTitlePeriod() {
        return text("期间", "PanelUtils_5");
    }

    public static String getTitleBudget() {
        return text("预算数", "PanelUtils_6");
    }

    public static String getTitleCoefficient() {
        return text("控制系数", "PanelUtils_7");
    }

    public static String getTitleOccupation() {
        return text("占用数", "PanelUtils_8");
    }

    public static String getTitleExecute() {
        return text("执行数", "PanelUtils_9");
    }

    public static String getTitleBo() {
        return text("预算占用", "PanelUtils_10");
    }

    public static String getTitleAc() {
        return text("实际变动", "PanelUtils_11");
    }

    /**
     * Not localized; a null text gives (null) through string concatenation.
     */
    public static String getTxtBracket(String text) {
        return "(" + text + ")";
    }

    public static String getTxtBudget() {
        return text("累计预算", "PanelUtils_12");
    }

    public static String getTxtCurrentBudget() {
        return text("可用预算余额", "PanelUtils_13");
    }

    public static String getTxtStatistics() {
        return text("合计", "PanelUtils_14");
    }

    public static String getRemarkMonth() {
        // For example, budget 1000, coefficient 0.9, occupation 100 and execution 200 leave 1000 ×
        // 0.9 − 100 − 200 = 600.
        return text("按月控制：可用预算余额 = 当月预算数 × 控制系数 - 当月占用数 - 当月执行数。", "PanelUtils_15");
    }

    public static String getRemarkQuarter() {
        return text("按季控制：可用预算余额 = 当季预算数 × 控制系数 - 当季占用数 - 当季执行数。", "PanelUtils_16");
    }

    public static String getRemarkHalfyear() {
        return text("按半年控制：可用预算余额 = 当半年预算数 × 控制系数 - 当半年占用数 - 当半年执行数。", "PanelUtils_17");
    }

    public static String getRemarkYear() {
        return text("按年控制：可用预算余额 = 全年预算数 × 控制系数 - 全年占用数 - 全年执行数。", "PanelUtils_18");
    }

    public static String getRemarkWholePeriod() {
        return text("按整个期间控制：可用预算余额 = 全部期间预算数 × 控制系数 - 全部期间占用数 - 全部期间执行数。", "PanelUtils_19");
    }

    public static String getRemarkAddmonthLess() {
        // The Less text covers the case with no later execution; the matching More text, as in the
        // next getter, covers later periods that already have execution.
        return text("按月累计控制：可用预算余额 = 截至当月累计预算数 × 控制系数 - 截至当月累计占用数与执行数。", "PanelUtils_20");
    }

    public static String getRemarkAddmonthMore() {
        // By this wording, if March and April have execution and the cumulative results up to them
        // are 50 and 80, the balance shown is 50.
        return text("按月累计控制，以后月份已有执行：每个有执行的月份分别按截至该月的累计数计算，取其中最小者。", "PanelUtils_21");
    }

    public static String getRemarkAddMonthByHalfYearLess() {
        return text("半年内按月累计控制：可用预算余额 = 半年内截至当月累计预算数 × 控制系数 - 累计占用数与执行数。", "PanelUtils_22");
    }

    public static String getRemarkAddMonthByHalfYearMore() {
        return text("半年内按月累计控制，以后月份已有执行：每个有执行的月份分别按截至该月的累计数计算，取其中最小者。", "PanelUtils_23");
    }

    public static String getRemarkAddMonthByQuarterLess() {
        return text("季内按月累计控制：可用预算余额 = 季内截至当月累计预算数 × 控制系数 - 累计占用数与执行数。", "PanelUtils_24");
    }

    public static String getRemarkAddMonthByQuarterMore() {
        return text("季内按月累计控制，以后月份已有执行：每个有执行的月份分别按截至该月的累计数计算，取其中最小者。", "PanelUtils_25");
    }

    public static String getRemarkAddQuarterLess() {
        // Keys need to stay unique and stable, not consecutive; PanelUtils_26 is not used here.
        return text("按季累计控制：可用预算余额 = 截至当季累计预算数 × 控制系数 - 累计占用数与执行数。", "PanelUtils_27");
    }

    public static String getRemarkAddQuarterMore() {
        return text("按季累计控制，以后季度已有执行：每个有执行的季度分别按截至该季的累计数计算，取其中最小者。", "PanelUtils_28");
    }

    public static String getRemarkAddmonthByAllPeriodLess() {
        return text("整个期间内按月累计控制：可用预算余额 = 截至当月累计预算数 × 控制系数 - 累计占用数与执行数。", "PanelUtils_29");
    }

    public static String getRemarkAddmonthByAllPeriodMore() {
        return text("整个期间内按月累计控制，以后月份已有执行：每个有执行的月份分别按截至该月的累计数计算，取其中最小者。", "PanelUtils_30");
    }

    public static String getRemarkAddYearByAllPeriodLess() {
        return text("整个期间内按年累计控制：可用预算余额 = 截至当年累计预算数 × 控制系数 - 累计占用数与执行数。", "PanelUtils_31");
    }

    public static String getRemarkAddYearByAllPeriodMore() {
        return text("整个期间内按年累计控制，以后年度已有执行：每个有执行的年度分别按截至该年的累计数计算，取其中最小者。", "PanelUtils_32");
    }
}

/*
 * Preset analysis columns, each with a number used as a column-key suffix and a localized display
 * name.
 */
package kd.epm.eb.common.execanalyse;

import kd.bos.dataentity.resource.ResManager;

/**
 * 执行分析的预置栏目
 */
public enum AnalysePreColType {
    BUDGET("budget", "预算数", "AnalysePreColType_0"),
    ACTUAL("actual", "实际数", "AnalysePreColType_1"),
    OCCUPATION("occupation", "占用数", "AnalysePreColType_2"),
    BUD_ACT_RATE("budactrate", "执行率", "AnalysePreColType_3"),
    CONTROL_BALANCE("controlbalance", "可用余额", "AnalysePreColType_4"),
    AMOUNT_TOTAL("amounttotal", "累计数", "AnalysePreColType_5");

    private final String number;

    private final String name;

    private final String key;

    AnalysePreColType(String number, String name, String key) {
        this.number = number;
        this.name = name;
        this.key = key;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The Chinese text is the fallback, and the key looks up a translation in the
        // epm-eb-common resources.
        return ResManager.loadKDString(name, key, "epm-eb-common");
    }

    /**
     * A column key ends with the column type number, e.g. "entryentity_m01_budactrate"; null
     * when the key names no preset column.
     */
    public static AnalysePreColType getColByNumber(String colKey) {
        if (colKey == null) {
            return null;
        }
        for (AnalysePreColType type : values()) {
            // Types are tried in declaration order and the first match wins. For
            // "entryentity_m01_budactrate" the suffix "_budactrate" matches BUD_ACT_RATE, while
            // "xbudget" matches nothing because the underscore is required.
            if (colKey.equals(type.number) || colKey.endsWith("_" + type.number)) {
                return type;
            }
        }
        return null;
    }
}

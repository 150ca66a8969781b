/*
 * Each preset dimension ties its number to a display name, a short number, a member tree entity
 * and a member table. Lookups go from a number to a constant, either exactly or ignoring case. A
 * further lookup goes from a number to a tree entity, and any number that is not a system
 * dimension falls back to the custom dimension entity. The last lookup goes from a member table
 * back to a number. Every lookup scans values() in declaration order and returns the first match.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度：维度编码、中文名、简码、成员树实体与成员表。
 * 自定义维度不在此列，其成员树实体为 epm_userdefinedmembertree，成员表为 t_eb_structofdefined。
 */
public enum SysDimensionEnum {

    Entity("Entity", "组织", "Entity", "epm_entitymembertree", "t_eb_structofentity"),
    Account("Account", "科目", "Account", "epm_accountmembertree", "t_eb_structofaccount"),
    /**
     * BudgetPeriod and Period share the same Chinese name, so getChineseName alone cannot tell
     * them apart.
     */
    BudgetPeriod("BudgetPeriod", "期间", "BudgetPeriod", "epm_bperiodmembertree", "t_eb_structofbperiod"),
    Year("Year", "财年", "Year", "epm_yearmembertree", "t_eb_structofyear"),
    Period("Period", "期间", "Period", "epm_periodmembertree", "t_eb_structofperiod"),
    Currency("Currency", "币种", "Currency", "epm_currencymembertree", "t_eb_structofcurrency"),
    Version("Version", "版本", "Version", "epm_versionmembertree", "t_eb_structofversion"),
    DataType("DataType", "数据类型", "DataType", "epm_datatypemembertree", "t_eb_structofdatatype"),
    ChangeType("ChangeType", "变动类型", "ChangeType", "epm_changetypemembertree", "t_eb_structofchangetype"),
    AuditTrail("AuditTrail", "审计线索", "AuditTrail", "epm_audittrialmembertree", "t_eb_structofaudittrail"),
    Metric("Metric", "度量", "Metric", "epm_metricmembertree", "t_eb_structofmetric"),
    InternalCompany("InternalCompany", "往来组织", "InternalCompany", "epm_icmembertree", "t_eb_structofic"),
    /**
     * Project reuses the custom dimension tree entity and table. As a result,
     * getEnumByMemberTreeTable("t_eb_structofdefined") answers "Project", and
     * getMemberTreemodelByNumber returns the same entity for Project as for any custom number.
     */
    Project("Project", "项目", "Project", "epm_userdefinedmembertree", "t_eb_structofdefined");

    private final String number;
    private final String chineseName;
    /**
     * For every constant shown, the short number is the same string as the number.
     */
    private final String shortNumber;
    private final String memberTreemodel;
    private final String memberTreeTable;

    SysDimensionEnum(String number, String chineseName, String shortNumber, String memberTreemodel, String memberTreeTable) {
        this.number = number;
        this.chineseName = chineseName;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreeTable = memberTreeTable;
    }

    public String getNumber() {
        return number;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreeTable() {
        return memberTreeTable;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // The match is case-sensitive: "entity" returns null here but returns Entity from
            // getEnumByNumberIgnoreCase.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** 编码是否为系统维度。 */
    public static boolean include(String number, boolean ignoreCase) {
        // The flag selects which lookup to use. For example include("account", false) is false,
        // while include("account", true) is true.
        return (ignoreCase ? getEnumByNumberIgnoreCase(number) : getEnumByNumber(number)) != null;
    }

    /** 成员树实体；不是系统维度的编码按自定义维度处理。 */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // This uses the case-sensitive lookup, so a system number with the wrong case, such as
        // "entity", falls back to epm_userdefinedmembertree.
        return e == null ? "epm_userdefinedmembertree" : e.memberTreemodel;
    }

    /** 成员表对应的维度编码（自定义维度的成员表对应 Project），没有则为 null。 */
    public static String getEnumByMemberTreeTable(String tableName) {
        for (SysDimensionEnum e : values()) {
            // Table names are compared ignoring case. A null or unknown table name matches nothing
            // and returns null.
            if (e.memberTreeTable.equalsIgnoreCase(tableName)) {
                return e.number;
            }
        }
        return null;
    }
}

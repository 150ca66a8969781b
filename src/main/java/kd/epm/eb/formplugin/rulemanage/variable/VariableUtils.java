/*
 * Builds the child period variables under a year offset variable: four quarter variables, and
 * three month variables under each quarter. Every child is a new, unsaved eb_periodvariable object
 * added to the caller's `saves` set, so the caller does the saving. `setChildrens` calls
 * `addChild` for each quarter, then calls itself once on that quarter, passing the quarter's new
 * id as the parent of its months. `addChild` fills in the fields and returns the generated id for
 * use as a parent.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 期间变量工具：为年偏移变量生成下级（季、月）偏移变量。
 */
public class VariableUtils {

    /** 年变量的下级期间类型：1 季，2 月 */
    private static final int QUARTER = 1;
    private static final int MONTH = 2;

    private VariableUtils() {
    }

    /**
     * 生成 parentId 变量的下级变量并加入 saves。年变量（periodType 0）下生成四个季变量，
     * 季变量下各生成三个月变量；编码为年变量编码加期间后缀，如 @NextY03.Q1、@NextY03.M04。
     *
     * @param number     上级变量编码
     * @param name       上级变量名称
     * @param dimensionId 期间维度id
     * @param periodType 上级变量的期间类型
     * @param saves      待保存的变量集合
     * @param modelId    体系id
     * @param userId     创建人
     * @param parentId   上级变量id
     */
    public static void setChildrens(String number, ILocaleString name, String dimensionId, int periodType,
                                    Set<DynamicObject> saves, Long modelId, Long userId, long parentId) {
        // A periodType of 0 marks a year variable and starts the whole tree; any value other than
        // 0 or QUARTER adds nothing.
        if (periodType == 0) {
            for (int quarter = 1; quarter <= 4; quarter++) {
                String suffix = "Q" + quarter;
                long id = addChild(number, name, suffix, dimensionId, QUARTER, saves, modelId, userId, parentId);
                // The quarter code (number plus ".Q1") is passed down so the quarter branch can
                // read the quarter number from its suffix, and the quarter's generated id becomes
                // the parent of its months.
                setChildrens(number + "." + suffix, name, dimensionId, QUARTER, saves, modelId, userId, id);
            }
        } else if (periodType == QUARTER) {
            // The number must end in a dot, one letter and the quarter digits. For example,
            // "@NextY03.Q2" gives yearNumber "@NextY03" and quarter 2. With no dot, lastIndexOf
            // returns -1 and substring throws.
            String yearNumber = number.substring(0, number.lastIndexOf('.'));
            int quarter = Integer.parseInt(number.substring(number.lastIndexOf('.') + 2));
            // Quarter q covers months 3q-2 to 3q; for example, quarter 2 gives months 4, 5 and 6.
            for (int month = quarter * 3 - 2; month <= quarter * 3; month++) {
                // Pads to two digits: month 4 becomes "M04" and month 10 becomes "M10".
                String suffix = month < 10 ? "M0" + month : "M" + month;
                // Month codes hang off the year code, not the quarter code ("@NextY03.M04"),
                // though their parent is the quarter. The name passed on is still the year's, so a
                // month is named yearName + "M04".
                addChild(yearNumber, name, suffix, dimensionId, MONTH, saves, modelId, userId, parentId);
            }
        }
    }

    /**
     * The id is generated here and returned so the caller can make it the parent of further
     * children.
     */
    private static long addChild(String yearNumber, ILocaleString yearName, String suffix, String dimensionId, int periodType,
                                 Set<DynamicObject> saves, Long modelId, Long userId, long parentId) {
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        long id = GlobalIdUtil.genGlobalLongId();
        LocaleString childName = new LocaleString();
        // Each locale's name gets the suffix appended; for example, a name "NextYear" becomes
        // "NextYearQ1". Locales absent from yearName stay empty.
        for (Map.Entry<String, String> entry : yearName.entrySet()) {
            childName.setItem(entry.getKey(), entry.getValue() + suffix);
        }
        child.set("id", id);
        child.set("number", yearNumber + "." + suffix);
        child.set("name", childName);
        // dimensionId must be numeric text, or Long.valueOf throws NumberFormatException.
        child.set("dimension", Long.valueOf(dimensionId));
        child.set("periodtype", periodType);
        // Every generated child gets the same fixed group type, self-adapting offset and
        // defineperiod "0"; only code, name, period type and parent differ.
        child.set("grouptype", 2);
        child.set("createtime", new Date(System.currentTimeMillis()));
        child.set("creater", userId);
        child.set("model", modelId);
        child.set("parentid", parentId);
        child.set("offsettype", OffsetTypeEnum.SELF_ADAPTION.getKey());
        child.set("defineperiod", "0");
        saves.add(child);
        return id;
    }
}

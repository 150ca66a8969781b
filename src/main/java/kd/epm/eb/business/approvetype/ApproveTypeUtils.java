/*
 * Adds dropdown validation to an exported workbook so that only listed values can be chosen in the
 * given cells.
 */
package kd.epm.eb.business.approvetype;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * 审批类型的导入导出：工作簿中的下拉选项
 */
public class ApproveTypeUtils {
    /**
     * The object holds no state, so one shared instance serves all callers.
     */
    private static final ApproveTypeUtils INSTANCE = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return INSTANCE;
    }

    /** 第一个工作表中给定区域（行、列从 0 起，含两端）的单元格只能从这些值中选择 */
    public void addDropDown(Workbook workbook, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        // Only the first sheet is changed, whatever other sheets the workbook has.
        Sheet sheet = workbook.getSheetAt(0);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // An explicit list constraint places the values themselves in the rule, not a reference to
        // cells.
        DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(values),
                new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol));
        // With the error box shown, Excel refuses a typed value that is not in the list.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }
}

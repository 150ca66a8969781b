/*
 * Builds the centralised-relation workbooks from one shared header list. getHeader derives the
 * column titles from the range dimensions, and the template and error-detail books wrap it through
 * createBook. checkTemplateFormat compares an uploaded title row against the same list. Header
 * order follows the iteration order of the centralRangeDim set passed in, so callers must pass
 * sets that iterate in the same order.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 归口关系的导入模板：第 1 行标题，第 2 行填写说明，第 3 行列标题，数据从第 4 行起。
 * 列为归口组织编码、名称，各归口维度的成员编码、名称（科目之外的维度还有属性编码、名称、视图编码、名称），
 * 最后是状态、启用日期、禁用日期。
 */
public class CentralRelRelationExportUtils {

    /**
     * One shared instance; the class has no other fields.
     */
    private static final CentralRelRelationExportUtils INSTANCE = new CentralRelRelationExportUtils();

    public static CentralRelRelationExportUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 模板的列标题
     */
    public List<String> getHeader(IModelCacheHelper modelCacheHelper, Set<String> centralRangeDim) {
        // Capacity assumes six columns per dimension plus five fixed ones. Two non-account
        // dimensions give 2*6+5 = 17, and the real size is 2 + 6 + 6 + 3 = 17. With Account as one
        // of them it is 2 + 2 + 6 + 3 = 13.
        List<String> header = new ArrayList<>(centralRangeDim.size() * 6 + 5);
        header.add(ResManager.loadKDString("归口组织编码", "CentralRelRelationExportUtils_0", "epm-eb-formplugin"));
        header.add(ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_1", "epm-eb-formplugin"));
        for (String dimNumber : centralRangeDim) {
            // Titles embed the dimension name, so renaming a dimension changes the expected
            // headers and older templates stop matching.
            String dimName = modelCacheHelper.getDimension(dimNumber).getName();
            header.add(ResManager.loadResFormat("%1成员编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", dimName));
            header.add(ResManager.loadResFormat("%1成员名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", dimName));
            // Account gets only member code and name; every other dimension also gets property and
            // view code and name.
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                header.add(ResManager.loadResFormat("%1属性编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", dimName));
                header.add(ResManager.loadResFormat("%1属性名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", dimName));
                header.add(ResManager.loadResFormat("%1视图编码", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", dimName));
                header.add(ResManager.loadResFormat("%1视图名称", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", dimName));
            }
        }
        header.add(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_2", "epm-eb-formplugin"));
        header.add(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_3", "epm-eb-formplugin"));
        header.add(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin"));
        return header;
    }

    public XSSFWorkbook getImportTemplateExcelBook(IModelCacheHelper modelCacheHelper, Set<String> centralRangeDim) {
        return createBook(getHeader(modelCacheHelper, centralRangeDim));
    }

    /**
     * 导入错误详情：列标题前多一列错误信息
     */
    public XSSFWorkbook getExportRrrTemplateExcelBook(IModelCacheHelper modelCacheHelper, Set<String> centralRangeDim) {
        List<String> header = getHeader(modelCacheHelper, centralRangeDim);
        // The error column goes in at index 0 and shifts every other header one column right.
        header.add(0, ResManager.loadKDString("错误信息", "CentralRelRelationExportUtils_13", "epm-eb-formplugin"));
        return createBook(header);
    }

    /**
     * 列标题与范围的维度不符时为 true
     */
    public boolean checkTemplateFormat(IModelCacheHelper modelCacheHelper, Set<String> centralRangeDim, List<String> titleRow) {
        List<String> header = getHeader(modelCacheHelper, centralRangeDim);
        // A shorter title row is a mismatch. Extra trailing cells are allowed because only the
        // first header.size() cells are compared: a 14-cell row whose first 13 match a 13-column
        // header returns false.
        if (titleRow.size() < header.size()) {
            return true;
        }
        for (int i = 0; i < header.size(); i++) {
            // Objects.equals treats a null title cell as different from any header text.
            if (!Objects.equals(header.get(i), titleRow.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows 0 and 1 hold the sheet title and filling instructions in column A, and headers go on
     * row 2, so data begins at row index 3.
     */
    private XSSFWorkbook createBook(List<String> header) {
        XSSFWorkbook book = new XSSFWorkbook();
        XSSFSheet sheet = book.createSheet(ResManager.loadKDString("归口关系", "CentralRelRelationExportUtils_14", "epm-eb-formplugin"));
        sheet.createRow(0).createCell(0).setCellValue(ResManager.loadKDString("归口关系", "CentralRelRelationExportUtils_14", "epm-eb-formplugin"));
        sheet.createRow(1).createCell(0).setCellValue(ResManager.loadKDString("多个成员或属性用英文分号分隔；状态填写启用或禁用；日期格式为yyyy-MM-dd。",
                "CentralRelRelationExportUtils_15", "epm-eb-formplugin"));
        XSSFRow row = sheet.createRow(2);
        for (int i = 0; i < header.size(); i++) {
            row.createCell(i).setCellValue(header.get(i));
        }
        return book;
    }
}

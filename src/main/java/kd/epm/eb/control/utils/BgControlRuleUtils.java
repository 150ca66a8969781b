/*
 * Builds the export template for control-mode settings. getBusinessModelList reads the control
 * dimensions configured for a model, optionally narrowed to one business model, and keeps only
 * dimensions on the user-defined member tree. createWorkBook uses those dimensions, or all
 * user-defined dimensions for other models, to lay out fixed columns plus a name and number column
 * pair per dimension. The workbook holds only the four header rows; no data rows are written here.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 控制方式工具：业务模型的控制维度（eb_bgmcontroldimension），控制方式导出模板。
 */
public class BgControlRuleUtils {

    private BgControlRuleUtils() {
    }

    /**
     * 业务模型的控制维度：控制维度设置中成员树为自定义维度的维度，按维度排序号排列
     */
    public static List<Dimension> getBusinessModelList(Long modelId, Long bussModelId) {
        // A null or zero business model id leaves only the model filter, so rows from every
        // business model of the model are gathered.
        QFilter filter = new QFilter("model", "=", modelId);
        if (bussModelId != null && bussModelId != 0L) {
            filter.and(new QFilter("businessmodel", "=", bussModelId));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = new ArrayList<>(10);
        // Each result row is one entry of a settings record, and the same dimension can appear in
        // several records, hence the contains check below.
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", filter.toArray())) {
            Dimension dimension = modelCache.getDimension(row.getLong("entryentity.dimensionid"));
            // Rows whose dimension id is not found in the model cache, or whose member tree is not
            // the user-defined one, are dropped.
            if (dimension != null && "epm_userdefinedmembertree".equals(dimension.getMemberModel()) && !dimensions.contains(dimension)) {
                dimensions.add(dimension);
            }
        }
        // Sorting by the cache's seq replaces the query order, so the template's column order
        // follows the dimension sequence.
        dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
        return dimensions;
    }

    /**
     * 控制方式导出的工作簿：第 1 行标题，第 2 行列名，第 3 行列标识，第 4 行填写说明，数据从第 5 行起。
     * 每个控制维度占名称、编码两列，与导出行的列一一对应。
     */
    public static XSSFWorkbook createWorkBook(Long modelId, Long bussModelId) {
        List<String[]> dims = new ArrayList<>(10);
        // Budget-control and BG models take only the dimensions set up as control dimensions; any
        // other model lists all of its user-defined dimensions.
        if (CommonUtils.isBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            getBusinessModelList(modelId, bussModelId).forEach(dim -> dims.add(new String[]{dim.getNumber(), dim.getName()}));
        } else {
            DimensionServiceHelper.getUserDefineDimensionList(modelId, true)
                    .forEach(dim -> dims.add(new String[]{dim.getString("number"), dim.getString("name")}));
        }
        // Each entry is {key, display name}. The key goes to row index 2 and the name to row index
        // 1, at the same column index.
        List<String[]> columns = new ArrayList<>(32);
        columns.add(new String[]{"number", ResManager.loadKDString("编码", "BgControlRuleUtils_0", "epm-eb-business")});
        columns.add(new String[]{"group", ResManager.loadKDString("分组名称", "BgControlRuleUtils_1", "epm-eb-business")});
        columns.add(new String[]{"groupdims", ResManager.loadKDString("分组维度", "BgControlRuleUtils_2", "epm-eb-business")});
        columns.add(new String[]{"obodims", ResManager.loadKDString("逐一成员分组维度", "BgControlRuleUtils_3", "epm-eb-business")});
        columns.add(new String[]{"accountname", ResManager.loadKDString("科目名称", "BgControlRuleUtils_4", "epm-eb-business")});
        columns.add(new String[]{"accountnumber", ResManager.loadKDString("科目编码", "BgControlRuleUtils_5", "epm-eb-business")});
        // Each dimension gets two columns, name first and then number, keyed "<number>.name" and
        // "<number>.number". Example: six fixed columns, plus two dimensions times two, plus
        // thirteen trailing columns give 6 + 4 + 13 = 23 columns.
        for (String[] dim : dims) {
            columns.add(new String[]{dim[0] + ".name", ResManager.loadResFormat("%1名称", "BgControlRuleUtils_6", "epm-eb-business", dim[1])});
            columns.add(new String[]{dim[0] + ".number", ResManager.loadResFormat("%1编码", "BgControlRuleUtils_7", "epm-eb-business", dim[1])});
        }
        columns.add(new String[]{"periodclassify", ResManager.loadKDString("期间分类", "BgControlRuleUtils_8", "epm-eb-business")});
        columns.add(new String[]{"controltype", ResManager.loadKDString("控制规则", "BgControlRuleUtils_9", "epm-eb-business")});
        columns.add(new String[]{"coefficient", ResManager.loadKDString("控制系数", "BgControlRuleUtils_10", "epm-eb-business")});
        columns.add(new String[]{"isbeyond", ResManager.loadKDString("是否允许超出", "BgControlRuleUtils_11", "epm-eb-business")});
        columns.add(new String[]{"orgnumber", ResManager.loadKDString("控制组织编码", "BgControlRuleUtils_12", "epm-eb-business")});
        columns.add(new String[]{"orgname", ResManager.loadKDString("控制组织名称", "BgControlRuleUtils_13", "epm-eb-business")});
        columns.add(new String[]{"propertynumber", ResManager.loadKDString("组织属性编码", "BgControlRuleUtils_14", "epm-eb-business")});
        columns.add(new String[]{"propertyname", ResManager.loadKDString("组织属性名称", "BgControlRuleUtils_15", "epm-eb-business")});
        columns.add(new String[]{"crossname", ResManager.loadKDString("交叉分组名称", "BgControlRuleUtils_16", "epm-eb-business")});
        columns.add(new String[]{"crossnumber", ResManager.loadKDString("交叉分组编码", "BgControlRuleUtils_17", "epm-eb-business")});
        columns.add(new String[]{"illustrate", ResManager.loadKDString("控制说明", "BgControlRuleUtils_18", "epm-eb-business")});
        columns.add(new String[]{"effectivedate", ResManager.loadKDString("生效日期", "BgControlRuleUtils_19", "epm-eb-business")});
        columns.add(new String[]{"invaliddate", ResManager.loadKDString("失效日期", "BgControlRuleUtils_20", "epm-eb-business")});

        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet(ResManager.loadKDString("控制方式", "BgControlRuleUtils_21", "epm-eb-business"));
        // Row index 0 holds only the title, in its first cell; indexes 1 to 3 are the names, keys
        // and instruction rows.
        sheet.createRow(0).createCell(0).setCellValue(ResManager.loadKDString("控制方式设置", "BgControlRuleUtils_22", "epm-eb-business"));
        XSSFRow names = sheet.createRow(1);
        XSSFRow keys = sheet.createRow(2);
        for (int i = 0; i < columns.size(); i++) {
            keys.createCell(i).setCellValue(columns.get(i)[0]);
            names.createCell(i).setCellValue(columns.get(i)[1]);
        }
        // The instruction text sits only in the first cell of row index 3.
        sheet.createRow(3).createCell(0).setCellValue(ResManager.loadKDString("多个值以“,”隔开，成员与范围、交叉组合内的成员以“#”隔开，日期格式为 yyyy/MM/dd。",
                "BgControlRuleUtils_23", "epm-eb-business"));
        return workBook;
    }
}

/*
 * Builds the Excel layout for importing delegation relations. getBillTile gives the column titles
 * for the model type. modifyTitleRow writes them into row index 3 of the writer's first sheet,
 * adding an error column for error files. addOrgViewInfoSheet appends a reference sheet listing
 * each organization view and its members. The class holds no state and is used through its single
 * instance.
 */
package kd.epm.eb.formplugin.bailorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

/**
 * 委托关系导入模板：标题行（第 4 行）与附页的组织视图信息
 */
public class BailOrgUtil {

    /**
     * 模板中标题行的行号
     */
    private static final int TITLE_ROW = 3;

    private static final BailOrgUtil INSTANCE = new BailOrgUtil();

    public static BailOrgUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 导入文件的列标题：EB 体系为组织编码、组织名称、委托组织编码；其他体系在前面多视图编码、视图名称
     */
    public List<String> getBillTile(boolean isEbModel) {
        // A capacity of 5 fits the longest list: two view columns plus three organization columns.
        List<String> titles = new ArrayList<>(5);
        if (!isEbModel) {
            titles.add(ResManager.loadKDString("视图编码", "BailOrgUtil_0", "epm-eb-formplugin"));
            titles.add(ResManager.loadKDString("视图名称", "BailOrgUtil_1", "epm-eb-formplugin"));
        }
        titles.addAll(Arrays.asList(ResManager.loadKDString("组织编码", "BailOrgUtil_2", "epm-eb-formplugin"),
                ResManager.loadKDString("组织名称", "BailOrgUtil_3", "epm-eb-formplugin"),
                ResManager.loadKDString("委托组织编码", "BailOrgUtil_4", "epm-eb-formplugin")));
        return titles;
    }

    /**
     * 写标题行；错误详情文件在首列多一列错误信息
     */
    public void modifyTitleRow(BgExcelWriter excelWriter, boolean isErrorFile, boolean isEbModel) {
        // For an EB model, the error file has error message, organization code, organization name
        // and delegated organization code, four columns in all; a non-EB model gives six.
        List<String> titles = new ArrayList<>(getBillTile(isEbModel));
        if (isErrorFile) {
            titles.add(0, ResManager.loadKDString("错误信息", "BailOrgUtil_5", "epm-eb-formplugin"));
        }
        Sheet sheet = excelWriter.getWorkbook().getSheetAt(0);
        // Reuses the template's row when it exists, otherwise creates it.
        Row row = sheet.getRow(TITLE_ROW) == null ? sheet.createRow(TITLE_ROW) : sheet.getRow(TITLE_ROW);
        for (int i = 0; i < titles.size(); i++) {
            row.createCell(i).setCellValue(titles.get(i));
        }
    }

    /**
     * 附页：组织维度各视图下的成员（视图编码、视图名称、成员编码、成员名称）
     */
    public void addOrgViewInfoSheet(BgExcelWriter excelWriter, Long modelId) {
        XSSFWorkbook workbook = excelWriter.getWorkbook();
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("组织视图信息", "BailOrgUtil_6", "epm-eb-formplugin"));
        Row title = sheet.createRow(0);
        // The non-EB titles without the last one: view code, view name, organization code and
        // organization name.
        List<String> titles = getBillTile(false).subList(0, 4);
        for (int i = 0; i < titles.size(); i++) {
            title.createCell(i).setCellValue(titles.get(i));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Data starts below the header row.
        int rowIndex = 1;
        // The key is written under the view-code header; the value is the view id used for the
        // lookups.
        for (Map.Entry<String, Long> view : BailOrgService.getInstance().getEntityViewIdMap(modelId).entrySet()) {
            // The view name is looked up once per view, not once per member.
            String viewName = modelCache.getDimension(SysDimensionEnum.Entity.getNumber()).getView(view.getValue()).getName();
            for (Member member : modelCache.getMembers(view.getValue(), SysDimensionEnum.Entity.getNumber())) {
                // rowIndex runs on across views: a view with 3 members fills rows 1–3, and the
                // next view starts at row 4.
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(view.getKey());
                row.createCell(1).setCellValue(viewName);
                row.createCell(2).setCellValue(member.getNumber());
                row.createCell(3).setCellValue(member.getName());
            }
        }
    }
}

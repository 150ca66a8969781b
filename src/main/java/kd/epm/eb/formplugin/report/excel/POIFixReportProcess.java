/*
 * Exports one fixed-layout report for the report plugin base by overriding getTopRows and
 * createSpreadManager. The constructor stores the export log id, the POI container, the refresh
 * flag, the request and the cell limit. createSpreadManager puts the template name in the top-left
 * cell and rejects sheets over the cell limit. It then copies every non-null value of the data
 * area into a MultiAreaManager whose data sheet is indexed from zero. The workbook field is only
 * stored and returned here; nothing in this class fills it.
 */
package kd.epm.eb.formplugin.report.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 固定报表导出：报表表格写入导出容器的工作簿，数据区域记入固定报表的表格管理；
 * 单元格数超过上限时抛出超限异常。
 */
public class POIFixReportProcess extends AbstractReportPlugin {

    private final Long exportLogId;
    private final ReportExportDataRequest request;
    private final int maxExportSize;
    private Workbook workbook;

    public POIFixReportProcess(Long exportLogId, POISpreadContainer spreadContainer, boolean isRefreshData,
                               ReportExportDataRequest request, int maxExportSize) {
        this.exportLogId = exportLogId;
        // spreadContainer and refreshData are inherited fields, so the base plugin reads them
        // rather than this class.
        this.spreadContainer = spreadContainer;
        this.refreshData = isRefreshData;
        this.request = request;
        this.maxExportSize = maxExportSize;
    }

    /**
     * 固定报表上方两行：首行为报表标题，导出含页面维时两行写页面维
     */
    @Override
    protected int getTopRows() {
        return 2;
    }

    @Override
    protected IEbSpreadManager createSpreadManager(ISheet sheet, RangeModel dataArea) {
        // Cell (0, 0) is the first of the two rows that getTopRows reserves above the report, so
        // the title never overwrites report content.
        sheet.setValue(0, 0, getTemplateModel().getTemplateBaseInfo().getName());
        // The size check runs before the manager is built, so an oversized sheet fails before any
        // cells are copied.
        checkSize(sheet, maxExportSize);
        FixSpreadManager manager = new FixSpreadManager();
        manager.getEbook().addSheet(sheet);
        MultiAreaManager area = new MultiAreaManager(dataArea);
        // Both bounds are inclusive, so a data area from rows 3..5 and columns 1..2 visits 3 × 2 =
        // 6 cells.
        for (int row = dataArea.getY_start(); row <= dataArea.getY_end(); row++) {
            for (int col = dataArea.getX_start(); col <= dataArea.getX_end(); col++) {
                Object value = sheet.getValue(row, col);
                if (value != null) {
                    // Coordinates are shifted to the area's origin: sheet cell (5, 2) in an area
                    // starting at (3, 1) lands at (2, 1). Null cells are skipped and stay blank in
                    // the data sheet.
                    area.getData().getDataSheet().setValue(row - dataArea.getY_start(), col - dataArea.getX_start(), value);
                }
            }
        }
        manager.getMultiAreaManager().add(area);
        return manager;
    }

    /**
     * 单元格数（行 × 列）超过上限时不导出
     */
    static void checkSize(ISheet sheet, int maxExportSize) {
        // The long cast keeps rows × cols from overflowing int. For example, 1000 rows × 300 cols
        // = 300000 exceeds a limit of 200000 and throws. A limit of zero or less turns the check
        // off.
        if (maxExportSize > 0 && (long) sheet.getRealMaxRows() * sheet.getRealMaxCols() > maxExportSize) {
            throw new KDEpmExportMaxException(ResManager.loadResFormat("报表单元格数超过%1。", "POIFixReportProcess_04",
                    "epm-eb-formplugin", maxExportSize));
        }
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public ReportExportDataRequest getRequest() {
        return request;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }
}

/*
 * Builds an Excel download of the drill-down list for the current data-trace cell and hands it to
 * the client. doHandle reads the base info and current state from the event scope, builds column
 * definitions and per-dimension leaf member sets, and then either queries and sorts the list rows
 * or uses an empty list. When the client is a BizFormViewInvoker, buildExcelAndGetUrl writes a
 * header row plus one row per list row into a single-sheet XSSF workbook, saves the bytes to the
 * temp file cache and returns its URL. triggerDownload is then registered as a UI side effect, so
 * the download action is added to the form view after the handler returns.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.RequiresFormView;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.DownloadListReq;
import kd.epm.eb.formplugin.datatrace.dto.shared.ColumnDef;
import kd.epm.eb.formplugin.datatrace.dto.shared.ListRow;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceListHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;
import kd.epm.eb.olap.service.OlapManager;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 下钻列表下载处理器（Excel 文件）
 */
@RequiresFormView
public class DownloadDrillListHandler
        extends AbstractBizEvtHandler<DownloadListReq, Void> {

    /**
     * Used only to log an IOException raised while writing the workbook.
     */
    private static final Log log = LogFactory.getLog(DownloadDrillListHandler.class);

    /**
     * Always answers with an ack and no payload; the file reaches the user only through the UI
     * side effect registered below.
     */
    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, DownloadListReq req) {
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        // currentState may be null here, so the data unit passed to the query falls back to the
        // one in baseInfo.
        DataTraceCurrentState currentState = ctx.scope().getBean("datatrace.currentState", DataTraceCurrentState.class);
        Long modelId = baseInfo.getModelId();
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());
        Map<String, String> memInfoMap = req.getMemInfo();
        Map<String, String> filters = req.getFilters();
        List<String> columnOrder = req.getColumnOrder();
        String sortField = req.getSortField();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset comes from the request, not from baseInfo, so the export follows whichever
        // dataset the user is drilling in.
        Long datasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        List<ColumnDef> columns = DataTraceListHelper.buildColumns(modelCache, memInfoMap, viewMap, columnOrder);
        Map<String, Set<String>> memberInfo = DataTraceListHelper.buildLeafMemberInfo(
                memInfoMap, dimensionList, modelCache, datasetId, viewMap, filters);
        List<ListRow> rows;
        // Rows are queried only when memberInfo has an entry for as many dimensions as the dataset
        // has and checkDimensionNoError returns false; otherwise the list is empty and the file
        // holds just the header row.
        if (memberInfo.size() == dimensionList.size()
                && !OlapManager.getInstance().checkDimensionNoError(dimensionList, memberInfo)) {
            rows = DataTraceListHelper.queryAndBuildRows(modelId, datasetId, viewMap, memberInfo,
                    columns, modelCache, currentState != null ? currentState.getDataUnit() : baseInfo.getDataUnit(),
                    baseInfo.getUnitSetting());
            // A non-empty sort field from the request takes precedence and uses the request's sort
            // order; otherwise rows are ordered by the column definitions.
            if (sortField != null && !sortField.isEmpty()) {
                DataTraceListHelper.sortRowsByValue(rows, sortField, req.getSortOrder());
            } else {
                DataTraceListHelper.sortRows(rows, columns);
            }
        } else {
            rows = Collections.emptyList();
        }
        // For any other client type no workbook is built or cached, yet the request is still
        // acknowledged.
        if (ctx.client() instanceof BizFormViewInvoker) {
            BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
            String url = buildExcelAndGetUrl(columns, rows);
            // The temp file check is registered only when a process type is set; TASK picks the
            // first form id and every other type picks the second.
            if (baseInfo.getProcessType() != null) {
                ImportAndExportUtil.addTempFileCheck(url,
                        ProcessTypeEnum.TASK == baseInfo.getProcessType() ? "eb_executetask" : "bgm_rptpreparation",
                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
            }
            // The URL is captured now, but the download action is added only when the invoker
            // applies this side effect to the view.
            invoker.withUiSideEffect(view -> triggerDownload(view, url));
        }
        return BizEvtResp.ack(ctx.cmd());
    }

    /**
     * Writes header and data rows into a new workbook, stores it in the temp file cache and
     * returns the cache URL; IO failures surface as RuntimeException.
     */
    private String buildExcelAndGetUrl(List<ColumnDef> columns, List<ListRow> rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // The localized title names both the sheet and the downloaded file.
            String sheetTitle = ResManager.loadKDString("数据追溯", "DownloadDrillListHandler_1", "epm-eb-formplugin");
            Sheet sheet = wb.createSheet(sheetTitle);
            CellStyle headerStyle = wb.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font headerFont = wb.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columns.get(i).getDimName());
                cell.setCellStyle(headerStyle);
                // POI measures column width in 1/256 of a character, so 5120 gives each column 20
                // characters.
                sheet.setColumnWidth(i, 5120);
            }
            // A null or empty row list leaves only the header row in the sheet.
            if (!CollectionUtils.isEmpty(rows)) {
                for (int r = 0; r < rows.size(); r++) {
                    ListRow listRow = rows.get(r);
                    // Data rows start at index 1 because row 0 holds the header.
                    Row excelRow = sheet.createRow(r + 1);
                    Map<String, String> cells = listRow.getCells();
                    for (int c = 0; c < columns.size(); c++) {
                        ColumnDef col = columns.get(c);
                        Cell cell = excelRow.createCell(c);
                        // The value column reads the row's single value; every other column is
                        // looked up in the row's cell map by dimension number.
                        if ("value".equals(col.getType())) {
                            Object val = listRow.getValue();
                            String metricType = listRow.getMetricDataType();
                            if (val instanceof BigDecimal) {
                                BigDecimal numVal = (BigDecimal) val;
                                // Rate values are scaled by 100 and written as text with a percent
                                // sign, e.g. 0.125 becomes "12.5%" and 0.50 becomes 50.00,
                                // stripped to "50%".
                                if (MetricDataTypeEnum.RATE.getIndex().equals(metricType)) {
                                    BigDecimal pct = numVal.multiply(BigDecimal.valueOf(100));
                                    cell.setCellValue(pct.stripTrailingZeros().toPlainString() + "%");
                                } else {
                                    // Other numbers become numeric cells through doubleValue, so
                                    // digits beyond double precision are lost.
                                    cell.setCellValue(numVal.doubleValue());
                                }
                            } else if (val != null) {
                                cell.setCellValue(val.toString());
                            } else {
                                cell.setCellValue("");
                            }
                        } else {
                            // A missing cell map or a missing dimension key both produce an empty
                            // string.
                            String cellVal = cells != null ? cells.get(col.getDimNum()) : "";
                            cell.setCellValue(cellVal != null ? cellVal : "");
                        }
                    }
                }
            }
            // The whole file is built in memory before it is stored.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            wb.write(os);
            // The bytes are saved under the sheet title plus ".xlsx", and the returned URL is what
            // the download action opens.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(sheetTitle + ".xlsx", os.toByteArray(), 10000);
        } catch (IOException ex) {
            // try-with-resources has already closed the workbook; the exception is logged and
            // rethrown unchecked so the event fails.
            log.error("DownloadDrillListHandler buildExcel error: " + ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Does nothing for a null or empty URL; otherwise asks the client view to download it.
     */
    private void triggerDownload(IFormView view, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.addAction("download", url);
    }
}

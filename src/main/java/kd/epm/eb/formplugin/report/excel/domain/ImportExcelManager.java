/*
 * Reads one uploaded xlsx workbook and passes each of its data sheets to ImportSheetManager. The
 * constructor buffers the stream in memory and opens it twice. The first pass counts the sheets,
 * finds an index sheet whose name and headers both match, enforces the sheet limit and adds to the
 * run-wide total. The second pass prepares a SAX parser with an ExcelXlsxReader and keeps a sheet
 * iterator for later. execute then runs the import-type checks, parses every non-ignored sheet,
 * and always finishes by building the error workbook. Failures during build are recorded as file
 * errors rather than thrown.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ImportStreamHelper;
import kd.epm.eb.formplugin.report.excel.helper.IndexSheetHeaderParser;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStrings;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ImportExcelManager {
    private static final Log log = LogFactory.getLog(ImportExcelManager.class);

    private final ImportBaseManager importBaseManager;

    /**
     * Comes from the second pass and is consumed by doImport, so a second execute call finds no
     * sheets left.
     */
    private XSSFReader.SheetIterator sheetIterator;
    /**
     * 当前文件sheet页个数（不包含目录页和被忽略的sheet）
     */
    private int sheetCount = 0;
    /**
     * Every sheet name in workbook order, including ignored sheets and the index sheet;
     * checkByImportType uses its size as the raw sheet count.
     */
    private final List<String> sheetNames = new ArrayList<>(16);
    /**
     * A single reader instance is reused for all sheets, which is why doImport resets its counters
     * before each parse.
     */
    private ExcelXlsxReader excelXlsxReader;
    private XMLReader parser;

    private final ImportExcelFileInfo importExcelFileInfo;

    /**
     * Matched by exact name; the hidden data-validation source sheet is also matched by prefix in
     * ignoreSheet.
     */
    private static final Set<String> ignoreSheetNames = Sets.newHashSet(
        ExportTemplateHelper.dataValidSourceSheetName,
        ExportTemplateHelper.floatTemplateImportDescSheetName,
        ExportTemplateHelper.hiddenDataValidDataSourceSheetName);

    /**
     * 是否包含有效的索引页
     */
    private boolean hasValidIndexSheet = false;

    /**
     * 索引页名称
     */
    private String validIndexSheetName = null;

    /**
     * Construction reads the whole stream. Its errors go to the error manager of
     * importBaseManager, so that manager and its limits must already be set.
     */
    public ImportExcelManager(ImportExcelFileInfo importExcelFileInfo, ImportBaseManager importBaseManager) {
        this.importBaseManager = importBaseManager;
        this.importExcelFileInfo = importExcelFileInfo;
        build();
    }

    /**
     * 读取Excel sheet页 信息
     */
    private void readSheetInfo(InputStream inputStream) throws Exception {
        // 设置byteArray最大值
        IOUtils.setByteArrayMaxOverride(1677721600);
        // First pass: this package is used only to read sheet names, shared strings and
        // index-sheet headers.
        OPCPackage pkg = OPCPackage.open(inputStream);
        XSSFReader xssfReader = new XSSFReader(pkg);
        SharedStrings sst = xssfReader.getSharedStringsTable();
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

        String indexSheetName = getIndexSheetName(); // "目录"
        String[] indexHeaders = getIndexHeaders(); // {"序号", "sheet名称", ...}

        while (sheets.hasNext()) {
            // try-with-resources closes each sheet stream; header matching may consume the stream,
            // which is not needed afterwards.
            try (InputStream sheetStream = sheets.next()) {
                String sheetName = sheets.getSheetName();
                // 首个名称和表头均匹配的页签作为目录页
                if (this.validIndexSheetName == null
                    && indexSheetName.equals(sheetName)
                    && IndexSheetHeaderParser.matchHeaders(sheetStream, sst, indexHeaders)) {
                    // The null check above means only the first matching sheet becomes the index
                    // sheet.
                    this.hasValidIndexSheet = true;
                    this.validIndexSheetName = sheetName;
                }
                // Runs after index detection in the same iteration, so a newly detected index
                // sheet is already excluded from sheetCount.
                if (!ignoreSheet(sheetName)) {
                    sheetCount++;
                }
                sheetNames.add(sheetName);
            }
        }

        // 含有效目录页时每个Excel最多允许100个Sheet页签（不含目录页），否则按配置的最大数
        int effectiveMaxSheet = this.hasValidIndexSheet ? 100 :
            this.importBaseManager.getMaxSheetCount();
        // With an index sheet, 101 counted sheets fail; without one and with the default limit of
        // 20, 21 sheets fail. The exception is caught in build, which keeps its message.
        if (sheetCount > effectiveMaxSheet) {
            String errorInfo = ResManager.loadResFormat("每个Excel最大允许导入%1个Sheet页签，%2存在%3个Sheet页签。",
                "ImportExcelManager_01", "epm-eb-formplugin", effectiveMaxSheet, importExcelFileInfo.getFileName(), sheetCount);
            throw new KDBizException(errorInfo);
        }
        // Adds this workbook's counted sheets to the run-wide denominator used by
        // getImportProgress.
        int totalSheetCount = importBaseManager.getTotalSheetCount();
        totalSheetCount += sheetCount;
        importBaseManager.setTotalSheetCount(totalSheetCount);
    }


    /**
     * 初始化构造
     */
    private void build() {
        // The stream is buffered because it has to be read twice, once per pass.
        try (ByteArrayOutputStream outputStream = ImportStreamHelper.cacheInputStream(this.importExcelFileInfo.getInputStream())) {
            // 缓存InputStream，以便多次读取
            // 读取 sheet 页签信息
            if (outputStream != null && outputStream.size() != 0) {
                try (InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)) {
                    readSheetInfo(inputStream);
                    this.importExcelFileInfo.setHasIndexSheet(hasValidIndexSheet);
                }
                // Second pass: sets up the objects that doImport uses to stream each sheet through
                // the SAX handler.
                try (InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)) {
                    OPCPackage pkg = OPCPackage.open(inputStream);
                    XSSFReader xssfReader = new XSSFReader(pkg);
                    ExcelXlsxReader excelXlsxReader = new ExcelXlsxReader();
                    excelXlsxReader.setStylesTable(xssfReader.getStylesTable());
                    excelXlsxReader.setSst(xssfReader.getSharedStringsTable());
                    XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
                    XMLReader parser = XMLReaderFactory.createXMLReader();
                    parser.setContentHandler(excelXlsxReader);
                    this.parser = parser;
                    this.sheetIterator = sheetIterator;
                    this.excelXlsxReader = excelXlsxReader;
                }
            }
        } catch (Exception e) {
            log.error("build ImportExcelManager error.");
            log.error(e);
            String errorInfo = ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin");
            // Business errors such as the sheet-limit message keep their own text; any other
            // failure is reported as a wrong file format.
            if (e instanceof KDBizException) {
                errorInfo = e.getMessage();
            }
            this.importBaseManager.getImportErrorManager().addFileError(errorInfo);
        }
    }

    /**
     * 根据 导入类型检查模板，目录页 不参与检测
     */
    private boolean checkByImportType() {
        // Only single-report imports are checked; every other import type passes straight through.
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) { // 单报表
            // A workbook with an index sheet is a batch file and is rejected outright for
            // single-report import.
            if (this.hasValidIndexSheet) {
                String errorInfo = ResManager.loadKDString("单报表导入不支持批量文件（含目录页），请使用列表导入。",
                    "BgmReportImportDataPlugin_72", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false; // 遇到目录页直接返回false
            }
            // 单报表导入需要检测 Sheet 数量
            boolean flag = false;
            // Reaching this point means there is no index sheet, so this is just the size of the
            // ignore set. With its three names, a workbook with more than four sheets in total is
            // rejected.
            int maxIgnoreCount = ignoreSheetNames.size() + (hasIndexSheet() ? 1 : 0);
            if (sheetNames.size() > 1 + maxIgnoreCount) {
                //如果有多个sheet页签，则提示错误
                String errorInfo = ResManager.loadKDString("导入模板中含有多个页签，不允许导入。",
                    "BgmReportImportDataPlugin_06", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }
            // The data-validation source sheet matches by exact name.
            for (String sheetName : sheetNames) {
                if (StringUtils.equals(sheetName, ExportTemplateHelper.dataValidSourceSheetName)) {
                    flag = true;
                }
            }
            // sheetCount already excludes validation sheets, so only one counted sheet is allowed,
            // with or without them.
            int maxSheetSize = 1;
            if (flag) {
                if (this.sheetCount > maxSheetSize) {
                    //如果有多个sheet页签，则提示错误
                    String errorInfo = ResManager.loadKDString("导入模板中含有多个页签，不允许导入。",
                        "BgmReportImportDataPlugin_06", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return false;
                }
            } else {
                if (this.sheetCount > maxSheetSize) {
                    //如果有多个sheet页签，则提示错误
                    String errorInfo = ResManager.loadKDString("导入模板中含有多个页签，不允许导入。",
                        "BgmReportImportDataPlugin_07", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 前置检测：导入模板校验
     */
    private boolean beforeImport() {
        boolean checkPass = checkByImportType();
        if (!checkPass) {
            return false;
        }
        return true;
    }

    /**
     * 执行导入
     */
    public void execute() {
        // afterImport runs even when the checks fail, so rejected files still get their errors
        // written to the error workbook.
        boolean checkPass = beforeImport();
        if (checkPass) {
            doImport();
        }
        afterImport();
    }

    /**
     * 是否为需要跳过的页签 —— 数据验证数据源页签、浮动模板导入说明页签、隐藏的数据验证数据源页签及目录页
     */
    private boolean ignoreSheet(String sheetName) {
        // The prefix test also catches sheets whose names start with the hidden source name. When
        // no index sheet was found, validIndexSheetName is null and equals returns false.
        return ignoreSheetNames.contains(sheetName)
            || sheetName.startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName)
            || sheetName.equals(this.validIndexSheetName);
    }

    private static String getIndexSheetName() {
        return ResManager.loadKDString("目录", "ReportBatchExportHelper_001", "epm-eb-formplugin");
    }

    /**
     * Localized header texts passed to IndexSheetHeaderParser.matchHeaders when detecting the
     * index sheet.
     */
    private static String[] getIndexHeaders() {
        return new String[] {ResManager.loadKDString("序号", "ReportBatchExportHelper_002", "epm-eb-formplugin"),
            ResManager.loadKDString("sheet名称", "ReportBatchExportHelper_003", "epm-eb-formplugin"),
            ResManager.loadKDString("报表名称", "ReportBatchExportHelper_004", "epm-eb-formplugin"),
            ResManager.loadKDString("编制组织", "ReportBatchExportHelper_005", "epm-eb-formplugin"),
            ResManager.loadKDString("数据范围", "ReportBatchExportHelper_006", "epm-eb-formplugin")};
    }

    private void doImport() {
        // These are null when build failed or the file was empty; the file error was recorded
        // earlier, or not at all for an empty file.
        if (sheetIterator == null || parser == null || excelXlsxReader == null) {
            return;
        }
        InputStream sheetInputStream;
        try {
            while (sheetIterator.hasNext()) {
                sheetInputStream = sheetIterator.next();
                String name = sheetIterator.getSheetName();
                if (ignoreSheet(name)) {
                    continue;
                }
                //每次重新使用初始化变量，避免变量复用
                excelXlsxReader.setCurCol(0);
                excelXlsxReader.setCurRow(0);
                excelXlsxReader.setTElement(false);
                excelXlsxReader.setTotalCellSize(0);
                // The per-sheet cell limit is handed to the reader before each parse.
                excelXlsxReader.setMaxReadCellCount(importBaseManager.getMaxCellCount());

                InputSource sheetSource = new InputSource(sheetInputStream);
                // 避免 XXE(XML External Entity injection) 漏洞
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                try {
                    parser.parse(sheetSource);
                } catch (KDBizException e) {
                    importBaseManager.getImportErrorManager()
                        .addSheetError(importBaseManager.getCurrentWorkBookIndex(), e.getMessage(), name);
                }
                // The sheet manager receives the reader's current table data, which is cleared
                // only after execute returns.
                ImportSheetManager importSheetManager = new ImportSheetManager(name, excelXlsxReader.getCurrentSheetTableData(), importBaseManager);
                importSheetManager.setFileName(importExcelFileInfo.getFileName());
                log.info("beginDoImport sheet:{} cellSize:{}", name, excelXlsxReader.getTotalCellSize());
                importSheetManager.execute();
                // Empties the shared table so the next sheet starts with no leftover rows.
                excelXlsxReader.getCurrentSheetTableData().clear();
                sheetInputStream.close();
                //进度计算
                int globalSheetIndex = importBaseManager.getGlobalSheetIndex();
                importBaseManager.setGlobalSheetIndex(++globalSheetIndex);
            }
        } catch (IOException | SAXException e) {
            log.error(e);
            String errorInfo = ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addFileError(errorInfo);
        }
    }

    private void afterImport() {
        // Builds the error output for this file, keyed by its name and the current workbook index.
        importBaseManager.getImportErrorManager().buildErrorWorkBook(importExcelFileInfo.getFileName(), importBaseManager.getCurrentWorkBookIndex());
    }

    private boolean hasIndexSheet() {
        return this.hasValidIndexSheet;
    }
}

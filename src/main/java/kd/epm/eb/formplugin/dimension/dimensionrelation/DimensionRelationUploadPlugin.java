/*
 * Drives a dimension relation upload dialog opened from a parent view that caches the current
 * relation. Uploaded file URLs are kept as a JSON list in this page's cache under "file_url";
 * upload and afterRemove keep that list in step with the attachment panel. The OK button reads the
 * file into rows and passes them, with the cached relation and the head, property and model
 * parameters, to DimRelationWriter. When the writer reports error marks, an error workbook is
 * offered for download. Finally the row count and a repeat flag are returned to the parent.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dimRelation.DimRelationWriter;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.excel.CellDropdown;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils.Sheet;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DimensionRelationUploadPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(DimensionRelationUploadPlugin.class);
    /**
     * Custom-parameter key for the scheme id; getSchemeId uses it to look up the Excel header
     * layout.
     */
    private static final String CURRENT_SCHEME_ID = "currentNodeId";

    /**
     * The same workbook template backs both the blank template download and the error report.
     */
    private static final String TEMPPATH = "dimensionrelation/dimensionrelation.xlsx";
    private static final String SPILTSTR = "$_$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button triggers importData and the download button triggers downloadTemplate; the
        // attachment panel reports file changes through upload and afterRemove.
        this.addClickListeners("btnok", "btndownload");
        this.<AttachmentPanel>getControl("attachmentpanelap").addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //重名时处理方法隐藏
        getView().setVisible(false, "newandcover");
        // Limits the attachment panel to a single file, so an import reads one workbook.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:

        }
    }

    /**
     * Returns null when the parent page has no cached relation; importData passes that null on to
     * the writer unchanged.
     */
    private DimRelation getCurRelation(){
        IFormView mainView = getView().getParentView();
        DimRelation dimRelation=null;
        String relationCache= mainView.getPageCache().get("dimRelation");
        if (StringUtils.isNotEmpty(relationCache)) {
            dimRelation = SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    private void importData() {

        DimRelation curRelation = this.getCurRelation();

        // The head list sets the column count of the sheet read; a missing "head" parameter fails
        // here with a null pointer.
        List<String> head = (List<String>) getView().getFormShowParameter().getCustomParam("head");
        Sheet sheet = new Sheet(0, 2, 0, head.size());
        // The cached value is the JSON list built by upload and trimmed by afterRemove.
        String fileUrl = this.getPageCache().get("file_url");
        //读入文件内容
        List<String[]> dataList = (List<String[]>) ExcelImExportUtils.getInstance().read(fileUrl, sheet);

        Map<String, String> propertyMap = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("property");

        RelationWriteParam writeParam = new RelationWriteParam();
        writeParam.setDataList(dataList);
        writeParam.setDimRelation(curRelation);
        writeParam.setHead(head);
        writeParam.setPropertyMap(propertyMap);
        writeParam.setModelId(getModelId());

        // The writer returns how many rows it wrote and marks for any rows it rejected.
        RelationWriteResult writeResult = DimRelationWriter.execute(writeParam);
        int count = writeResult.getCount();

        Map<String, Object> resultMap = new HashMap<>(2);

        MultiLangEnumBridge logDesc = new MultiLangEnumBridge("导入成功。", "DimensionRelationUploadPlugin_26", "epm-eb-formplugin");
        // On errors, the download is offered before the dialog closes, and the log text switches
        // to the "completed with errors" message.
        if (!writeResult.getErrorMarkList().isEmpty()) {
            exportExcel(dataList, writeResult.getErrorMarkList());
            logDesc = new MultiLangEnumBridge("导入完成，存在错误。", "DimensionRelationUploadPlugin_27", "epm-eb-formplugin");
        }

        resultMap.put("count", count);
        // Any gap between written and read rows sets repeat; for example, 10 rows read with 8
        // written gives count 8 and repeat true.
        if (count != dataList.size()) {
            resultMap.put("repeat", true);
        } else {
            resultMap.put("repeat", false);
        }

        writeLog("import", new MultiLangEnumBridge("导入", "DimensionRelationUploadPlugin_25", "epm-eb-formplugin"), logDesc);
        // The parent receives the result before this dialog closes.
        getView().returnDataToParent(resultMap);
        getView().close();
    }



    /**
     * Reuses the template header and dropdowns for the scheme so the error file matches the import
     * layout, with each error mark placed against the original rows.
     */
    private void exportExcel(List<String[]> dataList, List<ErrorMark> errorMarkList) {
        String filename = getFileName(ResManager.loadKDString("导入出错详情", "DimensionRelationUploadPlugin_7",
        		"epm-eb-formplugin", new Object[0]));

        Pair<List<String[]>, List<CellDropdown>> headDataInfo = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getHeadDataInfo(this.getSchemeId());

        Sheet sheet = new Sheet(0, 2, 0, 0, (short) 10);
        String url = ExcelImExportUtils.getInstance().writeWithTemplateWithError(TEMPPATH, filename, headDataInfo.getLeft(), dataList, sheet, errorMarkList, headDataInfo.getRight());

        // A download is registered only when the writer produced a URL; the file is also
        // registered with the temp-file check under the BGMD application.
        if (StringUtils.isNotEmpty(url)){
            ImportAndExportUtil.addTempFileCheck(url, "epm_dimensionrelationlist", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
            ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    /**
     * Builds a template with no data rows, a localized title and a required-field tip, and sends
     * it to the browser as a download.
     */
    private void downloadTemplate(){

        Pair<List<String[]>, List<CellDropdown>> headDataInfo = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getHeadDataInfo(this.getSchemeId());

        String filename = getFileName("");
        // 设置标题的样式
        Sheet sheet = new Sheet(0, 2, 0, 0, (short) 10);
        sheet.setTitle(ResManager.loadKDString("维度关系记录", "DimensionRelationUploadPlugin_19",
        		"epm-eb-formplugin", new Object[0]));
        sheet.setTip(ResManager.loadKDString("红色*必填", "DimensionRelationUploadPlugin_20",
        		"epm-eb-formplugin", new Object[0]));
        // The title goes in the first row and the tip in the second, both in the first column.
        sheet.setTitlePosition(0, 0);
        sheet.setTipPosition(1, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(TEMPPATH, filename, headDataInfo.getLeft(), new ArrayList<>(1), sheet,null, headDataInfo.getRight());
        if (StringUtils.isNotEmpty(url)){
            ImportAndExportUtil.addTempFileCheck(url, "epm_dimensionrelationlist", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
            ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }


    /**
     * Fills the localized name pattern with the given suffix and the current date as yyyyMMdd; the
     * template passes an empty suffix, and the error report passes a localized "error details"
     * suffix.
     */
    private String getFileName(String extName){
        return ResManager.loadResFormat("维度成员关系%1_%2", "DimensionRelationUploadPlugin_21", "epm-eb-formplugin", extName, DateFormatUtils.format(new Date(), "yyyyMMdd"));
    }

    /**
     * Adds the new URLs to the cached list, starting an empty list when nothing is cached yet;
     * URLs are appended without checking for duplicates.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        //获取已上传的，处理后更新进缓存
        String fileUrl = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            // 将json还原为list
            urls = (List)SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        // Each event entry is a map whose "url" value is the file location.
        for ( Object url : evt.getUrls() ) {
            urls.add((String) ((Map) url).get("url"));
        }
        // list转为json更新缓存
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }


    /**
     * Does nothing when no list is cached; otherwise drops the removed URLs and writes the list
     * back.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        } else {
            // 将json还原为list
            List<String> urls = (List)SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                // List.remove removes only the first matching entry, so a URL uploaded twice stays
                // once.
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Reads the model id from the "model" custom parameter; the writer receives it through the
     * write parameters.
     */
    @Override
    public Long getModelId(){
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * Returns null when the dialog was opened without a scheme id.
     */
    private String getSchemeId(){
        return (String) getView().getFormShowParameter().getCustomParam(CURRENT_SCHEME_ID);
    }



}

/*
 * Shows the errors found while issuing a target scheme and lets the user export them. When the
 * form is created, it parses the "dimMappers" custom param from JSON, removes duplicates, and
 * fills the entry grid with read-only rows of dimension, member number, member name and error
 * description. Export reads those rows back from the grid into an Excel template and sends the
 * file's download URL to the client. OK and Cancel both just close the view.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @Description 目标下达错误信息展示
 */
public class TargetSchemeMessagePlugin extends AbstractFormPlugin implements ClickListener,
        BeforeF7SelectListener,
        BasedataFuzzySearchListener {

    private static final String EXPORT = "export";
    private static final String CONFIRM = "btnok";
    private static final String CANCEL = "btncancel";
    private static final String ERROR_LABEL_AP = "labelap1";
    private static final String CHECK_NO_FLEX_PANEL_AP = "flexpanelap2";


    /**
     * These four entry field keys are used both when filling rows and when exporting, so the grid
     * and the export stay in step.
     */
    private static final String DIMENSION_NAME = "dimensionname";
    private static final String SCR_MEMBER = "scrmember";
    private static final String SCR_MEMBER_NAME = "scrmembername";
    private static final String ERROR_DESC = "errordesc";


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(EXPORT, CONFIRM, CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        Label label1 = this.getView().getControl(ERROR_LABEL_AP);
        label1.setText(ResManager.loadKDString("目标下达记录中存在错误，请检查。", "TargetSchemeMessagePlugin_1", "epm-eb-formplugin"));

        // The custom param must be a JSON array string whose elements map onto
        // TargetSchemeDimMapper.
        List<TargetSchemeDimMapper> dimMappers = JSON.parseArray((String) this.getView().getFormShowParameter().getCustomParam("dimMappers"), TargetSchemeDimMapper.class);
        // Duplicates, as judged by TargetSchemeDimMapper's equals and hashCode, collapse into one
        // row; iteration follows hash order, not the parsed order.
        Set<TargetSchemeDimMapper> dimMapperSet = new HashSet<>(dimMappers);
        // Removes any existing rows first, so rerunning this never appends a second copy.
        this.getModel().deleteEntryData("entryentity");
        for (TargetSchemeDimMapper targetSchemeDimMapper : dimMapperSet) {
            int row = this.getModel().createNewEntryRow("entryentity");
            dataModel.setValue(DIMENSION_NAME, targetSchemeDimMapper.getDimName(), row);
            dataModel.setValue(SCR_MEMBER, targetSchemeDimMapper.getMemberNumber(), row);
            dataModel.setValue(SCR_MEMBER_NAME, targetSchemeDimMapper.getMemberName(), row);
            dataModel.setValue(ERROR_DESC, targetSchemeDimMapper.getDesc(), row);
            // Locks the four cells of the new row so the listed errors cannot be edited.
            this.getView().setEnable(false, row,
                    new String[]{DIMENSION_NAME, SCR_MEMBER, SCR_MEMBER_NAME, ERROR_DESC});
        }
        // Pushes the rebuilt entry grid to the client in one update.
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case CONFIRM:
            case CANCEL:
                this.getView().close();
                break;
            case EXPORT:
                exportExcel();
                break;
            default:
                break;
        }
    }

    private void exportExcel(){
        // Export reads the grid rather than the custom param, so it writes exactly the rows shown.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath("target/targetMessageMapping.xlsx");
        // Sets the writer's start position to (2, 0) before any row is created.
        excelWriter.setStarPosition(2, 0);
        for (int i=0;i<rowCount;i++){
            DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", i);
            String dimName = entryData.getString(DIMENSION_NAME);
            String memberNumber = entryData.getString(SCR_MEMBER);
            String memberName = entryData.getString(SCR_MEMBER_NAME);
            String desc = entryData.getString(ERROR_DESC);
            // Column order matches the grid: dimension name, member number, member name,
            // description.
            excelWriter.createRow(new Object[]{dimName,memberNumber,memberName,desc});
        }
        // The file name carries today's date as year, month and day without separators.
        String fileName = ResManager.loadResFormat("存在错误的维度成员清单_%1.xlsx",
                "TargetSchemeMessagePlugin_3",
                "epm-eb-formplugin",
                 DateFormatUtils.format(new Date(), "yyyyMMdd"));
        String url = excelWriter.getDownloadUrl(fileName);
        // The URL is registered with ImportAndExportUtil for this form and the BGM application
        // before the client is told to download it.
        ImportAndExportUtil.addTempFileCheck(url, "bgm_targetschemmessage",
                ApplicationTypeEnum.BGM.getAppnum(), 10000);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                .addAction("download", url);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Clears the selection and reloads only when a "billlistap" control is present.
     */
    protected void refreshData() {
        BillList list = (BillList) this.getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * Same lookup as in the confirm plugin: the cached KEY_MODEL_ID, then the "model" field's id,
     * otherwise 0.
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        } else {
            if (this.getModel().getProperty("model") != null) {
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                if (model != null) {
                    modelId = model.getLong("id");
                }
            }
        }

        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }


    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Delegates the fuzzy search results to the shared helper to be rewritten.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}

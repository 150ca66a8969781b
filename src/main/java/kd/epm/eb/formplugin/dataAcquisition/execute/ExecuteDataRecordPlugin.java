/*
 * List plugin for data-acquisition execution records. When the execution scheme name column has no
 * value, packageData shows a localized "scheme deleted" text instead. A hyperlink click on a row
 * becomes an Excel export: the row's primary key loads one eb_datagatherdata record, and each of
 * its entry rows becomes an 18-column string array. The arrays are written into a template
 * workbook, and the resulting URL is sent to the client as a download action.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ExecuteDataRecordPlugin extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent e) {
        Object formatValue = e.getFormatValue();
        // A value the framework has already formatted is left alone; only a null format value can
        // be replaced.
        if(formatValue!=null){
            return;
        }
        Object source = e.getSource();
        if (source instanceof BaseDataColumnDesc) {
            BaseDataColumnDesc desc = (BaseDataColumnDesc) source;
            String key = desc.getKey();
            // Only the execution scheme name column is replaced, so a missing scheme reads as
            // deleted rather than as a blank cell.
            if("excutescheme.name".equals(key)){
                e.setFormatValue(ResManager.loadKDString("执行方案已删除。", "ExecuteDataRecordPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The list is refreshed and the default hyperlink action is cancelled, so clicking the
        // link exports data instead of opening the record.
        BillList billlist = (BillList) this.getControl("billlistap");
        billlist.refresh();
        args.setCancel(Boolean.TRUE);
        BillListHyperLinkClickEvent hy = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        // The cast requires the list's primary key to be a Long.
        Long currentRow = (Long)hy.getCurrentRow().getPrimaryKeyValue();
        exportExcel(currentRow);
    }

    private void exportExcel(Long currentRow) {
        // The filter matches the clicked row's id, and only the first loaded record is used below.
        QFBuilder qb = new QFBuilder("id", "=", currentRow);
        String selectFields = "model.name,model.shownumber,excutescheme.name,excutescheme.number," +
                "collectscheme.name,collectscheme.number,excutedate,excuter.name,glperiod.name," +
                "glperiod.number,asstinfo,glaccount.name,glaccount.number,glaccount.dc," +
                "debitfor,creditfor,ebdim,glorg.name,glorg.number";
        DynamicObject[] list = BusinessDataServiceHelper.load("eb_datagatherdata", selectFields, qb.toArrays());
        if (list != null && list.length > 0) {
            List<String[]> dataList = new ArrayList<String[]>(10);

            // Header fields (model, execution scheme, execution date, executor) are read from the
            // parent record and repeated on every exported row. Collection scheme, period, org,
            // account, amounts and ebdim come from each entry row.
            DynamicObject dynamicObject = list[0];
            DynamicObjectCollection entryentity = (DynamicObjectCollection)dynamicObject.get("entryentity");
            for (DynamicObject row : entryentity) {
                String modelName = dynamicObject.getString("model.name");
                String modelNumber = dynamicObject.getString("model.shownumber");
                String excuteschemeName = dynamicObject.getString("excutescheme.name");
                String excuteschemeNumber = dynamicObject.getString("excutescheme.number");
                String collectschemeName = row.getString("collectscheme.name");
                String collectschemeNumber = row.getString("collectscheme.number");
                String glperiodName = row.getString("glperiod.name");
                String glperiodNumber = row.getString("glperiod.number");
                String glorgName = row.getString("glorg.name");
                String glorgNumber = row.getString("glorg.number");
                String asstinfo = row.getString("asstinfo");
                String glaccountName = row.getString("glaccount.name");
                String glaccountNumber = row.getString("glaccount.number");
                // Amounts are rounded half-up to two decimals and written without exponent
                // notation; for example, 1234.565 becomes "1234.57".
                String yeardebitlocal = row.getBigDecimal("debitfor").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                String yearcreditlocal = row.getBigDecimal("creditfor").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                String ebdim = row.getString("ebdim");
                // The execution date is written as year-month-day and 24-hour time to the second.
                SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String excutedate = sim.format(dynamicObject.getDate("excutedate"));
                String excuterName = dynamicObject.getString("excuter.name");

                // The values are positional, so this array's order decides which column each one
                // lands in, alongside the heads taken from ExecuteDataRecordHead.
                String[] data = new String[]{
                        modelName,modelNumber,excuteschemeName,excuteschemeNumber,
                        collectschemeName,collectschemeNumber,glperiodName,glperiodNumber,glorgName,
                        glorgNumber,asstinfo,glaccountName,glaccountNumber , yeardebitlocal, yearcreditlocal,
                        ebdim,excutedate,excuterName};
                dataList.add(data);
            }
            String tempPath = "datacollection/middletable.xlsx";
            // The file name gets the current day, formatted as yyyyMMdd, substituted for %1.
            String filename = ResManager.loadResFormat("数据采集中间表%1", "ExecuteDataRecordPlugin_0", "epm-eb-formplugin",
                    new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
            ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 0, 0, 0);
            String url = ExcelImExportUtils.getInstance()
                    .writeWithTemplate(
                            tempPath, filename,
                            Collections.singletonList(new ExecuteDataRecordHead().heads),
                            dataList, sheet);
            // When the writer returns an empty URL, nothing is offered. Otherwise the temp file is
            // registered with addTempFileCheck under eb_dimensionmanagerlist, and the client
            // receives a download action for it.
            if (StringUtils.isNotEmpty(url)) {
                ImportAndExportUtil.addTempFileCheck(url, "eb_dimensionmanagerlist", ApplicationTypeEnum.EB.getAppnum(), 10000);
                ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
            }

        } else {
            // When no record is loaded for the clicked id, no file is written and the user is
            // asked to refresh and retry.
            getView().showTipNotification(ResManager.loadKDString("请刷新后重试。", "ExecuteDataRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }
}

/*
 * Shows, read-only, the data range of one received batch. The configuration is read from the
 * McRecScheme record whose id is the "batchId" parameter, and each selected dimension's member
 * text is written into its field after binding. The clear buttons of the four fields are hidden,
 * so the shown ranges stay as loaded. Clicking a field opens an alert that lists that dimension's
 * members. getConfig queries the record on every call instead of caching it.
 */
package kd.epm.eb.formplugin.erp.datareport;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;

/**
 * ERP成本数据集 单据查看
 */
public class ErpRecSchemeFormPlugin extends AbstractFormPlugin {

    private static List<String> memberFields = Lists.newArrayList(
            "entity", "budgetperiod", "version",
            "datatype");

    private ErpDataReportConfig config;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(memberFields.toArray(new String[0]));
    }

    /**
     * 按照批次Id加载配置参数
     */
    public ErpDataReportConfig getConfig() {
        // Fetches and parses the record on each call and overwrites the field, so the click
        // handler always sees stored data.
        McRecSchemeBean bean = McRecSchemeService.getInstance().get(getBatchId());
        config = ErpDataReportServiceHelper.parseConfig(bean.getConfig());
        return config;
    }

    public Long getBatchId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("batchId"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ErpDataReportConfig config = this.getConfig();
        if (config != null && config.getSelectedMembers() != null) {
            for (String dimNumber : config.getSelectedMembers().keySet()) {
                // The field text uses the flags (true, true), while the alert in click uses (true,
                // false) for the same dimension.
                String showName = ErpCommonHelper.parseMemberShow(config, dimNumber, true, true);
                this.getModel().setValue(dimNumber.toLowerCase(), showName);
            }
        }
        // This runs after the values are written, so filling the fields does not count as an edit.
        this.getModel().setDataChanged(false);//修改初始化的状态，避免被认为保存过
        // The same property map, with item.showClearButton set to false, is applied to every
        // member field.
        Map<String, Object> prop = new HashMap<>(16);
        Map<String, Object> item = new HashMap<>(16);
        item.put("showClearButton", false);
        prop.put("item", item);
        for (String field : memberFields) {
            this.getView().updateControlMetadata(field, prop);
        }
    }

    /**
     * 页面点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (memberFields.contains(fieldKey)) {
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(fieldKey);
            if (dimensionEnum != null) {
                ErpDataReportConfig config = this.getConfig();
                // Without stored selections the click does nothing.
                if (config == null || config.getSelectedMembers() == null) {
                    return;
                }
                String showName = ErpCommonHelper.parseMemberShow(config, dimensionEnum.getNumber(), true, false);
                DynamicAlertPojo pojo = new DynamicAlertPojo();
                pojo.setPageTitleString(ResManager.loadKDString("接收范围", "ErpRecSchemeFormPlugin_1", "epm-eb-formplugin"));
                pojo.setMessageString(showName);
                pojo.setOperationTypeString("read_more");
                DynamicAlertUtils.openDynamicAlert(this.getView(), pojo);
            }
        }
    }
}

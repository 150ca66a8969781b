/*
 * Toggles one dimension in the template's filter-dimension list. A dimension found in the system
 * current-variable list is refused with a tip notification, and the current panel data is
 * returned. Any other dimension is added if absent or removed if present. The rebuilt panel data
 * is then pushed through sendUpdateData, and doExecute returns null.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 将维度设置为筛选维度/取消筛选维度。
 * <p>
 * 业务规则：
 *   - 系统变量维度（getSysCurVarDims 包含的维度编码）不能设置为筛选维度；
 *   - 其他维度可设置为筛选维度，再次执行即取消，对应 templateModel.filterDims 的 add/remove。
 */
public class FilterDimSettingEvt extends AbstractDimPanelEvt {

    public FilterDimSettingEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String dimNum = param.getDimNum();
        // Without a dimension number there is nothing to toggle, so no response is built.
        if (StringUtils.isEmpty(dimNum)) {
            return null;
        }

        ITemplateModel templateModel = getTemplateModel();

        // 1、系统变量维度不允许设置为筛选维度
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        if (CollectionUtils.isNotEmpty(sysCurVarDims) && sysCurVarDims.contains(dimNum)) {
            String msg = ResManager.loadKDString("系统变量维度不能设置为筛选维度。", "FilterDimSettingEvt_1", "epm-eb-formplugin", new Object[0]);
            formView.showTipNotification(msg);
            return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        }

        // 2、切换筛选维度状态：再次执行即取消
        List<String> filterDims = templateModel.getFilterDims();
        // The toggle is made on a new list that is then set back on the model, starting empty when
        // the model has no filter dimensions yet.
        List<String> newFilterDims = filterDims != null ? new ArrayList<>(filterDims) : new ArrayList<>(8);
        if (newFilterDims.contains(dimNum)) {
            newFilterDims.remove(dimNum);
        } else {
            newFilterDims.add(dimNum);
        }
        // An empty result is stored as null, so removing the last filter dimension clears the
        // setting instead of leaving an empty list.
        templateModel.setFilterDims(newFilterDims.isEmpty() ? null : newFilterDims);

        // 3、构建新数据并通知前端立即更新
        DimPanelResp panelResp = DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        // Here the panel data goes out under the key "panelData" and null is returned, unlike the
        // refused case above, which returns the panel data itself.
        getDimPanelEventHandler().sendUpdateData(Collections.singletonMap("panelData", panelResp));

        return null;
    }
}

/*
 * Contract for a dimension panel command: execute runs it on a request, and the three hook methods
 * split the work into stages.
 */
package kd.epm.eb.formplugin.template.dimpanel.event;

import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;

public interface IDimPanelClickEvt {

    boolean beforeExecute(DimPanelReq param);

    DimPanelResp doExecute(DimPanelReq param);

    void afterExecute(DimPanelReq param, DimPanelResp resp);

    DimPanelResp execute(DimPanelReq param);
}

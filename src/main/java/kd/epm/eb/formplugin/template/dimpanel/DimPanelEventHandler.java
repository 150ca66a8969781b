/*
 * Bridges the dimension panel custom control and its command classes. A JSON request is parsed
 * into a DimPanelReq, and its cmd selects a command from DimPanelCommandFactory. The command's
 * DimPanelResp is sent back under the key "panelData". Init, refresh and rebuild run fixed
 * commands (INIT, RELOAD) and differ in which send method carries the result. Cell clicks and
 * closed-form callbacks share the page cache and the template model held by the parent plugin,
 * which each of these paths casts to DynamicTemplateProcess2.
 */
package kd.epm.eb.formplugin.template.dimpanel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.customctrl.AbstractCustomCtrlEventHandler;
import kd.epm.eb.formplugin.template.dimpanel.event.DimPanelCommandFactory;
import kd.epm.eb.formplugin.template.dimpanel.event.IDimPanelClickEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelFillBackHelper;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.dimpanel.i18n.DimPanelI18N;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.spread.template.ITemplateModel;

public class DimPanelEventHandler extends AbstractCustomCtrlEventHandler {

    private static final Log log = LogFactory.getLog(DimPanelEventHandler.class);

    public static final String EVENT_DIM_PANEL_CUSTOM = "DIM_PANEL_CUSTOM";

    public static final String CONTROL_KEY = "ebdimpanel";

    public DimPanelEventHandler(IFormView formView, IFormPlugin parentPlugin) {
        super(formView, parentPlugin);
    }

    @Override
    protected String getControlKey() {
        return CONTROL_KEY;
    }

    @Override
    protected IDimPanelClickEvt createCommand(String cmd) {
        // The factory builds a new command instance on every call, so no command state survives
        // between two requests. It returns null only when cmd is not listed in DimPanelEvtEnum.
        return DimPanelCommandFactory.createCommand(cmd, formView, parentPlugin);
    }

    public void handleCustomEvent(String commandJson) {
        DimPanelReq param = DimPanelReq.fromJson(commandJson);
        String cmd = param.getCmd();

        IDimPanelClickEvt command = createCommand(cmd);
        // An unknown or missing cmd is logged and dropped, with no reply of any kind sent.
        if (command == null) {
            log.warn("DimPanelEventHandler: unrecognized cmd [" + cmd + "], ignored");
            return;
        }

        DimPanelResp resp = command.execute(param);
        // execute returns null when beforeExecute refuses or doExecute returns null, and in that
        // case only an acknowledgement is sent.
        if (resp != null) {
            // The flag is read from the page cache after the command has run, so the value sent is
            // the one current after execution.
            resp.setRealtimePreview(
                    DimPanelDataBuilder.isRealtimePreview(formView.getPageCache()));
            sendUpdateData(Collections.singletonMap("panelData", resp));
        } else {
            sendAckData();
        }
    }

    public void initDimPanel() {
        String initCmd = kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.INIT.getCmd();
        IDimPanelClickEvt command = createCommand(initCmd);
        if (command == null) {
            return;
        }

        // The request carries only the cmd. The response goes out together with the panel's i18n
        // texts, and unlike in handleCustomEvent its realtime preview flag is not set.
        DimPanelReq param = DimPanelReq.of(initCmd);
        DimPanelResp resp = command.execute(param);
        sendInitData(Collections.singletonMap("panelData", resp),
                DimPanelI18N.getInstance().getI18NData());
    }

    public void refreshDimPanel() {
        String reloadCmd = kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.RELOAD.getCmd();
        IDimPanelClickEvt command = createCommand(reloadCmd);
        if (command == null) {
            return;
        }

        DimPanelReq param = DimPanelReq.of(reloadCmd);
        DimPanelResp resp = command.execute(param);
        // refreshDimPanel and rebuildDimPanel run the same RELOAD command and differ only here:
        // sendUpdateData versus sendRebuildData.
        sendUpdateData(Collections.singletonMap("panelData", resp));
    }

    public void rebuildDimPanel() {
        String reloadCmd = kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.RELOAD.getCmd();
        IDimPanelClickEvt command = createCommand(reloadCmd);
        if (command == null) {
            return;
        }

        DimPanelReq param = DimPanelReq.of(reloadCmd);
        DimPanelResp resp = command.execute(param);
        sendRebuildData(Collections.singletonMap("panelData", resp));
    }

    public void onCellClick(String position) {
        if (position == null || position.isEmpty()) {
            return;
        }
        // A click sets the start position only while the focus flag is in the page cache. Removing
        // the flag at once makes it good for a single click, so later cell clicks leave the start
        // position alone.
        String focused = formView.getPageCache().get("startPositionFocused");
        if (focused == null || focused.isEmpty()) {
            return;
        }
        this.formView.getPageCache().remove("startPositionFocused");
        // This cast throws ClassCastException if the parent plugin is any other type.
        DynamicTemplateProcess2 plugin = (DynamicTemplateProcess2) parentPlugin;
        ITemplateModel templateModel = plugin.getTemplateModel();
        DimPanelReq req = new DimPanelReq();
        req.setStartPosition(position);
        DimPanelFillBackHelper.updateStartPosition(templateModel, req);
        // The updated model is written back through cacheTemplateModel, the same step
        // AbstractDimPanelEvt takes after each command.
        plugin.cacheTemplateModel();
        // The reply holds only the startPosition entry rather than a full DimPanelResp.
        Map<String, Object> panelData = new HashMap<>(2);
        panelData.put("startPosition", position);
        sendUpdateData(Collections.singletonMap("panelData", panelData));
    }

    public void handleClosedCallBack(ClosedCallBackEvent event) {
        // Each known action id is routed to a freshly created command of the matching type. The
        // casts hold because DimPanelEvtEnum maps each of these cmds to exactly that class. Any
        // other action id is ignored.
        String actionId = event.getActionId();
        if ("DIM_PANEL_MEMBER_F7_CALLBACK".equals(actionId)) {
            kd.epm.eb.formplugin.template.dimpanel.handler.MemberSettingEvt evt =
                    (kd.epm.eb.formplugin.template.dimpanel.handler.MemberSettingEvt) createCommand(kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.MEMBER_SETTING.getCmd());
            if (evt != null) {
                evt.handleF7Callback(event);
            }
        } else if ("DIM_PANEL_MEMBER_PROP_CALLBACK".equals(actionId)) {
            kd.epm.eb.formplugin.template.dimpanel.handler.AddRowColPropEvt evt =
                    (kd.epm.eb.formplugin.template.dimpanel.handler.AddRowColPropEvt) createCommand(kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.ADD_ROW_COL_PROP.getCmd());
            if (evt != null) {
                evt.handlePropertyCallback(event);
            }
        } else if ("DIM_PANEL_READONLY_CALLBACK".equals(actionId)) {
            kd.epm.eb.formplugin.template.dimpanel.handler.ReadOnlySettingEvt evt =
                    (kd.epm.eb.formplugin.template.dimpanel.handler.ReadOnlySettingEvt) createCommand(kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.READONLY_SETTING.getCmd());
            if (evt != null) {
                evt.handleReadOnlyCallback(event);
            }
        } else if ("DIM_PANEL_ADD_GROUP".equals(actionId)) {
            kd.epm.eb.formplugin.template.dimpanel.handler.AddGroupEvt evt =
                    (kd.epm.eb.formplugin.template.dimpanel.handler.AddGroupEvt) createCommand(kd.epm.eb.formplugin.template.dimpanel.event.DimPanelEvtEnum.ADD_GROUP.getCmd());
            if (evt != null) {
                evt.handleAddGroupCallback(event);
            }
        }
    }
}

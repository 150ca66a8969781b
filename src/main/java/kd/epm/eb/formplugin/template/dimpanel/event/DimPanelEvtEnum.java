/*
 * Registry of dimension panel commands, each pairing the cmd string of a DimPanelReq with the
 * fully qualified name of the class that handles it. DimPanelCommandFactory loads these names by
 * reflection. A renamed or moved handler class therefore fails only at run time, when its cmd is
 * first used, as a KDBizException. DimPanelEventHandler also casts commands to the classes named
 * here, so each entry must match those casts.
 */
package kd.epm.eb.formplugin.template.dimpanel.event;

public enum DimPanelEvtEnum {

    INIT("init", "kd.epm.eb.formplugin.template.dimpanel.handler.InitEvt"),
    MEMBER_SETTING("memberSetting", "kd.epm.eb.formplugin.template.dimpanel.handler.MemberSettingEvt"),
    VISIBLE_SETTING("visibleSetting", "kd.epm.eb.formplugin.template.dimpanel.handler.VisibleSettingEvt"),
    ADD_GROUP("addGroup", "kd.epm.eb.formplugin.template.dimpanel.handler.AddGroupEvt"),
    DELETE_GROUP("deleteGroup", "kd.epm.eb.formplugin.template.dimpanel.handler.DeleteGroupEvt"),
    DIM_SETTING("dimSetting", "kd.epm.eb.formplugin.template.dimpanel.handler.DimSettingEvt"),
    ADD_ROW_COL_PROP("addRowColProp", "kd.epm.eb.formplugin.template.dimpanel.handler.AddRowColPropEvt"),
    READONLY_SETTING("readOnlySetting", "kd.epm.eb.formplugin.template.dimpanel.handler.ReadOnlySettingEvt"),
    FILTER_DIM_SETTING("filterDimSetting", "kd.epm.eb.formplugin.template.dimpanel.handler.FilterDimSettingEvt"),
    REMOVE_PROP("removeProp", "kd.epm.eb.formplugin.template.dimpanel.handler.RemovePropEvt"),
    UPDATE_PREVIEW("updatePreview", "kd.epm.eb.formplugin.template.dimpanel.handler.UpdatePreviewEvt"),
    MOVE_PART("movePart", "kd.epm.eb.formplugin.template.dimpanel.handler.MovePartEvt"),
    /**
     * moveRowGroup and moveColGroup share MoveDimGroupEvt. The instance receives its cmd in the
     * constructor and can tell the two apart through getCmd.
     */
    MOVE_ROW_GROUP("moveRowGroup", "kd.epm.eb.formplugin.template.dimpanel.handler.MoveDimGroupEvt"),
    MOVE_COL_GROUP("moveColGroup", "kd.epm.eb.formplugin.template.dimpanel.handler.MoveDimGroupEvt"),
    MOVE_PAGE_GROUP("movePageGroup", "kd.epm.eb.formplugin.template.dimpanel.handler.MovePageGroupEvt"),
    RELOAD("reload", "kd.epm.eb.formplugin.template.dimpanel.handler.ReloadEvt"),
    REALTIME_PREVIEW_CHANGE("realtimePreviewChange", "kd.epm.eb.formplugin.template.dimpanel.handler.RealtimePreviewChangeEvt"),
    START_POSITION_CHANGE("startPositionChange", "kd.epm.eb.formplugin.template.dimpanel.handler.StartPositionChangeEvt"),
    START_POSITION_FOCUS("startPositionFocus", "kd.epm.eb.formplugin.template.dimpanel.handler.StartPositionFocusEvt"),
    START_POSITION_BLUR("startPositionBlur", "kd.epm.eb.formplugin.template.dimpanel.handler.StartPositionBlurEvt");

    private final String cmd;
    private final String clazz;

    DimPanelEvtEnum(String cmd, String clazz) {
        this.cmd = cmd;
        this.clazz = clazz;
    }

    public String getCmd() {
        return cmd;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * Linear, case-sensitive scan. A null or unknown cmd returns null, since equals against null
     * is false. Every cmd string here is distinct, so the first match is the only one.
     */
    public static DimPanelEvtEnum getByCmd(String cmd) {
        for (DimPanelEvtEnum e : values()) {
            if (e.cmd.equals(cmd)) {
                return e;
            }
        }
        return null;
    }
}

/*
 * Pairs each of sixteen command strings with its own handler class and exposes the pair through
 * IBizEvtCmd's cmd and handlerType methods. Each constant has a distinct command string and a
 * distinct handler class, so a command maps to exactly one handler. ResetDataHandler, bound here
 * to resetData, is also bound in the callback and item-click enums.
 */
package kd.epm.eb.formplugin.datatrace.enums;

import kd.epm.eb.common.framework.bizevt.BizEvtHandler;
import kd.epm.eb.common.framework.bizevt.IBizEvtCmd;
import kd.epm.eb.formplugin.datatrace.handler.DownloadDrillListHandler;
import kd.epm.eb.formplugin.datatrace.handler.DrillHandler;
import kd.epm.eb.formplugin.datatrace.handler.EditDimensionHandler;
import kd.epm.eb.formplugin.datatrace.handler.ExpandAllHandler;
import kd.epm.eb.formplugin.datatrace.handler.FilterListHandler;
import kd.epm.eb.formplugin.datatrace.handler.GetDetailHandler;
import kd.epm.eb.formplugin.datatrace.handler.GetRuleHandler;
import kd.epm.eb.formplugin.datatrace.handler.InitDataHandler;
import kd.epm.eb.formplugin.datatrace.handler.LoadChildrenHandler;
import kd.epm.eb.formplugin.datatrace.handler.OpenReportHandler;
import kd.epm.eb.formplugin.datatrace.handler.OpenSourceDocHandler;
import kd.epm.eb.formplugin.datatrace.handler.OpenSourceReportHandler;
import kd.epm.eb.formplugin.datatrace.handler.ResetDataHandler;
import kd.epm.eb.formplugin.datatrace.handler.SearchNodeHandler;
import kd.epm.eb.formplugin.datatrace.handler.ViewAuditLogHandler;
import kd.epm.eb.formplugin.datatrace.handler.ViewOffsetRecordHandler;

public enum DataTraceEvtCmd implements IBizEvtCmd {
    INIT_DATA("initData", InitDataHandler.class),
    RESET_DATA("resetData", ResetDataHandler.class),
    DRILL("drill", DrillHandler.class),
    LOAD_CHILDREN("loadChildren", LoadChildrenHandler.class),
    SEARCH_NODE("searchNode", SearchNodeHandler.class),
    EXPAND_ALL("expandAll", ExpandAllHandler.class),
    FILTER_LIST("filterList", FilterListHandler.class),
    GET_RULE("getRule", GetRuleHandler.class),
    GET_DETAIL("getDetail", GetDetailHandler.class),
    VIEW_AUDIT_LOG("viewAuditLog", ViewAuditLogHandler.class),
    /**
     * The constant name VIEW_OFFSET differs from its command string viewOffsetRecord, so search by
     * the string when tracing a request.
     */
    VIEW_OFFSET("viewOffsetRecord", ViewOffsetRecordHandler.class),
    DOWNLOAD_DRILL_LIST("downloadDrillList", DownloadDrillListHandler.class),
    EDIT_DIMENSION("editDimension", EditDimensionHandler.class),
    OPEN_REPORT("openReport", OpenReportHandler.class),
    OPEN_SOURCE_REPORT("openSourceReport", OpenSourceReportHandler.class),
    OPEN_SOURCE_DOC("openSourceDoc", OpenSourceDocHandler.class);


    /**
     * The exact text a command is known by; the other constants differ from it in case-sensitive
     * spelling.
     */
    private final String cmd;
    /**
     * Bounded to BizEvtHandler subtypes, so only handler classes compile as the second constructor
     * argument.
     */
    private final Class<? extends BizEvtHandler<?, ?>> handlerType;

    DataTraceEvtCmd(String cmd, Class<? extends BizEvtHandler<?, ?>> handlerType) {
        this.cmd = cmd;
        this.handlerType = handlerType;
    }

    @Override
    public String cmd() {
        return cmd;
    }

    @Override
    public Class<? extends BizEvtHandler<?, ?>> handlerType() {
        return handlerType;
    }
}

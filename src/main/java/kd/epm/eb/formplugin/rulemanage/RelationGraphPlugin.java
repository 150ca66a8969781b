/*
 * Shows a relation graph in a front-end custom control and routes the control's interactions. On
 * creation it reads the graph model JSON that RelationGraphUtils.openRelationGraph stored in the
 * show parameter under the model class name, and pushes it to the control. Later control events
 * are matched to RelationGraphInteractionTypeEnum and handed to RelationGraphService. The
 * confirmed row from the dimension-combination list comes back through closedCallBack.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 关系图页面：打开时把关系图模型交给前端控件；控件的事件按事件名（RelationGraphInteractionTypeEnum）交给 RelationGraphService。
 */
public class RelationGraphPlugin extends AbstractFormPlugin {

    private static final String CUSTOM_CONTROL = "relationgraphap";

    public CustomControl getCustomControl() {
        return getControl(CUSTOM_CONTROL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The key must match the one openRelationGraph writes, the full class name of
        // RelationGraphModelPojo. The model is parsed and then re-serialized without null fields
        // before it goes to the control.
        String modelJson = (String) getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
        RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(modelJson, RelationGraphModelPojo.class);
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        RelationGraphInteractionTypeEnum type = EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, e.getEventName());
        // Event names with no matching enum constant are ignored.
        if (type == null) {
            return;
        }
        switch (type) {
            case NODE_JUMP_TO_BIZ_RULE:
                RelationGraphService.bizRuleActionMethod(getView(), e);
                break;
            case CLICK_CELL:
                RelationGraphService.clickCellActionMethod(this, e);
                break;
            case DATA_TRACKING_JUMP_TO_REPORT_NUMBER:
                RelationGraphService.dataTrackingJumpToReportNumberActionMethod(this, e);
                break;
            case RULE_SELECT_DIMENSION_COMBINATION:
                RelationGraphService.ruleSelectDimensionCombinationActionMethod(this, e);
                break;
            case MATCH_REPORT:
                RelationGraphService.matchReportActionMethod(this, e);
                break;
            // Every other interaction is handled by one shared method that receives the control
            // and the type.
            default:
                RelationGraphService.actionMethod(getCustomControl(), e, type);
                break;
        }
    }

    /** 维度组合列表中选中的行 */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only a confirm close whose return data is a String is handled; that string is parsed as
        // the selected DynamicEntryEntityPojo row.
        if ("btnok".equals(e.getActionId()) && e.getReturnData() instanceof String) {
            RelationGraphService.ruleSelectDimensionCombinationCallback(this, JsonUtils.readValue((String) e.getReturnData(), DynamicEntryEntityPojo.class));
        }
    }
}

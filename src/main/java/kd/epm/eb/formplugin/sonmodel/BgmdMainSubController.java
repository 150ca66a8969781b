/*
 * Contract for forms under a main/sub model setup. Implementers supply the current model, the
 * controlled operations, the data entity and the affected numbers, and two default methods act on
 * them. `canDoOperation` runs in a sub model before an operation and throws when any affected
 * number also exists in the main model. `updateSubSign` runs after a save in the main model and
 * stamps the operation's control type on same-numbered records in every sub model.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

/**
 * 主子体系管控下的页面：子体系中不能改动从主体系同步来的数据；主体系的数据保存后，子体系中同编码的数据打上变动标识
 */
public interface BgmdMainSubController {

    Long getModelId();

    /** 操作按钮与它的管控类型 */
    Map<String, MainSubControlMsg> getControlTypeMap();

    String getBaseName(String controlType);

    /** 数据所在的实体 */
    String getDataMeta(String controlType);

    /** 编码改了的已存数据，新编码也要校验 */
    Boolean needCheckNumber(String controlType);

    /** 本次操作的数据的编码 */
    Set<String> getNumbers(String controlType, Map<String, Object> otherParams);

    /**
     * Returning null adds no extra number to the check in canDoOperation.
     */
    default String getMainSubModelNumber() {
        return null;
    }

    /**
     * 子体系中的操作：数据的编码在主体系中有同编码的数据时，是主体系同步来的，不能操作
     */
    default void canDoOperation(String controlType) {
        // Operations absent from the control map are never restricted.
        if (!getControlTypeMap().containsKey(controlType)) {
            return;
        }
        // When no main model is returned for the current model, nothing is checked.
        DynamicObject mainModel = BgmdMainSubControlHelper.getInstance().getMainModel(getModelId());
        if (mainModel == null) {
            return;
        }
        // The numbers are copied into a new set so that adding the extra number never changes the
        // implementer's set; otherParams is passed as an empty map.
        Set<String> numbers = new HashSet<>(getNumbers(controlType, new HashMap<>(2)));
        // For records whose number was changed, the extra number is checked as well, but only when
        // the operation asks for number checks and the extra number is non-empty.
        if (Boolean.TRUE.equals(needCheckNumber(controlType)) && StringUtils.isNotEmpty(getMainSubModelNumber())) {
            numbers.add(getMainSubModelNumber());
        }
        if (numbers.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", mainModel.getLong("id"));
        filter.and(new QFilter("number", "in", numbers));
        // One match is enough to block the operation, and the message lists every number that was
        // checked, not just the matching ones.
        if (QueryServiceHelper.exists(getDataMeta(controlType), filter.toArray())) {
            throw new KDBizException(ResManager.loadResFormat("数据来自主体系“%s”，子体系中不能修改：%s", "BgmdMainSubController_0",
                    "epm-eb-formplugin", mainModel.getString("name"), String.join(",", numbers)));
        }
    }

    /**
     * 主体系的数据保存后，各子体系中同编码的数据打上本操作的管控类型，待同步
     */
    default void updateSubSign(String controlType, String number, Set<Long> ids) {
        MainSubControlMsg msg = getControlTypeMap().get(controlType);
        Set<Long> subModelIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
        // Nothing happens for an uncontrolled operation, for a model with no sub models, or for an
        // empty number.
        if (msg == null || subModelIds.isEmpty() || StringUtils.isEmpty(number)) {
            return;
        }
        QFilter filter = new QFilter("model", "in", subModelIds);
        filter.and(new QFilter("number", "=", number));
        // Records whose ids are in `ids` are excluded.
        filter.and(new QFilter("id", "not in", ids));
        Set<Long> subIds = new HashSet<>(4);
        QueryServiceHelper.query(getDataMeta(controlType), "id", filter.toArray()).forEach(row -> subIds.add(row.getLong("id")));
        if (!subIds.isEmpty()) {
            // The control type is applied only to the ids actually found, and the helper is not
            // called when there are none.
            BgmdMainSubControlHelper.getInstance().updateSubSign(getDataMeta(controlType), msg.getControlType(), subIds);
        }
    }
}

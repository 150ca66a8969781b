/*
 * Hosts the data trace form: it reads the opening parameters into a DataTraceBaseInfo, and each
 * lifecycle entry point (new data, custom events, toolbar clicks, popup callbacks) goes through
 * DataTraceEvtDispatcher, with any reply pushed to a front-end control. Init replies go to
 * CONTROL_KEY, custom event replies to the control of the matching event ref, and the unit button
 * style is refreshed after init from the dataunit parameter.
 */
package kd.epm.eb.formplugin.datatrace;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceCustomEvtRef;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceEvtCmd;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.framework.bizevt.BizFormViewInvokerImpl;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 数据追踪表单
 */
public class DataTracePlugin extends AbstractBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(DataTraceConstants.TOOLBAR_KEY);
    }

    /**
     * The base info built here is dispatched with INIT_DATA and then reused to set the unit button
     * style.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DataTraceBaseInfo baseInfo = buildBaseInfoFromParam();
        BizEvtResp<?> resp = DataTraceEvtDispatcher.INSTANCE.dispatch(
                DataTraceEvtCmd.INIT_DATA, getView(),
                baseInfo, DataTraceConstants.CONTROL_KEY, this);
        sendToControl(resp, DataTraceConstants.CONTROL_KEY);
        refreshUnitButton(baseInfo);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        BizEvtResp<?> resp = DataTraceEvtDispatcher.INSTANCE.dispatch(args, getView(), this);
        if (resp != null) {
            // Replies to custom events are routed to the control of the ref whose event name
            // matches, so an event raised by another control answers that control.
            String controlKey = resolveControlKeyByEvtName(args.getEventName());
            sendToControl(resp, controlKey);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handling of the click runs only when the dispatcher produces no reply for it.
        BizEvtResp<?> resp = DataTraceEvtDispatcher.INSTANCE.dispatchItemClick(evt, getView(), this);
        if (resp != null) {
            sendToControl(resp, DataTraceConstants.CONTROL_KEY);
        } else {
            super.itemClick(evt);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Popups that close with no return data are ignored without dispatching.
        if (e.getReturnData() == null) {
            return;
        }
        BizEvtResp<?> resp = DataTraceEvtDispatcher.INSTANCE.dispatch(e, getView(), this);
        if (resp != null) {
            sendToControl(resp, DataTraceConstants.CONTROL_KEY);
        }
    }

    /**
     * Every parameter is optional and skipped when absent; present ids are parsed with
     * Long.valueOf on their string form, so a non-numeric value throws NumberFormatException, and
     * processType must match a ProcessTypeEnum constant name or valueOf throws. The keys modelId
     * and dataSetId match PARAM_MODEL_ID and PARAM_DATASET_ID.
     */
    private DataTraceBaseInfo buildBaseInfoFromParam() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        DataTraceBaseInfo baseInfo = new DataTraceBaseInfo();

        Object modelId = fsp.getCustomParam("modelId");
        if (modelId != null) {
            baseInfo.setModelId(Long.valueOf(modelId.toString()));
        }
        Object dataSetId = fsp.getCustomParam("dataSetId");
        if (dataSetId != null) {
            baseInfo.setDatasetId(Long.valueOf(dataSetId.toString()));
        }
        Object templateId = fsp.getCustomParam("templateId");
        if (templateId != null) {
            baseInfo.setTemplateId(Long.valueOf(templateId.toString()));
        }
        Object processId = fsp.getCustomParam("processId");
        if (processId != null) {
            baseInfo.setProcessId(Long.valueOf(processId.toString()));
        }
        Object taskProcessId = fsp.getCustomParam("taskProcessId");
        if (taskProcessId != null) {
            baseInfo.setTaskProcessId(Long.valueOf(taskProcessId.toString()));
        }
        Object processType = fsp.getCustomParam("processType");
        if (processType != null) {
            baseInfo.setProcessType(ProcessTypeEnum.valueOf(processType.toString()));
        }

        // Member info is taken only when given as a fastjson JSONObject. With a model id, keys are
        // reordered into the model's dimension order and keys the model lacks are appended in
        // their given order; e.g. raw {Account:A1, Entity:E1, X:x} with model order Entity,
        // Account yields {Entity:E1, Account:A1, X:x}. Without a model id the raw order stays.
        Object allDimNum = fsp.getCustomParam("allDimNum");
        if (allDimNum instanceof JSONObject) {
            LinkedHashMap<String, String> rawMap = ((JSONObject) allDimNum).toJavaObject(
                    new TypeReference<LinkedHashMap<String, String>>() { });
            if (baseInfo.getModelId() != null) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(baseInfo.getModelId());
                List<Dimension> dimensionList = modelCache.getDimensionList();
                LinkedHashMap<String, String> orderedMap = new LinkedHashMap<>();
                for (Dimension dim : dimensionList) {
                    String num = dim.getNumber();
                    if (rawMap.containsKey(num)) {
                        orderedMap.put(num, rawMap.get(num));
                    }
                }
                // putIfAbsent leaves dimensions already placed by the model order untouched and
                // only appends the leftovers.
                rawMap.forEach((k, v) -> {
                    String s = orderedMap.putIfAbsent(k, v);
                });
                baseInfo.setMemInfoMap(orderedMap);
            } else {
                baseInfo.setMemInfoMap(rawMap);
            }
        }

        Object dimViewMap = fsp.getCustomParam("dimViewMap");
        // The view map is accepted only as a JSON string and read as a raw Map, while varValues
        // and unitSetting must already be Maps.
        if (dimViewMap instanceof String) {
            baseInfo.setViewMap(SerializationUtils.fromJsonString(dimViewMap.toString(), Map.class));
        }

        Object varValues = fsp.getCustomParam("varValues");
        if (varValues instanceof Map) {
            baseInfo.setVarValues((Map) varValues);
        }

        Object dataUnit = fsp.getCustomParam("dataunit");
        if (dataUnit != null) {
            baseInfo.setDataUnit(dataUnit.toString());
        }

        Object unitSetting = fsp.getCustomParam("unitSetting");
        if (unitSetting instanceof Map) {
            baseInfo.setUnitSetting(new JSONObject((Map<String, Object>) unitSetting));
        }

        return baseInfo;
    }

    /**
     * 通过自定义事件名称解析目标控件Key
     */
    private String resolveControlKeyByEvtName(String eventName) {
        // The first ref whose event name matches wins; unknown names fall back to CONTROL_KEY.
        for (DataTraceCustomEvtRef ref : DataTraceCustomEvtRef.values()) {
            if (ref.customEvtName().equals(eventName)) {
                return ref.controlKey();
            }
        }
        return DataTraceConstants.CONTROL_KEY;
    }

    /**
     * 根据响应结果发送到前端div控件
     */
    private void sendToControl(BizEvtResp<?> resp, String controlKey) {
        // Ack-only replies send just the command as acknowledgement; others send the whole reply
        // as data.
        BizFormViewInvokerImpl invoker = new BizFormViewInvokerImpl(getView(), controlKey);
        if (resp.isAckOnly()) {
            invoker.ack(resp.getCmd());
        } else {
            invoker.sendData(resp);
        }
    }

    /**
     * No button refresh happens when dataunit is absent or empty; otherwise it must parse as an
     * int, or parseInt throws NumberFormatException.
     */
    private void refreshUnitButton(DataTraceBaseInfo baseInfo) {
        String dataUnit = baseInfo.getDataUnit();
        if (dataUnit == null || dataUnit.isEmpty()) {
            return;
        }
        int dataUnitInt = Integer.parseInt(dataUnit);
        ReportHelper.refreshBtnUnitStyle(dataUnitInt, this.getView(), DataTraceConstants.BTN_UNIT);
    }
}

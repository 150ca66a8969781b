/*
 * Base for handlers that receive a typed request object instead of raw event data. handle converts
 * the context's raw data into Req and passes it, together with the context, to the subclass's
 * doHandle. Req is found by reflection on the generic superclass of the subclass, so a concrete
 * subclass must name its type arguments for the conversion to be typed.
 */
package kd.epm.eb.common.framework.bizevt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * 业务事件处理器基类：把上下文中的原始数据转换为请求对象，再交给 doHandle。
 * 请求类型取自子类声明的第一个泛型参数。
 */
public abstract class AbstractBizEvtHandler<Req, Resp> implements BizEvtHandler<Req, Resp> {

    @Override
    public BizEvtResp<Resp> handle(BizEvtContext ctx) {
        return doHandle(ctx, toReq(ctx.rawData()));
    }

    protected abstract BizEvtResp<Resp> doHandle(BizEvtContext ctx, Req req);

    @SuppressWarnings("unchecked")
    private Req toReq(Object rawData) {
        Type reqType = resolveReqType();
        // Null raw data, or a request type of Void, gives doHandle a null request.
        if (rawData == null || reqType == null || reqType == Void.class) {
            return null;
        }
        // Data that is already an instance of the request class is passed through without
        // conversion.
        if (reqType instanceof Class && ((Class<?>) reqType).isInstance(rawData)) {
            return (Req) rawData;
        }
        // Anything else is turned into JSON text, unless it is already a string, and parsed by
        // fastjson into the request type. For example, a map with keys id and name becomes a bean
        // with those properties.
        String json = rawData instanceof String ? (String) rawData : JSON.toJSONString(rawData);
        return (Req) JSON.parseObject(json, reqType);
    }

    private Type resolveReqType() {
        Class<?> cls = getClass();
        // Walks up the hierarchy to the class whose direct superclass is this base, since only
        // that class declares the actual Req and Resp arguments.
        while (cls != null && cls.getSuperclass() != AbstractBizEvtHandler.class) {
            cls = cls.getSuperclass();
        }
        // A subclass that extends the raw base, or no match at all, falls back to JSONObject, so
        // the data is parsed as a generic JSON object.
        if (cls == null || !(cls.getGenericSuperclass() instanceof ParameterizedType)) {
            return JSONObject.class;
        }
        return ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}

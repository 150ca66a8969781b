// Stand-in for the maker's cross-tenant web API: it calls a service class, named in the request, in the
// tenant that the tenant info names. Another tenant's server can't be reached from this workplace, so a call
// to another tenant answers that the service is unavailable; for this tenant the service runs in process
// (its doCustomService with the request's params).
package kd.epm.epbs.business.model.openapi;

import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

public enum BizAppCommonWebApiService {
    INSTANCE;

    @SuppressWarnings("unchecked")
    public CustomApiResult<Object> invokeApi(Object tenantInfo, OpenApiRequest request) {
        Object className = request.getBody().get("className");
        try {
            Object tenant = PropertyUtils.getProperty(tenantInfo, "tenantCode");
            if (!RequestContext.get().getTenantId().equals(tenant)) {
                return CustomApiResult.fail("cross-tenant service unavailable: " + tenantInfo + " " + className);
            }
            Object service = Class.forName((String) className).getConstructor().newInstance();
            return (CustomApiResult<Object>) service.getClass().getMethod("doCustomService", Map.class)
                    .invoke(service, request.getBody().get("params"));
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return CustomApiResult.fail(className + ": " + cause);
        }
    }
}

// Stand-in for the maker's cross-tenant web API: it calls a service class in another tenant's
// server, which this workplace cannot reach, so every call answers that the service is unavailable.
package kd.epm.epbs.business.model.openapi;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

public enum BizAppCommonWebApiService {
    INSTANCE;

    public CustomApiResult<Object> invokeApi(Object tenantInfo, OpenApiRequest request) {
        return CustomApiResult.fail("cross-tenant service unavailable: " + tenantInfo + " " + request.getBody().get("className"));
    }
}

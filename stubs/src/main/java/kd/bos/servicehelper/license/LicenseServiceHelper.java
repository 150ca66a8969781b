// Stand-in for the host platform's licence service: there is no licence server here, so it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        return new LicenseCheckResult(false, "No licence for " + appId + "/" + bizObjNumber + ".");
    }
}

// Stand-in for the host platform's organisation-view service.
package kd.bos.servicehelper.org;

public final class OrgViewServiceHelper {

    private OrgViewServiceHelper() {
    }
}

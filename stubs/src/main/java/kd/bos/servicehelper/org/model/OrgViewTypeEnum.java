// Stand-in for the host platform's organisation view types.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"), IS_BUDGET("15");

    private final String name;

    OrgViewTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

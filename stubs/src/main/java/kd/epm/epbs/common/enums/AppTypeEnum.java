// Stand-in for the maker's application list: the number of each application.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    BGM("bgm"),
    EB("eb"),
    BGMD("bgmd");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }
}

// Stand-in for the host platform's application metadata: id, number, name and home page of an app.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final LocaleString name;
    private final String homeId;

    public AppInfo(String id, String number, LocaleString name, String homeId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.homeId = homeId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    /** The id of the home page's form metadata (bos_formmeta). */
    public String getHomeId() {
        return homeId;
    }
}

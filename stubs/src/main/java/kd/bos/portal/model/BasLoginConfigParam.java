// Stand-in for the host platform's login configuration entry: a key, its value, locale and sync flag.
package kd.bos.portal.model;

public class BasLoginConfigParam {
    private String key;
    private String value;
    private String localeid;
    private String isSynCommon;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getIsSynCommon() {
        return isSynCommon;
    }

    public void setIsSynCommon(String isSynCommon) {
        this.isSynCommon = isSynCommon;
    }
}

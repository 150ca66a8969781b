// Stand-in for the host platform's form configuration: a form's entity and plug-ins, from its metadata.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private String entityTypeId;
    private String appId;
    private final List<Plugin> plugins = new ArrayList<>();

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}

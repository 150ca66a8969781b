// Stand-in for the host platform's cache of form metadata: a form's configuration from its metadata file.
package kd.bos.form;

import kd.bos.entity.plugin.Plugin;
import kd.bos.launcher.FormMetadata;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The configuration of a form: its entity and plug-ins, or null when no metadata holds the form. */
    public static FormConfig getFormConfig(String formId) {
        FormMetadata metadata = FormMetadata.find(formId);
        if (metadata == null) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(metadata.getEntity());
        metadata.getPlugins().forEach(className -> config.getPlugins().add(new Plugin(className)));
        return config;
    }
}

/*
 * Plain serializable bean for one remembered model choice: the row id, the chosen model id, the
 * application and the form id. All are nullable and settable.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * 用户在某应用中最近选择的体系（eb_userselect 的一行）
 */
public class UserSelectModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Holds the model's id, not a loaded model object.
     */
    private Long model;
    private String application;
    private String formId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}

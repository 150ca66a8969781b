/*
 * Opens a form as the runtime would after its licence check, by initialising a FormView and
 * calling openPage inside a new request.
 */
package kd.epm.eb.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/**
 * Tests begin behind the licence check: a form whose preOpenForm the licence service refuses is opened with the
 * runtime's own steps after that check (FormView.openPage), in a request of its own as FormRuntime.open runs it.
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    public static IFormView open(FormShowParameter parameter) {
        FormView.newRequest();
        FormView view = new FormView();
        try {
            view.initialize(parameter);
            view.openPage();
        } finally {
            // Forms shown while opening are flushed even when opening throws.
            FormView.openShownForms();
        }
        return view;
    }
}

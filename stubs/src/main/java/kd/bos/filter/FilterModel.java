// Stand-in for the host platform's filter model of a form: the filter schemes saved for the form, the user's own
// and the shared ones, and the scheme in use.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FilterModel {
    private String formId;
    private String currentSchemeId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The user's own schemes and the shared ones. */
    public List<FilterScheme> getAllSchemeList() {
        List<FilterScheme> schemes = getSchemeList();
        schemes.addAll(getSharedSchemeList());
        return schemes;
    }

    public List<FilterScheme> getSchemeList() {
        return load(new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("shared", "=", false));
    }

    public List<FilterScheme> getSharedSchemeList() {
        return load(new QFilter("shared", "=", true));
    }

    private List<FilterScheme> load(QFilter filter) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject stored : BusinessDataServiceHelper.load("bos_filterscheme", "id,name,content,isdefault",
                new QFilter[]{new QFilter("formid", "=", formId), filter})) {
            schemes.add(new FilterScheme(stored));
        }
        return schemes;
    }

    /** Makes the scheme the one in use. */
    public void updateScheme(String schemeId, boolean reload, StringBuilder message) {
        currentSchemeId = schemeId;
    }
}

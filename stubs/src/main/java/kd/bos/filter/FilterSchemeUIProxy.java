// Stand-in for the host platform's filter scheme panel: it sends the schemes to the client's filter control.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class FilterSchemeUIProxy {
    private final IFormView view;
    private final String filterKey;

    public FilterSchemeUIProxy(IFormView view, FilterModel model, String entityId, String filterKey, Map<String, Object> params,
            String billFormId) {
        this.view = view;
        this.filterKey = filterKey;
    }

    /** The client lists the user's schemes, then the shared ones. */
    public void loadSchemeList(List<FilterScheme> schemes, List<FilterScheme> sharedSchemes, boolean showShared, SchemeCodeType codeType) {
        List<String> ids = new ArrayList<>();
        schemes.forEach(scheme -> ids.add(scheme.getId()));
        if (showShared) {
            sharedSchemes.forEach(scheme -> ids.add(scheme.getId()));
        }
        view.getService(IClientViewProxy.class).invokeControlMethod(filterKey, "loadSchemeList", ids);
    }
}

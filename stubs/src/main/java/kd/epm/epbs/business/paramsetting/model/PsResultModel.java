// Stand-in for the maker's parameter-setting library: the values of a parameter form to be saved.
package kd.epm.epbs.business.paramsetting.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class PsResultModel {
    private final Map<String, Object> params = new LinkedHashMap<>();

    /** Field key → value. */
    public Object getParams() {
        return params;
    }
}
